/*
 * Shows one user's details, passed in as a JSON string under the "user" extra, and lets the
 * logged-in user change that user's limit, commission, password and tipo. Every change goes
 * through enviar, which posts a key and value to "apijson/update_user_admin" together with the
 * logged-in MainActivity.user id and token. When the response is HTTP 200 it ends with RESULT_OK;
 * on any other code it alerts and shows the form again. The labels on btn and btn2 are chosen from
 * tipo and from whether id_user equals id_user_admin, and the btn and btn2 handlers apply the same
 * conditions to switch tipo.
 */
package com.elravex.bet.appbetx;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.elravex.bet.appbetx.HttpRequest.HttpDownload;
import com.elravex.bet.appbetx.HttpRequest.HttpPost;
import com.elravex.bet.appbetx.classes.Helper;
import com.elravex.bet.appbetx.classes.Usuario;
import com.elravex.bet.appbetx.helper.Main;

import java.net.HttpURLConnection;

public class UsuarioActivity extends AppCompatActivity {

    /**
     * Reference to this screen for use inside the anonymous listeners and inner classes.
     */
    private UsuarioActivity mActivity;

    /**
     * Name of the local file that DocumentDownload reads into img_doc after a successful download.
     */
    private String tmp = "file_tmp";

    private Usuario user;
    private ImageView img_perfil, img_doc;
    private EditText senha;
    private View form;
    private ProgressBar load;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_usuario);
        setTitle("Ver usuário");

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            Helper.setAppBarColor(getSupportActionBar(), getWindow());
        }

        mActivity = this;

        user = new Usuario();
        // The extra holds JSON text that Usuario.loadObject parses into the fields shown below.
        user.loadObject(getIntent().getStringExtra("user"));

        ((TextView) findViewById(R.id.apelido)).setText(user.nome);
        ((TextView) findViewById(R.id.nome_completo)).setText(user.nome_completo);
        ((TextView) findViewById(R.id.email)).setText(user.email);
        ((TextView) findViewById(R.id.endereco)).setText(user.endereco);
        ((TextView) findViewById(R.id.cpf)).setText(user.cpf);
        ((TextView) findViewById(R.id.telefone)).setText(user.telefone);
        ((TextView) findViewById(R.id.limite)).setText("" + user.divida_max);
        // A negative comissao means the user has no rate of their own, so config.comissao1 is
        // shown instead; rates are fractions shown truncated to whole percent, e.g. 0.155 gives
        // 15.5, shown as "15%".
        if (user.comissao < 0)
            ((TextView) findViewById(R.id.lb_comissao)).setText((int) (MainActivity.config.comissao1 * 100) + "%");
        else
            ((TextView) findViewById(R.id.lb_comissao)).setText((int) (user.comissao * 100) + "%");
        senha = findViewById(R.id.senha);
        img_perfil = findViewById(R.id.perfil);
        img_doc = findViewById(R.id.documento);
        form = findViewById(R.id.login_form);
        load = findViewById(R.id.load);


        // The label mirrors btn(): tipo switches between -2 and 1 when id_user differs from
        // id_user_admin, and between -3 and 2 when they are equal; every other combination hides
        // the button.
        if (user.tipo == -2 && user.id_user != user.id_user_admin)
            ((Button) findViewById(R.id.btn)).setText("ATIVAR CAMBISTA");
        else if (user.tipo == 1 && user.id_user != user.id_user_admin)
            ((Button) findViewById(R.id.btn)).setText("DESATIVAR CAMBISTA");
        else if (user.tipo == -3 && user.id_user == user.id_user_admin) {
            ((Button) findViewById(R.id.btn)).setText("ATIVAR ADM");
        } else if (user.tipo == 2 && user.id_user == user.id_user_admin) {
            ((Button) findViewById(R.id.btn)).setText("DESATIVAR ADM");
        } else
            findViewById(R.id.btn).setVisibility(View.GONE);

        // Shown only when config.opcoes is 2; it mirrors btn2(), which switches tipo between 0 and
        // 1 for users whose id_user differs from id_user_admin.
        if (user.tipo == 0 && user.id_user != user.id_user_admin && MainActivity.config.opcoes == 2)
            ((Button) findViewById(R.id.btn2)).setText("CONVERTER P/ CAMBISTA");
        else if (user.tipo == 1 && user.id_user != user.id_user_admin && MainActivity.config.opcoes == 2)
            ((Button) findViewById(R.id.btn2)).setText("CONVERTER P/ USUÁRIO");
        else findViewById(R.id.btn2).setVisibility(View.GONE);


        // A positive img_perfil is an image id appended to the server path; zero or less uses the
        // bundled drawable.
        if (user.img_perfil > 0)
            ImageLoader.getInstance().displayImage(Main.getInstance().getUrl() + "usuarios/getpic/" + user.img_perfil, img_perfil);
        else
            img_perfil.setImageResource(R.drawable.user);

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow just closes the screen without setting a result.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    public void alterarLimite(View v) {
        AlertDialog.Builder mensagem = new AlertDialog.Builder(this);
        mensagem.setTitle("Alterar limite");
        mensagem.setMessage("Digite o valor");

        LayoutInflater inflater = mActivity.getLayoutInflater();
        View view = inflater.inflate(R.layout.alert_valor, null);
        final EditText input = view.findViewById(R.id.valor);
        // Prefilled with the current limit so the user edits rather than retypes it.
        input.setText("" + user.divida_max);
        mensagem.setView(view);
        mensagem.setNeutralButton("OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        float valor = 0;
                        // A comma counts as the decimal point; text that is no number leaves 0.
                        if (!input.getText().toString().trim().isEmpty())
                            try {
                                valor = Float.valueOf(input.getText().toString().trim().replace(',', '.'));
                            } catch (NumberFormatException e) {
                                valor = 0;
                            }
                        // Zero, a negative value or unparseable text is rejected with an alert,
                        // and nothing is sent.
                        if (valor > 0)
                            enviar("divida_max", "" + valor);
                        else
                            Helper.alert(mActivity, "Aviso", "O valor tem que ser maior que zero");
                    }
                });
        mensagem.show();
    }

    public void alterarComissao(View v) {
        AlertDialog.Builder mensagem = new AlertDialog.Builder(this);
        mensagem.setTitle("Alterar comissão");
        mensagem.setMessage("Digite o valor em porcentagem");

        LayoutInflater inflater = mActivity.getLayoutInflater();
        View view = inflater.inflate(R.layout.alert_valor, null);
        final EditText input = view.findViewById(R.id.valor);
        // Uses the same fallback as the display; a rate of 0.1 is prefilled as "10.0".
        if (user.comissao < 0)
            input.setText("" + MainActivity.config.comissao1 * 100);
        else
            input.setText("" + user.comissao * 100);
        mensagem.setView(view);
        mensagem.setNeutralButton("OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        float valor = 0;
                        if (!input.getText().toString().trim().isEmpty())
                            try {
                                valor = Float.valueOf(input.getText().toString().trim().replace(',', '.'));
                            } catch (NumberFormatException e) {
                                valor = 0;
                            }
                        // The accepted range is open at both ends, and the value is sent as a
                        // fraction: 12.5 is sent as "0.125"; 0 and 100 are refused.
                        if (valor > 0 && valor < 100)
                            enviar("comissao", "" + valor / 100f);
                        else
                            Helper.alert(mActivity, "Aviso", "O valor tem que ser maior que 0% e menor que 100%");
                    }
                });
        mensagem.show();
    }

    public void alterarSenha(View v) {
        // The password field is checked first; the confirmation dialog appears only when it
        // passes.
        if (validacao()) {
            // Confirmação da troca de senha
            AlertDialog.Builder mensagem = new AlertDialog.Builder(this);
            mensagem.setTitle("Tenção");
            mensagem.setMessage("Tem certeza?");
            mensagem.setNeutralButton("OK", new ChangePasswordListener());
            mensagem.show();
        }
    }

    public void btn2(View v) {
        // Uses the same conditions as the btn2 label; if neither matches, tipo is unchanged but is
        // still sent.
        if (user.tipo == 0 && user.id_user != user.id_user_admin)
            user.tipo = 1; //vira cambista
        else if (user.tipo == 1 && user.id_user != user.id_user_admin)
            user.tipo = 0;
        enviar("tipo", "" + user.tipo);
    }

    public void btn(View v) {
        // Applies the transition announced by the btn label, so the tipo sent is the one the label
        // promised.
        if (user.tipo == -2 && user.id_user != user.id_user_admin)
            user.tipo = 1; //ativa
        else if (user.tipo == 1 && user.id_user != user.id_user_admin)
            user.tipo = -2;
        else if (user.tipo == -3 && user.id_user == user.id_user_admin) {//ativa adm
            user.tipo = 2;
        } else if (user.tipo == 2 && user.id_user == user.id_user_admin) {//desativa adm
            user.tipo = -3;
        }
        enviar("tipo", "" + user.tipo);
    }

    private void enviar(String key, String valor) {
        // The form is hidden while the request runs and is restored in the response callback.
        load.setVisibility(View.VISIBLE);
        form.setVisibility(View.GONE);
        HttpPost request = new HttpPost(Main.getInstance().getUrl() + "apijson/update_user_admin") {
            @Override
            public void onRequestOutput(String output, int responseCode) {
                // Only an answered request closes the screen; on an error the form comes back.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    setResult(Activity.RESULT_OK);
                    finish();
                } else
                    Helper.alert(mActivity, "Aviso", "Erro ao salvar, tente novamente");
                // Also runs after success, while the finish call takes effect.
                load.setVisibility(View.GONE);
                form.setVisibility(View.VISIBLE);
            }
        };
        // id_user and token identify the logged-in user making the change; id_user_update
        // identifies the user shown here.
        request.addField("id_user", "" + MainActivity.user.id_user);
        request.addField("id_user_update", "" + user.id_user);
        request.addField("key", key);
        request.addField("valor", valor);
        request.addField("token", MainActivity.user.token);
        request.send();
    }

    private boolean validacao() {
        // Clears any error left from an earlier attempt before checking again.
        senha.setError(null);

        // isSenhaValid returns a message for a bad password or null for a good one; it is called a
        // second time here to get the message.
        if (isSenhaValid(senha.getText().toString()) != null) {
            senha.setError(isSenhaValid(senha.getText().toString()));
            senha.requestFocus();
            return false;
        }
        return true;
    }

    private String isSenhaValid(String pswd) {
        if (pswd.isEmpty())
            return "Não pode ficar em branco";

        // At least six characters are required: "abcde" gets "Senha muito curta", while "abcdef"
        // passes.
        if (pswd.length() < 6)
            return "Senha muito curta";

        return null;
    }

    class ChangePasswordListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // The password is sent as the Helper.md5 value of the typed text rather than as typed.
            enviar("senha", Helper.md5(senha.getText().toString()));
        }
    }

    /**
     * Download whose only effect is in depois: on success it decodes the tmp file and shows it in
     * img_doc; the start and progress hooks do nothing.
     */
    class DocumentDownload extends HttpDownload {
        @Override
        public void antes() {
        }

        @Override
        public void update(int total) {
        }

        @Override
        public void depois(boolean sucess) {
            // On failure, or when the file does not decode, img_doc keeps its current image.
            if (sucess) {
                Bitmap bm = Helper.loadBitmap(mActivity, tmp);
                if (bm != null) img_doc.setImageBitmap(bm);
            }
            Log.w("#DEBUG", "Terminout download doc");
        }
    }
}
