/*
 * Represents a user account loaded from server JSON, with balance, commission, limits and contact
 * data. getArray converts a JSON array text into a list, and getTipo turns the numeric tipo into a
 * label.
 */
package com.elravex.bet.appbetx.classes;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Unset fields start at -1 or "", but divida_max defaults to 1000 and saldo, img_perfil and liquido to 0.
 */
public class Usuario extends Json {
    public float comissao = -1, saldo = 0;
    public String cpf = "", email = "", endereco = "";
    public long id_user = -1, id_user_admin = -1;
    public int divida_max = 1000, img_perfil = 0;
    public String nome = "", nome_completo = "", telefone = "";
    public int tipo = -1;
    public String supervisor = "";
    public float liquido = 0;
    public String token = "";

    public String getTipo() {
        // The numeric codes don't follow Nivel's declaration order (3 is Gerente here but second
        // in Nivel), so Nivel.ordinal() can't replace this mapping; -1 and unknown codes give
        // "Indefinido".
        switch (tipo) {
            case 0:
                return "Administrador";
            case 1:
                return "Supervisor";
            case 2:
                return "Cambista";
            case 3:
                return "Gerente";
        }
        return "Indefinido";
    }

    /**
     * On a parse error the users read so far are returned; text that is not a JSON array gives an
     * empty list.
     */
    public static ArrayList<Usuario> getArray(String str) {
        ArrayList<Usuario> users = new ArrayList<>();
        try {
            JSONArray arr = new JSONArray(str);
            for (int i=0;i<arr.length();i++) {
                Usuario u = new Usuario();
                u.loadObject(arr.getJSONObject(i));
                users.add(u);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return users;
    }

    public float getSaldo() {
        return saldo;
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
