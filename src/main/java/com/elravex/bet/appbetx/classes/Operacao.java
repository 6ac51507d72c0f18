/*
 * Represents one account operation (bet, payment, expense and so on) loaded from server JSON. On
 * load, its dia text is shifted by MainActivity.dif_fuso hours through
 * MainActivity.dateFormatServer, and a numeric time key is derived from it, which OperacaoByDia
 * uses for date-window filtering. Lists are built with getArray and serialized back with
 * toArrayJSON.
 */
package com.elravex.bet.appbetx.classes;

import android.util.Log;

import com.elravex.bet.appbetx.MainActivity;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * time is derived from dia when loading (see loadObject); changing dia afterwards does not update it.
 */
public class Operacao extends Json {
    public float comissao = 0, cotacao = 0;
    public String cupom = "", usuario = "", dia = "";
    public long id_operacao = -1, id_user = -1;
    public String nome_cliente = "";
    public float premio = 0, valor = 0;
    public int qtd = 0, status = 0, bonificacao = 0;
    public float bonificacao_porcentagem = 0f;
    public String statustxt = "", telefone = "";
    private long time = 0;

    /**
     * Code 6 and any code outside the listed ones fall through to "Erro".
     */
    public String getStatusString() {
        switch (status) {
            case 0:
                return "Cancelado";
            case 1:
                return "Aberto";
            case 2:
                return "Perdeu";
            case 3:
                return "Ganhou";
            case 4:
                return "Pré-bilhete";
            case 5:
                return "Aguardando";
            case 7:
                return "Saldo";
            case 8:
                return "Adiantamento";
            case 9:
                return "Pagamento";
            case 10:
                return "Despesa";
            case 11:
                return "Bolão";
            case 12:
                return "Acumuladão";
        }
        return "Erro";
    }

    public String getIdOperacaoString() {
        // Zero-pads to six digits, so 42 becomes "000042"; longer ids print in full.
        return String.format("%06d", id_operacao);
    }

    public long getTime() {
        return time;
    }

    public static JSONArray toArrayJSON(ArrayList<Operacao> operacoes) {
        JSONArray arr = new JSONArray();
        for (int i = 0; i < operacoes.size(); i++)
            arr.put(operacoes.get(i).getJSON());
        return arr;
    }

    public static ArrayList<Operacao> getArray(String str) {
        ArrayList<Operacao> operacoes = new ArrayList<>();
        try {
            JSONArray arr = new JSONArray(str);
            for (int i = 0; i < arr.length(); i++) {
                Operacao op = new Operacao();
                op.loadObject(arr.getJSONObject(i));
                operacoes.add(op);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // Logs the raw payload so the failing response can be inspected; items parsed before
            // the error stay in the list.
            Log.d("#debug", str);
        }
        return operacoes;
    }

    @Override
    public JSONObject getJSON() {
        return getJSON(this);
    }

    @Override
    public void loadObject(JSONObject json) {
        loadObject(json, this);
        Calendar c = Calendar.getInstance();
        try {
            // Parses with the server format, adds the hour offset, then writes dia back in the
            // same format so later reads see the shifted value. An empty or unparsable dia throws
            // ParseException here, leaving dia as it was.
            c.setTime(MainActivity.dateFormatServer.parse(dia));
            c.add(Calendar.HOUR, MainActivity.dif_fuso);
            dia = MainActivity.dateFormatServer.format(c.getTime());
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // time is the digits of dia after removing dashes, spaces and colons, read as a long; with
        // an empty dia it stays 0, and any other non-digit left over would make parseLong throw.
        if (!dia.isEmpty())
            time = Long.parseLong(dia.replace("-", "").replace(" ", "").replace(":", ""));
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
