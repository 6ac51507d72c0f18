/*
 * Edits the shared MainActivity.config and saves it to the server. onCreate binds one field per
 * setting and fills each from the current config. salva parses every field into a new
 * Configuracoes and posts its JSON, together with the user's id and token, to apijson/set_config.
 * Only when the server answers "ok" does the new object replace MainActivity.config and the screen
 * close. The odds percentage is shown on a seek bar as the inverse of the stored odd_sub value.
 */
package com.elravex.bet.appbetx;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.elravex.bet.appbetx.HttpRequest.HttpPost;
import com.elravex.bet.appbetx.classes.Configuracoes;
import com.elravex.bet.appbetx.classes.Helper;
import com.elravex.bet.appbetx.helper.Main;

import org.json.JSONObject;

public class ConfiguracoesActivity extends AppCompatActivity {

    EditText jogos_min;
    EditText jogos_max;
    EditText aposta_min;
    EditText aposta_max;
    EditText aposta_odd_max;
    EditText odd_min;
    EditText odd_max;
    /**
     * The seek bar holds 100 minus odd_sub, and odd_sub_lb shows that progress as a percentage.
     */
    SeekBar odd_sub;
    TextView odd_sub_lb;
    EditText rodape1;
    EditText rodape2;
    EditText rodape3;
    EditText recompensa_max;
    EditText recompensa_max_10;
    /**
     * Ten commission rates; ComprasActivity uses comissao1 when it charges a purchase to a
     * non-tipo-1 balance.
     */
    EditText comissao1;
    EditText comissao2;
    EditText comissao3;
    EditText comissao4;
    EditText comissao5;
    EditText comissao6;
    EditText comissao7;
    EditText comissao8;
    EditText comissao9;
    EditText comissao10;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_configuracoes);
        setTitle("Configurações");
        if (getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);

            Helper.setAppBarColor(getSupportActionBar(), getWindow());
        }
        // Every field is looked up before the fill below runs, since that fill writes into each of
        // them.
        recompensa_max_10 = findViewById(R.id.recompensa_max_10);
        recompensa_max = findViewById(R.id.recompensa_max);
        aposta_odd_max = findViewById(R.id.aposta_odd_max);
        comissao1 = findViewById(R.id.comissao1);
        comissao2 = findViewById(R.id.comissao2);
        comissao3 = findViewById(R.id.comissao3);
        comissao4 = findViewById(R.id.comissao4);
        comissao5 = findViewById(R.id.comissao5);
        comissao6 = findViewById(R.id.comissao6);
        comissao7 = findViewById(R.id.comissao7);
        comissao8 = findViewById(R.id.comissao8);
        comissao9 = findViewById(R.id.comissao9);
        comissao10 = findViewById(R.id.comissao10);
        jogos_min = findViewById(R.id.jogos_min);
        jogos_max = findViewById(R.id.jogos_max);
        aposta_min = findViewById(R.id.aposta_min);
        aposta_max = findViewById(R.id.aposta_max);
        odd_min = findViewById(R.id.odd_min);
        odd_max = findViewById(R.id.odd_max);
        rodape1 = findViewById(R.id.rodape1);
        rodape2 = findViewById(R.id.rodape2);
        rodape3 = findViewById(R.id.rodape3);
        odd_sub = findViewById(R.id.odd_sub);
        odd_sub_lb = findViewById(R.id.odd_sub_lb);

        // Numbers are written with String.valueOf, so float settings appear with a decimal part,
        // such as "5.0", and salva parses them back with the matching parser.
        recompensa_max_10.setText(String.valueOf(MainActivity.config.recompensa_max_10));
        recompensa_max.setText(String.valueOf(MainActivity.config.recompensa_max));
        comissao1.setText(String.valueOf(MainActivity.config.comissao1));
        comissao2.setText(String.valueOf(MainActivity.config.comissao2));
        comissao3.setText(String.valueOf(MainActivity.config.comissao3));
        comissao4.setText(String.valueOf(MainActivity.config.comissao4));
        comissao5.setText(String.valueOf(MainActivity.config.comissao5));
        comissao6.setText(String.valueOf(MainActivity.config.comissao6));
        comissao7.setText(String.valueOf(MainActivity.config.comissao7));
        comissao8.setText(String.valueOf(MainActivity.config.comissao8));
        comissao9.setText(String.valueOf(MainActivity.config.comissao9));
        comissao10.setText(String.valueOf(MainActivity.config.comissao10));
        aposta_odd_max.setText(String.valueOf(MainActivity.config.aposta_odd_max));
        jogos_min.setText(String.valueOf(MainActivity.config.jogos_min));
        jogos_max.setText(String.valueOf(MainActivity.config.jogos_max));
        aposta_min.setText(String.valueOf(MainActivity.config.aposta_min));
        aposta_max.setText(String.valueOf(MainActivity.config.aposta_max));
        odd_min.setText(String.valueOf(MainActivity.config.odd_min));
        odd_max.setText(String.valueOf(MainActivity.config.odd_max));
        rodape1.setText(MainActivity.config.rodape1);
        rodape2.setText(MainActivity.config.rodape2);
        rodape3.setText(MainActivity.config.rodape3);
        // Inverts the stored value: an odd_sub of 20 puts the bar at 80 and the label reads 80%.
        odd_sub.setProgress((int) (100f - MainActivity.config.odd_sub));
        odd_sub_lb.setText("Porcentagem odds ("+odd_sub.getProgress()+"%)");
        // The listener is attached after the initial setProgress, so that call goes through no
        // listener and the label is set by hand just above.
        odd_sub.setOnSeekBarChangeListener(new OddSubSeekBarListener());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        if (item.getItemId() == android.R.id.home) {
            this.finish();
        }
        return super.onOptionsItemSelected(item);
    }
    public void salva(View view) {

        // Starting from the current config's JSON keeps any setting without a field on this
        // screen, and the live config stays untouched until the server accepts the change.
        final Configuracoes conf = new Configuracoes();
        conf.loadObject(MainActivity.config.getJSON());
        // Each field is parsed as it stands: an empty or non-numeric entry, or a decimal in an
        // Integer field such as jogos_min, throws NumberFormatException out of salva before any
        // request is made.
        conf.recompensa_max_10 = Float.parseFloat(recompensa_max_10.getText().toString());
        conf.recompensa_max = Float.parseFloat(recompensa_max.getText().toString());
        conf.aposta_odd_max = Integer.parseInt(aposta_odd_max.getText().toString());
        conf.comissao1 = Float.parseFloat(comissao1.getText().toString());
        conf.comissao2 = Float.parseFloat(comissao2.getText().toString());
        conf.comissao3 = Float.parseFloat(comissao3.getText().toString());
        conf.comissao4 = Float.parseFloat(comissao4.getText().toString());
        conf.comissao5 = Float.parseFloat(comissao5.getText().toString());
        conf.comissao6 = Float.parseFloat(comissao6.getText().toString());
        conf.comissao7 = Float.parseFloat(comissao7.getText().toString());
        conf.comissao8 = Float.parseFloat(comissao8.getText().toString());
        conf.comissao9 = Float.parseFloat(comissao9.getText().toString());
        conf.comissao10 = Float.parseFloat(comissao10.getText().toString());
        conf.jogos_min = Integer.parseInt(jogos_min.getText().toString());
        conf.jogos_max = Integer.parseInt(jogos_max.getText().toString());
        conf.aposta_min = Integer.parseInt(aposta_min.getText().toString());
        conf.aposta_max = Integer.parseInt(aposta_max.getText().toString());
        conf.odd_min = Float.parseFloat(odd_min.getText().toString());
        conf.odd_max = Float.parseFloat(odd_max.getText().toString());
        // Reverses the display inversion: a bar at 80 stores 100 − 80 = 20.
        conf.odd_sub = 100 - odd_sub.getProgress();
        conf.rodape1 = rodape1.getText().toString();
        conf.rodape2 = rodape2.getText().toString();
        conf.rodape3 = rodape3.getText().toString();

        HttpPost request = new HttpPost(Main.getInstance().getUrl()+"apijson/set_config") {
            @Override
            public void onRequestOutput(String response, int responseCode) {
                JSONObject json;
                try {
                    json = new JSONObject(response);
                    // Here "sucesso" is compared as the string "ok"; any other value leaves the
                    // screen open with no message.
                    if(json.getString("sucesso").equals("ok")) {
                        // conf is final so this callback can capture it, and the shared config is
                        // swapped only on success.
                        MainActivity.config = conf;
                        Toast.makeText(Main.getInstance(), "Configurações salvas", Toast.LENGTH_SHORT).show();
                        finish();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(Main.getInstance(), "Erro ao editar: "+e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        };
        request.addField("id_user", String.valueOf(MainActivity.user.id_user));
        request.addField("token", MainActivity.user.token);
        // The whole merged config is sent as a single JSON string, not as one field per setting.
        request.addField("config", conf.getJSON().toString());
        request.send();
    }

    public void cancela(View view) {
        finish();
    }

    /**
     * Keeps the label in step while the bar moves; it reads odd_sub.getProgress(), which equals
     * the i passed in.
     */
    class OddSubSeekBarListener implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
            odd_sub_lb.setText("Porcentagem odds ("+odd_sub.getProgress()+"%)");
        }

        /**
         * Touch start and stop need no handling, because the label already follows each progress
         * change.
         */
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    }

}
