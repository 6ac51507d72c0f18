package com.elravex.bet.appbetx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.core.view.GravityCompat;

import com.elravex.bet.appbetx.HttpRequest.HttpPost;
import com.elravex.bet.appbetx.classes.Configuracoes;
import com.elravex.bet.appbetx.classes.Usuario;
import com.elravex.bet.appbetx.impressora.ImpressaoActivity;

import com.google.android.material.navigation.NavigationView;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubServer;

/**
 * The host's part for the tests and the start command: a fresh process state and stub server per
 * test, the launcher start, and following the intents the app starts as Android would.
 */
public abstract class Fluxo {
    protected StubServer servidor;
    protected String url;

    @Before
    public void novoProcesso() throws Exception {
        servidor = StubServer.start(0);
        url = "http://127.0.0.1:" + servidor.port() + "/";
        zeraProcesso();
    }

    /** Robolectric keeps the app's classes between tests: start them as a new process would. */
    static void zeraProcesso() {
        MainActivity.user = new Usuario();
        MainActivity.config = new Configuracoes();
        MainActivity.apostas.clear();
        MainActivity.arrayJogos.clear();
        MainActivity.jogosVisiveis.clear();
        MainActivity.modalidades = new ArrayList<>();
        MainActivity.tipo_modalidades = new ArrayList<>();
        MainActivity.competicoes = new ArrayList<>();
        MainActivity.operacoes.clear();
        MainActivity.dif_fuso = 0;
        ImpressaoActivity.disconnect();
        // FileProvider caches its folders per authority: each test's app has new ones.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    @After
    public void fimProcesso() {
        servidor.stop();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (the app's requests run on real threads). */
    static <T> T espera(Supplier<T> condicao) {
        for (int i = 0; i < 400; i++) {
            idle();
            T valor = condicao.get();
            if (valor != null && !Boolean.FALSE.equals(valor))
                return valor;
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("a tela não chegou ao estado esperado");
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    static String esperaToast(String trecho) {
        return espera(() -> toast() != null && toast().contains(trecho) ? toast() : null);
    }

    /** The newest dialog on screen whose text holds the given piece. */
    static Dialog esperaDialogo(String trecho) {
        return espera(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d.isShowing() && textos(d.getWindow().getDecorView()).contains(trecho) ? d : null;
        });
    }

    static void botao(Dialog d, int qual) {
        if (d instanceof AlertDialog)
            ((AlertDialog) d).getButton(qual).performClick();
        else
            ((android.app.AlertDialog) d).getButton(qual).performClick();
        idle();
    }

    /** Every text shown under the view, in layout order. */
    static String textos(View v) {
        StringBuilder s = new StringBuilder();
        if (v.getVisibility() != View.VISIBLE)
            return "";
        if (v instanceof TextView)
            s.append(((TextView) v).getText()).append(" | ");
        if (v instanceof ListView) {
            ListAdapter a = ((ListView) v).getAdapter();
            for (int i = 0; a != null && i < a.getCount(); i++)
                s.append(textos(a.getView(i, null, (ViewGroup) v))).append("\n");
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                s.append(textos(((ViewGroup) v).getChildAt(i)));
        }
        return s.toString();
    }

    static <T extends View> T acha(View v, Class<T> tipo) {
        if (tipo.isInstance(v))
            return tipo.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = acha(((ViewGroup) v).getChildAt(i), tipo);
                if (t != null)
                    return t;
            }
        return null;
    }

    /** Opens the screen the activity started last, as the system would. */
    static <A extends Activity> ActivityController<A> segue(Activity de, Class<A> tela) {
        Intent i = shadowOf(de).getNextStartedActivity();
        assertNotNull("nenhuma tela foi aberta", i);
        assertEquals(tela.getName(), i.getComponent().getClassName());
        ActivityController<A> c = Robolectric.buildActivity(tela, i).setup();
        idle();
        return c;
    }

    /** Hands a finished screen's result back to the one that started it for a result. */
    static void devolve(ActivityController<?> filho, ActivityController<?> pai) {
        Activity f = filho.get();
        Intent pedido = shadowOf(pai.get()).getNextStartedActivityForResult().intent;
        shadowOf(pai.get()).receiveResult(pedido, shadowOf(f).getResultCode(), shadowOf(f).getResultIntent());
        filho.pause().stop().destroy();
        idle();
    }

    static void menu(Activity a, int id) {
        Toolbar t = acha(a.getWindow().getDecorView(), Toolbar.class);
        if (t != null)
            t.getMenu().performIdentifierAction(id, 0);
        else
            shadowOf(a).clickMenuItem(id);
        idle();
    }

    /** The launcher start: the splash asks for the URL, the user types it, the app moves on. */
    protected ActivityController<MainActivity> abreApp() {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        Dialog pergunta = esperaDialogo("URL");
        acha(pergunta.getWindow().getDecorView(), EditText.class).setText(url);
        botao(pergunta, DialogInterface.BUTTON_POSITIVE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        ActivityController<MainActivity> main = segue(splash.get(), MainActivity.class);
        esperaToast("jogos disponíveis");
        return main;
    }

    /** Every list of the main screen's tabs, tab by tab as the user flips them. */
    static List<String> abas(MainActivity main) {
        List<String> abas = new ArrayList<>();
        androidx.viewpager.widget.ViewPager pager = main.findViewById(R.id.container);
        for (int i = 0; i < 3; i++) {
            pager.setCurrentItem(i, false);
            idle();
            abas.add(textos(paginaAtual(main)));
        }
        return abas;
    }

    static View paginaAtual(MainActivity main) {
        androidx.viewpager.widget.ViewPager pager = main.findViewById(R.id.container);
        for (androidx.fragment.app.Fragment f : main.getSupportFragmentManager().getFragments())
            if (f.getArguments().getInt("section_number") == pager.getCurrentItem() + 1)
                return f.getView();
        throw new AssertionError("aba sem página");
    }

    // ---- login, a second device, the next start, the drawer, a changed seed

    /** The shown view whose text is exactly the given one. */
    static View achaTexto(View v, String texto) {
        if (v.getVisibility() != View.VISIBLE)
            return null;
        if (v instanceof TextView && texto.contentEquals(((TextView) v).getText()))
            return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View achado = achaTexto(((ViewGroup) v).getChildAt(i), texto);
            if (achado != null)
                return achado;
        }
        return null;
    }

    /** Taps the shown view whose text is exactly the given one (buttons without ids). */
    static void clica(View raiz, String texto) {
        View v = achaTexto(raiz, texto);
        assertNotNull("sem \"" + texto + "\" na tela", v);
        v.performClick();
        idle();
    }

    static void toca(Activity a, String texto) {
        clica(a.getWindow().getDecorView(), texto);
    }

    /** Logs in on the menu's login screen and hands its result back to the main screen. */
    static void entra(ActivityController<MainActivity> main, String usuario, String senha) {
        while (shadowOf(main.get()).getNextStartedActivityForResult() != null) ;
        menu(main.get(), R.id.action_login);
        ActivityController<LoginActivity> login = segue(main.get(), LoginActivity.class);
        ((TextView) login.get().findViewById(R.id.email)).setText(usuario);
        ((TextView) login.get().findViewById(R.id.password)).setText(senha);
        toca(login.get(), "Entrar");
        espera(() -> login.get().isFinishing());
        devolve(login, main);
    }

    /** A call to the server from another device (the app's own HttpPost); its answer. */
    protected String chama(String chamada, String... campos) {
        String[] resposta = {null};
        HttpPost p = new HttpPost(url + "apijson/" + chamada) {
            @Override
            public void onRequestOutput(String saida, int codigo) {
                resposta[0] = saida;
            }
        };
        for (int i = 0; i < campos.length; i += 2)
            p.addField(campos[i], campos[i + 1]);
        p.send();
        return espera(() -> resposta[0]);
    }

    /** The app started again from its launcher in a new process (statics back to their start). */
    static ActivityController<SplashActivity> reinicia() {
        zeraProcesso();
        ShadowToast.reset();
        return Robolectric.buildActivity(SplashActivity.class).setup();
    }

    /** The splash's 3 s, then the main screen with its games. */
    static ActivityController<MainActivity> passa(ActivityController<SplashActivity> splash) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        ActivityController<MainActivity> main = segue(splash.get(), MainActivity.class);
        esperaToast("jogos disponíveis");
        return main;
    }

    /** Every text of the drawer's header: user, balance, the slip's rows and totals. */
    static String gaveta(MainActivity main) {
        NavigationView n = main.findViewById(R.id.nav_view);
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < n.getHeaderCount(); i++)
            s.append(textos(n.getHeaderView(i)));
        return s.toString();
    }

    /** Restarts the stub server from its seed with text replaced (pairs: from, to). */
    protected void servidorCom(String... trocas) throws java.io.IOException {
        String seed = Files.readString(Path.of("stubs/server/seed.json"));
        for (int i = 0; i < trocas.length; i += 2)
            seed = seed.replace(trocas[i], trocas[i + 1]);
        Path arquivo = Files.createTempFile("seed", ".json");
        Files.writeString(arquivo, seed);
        arquivo.toFile().deleteOnExit();
        servidor.stop();
        System.setProperty("stub.seed", arquivo.toString());
        try {
            servidor = StubServer.start(0);
        } finally {
            System.clearProperty("stub.seed");
        }
        url = "http://127.0.0.1:" + servidor.port() + "/";
    }

    /** Taps the list row that shows the given text. */
    static void linha(ListView l, String texto) {
        for (int i = 0; i < l.getAdapter().getCount(); i++) {
            View v = l.getAdapter().getView(i, null, l);
            if (textos(v).contains(texto)) {
                l.performItemClick(v, i, l.getAdapter().getItemId(i));
                idle();
                return;
            }
        }
        throw new AssertionError("sem linha " + texto);
    }

    /** Picks an item of a dialog's list (setItems). */
    static void escolhe(Dialog d, String item) {
        linha(d instanceof AlertDialog ? ((AlertDialog) d).getListView() : ((android.app.AlertDialog) d).getListView(), item);
    }

    /** Logout from the menu, confirmed; the process exit it ends with is stopped. The restart intent. */
    @SuppressWarnings("removal")
    static Intent sai(MainActivity main) {
        menu(main, R.id.action_logout);
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission p) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            botao(esperaDialogo("Deseja realmente sair?"), DialogInterface.BUTTON_POSITIVE);
            throw new AssertionError("o app não saiu");
        } catch (SecurityException saida) {
            assertEquals("exit 0", saida.getMessage());
        } finally {
            System.setSecurityManager(null);
        }
        return shadowOf(main).getNextStartedActivity();
    }

    /** Opens the drawer and taps one of its items (which must be showing). */
    static void gaveta(MainActivity main, int item) {
        main.drawer.openDrawer(GravityCompat.START, false);
        Menu m = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
        assertTrue("item escondido", m.findItem(item).isVisible());
        m.performIdentifierAction(item, 0);
        idle();
    }

    /** A drawer item that asks for a ticket number (Consultar / Validar bilhete): typed, OK, the ticket screen. */
    static ActivityController<VisualizarBilheteActivity> consulta(MainActivity main, int item, String numero) {
        gaveta(main, item);
        Dialog d = esperaDialogo("Digite o número do cupom");
        acha(d.getWindow().getDecorView(), EditText.class).setText(numero);
        botao(d, DialogInterface.BUTTON_NEUTRAL);
        return segue(main, VisualizarBilheteActivity.class);
    }

    static View tela(ActivityController<?> c) {
        return c.get().getWindow().getDecorView();
    }

    static String texto(ActivityController<?> c) {
        return textos(tela(c));
    }

    /** Types the text key by key, as the keyboard does (the field's filters and watchers see each). */
    static void digita(EditText campo, String texto) {
        campo.setText("");
        for (char c : texto.toCharArray())
            campo.getText().append(c);
        idle();
    }
}
