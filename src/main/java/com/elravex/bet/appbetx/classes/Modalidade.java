/*
 * Models a named modality parsed from server JSON, with list helpers: getArray builds instances
 * from a JSON array text and getNome looks up a name by id in such a list.
 */
package com.elravex.bet.appbetx.classes;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Modalidade extends Json {
    public int id_modalidade = -1, id_tipo_modalidade = -1;
    public String nome = "";

    /**
     * Linear scan returning the first match's name; an unmatched id or an empty list yields
     * "Erro".
     */
    public static String getNome(int id_modalidade, List<Modalidade> modalidadeList) {
        for (int i = 0; i < modalidadeList.size(); i++)
            if (modalidadeList.get(i).id_modalidade == id_modalidade)
                return modalidadeList.get(i).nome;
        return "Erro";
    }

    /**
     * A text that is not a JSON array gives an empty list; a bad element stops parsing but keeps
     * the items read before it.
     */
    public static ArrayList<Modalidade> getArray(String json) {
        ArrayList<Modalidade> modalidades = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                Modalidade m = new Modalidade();
                m.loadObject(array.getJSONObject(i));
                modalidades.add(m);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return modalidades;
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
        try {
            loadObject(new JSONObject(str));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
