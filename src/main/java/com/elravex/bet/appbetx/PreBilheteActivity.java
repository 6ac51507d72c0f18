/*
 * Reads the pre-ticket's code, client name and stake from the starting Intent and shows them in
 * three text views. It then builds a plain-text receipt that BoaSorteActivity.getBitmap receives
 * along with the cupom ImageView. The up arrow closes the screen.
 */
package com.elravex.bet.appbetx;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.elravex.bet.appbetx.classes.Helper;

/**
 * Shown after a pre-ticket is made without login: its code, the client, the stake and a receipt
 * image the client can show to a cambista, who validates it.
 */
public class PreBilheteActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pre_bilhete);
        setTitle("Pré-bilhete");

        // The action bar can be absent, so the up arrow and the colours are set only when there is
        // one.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            Helper.setAppBarColor(getSupportActionBar(), getWindow());
        }

        Intent i = getIntent();
        // Missing extras fall back to 0 for the code and the stake and to null for the name; a
        // null name appears as "null" in the receipt text.
        int codigo = i.getIntExtra("codigo", 0);
        String nome = i.getStringExtra("nome");
        float valor = i.getFloatExtra("valor", 0);

        ((TextView) findViewById(R.id.codigo)).setText(String.valueOf(codigo));
        ((TextView) findViewById(R.id.cliente)).setText(nome);
        ((TextView) findViewById(R.id.valor)).setText(Helper.formatarValor(valor) + " R$");

        String linha = "------------------------------";
        // The receipt repeats the same values under the app name from MainActivity.config, between
        // separator lines of 30 dashes.
        String cupom = linha + "\n" +
                MainActivity.config.nome_app + "\n" +
                "PRE-BILHETE\n" +
                linha + "\n" +
                "Codigo: " + codigo + "\n" +
                "Cliente: " + nome + "\n" +
                "Valor: " + Helper.formatarValor(valor) + " R$\n" +
                linha + "\n" +
                "Apresente este codigo a um\ncambista para validar a aposta.";
        BoaSorteActivity.getBitmap(cupom, (ImageView) findViewById(R.id.cupom), this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // finish() returns to the previous screen; the super call below still runs for every
            // item.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
