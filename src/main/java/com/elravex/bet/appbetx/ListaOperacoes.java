/*
 * Shows one row per day of operations, with the date and the net cash amount, and reuses recycled
 * row views.
 */
package com.elravex.bet.appbetx;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.elravex.bet.appbetx.classes.OperacaoByDia;
import com.elravex.bet.appbetx.classes.Usuario;
import com.elravex.bet.appbetx.impressora.Utils;

import java.util.ArrayList;

public class ListaOperacoes extends BaseAdapter {

    private ArrayList<OperacaoByDia> dias;
    private Activity act;
    private Usuario user;

    /**
     * Keeps the given list itself, not a copy, so later changes to it appear once the list
     * redraws.
     */
    public ListaOperacoes(Activity act, ArrayList<OperacaoByDia> dias, Usuario user) {
        this.act = act;
        this.dias = dias;
        this.user = user;
    }

    @Override
    public int getCount() {
        return dias.size();
    }

    @Override
    public OperacaoByDia getItem(int position) {
        return dias.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Days have no id of their own, so the position is used.
        return position;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view;

        if (convertView==null) view = act.getLayoutInflater().inflate(R.layout.list_dia, parent, false);
        else view = convertView;

        // The amount shown is liquido plus adiantamentos minus pagamentos: 100 + 20 - 30 shows 90,
        // formatted as money inside the dinheiro string.
        OperacaoByDia dia = dias.get(position);

        ((TextView)view.findViewById(R.id.data)).setText(dia.getDataFormated());
        ((TextView)view.findViewById(R.id.liquido)).setText(act.getString(R.string.dinheiro, Utils.formatoMoeda(dia.getLiquido()+dia.getAdiantamentos()-dia.getPagamentos())));

        return view;
    }


}
