/*
 * Shows the about screen: the configured app name, rules text fetched from the server and an email
 * button. getTexto starts the request first, and its callback looks up R.id.texto when the
 * response arrives and renders the regras field as HTML, using FROM_HTML_MODE_LEGACY from Android
 * N onward. The collapsing toolbar and status bar take their colours from MainActivity.config.
 * EmailClickListener opens a mail chooser addressed to the configured admin and the system
 * address.
 */
package com.elravex.bet.appbetx;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.elravex.bet.appbetx.HttpRequest.HttpPost;
import com.elravex.bet.appbetx.helper.Main;

import org.json.JSONException;
import org.json.JSONObject;

public class SobreActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sobre);
        setTitle(MainActivity.config.nome_app);

        getTexto();

        TextView name = findViewById(R.id.nome_app);
        name.setText(MainActivity.config.nome_app);

        Window window = getWindow();
        AppBarLayout bar = findViewById(R.id.app_bar);
        CollapsingToolbarLayout toolbarLayout = findViewById(R.id.toolbar_layout);
        // Colours are applied only from KitKat and only when the window and both bars exist; the
        // status bar colour also needs Lollipop, where FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS lets the
        // window draw it.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && window != null && bar != null && toolbarLayout != null) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                window.setStatusBarColor(Color.parseColor(MainActivity.config.c_primary_dark));
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            }
            bar.setBackgroundColor(Color.parseColor(MainActivity.config.c_primary));
            toolbarLayout.setContentScrimColor(Color.parseColor(MainActivity.config.c_primary));
        }

        View fab = findViewById(R.id.fab);
        fab.setOnClickListener(new EmailClickListener());
    }

    class EmailClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {

            String adm = MainActivity.config.email;
            String desenvolvedor = getResources().getString(R.string.email_sistema);
            // The subject carries the user's id in parentheses.
            String subject = "Contato - " + MainActivity.config.nome_app + "(" + MainActivity.user.id_user + ")";

            Intent email = new Intent(Intent.ACTION_SEND);
            email.putExtra(Intent.EXTRA_EMAIL, new String[]{adm, desenvolvedor});
            email.putExtra(Intent.EXTRA_SUBJECT, subject);
            // The message/rfc822 type narrows the chooser toward email apps.
            email.setType("message/rfc822");
            startActivity(Intent.createChooser(email, "E-mail"));
        }
    }

    public void getTexto(){
        HttpPost request = new HttpPost(Main.getInstance().getUrl()+"apijson/getRegras") {

            @Override
            public void onRequestOutput(String output, int responseCode) {
                // A response that is not JSON or lacks regras only logs the stack trace and leaves
                // the text view as it was.
                try {
                    JSONObject resposta = new JSONObject(output);

                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        ((TextView)findViewById(R.id.texto)).setText(Html.fromHtml(resposta.getString("regras"), Html.FROM_HTML_MODE_LEGACY));
                    } else {
                        ((TextView)findViewById(R.id.texto)).setText(Html.fromHtml(resposta.getString("regras")));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        request.send();
    }
}
