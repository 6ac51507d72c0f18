/*
 * Robolectric tests of the betting screen: searching and filtering games by text and competition,
 * and adding, replacing and removing picks in the ticket drawer. They also cover the ticket's
 * stake, odd and reward limits, the dialog of extra odds, and an admin changing an odd. The static
 * helpers switch tabs, find a game's row and tap its odd buttons. Assertions compare the flattened
 * view text returned by textos, where fields are joined by " | ".
 */
package com.elravex.bet.appbetx;

import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class BilheteTest extends Fluxo {

    /**
     * Switches the ViewPager without animation, waits for idle and returns the text of the page
     * now shown.
     */
    static String aba(MainActivity main, int i) {
        ((ViewPager) main.findViewById(R.id.container)).setCurrentItem(i, false);
        idle();
        return textos(paginaAtual(main));
    }

    /** The game's row as the current tab's list shows it. */
    static View linha(MainActivity main, String jogo) {
        // Rows are built through the adapter with no recycled view, so a game is found even when
        // its row is not on screen.
        ListView l = acha(paginaAtual(main), ListView.class);
        for (int i = 0; i < l.getAdapter().getCount(); i++) {
            View v = l.getAdapter().getView(i, null, l);
            if (textos(v).startsWith(jogo))
                return v;
        }
        // Fails with the game's name when no row starts with it.
        throw new AssertionError(jogo);
    }

    static void aposta(MainActivity main, String jogo, int odd) {
        // odd is the view id of the button to tap, such as R.id.casa, R.id.empate or R.id.fora.
        linha(main, jogo).findViewById(odd).performClick();
        idle();
    }

    static EditText valor(MainActivity main) {
        // The stake field is reached through the main screen's navigationAdapter.
        return main.navigationAdapter.valor;
    }

    @Test
    public void pesquisaPorTextoECompeticao() {
        MainActivity main = abreApp().get();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.action_search, 0);
        idle();
        assertEquals(View.VISIBLE, main.barra_pesquisa.getVisibility());
        main.ed_pesquisar.setText("SAO PAULO");
        idle();
        // SAO PAULO, in capitals and without the accent, still finds São Paulo, so the search
        // ignores case and accents; only that one game remains on tab 0.
        assertEquals("Brasileirão Série A | Casa  Empate  Fora | \nCorinthians X São Paulo | 19:00 | 2.45 | 3.10 | 2.90 | +4 | \n",
                aba(main, 0));
        main.ed_pesquisar.setText("brasileirao");
        // The text is matched against the competition name too: brasileirao finds the Brasileirão
        // Série A games.
        assertTrue(aba(main, 1).contains("Atlético Mineiro") && !aba(main, 1).contains("Barcelona"));
        // The search is cleared first so only the competition filter applies below.
        main.ed_pesquisar.setText("");
        Spinner competicao = main.findViewById(R.id.competicao);
        android.widget.SpinnerAdapter nomes = competicao.getAdapter();
        // The first spinner entry, Todas, stands for all competitions.
        assertEquals("Todas", nomes.getItem(0));
        for (int i = 0; i < nomes.getCount(); i++)
            if (nomes.getItem(i).equals("La Liga"))
                competicao.setSelection(i);
        idle();
        // With La Liga selected, tab 0 has no game and shows the empty message instead of rows.
        assertEquals("Nenhum jogo disponível | ", aba(main, 0));
        assertTrue(aba(main, 1).contains("Barcelona X Atlético de Madrid") && !aba(main, 1).contains("Tottenham"));
        assertTrue(aba(main, 2).contains("Real Betis X Valencia") && !aba(main, 2).contains("Botafogo"));
        main.ed_pesquisar.setText("xyz");
        // A search with no match is reported with a toast.
        esperaToast("Nenhum jogo encontrado");
    }

    @Test
    public void palpitesNoBilhete() {
        MainActivity main = abreApp().get();
        aba(main, 0);
        aposta(main, "Flamengo", R.id.casa);
        // One pick gives 1 game and a total odd of 2.10; with no stake yet, the prize line shows
        // the minimum-stake message.
        assertTrue(gaveta(main), gaveta(main).startsWith("Deslogado | Flamengo x Palmeiras | ") && gaveta(main).contains(
                " 21:30 | Casa | 2.10 | X | Jogos:  | 1 | Taxa:  | 2.10 |  | Prêmio:  | Aposta mínima é 5 reais | "));
        // Tapping the same odd again removes the pick, leaving odd 1.00 and no bet.
        aposta(main, "Flamengo", R.id.casa);
        assertFalse(gaveta(main).contains("Flamengo"));
        assertTrue(gaveta(main).contains("Taxa:  | 1.00 |  | Prêmio:  | Nenhuma aposta"));
        aposta(main, "Flamengo", R.id.casa);
        // Fora on the same game replaces Casa, since the assertion below finds no Casa line.
        aposta(main, "Flamengo", R.id.fora);
        aposta(main, "Corinthians", R.id.empate);
        digita(valor(main), "10");
        // Worked: Fora 3.40 × Empate 3.10 = 10.54, and a stake of 10 gives 10 × 10.54 = 105.40.
        assertTrue(gaveta(main), gaveta(main).contains("Fora | 3.40 | X | ") && !gaveta(main).contains("Casa |")
                && gaveta(main).contains("Jogos:  | 2 | Taxa:  | 10.54 | 10 | Prêmio:  | 105.40 R$"));
        NavigationView n = main.findViewById(R.id.nav_view);
        // Each pick is a header view of the NavigationView, and its btn removes it.
        for (int i = 0; i < n.getHeaderCount(); i++)
            if (textos(n.getHeaderView(i)).startsWith("Flamengo"))
                n.getHeaderView(i).findViewById(R.id.btn).performClick();
        idle();
        // Without Flamengo only Corinthians' 3.10 is left, so 10 × 3.10 = 31.00.
        assertTrue(gaveta(main), !gaveta(main).contains("Flamengo") && gaveta(main).contains("Taxa:  | 3.10 | 10 | Prêmio:  | 31.00 R$"));
    }

    @Test
    public void regrasDoBilhete() throws Exception {
        // The server data is changed so that the reward cap for stakes below 10 is 300.
        servidorCom("\"recompensa_max_10\": 2500", "\"recompensa_max_10\": 300");
        MainActivity main = abreApp().get();
        aba(main, 0);
        aposta(main, "Flamengo", R.id.fora);
        aposta(main, "Manchester City", R.id.empate);
        aba(main, 1);
        aposta(main, "Atlético Mineiro", R.id.fora);
        aposta(main, "Barcelona", R.id.fora);
        // The fourth pick would push the total odd past the cap, so the toast appears and the
        // total stays at 200.00.
        esperaToast("Taxa máxima alcançada");
        assertTrue(gaveta(main).contains("Taxa:  | 200.00 | "));
        // Each pair is a typed stake and the expected prize text: 4 is under the minimum and 201
        // over the maximum. 5 × 200 = 1000 is cut to the lowered cap of 300, 10 × 200 = 2000 fits,
        // and 100 × 200 = 20000 is cut to 6000.
        String[][] casos = {{"4", "Aposta mínima é 5 reais"}, {"201", "Aposta máxima é 200 reais"},
                {"5", "300.00 R$"}, {"10", "2000.00 R$"}, {"100", "6000.00 R$"}, {"123456789", "Aposta máxima é 200 reais"}};
        for (String[] caso : casos) {
            digita(valor(main), caso[0]);
            assertTrue(caso[0] + ": " + gaveta(main), gaveta(main).contains(" | Prêmio:  | " + caso[1] + " | "));
            if (caso[0].equals("5"))
                botao(esperaDialogo("Recompensa máxima alcançada para valores abaixo de 10 reais"), BUTTON_POSITIVE);
            if (caso[0].equals("100")) {
                Dialog aviso = esperaDialogo("Recompensa máxima alcançada");
                // For stakes of 10 and above, the cap dialog leaves out the "abaixo" wording.
                assertFalse(textos(aviso.getWindow().getDecorView()).contains("abaixo"));
                botao(aviso, BUTTON_POSITIVE);
            }
        }
        // The field keeps at most seven digits before the point, so typing 123456789 leaves
        // 1234567.
        assertEquals("1234567", valor(main).getText().toString());
        digita(valor(main), "12.345");
        // Only two decimal digits are kept.
        assertEquals("12.34", valor(main).getText().toString());
        digita(valor(main), ".5");
        // A point with no digit before it is refused, so only the 5 remains.
        assertEquals("5", valor(main).getText().toString());
    }

    @Test
    public void maisOddsPorTipo() {
        MainActivity main = abreApp().get();
        aba(main, 0);
        // The outros button opens a dialog listing the game's markets grouped by type.
        linha(main, "Flamengo").findViewById(R.id.outros).performClick();
        Dialog odds = esperaDialogo("Total de gols");
        String lista = textos(odds.getWindow().getDecorView());
        assertTrue(lista, lista.startsWith("Flamengo x Palmeiras | ") && lista.contains(" 21:30 | Vencedor | \nCasa | 2.10 | \n"));
        assertTrue(lista, lista.contains("Dupla chance | \nCasa ou empate | 1.30 | \n") && lista.contains(
                "Ambas marcam | \nAmbas marcam: sim | 1.85 | \nAmbas marcam: não | 1.90 | \nTotal de gols | \nMais de 2.5 gols | 2.05 | \n"));
        ListView l = acha(odds.getWindow().getDecorView(), ListView.class);
        for (int i = 0; i < l.getCount(); i++)
            if (textos(l.getAdapter().getView(i, null, l)).startsWith("Mais de 2.5"))
                l.performItemClick(null, i, l.getItemIdAtPosition(i));
        idle();
        assertFalse(odds.isShowing());
        assertTrue(gaveta(main), gaveta(main).contains(" 21:30 | Mais de 2.5 gols | 2.05 | X | "));
        // The row's label opens the same dialog for that game.
        linha(main, "Corinthians").findViewById(R.id.label).performClick();
        assertTrue(textos(esperaDialogo("Ambas marcam: sim").getWindow().getDecorView()).startsWith("Corinthians x São Paulo"));
    }

    @Test
    public void cambistaAdminMudaOdd() {
        ActivityController<MainActivity> main = abreApp();
        // As banca, a long click on an odd asks for a new value.
        entra(main, "banca", "banca123");
        aba(main.get(), 0);
        linha(main.get(), "Flamengo").findViewById(R.id.casa).performLongClick();
        Dialog d = esperaDialogo("Digite o valor da cotação desejada em Flamengo x Palmeiras (casa)");
        // Confirming with an empty field is refused with a toast.
        botao(d, BUTTON_NEUTRAL);
        esperaToast("O valor tem que ser maior que zero");
        linha(main.get(), "Flamengo").findViewById(R.id.casa).performLongClick();
        d = esperaDialogo("Digite o valor da cotação desejada");
        acha(d.getWindow().getDecorView(), EditText.class).setText("2.5");
        botao(d, BUTTON_NEUTRAL);
        botao(esperaDialogo("Operação realizada com sucesso."), BUTTON_POSITIVE);
        menu(main.get(), R.id.action_update);
        // The new odd shows only after the games are reloaded from the menu, so the test polls
        // until tab 0 shows 2.50.
        espera(() -> aba(main.get(), 0).contains("Flamengo X Palmeiras | 21:30 | 2.50 | 3.30 | 3.40"));
    }
}
