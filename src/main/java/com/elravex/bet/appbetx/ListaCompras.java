/*
 * Adapts the bet list for a ListView, with one row per Aposta giving the game name, the
 * reformatted end date, the bet type and the odd. It holds the list it is given, and getItemId
 * returns each bet's id_aposta.
 */
package com.elravex.bet.appbetx;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.elravex.bet.appbetx.classes.Aposta;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class ListaCompras extends BaseAdapter {

    private final Activity act;
    private final ArrayList<Aposta> apostas;

    public ListaCompras(Activity act, ArrayList<Aposta> apostas) {
        super();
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

    @Override
    public long getItemId(int position) {
        return apostas.get(position).id_aposta;
    }

    @SuppressLint("SimpleDateFormat")
    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        // Reuses the recycled row when there is one and inflates a new row only when convertView
        // is null.
        View view = convertView;
        if (view == null) {
            view = act.getLayoutInflater().inflate(R.layout.list_compras, parent, false);
        }
        Aposta a = apostas.get(position);

        ((TextView) view.findViewById(R.id.nome)).setText(a.jogo.nome);

        // Turns a stored "yyyy-MM-dd HH:mm:ss" timestamp into "dd/MM/yyyy HH:mm", dropping the
        // seconds.
        SimpleDateFormat fIn = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        SimpleDateFormat fOut = new SimpleDateFormat("dd/MM/yyyy HH:mm");

        String data = "";

        // If data_final does not match the input pattern, the date stays an empty string and the
        // row is still drawn.
        try {

            data = fOut.format(fIn.parse(a.jogo.data_final));

        } catch (ParseException e) {
            e.printStackTrace();
        }

        ((TextView) view.findViewById(R.id.data)).setText(data);

        ((TextView) view.findViewById(R.id.modalidade)).setText(a.modalidade+": ");

        // A zero or negative odd leaves the odd field blank, and because rows are recycled it must
        // be cleared here rather than left as it was.
        if(a.odd > 0f) {
            ((TextView) view.findViewById(R.id.odd)).setText(MainActivity.numberFormat.format(a.odd));
        } else {
            ((TextView) view.findViewById(R.id.odd)).setText("");
        }

        return view;
    }
}
