/*
 * Pairs a Jogo with the name of its competition, looked up by id_competicao, and with a
 * day-precision number taken from data_final.
 */
package com.elravex.bet.appbetx.classes;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;

public class JogoCompleto {
    public Jogo jogo;
    public String competicao = null;
    public long data;

    public JogoCompleto(Jogo jogo, List<Competicao> competicoes) {
        this.jogo = jogo;
        int i = 0;
        // Stops at the first match and flags that Competicao in the caller's list as used. With no
        // match, competicao stays null.
        while (competicao == null && i < competicoes.size()) {
            if (competicoes.get(i).id_competicao == jogo.id_competicao) {
                this.competicao = competicoes.get(i).nome;
                competicoes.get(i).setUsada(true);
            }
            i++;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            // Rewrites "yyyy-MM-dd HH:mm:ss" as the digits yyyyMMdd in a long, so numeric order
            // follows calendar order and the time of day is dropped. On a parse failure, data
            // stays 0.
            this.data = Long.valueOf((new SimpleDateFormat("yyyyMMdd")).format(format.parse(jogo.data_final)));
        } catch (ParseException e) {
        }
    }
}
