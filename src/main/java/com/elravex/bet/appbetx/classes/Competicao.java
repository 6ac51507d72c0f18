/*
 * Represents a competition loaded from JSON by field name. The private usada flag is never read or
 * written by the reflection helpers, because getFields returns public fields only; JogoCompleto
 * sets it when it matches a game to this competition.
 */
package com.elravex.bet.appbetx.classes;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Competicao extends Json {
    public int id_competicao = -1;
    public String nome = "";
    private boolean usada = false;

    public boolean isUsada() {
        return usada;
    }

    public void setUsada(boolean usada) {
        this.usada = usada;
    }

    /**
     * Returns an empty list when the text is not a JSON array. An element that is not an object
     * stops the loop, and the items parsed so far are kept.
     */
    public static ArrayList<Competicao> getArray(String json){
        ArrayList<Competicao> competicaos=new ArrayList<>();
        try {
            JSONArray jsonArray=new JSONArray(json);
            for(int i=0;i<jsonArray.length();i++){
                Competicao competicao=new Competicao();
                competicao.loadObject(jsonArray.getJSONObject(i));
                competicaos.add(competicao);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }


        return competicaos;
    }

    @Override
    public JSONObject getJSON() {
        return super.getJSON(this);
    }

    @Override
    public void loadObject(JSONObject json) {
        super.loadObject(json,this);
    }
    @Override
    public void loadObject(String json) {
        try {
            loadObject(new JSONObject(json));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
