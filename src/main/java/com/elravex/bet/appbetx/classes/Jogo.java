/*
 * Represents one game with its three odds and their ids, filled from JSON by field name. After the
 * generic fill, loadObject shifts data_final by MainActivity.dif_fuso hours, and the String
 * overload reaches that same shifted path.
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

public class Jogo extends Json {
    public String data_final="";
    public float casa=0.0f;
    public float empate=0.0f;
    public float fora=0.0f;

    public long id_casa=-1;
    public long id_empate=-1;
    public long id_fora=-1;
    public long id_competicao=-1;
    public long id_jogo=-1;
    public String nome="";

    public int odds_size=0;
    public int placar_casa=-1;
    public int placar_casa_1=-1;
    public int placar_fora=-1;
    public int placar_fora_1=-1;
    public int status=-1;
    public int tipo=0;
    public int vencedor=-1;

    /**
     * True only for status codes 3, 10 and 11. Any other value, including the default -1, counts
     * as not cancelled.
     */
    public boolean jogoCancelado(){
        return status==3||status==10||status==11;
    }
    public static ArrayList<Jogo> getArray(String json){
        ArrayList<Jogo> jogos=new ArrayList<>();
        try {
            JSONArray jsonArray=new JSONArray(json);
            Log.d("#debug", "tamanho:" + jsonArray.length());
            for(int i=0;i<jsonArray.length();i++){
                // Catches the IllegalArgumentException that Field.set throws when a JSON value
                // does not fit its field. One malformed game is then logged and skipped instead of
                // ending the whole parse.
                try {
                    Jogo jogo = new Jogo();
                    jogo.loadObject(jsonArray.getJSONObject(i));
                    jogos.add(jogo);
                }catch(java.lang.IllegalArgumentException e){
                    Log.e("jogo invalido:",jsonArray.getJSONObject(i).toString());
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jogos;
    }
    @Override
    public JSONObject getJSON() {
        return super.getJSON(this);
    }

    @Override
    public void loadObject(JSONObject json) {
        super.loadObject(json,this);

        Calendar calendar = Calendar.getInstance();

        try {
            // Parsing and formatting use the same MainActivity.dateFormatServer, so the text keeps
            // its server layout. Calendar.add carries the shift across midnight: a dif_fuso of -3
            // moves 01:00 to 22:00 of the previous day. If parsing fails, data_final keeps the
            // unshifted text.
            calendar.setTime(MainActivity.dateFormatServer.parse(data_final));
            calendar.add(Calendar.HOUR, MainActivity.dif_fuso);
            data_final = MainActivity.dateFormatServer.format(calendar.getTime());
        } catch (ParseException e) {
            e.printStackTrace();
        }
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
