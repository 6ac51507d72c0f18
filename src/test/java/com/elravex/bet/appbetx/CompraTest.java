/*
 * Exercises buying a bet slip end to end: tapping odds on the main tab, typing the stake in the
 * drawer, confirming on ComprasActivity, then the screens after the purchase, ticket lookup and
 * pre-ticket validation. The helpers build on each other. aposta and comprar act on MainActivity,
 * checkout logs in as cambista and presses Confirmar, and compra waits for the checkout screen to
 * finish before following it to BoaSorteActivity. Some tests change server state from outside the
 * app with chama, such as balance or config, and then refresh the app through its update menu
 * item. Ticket ids and amounts come from the server's seeded data.
 */
package com.elravex.bet.appbetx;

import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elravex.bet.appbetx.impressora.ImpressaoActivity;
import com.google.android.material.navigation.NavigationView;
import com.squareup.picasso.PicassoProvider;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CompraTest extends Fluxo {

    /** Taps an odd (R.id.casa / empate / fora) on a row of the HOJE tab. */
    static void aposta(MainActivity main, int linha, int odd) {
        ((ListView) acha(paginaAtual(main), ListView.class)).getChildAt(linha).findViewById(odd).performClick();
        // The tap can post work to the main looper; idling runs it so the slip is updated before
        // the next step.
        idle();
    }

    /** Types the stake in the drawer's totals (its last header) and taps "Comprar". */
    static void comprar(MainActivity main, String valor) {
        NavigationView nv = main.findViewById(R.id.nav_view);
        // The totals view, with the stake field and the buy button, is the drawer's last header,
        // hence index count - 1.
        View total = nv.getHeaderView(nv.getHeaderCount() - 1);
        ((EditText) total.findViewById(R.id.valor)).setText(valor);
        total.findViewById(R.id.btn).performClick();
        idle();
    }

    String tokenAdmin() throws Exception {
        // Logs in as admin through the API to get a fresh token; add_saldo and set_config calls
        // need it.
        return new JSONObject(chama("login", "usuario", "admin", "senha", "admin123")).getString("token");
    }

    /** The cambista's slip: Corinthians (casa 2.45) and Flamengo (fora 3.40), 10 R$, up to "Confirmar". */
    static ActivityController<ComprasActivity> checkout(ActivityController<MainActivity> main) {
        entra(main, "cambista", "cambista123");
        // Rows 1 and 2 give two games, the minimum the app accepts per
        // preBilheteSemLoginERegrasDoComprar.
        aposta(main.get(), 1, R.id.casa);
        aposta(main.get(), 2, R.id.fora);
        comprar(main.get(), "10");
        ActivityController<ComprasActivity> c = segue(main.get(), ComprasActivity.class);
        // The summary must show the stake, the combined odds 2.45 × 3.40 = 8.33 and the prize 10 ×
        // 8.33 = 83.30; the screen text is the failure message.
        assertTrue(texto(c), texto(c).matches("(?s).*10.00 R\\$.*8.33.*83.30 R\\$.*"));
        // Returns right after the tap while the purchase is still in flight, so callers must wait
        // for its outcome.
        c.get().findViewById(R.id.ok).performClick();
        return c;
    }

    ActivityController<BoaSorteActivity> compra(ActivityController<MainActivity> main) {
        ActivityController<ComprasActivity> c = checkout(main);
        // ComprasActivity finishes once the purchase is accepted; only then has it started
        // BoaSorteActivity, which segue needs.
        espera(() -> c.get().isFinishing());
        return segue(c.get(), BoaSorteActivity.class);
    }

    @Test
    public void compraDoCambista() {
        ActivityController<MainActivity> main = abreApp();
        BoaSorteActivity b = compra(main).get();
        assertEquals("Boa sorte!", b.getTitle());
        // 1013 is the id the server gives the first ticket bought in a fresh test; other tests in
        // this file rely on the same number.
        assertEquals("1013", ((TextView) b.findViewById(R.id.id_bilhete)).getText().toString());
        // The balance update arrives asynchronously, so poll for it; after the purchase the
        // drawer's slip is empty again.
        espera(() -> gaveta(main.get()).contains("Saldo: 991.20 R$"));
        assertTrue(gaveta(main.get()).contains("Nenhuma aposta"));
    }

    @Test
    public void preBilheteSemLoginERegrasDoComprar() {
        ActivityController<MainActivity> main = abreApp();
        aposta(main.get(), 1, R.id.casa);
        comprar(main.get(), "10");
        // With one game the buy is refused before any screen opens.
        esperaDialogo("Escolha pelo menos 2 jogos.");
        aposta(main.get(), 2, R.id.fora);
        comprar(main.get(), "3");
        // Stakes below 5 or above 200 are refused, so 3 and 300 each get their own message.
        esperaDialogo("Aposte pelo menos 5 reais");
        comprar(main.get(), "300");
        esperaDialogo("Aposte no máximo 200 reais");
        comprar(main.get(), "10");
        ActivityController<ComprasActivity> c = segue(main.get(), ComprasActivity.class);
        EditText nome = acha(c.get().getWindow().getDecorView(), EditText.class);
        c.get().findViewById(R.id.ok).performClick();
        // Without a login the client's name is required, and an empty field gets an error instead
        // of a request.
        assertEquals("Digite o nome do cliente", nome.getError().toString());
        nome.setText("José");
        c.get().findViewById(R.id.ok).performClick();
        espera(() -> c.get().isFinishing());
        // A purchase without login ends on the pre-ticket screen, not BoaSorteActivity.
        ActivityController<PreBilheteActivity> p = segue(c.get(), PreBilheteActivity.class);
        assertTrue(texto(p), texto(p).contains("1013 | Cliente | José | Valor | 10.00 R$"));
        Bitmap cupom = ((BitmapDrawable) ((ImageView) p.get().findViewById(R.id.cupom)).getDrawable()).getBitmap();
        // The coupon bitmap must be 420 × 500 pixels; the area is compared, so the swapped size
        // 500 × 420 would pass too.
        assertEquals(420 * 500, cupom.getWidth() * cupom.getHeight());
        // The pre-ticket can be looked up by number and shows status Pré-bilhete.
        ActivityController<VisualizarBilheteActivity> v = consulta(main.get(), R.id.verif_bilhete, "1013");
        espera(() -> texto(v).contains("José | Valor | 10.00 R$ | Status | Pré-bilhete"));

        entra(main, "super", "super123");
        // The slip is reused without new taps; the supervisor role is refused at the buy step.
        comprar(main.get(), "10");
        esperaDialogo("Sua conta de Supervisor não pode comprar bilhetes");
    }

    @Test
    public void servidorRecusaBilhete() throws Exception {
        ActivityController<MainActivity> main = abreApp();
        entra(main, "cambista", "cambista123");
        // Polls until the drawer shows the starting balance of 1,000.00.
        espera(() -> gaveta(main.get()).contains("Saldo: 1,000.00 R$"));
        // Admin subtracts 995 from outside the app, leaving 5.00; the app still shows 1,000.00, so
        // it sends the purchase.
        chama("add_saldo", "id_user", "2", "id_user_beneficiado", "5", "valor", "-995", "token", tokenAdmin());
        aposta(main.get(), 1, R.id.casa);
        aposta(main.get(), 2, R.id.fora);
        comprar(main.get(), "10");
        ActivityController<ComprasActivity> c = segue(main.get(), ComprasActivity.class);
        c.get().findViewById(R.id.ok).performClick();
        // The server refuses the purchase at confirm time, and the checkout screen stays open
        // after the dialog is dismissed.
        botao(esperaDialogo("Saldo insuficiente."), BUTTON_POSITIVE);
        assertFalse(c.get().isFinishing());

        menu(main.get(), R.id.action_update);
        // After the update menu refreshes it, the drawer shows 5.00.
        espera(() -> gaveta(main.get()).contains("Saldo: 5.00 R$"));
        comprar(main.get(), "10");
        // Now the app refuses the 10.00 stake itself, and no checkout screen is started.
        esperaDialogo("Saldo insuficiente");
        assertNull(shadowOf(main.get()).getNextStartedActivity());
    }

    @Test
    public void depoisDoBilhete() throws Exception {
        BoaSorteActivity b = compra(abreApp()).get();
        b.findViewById(R.id.btnVer).performClick();
        Intent i = shadowOf(b).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        // Ver opens the ticket's web page under the server URL.
        assertEquals(url + "home/bilhete/1013", i.getDataString());

        b.findViewById(R.id.btnCompartilhar).performClick();
        i = shadowOf(b).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, i.getAction());
        // The chooser wraps the actual send intent in EXTRA_INTENT, and the shared text sits
        // there.
        String texto = ((Intent) i.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(texto, texto.contains("código: 1013\n") && texto.endsWith(url + "home/bilhete/1013"));

        // Android creates the app's declared providers (Picasso's among them) when it starts the process.
        Robolectric.setupContentProvider(PicassoProvider.class, "com.elravex.appx.com.squareup.picasso");
        b.findViewById(R.id.btnCompartilharImagem).performClick();
        i = espera(() -> {
            System.gc(); // a collection may come while the image downloads
            // Advance the main looper 100 ms per try, so delayed callbacks of the download can
            // fire.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return shadowOf(b).getNextStartedActivity();
        });
        Uri png = ((Intent) i.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        // The image is shared through the app's FileProvider as a content URI, not a file path.
        assertEquals("content://com.elravex.appx.provider/bilhetes/bilhete-1013.png", png.toString());
        File f = new File(b.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "bilhete-1013.png");
        // A PNG file starts with a byte followed by the ASCII letters "PNG", so bytes 1 to 3 must
        // read "PNG".
        assertEquals("PNG", new String(Files.readAllBytes(f.toPath()), 1, 3));

        b.findViewById(R.id.btnImprimir).performClick();
        // As with other printing, the print screen starts asynchronously, so poll for it.
        assertEquals(ImpressaoActivity.class.getName(), espera(() -> shadowOf(b).getNextStartedActivity()).getComponent().getClassName());
        assertEquals(1013, ImpressaoActivity.head.id_operacao);
        // Body index 1 is the slip's second game.
        assertEquals("Flamengo x Palmeiras", ImpressaoActivity.body.get(1).vs);
    }

    @Test
    public void consultaBilhete() {
        MainActivity main = abreApp().get();
        // Both a non-digit and a decimal number are refused before any lookup.
        for (String errado : new String[] {"abc", "1.5"}) {
            gaveta(main, R.id.verif_bilhete);
            Dialog d = esperaDialogo("Digite o número do cupom");
            // Text goes in through an input connection, as a keyboard sends it, rather than
            // setText.
            acha(d.getWindow().getDecorView(), EditText.class).onCreateInputConnection(new EditorInfo()).commitText(errado, 1);
            botao(d, BUTTON_NEUTRAL);
            esperaDialogo("Só pode conter números");
        }
        // An unknown number gives "Código inválido." and no ticket screen.
        consulta(main, R.id.verif_bilhete, "999999");
        esperaDialogo("Código inválido.");
        ActivityController<VisualizarBilheteActivity> v = consulta(main, R.id.verif_bilhete, "1004");
        espera(() -> texto(v).contains("1004 | Cliente | Ana | Valor | 10.00 R$ | Status | Ganhou"));
        // The ticket screen lists each game with the chosen side and its odds.
        assertTrue(texto(v), texto(v).matches("(?s).*Grêmio x Internacional.*Casa:  \\| 2.20.*Arsenal x Chelsea.*Empate:  \\| 3.50.*"));
        assertEquals("Bilhete", v.get().getTitle());
        ListView itens = v.get().findViewById(R.id.lista);
        // The list's items are ItemAposta objects; position 1 is the second game.
        assertEquals("Arsenal x Chelsea", ((com.elravex.bet.appbetx.classes.ItemAposta) itens.getItemAtPosition(1)).vs);
    }

    @Test
    public void validaPreBilhete() {
        ActivityController<MainActivity> main = abreApp();
        entra(main, "cambista", "cambista123");
        // Ticket 1012 is a seeded pre-ticket for the counter client, opened through the validate
        // action.
        ActivityController<VisualizarBilheteActivity> v = consulta(main.get(), R.id.action_validar_bilhete, "1012");
        espera(() -> texto(v).contains("Cliente balcão | Valor | 10.00 R$ | Status | Pré-bilhete"));
        assertEquals("Validar pré bilhete", v.get().getTitle());
        // Validar turns it into a real ticket, and BoaSorteActivity shows the same number.
        achaTexto(v.get().getWindow().getDecorView(), "Validar").performClick();
        espera(() -> v.get().isFinishing());
        assertEquals("1012", ((TextView) segue(v.get(), BoaSorteActivity.class).get().findViewById(R.id.id_bilhete)).getText());

        // Validating it again is refused, and the screen now shows the ticket as open.
        ActivityController<VisualizarBilheteActivity> w = consulta(main.get(), R.id.action_validar_bilhete, "1012");
        esperaDialogo("Pré-bilhete inválido ou já validado.");
        assertTrue(texto(w).contains("Status | Aberto"));
    }

    @Test
    public void carregaPreBilhetePorCopia() throws Exception {
        ActivityController<MainActivity> main = abreApp();
        entra(main, "cambista", "cambista123");
        // Sets validarporcopia to 1 in the server config from outside; the app only sees it after
        // the next update.
        JSONObject config = MainActivity.config.getJSON().put("validarporcopia", 1);
        chama("set_config", "id_user", "2", "token", tokenAdmin(), "config", config.toString());
        // Clears earlier toasts, so the wait below matches the toast from this update, not the one
        // from startup.
        ShadowToast.reset();
        menu(main.get(), R.id.action_update);
        esperaToast("jogos disponíveis");

        ActivityController<VisualizarBilheteActivity> v = consulta(main.get(), R.id.action_validar_bilhete, "1012");
        espera(() -> texto(v).contains("Status | Pré-bilhete"));
        TextView botao = v.get().findViewById(R.id.validar);
        // With that flag the button reads "Carregar" instead of Validar.
        assertEquals("Carregar", botao.getText().toString());
        botao.performClick();
        // Loading finishes the screen at once, with no server wait.
        assertTrue(v.get().isFinishing());
        String g = gaveta(main.get());
        // The pre-ticket's games are copied into the slip: 3.40 × 3.60 = 12.24, and 10 × 12.24 =
        // 122.40 prize.
        assertTrue(g, g.matches("(?s).*Flamengo x Palmeiras.*Fora \\| 3.40.*Barcelona x Atlético de Madrid.*Empate \\| 3.60.*"
                + "Taxa:  \\| 12.24 \\| 10.0 \\| Prêmio:  \\| 122.40 R\\$.*"));
        comprar(main.get(), "10.0");
        ActivityController<ComprasActivity> c = segue(main.get(), ComprasActivity.class);
        // The client name from the pre-ticket is carried into the checkout form.
        assertEquals("Cliente balcão", acha(c.get().getWindow().getDecorView(), EditText.class).getText().toString());
    }
}
