/*
 * Holds one price quote for a game and modality, read from and written to JSON through the
 * inherited Json helpers; getArray turns a server JSON array into a list of them.
 */
package com.elravex.bet.appbetx.classes;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Unset fields start at -1, -2 or "", apart from odd, which starts at 1.5.
 */
public class Odd extends Json {
    public float odd = 1.5f;
    public long id_jogo = -2L;
    public int id_modalidade = -1, id_odd = -1, id_tipo_modalidade = -1;
    public String nome = "";

    public Odd() {
    }

    /**
     * id_jogo arrives as an int and is widened into the long field; id_odd keeps its -1 default.
     */
    public Odd(float odd, int id_jogo, int id_modalidade, int id_tipo_modalidade, String nome) {
        this.odd = odd;
        this.id_jogo = id_jogo;
        this.id_modalidade = id_modalidade;
        this.id_tipo_modalidade = id_tipo_modalidade;
        this.nome = nome;
    }

    /**
     * Malformed text yields an empty list; if one element fails, the Odds already read are
     * returned and the rest are dropped.
     */
    public static ArrayList<Odd> getArray(String str) {
        ArrayList<Odd> odds = new ArrayList<>();
        try {
            JSONArray arr = new JSONArray(str);
            for (int i = 0; i < arr.length(); i++) {
                Odd o = new Odd();
                o.loadObject(arr.getJSONObject(i));
                odds.add(o);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return odds;
    }

    @Override
    public JSONObject getJSON() {
        return getJSON(this);
    }

    @Override
    public void loadObject(JSONObject json) {
        loadObject(json, this);
    }

    @Override
    public void loadObject(String str) {
        // If str is not a JSON object, the fields keep their current values.
        try {
            loadObject(new JSONObject(str));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
