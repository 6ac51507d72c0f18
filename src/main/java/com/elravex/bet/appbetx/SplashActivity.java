/*
 * Shows a splash screen with the app name and a logo fetched from the configured server URL, and
 * restores the cached user and config JSON into MainActivity's static fields. After a fixed delay
 * it opens MainActivity on its own, but only if nothing was clicked and the URL is valid;
 * otherwise it reveals the entrar button so the user proceeds by hand. When the stored URL is
 * invalid, a dialog asks for one at once, and a valid entry is saved through the Main singleton
 * and the logo is reloaded. The clicks counter is shared by the click handlers and the delayed
 * check.
 */
package com.elravex.bet.appbetx;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.elravex.bet.appbetx.classes.Helper;
import com.elravex.bet.appbetx.classes.Usuario;
import com.elravex.bet.appbetx.helper.Main;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Milliseconds before the automatic forward check runs: 3000 means three seconds after
     * onCreate.
     */
    private static final int delay = 3000;
    private View mContentView;
    /**
     * Counts taps on the content view and the button, plus the URL menu item; any nonzero value
     * when the timer fires keeps the user on this screen.
     */
    private int clicks = 0;
    private ImageView logo;
    private TextView nome;
    private Button entrar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash);

        logo = findViewById(R.id.logo);
        nome = findViewById(R.id.nome);
        entrar = findViewById(R.id.entrar);
        // Stays hidden until the timer finds a reason to stay here, or askURL shows it.
        entrar.setVisibility(View.GONE);

        setTitle(getResources().getString(R.string.app_name));
        nome.setText(getResources().getString(R.string.app_name));

        // Returns null when nothing is cached; otherwise the text must be one JSON object holding
        // both a "user" and a "config" object.
        String cache = Helper.carregaCache(this, MainActivity.arquivoData);

        //setting user
        MainActivity.user = new Usuario();
        if (cache != null) {
            try {
                final JSONObject dados = new JSONObject(cache);
                MainActivity.user.loadObject(dados.getJSONObject("user"));
                // If "user" parses but "config" is missing, the exception leaves the user loaded
                // and config with whatever values it already had.
                MainActivity.config.loadObject(dados.getJSONObject("config"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        mContentView = findViewById(R.id.content);
        mContentView.setOnClickListener(this);
        entrar.setOnClickListener(this);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.show();
        }

        // Must run after the cache load so a cached, non-empty name replaces the app_name set
        // above.
        if (!MainActivity.config.nome_app.isEmpty()) {
            nome.setText(MainActivity.config.nome_app);
        }

        loadLogo();


        Handler handler = new Handler();
        // The URL and clicks are read when the timer fires, so a valid URL saved in the startup
        // dialog within three seconds still forwards automatically, because that dialog does not
        // increment clicks.
        handler.postDelayed(() -> {
            Log.d("splash", "clicks:" + clicks);
            if (clicks == 0 && URLUtil.isValidUrl(Main.getInstance().getUrl())) {
                startActivity(new Intent(SplashActivity.this, MainActivity.class));
                finish();
            } else {
                entrar.setVisibility(View.VISIBLE);
            }
        }, delay);


        // An invalid URL opens the prompt immediately, in parallel with the pending timer.
        if (!URLUtil.isValidUrl(Main.getInstance().getUrl()))
            askURL(Main.getInstance().getUrl());
        else
            Log.d("splash", "url válida," + Main.getInstance().getUrl());



    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_splash, menu);
        return super.onCreateOptionsMenu(menu);
    }

    private void loadLogo() {
        ImageLoader.getInstance().displayImage(Main.getInstance().getUrl() + "home/logo", logo);
    }


    @Override
    public void onClick(View v) {
        // Every click counts, even ones that do not leave, because any click cancels the automatic
        // forward.
        clicks++;
        Log.d("splash", "clicks:" + clicks);
        if (v == entrar) {
            startActivity(new Intent(SplashActivity.this, MainActivity.class));
            finish();
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_url) {
            // Counting this keeps the splash open after the dialog closes, so the user presses
            // entrar instead.
            clicks++;
            askURL(Main.getInstance().getUrl());
        }

        return super.onOptionsItemSelected(item);
    }

    private void askURL(String url) {
        // Shown so the user can continue by hand once a URL has been entered.
        entrar.setVisibility(View.VISIBLE);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Favor Digitar a URL de acesso!");

        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        if (url.isEmpty()) {
            input.setText("http://");
        } else
            input.setText(url);
        // Puts the cursor at the end of the prefilled text.
        input.setSelection(input.getText().toString().length());
        builder.setView(input);

        builder.setPositiveButton("Salvar", (dialog, which) -> {
            String novaUrl = input.getText().toString().trim();
            // On invalid text a warning is shown, and its OK reopens this dialog with the original
            // url, not the rejected text; Cancel just closes without saving.
            if (URLUtil.isValidUrl(novaUrl)) {
                Main.getInstance().setUrl(novaUrl);
                loadLogo();
            } else {
                runOnUiThread(() -> {
                    AlertDialog.Builder alert = new AlertDialog.Builder(SplashActivity.this);
                    alert.setTitle("Aviso");
                    alert.setMessage("A URL digitada é inválida, favor digitar uma URL válida.");
                    alert.setPositiveButton("OK", (dialog2, which2) -> askURL(url));
                    alert.show();
                });
            }
        });
        builder.setNegativeButton("Cancelar", (dialog, which) -> dialog.cancel());

        builder.show();
        // Asks for the soft keyboard so the field can be typed into at once.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        assert imm != null;
        imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
    }

}
