/*
 * Shows a cash report of ticket operations for one user over a date range, which starts as the
 * Monday of the current week through today. getOperacoes posts the range, the user id and the
 * token to the server, and its callback replaces ops and sorts it newest first. filtrar then
 * splits the range into day buckets with OperacaoByDia, sums their totals into the summary
 * TextViews and binds the buckets to the list. The two date EditTexts are the shared state: date
 * pickers, week buttons, menu refresh, dialog reload and activity results all change or reuse them
 * and then call getOperacoes.
 */
package com.elravex.bet.appbetx;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.elravex.bet.appbetx.HttpRequest.HttpPost;
import com.elravex.bet.appbetx.classes.Helper;
import com.elravex.bet.appbetx.classes.Operacao;
import com.elravex.bet.appbetx.classes.OperacaoByDia;
import com.elravex.bet.appbetx.classes.Usuario;
import com.elravex.bet.appbetx.helper.Main;
import com.elravex.bet.appbetx.impressora.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class OperacoesActivity extends AppCompatActivity {


    /**
     * Scratch calendar shared by several methods; each one calls setTime before adding days, so
     * its earlier value never matters.
     */
    private Calendar calendar = Calendar.getInstance();
    private SimpleDateFormat format_date = new SimpleDateFormat("dd/MM/yyyy");
    /**
     * Turns a date into a number whose numeric order matches time order; a day at midnight becomes
     * yyyyMMdd followed by 000000.
     */
    private SimpleDateFormat format_long = new SimpleDateFormat("yyyyMMddHHmmss");

    private ListView lista;
    private View msg;
    private ProgressBar load;
    private EditText ed_dataIni, ed_dataFin;
    private TextView quantidade, bruto, comissao, despesas, premios, liquido,
            adiantamentos, pagamentos, aReceber;
    private TextView lb_comissao, lb_total, lb_liquido, lb_falta, lb_pagamentos;

    /**
     * Range bounds in format_long numeric form; dataFin is midnight of the day after the end date,
     * so it is exclusive.
     */
    private long dataIni, dataFin;

    private ArrayList<Operacao> ops = new ArrayList<>();
    private ListaOperacoes listaOperacoes;
    /**
     * Kept so the inner listener classes can pass the activity as context.
     */
    private OperacoesActivity mActivity;

    private Usuario user;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_operacoes);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            Helper.setAppBarColor(getSupportActionBar(), getWindow());
        }

        // Without a "user" extra the report is for the logged-in MainActivity.user, titled
        // "Caixa"; otherwise a user is loaded from the JSON extra and its name becomes the title.
        String userJson = getIntent().getStringExtra("user");
        if (userJson == null) {
            user = MainActivity.user;
            setTitle("Caixa");
        } else {
            user = new Usuario();
            user.loadObject(userJson);
            setTitle(user.nome);
        }

        lista = findViewById(R.id.lista);

        // Starts with an empty adapter so listaOperacoes is never null; filtrar replaces it on
        // every fetch.
        listaOperacoes = new ListaOperacoes(this, new ArrayList<>(), user);

        load = findViewById(R.id.load);
        msg = findViewById(R.id.msg);

        ed_dataIni = findViewById(R.id.inicio);
        ed_dataFin = findViewById(R.id.fim);
        quantidade = findViewById(R.id.quantidade);
        bruto = findViewById(R.id.bruto);
        comissao = findViewById(R.id.comissao);
        despesas = findViewById(R.id.despesas);
        premios = findViewById(R.id.premios);
        liquido = findViewById(R.id.liquido);
        adiantamentos = findViewById(R.id.adiantamentos);
        pagamentos = findViewById(R.id.pagamentos);
        aReceber = findViewById(R.id.aReceber);

        lb_comissao = findViewById(R.id.lb_comissao);
        lb_total = findViewById(R.id.lb_total);
        lb_liquido = findViewById(R.id.lb_liquido);

        mActivity = this;

        View.OnClickListener calendario = new DateClickListener();
        ed_dataIni.setOnClickListener(calendario);
        ed_dataFin.setOnClickListener(calendario);

        // The end field gets today; the calendar then walks back to Monday, and on a Monday the
        // loop does not run, giving a one-day range.
        Date hoje = new Date();
        calendar.setTime(hoje);

        ed_dataFin.setText(format_date.format(hoje));

        // Volta até a segunda-feira da semana atual
        while (calendar.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY) {
            calendar.add(Calendar.DATE, -1);
        }

        ed_dataIni.setText(format_date.format(calendar.getTime()));

        getOperacoes();
    }

    /**
     * The do-while always steps at least one day, so a Monday start moves to the previous Monday,
     * and adding 6 then gives the Sunday that ends that week. If the date cannot be parsed the
     * fields stay as they are, but the fetch still runs.
     */
    public void semanaAnterior(View view) {
        try {
            Date iniDate = format_date.parse(ed_dataIni.getText().toString());
            calendar.setTime(iniDate);

            do {
                calendar.add(Calendar.DATE, -1);
            } while (calendar.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY);

            ed_dataIni.setText(format_date.format(calendar.getTime()));

            calendar.add(Calendar.DATE, 6);
            ed_dataFin.setText(format_date.format(calendar.getTime()));

        } catch (ParseException e) {
            e.printStackTrace();
        }

        getOperacoes();
    }

    /**
     * Moves the end to the next Sunday, at least one day ahead, clamped to today, and then sets
     * the start to the Monday before that end.
     */
    public void semanaPosterior(View view) {
        try {
            Date fimDate = format_date.parse(ed_dataFin.getText().toString());
            calendar.setTime(fimDate);

            do {
                calendar.add(Calendar.DATE, 1);
            } while (calendar.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY);

            // Não passa da data de hoje
            Date hoje = new Date();
            // hoje carries the current time of day while the parsed end is at midnight, so the
            // clamp only applies when the next Sunday lies after this moment.
            if (hoje.getTime() < calendar.getTime().getTime()) {
                calendar.setTime(hoje);
            }

            ed_dataFin.setText(format_date.format(calendar.getTime()));

            // Steps at least one day, so from a Sunday end this goes back 6 days. When the end was
            // clamped to a Monday it goes back 7 days, to the Monday before.
            do {
                calendar.add(Calendar.DATE, -1);
            } while (calendar.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY);

            ed_dataIni.setText(format_date.format(calendar.getTime()));

        } catch (ParseException e) {
            e.printStackTrace();
        }

        getOperacoes();
    }

    class DateClickListener implements View.OnClickListener {
        @Override
        public void onClick(final View v) {
            // The text is in dd/MM/yyyy form and preselects the picker. The picker month is
            // zero-based, hence the minus 1 here and the increment when the text is written back.
            String valor = ((EditText) v).getText().toString();
            String[] s = valor.split("/");
            DatePickerDialog mDatePicker = new DatePickerDialog(OperacoesActivity.this, new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker datepicker, int selectedyear, int selectedmonth, int selectedday) {
                    EditText e = (EditText) v;
                    // Day and month are padded to two digits so the text still parses with
                    // format_date.
                    String day = selectedday < 10 ? "0" + selectedday : "" + selectedday;
                    selectedmonth++;
                    if (selectedmonth < 10)
                        e.setText(day + "/0" + selectedmonth + "/" + selectedyear);
                    else
                        e.setText(day + "/" + selectedmonth + "/" + selectedyear);
                    getOperacoes();
                }
            }, Integer.valueOf(s[2]), Integer.valueOf(s[1]) - 1, Integer.valueOf(s[0]));
            mDatePicker.setTitle("Selecione a data");
            mDatePicker.show();

        }
    }

    /**
     * Shows the spinner and hides both the list and the empty message until the response arrives.
     */
    private void getOperacoes() {
        load.setVisibility(View.VISIBLE);
        lista.setVisibility(View.GONE);
        msg.setVisibility(View.GONE);

        String url = "apijson/getbilhetes";

        // Users with tipo 0 call the same path with "/1" appended.
        if (this.user.tipo == 0)
            url += "/1";

        HttpPost httpPost = new HttpPost(Main.getInstance().getUrl() + url) {
            @Override
            public void onRequestOutput(String output, int responseCode) {
                // The response replaces ops completely; filtrar then rebuilds the totals and
                // buckets from it.
                ops = Operacao.getArray(output);
                Collections.sort(ops, new OperacaoTimeComparator());

                filtrar();
                load.setVisibility(View.GONE);

                if (listaOperacoes.isEmpty()) {
                    lista.setVisibility(View.GONE);
                    msg.setVisibility(View.VISIBLE);
                } else {
                    lista.setVisibility(View.VISIBLE);
                    msg.setVisibility(View.GONE);
                }
            }
        };
        httpPost.addField("id_user", user.id_user + "");

        // When the report is for another user, the logged-in user's id is sent as the requester,
        // while the token always comes from the logged-in user.
        if (this.user.id_user != MainActivity.user.id_user)
            httpPost.addField("id_user_requerente", MainActivity.user.id_user + "");

        httpPost.addField("token", MainActivity.user.token);
        try {
            SimpleDateFormat format_server = new SimpleDateFormat("yyyy-MM-dd");

            // The server takes yyyy-MM-dd dates. If either field fails to parse, the request is
            // still sent without the remaining date fields.
            httpPost.addField("init", format_server.format(format_date.parse(ed_dataIni.getText().toString())));

            // O fim é exclusivo: envia o dia seguinte à data final
            calendar.setTime(format_date.parse(ed_dataFin.getText().toString()));
            calendar.add(Calendar.DATE, 1);
            httpPost.addField("end", format_server.format(calendar.getTime()));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        httpPost.send();
    }

    /**
     * Posts the logged-in user's id and token, reloads MainActivity.user from the response and
     * asks the main activity to save it.
     */
    public void getSaldo() {
        HttpPost httpPost = new HttpPost(Main.getInstance().getUrl() + "apijson/updateUsuario") {
            @Override
            public void onRequestOutput(String output, int responseCode) {
                MainActivity.user.loadObject(output);
                MainActivity.getmInstanceActivity().salva();
            }
        };
        httpPost.addField("id_user", String.valueOf(MainActivity.user.id_user));
        httpPost.addField("token", MainActivity.user.token);

        httpPost.send();
    }

    private void filtrar() {
        int quantidade = 0;
        // Totals are accumulated as floats across all day buckets.
        float bruto = 0f, comissao = 0f, despesas = 0, premios = 0, liquido = 0f,
                adiantamentos = 0f, pagamentos = 0f, aReceber = 0f;

        ArrayList<OperacaoByDia> relatorioByDias = new ArrayList<>();

        try {
            dataIni = Long.parseLong(format_long.format(format_date.parse(ed_dataIni.getText().toString())));
            Date date = format_date.parse(ed_dataFin.getText().toString());
            calendar.setTime(date);
            // Adding one day makes dataFin exclusive, so the end date itself is included in the
            // buckets.
            calendar.add(Calendar.DAY_OF_MONTH, 1);
            dataFin = Long.parseLong(format_long.format(calendar.getTime()));

            // A start more than one day after the end is reset to the end date, giving a one-day
            // range. A start exactly one day after the end makes dataIni equal dataFin, so no
            // buckets are built.
            if (dataIni > dataFin) {
                ed_dataIni.setText(format_date.format(date));
                dataIni = Long.parseLong(format_long.format(date));
            }

            calendar.setTime(format_long.parse(dataIni + ""));

            // Agrupa as operações dia a dia dentro do período
            for (long i = dataIni; i < dataFin; i = Long.valueOf(format_long.format(calendar.getTime()))) {

                calendar.add(Calendar.DATE, 1);

                // Each bucket receives the whole ops list plus its label and numeric bounds, and
                // it reports its own counts and sums.
                OperacaoByDia operacaoByDia = new OperacaoByDia(ops, format_date.format(format_long.parse("" + i)), i, Long.valueOf(format_long.format(calendar.getTime())));
                quantidade += operacaoByDia.getQuantidade();
                bruto += operacaoByDia.getBruto();
                comissao += operacaoByDia.getComissao();
                despesas += operacaoByDia.getDespesas();
                premios += operacaoByDia.getPremios();
                liquido += operacaoByDia.getLiquido();
                adiantamentos += operacaoByDia.getAdiantamentos();
                pagamentos += operacaoByDia.getPagamentos();
                aReceber += operacaoByDia.getAReceber();
                relatorioByDias.add(operacaoByDia);
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Each total is formatted with Utils.formatoMoeda and placed into the R.string.dinheiro
        // pattern.
        this.quantidade.setText(quantidade + "");
        this.bruto.setText(getString(R.string.dinheiro, Utils.formatoMoeda(bruto)));
        this.comissao.setText(getString(R.string.dinheiro, Utils.formatoMoeda(comissao)));
        this.despesas.setText(getString(R.string.dinheiro, Utils.formatoMoeda(despesas)));
        this.premios.setText(getString(R.string.dinheiro, Utils.formatoMoeda(premios)));
        this.liquido.setText(getString(R.string.dinheiro, Utils.formatoMoeda(liquido)));
        this.adiantamentos.setText(getString(R.string.dinheiro, Utils.formatoMoeda(adiantamentos)));
        this.pagamentos.setText(getString(R.string.dinheiro, Utils.formatoMoeda(pagamentos)));
        this.aReceber.setText(getString(R.string.dinheiro, Utils.formatoMoeda(aReceber)));

        // A new adapter is built from the day buckets on each call, and the item listener is set
        // again with it.
        listaOperacoes = new ListaOperacoes(mActivity, relatorioByDias, user);
        lista.setAdapter(listaOperacoes);
        lista.setOnItemClickListener(new OperacaoItemClickListener());

        // The list is shown only when the new adapter has items; otherwise the empty message is
        // shown.
        if (listaOperacoes.isEmpty()) {
            lista.setVisibility(View.GONE);
            msg.setVisibility(View.VISIBLE);
        } else {
            lista.setVisibility(View.VISIBLE);
            msg.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any returning activity triggers a refetch, whatever the request and result codes are.
        getOperacoes();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_update, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The update action refetches the current range, the home arrow closes the screen, and
        // other items go to the superclass.
        if (id == R.id.action_update) {

            getOperacoes();

            return true;
        }

        if (id == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    class OperacaoItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Opens AlertaOperacao for the tapped day bucket. Its callbacks hide the list while
            // work runs, refetch when it finishes, and always resolve the operation's user to this
            // report's user.
            new AlertaOperacao(
                    mActivity,
                    listaOperacoes.getItem(position),
                    true
            ) {
                @Override
                public void goneViews() {
                    load.setVisibility(View.VISIBLE);
                    lista.setVisibility(View.GONE);
                    msg.setVisibility(View.GONE);
                }

                @Override
                public void reload() {
                    getOperacoes();
                }

                @Override
                public Usuario getUserByOperacao(Operacao operacao) {
                    return OperacoesActivity.this.user;
                }
            };
        }
    }

    // Ordena da operação mais recente para a mais antiga
    class OperacaoTimeComparator implements Comparator<Operacao> {
        @Override
        public int compare(Operacao o1, Operacao o2) {
            // Returns -1 when o2's time is below o1's, so larger times come first.
            return o2.getTime() < o1.getTime() ? -1 : (o2.getTime() > o1.getTime() ? 1 : 0);
        }
    }
}
