/*
 * Shows a dialog with one game's name and end date, then posts the game and user ids to the
 * getOdds endpoint and lists the odds it returns. While the request runs, the list is hidden and a
 * progress bar is shown; the response swaps them back, fills in blank odd names from the given
 * modalidades and sets up the list's listeners. A tap turns the chosen odd into an Aposta added to
 * the main activity's navigation adapter. A long press passes the odd to ListaJogos.showEdit.
 * Either action closes the dialog.
 */
package com.elravex.bet.appbetx;

import android.app.Activity;
import android.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elravex.bet.appbetx.HttpRequest.HttpPost;
import com.elravex.bet.appbetx.classes.Aposta;
import com.elravex.bet.appbetx.classes.JogoCompleto;
import com.elravex.bet.appbetx.classes.Modalidade;
import com.elravex.bet.appbetx.classes.Odd;
import com.elravex.bet.appbetx.classes.TipoModalidade;
import com.elravex.bet.appbetx.helper.Main;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class AlertJogo {
    public Activity act;
    public List<TipoModalidade> tipoModalidades;
    public ListView lista;
    public ProgressBar load;
    public ListaModalidades lm;
    public ArrayList<Modalidade> modalidades;
    public AlertDialog alerta;

    public AlertJogo(final Activity act, JogoCompleto jogo, List<TipoModalidade> tipoModalidades, ArrayList<Modalidade> modalidades) {
        this.act = act;
        this.tipoModalidades = tipoModalidades;
        this.modalidades = modalidades;

        View view = act.getLayoutInflater().inflate(R.layout.alert_jogo, null);

        TextView t = view.findViewById(R.id.nome);
        t.setText(jogo.jogo.nome);

        Log.d("#DEBUG_JOGO", jogo.jogo.getJSON().toString());

        // data_final is read in yyyy-MM-dd HH:mm:ss form and shown as dd/MM/yyyy HH:mm, dropping
        // the seconds. If parsing fails, data stays empty and the date field is left blank.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String data = "";
        try {
            data = new SimpleDateFormat("dd/MM/yyyy HH:mm").format(dateFormat.parse(jogo.jogo.data_final));
        } catch (ParseException e) {
        }


        t = view.findViewById(R.id.data);
        t.setText(data);

        load = view.findViewById(R.id.load);
        lista = view.findViewById(R.id.lista);

        AlertDialog.Builder builder = new AlertDialog.Builder(act);
        builder.setView(view);
        alerta = builder.create();
        alerta.show();

        // Called after the dialog is created and shown, so alerta is already set when the list
        // listeners later dismiss it.
        getOdds(jogo);
    }

    /**
     * Replaced as a whole by each response rather than added to.
     */
    public List<Odd> odds = new ArrayList<>();

    public void getOdds(final JogoCompleto jogo) {
        lista.setVisibility(View.GONE);
        load.setVisibility(View.VISIBLE);

        HttpPost request = new HttpPost(Main.getInstance().getUrl() + "apijson/getOdds") {
            @Override
            public void onRequestOutput(String output, int responseCode) {
                lista.setVisibility(View.VISIBLE);
                load.setVisibility(View.GONE);
                odds = Odd.getArray(output);

                // Fill in missing odd names from the matching modalidade
                for(int i = 0; i < odds.size(); i++) {
                    // The loop stops as soon as the odd has a name, so the first modalidade with
                    // the same id_modalidade wins. An odd with no matching modalidade keeps its
                    // empty name.
                    for(int m = 0; m < modalidades.size() && odds.get(i).nome.isEmpty(); m++) {
                        if(modalidades.get(m).id_modalidade == odds.get(i).id_modalidade) {
                            odds.get(i).nome = modalidades.get(m).nome;
                        }
                    }
                }

                // The adapter and both listeners are created only once the response arrives, so lm
                // is already set whenever a listener reads it.
                lm = new ListaModalidades(act, jogo, odds, tipoModalidades);
                lista.setAdapter(lm);
                lista.setOnItemLongClickListener(new OddLongClickListener());
                lista.setOnItemClickListener(new OddClickListener());
            }

            class OddLongClickListener implements AdapterView.OnItemLongClickListener {

                @Override
                public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                    // Rows whose id is zero or below are skipped. Returning true marks the long
                    // press as handled even for those rows.
                    if (lm.getItemId(i) <= 0)
                        return true;

                    // Assumes the adapter's item at a valid row is an Odd.
                    Odd o = (Odd)lm.getItem(i);

                    ListaJogos.showEdit(act, jogo.jogo.nome, o.nome, o.id_modalidade, o.id_jogo);

                    alerta.dismiss();

                    return true;
                }
            }

            class OddClickListener implements AdapterView.OnItemClickListener {

                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    if (lm.getItemId(i) <= 0)
                        return;

                    Odd o = (Odd)lm.getItem(i);

                    // The bet combines the logged-in user, this game and the chosen odd's
                    // modalidade, name, id and value.
                    Aposta a = new Aposta();
                    a.id_user = MainActivity.user.id_user;
                    a.id_jogo = jogo.jogo.id_jogo;
                    a.id_modalidade= o.id_modalidade;
                    a.modalidade = o.nome;
                    a.id_odd = o.id_odd;
                    a.odd = o.odd;
                    a.jogo = jogo.jogo;

                    MainActivity.getmInstanceActivity().navigationAdapter.addAposta(a);

                    alerta.dismiss();
                }
            }
        };

        // Both ids are sent as form fields converted to decimal strings.
        request.addField("id_jogo", String.valueOf(jogo.jogo.id_jogo));
        request.addField("id_user", String.valueOf(MainActivity.user.id_user));
        request.send();
    }
}
