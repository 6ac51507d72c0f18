/*
 * Represents one line of a placed bet loaded from JSON by field name. Unlike Jogo, its date
 * strings are stored exactly as received, with no hour shift.
 */
package com.elravex.bet.appbetx.classes;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemAposta extends Json {
    public long id_item = -1;

    public String vs = "";
    public String campeonato = "";
    public String datahora = "";
    public String raw_datahora = "";
    public String modalidade = "";

    public int id_modalidade = -1;
    /**
     * This is an int, while Jogo.id_jogo is a long. A JSON number too large for int arrives as a
     * Long, which Field.set refuses with an IllegalArgumentException.
     */
    public int id_jogo = -1;
    public float taxa = 1;

    /**
     * Logs the array length, then fills one item per element. Invalid text yields an empty list,
     * and an element that is not an object ends the loop.
     */
    public static ArrayList<ItemAposta> getArray(String json) {
        ArrayList<ItemAposta> itemApostas = new ArrayList<>();
        try {
            JSONArray jsonArray = new JSONArray(json);
            Log.d("#debug", "tamanho:" + jsonArray.length());
            for (int i = 0; i < jsonArray.length(); i++) {
                ItemAposta itemAposta = new ItemAposta();
                itemAposta.loadObject(jsonArray.getJSONObject(i));
                itemApostas.add(itemAposta);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return itemApostas;
    }

    @Override
    public JSONObject getJSON() {
        return super.getJSON(this);
    }

    @Override
    public void loadObject(JSONObject json) {
        super.loadObject(json, this);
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
