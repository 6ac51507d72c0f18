package com.elravex.bet.appbetx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.elravex.bet.appbetx.classes.Configuracoes;
import com.elravex.bet.appbetx.classes.Usuario;
import com.elravex.bet.appbetx.impressora.ImpressaoActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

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
        // Robolectric keeps the app's classes between tests: start them as a new process would.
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
        acha(pergunta.getWindow().getDecorView(), android.widget.EditText.class).setText(url);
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

    /** The view showing exactly this text. */
    static View comTexto(View v, String texto) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(texto))
            return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View r = comTexto(((ViewGroup) v).getChildAt(i), texto);
            if (r != null)
                return r;
        }
        return null;
    }

    /** Logs in from the main menu, as the user does, and hands the login screen's result back. */
    static void entra(ActivityController<MainActivity> main, String usuario, String senha) {
        while (shadowOf(main.get()).getNextStartedActivityForResult() != null) ;
        menu(main.get(), R.id.action_login);
        ActivityController<LoginActivity> login = segue(main.get(), LoginActivity.class);
        ((TextView) login.get().findViewById(R.id.email)).setText(usuario);
        ((TextView) login.get().findViewById(R.id.password)).setText(senha);
        comTexto(login.get().getWindow().getDecorView(), "Entrar").performClick();
        espera(() -> login.get().isFinishing());
        devolve(login, main);
    }

    /** Opens the drawer and taps one of its items (which must be showing). */
    static void gaveta(MainActivity main, int item) {
        main.drawer.openDrawer(androidx.core.view.GravityCompat.START, false);
        android.view.Menu m = ((com.google.android.material.navigation.NavigationView) main.findViewById(R.id.nav_view)).getMenu();
        org.junit.Assert.assertTrue("item escondido", m.findItem(item).isVisible());
        m.performIdentifierAction(item, 0);
        idle();
    }

    /** A drawer item that asks for a ticket number (Consultar / Validar bilhete): typed, OK, the ticket screen. */
    static ActivityController<VisualizarBilheteActivity> consulta(MainActivity main, int item, String numero) {
        gaveta(main, item);
        Dialog d = esperaDialogo("Digite o número do cupom");
        acha(d.getWindow().getDecorView(), android.widget.EditText.class).setText(numero);
        botao(d, DialogInterface.BUTTON_NEUTRAL);
        return segue(main, VisualizarBilheteActivity.class);
    }
}
