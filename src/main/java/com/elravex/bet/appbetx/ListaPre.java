/*
 * Lists the items of a bet, showing each item's matchup, date and time, market and rate, and
 * reuses recycled row views through convertView.
 */
package com.elravex.bet.appbetx;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.elravex.bet.appbetx.classes.ItemAposta;

import java.util.ArrayList;

public class ListaPre extends BaseAdapter {

    private final ArrayList<ItemAposta> apostas;

    private final Activity act;

    /**
     * Keeps the caller's list itself, so the adapter always shows that list's current contents.
     */
    public ListaPre(Activity act, ArrayList<ItemAposta> apostas)
    {
        this.act = act;

        this.apostas = apostas;

    }

    @Override
    public int getCount() {
        return apostas.size();
    }

    @Override
    public Object getItem(int position) {
        return apostas.get(position);
    }

    /**
     * Ids come from each item's id_item, not from its position.
     */
    @Override
    public long getItemId(int position) {
        return apostas.get(position).id_item;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {


        View view;

        if (convertView==null) view = act.getLayoutInflater().inflate(R.layout.list_compras, parent, false);
        else view = convertView;

        ItemAposta aposta = apostas.get(position);

        ((TextView)view.findViewById(R.id.nome)).setText(aposta.vs);

        ((TextView)view.findViewById(R.id.data)).setText(aposta.datahora);
        ((TextView)view.findViewById(R.id.modalidade)).setText(aposta.modalidade+": ");

        // A rate of zero or below shows a blank. The else branch also clears rate text left behind
        // by a recycled row.
        if (aposta.taxa>0)
            ((TextView)view.findViewById(R.id.odd)).setText(MainActivity.numberFormat.format(aposta.taxa));
        else
            ((TextView)view.findViewById(R.id.odd)).setText("");

        return view;
    }
}
