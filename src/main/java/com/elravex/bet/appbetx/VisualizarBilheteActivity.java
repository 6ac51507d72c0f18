/*
 * Shows one ticket or pre-ticket fetched from the server by its operation id and lets the user
 * print, share, validate or load it into the betting slip. onCreate reads the id and a pre-ticket
 * flag from the Intent, chooses which button to show, and posts to apijson/imprimir; the response
 * fills op and apostas. valida, carregar, imprimir and imagem all read that state, so they rely on
 * the response having arrived first. MainActivity's static user, config and apostas are shared
 * with the rest of the app and are read or changed here.
 */
package com.elravex.bet.appbetx;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.elravex.bet.appbetx.HttpRequest.HttpPost;
import com.elravex.bet.appbetx.classes.Aposta;
import com.elravex.bet.appbetx.classes.Helper;
import com.elravex.bet.appbetx.classes.ItemAposta;
import com.elravex.bet.appbetx.classes.Jogo;
import com.elravex.bet.appbetx.classes.Operacao;
import com.elravex.bet.appbetx.helper.Main;
import com.elravex.bet.appbetx.helper.Utils;
import com.elravex.bet.appbetx.impressora.ImpressaoActivity;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class VisualizarBilheteActivity extends AppCompatActivity {
    private TextView codigo;
    private TextView cliente;
    private TextView valor;
    private TextView status;
    private ListView lista;
    private Button imprimir;
    private Button validar;
    private ProgressDialog progressDialog;
    private ProgressBar load;

    /**
     * Header of the loaded operation; null until the first response is parsed, and status 4 gates
     * validation and loading.
     */
    private Operacao op;
    /**
     * Bet lines parsed from the response body, shown in the list and copied into the slip by
     * carregar.
     */
    private ArrayList<ItemAposta> apostas;

    private long bilhete_id;
    /**
     * Copy of op.valor kept for carregar, which passes it to MainActivity as a string.
     */
    private float valorAposta = 0;

    /**
     * True when opened in pre-ticket mode, which swaps the print button for the validate button
     * and enables the status check after loading.
     */
    private boolean isvalidacaoDePrebilhete;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_visualizar_pre_bilhete);

        if(getSupportActionBar() != null)
        {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);

            Helper.setAppBarColor(getSupportActionBar(),getWindow());
        }

        load = findViewById(R.id.load);

        load.setVisibility(View.GONE);

        codigo = findViewById(R.id.codigo);
        cliente = findViewById(R.id.cliente);
        valor = findViewById(R.id.valor);
        status = findViewById(R.id.status);
        lista = findViewById(R.id.lista);
        imprimir = findViewById(R.id.imprimir);
        validar = findViewById(R.id.validar);

        // Defaults to 0 when the extra is absent, and the server is still asked for id 0.
        bilhete_id = getIntent().getLongExtra("bilhete_id",0);

        // Assigns the flag and tests it in one step; the field keeps the value for the response
        // callback.
        if(isvalidacaoDePrebilhete = getIntent().getBooleanExtra("prebilhete",false)) {
            setTitle("Validar pré bilhete");

            validar.setVisibility(View.VISIBLE);
            imprimir.setVisibility(View.GONE);

            // When config.validarporcopia is 1, the validate button loads the bets into the slip
            // instead of validating on the server, so its label changes to match.
            if(MainActivity.config.validarporcopia == 1){
                validar.setText("Carregar");
            }
        } else {
            setTitle("Bilhete");

            validar.setVisibility(View.GONE);
            imprimir.setVisibility(View.VISIBLE);
        }

        Log.d("#DEBUG",""+bilhete_id);

        // Indeterminate dialog shown until the response handler dismisses it in its finally block.
        progressDialog = ProgressDialog.show(this, "Aguarde", "Carregando bilhete", true);

        // Same endpoint as the print action; the head string becomes the Operacao and the body
        // string becomes the list of ItemAposta.
        HttpPost request = new HttpPost(Main.getInstance().getUrl()+"apijson/imprimir") {
            @Override
            public void onRequestOutput(String output, int responseCode) {
                try {
                    op = new Operacao();
                    op.loadObject(new JSONObject(output).getString("head"));

                    apostas = ItemAposta.getArray(new JSONObject(output).getString("body"));

                    ListaPre adapter = new ListaPre(VisualizarBilheteActivity.this,apostas);

                    ((ListView) findViewById(R.id.lista)).setAdapter(adapter);

                    load.setVisibility(View.GONE);
                    lista.setAdapter(adapter);
                    codigo.setText(String.valueOf(op.id_operacao));
                    cliente.setText(op.nome_cliente);
                    valor.setText(MainActivity.numberFormat.format(op.valor)+" R$");

                    valorAposta = op.valor;

                    status.setText(op.getStatusString());

                    // In pre-ticket mode any status other than 4 makes the ticket unusable, so the
                    // dialog closes the screen when acknowledged.
                    if(op.status != 4 && isvalidacaoDePrebilhete)
                    {
                        AlertDialog alertDialog = new AlertDialog.Builder(VisualizarBilheteActivity.this).create();
                        alertDialog.setTitle("Atenção");
                        alertDialog.setMessage("Pré-bilhete inválido ou já validado.");
                        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        finish();
                                    }
                                });
                        alertDialog.show();
                    }

                    // A status-4 operation hides printing in both modes.
                    if(op.status == 4)
                    {
                        imprimir.setVisibility(View.GONE);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } finally {
                    progressDialog.dismiss();

                    // Checked in finally so the invalid-code dialog still appears when parsing
                    // throws after op was created; for example a head carrying id_operacao -1
                    // closes the screen on OK.
                    if(op.id_operacao == -1)
                    {
                        AlertDialog alertDialog = new AlertDialog.Builder(VisualizarBilheteActivity.this).create();
                        alertDialog.setTitle("Atenção");
                        alertDialog.setMessage("Código inválido.");
                        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        finish();
                                    }
                                });
                        alertDialog.show();
                    }
                }
            }
        };

        // The user id and token identify the caller; id_operacao selects the ticket.
        request.addField("id_user", String.valueOf(MainActivity.user.id_user));
        request.addField("token", MainActivity.user.token);
        request.addField("id_operacao", String.valueOf(bilhete_id));

        request.send();
    }

    /**
     * With validarporcopia set to 1 this only forwards to carregar; otherwise it posts to
     * apijson/validar, and only when op.status is 4.
     */
    public void valida(final View v)
    {
        if(MainActivity.config.validarporcopia == 1)
        {
            carregar(v);
            return;
        }

        if (op.status == 4) {
            HttpPost request = new HttpPost(Main.getInstance().getUrl()+"apijson/validar") {
                @Override
                public void onRequestOutput(String output, int responseCode) {
                    try {
                        JSONObject obj = new JSONObject(output);
                        int code = obj.getInt("code");

                        // Any nonzero code counts as success; code 0 shows the server's message
                        // field instead.
                        if (code != 0) {
                            // Passes the operation id, client name and value to the next screen,
                            // and this screen finishes so Back does not return to an already
                            // validated pre-ticket.
                            Intent i = new Intent(VisualizarBilheteActivity.this,BoaSorteActivity.class);
                            i.putExtra("operacao",String.valueOf(op.id_operacao));
                            i.putExtra("nome",op.nome_cliente);
                            i.putExtra("valor",op.valor);

                            startActivity(i);
                            finish();
                        } else {
                            Helper.alert(v.getContext(),
                                         "Alerta",
                                         obj.getString("message"));
                        }
                    } catch (JSONException e) {
                        // Unparseable output, or a response missing code or message, gives a
                        // generic retry message.
                        Helper.alert(v.getContext(),
                                "Alerta",
                                "Motivo desconhecido. Tente novamente.");
                    }
                }
            };

            request.addField("id_user", "" + MainActivity.user.id_user);
            request.addField("token", MainActivity.user.token);
            request.addField("id_operacao", "" + bilhete_id);

            request.send();
        }
    }

    /**
     * Does nothing unless op.status is 4; otherwise it replaces MainActivity's slip with this
     * pre-ticket's bets, value and client name, then opens the drawer and closes this screen.
     */
    public void carregar(View v)
    {
        if(op.status == 4)
        {
            // The current slip is cleared only when the pre-ticket's bets replace it.
            MainActivity.getmInstanceActivity().navigationAdapter.clearApostas();

            MainActivity.getmInstanceActivity().setValor(String.valueOf(valorAposta));
            MainActivity.config.cliente = String.valueOf(cliente.getText());

            // Each ItemAposta maps to an Aposta: id_item becomes id_odd, taxa becomes odd, vs
            // becomes the game name and raw_datahora its end time.
            for(ItemAposta item : apostas)
            {
                Aposta a = new Aposta();

                a.id_user = MainActivity.user.id_user;
                a.id_jogo = item.id_jogo;
                a.id_odd = item.id_item;
                a.id_modalidade = item.id_modalidade;
                a.modalidade = item.modalidade;
                a.odd = item.taxa;
                a.jogo = new Jogo();
                a.jogo.nome = item.vs;
                a.jogo.id_jogo = item.id_jogo;
                a.jogo.data_final = item.raw_datahora;

                MainActivity.apostas.add(a);
                // Called once per added bet, so a three-line ticket refreshes the game list three
                // times.
                MainActivity.getmInstanceActivity().invalidateListaJogos();
            }

            // Totals and the slip view are refreshed only after every bet has been added.
            MainActivity.getmInstanceActivity().navigationAdapter.updateTotal();
            MainActivity.getmInstanceActivity().navigationAdapter.updateAposta();

            MainActivity.getmInstanceActivity().drawer.openDrawer(Gravity.LEFT);
            finish();
        }
    }

    public void voltar(View v)
    {
        finish();
    }

    /**
     * Requests the ticket again rather than reusing op and apostas, so the printed copy reflects
     * the server's current data.
     */
    public void imprimir(View v)
    {
        HttpPost request = new HttpPost(Main.getInstance().getUrl()+"apijson/imprimir") {
            @Override
            public void onRequestOutput(String output, int responseCode) {
                try {
                    // ImpressaoActivity takes its data from static head and body, so both are set
                    // before it is started.
                    ImpressaoActivity.head = new Operacao();
                    ImpressaoActivity.body = new ArrayList<>();

                    ImpressaoActivity.head.loadObject(new JSONObject(output).getString("head"));
                    ImpressaoActivity.body = ItemAposta.getArray(new JSONObject(output).getString("body"));

                    ImpressaoActivity.isConected();

                    Intent i = new Intent(VisualizarBilheteActivity.this, ImpressaoActivity.class);
                    // Started for a result with request code 0; this class has no onActivityResult
                    // handler for it.
                    startActivityForResult(i,0);
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Only JSON failures are reported; the print screen is not opened in that
                    // case.
                    Toast.makeText(VisualizarBilheteActivity.this, "Erro ao imprimir, tente novamente", Toast.LENGTH_SHORT).show();
                }
            }
        };

        request.addField("id_user", "" + MainActivity.user.id_user);
        request.addField("token", MainActivity.user.token);
        request.addField("id_operacao", "" + bilhete_id);

        request.send();
    }

    public void imagem(View v)
    {
        // Needs op from the onCreate response for the client name and value, while the code shared
        // is the Intent id.
        Utils.compartilharImagem(this, String.valueOf(bilhete_id),op.nome_cliente, op.valor);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes this screen; the item is still passed to the superclass,
        // and its result is returned.
        if (item.getItemId() == android.R.id.home)
        {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
