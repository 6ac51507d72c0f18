/*
 * Login screen that checks the user and password fields and posts them to the apijson/login
 * endpoint. On a good reply it loads the shared MainActivity.user, calls salva on the main
 * activity and closes itself. The same screen can post the user field to apijson/troca_senha for a
 * password change, and it can open CadastroActivity. Each request hides the form and shows the
 * progress view, and the request's callback swaps them back.
 */
package com.elravex.bet.appbetx;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.elravex.bet.appbetx.HttpRequest.HttpPost;
import com.elravex.bet.appbetx.classes.Helper;
import com.elravex.bet.appbetx.helper.Main;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {
    /**
     * Request code passed to startActivityForResult when CadastroActivity is opened from
     * cadastrar.
     */
    static final int CADASTRO = 3;
    /**
     * Kept so the anonymous HttpPost callbacks can use the activity as the Context for toasts and
     * alerts, since this inside them refers to the request.
     */
    private Activity act;

    private EditText usuario;
    private EditText senha;

    private View login_view;
    private View load_view;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        this.act = this;

        setTitle("Login");

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            Helper.setAppBarColor(getSupportActionBar(), getWindow());
        }

        login_view = findViewById(R.id.login_form);
        load_view = findViewById(R.id.login_progress);

        usuario = findViewById(R.id.email);
        senha = findViewById(R.id.password);

        // Prefills the user field with the name already held in the shared user object.
        usuario.setText(MainActivity.user.nome);

        //se estiver habilitado
        if (MainActivity.config.opcoes == 2) {
            findViewById(R.id.cadastro).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.cadastro).setVisibility(View.GONE);
        }
    }

    /**
     * Checks only the user field, not the password, before posting the password-change request.
     * The callback shows the response body unchanged in an alert.
     */
    public void senha(final View v) {

        if (isEmailValid(usuario.getText().toString()) != null) {
            usuario.setError(isEmailValid(usuario.getText().toString()));
            usuario.requestFocus();
            return;
        }

        // The form stays hidden until the callback runs, which keeps the user from sending the
        // request again while it is pending.
        login_view.setVisibility(View.GONE);
        load_view.setVisibility(View.VISIBLE);

        HttpPost request = new HttpPost(Main.getInstance().getUrl() + "apijson/troca_senha") {
            @Override
            public void onRequestOutput(String response, int responseCode) {
                login_view.setVisibility(View.VISIBLE);
                load_view.setVisibility(View.GONE);

                Helper.alert(act, "Sucesso", response);
            }
        };

        request.addField("usuario", usuario.getText().toString());
        request.addField("id_user_admin", MainActivity.config.admin);

        request.send();

    }

    public void enviar(View v) {
        if (validacao()) {
            login_view.setVisibility(View.GONE);
            load_view.setVisibility(View.VISIBLE);

            HttpPost request = new HttpPost(Main.getInstance().getUrl() + "apijson/login") {
                @Override
                public void onRequestOutput(String response, int responseCode) {
                    login_view.setVisibility(View.VISIBLE);
                    load_view.setVisibility(View.GONE);

                    // resposta com "code" indica erro do servidor
                    try {
                        JSONObject json = new JSONObject(response);
                        if (json.has("code")) {
                            Toast.makeText(act, json.getString("message"), Toast.LENGTH_LONG).show();
                            return;
                        }
                    } catch (JSONException e) {
                        Toast.makeText(act, "Ops, tente novamente", Toast.LENGTH_LONG).show();
                        e.printStackTrace();
                        return;
                    }
                    // Fills the shared user from the raw response, then salva on the main activity
                    // instance stores it before this screen finishes.
                    MainActivity.user.loadObject(response);
                    MainActivity.getmInstanceActivity().salva();

                    finish();

                    // The greeting reads the name just loaded from the response.
                    Toast.makeText(act, "Bem vindo " + MainActivity.user.nome, Toast.LENGTH_LONG).show();

                }
            };

            request.addField("senha", senha.getText().toString());
            request.addField("usuario", usuario.getText().toString());

            request.send();
        }
    }

    public void cadastrar(View v) {
        Intent myIntent = new Intent(this, CadastroActivity.class);
        startActivityForResult(myIntent, CADASTRO);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // The up arrow closes the screen, and the item is still passed on to the superclass.
        if (id == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The user field is checked first and the password only if the user passes, so at most one
     * field gets an error and focus. For example, an empty user with password "ab" marks only the
     * user field.
     */
    private boolean validacao() {
        usuario.setError(null);
        senha.setError(null);
        boolean cancel = false;
        View focusView = null;

        if (isEmailValid(usuario.getText().toString()) != null) {
            usuario.setError(isEmailValid(usuario.getText().toString()));
            focusView = usuario;
            cancel = true;
        } else if (isSenhaValid(senha.getText().toString()) != null) {
            senha.setError(isSenhaValid(senha.getText().toString()));
            focusView = senha;
            cancel = true;
        }

        if (cancel) {
            focusView.requestFocus();
            return false;
        } else {
            return true;
        }
    }

    /**
     * Returns null when valid, otherwise an error message. It checks only for empty text and does
     * no format check.
     */
    private String isEmailValid(String s) {
        String erro = null;

        if (s.isEmpty()) {
            erro = "N\u00e3o pode ficar em branco";
        }

        return erro;
    }

    /**
     * For example, "abc" has length 3 and gets "Senha muito curta", while "abcd" returns null.
     */
    private String isSenhaValid(String s) {
        String erro = null;

        if (s.isEmpty()) {
            erro = "N\u00e3o pode ficar em branco";
        } else if (s.length() < 4) {
            erro = "Senha muito curta";
        }

        return erro;
    }
}
