/*
 * Drives the betting-slip drawer. It handles navigation menu clicks and fills the drawer header
 * with the user's name, balance and photo. It also keeps one header view per selected bet,
 * followed by a totals view. The bet list, user and configuration are static fields of
 * MainActivity shared with the rest of the app. addAposta, removerAposta, clearApostas and
 * updateAposta change that list, rebuild the matching header views and call updateTotal to
 * recompute the combined odd and payout; typing a stake also triggers updateTotal. The buy button
 * repeats the same caps and limits before opening the purchase screen, while server calls refresh
 * the balance asynchronously.
 */
package com.elravex.bet.appbetx;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.elravex.bet.appbetx.HttpRequest.HttpPost;
import com.elravex.bet.appbetx.classes.Aposta;
import com.elravex.bet.appbetx.classes.Helper;
import com.elravex.bet.appbetx.helper.Main;

import java.net.HttpURLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;

public class NavigationAdapter implements NavigationView.OnNavigationItemSelectedListener {

    private final NavigationView navigationView;
    private final MainActivity mActivity;
    /**
     * Totals view inflated once and added as a header; it has to stay the last header, so every
     * path that appends bet views removes and re-adds it.
     */
    private final View total;
    private final TextView taxa;
    /**
     * Public so the stake can be read or set from outside; setValor writes it and the watcher then
     * recalculates the totals.
     */
    public EditText valor;
    private final TextView recompesa;
    private final TextView njogos;
    private final TextView saldo;
    private final TextView nome;
    private final ImageView img_perfil;
    private TextView email;
    /**
     * Together with avisou_valor, makes the cap warning show only once while the value stays over
     * the cap; the flag resets as soon as the value drops back under it.
     */
    private boolean avisou_taxa= false;
    private boolean avisou_valor= false;

    /**
     * fIn parses the game's end time as the server sends it, and fOut formats it for the bet rows
     * built in getViewAposta.
     */
    private final SimpleDateFormat fIn = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private final SimpleDateFormat fOut = new SimpleDateFormat("dd/MM/yyyy HH:mm");

