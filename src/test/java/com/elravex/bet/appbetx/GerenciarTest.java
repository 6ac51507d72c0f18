/*
 * Robolectric tests drive the management area from start to finish: an admin or manager logs in,
 * opens the area from the drawer and acts on user rows through chained dialogs, while assertions
 * read each screen as one text. The static helpers form the path every test follows: gerenciar
 * opens the screen, lista waits for a load to end, opcao taps a row and picks an option, valor
 * answers the value dialog, and cadastro and enviado open and close a user's record. Because the
 * list reloads after each change, lista or a polling espera comes before reading it. The names and
 * amounts matched are the data the tests' server holds at start.
 */
package com.elravex.bet.appbetx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import android.app.Dialog;
import android.content.DialogInterface;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;

import com.google.android.material.navigation.NavigationView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GerenciarTest extends Fluxo {

    /**
     * Fails early if the drawer hides the management item. The returned controller has already
     * finished its first list load.
     */
    static ActivityController<AreaAdmActivity> gerenciar(ActivityController<MainActivity> main) {
        Menu gaveta = ((NavigationView) main.get().findViewById(R.id.nav_view)).getMenu();
        assertTrue(gaveta.findItem(R.id.nav_manage).isVisible());
        gaveta.performIdentifierAction(R.id.nav_manage, 0);
        ActivityController<AreaAdmActivity> adm = segue(main.get(), AreaAdmActivity.class);
        lista(adm);
        return adm;
    }

    /** The list after its (re)load. */
    static String lista(ActivityController<AreaAdmActivity> adm) {
        // Either view becoming visible marks the end of a load: the list when rows came back, msg
        // when there are none. The text read is the whole window's, with views joined by " | ", as
        // the assertions show.
        View l = adm.get().findViewById(R.id.lista), msg = adm.get().findViewById(R.id.msg);
        espera(() -> l.getVisibility() == View.VISIBLE || msg.getVisibility() == View.VISIBLE);
        return textos(adm.get().getWindow().getDecorView());
    }

    /**
     * A null valor is for options that open another screen, such as Caixa or Cadastro, instead of
     * asking for an amount.
     */
    static void opcao(ActivityController<AreaAdmActivity> adm, String usuario, String opcao, String valor) {
        lista(adm);
        linha(adm.get().findViewById(R.id.lista), usuario);
        escolhe(esperaDialogo("O que deseja fazer"), opcao);
        if (valor != null)
            valor("Digite o valor", valor);
    }

    /** Types the value into the newest dialog holding the text and taps OK. */
    static void valor(String texto, String valor) {
        Dialog d = esperaDialogo(texto);
        ((EditText) d.findViewById(R.id.valor)).setText(valor);
        // The neutral button acts as the dialog's OK here.
        botao(d, DialogInterface.BUTTON_NEUTRAL);
    }

    /** Whether the screen's menu (its action bar) shows the item. */
    static boolean visivel(ActivityController<?> c, int item) {
        // Finds the Toolbar by type in the window rather than by id. An item id absent from its
        // menu makes findItem return null, so the call throws.
        return acha(c.get().getWindow().getDecorView(), Toolbar.class).getMenu().findItem(item).isVisible();
    }

    @Test
    public void gerenciarCambistasSupervisoresAdministradores() {
        ActivityController<MainActivity> main = abreApp();
        entra(main, "admin", "admin123");
        ActivityController<AreaAdmActivity> adm = gerenciar(main);
        String t = lista(adm);
        assertTrue(t, t.startsWith("Cambistas"));
        assertTrue(t, t.contains("banca | Cambista | Saldo:  | 5,000.00 | Líquido:  | -40.20 | Supervisor:  | super"));
        assertTrue(t, t.contains("cambista | Cambista | Saldo:  | 1,000.00 | Líquido:  | -49.80"));
        // Summary: 2 users, none positive, and both negative, since -40.20 + -49.80 = -90.00.
        assertTrue(t, t.contains("Total | 2 | Positivos | 0 | 0.00 R$ | Negativos | 2 | -90.00 R$ | Zerados | 0 | Líquido | -90.00 R$"));

        opcao(adm, "cambista", "Adicionar Saldo", "50");
        // Waiting for the toast lets the next lista read the reloaded list, so a plain assert is
        // enough: 1,000.00 + 50 = 1,050.00.
        esperaToast("Operação realizada com sucesso");
        assertTrue(lista(adm).contains("cambista | Cambista | Saldo:  | 1,050.00"));
        opcao(adm, "cambista", "Remover Saldo", "30");
        // No toast is awaited here, so the check polls until the reload shows 1,050.00 - 30 =
        // 1,020.00.
        espera(() -> lista(adm).contains("cambista | Cambista | Saldo:  | 1,020.00"));
        opcao(adm, "cambista", "Adiantamento", "10");
        opcao(adm, "cambista", "Pagamento", "20");
        opcao(adm, "cambista", "Despesa", "40");
        // The three entries leave the cambista's líquido 40 lower, from -49.80 to -89.80. The
        // total moves by the same 40, from -90.00 to -130.00.
        espera(() -> lista(adm).contains("Líquido:  | -89.80"));
        assertTrue(lista(adm).contains("Negativos | 2 | -130.00 R$ | Zerados | 0 | Líquido | -130.00 R$"));

        opcao(adm, "cambista", "Caixa", null);
        ActivityController<OperacoesActivity> caixa = segue(adm.get(), OperacoesActivity.class);
        // The cash screen loads on its own, so the other totals are read only once despesas show.
        espera(() -> texto(caixa).contains("Despesas | R$ 70.00"));
        assertTrue(texto(caixa).contains("Adiantamentos | R$ 60.00 | Pagamentos | R$ 120.00"));
        devolve(caixa, adm);
        opcao(adm, "cambista", "Cadastro", null);
        assertTrue(texto(segue(adm.get(), UsuarioActivity.class)).contains("Apelido | cambista | Nome | Carlos Cambista"));

        menu(adm.get(), R.id.action_gerentes);
        t = lista(adm);
        // The supervisors list holds no cambista rows.
        assertTrue(t, t.startsWith("Supervisores") && t.contains("super | Supervisor | Saldo:  | 2,000.00") && !t.contains("banca"));
        assertTrue(visivel(adm, R.id.action_adms));
        menu(adm.get(), R.id.action_adms);
        t = lista(adm);
        // Administrators get no Total summary block.
        assertTrue(t, t.startsWith("Administradores | admin | Administrador") && !t.contains("Total"));
        opcao(adm, "admin", "Saldo", "25");
        esperaToast("Operação realizada com sucesso");
        // The admin's own balance now heads the list.
        espera(() -> lista(adm).startsWith("Saldo: 25.00 R$"));

        menu(adm.get(), R.id.action_deposito);
        // Deposit is refused for the administrator role, while depositoSaqueDoGerente shows it
        // working for a manager.
        assertEquals("Administrador bloqueado", toast());

        ActivityController<UsuarioActivity> u = cadastro(adm, "admin");
        // Stopping the server makes the save fail, so the error dialog must appear and the record
        // screen must stay open.
        servidor.stop();
        clica(tela(u), "Alterar");
        valor("Alterar limite", "10");
        esperaDialogo("Erro ao salvar");
        assertFalse(u.get().isFinishing());
    }

    @Test
    public void depositoSaqueDoGerente() {
        ActivityController<MainActivity> main = abreApp();
        entra(main, "gerente", "gerente123");
        ActivityController<AreaAdmActivity> adm = gerenciar(main);
        // A manager sees none of the admin-only actions.
        assertTrue(!visivel(adm, R.id.action_adms) && !visivel(adm, R.id.action_gerentes) && !visivel(adm, R.id.action_resultados));
        menu(adm.get(), R.id.action_deposito);
        // The comma decimal is read as 100.50. The saque of 30 then leaves 70.50.
        valor("deposito", "100,50");
        espera(() -> lista(adm).startsWith("Saldo: 100.50 R$"));
        menu(adm.get(), R.id.action_saque);
        valor("saque", "30");
        espera(() -> lista(adm).startsWith("Saldo: 70.50 R$"));
    }

    static ActivityController<UsuarioActivity> cadastro(ActivityController<AreaAdmActivity> adm, String usuario) {
        opcao(adm, usuario, "Cadastro", null);
        return segue(adm.get(), UsuarioActivity.class);
    }

    /** The record's change is sent, the screen closes and the list reloads. */
    static String enviado(ActivityController<UsuarioActivity> u, ActivityController<AreaAdmActivity> adm) {
        // The record screen finishing is the sign that its change was accepted; lista then waits
        // for the list to reload.
        espera(() -> u.get().isFinishing());
        devolve(u, adm);
        return lista(adm);
    }

    @Test
    public void registroDoUsuario() {
        ActivityController<MainActivity> main = abreApp();
        entra(main, "admin", "admin123");
        ActivityController<AreaAdmActivity> adm = gerenciar(main);
        ActivityController<UsuarioActivity> u = cadastro(adm, "cambista");
        assertTrue(texto(u).contains("Limite | 1500 | Alterar | Comissão | 12% |"));
        clica(tela(u), "Alterar");
        valor("Alterar limite", "0");
        // Both 0 and a lone "." count as not above zero. The first error dialog is dismissed
        // before the next tap on the screen.
        esperaDialogo("O valor tem que ser maior que zero").dismiss();
        clica(tela(u), "Alterar");
        valor("Alterar limite", ".");
        esperaDialogo("O valor tem que ser maior que zero");
        clica(tela(u), "Alterar");
        valor("Alterar limite", "2500");
        enviado(u, adm);
        ActivityController<UsuarioActivity> u2 = cadastro(adm, "cambista");
        assertTrue(texto(u2).contains("Limite | 2500 |"));
        // The first "Alterar" on the screen belongs to the limit, so the click is scoped to the
        // commission row, the parent of its label.
        clica((View) u2.get().findViewById(R.id.lb_comissao).getParent(), "Alterar");
        valor("Alterar comissão", "150");
        // 150 is rejected as not below 100%; 15 is then accepted.
        esperaDialogo("menor que 100%");
        clica((View) u2.get().findViewById(R.id.lb_comissao).getParent(), "Alterar");
        valor("Alterar comissão", "15");
        enviado(u2, adm);
        ActivityController<UsuarioActivity> u3 = cadastro(adm, "cambista");
        assertTrue(texto(u3).contains("Comissão | 15% |"));
        EditText senha = u3.get().findViewById(R.id.senha);
        senha.setText("abc");
        clica(tela(u3), "Alterar senha");
        // A short password is reported on the field itself, before any confirmation dialog.
        assertEquals("Senha muito curta", senha.getError().toString());
        senha.setText("nova123");
        clica(tela(u3), "Alterar senha");
        botao(esperaDialogo("Tem certeza?"), DialogInterface.BUTTON_NEUTRAL);
        enviado(u3, adm);

        menu(adm.get(), R.id.action_gerentes);
        ActivityController<UsuarioActivity> sup = cadastro(adm, "super");
        clica(tela(sup), "DESATIVAR CAMBISTA");
        enviado(sup, adm);
        // Deactivating the only supervisor empties the list, so msg shows instead.
        assertTrue(adm.get().findViewById(R.id.msg).isShown());
        menu(adm.get(), R.id.action_adms);
        ActivityController<UsuarioActivity> eu = cadastro(adm, "admin");
        clica(tela(eu), "CONVERTER P/ CAMBISTA");
        enviado(eu, adm);
        assertTrue(adm.get().findViewById(R.id.msg).isShown());
        menu(adm.get(), R.id.action_gerentes);
        // After conversion, the former admin is listed among supervisors.
        assertTrue(lista(adm).contains("admin | Supervisor"));

        sai(main.get());
        // The new password must work for a fresh login after a restart.
        ActivityController<MainActivity> outra = passa(reinicia());
        entra(outra, "cambista", "nova123");
        assertEquals("Bem vindo cambista", toast());
    }

    @Test
    public void configuracoesDoServidor() {
        ActivityController<MainActivity> main = abreApp();
        entra(main, "admin", "admin123");
        ActivityController<AreaAdmActivity> adm = gerenciar(main);
        menu(adm.get(), R.id.action_config);
        ActivityController<ConfiguracoesActivity> cfg = segue(adm.get(), ConfiguracoesActivity.class);
        assertTrue(texto(cfg).contains("Aposta mínima (R$) | 5 | Aposta máxima (R$) | 200 |"));
        assertTrue(texto(cfg).contains("Rodapé 3 | Jogue com responsabilidade. | Porcentagem odds (100%)"));
        ((EditText) cfg.get().findViewById(R.id.aposta_min)).setText("7");
        clica(tela(cfg), "Salvar");
        esperaToast("Configurações salvas");
        // Saving closes the settings screen; home then leaves the management screen.
        espera(() -> cfg.get().isFinishing());
        menu(adm.get(), android.R.id.home);

        // Clears earlier toasts so the wait below matches only the update's message.
        ShadowToast.reset();
        menu(main.get(), R.id.action_update);
        esperaToast("jogos disponíveis");
        ListView jogos = paginaAtual(main.get()).findViewById(R.id.lista);
        // Picking the home odd of the second game puts a bet on the slip in the drawer, whose text
        // carries the new minimum.
        jogos.getAdapter().getView(1, null, jogos).findViewById(R.id.casa).performClick();
        main.get().drawer.openDrawer(GravityCompat.START, false);
        idle();
        assertTrue(textos(main.get().findViewById(R.id.nav_view)).contains("Aposta mínima é 7 reais"));
    }
}
