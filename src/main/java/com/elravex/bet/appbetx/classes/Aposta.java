/*
 * Holds one bet pick that is filled from and written to JSON through the reflection helpers in
 * Json, which match JSON keys to public field names. It also builds a smaller three-key object in
 * getJSONObject.
 */
package com.elravex.bet.appbetx.classes;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Aposta extends Json {

    public long id_aposta = -1;
    public long id_jogo = -1;

    public int id_modalidade = -1;

    public long id_user = -1;
    public long id_odd = -1;

    public String modalidade="";
    public float odd=1;

    public Jogo jogo;

    /**
     * Parses a JSON array text into Modalidade objects, each filled by its own loadObject. Invalid
     * text gives an empty list, and an element that is not an object ends the loop, keeping the
     * entries already added.
     */
    public static ArrayList<Modalidade> getArray(String json) {
        ArrayList<Modalidade> modalidades = new ArrayList<>();
        try {
            JSONArray jsonArray = new JSONArray(json);
            for (int i = 0; i < jsonArray.length(); i++) {
                Modalidade m = new Modalidade();
                m.loadObject(jsonArray.getJSONObject(i));
                modalidades.add(m);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return modalidades;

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

    /**
     * getJSON emits every public field under its own name; this emits only the game id, the odd
     * id, and odd under the key "taxa".
     */
    public JSONObject getJSONObject() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("id_jogo", id_jogo);
            jsonObject.put("id_odd", id_odd);
            jsonObject.put("taxa", odd);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }
}
