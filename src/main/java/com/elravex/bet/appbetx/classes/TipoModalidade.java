/*
 * Models a modality type (id and name) mapped to and from JSON through the inherited Json helpers,
 * with getArray converting a server JSON array into a list.
 */
package com.elravex.bet.appbetx.classes;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TipoModalidade extends Json {
    public int id_tipo_modalidade = -1;
    public String nome = "";

    /**
     * Invalid JSON gives an empty list; an element that fails to read ends the loop but keeps the
     * earlier entries.
     */
    public static ArrayList<TipoModalidade> getArray(String str) {
        ArrayList<TipoModalidade> tipo_modalidades = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(str);
            for (int i = 0; i < array.length(); i++) {
                TipoModalidade tm = new TipoModalidade();
                tm.loadObject(array.getJSONObject(i));
                tipo_modalidades.add(tm);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return tipo_modalidades;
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
        // Unparsable text leaves the current fields untouched.
        try {
            loadObject(new JSONObject(str));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
