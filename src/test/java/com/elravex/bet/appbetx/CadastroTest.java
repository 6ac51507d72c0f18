/*
 * Robolectric tests of registering a new cambista from the admin area. They cover the masks on
 * CPF, phone and birth date, picking a supervisor in a searchable dialog, and taking a profile
 * photo from the gallery and a document photo from the camera, each passed through the crop
 * screen. They also fix the order in which the form reports its errors. The helpers open the
 * register screen, type into fields, answer the gallery and camera intents through Robolectric
 * shadows, and tap buttons on the crop screen. After a successful registration, the new user
 * appears in the admin list under the chosen or logged-in supervisor.
 */
package com.elravex.bet.appbetx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;

import java.io.InputStream;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CadastroTest extends Fluxo {

    /**
     * Opens the register screen from the admin menu and returns the controller of the activity it
     * started.
     */
    static ActivityController<CadastroActivity> cadastrar(ActivityController<AreaAdmActivity> adm) {
        menu(adm.get(), R.id.action_cadastrar);
        return segue(adm.get(), CadastroActivity.class);
    }

    static void digita(Activity a, int campo, String texto) {
        digita((EditText) a.findViewById(campo), texto);
    }

    static String campo(Activity a, int campo) {
        return ((EditText) a.findViewById(campo)).getText().toString();
    }

    static void supervisor(Activity a, String busca, String nome) {
        Spinner s = a.findViewById(R.id.spnSupervisor);
        // The test waits until the spinner holds more than its first entry before opening it.
        espera(() -> s.getAdapter().getCount() > 1);
        s.performClick();
        Dialog d = esperaDialogo("Supervisor");
        // The dialog's text box filters the list, and the row starting with the name followed by "
        // |" is picked.
        acha(d.getWindow().getDecorView(), EditText.class).setText(busca);
        linha(acha(d.getWindow().getDecorView(), ListView.class), nome + " |");
    }

    /** The screen the app started last, handed to the test as the system would (chooser, camera). */
    static Intent pedido(Activity a) {
        shadowOf(a).getNextStartedActivity();
        // The intent is taken from the started-for-result records, so receiveResult can later
        // match it to its request.
        return shadowOf(a).getNextStartedActivityForResult().intent;
    }

    static String dimensoes(ImageView v) {
        // Null when the view holds no bitmap, which lets tests poll until the image arrives.
        return v.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) v.getDrawable()).getBitmap().getWidth() + "x"
                + ((BitmapDrawable) v.getDrawable()).getBitmap().getHeight() : null;
    }

    /** The crop screen the app opened, its buttons tapped, its result handed back. */
    static void recorta(ActivityController<CadastroActivity> cad, String... botoes) {
        ActivityController<EditImageActivity> recorte = segue(cad.get(), EditImageActivity.class);
        for (String b : botoes)
            clica(recorte.get().getWindow().getDecorView(), b);
        devolve(recorte, cad);
    }

    /** A 300x200 picture: Robolectric's LEGACY MediaStore.Images.Media.getBitmap makes its bitmap from these hints. */
    static Uri foto(Uri uri) {
        // Robolectric builds the loaded bitmap from these hints, so this URI always yields a
        // 300x200 picture.
        ShadowBitmapFactory.provideWidthAndHeightHints(uri, 300, 200);
        return uri;
    }

    @Test
    public void cadastraCambistaComFotos() throws Exception {
        ActivityController<MainActivity> main = abreApp();
        entra(main, "admin", "admin123");
        ActivityController<AreaAdmActivity> adm = GerenciarTest.gerenciar(main);
        ActivityController<CadastroActivity> cad = cadastrar(adm);
        CadastroActivity c = cad.get();
        supervisor(c, "Super", "super");
        digita(c, R.id.usuario, "novato");
        digita(c, R.id.password, "segredo1");
        digita(c, R.id.nome_completo, "Nilo Novato");
        digita(c, R.id.email, "nilo@appbetx.test");
        digita(c, R.id.endereco, "Rua Nova, 10");
        // Twelve digits are typed, but the CPF mask has eleven slots, so the last digit is
        // dropped.
        digita(c, R.id.cpf, "123456789012");
        digita(c, R.id.telefone, "11987654321");
        digita(c, R.id.nascimento, "01022000");
        assertEquals("123.456.789-01", campo(c, R.id.cpf));
        assertEquals("(11) 9 8765-4321", campo(c, R.id.telefone));
        assertEquals("01/02/2000", campo(c, R.id.nascimento));

        c.findViewById(R.id.perfil).performClick();
        esperaDialogo("Galeria").findViewById(R.id.imageView20).performClick();
        Intent escolha = pedido(c);
        // The gallery is opened through a chooser whose wrapped intent is a GET_CONTENT request.
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) escolha.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        shadowOf(c).receiveResult(escolha, Activity.RESULT_OK, new Intent().setData(foto(Uri.parse("content://media/external/images/media/7"))));
        recorta(cad, "Salvar");
        // The 300x200 picture saved without turning comes back as a 200x200 square.
        assertEquals("200x200", dimensoes(c.findViewById(R.id.perfil)));

        // A camera app; Pictures/ under the external storage as on a device (FileProvider's external-path).
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.android.camera";
        camera.activityInfo.name = "Camera";
        shadowOf(c.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        c.findViewById(R.id.documento).performClick();
        esperaDialogo("Câmera").findViewById(R.id.imageView21).performClick();
        // Without the permission, the tap leads to a permission request; the started intent is
        // drained so the next pedido reads the retry.
        pedido(c);
        assertEquals(Manifest.permission.CAMERA, shadowOf(c).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(c.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        c.findViewById(R.id.documento).performClick();
        esperaDialogo("Câmera").findViewById(R.id.imageView21).performClick();
        Intent captura = pedido(c);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, captura.getAction());
        // The app passes an output URI in EXTRA_OUTPUT, so that URI gets the 300x200 hints.
        foto(captura.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        shadowOf(c).receiveResult(captura, Activity.RESULT_OK, null);
        recorta(cad, "Girar", "Salvar");
        // After Girar, the 300x200 picture is saved as 200 wide and 300 high.
        assertEquals("200x300", dimensoes(c.findViewById(R.id.documento)));

        clica(c.getWindow().getDecorView(), "Cadastrar");
        esperaToast("Cadastrado concluído com sucesso!");
        // The screen closes itself after the success toast.
        espera(() -> c.isFinishing());
        devolve(cad, adm);
        // A new cambista starts with zero balance and zero net value.
        assertTrue(GerenciarTest.lista(adm).contains("novato | Cambista | Saldo:  | 0.00 | Líquido:  | 0.00 | Supervisor:  | super"));
        GerenciarTest.opcao(adm, "novato", "Cadastro", null);
        ImageView perfil = segue(adm.get(), UsuarioActivity.class).get().findViewById(R.id.perfil);
        // The square crop is served back; the 96dp view gets it at half size.
        espera(() -> "100x100".equals(dimensoes(perfil)));
        try (InputStream servida = new URL(url + "usuarios/getpic/1").openStream()) {
            // The picture served for the user is still 200 pixels high, the full crop.
            assertEquals(200, BitmapFactory.decodeStream(servida).getHeight());
        }
    }

    /**
     * tenta reports the first field, in this order, that shows an error.
     */
    static final int[] CAMPOS = {R.id.usuario, R.id.password, R.id.nome_completo, R.id.email, R.id.endereco, R.id.cpf,
            R.id.nascimento, R.id.telefone};

    /** Taps Cadastrar: the first field showing an error, or the toast. */
    static String tenta(CadastroActivity c) {
        // Clears earlier toasts so a toast from a previous attempt is not returned.
        ShadowToast.reset();
        clica(c.getWindow().getDecorView(), "Cadastrar");
        for (int id : CAMPOS)
            if (((EditText) c.findViewById(id)).getError() != null)
                return c.getResources().getResourceEntryName(id) + ": " + ((EditText) c.findViewById(id)).getError();
        // With no field error, the outcome is reported as a toast, which is awaited.
        return espera(() -> toast());
    }

    @Test
    public void checagensDoCadastroEmOrdem() {
        ActivityController<MainActivity> main = abreApp();
        entra(main, "admin", "admin123");
        CadastroActivity c = cadastrar(GerenciarTest.gerenciar(main)).get();
        digita(c, R.id.password, "12345");
        digita(c, R.id.nome_completo, "Fulano");
        digita(c, R.id.email, "fulano@x");
        digita(c, R.id.endereco, "Centro");
        digita(c, R.id.cpf, "1234567890");
        digita(c, R.id.nascimento, "0102200");
        digita(c, R.id.telefone, "119876543");
        // Partial input shows separators only up to the last digit typed: 10 CPF digits give
        // 123.456.789-0 with nothing after.
        assertEquals("123.456.789-0 01/02/200 (11) 9 8765-43",
                campo(c, R.id.cpf) + " " + campo(c, R.id.nascimento) + " " + campo(c, R.id.telefone));
        // Each step fixes only the field named by the previous error, so the assertions pin the
        // check order: usuario, password, supervisor, nome_completo, email, endereco, cpf,
        // nascimento, telefone.
        assertEquals("usuario: Não pode ficar em branco", tenta(c));
        digita(c, R.id.usuario, "abcdefghijklmnopqrst");
        // Twenty characters are too many for usuario.
        assertEquals("usuario: Muito grande", tenta(c));
        digita(c, R.id.usuario, "fulano tal");
        assertEquals("usuario: Não pode conter espaços em branco", tenta(c));
        digita(c, R.id.usuario, "joão");
        // The accented ã counts as a special character.
        assertEquals("usuario: Não pode conter caracteres especiais", tenta(c));
        digita(c, R.id.usuario, " joao ");
        // Spaces at both ends are accepted, since the next error is about the password.
        assertEquals("password: Senha muito curta", tenta(c));
        digita(c, R.id.password, "123456");
        assertEquals("Selecione um supervisor", tenta(c));
        supervisor(c, "s", "super");
        // A one-word name is refused; Fulano de Tal passes.
        assertEquals("nome_completo: Digite o seu nome completo", tenta(c));
        digita(c, R.id.nome_completo, "Fulano de Tal");
        assertEquals("email: Formato incorreto", tenta(c));
        digita(c, R.id.email, "fulano@x.com");
        assertEquals("endereco: Digite o seu endereço completo", tenta(c));
        digita(c, R.id.endereco, "Rua A, 1");
        assertEquals("cpf: CPF incorreto", tenta(c));
        digita(c, R.id.cpf, "12345678901");
        // Eleven CPF digits pass; the date 01/02/200 is one digit short.
        assertEquals("nascimento: Data de nascimento incorreta", tenta(c));
        digita(c, R.id.nascimento, "01022000");
        assertEquals("telefone: Telefone incompleto", tenta(c));
        // A failed attempt leaves the form shown and the screen open.
        assertTrue(c.findViewById(R.id.login_form).isShown() && !c.isFinishing());
        digita(c, R.id.telefone, "1198765432");
        assertEquals("(11) 9 8765-432", campo(c, R.id.telefone));
        // Ten phone digits are enough, though the mask holds eleven.
        assertEquals("Cadastrado concluído com sucesso!", tenta(c));
    }

    @Test
    public void supervisorCadastraSemEscolherSupervisor() {
        ActivityController<MainActivity> main = abreApp();
        entra(main, "super", "super123");
        ActivityController<AreaAdmActivity> adm = GerenciarTest.gerenciar(main);
        ActivityController<CadastroActivity> cad = cadastrar(adm);
        // When a supervisor registers someone, the supervisor spinner is hidden and the new user
        // gets the logged-in supervisor.
        assertTrue(!cad.get().findViewById(R.id.spnSupervisor).isShown());
        digita(cad.get(), R.id.usuario, "vizinho");
        digita(cad.get(), R.id.password, "segredo1");
        // Registration succeeds with only usuario and password filled.
        assertEquals("Cadastrado concluído com sucesso!", tenta(cad.get()));
        devolve(cad, adm);
        assertTrue(GerenciarTest.lista(adm).contains("vizinho | Cambista | Saldo:  | 0.00 | Líquido:  | 0.00 | Supervisor:  | super"));
    }
}
