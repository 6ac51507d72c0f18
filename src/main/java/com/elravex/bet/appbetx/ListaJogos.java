/*
 * Feeds a ListView with game rows, which can be grouped under competition header rows, and turns
 * taps on a game's three main odds into bets. The constructors flatten the input into one ordered
 * list of Item wrappers, and getCount, getItem, getItemId and getView all index that list. getView
 * reads shared state in MainActivity (current bets, colour config, number format) to draw each
 * row. A short tap on casa, empate or fora builds an Aposta for the navigation adapter. A long tap
 * calls showEdit, which posts a new odd value to the server.
 */
package com.elravex.bet.appbetx;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.elravex.bet.appbetx.HttpRequest.HttpPost;
import com.elravex.bet.appbetx.classes.Aposta;
import com.elravex.bet.appbetx.classes.Competicao;
import com.elravex.bet.appbetx.classes.Helper;
import com.elravex.bet.appbetx.classes.JogoCompleto;
import com.elravex.bet.appbetx.helper.Main;

import java.net.HttpURLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class ListaJogos extends BaseAdapter {

    /**
     * Padding in pixels for each side of every coloured bar and header, and the corner radius of
     * their rounded backgrounds.
     */
    private final int padding=5;
    private final float raioBorda = 10;

    /**
     * Rows in display order. Only the constructors fill this list, so positions stay stable for
     * the adapter's lifetime.
     */
    private final ArrayList<Item> itens;

    private final Activity act;

    /**
     * showDialog decides whether getView attaches tap listeners to game rows. dataCompleta picks
     * the long or short date format. Both are read on each getView call, so a change affects rows
     * drawn after it.
     */
    private boolean showDialog = true;
    private boolean dataCompleta = true;

    /**
     * Tags a row as a competition header or a game, so getView can pick the layout and cast item
     * to Competicao or JogoCompleto.
     */
    private class Item {
        static final int COMPETICAO = 1;
        static final int JOGO = 2;
        int tipo;
        Object item;
        public Item(int tipo, Object item) {
            this.tipo = tipo;
            this.item = item;
        }
        /**
         * Headers report -1 and games their id_jogo, so getItemId can tell the two apart.
         */
        public long getID() {
            if (tipo==COMPETICAO)
                return -1;
            else
                return ((JogoCompleto)item).jogo.id_jogo;
        }
        public Object getItem() {
            return item;
        }

    }

    public void setShowDialog(boolean ok)
    {
        this.showDialog = ok;
    }

    public void setDataCompleta(boolean ok)
    {
        this.dataCompleta = ok;
    }

    public ListaJogos(Activity act, List<JogoCompleto> jogos) {
        this.act = act;
        itens = new ArrayList<>();
        for(int j=0 ; j<jogos.size() ; j++)
            itens.add(new Item(Item.JOGO, jogos.get(j)));

    }

    /**
     * Groups games under their competition, following the order of the competitions list. With
     * competitions 7 then 9 and games g1 (comp 9), g2 (comp 7), g3 (comp 9), the rows are header
     * 7, g2, header 9, g1, g3. A competition with no games gets no header, and a game whose
     * competition is not in the list is left out.
     */
    public ListaJogos(Activity act, List<JogoCompleto> jogos,List<Competicao> competicoes) {
        this.act = act;
        itens = new ArrayList<>();
        ArrayList<Item> itensTmp = new ArrayList<>();
        for (int i=0 ; i<competicoes.size() ; i++)
        {
            // The temporary list is reused for each competition. addAll copies its references into
            // itens, so clearing it does not remove rows already added.
            itensTmp.clear();
            for(int j=0 ; j<jogos.size() ; j++)
                if (jogos.get(j).jogo.id_competicao==competicoes.get(i).id_competicao)
                {
                    itensTmp.add(new Item(Item.JOGO, jogos.get(j)));
                }
            if (itensTmp.size()>0) {
                itens.add(new Item(Item.COMPETICAO, competicoes.get(i)));
                itens.addAll(itensTmp);
            }
        }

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
     * Inflates a new row on every call and ignores convertView. Highlight colours are only ever
     * set, never reset, so no colour can carry over from another game's row.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {


        Item i = itens.get(position);
        View view;

        TextView casa=null;
        TextView empate=null;
        TextView fora=null;
        TextView outros=null;
        View label=null;


        if (i.tipo==Item.JOGO)
        {
            view = act.getLayoutInflater().inflate(R.layout.list_jogo, parent, false);

            casa = view.findViewById(R.id.casa);
            empate = view.findViewById(R.id.empate);
            fora = view.findViewById(R.id.fora);
            outros = view.findViewById(R.id.outros);
            label = view.findViewById(R.id.label);

            // Listeners are attached only when showDialog is true. Without them the odds are shown
            // but taps do nothing. The tags below are set either way.
            if (showDialog)
            {
                casa.setOnClickListener(new CasaClickListener());
                casa.setOnLongClickListener(new CasaLongClickListener());
                empate.setOnClickListener(new EmpateClickListener());
                empate.setOnLongClickListener(new EmpateLongClickListener());
                fora.setOnClickListener(new ForaClickListener());
                fora.setOnLongClickListener(new ForaLongClickListener());
                outros.setOnClickListener(new OutrosClickListener());
                label.setOnClickListener(new LabelClickListener());
            }

        }
        else
            view = act.getLayoutInflater().inflate(R.layout.list_competicao, parent, false);


        if (i.tipo==Item.JOGO) {

            final JogoCompleto j = (JogoCompleto)i.item;

            // Splits the name on " x ": "Alfa x Beta" is shown as "Alfa X Beta". Any text after a
            // second " x " is dropped.
            String[] times = j.jogo.nome.split(" x ");
            ((TextView)view.findViewById(R.id.nome)).setText(times[0]+" X "+times[1]);

            // data_final comes in as "yyyy-MM-dd HH:mm:ss". With dataCompleta it shows
            // day/month/year over hour:minute on two lines; otherwise it shows only hour:minute.
            SimpleDateFormat formatIn = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            SimpleDateFormat formatOut;
            if (dataCompleta)
                formatOut = new SimpleDateFormat("dd/MM/yyyy\nHH:mm");
            else
                formatOut = new SimpleDateFormat("HH:mm");
            String data = "";
            // If data_final does not parse, the exception is swallowed and the date label stays
            // empty.
            try {
                data = (formatOut.format(formatIn.parse(j.jogo.data_final)));
            } catch (ParseException e) {
            }

            ((TextView)view.findViewById(R.id.data)).setText(data);

            casa.setText(MainActivity.numberFormat.format(j.jogo.casa));
            empate.setText(MainActivity.numberFormat.format(j.jogo.empate));
            fora.setText(MainActivity.numberFormat.format(j.jogo.fora));
            // The outros cell shows "+" followed by the count of further markets, for example
            // "+12".
            outros.setText("+"+j.jogo.odds_size);
            // Each clickable cell carries the game as its tag. That is how the shared listener
            // classes know which game was tapped.
            casa.setTag(j);
            empate.setTag(j);
            fora.setTag(j);
            outros.setTag(j);
            label.setTag(j);

            // Each stored bet on this game highlights the cell it was placed on. Modalidade 1, 2
            // and 3 map to casa, empate and fora, and any other value marks outros. Several bets
            // on one game highlight several cells.
            for (int z=0 ; z<MainActivity.apostas.size() ; z++)
            {
                if (MainActivity.apostas.get(z).id_jogo==j.jogo.id_jogo)
                    switch (MainActivity.apostas.get(z).id_modalidade)
                    {
                        case 1:
                            casa.setBackgroundColor(Color.parseColor(MainActivity.config.c_select_odd));
                            break;
                        case 2:
                            empate.setBackgroundColor(Color.parseColor(MainActivity.config.c_select_odd));
                            break;
                        case 3:
                            fora.setBackgroundColor(Color.parseColor(MainActivity.config.c_select_odd));
                            break;
                        default:
                            outros.setBackgroundColor(Color.parseColor(MainActivity.config.c_select_odd));
                            break;
                        }
            }

            // The radii array holds x/y pairs for the top-left, top-right, bottom-right and
            // bottom-left corners, so this bar rounds only its left corners. The outros bar below
            // rounds only its right corners, so together the two look like one rounded bar.
            GradientDrawable gd = new GradientDrawable();
            gd.setColor(Color.parseColor(MainActivity.config.c_odds)); // Changes this drawable to use a single color instead of a gradient
            gd.setCornerRadii(new float[] {raioBorda,raioBorda,0, 0, 0, 0, raioBorda,raioBorda});
            gd.setStroke(2, Color.WHITE);
            view.findViewById(R.id.barra_odds).setBackground(gd);
            view.findViewById(R.id.barra_odds).setPadding(padding,padding,padding,padding);

            gd = new GradientDrawable();
            gd.setColor(Color.parseColor(MainActivity.config.c_odds_more)); // Changes this drawable to use a single color instead of a gradient
            gd.setCornerRadii(new float[] {0,0,raioBorda,raioBorda,raioBorda,raioBorda, 0, 0});
            gd.setStroke(2, Color.WHITE);
            view.findViewById(R.id.barra_outros).setBackground(gd);
            view.findViewById(R.id.barra_outros).setPadding(padding,padding,padding,padding);

            ((TextView)view.findViewById(R.id.data)).setTextColor(Color.parseColor(MainActivity.config.c_date));




        }
        else {
            // Header row: the competition name and the odds label strip each get a fully rounded,
            // coloured background with a white border.
            Competicao c = (Competicao) i.item;
            ((TextView)view.findViewById(R.id.nome_competicao)).setText(c.nome);

            GradientDrawable gd = new GradientDrawable();
            gd.setColor(Color.parseColor(MainActivity.config.c_modalide));
            gd.setCornerRadius(raioBorda);
            gd.setStroke(2, Color.WHITE);
            view.findViewById(R.id.nome_competicao).setBackground(gd);
            view.findViewById(R.id.nome_competicao).setPadding(padding,padding,padding,padding);

            GradientDrawable gd1 = new GradientDrawable();
            gd1.setColor(Color.parseColor(MainActivity.config.c_jogo));
            gd1.setCornerRadius(raioBorda);
            gd1.setStroke(2, Color.WHITE);
            view.findViewById(R.id.label_odds).setBackground(gd1);
            view.findViewById(R.id.label_odds).setPadding(padding,padding,padding,padding);

        }
        return view;
    }


    /**
     * Short tap on the home odd adds a bet with modalidade 1 and the game's home odd id and value.
     * The empate and fora listeners do the same with modalidade 2 and 3.
     */
    class CasaClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {

            JogoCompleto j = (JogoCompleto)v.getTag();
            setOdd(j,"Casa",1, j.jogo.id_casa, j.jogo.casa);

        }
    }

    /**
     * Long tap opens the odd editor for modalidade 1. Returning true consumes the event, so no
     * short click fires as well. The empate and fora versions use 2 and 3.
     */
    class CasaLongClickListener implements View.OnLongClickListener {
        @Override
        public boolean onLongClick(View v) {
            JogoCompleto j = (JogoCompleto)v.getTag();
            showEdit(act,j.jogo.nome,"casa",1, j.jogo.id_jogo);
            return true;
        }
    }


    class EmpateClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {

            JogoCompleto j = (JogoCompleto)v.getTag();
            setOdd(j,"Empate",2, j.jogo.id_empate, j.jogo.empate);

        }
    }

    class EmpateLongClickListener implements View.OnLongClickListener {
        @Override
        public boolean onLongClick(View v) {
            JogoCompleto j = (JogoCompleto)v.getTag();
            showEdit(act,j.jogo.nome,"empate",2, j.jogo.id_jogo);
            return true;
        }
    }

    class ForaClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {

            JogoCompleto j = (JogoCompleto)v.getTag();
            setOdd(j,"Fora",3, j.jogo.id_fora, j.jogo.fora);

        }
    }

    class ForaLongClickListener implements View.OnLongClickListener {
        @Override
        public boolean onLongClick(View v) {
            JogoCompleto j = (JogoCompleto)v.getTag();
            showEdit(act,j.jogo.nome,"fora",3, j.jogo.id_jogo);
            return true;
        }
    }

    /**
     * Opens AlertJogo for the tapped game with MainActivity's market types and markets. The label
     * listener below does the same.
     */
    class OutrosClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {

            new AlertJogo(act, (JogoCompleto)v.getTag(),MainActivity.tipo_modalidades , MainActivity.modalidades);

        }
    }

    class LabelClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {

            new AlertJogo(act, (JogoCompleto)v.getTag(),MainActivity.tipo_modalidades , MainActivity.modalidades);

        }
    }


    /**
     * Lets one user override a game's odd. Nothing happens unless the user's tipo is 2 and id_user
     * equals id_user_admin. The caller's long tap is consumed either way.
     */
    public static void showEdit(final Activity context, final String nome, final String str_mod, final int id_modalidade, final long id_jogo) {
        if (MainActivity.user.tipo==2)
            if (MainActivity.user.id_user == MainActivity.user.id_user_admin)
            {
                AlertDialog.Builder mensagem = new AlertDialog.Builder(context);
                mensagem.setTitle("Atenção");
                mensagem.setMessage("Digite o valor da cotação desejada em " + nome + " ("+str_mod+")");

                View v = context.getLayoutInflater().inflate(R.layout.alert_valor, null);
                final EditText input = v.findViewById(R.id.valor);
                mensagem.setView(v);
                mensagem.setNeutralButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        Float valor=0.f;

                        // Empty input or text that is no number leaves valor at 0, which is
                        // rejected below. A comma counts as the decimal point.
                        if (!input.getText().toString().trim().isEmpty())
                            try {
                                valor = Float.valueOf(input.getText().toString().trim().replace(',', '.'));
                            } catch (NumberFormatException e) {
                                valor = 0.f;
                            }


                        if (valor>0)
                        {
                            // Scales the typed value by the configured odd_sub before it is sent.
                            // With odd_sub 0.1, a typed 1.8 is sent as about 2.0.
                            valor/=(1.f-MainActivity.config.odd_sub);
                            // The reply body is ignored. Code 200 shows a success alert and any
                            // other code shows an error alert.
                            HttpPost request = new HttpPost(Main.getInstance().getUrl()+"apijson/set_odd") {

                                @Override
                                public void onRequestOutput(String output, int responseCode) {
                                    Helper.alert(context,"Alerta", responseCode == HttpURLConnection.HTTP_OK ? "Operação realizada com sucesso." : "Erro ao realizar operação");
                                }
                            };

                            request.addField("id_user", MainActivity.user.id_user+"");
                            request.addField("id_modalidade", id_modalidade+"");
                            request.addField("id_jogo", id_jogo+"");
                            request.addField("valor", valor+"");
                            request.addField("token", MainActivity.user.token);

                            request.send();
                        }
                        else
                            Toast.makeText(context, "O valor tem que ser maior que zero", Toast.LENGTH_LONG).show();

                    }
                });
                mensagem.show();

            }


    }


    /**
     * Builds an Aposta from the tapped cell, copying the user id, game id, odd id, modalidade
     * number and label, odd value and the game. It then passes the bet, with false, to addAposta
     * on the running MainActivity's navigationAdapter.
     */
    private void setOdd(JogoCompleto j, String nome, int id_modalidade, long id_odd, float odd)
    {
        Aposta aposta = new Aposta();
        aposta.id_user = MainActivity.user.id_user;
        aposta.id_jogo = j.jogo.id_jogo;
        aposta.id_odd = id_odd;
        aposta.id_modalidade = id_modalidade;
        aposta.modalidade = nome;
        aposta.odd = odd;
        aposta.jogo = j.jogo;
        MainActivity.getmInstanceActivity().navigationAdapter.addAposta(aposta, false);

    }

}
