/*
 * Aggregates a list of Operacao into money totals for one time window. All totals are computed
 * once in the constructor, and the getters only read the results; the kept operations are exposed
 * through getOperacoes.
 */
package com.elravex.bet.appbetx.classes;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class OperacaoByDia {

    private int quantidade = 0;
    private float bruto = 0, comissao = 0, despesas = 0, premios = 0, liquido = 0, adiantamentos = 0, pagamentos = 0, aReceber = 0;
    private String data;
    private ArrayList<Operacao> operacoes;

    public OperacaoByDia(ArrayList<Operacao> ops, String data, long dataIni, long dataFin) {
        this.data = data;
        operacoes = new ArrayList<>();
        //Calcula
        for (int i = 0; i < ops.size(); i++) {
            Operacao o = ops.get(i);
            // Half-open window: keeps operations whose time t satisfies dataIni <= t < dataFin,
            // compared as the digit keys built in Operacao.loadObject.
            if (o.getTime() < dataIni || o.getTime() >= dataFin)
                continue;
            operacoes.add(o);
            quantidade++;
            // Statuses 1 to 3 count as bets: stake and commission are always added, and the prize
            // only when the bet was won (3). Other statuses such as 0, 4 or 11 are counted in
            // quantidade but add no money.
            if (o.status == 1 || o.status == 2 || o.status == 3) {
                bruto += o.valor;
                comissao += o.comissao;
                if (o.status == 3) premios += o.premio;
            } else if (o.status == 8) {
                adiantamentos += o.valor;
            } else if (o.status == 9) {
                pagamentos += o.valor;
            } else if (o.status == 10) {
                despesas += o.valor;
            }
        }
        //Total
        liquido = bruto - premios - comissao - despesas;
        aReceber = liquido + adiantamentos - pagamentos;
    }

    public ArrayList<Operacao> getOperacoes() {
        return operacoes;
    }

    public String getData() {
        return data;
    }

    public String getDataFormated() {
        // Expects data as dd/MM/yyyy and yields day/month plus the weekday name in the default
        // locale; unparsable data is returned unchanged.
        SimpleDateFormat formatIn = new SimpleDateFormat("dd/MM/yyyy");
        try {
            return new SimpleDateFormat("dd/MM EEEE").format(formatIn.parse(data));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return data;
    }

    public int getQuantidade() {
        return quantidade;
    }

    public float getBruto() {
        return bruto;
    }

    public float getComissao() {
        return comissao;
    }

    public float getDespesas() {
        return despesas;
    }

    public float getPremios() {
        return premios;
    }

    public float getLiquido() {
        return liquido;
    }

    public float getPagamentos() {
        return pagamentos;
    }

    public float getAdiantamentos() {
        return adiantamentos;
    }

    public float getAReceber() {
        return aReceber;
    }
}
