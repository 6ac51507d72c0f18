package com.elravex.bet.appbetx;

import static android.Manifest.permission.BLUETOOTH_CONNECT;
import static android.Manifest.permission.BLUETOOTH_SCAN;
import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.elravex.bet.appbetx.classes.ItemAposta;
import com.elravex.bet.appbetx.classes.Operacao;
import com.elravex.bet.appbetx.impressora.ImpressaoActivity;
import com.elravex.bet.appbetx.impressora.Utils;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ImpressoraTest extends Fluxo {

    static final String SEPARA = "================================";

    static BluetoothDevice dispositivo(String mac, String nome) {
        BluetoothDevice d = ShadowBluetoothDevice.newInstance(mac);
        shadowOf(d).setName(nome);
        return d;
    }

    /** The user grants the Bluetooth permissions; the phone is paired with a printer. */
    static void pareia(boolean permite) {
        if (permite)
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(BLUETOOTH_SCAN, BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Set.of(dispositivo("00:11:22:33:44:55", "Impressora")));
    }

    /**
     * The printer: every byte the app writes to the socket it opens (ImpressaoActivity.mbtSocket), read
     * as it arrives, since the socket's pipe holds only 1 KB. Start it before the print screen opens.
     */
    static CompletableFuture<String> impressora() {
        return CompletableFuture.supplyAsync(() -> {
            try {
                Object s;
                while ((s = ReflectionHelpers.getStaticField(ImpressaoActivity.class, "mbtSocket")) == null)
                    Thread.sleep(5);
                return new String(((ShadowBluetoothSocket) Shadow.extract(s)).getOutputStreamSink().readAllBytes(),
                        StandardCharsets.ISO_8859_1);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    /** Waits for the print screen to close, as Android then destroys it, and takes the paper. */
    static String papel(ActivityController<ImpressaoActivity> i, CompletableFuture<String> impressora) throws Exception {
        espera(() -> i.get().isFinishing());
        i.pause().stop().destroy();
        return impressora.get(10, TimeUnit.SECONDS);
    }

    static void tocaDispositivo(ActivityController<ImpressaoActivity> i, int posicao) {
        ((ListView) i.get().findViewById(R.id.lista)).performItemClick(null, posicao, 0);
    }

    /** One printCustom line: mode reset, size (ESC ! n), alignment (ESC a n), the text without accents. */
    static String linha(int tamanho, int alinha, String texto) {
        return "\u001b!\0\u001b!" + (char) new int[] {0, 8, 0x10, 0x20, 0x30}[tamanho] + "\u001ba" + (char) alinha + texto + "\n";
    }

    static void emOrdem(String papel, String... linhas) {
        int at = 0;
        for (String l : linhas) {
            int i = papel.indexOf(l, at);
            assertTrue("falta " + l.replaceAll("\\p{Cntrl}", "~") + " em " + papel.replaceAll("\\p{Cntrl}", "~"), i >= 0);
            at = i + l.length();
        }
    }

    /** The "Imprimir" button of the ticket screen: the print screen it opens. */
    static ActivityController<ImpressaoActivity> imprime(ActivityController<VisualizarBilheteActivity> v) {
        achaTexto(v.get().getWindow().getDecorView(), "Imprimir").performClick();
        espera(() -> shadowOf(v.get()).peekNextStartedActivity());
        return segue(v.get(), ImpressaoActivity.class);
    }

    static ActivityController<VisualizarBilheteActivity> bilhete1004(MainActivity main) {
        ActivityController<VisualizarBilheteActivity> v = consulta(main, R.id.verif_bilhete, "1004");
        espera(() -> texto(v).contains("Status | Ganhou"));
        return v;
    }

    static Dialog configuracoes(MainActivity main) {
        menu(main, R.id.action_configuracoes);
        return esperaDialogo("As configurações de tamanho se aplicam apenas aos itens do bilhete impresso.");
    }

    @Test
    public void imprimeBilheteEJogos() throws Exception {
        ActivityController<MainActivity> main = abreApp();
        pareia(false);
        ActivityController<VisualizarBilheteActivity> v = bilhete1004(main.get());
        assertTrue(imprime(v).get().isFinishing());
        assertEquals("Precisamos de permissão para acessar o bluetooth", toast());
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(v.get()).getNextStartedActivity().getAction());

        pareia(true);
        ActivityController<ImpressaoActivity> i = imprime(v);
        assertTrue(texto(i), texto(i).contains("Impressora | 00:11:22:33:44:55"));
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, dispositivo("66:77:88:99:AA:BB", "Termica")));
        idle();
        assertTrue(texto(i), texto(i).contains("Termica | 66:77:88:99:AA:BB"));
        i.get().findViewById(R.id.lembrarImpressora).performClick();
        CompletableFuture<String> impressora = impressora();
        tocaDispositivo(i, 1);
        String p = papel(i, impressora);
        assertEquals("Conectado", ((TextView) i.get().findViewById(R.id.status)).getText().toString());
        assertTrue(p.startsWith("\u001b!\0\u001ba\u0001\u001dv0\0\u000f\0<\0"));
        assertEquals(6 + 8 + 15 * 60 + 1, p.indexOf(linha(1, 1, SEPARA)));
        emOrdem(p, linha(4, 1, "Banca Central"), linha(1, 1, "Fone: (11) 4000-1234"), linha(1, 1, SEPARA),
                linha(1, 0, "Data: " + LocalDate.now() + " 10:00:00"), linha(1, 0, "Cliente: Ana"),
                linha(1, 0, "Cambista: cambista"), linha(1, 1, SEPARA), linha(2, 1, "Suas Selecoes"),
                linha(1, 0, "Gremio x Internacional"), linha(1, 0, "Vencedor: Casa"), linha(1, 0, "Taxa: 2.20"),
                linha(1, 0, "Arsenal x Chelsea"), linha(1, 0, "Vencedor: Empate"), linha(1, 0, "Taxa: 3.50"),
                linha(1, 0, "Qtd. Jogos: 2"), linha(1, 0, "Total Apostado: 10.00"), linha(1, 0, "Cotacao total: 7.70"),
                linha(1, 0, "Premio Bruto: 77.00"), linha(1, 0, "Bonificacao Cambista: 7.70"),
                linha(1, 0, "Premio Liquido: 69.30"), linha(1, 1, "Codigo do bilhete"), linha(4, 1, "1004"),
                linha(1, 0, "Premios pagos em ate 48h."), linha(1, 0, "Jogue com responsabilidade.") + "\n\n\n");

        impressora = impressora();
        menu(main.get(), R.id.act_print_jogos);
        i = segue(main.get(), ImpressaoActivity.class);
        assertEquals(View.GONE, i.get().findViewById(R.id.lista).getVisibility());
        p = papel(i, impressora);
        emOrdem(p, linha(4, 1, "Banca Central"), linha(1, 1, "Jogos do dia"),
                linha(1, 1, "Manchester City x Liverpool"), linha(1, 1, "16:30"), linha(1, 1, "Casa | Empate | Fora"),
                linha(1, 1, "1.95 | 3.7 | 3.6"), linha(1, 1, "Corinthians x Sao Paulo"), linha(1, 1, "19:00"),
                linha(1, 1, "Flamengo x Palmeiras"), linha(1, 1, "21:30"), linha(1, 1, "2.1 | 3.3 | 3.4") + "\n\n\n");
    }

    @Test
    public void configuracoesDaImpressora() throws Exception {
        ActivityController<MainActivity> main = abreApp();
        pareia(true);
        Dialog d = configuracoes(main.get());
        View v = d.getWindow().getDecorView();
        int[] chaves = {R.id.imagem, R.id.largura, R.id.altura, R.id.campeonato};
        for (int c : chaves) {
            assertEquals(c == R.id.imagem, ((Switch) v.findViewById(c)).isChecked());
            v.findViewById(c).performClick();
        }
        v.findViewById(R.id.btn_con).performClick();
        assertEquals("Impressora desconectada", toast());
        botao(d, BUTTON_NEUTRAL);
        v = configuracoes(main.get()).getWindow().getDecorView();
        for (int c : chaves)
            assertEquals(c != R.id.imagem, ((Switch) v.findViewById(c)).isChecked());

        ActivityController<ImpressaoActivity> i = imprime(bilhete1004(main.get()));
        i.get().findViewById(R.id.lembrarImpressora).performClick();
        CompletableFuture<String> impressora = impressora();
        tocaDispositivo(i, 0);
        String p = papel(i, impressora);
        assertTrue(p.startsWith(linha(1, 1, SEPARA)));
        emOrdem(p, linha(4, 0, "Brasileirao Serie A"), linha(4, 0, "Gremio x Internacional"),
                linha(4, 0, "Vencedor: Casa"), linha(4, 0, "Taxa: 2.20"), linha(4, 0, "Premier League"));

        d = configuracoes(main.get());
        d.findViewById(R.id.btn_forget).performClick();
        assertEquals("A impressora foi esquecida", toast());
        botao(d, BUTTON_NEUTRAL);
        menu(main.get(), R.id.act_print_jogos);
        i = segue(main.get(), ImpressaoActivity.class);
        assertEquals(View.VISIBLE, i.get().findViewById(R.id.lista).getVisibility());
        assertTrue(texto(i), texto(i).startsWith("Desconectado | Lembrar impressora | Impressora | 00:11:22:33:44:55"));
    }

    @Test
    public void bytesEscPos() throws Exception {
        Bitmap logo = Bitmap.createBitmap(9, 2, Bitmap.Config.ARGB_8888);
        logo.setPixel(0, 0, Color.BLACK);
        logo.setPixel(1, 0, Color.DKGRAY);
        logo.setPixel(2, 0, Color.LTGRAY);
        logo.setPixel(8, 1, Color.BLACK);
        assertArrayEquals(new byte[] {0x1d, 0x76, 0x30, 0, 2, 0, 2, 0, (byte) 0xc0, 0, 0, (byte) 0x80}, Utils.decodeBitmap(logo));

        Context c = RuntimeEnvironment.getApplication();
        pareia(true);
        ImpressaoActivity.setImpressoraMAC(c, "00:11:22:33:44:55");
        ImpressaoActivity.setPRINT_LOGO(c, false);
        ImpressaoActivity.setDobroFonte(c, true, false);
        MainActivity.config.nome_app = "Bolão São João";
        MainActivity.config.rodape1 = "Linha um-n-Linha dois";
        ImpressaoActivity.head = new Operacao();
        ImpressaoActivity.head.loadObject("{id_operacao:77,status:1,valor:20,cotacao:10,premio:200,qtd:1,bonificacao:0,"
                + "nome_cliente:'Conceição',usuario:'joão',dia:'2026-03-02 10:00:00'}");
        ImpressaoActivity.body = ItemAposta.getArray("[{vs:'Grêmio x Avaí',modalidade:'Casa',taxa:10}]");
        CompletableFuture<String> impressora = impressora();
        String p = papel(Robolectric.buildActivity(ImpressaoActivity.class).setup(), impressora);
        emOrdem(p, linha(4, 1, "Bolao Sao Joao"), linha(1, 0, "Cliente: Conceicao"), linha(1, 0, "Cambista: joao"),
                linha(3, 0, "Gremio x Avai"), linha(3, 0, "Vencedor: Casa"), linha(3, 0, "Taxa: 10.00"),
                linha(1, 0, "Premio Liquido: 200.0"), linha(4, 1, "77"), linha(1, 0, "Linha um\nLinha dois"));

        ImpressaoActivity.head.status = 4;
        impressora = impressora();
        assertEquals("", papel(Robolectric.buildActivity(ImpressaoActivity.class).setup(), impressora));
        assertEquals("Não é possivel imprimir pre-bilhetes", toast());
    }
}
