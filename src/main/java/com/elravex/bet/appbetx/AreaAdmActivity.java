/*
 * Shows an administrative screen that lists the users of one level (tipo 0, 1 or 2) for a date
 * range and totals how many have a positive, negative or zero net result. getUsuarios is the hub,
 * and it is rerun by date picks, week steps, menu choices, returns from child screens and
 * successful money operations. Each run posts the current user's id and token with the raw text of
 * the two date fields, keeps only users of the requested level, and refreshes the summary and the
 * list. Tapping a user opens options chosen by that user's level, and the picked index leads
 * either to a detail screen or to a value prompt that ends in pagamento. The tipo field, the date
 * fields, the shared calendar and the last full user list carry state between these calls.
 */
package com.elravex.bet.appbetx;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.elravex.bet.appbetx.HttpRequest.HttpPost;
import com.elravex.bet.appbetx.classes.Helper;
import com.elravex.bet.appbetx.classes.Operacao;
import com.elravex.bet.appbetx.classes.Usuario;
import com.elravex.bet.appbetx.helper.Main;

import java.net.HttpURLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class AreaAdmActivity extends AppCompatActivity {
    private TextView titulo;
    private ListView lista;
    private ListaUsuarios lu;
    private ListaOperacoes lo;
    private ProgressBar load;
    private View msg;
    private AreaAdmActivity mActivity;
    private View menu_sup;
    private View menu_inf;
    private EditText ed_dataIni, ed_dataFin;
    private TextView n_total;
    private TextView n_positivos;
    private TextView n_negativos;
    private TextView n_zerados;
    private TextView positivo;
    private TextView negativo;
    private TextView liquido;

    private Bitmap bmp_user_def = null;
    /**
     * Shared by onCreate and both week-navigation methods; each of them calls setTime before
     * moving it, so no earlier position carries over.
     */
    private final Calendar calendar = Calendar.getInstance();
    /**
     * Both date fields hold text in this pattern, and that text is sent to the server unchanged,
     * parsed back by the week buttons and split on "/" by the date picker listener.
     */
    private SimpleDateFormat format_date = new SimpleDateFormat("dd/MM/yyyy");
    private SimpleDateFormat format_long = new SimpleDateFormat("yyyyMMddHHmmss");

    private long dataIni, dataFin;

    /**
     * Level of the list currently shown; getUsuarios stores its argument here so that later
     * reloads repeat the same level. onCreate immediately replaces the initial 1 with 2.
     */
    private int tipo = 1;

    /**
     * The full, unfiltered user list from the latest getUsuarios response, covering all levels;
     * getUserByOperacao searches it.
     */
    private ArrayList<Usuario> usuarios = new ArrayList<>();

    private final Main m = Main.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_area_adm);
        setTitle("Área administrativa");
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            Helper.setAppBarColor(getSupportActionBar(), getWindow());
        }

        titulo = findViewById(R.id.titulo);
        lista = findViewById(R.id.lista);
        load = findViewById(R.id.load);
        msg = findViewById(R.id.msg);
        menu_inf = findViewById(R.id.menu_inf);
        menu_sup = findViewById(R.id.menu_sup);
        ed_dataIni = findViewById(R.id.inicio);
        ed_dataFin = findViewById(R.id.fim);

        n_total = findViewById(R.id.n_total);
        n_positivos = findViewById(R.id.n_positivos);
        n_negativos = findViewById(R.id.n_negativos);
        n_zerados = findViewById(R.id.n_zerados);
        positivo = findViewById(R.id.positivo);
        negativo = findViewById(R.id.negativo);
        liquido = findViewById(R.id.liquido);


        mActivity = this;

        // One listener serves both date fields: it reads the clicked field's dd/MM/yyyy text to
        // preset the picker, so the field must already hold three "/"-separated numbers.
        View.OnClickListener calendario = new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                final String[] s = ((EditText) v).getText().toString().split("/");
                // The picker's month is zero-based, hence the -1 when presetting it below and the
                // +1 when writing the chosen date back.
                DatePickerDialog mDatePicker = new DatePickerDialog(AreaAdmActivity.this, new DatePickerDialog.OnDateSetListener() {
                    public void onDateSet(DatePicker datepicker, int selectedyear, int selectedmonth,
                                          int selectedday) {
                        EditText e = (EditText) v;
                        // Day and month are zero-padded, so picking 5 March 2024 writes
                        // "05/03/2024", the same shape format_date produces.
                        String s = selectedday < 10 ? "0" + selectedday : "" + selectedday;
                        s += "/";
                        selectedmonth = selectedmonth + 1;
                        s += selectedmonth < 10 ? "0" + selectedmonth : selectedmonth;
                        s += "/" + selectedyear;
                        e.setText(s);
                        // Reloads with the level already on screen rather than a fixed one.
                        getUsuarios(tipo);
                    }
                }, Integer.parseInt(s[2]), Integer.parseInt(s[1]) - 1, Integer.parseInt(s[0]));
                mDatePicker.setTitle("Selecione a data");
                mDatePicker.show();
            }
        };
        ed_dataIni.setOnClickListener(calendario);
        ed_dataFin.setOnClickListener(calendario);

        // The initial range runs from the Monday of the current week to today; on a Wednesday the
        // start is two days back, on a Monday both fields show today.
        Date d = new Date();
        calendar.setTime(d);
        ed_dataFin.setText(format_date.format(d));
        // start of the current week (Monday)
        while (calendar.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY) {
            calendar.add(Calendar.DATE, -1);
        }
        ed_dataIni.setText(format_date.format(calendar.getTime()));

        // Only a warning; a blocked user (tipo -3) can still use the screen, and the checks for
        // specific actions are elsewhere.
        if (MainActivity.user.tipo == -3) {
            Helper.alert(mActivity, "Atenção", "Seu cadastro foi bloqueado. Nenhuma aposta poderá ser feita e algumas funções fora desabilitadas até que o problema seja resolvido.\nEntre em contato com o administrador do sistema.");
        }

        // The first list shown is level 2, which also sets the tipo field to 2.
        getUsuarios(2);

    }

    /**
     * Moves the range one week back: from the start date it steps at least one day back to the
     * previous Monday, then takes the Sunday six days later as the end. A start of Monday the 10th
     * becomes Monday the 3rd to Sunday the 9th.
     */
    public void semanaAnterior(View v) {
        try {
            Date d = format_date.parse(ed_dataIni.getText().toString());
            calendar.setTime(d);


            do {
                calendar.add(Calendar.DATE, -1);
            } while (calendar.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY);
            ed_dataIni.setText(format_date.format(calendar.getTime()));
            calendar.add(Calendar.DATE, 6);
            ed_dataFin.setText(format_date.format(calendar.getTime()));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        getUsuarios(tipo);
    }

    /**
     * Moves the range forward from the end date: it steps at least one day ahead to the next
     * Sunday, caps the end at now, then steps at least one day back to a Monday for the start.
     * From an end of Sunday the 9th with today Wednesday the 12th, the end becomes the 12th and
     * the start Monday the 10th. If today is Monday the 10th, the end is the 10th and the start
     * steps back past it to Monday the 3rd.
     */
    public void semanaPosterior(View v) {
        try {
            Date d = format_date.parse(ed_dataFin.getText().toString());
            calendar.setTime(d);
            do {
                calendar.add(Calendar.DATE, 1);
            } while (calendar.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY);
            Date hoje = new Date();
            // The cap compares full timestamps, so the end can never pass today; the time of day
            // is dropped when the date is formatted.
            if (hoje.getTime() < calendar.getTime().getTime())
                calendar.setTime(hoje);
            ed_dataFin.setText(format_date.format(calendar.getTime()));
            do {
                calendar.add(Calendar.DATE, -1);
            } while (calendar.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY);

            ed_dataIni.setText(format_date.format(calendar.getTime()));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        getUsuarios(tipo);
    }

    /**
     * negativos arrives as a sum of negative values, so adding it to positivos gives the net. For
     * example, 150 and -40 give a net of 110, shown in green; a net of exactly 0 is shown in
     * black.
     */
    private void setInfo(int n_positivos, float positivos, int n_negativos, float negativos, int n_zerados) {

        int n_total = n_positivos + n_negativos + n_zerados;
        float total = positivos + negativos;
        this.n_total.setText("" + n_total);
        this.n_positivos.setText("" + n_positivos);
        this.n_negativos.setText("" + n_negativos);
        this.n_zerados.setText("" + n_zerados);
        positivo.setText(m.formatNumber(positivos) + " R$");
        negativo.setText(m.formatNumber(negativos) + " R$");
        liquido.setText(m.formatNumber(total) + " R$");
        if (total < 0) {
            liquido.setTextColor(getResources().getColor(R.color.colorRed));
        } else if (total > 0) {
            liquido.setTextColor(getResources().getColor(R.color.colorGreen));
        } else {
            liquido.setTextColor(getResources().getColor(R.color.colorBlack));
        }
    }

    /**
     * Sets the title and the visibility of the period menus for levels 0 to 2 before the request
     * is sent; any other level keeps the previous title and menus and later yields an empty list.
     */
    private void getUsuarios(int tipo) {
        Log.d("#debug", "tipo:" + tipo);
        this.tipo = tipo;
        load.setVisibility(View.VISIBLE);
        lista.setVisibility(View.GONE);
        msg.setVisibility(View.GONE);
        if (tipo == 0) {
            titulo.setText(R.string.administradores);
            menu_sup.setVisibility(View.GONE);
            menu_inf.setVisibility(View.GONE);
        } else if (tipo == 1) {
            titulo.setText(R.string.supervisores);
            menu_sup.setVisibility(View.VISIBLE);
            menu_inf.setVisibility(View.VISIBLE);
        } else if (tipo == 2) {
            titulo.setText(R.string.cambistas);
            menu_sup.setVisibility(View.VISIBLE);
            menu_inf.setVisibility(View.VISIBLE);
        }
        // The callback reads the tipo parameter, not the field, so it filters by the level that
        // was requested even if the field has changed since then.
        HttpPost request = new HttpPost(Main.getInstance().getUrl() + "apijson/getUsuarios") {
            @Override
            public void onRequestOutput(String output, int responseCode) {
                final ArrayList<Usuario> u_list = new ArrayList<Usuario>();
                // The whole reply is kept in the field, and only u_list, filtered by level, feeds
                // the totals and the adapter.
                usuarios = Usuario.getArray(output);

                for (int i = 0; i < usuarios.size(); i++) {
                    if (tipo == 0) {
                        if (usuarios.get(i).tipo == 0) {
                            u_list.add(usuarios.get(i));
                        }
                    } else if (tipo == 1) {
                        if (usuarios.get(i).tipo == 1) {
                            u_list.add(usuarios.get(i));
                        }
                    } else if (tipo == 2) {
                        if (usuarios.get(i).tipo == 2) {
                            u_list.add(usuarios.get(i));
                        }
                    }
                }
                int n_positivos = 0, n_negativos = 0, n_zerados = 0;
                float positivos = 0, negativos = 0;
                // Users are counted by the sign of their net result; zero-result users add to the
                // count but not to either sum.
                for (Usuario u : u_list) {
                    if (u.liquido > 0) {
                        n_positivos++;
                        positivos += u.liquido;
                    } else if (u.liquido < 0) {
                        n_negativos++;
                        negativos += u.liquido;
                    } else {
                        n_zerados++;
                    }
                }
                final int finalN_positivos = n_positivos;
                final float finalPositivos = positivos;
                final int finalN_negativos = n_negativos;
                final float finalNegativos = negativos;
                final int finalN_zerados = n_zerados;
                // The counts are copied into final locals because the lambda can only capture
                // effectively final values.
                runOnUiThread(() -> setInfo(finalN_positivos, finalPositivos, finalN_negativos, finalNegativos, finalN_zerados));
                lu = new ListaUsuarios(u_list);
                lista.setAdapter(lu);
                // The click listener is attached again on every reload and reads the new adapter
                // through the lu field.
                lista.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                        showDialog((Usuario) lu.getItem(position));
                    }
                });
                load.setVisibility(View.GONE);
                // An empty filtered list swaps the list for the msg view; the spinner is hidden
                // either way.
                if (u_list.isEmpty()) {
                    lista.setVisibility(View.GONE);
                    msg.setVisibility(View.VISIBLE);
                } else {
                    lista.setVisibility(View.VISIBLE);
                    msg.setVisibility(View.GONE);
                }
            }
        };
        request.addField("id_user", "" + MainActivity.user.id_user);
        request.addField("data_inicial", ed_dataIni.getText().toString());
        request.addField("data_final", ed_dataFin.getText().toString());
        request.addField("token", MainActivity.user.token);
        request.send();
    }

    /**
     * The endpoint is chosen by the exact option text: "Adicionar Saldo" and "Remover Saldo" go to
     * add_saldo, and every other text goes to add_movimentacao.
     */
    private void pagamento(Usuario user, String tipo, float valor) {
        load.setVisibility(View.VISIBLE);
        lista.setVisibility(View.GONE);
        msg.setVisibility(View.GONE);

        boolean isSaldo = tipo.equals("Saldo");
        String url = "apijson/add_movimentacao";
        if (tipo.equals("Remover Saldo") || tipo.equals("Adicionar Saldo")) {
            url = "apijson/add_saldo";
        }
        HttpPost request = new HttpPost(Main.getInstance().getUrl() + url) {
            @Override
            public void onRequestOutput(String output, int responseCode) {
                // The spinner is cleared before the result is checked, so a failed or unparsable
                // reply still returns the screen to the list.
                load.setVisibility(View.GONE);
                lista.setVisibility(View.VISIBLE);
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    Toast.makeText(mActivity, "Erro ao realizar operação", Toast.LENGTH_SHORT).show();
                    return;
                }
                try {
                    JSONObject json = new JSONObject(output);
                    // A reply counts as a success only if it has a "sucesso" key that is true; a
                    // missing key is treated as an error.
                    if (json.has("sucesso") && json.getBoolean("sucesso")) {
                        Toast.makeText(mActivity, "Operação realizada com sucesso", Toast.LENGTH_SHORT).show();
                        getSaldo();
                        // Qualified because the parameter tipo here is the option text, while a
                        // reload needs the activity's numeric level.
                        getUsuarios(AreaAdmActivity.this.tipo);
                    } else {
                        Toast.makeText(mActivity, "Erro ao realizar operação", Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        // A removal or a withdrawal is sent to the same endpoint as a negative amount, so
        // entering 50 sends "-50.0".
        if (tipo.equals("Remover Saldo") || tipo.equals("saque"))
            valor = -valor;
        // Only the three movement types send a "tipo" field. "Saldo", "deposito" and "saque" match
        // no case here, so they are posted without one.
        if (!isSaldo) {
            switch (tipo) {
                case "Pagamento":
                    request.addField("tipo", "pagamento");
                    break;
                case "Despesa":
                    request.addField("tipo", "despesa");
                    break;
                case "Adiantamento":
                    request.addField("tipo", "adiantamento");
                    break;
            }
        }
        request.addField("id_user", String.valueOf(MainActivity.user.id_user));
        // The user acted on; for deposits and withdrawals this is the logged-in user, so both ids
        // are the same.
        request.addField("id_user_beneficiado", String.valueOf(user.id_user));
        request.addField("valor", String.valueOf(valor));
        request.addField("token", MainActivity.user.token);
        request.send();
    }

    /**
     * The index of the tapped row is passed on as is, so handleOpcao relies on the same option
     * order that getOpcoes builds.
     */
    private void showDialog(Usuario u) {
        CharSequence[] opcoes = getOpcoes(u);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("O que deseja fazer");
        builder.setItems(opcoes, (dialog, item) -> {
            handleOpcao(u, item);
            dialog.dismiss();
        });

        builder.show();
    }

    /**
     * The option arrays define the indexes that the handleOpcao* methods switch on; reordering an
     * entry here means changing the matching handler. Any other level gets an empty dialog.
     */
    private CharSequence[] getOpcoes(Usuario u) {
        switch (u.tipo) {
            case 0:
                return new CharSequence[]{"Cadastro", "Caixa", "Saldo"};
            case 1:
                return new CharSequence[]{"Cadastro", "Caixa", "Adicionar Saldo", "Remover Saldo"};
            case 2:
                return new CharSequence[]{"Cadastro", "Caixa", "Adicionar Saldo", "Remover Saldo", "Adiantamento", "Pagamento", "Despesa"};
            case 3:
                return new CharSequence[]{"Cadastro", "Caixa"};
            default:
                return new CharSequence[0];
        }
    }

    /**
     * A level outside 0 to 3 does nothing.
     */
    private void handleOpcao(Usuario u, int opcao) {
        switch (u.tipo) {
            case 0:
                handleOpcaoAdministrador(u, opcao);
                break;
            case 1:
                handleOpcaoSupervisor(u, opcao);
                break;
            case 2:
                handleOpcaoCambista(u, opcao);
                break;
            case 3:
                handleOpcaoGerente(u, opcao);
                break;
        }
    }

    /**
     * Indexes 0 to 6 match the seven-entry level 2 array in getOpcoes.
     */
    private void handleOpcaoCambista(Usuario u, int opcao) {
        switch (opcao) {
            case 0:
                openCadastro(u);
                break;
            case 1:
                openCaixa(u);
                break;
            case 2:
                showDialogValor(u, "Adicionar Saldo");
                break;
            case 3:
                showDialogValor(u, "Remover Saldo");
                break;
            case 4:
                showDialogValor(u, "Adiantamento");
                break;
            case 5:
                showDialogValor(u, "Pagamento");
                break;
            case 6:
                showDialogValor(u, "Despesa");
                break;
        }
    }

    /**
     * Level 3 offers only Cadastro and Caixa, at indexes 0 and 1.
     */
    private void handleOpcaoGerente(Usuario u, int opcao) {
        switch (opcao) {
            case 0:
                openCadastro(u);
                break;
            case 1:
                openCaixa(u);
                break;
        }
    }

    /**
     * Indexes 0 to 3 match the four-entry level 1 array.
     */
    private void handleOpcaoSupervisor(Usuario u, int opcao) {
        switch (opcao) {
            case 0:
                openCadastro(u);
                break;
            case 1:
                openCaixa(u);
                break;
            case 2:
                showDialogValor(u, "Adicionar Saldo");
                break;
            case 3:
                showDialogValor(u, "Remover Saldo");
                break;
        }
    }

    /**
     * Index 2 is "Saldo", which pagamento posts to add_movimentacao without a tipo field and
     * without negating the value.
     */
    private void handleOpcaoAdministrador(Usuario u, int opcao) {
        switch (opcao) {
            case 0:
                openCadastro(u);
                break;
            case 1:
                openCaixa(u);
                break;
            case 2:
                showDialogValor(u, "Saldo");
                break;
        }
    }

    /**
     * The user is passed as a JSON string in the "user" extra; request code 1 leads back to
     * onActivityResult, which reloads the list.
     */
    private void openCaixa(Usuario u) {
        Intent i = new Intent(mActivity, OperacoesActivity.class);
        i.putExtra("user", u.getJSON().toString());
        mActivity.startActivityForResult(i, 1);
    }


    private void openCadastro(Usuario u) {
        Intent i = new Intent(mActivity, UsuarioActivity.class);
        i.putExtra("user", u.getJSON().toString());
        mActivity.startActivityForResult(i, 1);
    }


    /**
     * The tipo text is used both as the dialog title and as the key that decides pagamento's
     * endpoint, fields and sign, so the text must match exactly, including case.
     */
    private void showDialogValor(Usuario u, String tipo) {
        AlertDialog.Builder mensagem = new AlertDialog.Builder(this);
        mensagem.setTitle(tipo);

        mensagem.setMessage("Digite o valor");

        LayoutInflater inflater = mActivity.getLayoutInflater();
        View v = inflater.inflate(R.layout.alert_valor, null);
        final EditText input = v.findViewById(R.id.valor);

        mensagem.setView(v);
        mensagem.setNeutralButton("OK",
                (dialog, which) -> {
                    // An empty field sends 0. A comma counts as the decimal point; text that is
                    // still not a number is refused.
                    float valor = 0;
                    if (!input.getText().toString().trim().isEmpty()) {
                        try {
                            valor = Float.parseFloat(input.getText().toString().trim().replace(',', '.'));
                        } catch (NumberFormatException e) {
                            Toast.makeText(mActivity, "Valor inválido", Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }
                    pagamento(u, tipo, valor);
                });
        mensagem.show();
    }


    /**
     * Reloads the logged-in user from the server into the shared MainActivity.user, saves it
     * through MainActivity, and then replaces the screen title with that user's balance.
     */
    public void getSaldo() {
        HttpPost request = new HttpPost(Main.getInstance().getUrl() + "apijson/update_cambista") {
            @Override
            public void onRequestOutput(String output, int responseCode) {
                MainActivity.user.loadObject(output);
                MainActivity.getmInstanceActivity().salva();
                titulo.setText("Saldo: " + m.formatNumber(MainActivity.user.saldo) + " R$");
            }
        };
        request.addField("usuario", MainActivity.user.nome);
        request.addField("token", MainActivity.user.token);
        // Sends the configured admin value along with the user's name and token.
        request.addField("id_user_admin", MainActivity.config.admin);
        request.send();
    }

    /**
     * The list is reloaded after any child screen returns, whatever the request or result code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        getUsuarios(tipo);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_adm, menu);
        // Three menu entries are shown only when the logged-in user is level 0.
        menu.findItem(R.id.action_adms).setVisible(MainActivity.user.tipo == 0);
        menu.findItem(R.id.action_gerentes).setVisible(MainActivity.user.tipo == 0);
        menu.findItem(R.id.action_resultados).setVisible(MainActivity.user.tipo == 0);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Both period menus are hidden first; getUsuarios shows them again for levels 1 and 2,
        // while actions that open other screens leave them hidden.
        menu_inf.setVisibility(View.GONE);
        menu_sup.setVisibility(View.GONE);

        if (id == R.id.action_ativos) {
            getUsuarios(2);
            return true;
        }
        if (id == R.id.action_cadastrar) {
            // The registration screen receives tipo 2, and request code 1 makes onActivityResult
            // reload the list when it returns.
            Intent i = new Intent(this, CadastroActivity.class);
            i.putExtra("tipo", 2);
            startActivityForResult(i, 1);
            return true;
        }
        if (id == R.id.action_adms) {
            getUsuarios(0);
            return true;
        }
        if (id == R.id.action_gerentes) {
            getUsuarios(1);
            return true;
        }
        if (id == R.id.action_usuarios) {
            getUsuarios(2);
            return true;
        }
        if (id == R.id.action_config) {
            startActivity(new Intent(this, ConfiguracoesActivity.class));
            return true;
        }
        if (id == R.id.action_operacoes) {
            getUsuarios(tipo);
            return true;
        } else if (id == R.id.action_deposito) {
            // Only logged-in users of level 2 or 3 can deposit or withdraw, and the value goes to
            // their own account.
            if (MainActivity.user.tipo == 2 || MainActivity.user.tipo == 3) {
                showDialogValor(MainActivity.user, "deposito");
            } else {
                Toast.makeText(AreaAdmActivity.this, "Administrador bloqueado", Toast.LENGTH_SHORT).show();
            }
            return true;
        } else if (id == R.id.action_saque) {
            if (MainActivity.user.tipo == 2 || MainActivity.user.tipo == 3) {
                showDialogValor(MainActivity.user, "saque");
            } else {
                Toast.makeText(AreaAdmActivity.this, "Administrador bloqueado", Toast.LENGTH_SHORT).show();
            }
            return true;
        } else if (id == R.id.action_resultados) {
            startActivity(new Intent(this, ResultadosActivity.class));
            return true;
        } else if (id == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Adapter over one filtered user list; the item id is the user's id_user, not the row
     * position.
     */
    private class ListaUsuarios extends BaseAdapter {
        ArrayList<Usuario> usuarios;
        Main m = Main.getInstance();

        public ListaUsuarios(ArrayList<Usuario> usuarios) {
            this.usuarios = usuarios;
        }

        public ArrayList<Usuario> getUsuarios() {
            return usuarios;
        }

        @Override
        public int getCount() {
            return usuarios.size();
        }

        @Override
        public Object getItem(int position) {
            return usuarios.get(position);
        }

        @Override
        public long getItemId(int position) {
            return usuarios.get(position).id_user;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled: a new row is inflated only when no convertView is given.
            if (convertView == null)
                convertView = getLayoutInflater().inflate(R.layout.list_user, parent, false);
            Usuario user = usuarios.get(position);
            ((TextView) convertView.findViewById(R.id.nome)).setText(user.nome);
            ((TextView) convertView.findViewById(R.id.nivel)).setText(user.getTipo());
            // Balance and net result are shown only for levels 1 and 2, colored red, green or
            // black by their sign.
            if (user.tipo == 1 || user.tipo == 2) {
                TextView saldo = convertView.findViewById(R.id.saldo);
                saldo.setText(m.formatNumber(user.getSaldo()) + "");
                if (user.getSaldo() < 0) {
                    saldo.setTextColor(getResources().getColor(R.color.colorRed));
                } else if (user.getSaldo() > 0) {
                    saldo.setTextColor(getResources().getColor(R.color.colorGreen));
                } else {
                    saldo.setTextColor(getResources().getColor(R.color.colorBlack));
                }
                TextView mliquido = convertView.findViewById(R.id.liquido);
                mliquido.setText(m.formatNumber(user.liquido) + "");
                if (user.liquido < 0) {
                    mliquido.setTextColor(getResources().getColor(R.color.colorRed));
                } else if (user.liquido > 0) {
                    mliquido.setTextColor(getResources().getColor(R.color.colorGreen));
                } else {
                    mliquido.setTextColor(getResources().getColor(R.color.colorBlack));
                }
            }
            // Level 2 rows show the supervisor, level 1 rows hide that block, and any other level
            // also hides the balance and net blocks.
            if (user.tipo == 2) {
                ((TextView) convertView.findViewById(R.id.supervisor)).setText(user.supervisor);
            } else if (user.tipo == 1) {
                convertView.findViewById(R.id.layout_supervisor).setVisibility(View.GONE);
            } else {
                convertView.findViewById(R.id.layout_saldo).setVisibility(View.GONE);
                convertView.findViewById(R.id.layout_supervisor).setVisibility(View.GONE);
                convertView.findViewById(R.id.layout_liquido).setVisibility(View.GONE);
            }
            ImageView img = convertView.findViewById(R.id.img);
            // The ImageView carries its Usuario as a tag.
            img.setTag(user);
            // A positive img_perfil is used as a picture id on the server's usuarios/getpic/ path;
            // zero or less falls back to the bundled user drawable.
            if (user.img_perfil > 0) {
                ImageLoader.getInstance().displayImage(Main.getInstance().getUrl() + "usuarios/getpic/" + user.img_perfil, img);
            } else {
                img.setImageResource(R.drawable.user);
            }

            return convertView;
        }

    }

    /**
     * Opens an AlertaOperacao for the tapped entry of the lo adapter and supplies its hooks:
     * goneViews shows the spinner, and reload reruns getUsuarios with the current level.
     */
    class OperacaoItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int index, long id) {
            new AlertaOperacao(mActivity, lo.getItem(index), true) {

                @Override
                public void goneViews() {
                    load.setVisibility(View.VISIBLE);
                    lista.setVisibility(View.GONE);
                    msg.setVisibility(View.GONE);
                }

                @Override
                public void reload() {
                    getUsuarios(tipo);
                }

                @Override
                public Usuario getUserByOperacao(Operacao op) {
                    // Linear search over the last full user list across all levels; it stops at
                    // the first id_user match and returns null when none matches.
                    Usuario u = null;
                    for (int i = 0; i < usuarios.size() && u == null; i++) {
                        if (usuarios.get(i).id_user == op.id_user) {
                            u = usuarios.get(i);
                        }
                    }
                    return u;
                }

            };
        }
    }

}
