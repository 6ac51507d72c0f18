package com.elravex.bet.appbetx;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.elravex.bet.appbetx.classes.Configuracoes;
import com.elravex.bet.appbetx.classes.Jogo;
import com.elravex.bet.appbetx.classes.Operacao;
import com.elravex.bet.appbetx.classes.Usuario;
import com.elravex.bet.appbetx.helper.Main;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class InicioTest extends Fluxo {

    static EditText campo(Dialog d) {
        return acha(d.getWindow().getDecorView(), EditText.class);
    }

    @Test
    public void urlDoServidorEProximoInicio() {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        Dialog pergunta = esperaDialogo("Favor Digitar a URL");
        assertEquals("http://", campo(pergunta).getText().toString());
        campo(pergunta).setText("127.0.0.1 sem esquema");
        botao(pergunta, BUTTON_POSITIVE);
        botao(esperaDialogo("A URL digitada é inválida"), BUTTON_POSITIVE);
        pergunta = esperaDialogo("Favor Digitar a URL");
        campo(pergunta).setText(url.substring(0, url.length() - 1));
        botao(pergunta, BUTTON_POSITIVE);
        assertEquals(url, Main.getInstance().getUrl());
        ImageView logo = splash.get().findViewById(R.id.logo);
        espera(() -> logo.getDrawable() instanceof BitmapDrawable);
        toca(splash.get(), "Entrar");
        segue(splash.get(), MainActivity.class);
        esperaToast("9 jogos disponíveis");

        splash = reinicia();
        assertEquals("Banca Central", ((TextView) splash.get().findViewById(R.id.nome)).getText().toString());
        menu(splash.get(), R.id.action_url);
        pergunta = esperaDialogo("Favor Digitar a URL");
        assertEquals(url, campo(pergunta).getText().toString());
        botao(pergunta, BUTTON_NEGATIVE);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        toca(splash.get(), "Entrar");
        segue(splash.get(), MainActivity.class);
        esperaToast("9 jogos disponíveis");
    }

    @Test
    public void jogosPorDiaComNomeDoServidor() {
        MainActivity main = abreApp().get();
        assertEquals("9 jogos disponíveis", toast());
        assertEquals("Banca Central", ((Toolbar) main.findViewById(R.id.toolbar)).getTitle().toString());
        List<String> abas = abas(main);
        assertTrue(abas.get(0), abas.get(0).startsWith("Brasileirão Série A | Casa  Empate  Fora | \n"
                + "Corinthians X São Paulo | 19:00 | 2.45 | 3.10 | 2.90 | +4 | \nFlamengo X Palmeiras | 21:30"));
        assertTrue(abas.get(0).contains("Premier League | Casa  Empate  Fora | \nManchester City X Liverpool | 16:30"));
        assertTrue(abas.get(1).contains("Atlético Mineiro X Cruzeiro | 16:00") && abas.get(1).contains("La Liga"));
        assertTrue(abas.get(2).contains("Fluminense X Olimpia | ") && abas.get(2).contains("Botafogo X Vasco"));
        assertFalse(abas.toString(), abas.get(0).contains("Atlético Mineiro") || abas.get(1).contains("Botafogo")
                || String.join("", abas).contains("Grêmio"));
    }

    @Test
    public void versaoNovaPedeAtualizacao() throws Exception {
        servidorCom("\"versao\": 16", "\"versao\": 17", "\"nome_app\": \"Banca Central\"", "\"nome_app\": \"Banca Nova\"",
                "\"c_primary\": \"#4CAF50\"", "\"c_primary\": \"#123456\"");
        MainActivity main = abreApp().get();
        Dialog alerta = esperaDialogo("Atualize seu aplicativo.");
        Toolbar barra = main.findViewById(R.id.toolbar);
        assertEquals("Banca Nova", barra.getTitle().toString());
        assertEquals(Color.parseColor("#123456"), ((ColorDrawable) barra.getBackground()).getColor());
        botao(alerta, BUTTON_POSITIVE);
        Intent site = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals(url, site.getDataString());
        assertTrue(main.isFinishing());
    }

    @Test
    public void sessaoRecusadaSai() {
        ActivityController<MainActivity> main = abreApp();
        entra(main, "banca", "banca123");
        chama("login", "usuario", "banca", "senha", "banca123");
        menu(main.get(), R.id.action_update);
        Dialog aviso = esperaDialogo("Sessão expirada, faça login novamente.");
        chama("getRegras"); // requests run one at a time: the balance asked with the games has answered too
        botao(aviso, BUTTON_POSITIVE);
        assertTrue(gaveta(main.get()).startsWith("Deslogado"));
        assertEquals(android.view.View.GONE, paginaAtual(main.get()).findViewById(R.id.load).getVisibility());
        assertTrue(gaveta(passa(reinicia()).get()).startsWith("Deslogado"));
    }

    @Test
    public void cargaDoJson() {
        Configuracoes c = new Configuracoes();
        c.loadObject("{\"aposta_max\":\"300\",\"aposta_min\":\"\",\"jogos_min\":3,\"odd_sub\":\"0.25\",\"comissao1\":1,"
                + "\"admin\":7,\"nome_app\":null,\"email\":true,\"compartilharImagem\":\"TRUE\",\"desconhecida\":1}");
        assertEquals(300, c.aposta_max);
        assertEquals(0, c.aposta_min);
        assertEquals(3, c.jogos_min);
        assertEquals(0.25f, c.odd_sub, 0);
        assertEquals(1f, c.comissao1, 0);
        assertEquals("-1", c.admin);
        assertEquals("", c.nome_app);
        assertEquals("", c.email);
        assertTrue(c.compartilharImagem);

        Usuario u = new Usuario();
        u.loadObject("{\"id_user\":\"12\",\"id_user_admin\":4,\"saldo\":\"10.5\",\"tipo\":\"2\",\"nome\":\"ana\"}");
        assertEquals("12 4 10.5 Cambista ana", u.id_user + " " + u.id_user_admin + " " + u.saldo + " " + u.getTipo() + " " + u.nome);

        MainActivity.dif_fuso = -3;
        List<Jogo> jogos = Jogo.getArray("[{\"id_jogo\":1,\"data_final\":\"2026-01-01 01:30:00\"},{\"id_jogo\":2,\"tipo\":2.5}]");
        assertEquals(1, jogos.size());
        assertEquals("2025-12-31 22:30:00", jogos.get(0).data_final);
        assertEquals("2025-12-31 22:30:00", jogos.get(0).getJSON().optString("data_final"));
        Operacao op = Operacao.getArray("[{\"dia\":\"2026-03-01 02:00:00\",\"status\":\"3\"}]").get(0);
        assertEquals("2026-02-28 23:00:00 Ganhou 20260228230000", op.dia + " " + op.getStatusString() + " " + op.getTime());
    }
}
