/*
 * Shows a dialog summarising one day's operations: totals at the top and a list of operations
 * below, each coloured and laid out according to its numeric status. A tap on a row opens the
 * ticket screen, and a long press opens an action menu. The menu's items depend on both the
 * operation status and the logged-in user type: type 0 gets the administrator set and any other
 * type gets the cambista set. Print and cancel actions call goneViews, send an HTTP POST carrying
 * the user id and token, and call reload once the response arrives. Concrete subclasses supply
 * goneViews, reload and getUserByOperacao.
 */
package com.elravex.bet.appbetx;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.elravex.bet.appbetx.HttpRequest.HttpPost;
import com.elravex.bet.appbetx.classes.Helper;
import com.elravex.bet.appbetx.classes.ItemAposta;
import com.elravex.bet.appbetx.classes.Operacao;
import com.elravex.bet.appbetx.classes.OperacaoByDia;
import com.elravex.bet.appbetx.classes.Usuario;
import com.elravex.bet.appbetx.helper.Main;
import com.elravex.bet.appbetx.helper.Utils;
import com.elravex.bet.appbetx.impressora.ImpressaoActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AlertaOperacao {
    /**
     * Activity that hosts every dialog, inflater and started intent. The constructor always
     * assigns it, so the menu and network helpers can use it even when the summary dialog was
     * never built.
     */
    private final Activity act;
    private TextView quantidade;
    private TextView bruto;
    private TextView comissao;
    private TextView despesas;
    private TextView premios;
    private TextView liquido;
    private TextView adiantamentos;
    private TextView pagamentos;
    private TextView aReceber;
    private TextView lb_comissao;
    private TextView lb_total;
    private TextView lb_liquido;
    private TextView label_outros;
    private ListView lista;
    /**
     * Adapter over the day's operations. The click listeners use it to map a row position back to
     * its Operacao.
     */
    private ListaOperacoes lo;
    private AlertDialog alerta;
    /**
     * Root of the inflated alert_operacoes layout, which every summary TextView above is looked up
     * from.
     */
    private View view;

    /**
     * Builds and shows the summary dialog right away. The full flag controls only whether the
     * amount-to-receive field is shown.
     */
    public AlertaOperacao(final Activity act, OperacaoByDia dia, boolean full){
        this.act = act;
        // With no operations the constructor stops here, after the toast. No layout is inflated
        // and no dialog is shown, so every view field except act stays null.
        if( dia.getOperacoes().isEmpty()){
            Toast.makeText(act,"Nenhuma operação foi feita neste dia",Toast.LENGTH_SHORT).show();
            return;
        }
        view = act.getLayoutInflater().inflate(R.layout.alert_operacoes,null);
        quantidade = view.findViewById(R.id.quantidade);
        bruto = view.findViewById(R.id.bruto);
        comissao = view.findViewById(R.id.comissao);
        despesas = view.findViewById(R.id.despesas);
        premios = view.findViewById(R.id.premios);
        liquido = view.findViewById(R.id.liquido);
        adiantamentos = view.findViewById(R.id.adiantamentos);
        pagamentos = view.findViewById(R.id.pagamentos);
        aReceber = view.findViewById(R.id.aReceber);
        lb_comissao =view.findViewById(R.id.lb_comissao);
        lb_total = view.findViewById(R.id.lb_total);
        lb_liquido = view.findViewById(R.id.lb_liquido);

        lista = view.findViewById(R.id.lista);
        // The adapter wraps the day's list as given. Its positions therefore line up with the rows
        // that the two listeners below receive.
        lo = new AlertaOperacao.ListaOperacoes(dia.getOperacoes());
        lista.setAdapter(lo);

        lista.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // A plain tap always opens the in-app ticket viewer, whatever the status. The
                // "Ver" menu entry instead opens the ticket in the browser.
                Operacao item = lo.getItem(i);
                Intent intent = new Intent(act,VisualizarBilheteActivity.class);
                intent.putExtra("bilhete_id",item.id_operacao);
                intent.putExtra("prebilhete",false);
                act.startActivity(intent);
            }
        });

        lista.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Returning true consumes the long press, so the normal click listener does not
                // also fire for the same gesture.
                showDialog(lo.getItem(i));
                return  true;
            }
        });
        // Monetary totals are formatted with the shared numberFormat and suffixed with " R$".
        // Adiantamentos and pagamentos get no suffix.
        quantidade.setText(""+dia.getQuantidade());
        bruto.setText(MainActivity.numberFormat.format(dia.getBruto())+" R$");
        comissao.setText(MainActivity.numberFormat.format(dia.getComissao())+" R$");
        despesas.setText(MainActivity.numberFormat.format(dia.getDespesas())+" R$");
        premios.setText(MainActivity.numberFormat.format(dia.getPremios())+" R$");
        liquido.setText(MainActivity.numberFormat.format(dia.getLiquido())+" R$");
        adiantamentos.setText(MainActivity.numberFormat.format(dia.getAdiantamentos()));
        pagamentos.setText(MainActivity.numberFormat.format(dia.getPagamentos()));
        aReceber.setText(MainActivity.numberFormat.format(dia.getAReceber())+" R$");

        if(full){
            aReceber.setVisibility(View.VISIBLE);
        }
        else{
            aReceber.setVisibility(View.GONE);
        }

        AlertDialog.Builder alBuilder = new AlertDialog.Builder(act);
        alBuilder.setView(view);
        alerta = alBuilder.create();
        alerta.show();
    }

    /**
     * Define quais opções o usuário administrador terá com base no status do bilhete.
     * @param op - Operação que será manipulada.
     * @return CharSequence[] - As opções disponíveis para o menu.
     */
    private CharSequence[] getOpcoesAdministrador(Operacao op) {
        // The position of each label matters: setOpcoesAdministrador interprets the chosen index
        // against this same per-status order. For example, status 1 index 4 is "Cancelar" and
        // status 5 index 1 is "Autorizar". Reordering a list here requires the same change there.
        CharSequence[] itens;
        switch (op.status){
            case 0: itens =  new CharSequence[]{"Ver"}; break;
            case 1: itens =  new CharSequence[]{"Ver","Compartilhar link","Compartilhar imagem","Imprimir","Cancelar","Anular"}; break;
            case 2: itens =  new CharSequence[]{"Ver","Anular"}; break;
            case 3: itens =  new CharSequence[]{"Ver","Compartilhar link","Compartilhar imagem"}; break;
            case 4: itens =  new CharSequence[]{"Ver"}; break;
            case 5: itens =  new CharSequence[]{"Ver","Autorizar","Anular"}; break;
            default: itens =  new CharSequence[]{};
        }

        return itens;
    }

    /**
     * Executa a ação correspondente ao item selecionado no menu do administrador.
     * @param op - Operação que será manipulada.
     * @param index - Índice selecionado.
     */
    private void setOpcoesAdministrador(Operacao op, int index) {
        // For statuses 0 and 4, and for any unknown status, the browser view opens whatever index
        // was chosen, because each of those menus offers only "Ver" at index 0.
        switch (op.status){
            case 0:
                verNoNavegador(String.valueOf(op.id_operacao));
                break;
            case 1:
                switch (index){
                    case 0:
                        verNoNavegador(String.valueOf(op.id_operacao));
                        break;
                    case 1:
                        Utils.compartilharTexto(act,String.valueOf(op.id_operacao),op.nome_cliente,op.valor);
                        break;
                    case 2:
                        Utils.compartilharImagem(act,String.valueOf(op.id_operacao),op.nome_cliente,op.valor);
                        break;
                    case 3:
                        imprime(op);
                        break;
                    case 4:
                        confirmaCancelar(op);
                        break;
                    case 5:
                        confirmaAnular(op);
                        break;
                }
                break;
            case 2:
                switch (index){
                    case 0:
                        verNoNavegador(String.valueOf(op.id_operacao));
                        break;
                    case 1:
                        confirmaAnular(op);
                        break;
                }
                break;
            case 3:
                switch (index){
                    case 0:
                        verNoNavegador(String.valueOf(op.id_operacao));
                        break;
                    case 1:
                        Utils.compartilharTexto(act,String.valueOf(op.id_operacao),op.nome_cliente,op.valor);
                        break;
                    case 2:
                        Utils.compartilharImagem(act,String.valueOf(op.id_operacao),op.nome_cliente,op.valor);
                        break;
                }
                break;
            case 4:
                verNoNavegador(String.valueOf(op.id_operacao));
                break;
            case 5:
                switch (index){
                    case 0:
                        verNoNavegador(String.valueOf(op.id_operacao));
                        break;
                    case 1:
                        confirmaAutorizar(op);
                        break;
                    case 2:
                        confirmaAnular(op);
                        break;
                }
                break;
            default:
                verNoNavegador(String.valueOf(op.id_operacao));
                break;
        }
    }


    /**
     * Cambista menu keyed by status, with a shorter set than the administrator gets. Status 4, and
     * any unlisted status, yield an empty array, so the menu shows no items.
     */
    private CharSequence[] getOpcoesCambista(Operacao op) {
        CharSequence[] itens;
        switch (op.status){
            case 0: itens =  new CharSequence[]{"Ver"}; break;
            case 1: itens =  new CharSequence[]{"Ver","Compartilhar link","Compartilhar imagem","Imprimir","Cancelar"}; break;
            case 2: itens =  new CharSequence[]{"Ver"}; break;
            case 3: itens =  new CharSequence[]{"Ver","Compartilhar link","Compartilhar imagem"}; break;
            case 4: itens =  new CharSequence[]{}; break;
            case 5: itens =  new CharSequence[]{"Ver"}; break;
            default: itens =  new CharSequence[]{};
        }
        return itens;
    }

    /**
     * Indexes map to the labels of getOpcoesCambista at the same status. Statuses 2, 4, 5 and
     * unknown values go straight to the browser view.
     */
    private void setOpcoesCambista(Operacao op, int index) {
        switch (op.status){
            case 0:
                verNoNavegador(String.valueOf(op.id_operacao));
                break;
            case 1:
                switch (index){
                    case 0:
                        verNoNavegador(String.valueOf(op.id_operacao));
                        break;
                    case 1:
                        Utils.compartilharTexto(act,String.valueOf(op.id_operacao),op.nome_cliente,op.valor);
                        break;
                    case 2:
                        Utils.compartilharImagem(act,String.valueOf(op.id_operacao),op.nome_cliente,op.valor);
                        break;
                    case 3:
                        imprime(op);
                        break;
                    case 4:
                        confirmaCancelar(op);
                        break;
                }
                break;
            case 2:
                verNoNavegador(String.valueOf(op.id_operacao));
                break;
            case 3:
                switch (index){
                    case 0:
                        verNoNavegador(String.valueOf(op.id_operacao));
                        break;
                    case 1:
                        Utils.compartilharTexto(act,String.valueOf(op.id_operacao),op.nome_cliente,op.valor);
                        break;
                    case 2:
                        Utils.compartilharImagem(act,String.valueOf(op.id_operacao),op.nome_cliente,op.valor);
                        break;
                }
                break;
            case 4:
                verNoNavegador(String.valueOf(op.id_operacao));
                break;
            case 5:
                verNoNavegador(String.valueOf(op.id_operacao));
                break;
            default:
                verNoNavegador(String.valueOf(op.id_operacao));
                break;
        }
    }

    /**
     * Adapter that renders each Operacao into a list_operacao row. It reads the list it was given
     * directly and does not copy it.
     */
    private class ListaOperacoes extends BaseAdapter{
        private final ArrayList<Operacao> operacoes;
        public ListaOperacoes(ArrayList<Operacao> operacoes){
            this.operacoes = operacoes;
        }
        @Override
        public int getCount() {
            return operacoes.size();
        }

        @Override
        public Operacao getItem(int i) {
            return operacoes.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The row id is the operation id.
            return operacoes.get(i).id_operacao;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            // Rows are recycled. Each status branch below therefore sets visibility and background
            // explicitly so a reused row does not keep the previous item's look. A status outside
            // the handled sets changes only name and status text.
            View view = convertView;
            if (view == null) {
                LayoutInflater inflater = act.getLayoutInflater();
                view = inflater.inflate(R.layout.list_operacao, viewGroup, false);
            }

            Operacao op = operacoes.get(i);
            // The holder is rebuilt on every call and is not stored as a view tag, so each bind
            // looks up all the row's child views again.
            ConvertView cv = new ConvertView(view);

            String data = op.dia;
            // The stored timestamp is reduced to hour and minute, so a value at 14:05:30 shows
            // "14:05". If parsing fails, the raw dia string is shown unchanged.
            SimpleDateFormat formatIn = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String hora;
            try {
                hora = new SimpleDateFormat("HH:mm").format(formatIn.parse(data));
            } catch (ParseException e) {
                hora = op.dia;
            }

            cv.nome.setText(op.nome_cliente);
            cv.status.setText(op.getStatusString());

            // Statuses 1, 3 and 5 are shown as bets: the bet box appears with coupon, time,
            // commission, stake, odds and prize, and the plain operation box is hidden. Background
            // is yellow for 1, green for 3 and light for 5.
            if (op.status == 1 || op.status == 3 || op.status == 5) {
                cv.operacao.setVisibility(View.GONE);
                cv.aposta_box.setVisibility(View.VISIBLE);
                cv.cupom.setText(op.getIdOperacaoString());
                cv.hora.setText(hora);
                cv.comissao.setText(MainActivity.numberFormat.format(op.comissao));
                cv.vl_aposta.setText(MainActivity.numberFormat.format(op.valor));
                // Both sides are widened to double before dividing. For example, premio 150 and
                // valor 50 give 3.0. Because this is floating-point division, a zero valor does
                // not throw.
                cv.cotacao.setText(MainActivity.numberFormat.format((double) op.premio / (double) op.valor));
                cv.premio.setText(MainActivity.numberFormat.format(op.premio));
                cv.lb_nome.setText("Cliente: ");

                // With a bonus, both amounts are derived from the prize and the percentage. For
                // example, premio 200 at 10 percent shows a bonus of 20 and a net prize of 180.
                // The else branch hides the box again for recycled rows.
                if(op.bonificacao == 1){
                    cv.bonificacao_box.setVisibility(View.VISIBLE);
                    cv.bonificacao_valor.setText(MainActivity.numberFormat.format(op.premio * (op.bonificacao_porcentagem/100.0F) ));
                    cv.premio_liquido.setText(MainActivity.numberFormat.format(op.premio * (1.0F - (op.bonificacao_porcentagem/100.0F) )));
                }
                else{
                    cv.bonificacao_box.setVisibility(View.GONE);
                }

                if (op.status == 1) {
                    cv.conteiner.setBackground(ContextCompat.getDrawable(act,R.drawable.bg_yellow));
                }
                else if(op.status == 3) {
                    cv.conteiner.setBackground(ContextCompat.getDrawable(act,R.drawable.bg_green));
                }
                else{
                    cv.conteiner.setBackground(ContextCompat.getDrawable(act,R.drawable.bg_light));
                }
            }
            else if (op.status == 2 || op.status == 0) {
                cv.operacao.setVisibility(View.VISIBLE);
                cv.aposta_box.setVisibility(View.GONE);
                cv.lb_nome.setText("Cliente: ");
                cv.hora2.setText(hora);
                cv.valor.setText(MainActivity.numberFormat.format(op.valor));

                if (op.status == 2) {
                    cv.conteiner.setBackground(ContextCompat.getDrawable(act,R.drawable.bg_red));
                }
                else {
                    cv.conteiner.setBackground(ContextCompat.getDrawable(act,R.drawable.bg_light));
                }
            }
            else if (op.status == 4) {
                cv.operacao.setVisibility(View.VISIBLE);
                cv.aposta_box.setVisibility(View.GONE);
                cv.lb_nome.setText("Cliente: ");
                cv.hora2.setText(hora);
                cv.valor.setText(MainActivity.numberFormat.format(op.valor));
                cv.conteiner.setBackground(ContextCompat.getDrawable(act,R.drawable.bg_light));
            }
            else if(op.status == 7 || op.status == 8 || op.status == 9){
                cv.operacao.setVisibility(View.VISIBLE);
                cv.aposta_box.setVisibility(View.GONE);
                cv.hora2.setText(hora);
                cv.lb_nome.setText("Cambista: ");
                cv.nome.setText(op.usuario);
                cv.valor.setText(MainActivity.numberFormat.format(op.valor));

                if(op.status == 7){
                    cv.conteiner.setBackground(ContextCompat.getDrawable(act,R.drawable.bg_orange));
                }
                else if(op.status == 8){
                    cv.conteiner.setBackground(ContextCompat.getDrawable(act,R.drawable.bg_grey));
                }
                else{
                    cv.conteiner.setBackground(ContextCompat.getDrawable(act,R.drawable.bg_pink));
                }
            }
            return view;
        }
    }

    /**
     * Holder for one row's child views, filled from the given row view by id.
     */
    private class ConvertView{
        TextView nome,lb_nome;
        TextView status;
        View aposta_box;
        View bonificacao_box;
        private final TextView bonificacao_valor;
        private final TextView premio_liquido;
        TextView hora,lb_comissao,vl_aposta;
        TextView quantidade,comissao,despesas,premio,cotacao,cupom;
        View operacao;
        TextView valor,hora2;
        View conteiner;

        public ConvertView(View view) {
            this.nome = view.findViewById(R.id.nome);
            this.lb_nome = view.findViewById(R.id.lb_nome);

            this.status = view.findViewById(R.id.status);

            this.aposta_box = view.findViewById(R.id.aposta_box);
            this.bonificacao_box = view.findViewById(R.id.bonificacao_box);
            this.bonificacao_valor = view.findViewById(R.id.bonificacao);
            // In the row layout the id liquido holds the net prize shown when a bonus applies.
            this.premio_liquido= view.findViewById(R.id.liquido);
            this.hora = view.findViewById(R.id.hora);
            this.lb_comissao = view.findViewById(R.id.lb_comissao);
            this.vl_aposta = view.findViewById(R.id.vl_aposta);
            this.quantidade = view.findViewById(R.id.quantidade);
            this.comissao = view.findViewById(R.id.comissao);
            this.despesas = view.findViewById(R.id.despesas);
            this.premio = view.findViewById(R.id.premio);
            this.cotacao = view.findViewById(R.id.cotacao);
            this.cupom = view.findViewById(R.id.cupom);


            this.operacao = view.findViewById(R.id.operacao);
            this.valor = view.findViewById(R.id.valor);
            this.hora2 = view.findViewById(R.id.hora2);

            this.conteiner = view.findViewById(R.id.conteiner);
        }
    }

    /**
     * Chooses the menu for the current user type and dispatches the picked index to the matching
     * handler. Both the build step and the click step branch on MainActivity.user.tipo == 0, so
     * they must stay consistent or an index would be read against the wrong label list.
     */
    private void showDialog(final Operacao op){
        CharSequence[] opcoes;
        switch (MainActivity.user.tipo){
            case 0:
                opcoes = getOpcoesAdministrador(op);
                break;
            default:
                opcoes = getOpcoesCambista(op);
                break;
        }

        final androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(act);
        builder.setTitle("O que deseja fazer?");
        builder.setItems(opcoes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {

                Log.d("#debug","tipo: "+ MainActivity.user.tipo +" index: "+item);

                if(MainActivity.user.tipo == 0){
                    setOpcoesAdministrador(op, item);
                }
                else{
                    setOpcoesCambista(op,item);
                }
                dialog.dismiss();
            }
        });
        builder.show();
    }

    private void verNoNavegador(String id_operacao){
        String url = Main.getInstance().getUrl() + "home/bilhete/"+id_operacao;
        if (!url.startsWith("https://") && !url.startsWith("http://")){
            url = "http://" + url;
        }
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        act.startActivity(i);
    }

    /**
     * Starts the in-app ticket viewer with the same extras as the row tap: the ticket id and
     * prebilhete set to false.
     */
    private void verBilhete(Context c,Integer id){
        Intent i = new Intent(c,VisualizarBilheteActivity.class);
        i.putExtra("bilhete_id",id);
        i.putExtra("prebilhete",false);
        c.startActivity(i);
    }

    private void confirmaCancelar(final Operacao op){
        AlertDialog.Builder alert;
        // On API 21 and above the confirmation uses the platform Material alert theme; older
        // versions use the default dialog theme.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            alert = new AlertDialog.Builder(act,android.R.style.Theme_Material_Dialog_Alert);
        } else {
            alert = new AlertDialog.Builder(act);
        }

        alert.setTitle("ATENÇÃO!")
                .setMessage("Tem certeza que deseja cancelar o bilhete "+op.id_operacao+"?")
                .setNegativeButton("Não", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton("Sim", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        cancelaOperacao(op);
                        dialog.dismiss();
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    private void confirmaAnular(final Operacao op){
        Helper.alert(act,"Alerta","ainda em projeto.");
    }

    private void confirmaAutorizar(final Operacao op){
        Helper.alert(act,"Alerta","ainda em projeto.");
    }

    /**
     * Subclasses provide the user associated with a given operation.
     */
    abstract public Usuario getUserByOperacao(Operacao op);

    /**
     * Fetches print data for one operation, stores it in ImpressaoActivity's static head and body
     * fields, and only then starts that activity with request code 0.
     */
    private void imprime(Operacao op){
        // Views are hidden before the request is sent. The response handler always calls reload
        // afterwards, whether the print data parsed or not.
        goneViews();
        HttpPost request = new HttpPost(Main.getInstance().getUrl() + "apijson/imprimir") {
            @Override public void onRequestOutput(String output, int responseCode) {

                try{
                    ImpressaoActivity.head = new Operacao();
                    ImpressaoActivity.body = new ArrayList<>();
                    // The response must be a JSON object whose "head" and "body" entries are read
                    // as strings. A missing key or malformed output throws JSONException, which
                    // shows the toast and skips starting the print screen.
                    ImpressaoActivity.head.loadObject(new JSONObject(output).getString("head"));
                    ImpressaoActivity.body = ItemAposta.getArray(new JSONObject(output).getString("body"));

                    act.startActivityForResult(new Intent(act,ImpressaoActivity.class), 0);
                }
                catch (JSONException e){
                    e.printStackTrace();
                    Toast.makeText(act, "Erro ao imprimir, tente novamente", Toast.LENGTH_SHORT).show();
                }

                reload();
            }
        };
        // Each request carries the logged-in user's id and token along with the operation id.
        request.addField("id_user",""+ MainActivity.user.id_user);
        request.addField("token", MainActivity.user.token);
        request.addField("id_operacao", op.id_operacao+"");
        request.send();
    }

    /**
     * Asks the server to cancel an operation and reports the outcome in an alert. The response
     * trimmed to exactly "1" counts as success; any other text is shown to the user as the
     * message.
     */
    private void cancelaOperacao(final Operacao op){
        goneViews();
        HttpPost request = new HttpPost(Main.getInstance().getUrl() + "apijson/cancelar") {
            @Override public void onRequestOutput(String output, int responseCode) {

                if(output.trim().equals("1")){
                    Helper.alert(act,"Alerta","Cancelado com sucesso.");
                }
                else{
                    Helper.alert(act,"Alerta",output);
                }

                // Reload runs after both success and failure so the list reflects the server state
                // either way.
                reload();
            }
        };
        request.addField("id_user",""+ MainActivity.user.id_user);
        request.addField("token", MainActivity.user.token);
        request.addField("id_operacao", op.id_operacao+"");
        request.send();
    }

    /**
     * Called after each print or cancel response; subclasses refresh their data here.
     */
    abstract public void reload();

    /**
     * Called before each print or cancel request is sent; subclasses hide their views here.
     */
    abstract public void goneViews();
}
