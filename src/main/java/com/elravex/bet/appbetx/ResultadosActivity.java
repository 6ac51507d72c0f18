/*
 * Lists games fetched from the server so an operator can record their results, filter the list,
 * and post a score, cancellation or postponement for each game. update downloads the games, sorts
 * them by end date with the newest first and keeps them in jogos. The search box and the three
 * filter buttons build js from jogos and install a fresh ListaJogos adapter each time. Tapping an
 * item opens showAlert, whose dialog uses recalcula to derive second-half scores and validates the
 * input before envia or outro posts to inserir_resultado. The score fields and spinner are shared
 * by the dialog listeners and recalcula, so they always refer to the dialog opened last.
 */
package com.elravex.bet.appbetx;

import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.elravex.bet.appbetx.HttpRequest.HttpPost;
import com.elravex.bet.appbetx.classes.Helper;
import com.elravex.bet.appbetx.classes.Jogo;
import com.elravex.bet.appbetx.classes.JogoCompleto;
import com.elravex.bet.appbetx.helper.Main;

import java.net.HttpURLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ResultadosActivity extends AppCompatActivity {
    /**
     * jogos holds every downloaded game and is only refilled by update; js is the subset currently
     * shown and is rebuilt by each filter.
     */
    ArrayList<JogoCompleto> jogos = new ArrayList<>(), js;
    ListView lista;
    ListaJogos lj;
    View load;
    EditText ed_pesquisar;
    /**
     * Inputs of the dialog opened last by showAlert, which recalcula and the submit handler read;
     * they stay null until the first dialog is built.
     */
    EditText casa, fora, casa_1, fora_1, casa_2, fora_2;
    Spinner vencedor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_resultados);
        setTitle("Inserir resultados");

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            Helper.setAppBarColor(getSupportActionBar(), getWindow());
            findViewById(R.id.pesquisar).setBackgroundColor(Color.parseColor(MainActivity.config.c_primary));
        }

        lista = findViewById(R.id.lista);
        load = findViewById(R.id.load);
        ed_pesquisar = findViewById(R.id.ed_pesquisar);
        // Starts with an adapter over the still empty jogos; update replaces it once the download
        // finishes.
        lj = new ListaJogos(this, jogos , MainActivity.competicoes);
        lista.setAdapter(lj);

        // Every edit of the search box reruns pesquisar, including the programmatic clear after a
        // successful submit.
        ed_pesquisar.addTextChangedListener(new SearchTextWatcher());
        update();
    }

    public void pesquisar() {

        // The query is trimmed, accent-stripped and lower-cased, and each game name gets the same
        // treatment, so matching ignores case and accents; an empty query matches every game. The
        // numeric id is also matched as text, so typing 12 finds id 312.
        String pesquisa = Helper.removerAcentos(ed_pesquisar.getText().toString().trim()).toLowerCase();

        js = new ArrayList<>();
        for (int i = 0; i < jogos.size(); i++) {
            if (Helper.removerAcentos(jogos.get(i).jogo.nome).toLowerCase().contains(pesquisa) || (""+jogos.get(i).jogo.id_jogo).contains(pesquisa)) {
                js.add(jogos.get(i));
            }
        }
        lj = new ListaJogos(this, js);
        lj.setShowDialog(false);
        lj.setDataCompleta(true);
        lista.setAdapter(lj);
    }

    public void jogosSemResultado(View v){
        js = new ArrayList<>();
        for (int i = 0; i < jogos.size(); i++) {
            // Keeps games whose vencedor is still -2 and which jogoCancelado does not report as
            // cancelled.
            if (jogos.get(i).jogo.vencedor == -2 && !jogos.get(i).jogo.jogoCancelado()) {
                js.add(jogos.get(i));
            }
        }
        lj = new ListaJogos(this, js);
        lj.setShowDialog(false);
        lj.setDataCompleta(true);
        lista.setAdapter(lj);
    }

    public void comResultado(View v){
        js = new ArrayList<>();
        for (int i = 0; i < jogos.size(); i++) {
            // Keeps games with a non-negative vencedor (the dialog's spinner mapping produces 0 to
            // 2) and tipo 2.
            if (jogos.get(i).jogo.vencedor >= 0 && jogos.get(i).jogo.tipo == 2) {
                js.add(jogos.get(i));
            }
        }
        lj = new ListaJogos(this, js);
        lj.setShowDialog(false);
        lj.setDataCompleta(true);
        lista.setAdapter(lj);
    }

    public void todosJogos(View v){
        js = new ArrayList<>(jogos);
        lj = new ListaJogos(this, jogos);
        lj.setShowDialog(false);
        lj.setDataCompleta(true);
        lista.setAdapter(lj);
    }

    //region Inicialização

    private void update() {
        load.setVisibility(View.VISIBLE);
        lista.setVisibility(View.GONE);

        // The list stays hidden behind the loading view until onRequestOutput rebuilds it from the
        // response.
        HttpPost request = new HttpPost(Main.getInstance().getUrl() + "apijson/get_jogos_resultado") {
            @Override
            public void onRequestOutput(String output, int responseCode) {
                ArrayList<Jogo> array = Jogo.getArray(output);

                // Sorts by the data_final string in descending order, because compare receives its
                // arguments as j2, j1 and compares j1 to j2; this is newest first only while dates
                // use a lexically ordered format such as yyyy-MM-dd HH:mm:ss, the format showAlert
                // parses.
                Collections.sort(array, new DataFinalDescComparator());

                // Clearing here lets a refresh from the menu replace the previous download instead
                // of appending to it.
                jogos.clear();

                Toast.makeText(ResultadosActivity.this,""+array.size(),Toast.LENGTH_LONG).show();

                for (int i = 0; i < array.size(); i++) {
                    // Appends tipo, status and vencedor to each name, so a game named A x B with
                    // tipo 2, status 1 and vencedor -2 becomes "A x B (T=2 /st=1 /V=-2)". Because
                    // nome itself changes, pesquisar also matches this suffix.
                    array.get(i).nome = array.get(i).nome+" (T="+array.get(i).tipo+" /st="+array.get(i).status+" /V="+array.get(i).vencedor+")";
                    jogos.add(
                            new JogoCompleto(array.get(i), MainActivity.competicoes));
                }

                if (jogos.isEmpty()) {
                    Toast.makeText(ResultadosActivity.this, "Nenhum jogo", Toast.LENGTH_LONG).show();
                }

                // js starts as a copy of every game, and the click listeners are attached only
                // now, after the data exists.
                js = new ArrayList<>(jogos);
                lj = new ListaJogos(ResultadosActivity.this, js);
                lj.setShowDialog(false);
                lj.setDataCompleta(true);
                lista.setAdapter(lj);
                lista.setOnItemClickListener(new ResultItemClickListener());
                lista.setOnItemLongClickListener(new ResultItemLongClickListener());
                load.setVisibility(View.GONE);
                lista.setVisibility(View.VISIBLE);
            }

            class ResultItemClickListener implements AdapterView.OnItemClickListener {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

                    // Reads from the current adapter lj, so positions match whichever filtered
                    // list is displayed; only JogoCompleto items open the dialog.
                    Object o = lj.getItem(position);
                    if (o.getClass().equals(JogoCompleto.class)) {
                        showAlert((JogoCompleto) o);
                    }
                }
            }

            class ResultItemLongClickListener implements AdapterView.OnItemLongClickListener {
                
                @Override
                public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                    // Shows the stored first-half score, final score and winner without opening
                    // the dialog; returning true consumes the long press so the ordinary click
                    // does not also fire.
                    Jogo j  = ((JogoCompleto)lj.getItem(i)).jogo;
                    Toast.makeText(ResultadosActivity.this, "1°T:" +j.placar_casa_1+"-"+j.placar_fora_1 +" - Fim:"+j.placar_casa+"-"+j.placar_fora +" - Vencedor:"+j.vencedor, Toast.LENGTH_LONG).show();
                    return true;
                }
            }

            class DataFinalDescComparator implements Comparator<Jogo> {
                public int compare(Jogo j2,Jogo j1) {
                    return j1.data_final.compareTo(j2.data_final);
                }
            }
        };
        request.addField("token", MainActivity.user.token);
        request.addField("id_user", "" + MainActivity.user.id_user);
        request.send();
    }

    //endregion

    private void showAlert(final JogoCompleto jogo) {

        View view = getLayoutInflater().inflate(R.layout.alert_resultado, null);
        ((TextView) view.findViewById(R.id.nome)).setText(jogo.jogo.nome + " (" + jogo.jogo.id_jogo + ")");

        // If data_final does not parse in this format, the date label is left blank.
        SimpleDateFormat formatIn = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String data = "";
        try {
            data = new SimpleDateFormat("dd/MM/yyyy HH:mm").format(formatIn.parse(jogo.jogo.data_final));
        }catch (ParseException ex){}
        ((TextView) view.findViewById(R.id.data)).setText(data);

        casa_1 = view.findViewById(R.id.casa_1);
        fora_1 = view.findViewById(R.id.fora_1);
        casa_2 = view.findViewById(R.id.casa_2);
        fora_2 = view.findViewById(R.id.fora_2);
        casa = view.findViewById(R.id.casa);
        fora = view.findViewById(R.id.fora);
        vencedor = view.findViewById(R.id.vencedor);
        // Spinner positions are 0 prompt, 1 EMPATE, 2 CASA, 3 FORA, 4 CANCELADO and 5 ADIADO; the
        // submit handler depends on this order.
        List<String> lista = new ArrayList<>();
        lista.add("Vencedor ?");
        lista.add("EMPATE");
        lista.add("CASA");
        lista.add("FORA");
        lista.add("CANCELADO");
        lista.add("ADIADO");
        vencedor.setAdapter(new ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, lista));

        // Queue of fields to focus next. Each text change in any watched field pops the last
        // entry, so focus moves to fora_1, then casa, then fora, after which it stays where the
        // user puts it.
        final ArrayList<EditText> campos = new ArrayList<>();
        campos.add(fora);
        campos.add(casa);
        campos.add(fora_1);

        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Recomputes casa_2 and fora_2 on every edit; those two fields have no watcher, so
                // setting them here does not recurse.
                recalcula();
                if (!campos.isEmpty())
                    campos.remove(campos.size() - 1).requestFocus();
            }
        };
        casa_1.addTextChangedListener(textWatcher);
        fora_1.addTextChangedListener(textWatcher);
        casa.addTextChangedListener(textWatcher);
        fora.addTextChangedListener(textWatcher);

        Button enviar = view.findViewById(R.id.enviar);
        Button cancelar = view.findViewById(R.id.cancelar);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(view);

        final AlertDialog alerta = builder.create();

        enviar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Positions 4 and 5 skip score validation and go straight to outro with status 11
                // or 3.
                if (vencedor.getSelectedItemPosition() == 4) {//Cancelados 11
                    outro(jogo,11);
                    alerta.dismiss();
                } else if (vencedor.getSelectedItemPosition() == 5) {//Adiado 3
                    outro(jogo,3);
                    alerta.dismiss();
                } else if (casa_1.getText().toString().trim().isEmpty()) {
                    Toast.makeText(ResultadosActivity.this, "Preencha todos os campos", Toast.LENGTH_LONG).show();
                } else if (fora_1.getText().toString().trim().isEmpty()) {
                    Toast.makeText(ResultadosActivity.this, "Preencha todos os campos", Toast.LENGTH_LONG).show();
                } else if (casa_2.getText().toString().trim().isEmpty()) {
                    Toast.makeText(ResultadosActivity.this, "Preencha todos os campos", Toast.LENGTH_LONG).show();
                } else if (fora_2.getText().toString().trim().isEmpty()) {
                    Toast.makeText(ResultadosActivity.this, "Preencha todos os campos", Toast.LENGTH_LONG).show();
                } else if (vencedor.getSelectedItemPosition() == 0) {
                    Toast.makeText(ResultadosActivity.this, "Informe o resultado final", Toast.LENGTH_LONG).show();
                } else {

                    // All four score fields are non-empty here; recalcula refreshes the
                    // second-half fields and returns first-half home, first-half away, final home
                    // and final away.
                    int[] result = recalcula();

                    // Maps spinner positions 1, 2 and 3 to vencedor 0, 1 and 2.
                    int venc = vencedor.getSelectedItemPosition() - 1;

                    if (result[0] < 0 || result[1] < 0 || result[2] < 0 || result[3] < 0) return;
                    // The chosen outcome must agree with the final score (home at least away for
                    // 1, at most away for 2, equal for 0), and neither first-half score may exceed
                    // its final. With half 1-0, final 2-1 and CASA, venc is 1, 2>=1, 1<=2 and
                    // 0<=1, so envia(1,0,2,1,1) runs. If any check fails, nothing is shown and the
                    // dialog stays open.
                    if (result[2] >= result[3] && venc == 1 || result[2] <= result[3] && venc == 2 || venc == 0 && result[2] == result[3])
                        if (result[0] <= result[2] && result[1] <= result[3]) {
                            envia(result[0], result[1], result[2], result[3], venc, jogo);
                            alerta.dismiss();
                        }
                }
            }
        });

        cancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alerta.dismiss();
            }
        });

        alerta.show();
    }

    /**
     * Posts a played result with status 1 using the scores and vencedor validated by the dialog;
     * the local list is not changed.
     */
    private void envia(int casa1, int fora1, int casaFinal, int foraFinal, int vencedor,JogoCompleto jogo) {
        Log.i("#DEBUG",""+casa1+"-"+fora1+ " -> "+casaFinal+"-"+foraFinal + " -> "+ vencedor);
        HttpPost request = new HttpPost(Main.getInstance().getUrl() + "apijson/inserir_resultado") {
            @Override
            public void onRequestOutput(String output, int responseCode) {
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    Helper.alert(ResultadosActivity.this,"Envia resultado","Erro ao enviar, tente novamente");
                    return;
                }
                // Clearing the search re-runs pesquisar over the existing jogos and does not
                // re-download.
                Helper.alert(ResultadosActivity.this,"Envia resultado","Enviado com sucesso!");
                ed_pesquisar.setText("");
            }
        };
        request.addField("token", MainActivity.user.token);
        request.addField("id_user", "" + MainActivity.user.id_user);
        request.addField("status","1");
        request.addField("placar_casa_1","" + casa1);
        request.addField("placar_fora_1","" + fora1);
        request.addField("placar_casa","" + casaFinal);
        request.addField("placar_fora","" + foraFinal);
        request.addField("vencedor",""+vencedor);
        request.addField("id_jogo",""+jogo.jogo.id_jogo);
        request.send();
    }

    /**
     * Posts a status change for a cancelled or postponed game to the same endpoint as envia, with
     * all scores 0 and vencedor -1, and handles the response the same way.
     */
    private void outro(JogoCompleto jogo, int status) {
        HttpPost request = new HttpPost(Main.getInstance().getUrl() + "apijson/inserir_resultado") {
            @Override
            public void onRequestOutput(String output, int responseCode) {
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    Helper.alert(ResultadosActivity.this,"Envia resultado","Erro ao enviar, tente novamente");
                    return;
                }
                Helper.alert(ResultadosActivity.this,"Envia resultado","Enviado com sucesso!");
                ed_pesquisar.setText("");
            }
        };
        request.addField("token", MainActivity.user.token);
        request.addField("id_user", "" + MainActivity.user.id_user);
        request.addField("status",""+status);
        request.addField("placar_casa_1","0");
        request.addField("placar_fora_1","0");
        request.addField("placar_casa","0");
        request.addField("placar_fora","0");
        request.addField("vencedor","-1");
        request.addField("id_jogo",""+jogo.jogo.id_jogo);
        request.send();
    }

    /**
     * Empty fields count as 0. Second-half scores are the final minus the first half, clamped at
     * 0: half 1 and final 3 give 2, while half 2 and final 1 give 0. Returns the raw inputs, not
     * the derived values, so the caller does its own range checks.
     */
    private int[] recalcula() {
        int casaUM = 0, foraUM = 0, casaFinal = 0, foraFinal = 0;

        if (!casa_1.getText().toString().trim().isEmpty())
            casaUM = Integer.valueOf(casa_1.getText().toString());
        if (!fora_1.getText().toString().trim().isEmpty())
            foraUM = Integer.valueOf(fora_1.getText().toString());
        if (!casa.getText().toString().trim().isEmpty())
            casaFinal = Integer.valueOf(casa.getText().toString());
        if (!fora.getText().toString().trim().isEmpty())
            foraFinal = Integer.valueOf(fora.getText().toString());

        int casaSegundoTempo = casaFinal - casaUM;
        int foraSegundoTempo = foraFinal - foraUM;

        if (casaSegundoTempo > 0)
            casa_2.setText("" + casaSegundoTempo);
        else casa_2.setText("0");

        if (foraSegundoTempo > 0)
            fora_2.setText("" + foraSegundoTempo);
        else fora_2.setText("0");

        return new int[]{casaUM, foraUM, casaFinal, foraFinal};
    }

    //region Options

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Provides the action_update item that reruns update.
        getMenuInflater().inflate(R.menu.menu_update, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_update) {
            update();
            return true;
        } else if (id == android.R.id.home) {
            // Closes the screen for the up arrow, then still passes the item to the superclass.
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    //endregion

    //region Pesquisar

    class SearchTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}

        @Override
        public void afterTextChanged(Editable s) {
            // Filters on the final text after each edit.
            pesquisar();
        }
    }

    //endregion
}