    // evento do texto do valor da aposta
    class ValorTextWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) { updateTotal(); }
        @Override
        public void afterTextChanged(Editable s) {}
    }

    /**
     * Header index 0 is taken to be the layout's own header (photo, name, balance); the totals
     * view and later the bet rows are appended after it.
     */
    public NavigationAdapter(NavigationView nv, MainActivity act) {
        navigationView = nv;
        mActivity = act;

        navigationView.setNavigationItemSelectedListener(this);

        img_perfil = (ImageView) navigationView.getHeaderView(0).findViewById(R.id.perfil);
        nome = (TextView) navigationView.getHeaderView(0).findViewById(R.id.nome);
        saldo = (TextView) navigationView.getHeaderView(0).findViewById(R.id.saldo);

        total = act.getLayoutInflater().inflate(R.layout.menu_item_total, null);
        taxa = total.findViewById(R.id.taxa);
        valor = total.findViewById(R.id.valor);
        recompesa = total.findViewById(R.id.recompensa);
        njogos = total.findViewById(R.id.njogos);
        valor.addTextChangedListener(new ValorTextWatcher());
        // Filters are set after the watcher, so the filter already limits what the user types and
        // what reaches updateTotal.
        valor.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(7, 2)});

        total.findViewById(R.id.btn).setOnClickListener(new ComprarBilheteClickListener());

        navigationView.addHeaderView(total);

        // updateTotal fills the totals view, then updateAposta adds one row per already selected
        // bet and moves the totals view back below them.
        updateTotal();
        updateAposta();
    }

    /**
     * Combined odd is the product of every bet's odd, capped at aposta_odd_max: odds 1.5, 2.0 and
     * 3.0 give 9.0, and with a cap of 8 the screen shows 8 and the toast appears once. An empty
     * list leaves the odd at 1.
     */
    public void updateTotal () {
        float t = 1.0f;
        for (int i = 0; i < MainActivity.apostas.size(); i++) {
            t *= MainActivity.apostas.get(i).odd;
        }
        if (t > MainActivity.config.aposta_odd_max) {
            t = MainActivity.config.aposta_odd_max;
            if (!avisou_taxa) Toast.makeText(mActivity, "Taxa máxima alcançada", Toast.LENGTH_LONG).show();
            avisou_taxa = true;
        } else avisou_taxa = false;
        taxa.setText(MainActivity.numberFormat.format(t));
        njogos.setText(String.valueOf(MainActivity.apostas.size()));

        // Without bets no payout is computed, whatever the stake field holds.
        if (MainActivity.apostas.isEmpty()) {
            recompesa.setText("Nenhuma aposta");
        } else {
            // An empty stake shows the minimum-stake message instead of a payout.
            if (valor.getText().toString().isEmpty()) {
                recompesa.setText("Aposta mínima é "+MainActivity.config.aposta_min+" reais");
            }
            else if (Float.parseFloat(valor.getText().toString()) < MainActivity.config.aposta_min) {
                recompesa.setText("Aposta mínima é "+MainActivity.config.aposta_min+" reais");
            } else if (Float.parseFloat(valor.getText().toString()) > MainActivity.config.aposta_max) {
                recompesa.setText("Aposta máxima é "+MainActivity.config.aposta_max+" reais");
            } else {
                // Payout is stake times capped odd: a stake of 10 at odd 8 gives 80 before the
                // payout cap is applied.
                float rec = Float.parseFloat(valor.getText().toString()) * t;
                // Which cap applies depends on the stake: stakes at or above recompensa_limite are
                // capped by recompensa_max, smaller ones by recompensa_max_10.
                if (Float.parseFloat(valor.getText().toString()) >= MainActivity.config.recompensa_limite) {
                    if (rec > MainActivity.config.recompensa_max) {
                        rec = MainActivity.config.recompensa_max;
                        if (!avisou_valor) Helper.alert(mActivity,"Aviso","Recompensa máxima alcançada");
                        avisou_valor = true;
                    } else avisou_valor = false;
                } else {
                    if (rec > MainActivity.config.recompensa_max_10) {
                        rec = MainActivity.config.recompensa_max_10;
                        if (!avisou_valor) Helper.alert(mActivity,"Aviso","Recompensa máxima alcançada para valores abaixo de "+MainActivity.config.recompensa_limite+" reais");
                        avisou_valor = true;
                    } else avisou_valor = false;
                }
                recompesa.setText(MainActivity.numberFormat.format(rec) + " R$");
            }
        }
    }

    /**
     * Hides all four role-dependent items first, then shows only those allowed for the current
     * user; an id_user of 0 or less is treated as logged out.
     */
    public void update () {

        navigationView.getMenu().findItem(R.id.nav_manage).setVisible(false);
        navigationView.getMenu().findItem(R.id.nav_compras).setVisible(false);
        navigationView.getMenu().findItem(R.id.add_credito).setVisible(false);
        navigationView.getMenu().findItem(R.id.action_validar_bilhete).setVisible(false);

        if (MainActivity.user.id_user>0) {
            nome.setText(MainActivity.user.getTipo() +": "+MainActivity.user.nome);

            navigationView.getMenu().findItem(R.id.nav_compras).setVisible(true);
            // saldo
            if (MainActivity.user.tipo == 1 || MainActivity.user.tipo == 2) {
                saldo.setVisibility(View.VISIBLE);
                navigationView.getMenu().findItem(R.id.add_credito).setVisible(true);
                getSaldo();
            } else
                saldo.setVisibility(View.GONE);
            // gerenciar
            if (MainActivity.user.tipo == 0 || MainActivity.user.tipo == 1 || MainActivity.user.tipo == 3) {
                navigationView.getMenu().findItem(R.id.nav_manage).setVisible(true);
            } else {// validador
                if (MainActivity.user.tipo == 2)
                    navigationView.getMenu().findItem(R.id.action_validar_bilhete).setVisible(true);
            }

            // imagem de perfil
            if (MainActivity.user.img_perfil!=0) {
                ImageLoader.getInstance().displayImage(Main.getInstance().getUrl()+"/usuarios/getpic/"+MainActivity.user.img_perfil, img_perfil);
            } else
                img_perfil.setImageDrawable(mActivity.getResources().getDrawable(R.drawable.user));
        } else {
            saldo.setVisibility(View.GONE);
            nome.setText("Deslogado");
            // The logged-out header crops the default image into a circle.
            img_perfil.setImageBitmap(Helper.getCropCircleBitmap(BitmapFactory.decodeResource(mActivity.getResources(),R.drawable.user)));
        }
    }

    /**
     * Reads the shared user again, so it reflects whatever getSaldo just loaded.
     */
    public void refreshUserUI() {
        nome.setText(MainActivity.user.getTipo() +": "+MainActivity.user.nome);
        saldo.setText("Saldo: "+Main.getInstance().formatNumber(MainActivity.user.saldo)+" R$");
    }

    /**
     * Posts the user's id and token; the response is loaded into the shared user, saved through
     * MainActivity, and the header is refreshed.
     */
    public void getSaldo () {
        HttpPost request = new HttpPost(Main.getInstance().getUrl()+"apijson/updateUsuario") {
            @Override
            public void onRequestOutput(String output, int status) {
                MainActivity.user.loadObject(output);
                MainActivity.getmInstanceActivity().salva();
                // The view update is posted with runOnUiThread so it runs on the UI thread
                // whatever thread delivers the response.
                mActivity.runOnUiThread(()->{
                    refreshUserUI();
                });
            }
        };
        request.addField("id_user",String.valueOf(MainActivity.user.id_user));
        request.addField("token",MainActivity.user.token);
        request.send();
    }

    /**
     * Dialog that asks for a target user and an amount and posts a credit request for that user on
     * OK.
     */
    private void solicitaCredito () {
        AlertDialog.Builder mensagem = new AlertDialog.Builder(mActivity);
        mensagem.setTitle("Comprar créditos");
        mensagem.setMessage("Digite o valor que deseja adicionar.\nInsira o usuário que será adicionado.");
        final View v = mActivity.getLayoutInflater().inflate(R.layout.alert_add_credito, null);
        final EditText usuario = v.findViewById(R.id.user);
        final EditText input = v.findViewById(R.id.valor);
        mensagem.setView(v);
        mensagem.setNeutralButton("OK",((dialog, which) -> {
            float valor = 0;
            // An empty field, or text that is no number, leaves the value at 0 (a comma counts as the
            // decimal point). The request is sent only for positive amounts.
            if (!input.getText().toString().trim().isEmpty())
                try {
                    valor = Float.parseFloat(input.getText().toString().trim().replace(',', '.'));
                } catch (NumberFormatException e) {
                    valor = 0;
                }
            if (valor > 0) {
                // Sends the caller's id and token, the target user as typed and the parsed amount.
                HttpPost request = new HttpPost(Main.getInstance().getUrl()+"apijson/solicitar_credito") {
                    @Override
                    public void onRequestOutput(String output, int status) {
                        // Any status other than 200 ends with an error alert; on success the
                        // balance is fetched again so the header shows the new value.
                        if (status != HttpURLConnection.HTTP_OK) {
                            Helper.alert(mActivity, "Comprar créditos", "Erro ao comprar créditos, tente novamente");
                            return;
                        }
                        getSaldo();
                        Helper.alert(mActivity, "Comprar créditos" , "Saldo comprado com sucesso");
                    }
                };
                request.addField("id_user", ""+MainActivity.user.id_user);
                request.addField("token", MainActivity.user.token);
                request.addField("user", usuario.getText().toString());
                request.addField("valor", ""+valor);
                request.send();
            } else
                Helper.alert(mActivity, "Comprar créditos" , "O valor tem que ser maior que zero");
        }));
        mensagem.show();
    }

    public void setValor (String valor) {
        // Setting the text fires ValorTextWatcher, which recomputes the totals.
        this.valor.setText(valor);
    }

    /**
     * Checks run in order: a logged-in user of type -1 must confirm the email; types 0, 1 and 3
     * may not buy; the slip needs at least jogos_min bets; then the stake must lie within
     * aposta_min and aposta_max.
     */
    class ComprarBilheteClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            if (MainActivity.user.tipo==-1 && MainActivity.user.id_user>0) {
                Helper.alert(mActivity, "Login", "Confirme seu email antes. Confira sua caixa de span.\nSe já confirmou, clique no botão de atualizar.");
            } else if (MainActivity.user.tipo==0 || MainActivity.user.tipo==1 || MainActivity.user.tipo==3) {
                String tipo = MainActivity.user.getTipo();
                Helper.alert(mActivity, "Alerta","Sua conta de "+tipo+" não pode comprar bilhetes, por motivos de segurança.\nSe for necessário, crie uma conta de cambista.");
            } else if (MainActivity.apostas.size() >= MainActivity.config.jogos_min) {
                // Recomputes the combined odd with the same cap as updateTotal, but without the
                // toast.
                float t = 1.0f;
                for (int i = 0; i < MainActivity.apostas.size(); i++)
                    t *= MainActivity.apostas.get(i).odd;
                if (t > MainActivity.config.aposta_odd_max) t = MainActivity.config.aposta_odd_max;

                float aposta = 0;
                // An empty stake stays 0, which fails the minimum check whenever aposta_min is
                // positive.
                if (!valor.getText().toString().isEmpty())
                    aposta = Float.parseFloat(valor.getText().toString());

                if (aposta < MainActivity.config.aposta_min) {
                    Helper.alert(mActivity,"Aviso", "Aposte pelo menos " + MainActivity.config.aposta_min + " reais");
                } else if (aposta > MainActivity.config.aposta_max) {
                    Helper.alert(mActivity,"Aviso","Aposte no máximo " + MainActivity.config.aposta_max + " reais");
                } else {
                    float rec = Float.parseFloat(valor.getText().toString()) * t;
                    // Same stake-dependent payout cap as in updateTotal, applied here silently.
                    if (aposta >= MainActivity.config.recompensa_limite) {
                        // limit to max!
                        if (rec > MainActivity.config.recompensa_max)
                            rec = MainActivity.config.recompensa_max;
                    } else {
                        if (rec > MainActivity.config.recompensa_max_10)
                            rec = MainActivity.config.recompensa_max_10;
                    }

                    // Stake, capped odd and capped payout are handed to the purchase screen, which
                    // is started for a result under MainActivity.COMPRAS.
                    final Intent intentCompras = new Intent(mActivity, ComprasActivity.class);
                    intentCompras.putExtra("aposta", aposta);
                    intentCompras.putExtra("taxa", t);
                    intentCompras.putExtra("recompensa", rec);
                    if (MainActivity.user.tipo == 2) { // verifica saldo
                        // Type 2 may buy only if the balance covers the stake: a balance of 50
                        // with a stake of 60 gives -10, so the purchase is refused.
                        if (MainActivity.user.saldo - aposta >= 0) {
                            mActivity.startActivityForResult(intentCompras, MainActivity.COMPRAS);
                        } else
                            Helper.alert(mActivity,"Bilhete","Saldo insuficiente");
                    } else {
                        mActivity.startActivityForResult(intentCompras, MainActivity.COMPRAS);
                    }
                }
            } else {
                Helper.alert(mActivity,"Bilhete","Escolha pelo menos "+MainActivity.config.jogos_min+" jogos.");
            }
        }
    }

    /**
     * Dialog for a ticket number. Type 2 opens the viewer in pre-ticket mode and any other type
     * opens a normal lookup; text with a dot or an empty field keeps the number at 0 and shows the
     * error alert.
     */
    private void verificarBilhete (int tipo, String titulo) {
        AlertDialog.Builder mensagem = new AlertDialog.Builder(mActivity);
        mensagem.setTitle(titulo);
        mensagem.setMessage("Digite o número do cupom");
        final View v = mActivity.getLayoutInflater().inflate(R.layout.alert_valor, null);
        final EditText input = v.findViewById(R.id.valor);
        mensagem.setView(v);
        mensagem.setNeutralButton("OK",((dialog, which) -> {
            long valor = 0;
            if (!input.getText().toString().trim().isEmpty() && !input.getText().toString().contains("."))
                valor = Long.parseLong(input.getText().toString().trim());

            if (valor <= 0) {
                Helper.alert(mActivity, titulo, "Só pode conter números");
            } else {
                // A number such as 123 is passed as a long extra to the ticket viewer.
                Intent i = new Intent(mActivity, VisualizarBilheteActivity.class);
                i.putExtra("bilhete_id", valor);
                i.putExtra("prebilhete", tipo == 2);
                mActivity.startActivity(i);
            }
        }));
        mensagem.show();
    }

    /**
     * Every branch falls through to closing the drawer, and returning true marks the clicked item
     * as handled.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        if (id == R.id.nav_compras) {
            // The bet history opens only for a logged-in user.
            if (MainActivity.user.id_user>0)
                mActivity.startActivity(new Intent(mActivity, OperacoesActivity.class));
            else
                Helper.alert(mActivity, "Apostas", "Faça login antes");
        } else if (id == R.id.add_credito) {
            solicitaCredito();
        } else if (id == R.id.action_validar_bilhete) {
            verificarBilhete(2, "Validar Bilhete");
        } else if (id == R.id.verif_bilhete) {
            verificarBilhete(1,"Consultar bilhete");
        } else if (id == R.id.nav_manage) {
            mActivity.startActivity(new Intent(mActivity, AreaAdmActivity.class));
        } else if (id == R.id.action_search) {
            mActivity.pesquisarToogle(null);
        } else if (id == R.id.nav_share) {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            // Shared text is the app name followed by the server URL.
            sendIntent.putExtra(Intent.EXTRA_TEXT, mActivity.getResources().getString(R.string.app_name)+"\n"+"download app: "+ Main.getInstance().getUrl());
            sendIntent.setType("text/plain");
            mActivity.startActivity(sendIntent);
        } else if (id == R.id.nav_about) {
            mActivity.startActivity(new Intent(mActivity, SobreActivity.class));
        } else if (id == R.id.nav_send) {
            // Opens a chat with the configured phone number in the messaging app named in the
            // intent; any exception, such as the app being absent, shows a short toast instead.
            try {
                Intent sendIntent = new Intent("android.intent.action.MAIN");
                sendIntent.setComponent(new ComponentName("com.whatsapp", "com.whatsapp.Conversation"));
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, "");
                // The chat id is 55 followed by config.telefonezap and the jid domain.
                sendIntent.putExtra("jid", "55" + MainActivity.config.telefonezap + "@s.whatsapp.net");
                sendIntent.setPackage("com.whatsapp");
                mActivity.startActivity(sendIntent);
            } catch (Exception e) {
                Toast.makeText(mActivity, "Whatsapp não instalado", Toast.LENGTH_SHORT).show();
            }
        }

        // Reached after every menu action, including the failed chat attempt.
        DrawerLayout drawer = mActivity.findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Empties the shared bet list and resets config.cliente, removes every bet row, recomputes
     * totals, reloads the balance and asks the activity to redraw the game list.
     */
    public void clearApostas() {
        MainActivity.apostas.clear();
        MainActivity.config.cliente = "";
        // limpa views
        for (int i=navigationView.getHeaderCount()-1;i>=0;i--) {
            View v = navigationView.getHeaderView(i);
            Object o = v.getTag();
            if (o!=null && o.getClass().equals(Aposta.class))
                navigationView.removeHeaderView(v);
        }
        updateTotal();
        getSaldo();
        mActivity.invalidateListaJogos();
    }

    /**
     * Matches by game id only, so every bet on the same game is removed from both the header and
     * the shared list, whatever its modality.
     */
    public void removerAposta(Aposta aposta) {
        // limpa views
        for (int i=navigationView.getHeaderCount()-1;i>=0;i--) {
            View v = navigationView.getHeaderView(i);
            Object o = v.getTag();
            if (o!=null && o.getClass().equals(Aposta.class) && ((Aposta)o).id_jogo==aposta.id_jogo) {
                navigationView.removeHeaderView(v);
            }
        }
        // The list is also walked backwards so that removals do not skip entries.
        for (int i =MainActivity.apostas.size()-1 ; i >=0  ;i--) {
            if (MainActivity.apostas.get(i).id_jogo==aposta.id_jogo) {
                MainActivity.apostas.remove(i);
            }
        }
        updateTotal();
        mActivity.invalidateListaJogos();
    }

    /**
     * Rebuilds every bet row from the shared list after dropping the old ones, so the header
     * matches the list exactly.
     */
    public void updateAposta() {
        // limpa views
        for (int i=navigationView.getHeaderCount()-1;i>=0;i--) {
            View v = navigationView.getHeaderView(i);
            Object o = v.getTag();
            if (o!=null && o.getClass().equals(Aposta.class))
                navigationView.removeHeaderView(v);
        }
        for (int i =0 ; i < MainActivity.apostas.size()  ;i++) {
            navigationView.addHeaderView(getViewAposta(MainActivity.apostas.get(i)));
        }
        // Removing and re-adding the totals view moves it below the freshly added rows.
        navigationView.removeHeaderView(total);
        navigationView.addHeaderView(total);
    }

    /**
     * Builds one bet row. The Aposta is stored as the tag of both the row and its remove button;
     * the tag is how the removal loops tell bet rows from other headers.
     */
    private View getViewAposta(final Aposta aposta) {
        View view = mActivity.getLayoutInflater().inflate(R.layout.menu_item_aposta, null);
        view.setTag(aposta);
        view.findViewById(R.id.btn).setTag(aposta);

        ((TextView) view.findViewById(R.id.jogo)).setText(aposta.jogo.nome);
        String data = "";
        // If the end time cannot be parsed, the date label stays empty and the row is still shown.
        try {
            data = fOut.format(fIn.parse(aposta.jogo.data_final));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        ((TextView) view.findViewById(R.id.data)).setText(data);
        ((TextView) view.findViewById(R.id.palpite)).setText(aposta.modalidade);
        ((TextView) view.findViewById(R.id.taxa)).setText(MainActivity.numberFormat.format(aposta.odd));

        view.findViewById(R.id.btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removerAposta(aposta);
            }
        });

        return view;
    }

    /**
     * Adds the bet and uses the default of opening the drawer.
     */
    public void addAposta(Aposta aposta) {
        addAposta(aposta,true);
    }

    /**
     * Keeps at most one bet per game. The same game with the same modality works as a toggle and
     * removes it; the same game with another modality replaces the old bet; a new game is
     * appended. For example, picking modality 1 again on game 5 clears game 5 from the slip.
     */
    public void addAposta(Aposta aposta, boolean openDrawer) {
        View view;
        boolean repetidoModalide = false;
        boolean repetido = false;
        // verifica se ja possui aposta
        for (int i =0 ; i < MainActivity.apostas.size()  ; i++) {
            if (MainActivity.apostas.get(i).id_jogo==aposta.id_jogo) {
                // Each match overwrites the flag, so the last entry for this game decides whether
                // it counts as the same pick.
                repetidoModalide = MainActivity.apostas.get(i).id_modalidade==aposta.id_modalidade;
                repetido = true;
            }
        }

        if (repetido) {
            // Removes all existing bets for this game before deciding whether to add the new one.
            removerAposta(aposta);
        }

        if (!repetidoModalide) {
            MainActivity.apostas.add(aposta);
            // atualiza view do nav_layout
            view = getViewAposta(aposta);

            updateTotal();

            // The new row is appended, and the totals view is then moved back to the end.
            navigationView.addHeaderView(view);
            navigationView.removeHeaderView(total);
            navigationView.addHeaderView(total);

            mActivity.invalidateListaJogos();
        }
    }
}
