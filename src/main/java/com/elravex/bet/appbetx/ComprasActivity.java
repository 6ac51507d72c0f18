/*
 * Shows the checkout screen for the bet slip held in MainActivity.apostas and submits it to the
 * server. onCreate reads the stake, rate and reward from the launching Intent, fills the summary
 * views and wires the OK and cancel buttons. On OK, SubmitClickListener picks a path: a logged-in
 * user (id_user > 0) goes through compra, which posts to apijson/bilhete, charges the balance and
 * opens BoaSorteActivity. Anyone else goes through pre_bilhete, which posts to apijson/pre_bilhete
 * and opens PreBilheteActivity with the returned numeric code. Both paths read the static user,
 * config and apostas in MainActivity, and both hide the form behind a loading view until the
 * response arrives.
 */
package com.elravex.bet.appbetx;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.elravex.bet.appbetx.HttpRequest.HttpPost;
import com.elravex.bet.appbetx.classes.Helper;
import com.elravex.bet.appbetx.classes.Operacao;
import com.elravex.bet.appbetx.helper.Main;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ComprasActivity extends AppCompatActivity {

    /**
     * Values read from the Intent: aposta is the stake shown, charged and sent to the server,
     * while taxa is only displayed and recompensa is displayed and used for the cambista payout
     * line.
     */
    private float aposta;
    private float taxa;
    private float recompensa;
    private EditText nome;
    private View contato;
    /**
     * Holds the activity so the anonymous HttpPost subclasses can reach it, since inside them
     * "this" is the request.
     */
    private ComprasActivity mComprasActivity;

    /**
     * Only one of these two views is visible at a time: the form while idle and the loader while a
     * request is pending.
     */
    private View form_view;
    private View load_view;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_compras);
        setTitle("Finalizar compra");
        if (getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            Helper.setAppBarColor(getSupportActionBar(), getWindow());
        }
        mComprasActivity = this;
        form_view = findViewById(R.id.form);
        load_view = findViewById(R.id.load);
        ListView lista = findViewById(R.id.lista);
        // The adapter is given the shared slip list itself, so the rows show exactly the
        // selections that are about to be sent.
        lista.setAdapter(new ListaCompras(this, MainActivity.apostas));
        Intent i = getIntent();
        // Fallbacks used when the extra is missing: 5 for the stake, 1 for the rate and 5 for the
        // reward.
        aposta = i.getFloatExtra("aposta", 5f);
        taxa = i.getFloatExtra("taxa",1f);
        recompensa = i.getFloatExtra("recompensa",5f);
        ((TextView) findViewById(R.id.aposta)).setText(MainActivity.numberFormat.format(aposta)+" R$");

        ((TextView) findViewById(R.id.taxa)).setText(MainActivity.numberFormat.format(taxa));

        ((TextView) findViewById(R.id.recompensa)).setText(MainActivity.numberFormat.format(recompensa)+" R$");

        // The block is shown when comissao_premio is non-zero, and the payout uses the percentage
        // field: with a percentage of 0.1 and a reward of 100, it shows 0.9 × 100 = 90 R$.
        if (MainActivity.config.comissao_premio != 0f) {
            findViewById(R.id.cambista_paga).setVisibility(View.VISIBLE);
            TextView recompensa_cambista = findViewById(R.id.recompensa_cambista);
            recompensa_cambista.setText(MainActivity.numberFormat.format((1.0 - MainActivity.config.comissao_premio_porcentagem)*recompensa)+" R$");
        } else {
            findViewById(R.id.cambista_paga).setVisibility(View.GONE);
        }

        nome = findViewById(R.id.nome);
        // Prefills the client name from config.cliente, and validacao then checks the text the
        // user leaves there.
        nome.setText(MainActivity.config.cliente);
        contato = findViewById(R.id.contato);

        // Contact entry is hidden for logged-in users whose tipo is 0.
        if(MainActivity.user.tipo == 0 && MainActivity.user.id_user > 0){
            contato.setVisibility(View.GONE);
        }

        findViewById(R.id.ok).setOnClickListener(new SubmitClickListener());
        findViewById(R.id.cancel).setOnClickListener(new CancelClickListener());
    }

    /**
     * Clears any earlier error first, then fails only when the name is empty and the rule below
     * requires it.
     */
    private boolean validacao() {
        // confere se existe um jogador
        nome.setError(null);
        if(nome.getText().toString().isEmpty()) {
            // A name is required for a user with a negative id, or whenever config.opcoes is 1 or
            // 3; in every other case an empty name passes.
            if (MainActivity.user.id_user<0 || MainActivity.config.opcoes==1 || MainActivity.config.opcoes==3) {
                nome.setError("Digite o nome do cliente");
                return false;
            }
        }
        return true;
    }

    private void compra() {

        form_view.setVisibility(View.GONE);
        load_view.setVisibility(View.VISIBLE);

        HttpPost request = new HttpPost(Main.getInstance().getUrl()+"apijson/bilhete") {
            @Override
            public void onRequestOutput(String response, int responseCode) {
                // Restores the form before parsing, so the screen is usable again whether the
                // response succeeds, fails or is unreadable.
                form_view.setVisibility(View.VISIBLE);
                load_view.setVisibility(View.GONE);
                try {
                    JSONObject json = new JSONObject(response);
                    if(json.getBoolean("sucesso")) {

                        // The slip is emptied only after the server confirms, so a failed purchase
                        // keeps the selections for another try.
                        MainActivity.getmInstanceActivity().navigationAdapter.clearApostas();
                        // A tipo 1 user pays the full stake, and any other user pays the stake
                        // minus commission: a stake of 10 with comissao1 = 0.1 lowers the balance
                        // by 10 × 0.9 = 9.
                        if(MainActivity.user.tipo == 1)
                            MainActivity.user.saldo -= aposta;
                        else
                            MainActivity.user.saldo -= aposta*(1f-MainActivity.config.comissao1);

                        Operacao op = new Operacao();
                        // The operation is built from the same response body and added to the
                        // shared list, and its id is what the next screen receives.
                        op.loadObject(response);
                        MainActivity.operacoes.add(op);

                        Intent i = new Intent(mComprasActivity, BoaSorteActivity.class);
                        i.putExtra("operacao", String.valueOf(op.id_operacao));
                        i.putExtra("nome", nome.getText().toString());
                        i.putExtra("valor", aposta);
                        startActivity(i);

                        // Finishing removes the checkout from the back stack, so Back does not
                        // return to a slip that was already submitted.
                        mComprasActivity.finish();

                    } else {
                        Helper.alert(mComprasActivity, "Bilhete", new JSONObject(response).getString("mensagem"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Helper.alert(mComprasActivity, "Bilhete", "Falha: "+response);
                }
            }
        };
        // Credentials go only with the purchase; pre_bilhete sends no id_user or token.
        request.addField("id_user", String.valueOf(MainActivity.user.id_user));
        request.addField("token", String.valueOf(MainActivity.user.token));
        request.addField("valor", String.valueOf(aposta));
        request.addField("nome_cliente", nome.getText().toString());
        request.addField("njogos", String.valueOf(MainActivity.apostas.size()));
        JSONArray selecoes = new JSONArray();
        // Each selection is serialised through its own getJSONObject, and njogos carries the
        // count, so the two always agree.
        for(int i=0; i<MainActivity.apostas.size(); i++) {
            selecoes.put(MainActivity.apostas.get(i).getJSONObject());
        }
        request.addField("selecoes", selecoes.toString());
        request.send();
    }

    private void pre_bilhete() {

        form_view.setVisibility(View.GONE);
        load_view.setVisibility(View.VISIBLE);

        HttpPost request = new HttpPost(Main.getInstance().getUrl()+"apijson/pre_bilhete") {
            @Override
            public void onRequestOutput(String response, int responseCode) {
                form_view.setVisibility(View.VISIBLE);
                load_view.setVisibility(View.GONE);
                try {
                    JSONObject json = new JSONObject(response);
                    String bilhete = json.getString("codigo");
                    // TextUtils.isDigitsOnly accepts an empty string, so the explicit isEmpty
                    // check sends an empty code to the failure alert as well.
                    if(!TextUtils.isDigitsOnly(bilhete) || bilhete.isEmpty()) {
                        Helper.alert(mComprasActivity, "Bilhete", "Falha: "+bilhete);
                    } else {
                        Intent i = new Intent(mComprasActivity, PreBilheteActivity.class);
                        int cod = Integer.parseInt(bilhete);
                        // The slip is cleared only after a usable numeric code has come back.
                        MainActivity.getmInstanceActivity().navigationAdapter.clearApostas();

                        i.putExtra("codigo", cod);
                        i.putExtra("nome", nome.getText().toString());
                        i.putExtra("valor", aposta);
                        startActivity(i);

                        mComprasActivity.finish();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // When the response is JSON without "codigo", it is shown re-serialised;
                    // otherwise the raw body and the parse error are shown.
                    try {
                        Helper.alert(mComprasActivity, "Bilhete", "Falha: "+new JSONObject(response).toString());
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                        Helper.alert(mComprasActivity, "Bilhete", "Falha: "+response+"\n"+e.toString());
                    }
                }
            }
        };
        request.addField("nome_cliente", nome.getText().toString());
        request.addField("valor", String.valueOf(aposta));
        request.addField("njogos", ""+MainActivity.apostas.size());
        JSONArray selecoes = new JSONArray();
        for(int i=0; i<MainActivity.apostas.size(); i++) {
            selecoes.put(MainActivity.apostas.get(i).getJSONObject());
        }
        request.addField("selecoes", selecoes.toString());
        request.send();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        if (item.getItemId() == android.R.id.home) {
            this.finish();
        }
        return super.onOptionsItemSelected(item);
    }

    class SubmitClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {

            // Not logged in (id_user <= 0): the pre-ticket request is sent only if validation
            // passes.
            if (MainActivity.user.id_user <= 0) {
                if (validacao()) {
                    pre_bilhete();
                }
            } else {
                // A logged-in user whose tipo is 0 proceeds to compra even when validation fails;
                // any other tipo is stopped by a failed check.
                if (!validacao() && MainActivity.user.tipo != 0 ) return;
                compra();
            }
        }
    }

    class CancelClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            finish();
        }
    }
}
