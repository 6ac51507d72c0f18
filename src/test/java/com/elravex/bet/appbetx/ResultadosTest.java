package com.elravex.bet.appbetx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ResultadosTest extends Fluxo {

    ResultadosActivity tela;

    void abre() {
        ActivityController<MainActivity> main = abreApp();
        entra(main, "admin", "admin123");
        ActivityController<AreaAdmActivity> adm = GerenciarTest.gerenciar(main);
        assertTrue(GerenciarTest.visivel(adm, R.id.action_resultados));
        menu(adm.get(), R.id.action_resultados);
        tela = segue(adm.get(), ResultadosActivity.class).get();
        espera(() -> tela.findViewById(R.id.lista).isShown());
    }

    /** The games listed after tapping a filter button (null: the list as it is). */
    String filtro(String botao) {
        if (botao != null)
            clica(tela.getWindow().getDecorView(), botao);
        return textos(tela.findViewById(R.id.lista));
    }

    int linhas() {
        return ((ListView) tela.findViewById(R.id.lista)).getAdapter().getCount();
    }

    void atualiza() {
        ShadowToast.reset();
        menu(tela, R.id.action_update);
        esperaToast("13");
    }

    /** Opens a game's result dialog and types the scores (half time, final) and the winner's position. */
    Dialog resultado(String jogo, String casa1, String fora1, String casa, String fora, int vencedor) {
        linha(tela.findViewById(R.id.lista), jogo);
        Dialog d = esperaDialogo("1º tempo");
        ((EditText) d.findViewById(R.id.casa_1)).setText(casa1);
        ((EditText) d.findViewById(R.id.fora_1)).setText(fora1);
        ((EditText) d.findViewById(R.id.casa)).setText(casa);
        ((EditText) d.findViewById(R.id.fora)).setText(fora);
        ((Spinner) d.findViewById(R.id.vencedor)).setSelection(vencedor);
        ShadowToast.reset();
        d.findViewById(R.id.enviar).performClick();
        idle();
        return d;
    }

    @Test
    public void insereResultado() {
        abre();
        assertEquals("13", toast());
        assertEquals(13, linhas());
        assertTrue(filtro(null).startsWith("Fluminense X Olimpia (T=0 /st=0 /V=-2)"));
        filtro("Sem resultado");
        assertEquals(9, linhas());
        String com = filtro("Com resultado");
        assertEquals(4, linhas());
        assertTrue(com.contains("Grêmio X Internacional (T=2 /st=1 /V=1)"));
        filtro("Todos");
        assertEquals(13, linhas());
        ((EditText) tela.findViewById(R.id.ed_pesquisar)).setText("flamengo");
        assertEquals(1, linhas());
        ((EditText) tela.findViewById(R.id.ed_pesquisar)).setText("20");
        assertEquals(4, linhas());
        ((EditText) tela.findViewById(R.id.ed_pesquisar)).setText("");

        Dialog d = resultado("Flamengo X Palmeiras", "1", "0", "3", "1", 2);
        assertEquals("2 1", ((EditText) d.findViewById(R.id.casa_2)).getText() + " " + ((EditText) d.findViewById(R.id.fora_2)).getText());
        esperaDialogo("Enviado com sucesso!");
        assertTrue(!d.isShowing());
        atualiza();
        assertTrue(filtro("Com resultado").contains("Flamengo X Palmeiras (T=2 /st=1 /V=1)"));
        assertEquals(5, linhas());
        servidor.stop();
        resultado("Flamengo X Palmeiras", "1", "0", "3", "1", 2);
        esperaDialogo("Erro ao enviar");
    }

    @Test
    public void checagensDoResultado() {
        abre();
        Dialog d = resultado("Corinthians X São Paulo", "", "0", "1", "1", 1);
        assertEquals("Preencha todos os campos", toast());
        d.dismiss();
        d = resultado("Corinthians X São Paulo", "0", "0", "1", "1", 0);
        assertEquals("Informe o resultado final", toast());
        d.dismiss();
        String[][] errados = {{"-1", "0", "1", "1", "1"}, {"2", "0", "1", "1", "2"}, {"0", "0", "2", "1", "3"},
                {"0", "0", "2", "1", "1"}, {"0", "0", "1", "2", "2"}};
        for (String[] e : errados) {
            d = resultado("Corinthians X São Paulo", e[0], e[1], e[2], e[3], Integer.parseInt(e[4]));
            assertTrue(d.isShowing());
            assertNull(toast());
            d.dismiss();
        }
        resultado("Manchester City X Liverpool", "", "", "", "", 4);
        esperaDialogo("Enviado com sucesso!");
        resultado("Atlético Mineiro X Cruzeiro", "", "", "", "", 5);
        esperaDialogo("Enviado com sucesso!");
        atualiza();
        String todos = filtro("Todos");
        assertTrue(todos.contains("Corinthians X São Paulo (T=0 /st=0 /V=-2)"));
        assertTrue(todos.contains("Manchester City X Liverpool (T=0 /st=11 /V=-1)"));
        assertTrue(todos.contains("Atlético Mineiro X Cruzeiro (T=0 /st=3 /V=-1)"));
        filtro("Sem resultado");
        assertEquals(7, linhas());
        filtro("Com resultado");
        assertEquals(4, linhas());
        filtro("Todos");
        servidor.stop();
        resultado("Corinthians X São Paulo", "", "", "", "", 4);
        esperaDialogo("Erro ao enviar");
    }
}
