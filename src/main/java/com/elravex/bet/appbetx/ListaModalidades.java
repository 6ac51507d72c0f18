/*
 * Lists every market of one game: a header row for each market type, followed by its odds. The odd
 * the user has already bet on in this game is drawn in the highlight colour. The constructor
 * groups the input once and records which modalidade was bet on. getView then only reads that
 * state and MainActivity's colour config.
 */
package com.elravex.bet.appbetx;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.elravex.bet.appbetx.classes.JogoCompleto;
import com.elravex.bet.appbetx.classes.Odd;
import com.elravex.bet.appbetx.classes.TipoModalidade;

import java.util.ArrayList;
import java.util.List;

public class ListaModalidades extends BaseAdapter {

    private final int padding=5;
    private final float raioBorda = 10;

    private final ArrayList<Item> itens;
    private final Activity act;

    /**
     * Wraps a row as a market-type header or an odd. Headers report id -1 and odds report their
     * id_modalidade.
     */
    private class Item {
        static final int MODALIDADE = 1;
        static final int ODD = 2;
        int tipo;
        Object item;
        public Item(int tipo, Object item) {
            this.tipo = tipo;
            this.item = item;
        }
        public int getID() {
            if (tipo==MODALIDADE)
                return -1;
            else
                return ((Odd)item).id_modalidade;
        }
        public Object getItem() {
            return item;
        }
    }

    private int id_modalidade;

    /**
     * Groups odds under their TipoModalidade in the order of the modalidades list. For types A
     * then B and odds x (type B), y (type A), the rows are A, y, B, x. A type with no odds gets no
     * header, and an odd whose type is not listed is left out.
     */
    public ListaModalidades(Activity act, JogoCompleto jogo, List<Odd> odds,List<TipoModalidade> modalidades) {
        this.act = act;
        itens = new ArrayList<>();
        ArrayList<Item> itensTmp = new ArrayList<>();
        for (int i=0 ; i<modalidades.size() ; i++)
        {
            itensTmp.clear();
            for(int j=0 ; j<odds.size() ; j++)
                if (odds.get(j).id_tipo_modalidade==(modalidades.get(i).id_tipo_modalidade))
                {
                    itensTmp.add(new Item(Item.ODD, odds.get(j)));
                }
            if (itensTmp.size()>0) {
                itens.add(new Item(Item.MODALIDADE, modalidades.get(i)));
                itens.addAll(itensTmp);
            }
        }

        // Starts at -1, so no odd is highlighted when the user has no bet on this game. If several
        // bets match, the last one in MainActivity.apostas wins.
        id_modalidade = -1;

        for (int z=0 ; z<MainActivity.apostas.size() ; z++)
            if (MainActivity.apostas.get(z).id_jogo==jogo.jogo.id_jogo)
                id_modalidade = MainActivity.apostas.get(z).id_modalidade;

    }

    @Override
    public int getCount() {
        return itens.size();
    }

    @Override
    public Object getItem(int position) {
        return itens.get(position).getItem();
    }

    @Override
    public long getItemId(int position) {
        return itens.get(position).getID();
    }


    /**
     * Inflates a new row each time, ignoring convertView, and picks list_odd or list_modalidade by
     * row type.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        Item i = itens.get(position);
        View view;

        if (i.tipo==Item.ODD)
            view = act.getLayoutInflater().inflate(R.layout.list_odd, parent, false);
        else
            view = act.getLayoutInflater().inflate(R.layout.list_modalidade, parent, false);


        if (i.tipo==Item.ODD) {

            Odd odd = (Odd)i.item;

            ((TextView) view.findViewById(R.id.nome)).setText(odd.nome);

            TextView txt_odd = view.findViewById(R.id.odd);

            txt_odd.setText(MainActivity.numberFormat.format(odd.odd));
            // Only the odd matching the recorded bet gets the highlight colour; every other odd is
            // drawn white.
            if (id_modalidade == odd.id_modalidade)
                txt_odd.setTextColor(Color.parseColor(MainActivity.config.c_select_odd));
            else
                txt_odd.setTextColor(Color.WHITE);



            // The name rounds its left corners and the value its right corners, so the pair looks
            // like one rounded bar.
            GradientDrawable gd = new GradientDrawable();
            gd.setColor(Color.parseColor(MainActivity.config.c_modalidade_odd));
            gd.setCornerRadii(new float[] {raioBorda,raioBorda,0, 0, 0, 0, raioBorda,raioBorda});
            gd.setStroke(2, Color.WHITE);
            view.findViewById(R.id.nome).setBackground(gd);
            view.findViewById(R.id.nome).setPadding(padding,padding,padding,padding);




            gd = new GradientDrawable();
            gd.setColor(Color.parseColor(MainActivity.config.c_modalidade_odd_valor));
            gd.setCornerRadii(new float[] {0,0,raioBorda,raioBorda,raioBorda,raioBorda, 0, 0});
            gd.setStroke(2, Color.WHITE);
            view.findViewById(R.id.odd).setBackground(gd);
            view.findViewById(R.id.odd).setPadding(padding,padding,padding,padding);



        }
        else {
            ((TextView) view.findViewById(R.id.nome)).setText(((TipoModalidade) i.item).nome);

            GradientDrawable gd = new GradientDrawable();
            gd.setColor(Color.parseColor(MainActivity.config.c_modalide));
            gd.setCornerRadius(raioBorda);
            gd.setStroke(2, Color.WHITE);
            view.findViewById(R.id.nome).setBackground(gd);
            view.findViewById(R.id.nome).setPadding(padding,padding,padding,padding);

        }
        return view;
    }
}
