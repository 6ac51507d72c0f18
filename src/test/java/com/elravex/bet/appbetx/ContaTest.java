/*
 * Covers account flows in the main screen's menu and drawer: login with its field checks and
 * server answers, forgotten password, sign-up, logout with the restart it triggers, balance
 * refresh, credit purchase, and the share and WhatsApp items. menuDe reads the toolbar menu to see
 * whether login or logout is offered. campo fills a login field and returns it, so tests can read
 * its error afterwards.
 */
package com.elravex.bet.appbetx;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;



import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ContaTest extends Fluxo {

    static Menu menuDe(MainActivity main) {
        return ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
    }

    static TextView campo(LoginActivity login, int id, String texto) {
        TextView t = login.findViewById(id);
        t.setText(texto);
        return t;
    }

    @Test
    public void loginSenhaEsquecidaECadastro() {
        ActivityController<MainActivity> main = abreApp();
        menu(main.get(), R.id.action_login);
        ActivityController<LoginActivity> tela = segue(main.get(), LoginActivity.class);
        LoginActivity login = tela.get();
        // A wrong password gets a toast and leaves the login screen open.
        campo(login, R.id.email, "banca");
        campo(login, R.id.password, "errada");
        toca(login, "Entrar");
        esperaToast("Usuário ou senha incorretos.");
        assertFalse(login.isFinishing());
        toca(login, "Esqueci a senha");
        botao(esperaDialogo("As instruções para trocar a senha de banca foram enviadas para banca@appbetx.test."),
                BUTTON_POSITIVE);
        toca(login, "Cadastrar");
        // Sign-up is started for a result from the login screen.
        assertEquals(CadastroActivity.class.getName(),
                shadowOf(login).getNextStartedActivityForResult().intent.getComponent().getClassName());
        // Only the password changes; the user field keeps "banca".
        campo(login, R.id.password, "banca123");
        toca(login, "Entrar");
        esperaToast("Bem vindo banca");
        assertTrue(login.isFinishing());
        // devolve hands the login result back so the main screen reloads the user.
        devolve(tela, main);
        // banca logs in as a Cambista with 5,000.00.
        espera(() -> gaveta(main.get()).startsWith("Cambista: banca | Saldo: 5,000.00 R$ | "));
        // After login the menu offers logout and no longer offers login.
        assertNotNull(menuDe(main.get()).findItem(R.id.action_logout));
        assertNull(menuDe(main.get()).findItem(R.id.action_login));
        // The login survives a restart that resets the statics, so it is kept outside the static
        // fields.
        assertTrue(gaveta(passa(reinicia()).get()).startsWith("Cambista: banca | "));
    }

    @Test
    public void loginConfereCamposERespostas() {
        MainActivity main = abreApp().get();
        menu(main, R.id.action_login);
        LoginActivity login = segue(main, LoginActivity.class).get();
        TextView usuario = campo(login, R.id.email, "");
        TextView senha = campo(login, R.id.password, "abc");
        toca(login, "Entrar");
        // An empty user is flagged, and the password is not flagged on the same pass.
        assertEquals("Não pode ficar em branco", usuario.getError().toString());
        assertNull(senha.getError());
        usuario.setText("banca");
        toca(login, "Entrar");
        assertNull(usuario.getError());
        // With the user filled in, "abc" is flagged as too short.
        assertEquals("Senha muito curta", senha.getError().toString());
        usuario.setText("");
        toca(login, "Esqueci a senha");
        assertEquals("Não pode ficar em branco", usuario.getError().toString());
        usuario.setText("banca");
        senha.setText("banca123");
        // With the server stopped the request fails, and the app shows a generic retry toast with
        // the form visible again.
        servidor.stop();
        toca(login, "Entrar");
        esperaToast("Ops, tente novamente");
        assertEquals(View.VISIBLE, login.findViewById(R.id.login_form).getVisibility());
        assertFalse(login.isFinishing());
    }

    @Test
    public void logoutReiniciaDeslogado() {
        ActivityController<MainActivity> main = abreApp();
        entra(main, "admin", "admin123");
        espera(() -> gaveta(main.get()).startsWith("Administrador: admin | Jogos:  | "));
        menu(main.get(), R.id.action_logout);
        // Answering no keeps the app running and starts nothing.
        botao(esperaDialogo("Deseja realmente sair?"), BUTTON_NEGATIVE);
        assertNull(shadowOf(main.get()).getNextStartedActivity());
        // sai confirms the logout and catches the exit(0) that follows; the returned intent
        // reopens the splash.
        Intent volta = sai(main.get());
        assertEquals(SplashActivity.class.getName(), volta.getComponent().getClassName());
        // The restart intent clears the task, so no old screen stays beneath the splash.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, volta.getFlags());
        MainActivity nova = passa(reinicia()).get();
        assertTrue(gaveta(nova).startsWith("Deslogado | "));
        assertNotNull(menuDe(nova).findItem(R.id.action_login));
    }

    @Test
    public void saldoNaGavetaEAtualizar() throws Exception {
        ActivityController<MainActivity> main = abreApp();
        entra(main, "cambista", "cambista123");
        espera(() -> gaveta(main.get()).startsWith("Cambista: cambista | Saldo: 1,000.00 R$ | "));
        String token = new JSONObject(chama("login", "usuario", "admin", "senha", "admin123")).getString("token");
        // Admin adds 250.50 from outside the app; the drawer only shows it after the update.
        chama("add_saldo", "id_user", "2", "id_user_beneficiado", "5", "valor", "250.5", "token", token);
        menu(main.get(), R.id.action_update);
        espera(() -> gaveta(main.get()).startsWith("Cambista: cambista | Saldo: 1,250.50 R$ | "));
        gaveta(main.get(), R.id.add_credito);
        // The credit dialog takes a user and an amount: 1,250.50 + 49.50 = 1,300.00.
        android.app.Dialog credito = esperaDialogo("Digite o valor que deseja adicionar.");
        ((TextView) credito.findViewById(R.id.user)).setText("cambista");
        ((TextView) credito.findViewById(R.id.valor)).setText("49.5");
        botao(credito, android.content.DialogInterface.BUTTON_NEUTRAL);
        esperaDialogo("Saldo comprado com sucesso");
        espera(() -> gaveta(main.get()).startsWith("Cambista: cambista | Saldo: 1,300.00 R$ | "));
    }

    @Test
    public void compartilhaEWhatsapp() {
        MainActivity main = abreApp().get();
        gaveta(main, R.id.nav_share);
        Intent envio = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, envio.getAction());
        // The share text names the app and links the server URL.
        assertEquals("AppBetX\ndownload app: " + url, envio.getStringExtra(Intent.EXTRA_TEXT));
        gaveta(main, R.id.nav_send);
        Intent zap = shadowOf(main).getNextStartedActivity();
        assertEquals("com.whatsapp", zap.getPackage());
        assertEquals("5511990000000@s.whatsapp.net", zap.getStringExtra("jid"));
        // With activity checking on, Robolectric throws when no activity resolves an intent, so
        // the WhatsApp intent fails and the app shows its toast.
        shadowOf(main.getApplication()).checkActivities(true);
        gaveta(main, R.id.nav_send);
        esperaToast("Whatsapp não instalado");
    }
}
