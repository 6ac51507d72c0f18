/*
 * Holds app settings filled by name from a server JSON object through Json.loadObject. Any key
 * missing from the JSON leaves the default declared here in place.
 */
package com.elravex.bet.appbetx.classes;

import org.json.JSONException;
import org.json.JSONObject;

public class Configuracoes extends Json {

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
     * Only a JSON string updates this field. A numeric admin value is skipped by the String case
     * in Json.loadObject, and "-1" stays.
     */
    public String admin = "-1";
    /**
     * int settings also accept numeric strings, with "" loaded as 0. A JSON number with a fraction
     * is refused by Field.set with an IllegalArgumentException.
     */
    public int aposta_max = 200;
    public int aposta_min = 5;
    public int aposta_odd_max = 200;
    public int validarporcopia = 0;
    /**
     * Colours are kept as "#RRGGBB" text and taken as given when loaded.
     */
    public String c_date = "#388E3C";
    public String c_jogo = "#4CAF50";
    public String c_modalidade_odd = "#4CAF50";
    public String c_modalidade_odd_valor = "#FFC107";
    public String c_modalide = "#388E3C";
    public String c_odds = "#4CAF50";
    public String c_odds_more = "#FFC107";
    public String c_primary = "#4CAF50";
    public String c_primary_dark = "#388E3C";
    public String c_primary_light = "#C8E6C9";
    public String c_select_odd = "#af0300";
    public String c_texto_titulos = "#000000";
    public String c_texto_titulos_selecionado = "#000000";
    /**
     * float settings are read through getDouble, so both numbers and numeric strings such as
     * "0.15" load.
     */
    public float comissao1 = 0.1F;
    public float comissao2 = 0.1F;
    public float comissao3 = 0.1F;
    public float comissao4 = 0.1F;
    public float comissao5 = 0.1F;
    public float comissao6 = 0.1F;
    public float comissao7 = 0.1F;
    public float comissao8 = 0.1F;
    public float comissao9 = 0.1F;
    public float comissao10 = 0.1F;
    /**
     * A string value is read with Boolean.valueOf, so only "true" in any letter case gives true.
     */
    public boolean compartilharImagem;
    public float comissao_premio = 0;
    public float comissao_premio_porcentagem = 0;
    public int delay = 0;
    public String email = "";
    public int jogos_max = 20;
    public int jogos_min = 2;
    public int mostra_apenas_camb_pag = 0;
    public String nome_app = "";
    public float odd_max = 20;
    public float odd_min = 1;
    public float odd_sub = 0.3F;
    public int opcoes = 0;
    public int recompensa_limite = 10;
    public float recompensa_max = 6000;
    public float recompensa_max_10 = 2500;
    public String rodape1 = "";
    public String rodape2 = "";
    public String rodape3 = "";
    public String telefone = "";
    public String telefonezap = "";
    public String cliente = "";
    /**
     * Has no initialiser, so it is 0 until the JSON supplies it.
     */
    public int casadasapostas_id;

}
