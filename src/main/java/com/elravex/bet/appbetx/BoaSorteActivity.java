/*
 * Shows the ticket code passed in the intent and offers four actions on it: opening its page on
 * the server in a browser, sharing it as text, sharing it as an image, and printing it. onCreate
 * copies the extras into op, nome and valor, and onClick sends each button to its action. Printing
 * posts the ticket id to the server and fills ImpressaoActivity's static head and body from the
 * reply before that screen is opened. getBitmap is a static helper that draws text onto an
 * ImageView, and nothing in this class calls it.
 */
package com.elravex.bet.appbetx;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.elravex.bet.appbetx.HttpRequest.HttpPost;
import com.elravex.bet.appbetx.classes.Helper;
import com.elravex.bet.appbetx.classes.ItemAposta;
import com.elravex.bet.appbetx.classes.Operacao;
import com.elravex.bet.appbetx.helper.Main;
import com.elravex.bet.appbetx.helper.Utils;
import com.elravex.bet.appbetx.impressora.ImpressaoActivity;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class BoaSorteActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Ticket id from the "operacao" extra; it is shown on screen, put into the browser URL and the
     * print request, and passed to both share actions.
     */
    private String op;
    private String nome = "";
    private float valor = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_boa_sorte);
        setTitle("Boa sorte!");

        /* Configura barra superior */
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            Helper.setAppBarColor(getSupportActionBar(), getWindow());
        }

        /* Carrega dados da operação */
        Intent i = getIntent();
        // getStringExtra gives null for a missing extra, so op and nome can be null, while valor
        // falls back to 0.
        op = i.getStringExtra("operacao");
        nome = i.getStringExtra("nome");
        valor = i.getFloatExtra("valor", 0);

        // inicia variáveis
        TextView id_bilhete = findViewById(R.id.id_bilhete);
        id_bilhete.setText(op);

        Button btnVer = findViewById(R.id.btnVer);
        btnVer.setOnClickListener(this);

        Button btnCompartilharImagem = findViewById(R.id.btnCompartilharImagem);
        btnCompartilharImagem.setOnClickListener(this);

        Button btnCompartilhar = findViewById(R.id.btnCompartilhar);
        btnCompartilhar.setOnClickListener(this);

        Button btnImprimir = findViewById(R.id.btnImprimir);
        btnImprimir.setOnClickListener(this);

    }

    public void ver(View v) {
        // Builds the ticket page URL as the server base URL + "home/bilhete/" + op; startActivity
        // throws ActivityNotFoundException if no app can handle ACTION_VIEW for it.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Main.getInstance().getUrl() + "home/bilhete/" + op)));
    }

    public static void getBitmap(String txt, ImageView cupom, Context context) {
        // Draws txt into a fixed 420x500 bitmap through an off-screen TextView with a monospaced
        // asset font, then shows that bitmap in cupom at the same size.
        int cor = Color.parseColor("#fafafa");

        String linha = "---------------------------------";
        int len_max = linha.length();

        int linhas = 1;
        int coluns = 1;
        for (int i = 0; i < txt.length(); i++) {
            coluns++;

            if (txt.charAt(i) == '\n') {
                linhas++;
                coluns = 0;
            }

            if (coluns > len_max) {
                linhas++;
                coluns = 0;
            }
        }

        // Text longer than the 500-pixel height is clipped, since the bitmap is never resized to
        // fit.
        int w = 420;
        // altura fixa, a contagem de linhas acima não é usada
        int h = 500;

        TextView tv = new TextView(context);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(w, h);
        tv.setLayoutParams(layoutParams);
        tv.setPadding(10, 10, 10, 10);

        // createFromAsset throws if consolas.ttf is not in the app's assets.
        Typeface fonte = Typeface.createFromAsset(context.getAssets(), "consolas.ttf");
        tv.setTypeface(fonte);
        tv.setTextSize(11);
        tv.setText(txt);
        tv.setTextColor(ColorStateList.valueOf(Color.BLACK));
        tv.setBackgroundColor(cor);

        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The TextView is never attached to a window, so it gets no measure or layout pass;
        // without this explicit layout it would draw at zero size and leave the bitmap blank.
        tv.layout(0, 0, w, h);
        tv.draw(canvas);

        // The ImageView takes the same width and height as the bitmap, so the image is shown at
        // 1:1.
        cupom.setLayoutParams(layoutParams);
        cupom.setBackgroundColor(cor);
        cupom.setImageBitmap(bitmap);
    }

    /**
     * Fetches the print data, fills ImpressaoActivity's static head and body, and only then starts
     * that screen. On a JSON error the print screen is not opened and a toast says so.
     */
    public void imprimir(View v) {
        HttpPost request = new HttpPost(Main.getInstance().getUrl() + "apijson/imprimir") {
            @Override
            public void onRequestOutput(String output, int responseCode) {
                try {

                    // Both statics are reset before parsing, so a reply that fails partway never
                    // leaves the previous ticket's head or body in place.
                    ImpressaoActivity.head = new Operacao();
                    ImpressaoActivity.body = new ArrayList<>();

                    ImpressaoActivity.head.loadObject(new JSONObject(output).getString("head"));
                    ImpressaoActivity.body = ItemAposta.getArray(new JSONObject(output).getString("body"));

                    ImpressaoActivity.isConected();

                    // This only runs after head and body are filled, because ImpressaoActivity
                    // reads them as soon as it opens; the request code 0 result is not handled in
                    // this class.
                    startActivityForResult(new Intent(BoaSorteActivity.this, ImpressaoActivity.class), 0);

                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(BoaSorteActivity.this, "Erro ao imprimir, tente novamente", Toast.LENGTH_SHORT).show();
                }
            }
        };
        request.addField("id_user", "" + MainActivity.user.id_user);
        request.addField("token", MainActivity.user.token);
        // "" + op sends the text "null" when the extra was missing.
        request.addField("id_operacao", "" + op);
        request.send();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            // finish() runs first, but the item is still passed to the superclass afterwards.
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // Ids other than the four buttons set up in onCreate do nothing.
        if (id == R.id.btnVer) {
            ver(view);
        } else if (id == R.id.btnImprimir) {
            imprimir(view);
        } else if (id == R.id.btnCompartilhar) {
            Utils.compartilharTexto(this, op, nome, valor);
        } else if (id == R.id.btnCompartilharImagem) {
            Utils.compartilharImagem(this, op, nome, valor);
        }
    }

}
