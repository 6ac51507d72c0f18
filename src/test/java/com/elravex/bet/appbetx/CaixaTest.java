/*
 * Drives the cash report screen through the real UI under Robolectric against the test server, and
 * checks the report arithmetic directly on OperacaoByDia. caixa logs in with Fluxo.entra and opens
 * the screen from the drawer. ultimoDia then opens the last day's operations dialog, and menuDa
 * long-presses one operation in that dialog's list and picks a context-menu item, so tests call
 * them in that order. The expected totals and ticket numbers come from the server's seeded data,
 * so changing that data changes these strings.
 */
package com.elravex.bet.appbetx;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.widget.ListView;
import android.widget.TextView;

import com.elravex.bet.appbetx.classes.Operacao;
import com.elravex.bet.appbetx.classes.OperacaoByDia;
import com.elravex.bet.appbetx.impressora.ImpressaoActivity;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CaixaTest extends Fluxo {

    /**
     * Day-first pattern matching the date fields, so expected text is built from LocalDate values:
     * 2 March 2026 formats as "02/03/2026".
     */
    static final DateTimeFormatter DATA = DateTimeFormatter.ofPattern("dd/MM/yyyy");

    static OperacoesActivity caixa(ActivityController<MainActivity> main, String usuario, String senha) {
        entra(main, usuario, senha);
        gaveta(main.get(), R.id.nav_compras);
        // segue follows the intent the activity started last, so the drawer tap just before must
        // be the one that started OperacoesActivity; the activity comes back already set up with
        // the looper idled.
        return segue(main.get(), OperacoesActivity.class).get();
    }

    /** Taps the last day of the list: its operations in a dialog, with that dialog's list. */
    static ListView ultimoDia(OperacoesActivity o) {
        ListView dias = o.findViewById(R.id.lista);
        // The day list is filled by a request on a real thread, so poll until it has at least one
        // row; with an empty adapter, getCount() - 1 would be -1.
        espera(() -> dias.getAdapter() != null && dias.getAdapter().getCount() > 0);
        dias.performItemClick(null, dias.getAdapter().getCount() - 1, 0);
        // The click opens a dialog; acha returns the first ListView found depth-first in that
        // dialog's window, which holds the day's operations.
        return acha(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
    }

    /** Long press on the operation with that number, then the item chosen in "O que deseja fazer?". */
    static String menuDa(ListView ops, long id, String item) {
        // Row positions and ids differ, so scan for the position whose item id is the operation
        // number; the id must be in the list for the loop to stop.
        int p = 0;
        while (ops.getAdapter().getItemId(p) != id)
            p++;
        // Calls the long-click listener directly with a null view, passing the position and id the
        // list itself would pass.
        ops.getOnItemLongClickListener().onItemLongClick(ops, null, p, id);
        // Waits for the newest showing dialog that contains "Ver", the first option in every menu
        // these tests open, and casts it to the androidx AlertDialog to reach its list.
        ListView menu = ((androidx.appcompat.app.AlertDialog) esperaDialogo("Ver")).getListView();
        // textos gives each row as its label plus " | " and a newline, e.g. "Ver | \nAnular | \n".
        String itens = textos(menu);
        int i = 0;
        // Matching on the label plus " | " picks the exact option rather than another label that
        // only starts with the same word.
        while (!itens.split("\n")[i].startsWith(item + " |"))
            i++;
        menu.performItemClick(null, i, 0);
        idle();
        // Turns the rows into a comma list: "Ver | \nAnular | \n" becomes "Ver, Anular, ", the
        // form the tests compare.
        return itens.replace(" | \n", ", ");
    }

    @Test
    public void caixaDoCambista() {
        OperacoesActivity o = caixa(abreApp(), "cambista", "cambista123");
        assertEquals("Caixa", o.getTitle());
        TextView inicio = o.findViewById(R.id.inicio), fim = o.findViewById(R.id.fim), bruto = o.findViewById(R.id.bruto);
        // The default period runs from this week's Monday to today; with(MONDAY) stays in the same
        // ISO week, so on a Monday both dates are the same.
        LocalDate hoje = LocalDate.now(), segunda = hoje.with(DayOfWeek.MONDAY);
        assertEquals(DATA.format(segunda) + DATA.format(hoje), "" + inicio.getText() + fim.getText());
        achaTexto(o.getWindow().getDecorView(), "<").performClick();
        // "<" moves to the whole previous week, Monday to Sunday: segunda minus 7 days up to
        // segunda minus 1.
        assertEquals(DATA.format(segunda.minusDays(7)) + DATA.format(segunda.minusDays(1)), "" + inicio.getText() + fim.getText());
        achaTexto(o.getWindow().getDecorView(), ">").performClick();
        // ">" moves forward again, which brings the end date back to today.
        assertEquals(DATA.format(hoje), fim.getText().toString());
        inicio.performClick();
        DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based, hence getMonthValue() - 1; start and end are then both
        // today.
        d.updateDate(hoje.getYear(), hoje.getMonthValue() - 1, hoje.getDayOfMonth());
        botao(d, BUTTON_POSITIVE);
        assertEquals(DATA.format(hoje), inicio.getText().toString());
        // Totals arrive asynchronously, so poll. They are consistent: 40.00 - 4.80 - 30.00 - 77.00
        // = -71.80 liquid, and -71.80 + 50.00 - 100.00 = -121.80 to receive.
        espera(() -> textos(o.getWindow().getDecorView()).contains("Apostas | 8 | Total apostado | R$ 40.00 | Comissão | R$ 4.80 | "
                + "Despesas | R$ 30.00 | Prêmios | R$ 77.00 | Líquido | R$ -71.80 | Adiantamentos | R$ 50.00 | "
                + "Pagamentos | R$ 100.00 | A receber | R$ -121.80 | "));

        ListView ops = ultimoDia(o);
        // The day dialog repeats the same totals with the currency after the amount, and none on
        // Adiantamentos and Pagamentos.
        assertTrue(textos(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Apostas | 8 | Total apostado | 40.00 R$ | "
                + "Comissão | 4.80 R$ | Despesas | 30.00 R$ | Prêmios | 77.00 R$ | Líquido | -71.80 R$ | Adiantamentos | 50.00 | "
                + "Pagamentos | 100.00 | A receber | -121.80 R$ | "));
        // The seeded bonus ticket: 10% of its 77.00 prize goes to the cambista, the rest to the client.
        assertTrue(textos(ops).contains("Ana | Ganhou | Cupom:  | 001004 | 10:00 | Aposta:  | 10.00 | Cotação:  | 7.70 | "
                + "Prêmio:  | 77.00 | Comissão:  | 1.20 | Bonificação:  | 7.70 | Líquido:  | 69.30 | "));
        // The cambista's menu has five options and no Anular.
        assertEquals("Ver, Compartilhar link, Compartilhar imagem, Imprimir, Cancelar, ", menuDa(ops, 1002, "Cancelar"));
        botao(esperaDialogo("Tem certeza que deseja cancelar o bilhete 1002?"), BUTTON_POSITIVE);
        esperaDialogo("Cancelado com sucesso.");
        // After the cancel, gross drops from 40.00 to 20.00, so ticket 1002 accounted for 20.00 of
        // the day's stakes.
        espera(() -> bruto.getText().toString().equals("R$ 20.00"));

        // A second cancel of the same ticket is refused, because it is no longer open.
        menuDa(ops, 1002, "Cancelar");
        botao(esperaDialogo("Tem certeza que deseja cancelar o bilhete 1002?"), BUTTON_POSITIVE);
        esperaDialogo("Só bilhetes em aberto podem ser cancelados.");
    }

    @Test
    public void menuDoAdministrador() {
        OperacoesActivity o = caixa(abreApp(), "admin", "admin123");
        ListView ops = ultimoDia(o);
        // The admin sees ten operations on that day.
        assertEquals(10, ops.getAdapter().getCount());
        // For ticket 1003 the admin gets only Ver and Anular, and Anular just shows a not-ready
        // message.
        assertEquals("Ver, Anular, ", menuDa(ops, 1003, "Anular"));
        esperaDialogo("ainda em projeto.");
        menuDa(ops, 1003, "Ver");
        // Ver opens the ticket's web page under the server URL.
        assertEquals(url + "home/bilhete/1003", shadowOf(o).getNextStartedActivity().getDataString());
        // Ticket 1002 gets the cambista's full menu plus Anular.
        assertEquals("Ver, Compartilhar link, Compartilhar imagem, Imprimir, Cancelar, Anular, ", menuDa(ops, 1002, "Imprimir"));
        // Printing starts ImpressaoActivity only after asynchronous work; getNextStartedActivity
        // returns null until then, and espera treats null as not ready yet.
        assertEquals(ImpressaoActivity.class.getName(), espera(() -> shadowOf(o).getNextStartedActivity()).getComponent().getClassName());
        assertEquals(1002, ImpressaoActivity.head.id_operacao);
    }

    @Test
    public void totaisPorStatus() {
        ArrayList<Operacao> ops = new ArrayList<>();
        // Eleven rows, each with value 10 * (i + 1), so every row carries a distinct amount;
        // commission is 1 and prize 100 on every row.
        int[] status = {1, 2, 3, 0, 4, 5, 7, 8, 9, 10, 3};
        for (int i = 0; i < status.length; i++) {
            Operacao o = new Operacao();
            // The last row (i = 10) repeats status 3 but is dated 03/03, the day after the range
            // given to OperacaoByDia.
            o.loadObject("{status:" + status[i] + ",valor:" + 10 * (i + 1) + ",comissao:1,premio:100,dia:'2026-03-0"
                    + (i < 10 ? 2 : 3) + " 00:00:00'}");
            ops.add(o);
        }
        // The day's bounds are yyyyMMddHHmmss longs: 20260302000000 is 02/03/2026 00:00:00.
        OperacaoByDia d = new OperacaoByDia(ops, "02/03/2026", 20260302000000L, 20260303000000L);
        // The totals obey the same formulas as the screen: 60 - 3 - 100 - 100 = -143 liquid, and
        // -143 + 80 - 90 = -153 to receive; 0.001 absorbs float rounding.
        assertArrayEquals(new float[] {10, 60, 3, 100, 100, -143, 80, 90, -153},
                new float[] {d.getQuantidade(), d.getBruto(), d.getComissao(), d.getPremios(), d.getDespesas(),
                        d.getLiquido(), d.getAdiantamentos(), d.getPagamentos(), d.getAReceber()}, 0.001f);
    }
}
