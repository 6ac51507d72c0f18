/*
 * Signs up a new user through a form: fields are checked one at a time on the device, then
 * everything is posted as a multipart request to apijson/add_cambista, and the screen closes with
 * RESULT_OK on success. When the logged-in user's tipo is 0 or 3, a supervisor must be picked from
 * a list loaded from the server. The profile and document photos each go through the same steps.
 * pickImage opens the camera or the gallery, and the result is loaded into the static tempBitmap
 * and sent to EditImageActivity. The editor's result is saved to the cache dir, and its file name
 * is kept in foto_perfil or foto_doc until enviar attaches it.
 */
package com.elravex.bet.appbetx;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.google.android.material.textfield.TextInputLayout;
import com.toptoche.searchablespinnerlibrary.SearchableSpinner;
import com.elravex.bet.appbetx.HttpRequest.HttpPost;
import com.elravex.bet.appbetx.classes.Helper;
import com.elravex.bet.appbetx.classes.Mask;
import com.elravex.bet.appbetx.helper.Main;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class CadastroActivity extends AppCompatActivity {
    // Constantes
    static final int PER_REQUEST_IMAGE_CAPTURE = 1;
    /**
     * Camera codes are 1 and 3 and gallery codes are 2 and 4; EditImageActivity is started with
     * the same code plus 10, so its results come back as 11 (profile camera), 12 (profile
     * gallery), 13 (document camera) and 14 (document gallery).
     */
    static final int PER_SELECT_PICTURE = 2;
    static final int DOC_REQUEST_IMAGE_CAPTURE = 3;
    static final int DOC_SELECT_PICTURE = 4;

    // Temporário
    public static Bitmap tempBitmap;

    // Atributos
    private Activity act;
    private View login_view;
    private View load_view;
    private EditText nome;
    private EditText usuario;
    private EditText senha;
    private EditText email;
    private EditText telefone;
    private EditText cpf;
    private EditText nascimento;
    private ImageView perfil;
    private ImageView documento;
    /**
     * URI the camera writes its photo to, set by getImageUri before each capture; after a gallery
     * pick it holds the chosen image's URI.
     */
    private Uri tempUri;
    /**
     * After a camera capture this points to the public temp.jpg; after a save it points to the
     * saved cache copy. The camera-result branch deletes the file it points to before pointing it
     * at the new save.
     */
    private File tempFile;
    private EditText endereco;
    /**
     * The "tipo" intent extra, -1 if absent; it is sent as-is in the form and only changes the
     * email hint here.
     */
    private int tipo;
    private SearchableSpinner spnSupervisor;

    /**
     * Cache-dir file names of the edited photos; null means no photo was chosen, and then no file
     * part is sent.
     */
    private String foto_doc = null;
    private String foto_perfil = null;
    /**
     * Index 0 always holds the "Selecione um supervisor" placeholder, so validacao reads position
     * 0 as no choice.
     */
    private ArrayList<Supervisor> listaSupervisores = new ArrayList<>();
    private ArrayAdapter<Supervisor> adapterSupervisores;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cadastro);
        setTitle("Cadastro");

        /* Configura barra superior */
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            Helper.setAppBarColor(getSupportActionBar(), getWindow());
        }

        act = this;

        /* Configura tela */
        tipo = getIntent().getIntExtra("tipo", -1);
        // Only tipo 1 marks email as optional in the hint, but isEmailValid accepts an empty email
        // for every tipo.
        login_view = findViewById(R.id.login_form);
        load_view = findViewById(R.id.login_progress);
        nome = findViewById(R.id.nome_completo);
        usuario = findViewById(R.id.usuario);
        email = findViewById(R.id.email);
        senha = findViewById(R.id.password);

        telefone = findViewById(R.id.telefone);
        // Each mask has one # per digit: 11 for the phone, 11 for the CPF and 8 for the birth
        // date, which is what the validators measure after Mask.unmask.
        telefone.addTextChangedListener(Mask.insert("(##) # ####-####", telefone));

        endereco = findViewById(R.id.endereco);

        cpf = findViewById(R.id.cpf);
        cpf.addTextChangedListener(Mask.insert("###.###.###-##", cpf));

        nascimento = findViewById(R.id.nascimento);
        nascimento.addTextChangedListener(Mask.insert("##/##/####", nascimento));

        perfil = findViewById(R.id.perfil);
        documento = findViewById(R.id.documento);

        if (tipo == 1) {
            ((TextInputLayout) findViewById(R.id.email_input)).setHint("Email (Opcional)");
        }

        /* Configura lista de supervisores */
        spnSupervisor = findViewById(R.id.spnSupervisor);
        // The supervisor list, its adapter and the required-supervisor rule all depend on this
        // same tipo 0 or 3 test; for other users the adapter stays null and the spinner is hidden.
        if (MainActivity.user.tipo == 0 || MainActivity.user.tipo == 3) {
            spnSupervisor.setTitle("Supervisor");
            spnSupervisor.setPositiveButton("ok");
            adapterSupervisores = new ArrayAdapter<>(getApplicationContext(), R.layout.spinner_item, listaSupervisores);
            spnSupervisor.setAdapter(adapterSupervisores);
            loadSupervisores();
        } else {
            spnSupervisor.setVisibility(View.GONE);
        }
    }

    private void loadSupervisores() {
        // Shows only the placeholder right away, so the spinner has a valid item 0 before the
        // server answers.
        listaSupervisores = new ArrayList<>();
        listaSupervisores.add(new Supervisor(0, "Selecione um supervisor"));
        adapterSupervisores.clear();
        // listaSupervisores is replaced above, so the adapter keeps the list it was built with, and
        // every change is copied into it with clear and addAll.
        adapterSupervisores.addAll(listaSupervisores);
        adapterSupervisores.notifyDataSetChanged();
        /* Configura requisição */
        HttpPost request = new HttpPost(Main.getInstance().getUrl() + "apijson/get_supervisores") {
            @Override
            public void onRequestOutput(String output, int responseCode) {
                try {
                    JSONObject resposta = new JSONObject(output);
                    int sucesso = resposta.getInt("sucesso");
                    // If sucesso is not 1 or the JSON fails to parse, the list keeps only the
                    // placeholder, and the form cannot be sent while a supervisor is required.
                    if (sucesso == 1) {
                        // The list is rebuilt from scratch each time, placeholder first, then one
                        // entry per server supervisor in the order received.
                        listaSupervisores.clear();
                        listaSupervisores.add(new Supervisor(0, "Selecione um supervisor"));
                        for (int i = 0; i < resposta.getJSONArray("supervisores").length(); i++) {
                            JSONObject supervisor = resposta.getJSONArray("supervisores").getJSONObject(i);
                            listaSupervisores.add(new Supervisor(supervisor.getInt("id"), supervisor.getString("usuario")));
                        }
                        adapterSupervisores.clear();
                        adapterSupervisores.addAll(listaSupervisores);
                        adapterSupervisores.notifyDataSetChanged();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        request.addField("token", MainActivity.user.token);
        request.addField("id_user", String.valueOf(MainActivity.user.id_user));
        request.send();
    }

    public void editFotoPerfil(View v) {
        // pickImage reads index 0 as the gallery code and index 1 as the camera code.
        int[] result = {PER_SELECT_PICTURE, PER_REQUEST_IMAGE_CAPTURE};
        pickImage(result);
    }

    public void editFotoDoc(View v) {
        int[] result = {DOC_SELECT_PICTURE, DOC_REQUEST_IMAGE_CAPTURE};
        pickImage(result);
    }

    public void enviar(View v) {
        if (validacao()) {
            /* Salva nome de usuário (só de quem se cadastra deslogado) */
            if (MainActivity.user.id_user <= 0)
                MainActivity.user.nome = usuario.getText().toString();

            /* Configura tela */
            login_view.setVisibility(View.GONE);
            // The form stays hidden until the server answers; the callback shows it again whatever
            // the result was.
            load_view.setVisibility(View.VISIBLE);

            /* Configura requisição */
            HttpPost request = new HttpPost(Main.getInstance().getUrl() + "apijson/add_cambista") {
                @Override
                public void onRequestOutput(String output, int responseCode) {
                    /* Atualiza tela */
                    login_view.setVisibility(View.VISIBLE);
                    // Shown first, so the form comes back even if the reply is not valid JSON.
                    load_view.setVisibility(View.GONE);
                    /* Ajusta tela com base na resposta do servidor */
                    try {
                        JSONObject resposta = new JSONObject(output);
                        int sucesso = resposta.getInt("sucesso");
                        String mensagem = resposta.getString("mensagem");
                        if (sucesso == 1) {
                            Toast.makeText(act, "Cadastrado concluído com sucesso!", Toast.LENGTH_LONG).show();
                            act.setResult(Activity.RESULT_OK);
                            act.finish();
                        } else {
                            Toast.makeText(act, mensagem, Toast.LENGTH_LONG).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(act, "Falha na comunicação", Toast.LENGTH_LONG).show();
                    }
                }
            };
            /* Prepara campos */
            request.addField("token", MainActivity.user.token);
            // The CPF, phone and birth date are sent through Mask.unmask, while the other text
            // fields are sent as typed.
            request.addField("id_user", String.valueOf(MainActivity.user.id_user));
            request.addField("usuario", usuario.getText().toString());
            request.addField("id_user_admin", MainActivity.config.admin);
            request.addField("nome_completo", nome.getText().toString());
            request.addField("senha", senha.getText().toString());
            if (MainActivity.user.tipo == 0 || MainActivity.user.tipo == 3) {
                // The selected item is cast to Supervisor; validacao has already rejected position
                // 0, so this id comes from the server list.
                request.addField("supervisor", String.valueOf(((Supervisor)spnSupervisor.getSelectedItem()).getId()));
            }
            request.addField("email", email.getText().toString());
            request.addField("cpf", Mask.unmask(cpf.getText().toString()));
            request.addField("endereco", endereco.getText().toString());
            request.addField("telefone", Mask.unmask(telefone.getText().toString()));
            request.addField("nascimento", Mask.unmask(nascimento.getText().toString()));
            request.addField("tipo", String.valueOf(tipo));
            /* FOTO PERFIL */
            if (foto_perfil != null) {
                try {
                    // The photo is found again by the name Helper.salvaImagem returned, inside the
                    // app cache dir.
                    File tmp = new File(act.getCacheDir(), foto_perfil);
                    request.addFile("img_perfil", tmp);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            /* FOTO DOC */
            if (foto_doc != null) {
                try {
                    File tmp = new File(act.getCacheDir(), foto_doc);
                    request.addFile("img_doc", tmp);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            request.send();
        }
    }

    public void pickImage(final int[] result) {
        // inflate view
        View alertLayout = getLayoutInflater().inflate(R.layout.alert_layout_cam_or_galery, null);
        // The dialog's two images are the gallery choice and the camera choice.
        ImageView galeria = alertLayout.findViewById(R.id.imageView20);
        ImageView camera = alertLayout.findViewById(R.id.imageView21);

        // build alert dialog
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle("Inserir foto");
        alert.setView(alertLayout);
        alert.setCancelable(true);

        // alert dialog show it and set actions
        final AlertDialog dialog = alert.create();
        dialog.show();
        // The chooser is started before the dialog is cancelled; its result comes back with
        // result[0].
        galeria.setOnClickListener(v -> {
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(Intent.createChooser(intent, "Selecione a imagem"), result[0]);
            dialog.cancel();
        });
        camera.setOnClickListener(v -> {
            // If Helper.verfPermissao_arquivos returns false, the camera is not opened, but the
            // dialog still closes.
            if (Helper.verfPermissao_arquivos(act)) {
                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // The camera is told to write to this URI, so onActivityResult reads the photo
                // from tempUri and not from the returned intent.
                tempUri = getImageUri();
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, tempUri);
                if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                    // Nothing starts when no app can handle the capture intent.
                    startActivityForResult(takePictureIntent, result[1]);
                }
            }
            dialog.cancel();
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results are ignored, leaving any earlier photo and file name as they
        // were.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case PER_REQUEST_IMAGE_CAPTURE:
                case DOC_REQUEST_IMAGE_CAPTURE:
                    Bitmap bitmap = null;
                    try {
                        // On an IOException the bitmap stays null, and the editor is opened with a
                        // null tempBitmap anyway.
                        bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), tempUri);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    tempBitmap = bitmap;

                    Intent it = new Intent(this, EditImageActivity.class);
                    // Only the profile photo asks the editor for a square crop; the document photo
                    // does not.
                    it.putExtra("square", (requestCode == PER_REQUEST_IMAGE_CAPTURE));
                    startActivityForResult(it, requestCode + 10);

                    break;
                case PER_SELECT_PICTURE:
                case DOC_SELECT_PICTURE:
                    // A gallery pick returns its image URI in the result intent instead of in
                    // tempUri.
                    Uri selectedImageUri = data.getData();
                    tempUri = selectedImageUri;
                    Bitmap bitmap2 = null;
                    try {
                        bitmap2 = MediaStore.Images.Media.getBitmap(getContentResolver(), selectedImageUri);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    tempBitmap = bitmap2;

                    Intent it2 = new Intent(this, EditImageActivity.class);
                    it2.putExtra("square", (requestCode == PER_SELECT_PICTURE));
                    startActivityForResult(it2, requestCode + 10);

                    break;
                // Edited profile photo from the gallery (2 + 10): saved as "temp12" and shown in
                // the profile image; the inner check is always true here.
                case 12: {
                    String imagem = Helper.salvaImagem(getApplicationContext(), tempBitmap, "temp" + requestCode);
                    tempFile = new File(getApplicationContext().getCacheDir(), imagem);
                    if (requestCode == 12) {
                        loadImage(imagem, perfil);
                        foto_perfil = imagem;
                    } else {
                        foto_doc = imagem;
                        loadImage(imagem, documento);
                    }
                }
                break;
                // Edited document photo from the gallery (4 + 10): the requestCode == 12 check is
                // false, so it takes the document branch and sets foto_doc.
                case 14: {
                    String imagem = Helper.salvaImagem(getApplicationContext(), tempBitmap, "temp" + requestCode);
                    tempFile = new File(getApplicationContext().getCacheDir(), imagem);
                    if (requestCode == 12) {
                        loadImage(imagem, perfil);
                        foto_perfil = imagem;
                    } else {
                        foto_doc = imagem;
                        loadImage(imagem, documento);
                    }
                }
                break;
                case 11:
                case 13: {
                    // Edited camera photos, 11 for the profile and 13 for the document; each is
                    // saved under a name built from its code.
                    String imagem = Helper.salvaImagem(getApplicationContext(), tempBitmap, "temp" + requestCode);
                    // Here tempFile still points to the temp.jpg written by the camera, so the raw
                    // capture is deleted once the edited copy is saved.
                    tempFile.delete();
                    tempFile = new File(getApplicationContext().getCacheDir(), imagem);
                    if (requestCode == 11) {
                        loadImage(imagem, perfil);
                        foto_perfil = imagem;
                    } else {
                        foto_doc = imagem;
                        loadImage(imagem, documento);
                    }
                }
                break;
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            // Going back through the action bar reports RESULT_CANCELED to the caller, unlike a
            // successful send.
            Intent returnIntent = new Intent();
            setResult(Activity.RESULT_CANCELED, returnIntent);
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    private void loadImage(String nomeArquivo, ImageView img) {
        // When the file cannot be loaded, the ImageView and tempBitmap stay as they were.
        Bitmap bp = Helper.loadBitmap(this, nomeArquivo);

        if (bp != null) {
            tempBitmap = bp;
            img.setImageBitmap(bp);
        }
    }

    /**
     * Returns a content URI for temp.jpg in the public Pictures dir, or null if any exception
     * occurs. FileProvider.getUriForFile needs the authority to match a declared provider and its
     * configured paths, or it throws.
     */
    private Uri getImageUri() {
        // Store image in pictures
        Uri m_imgUri = null;
        try {
            tempFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath() + File.separator + "temp.jpg");
            m_imgUri = FileProvider.getUriForFile(this, "com.elravex.appx.provider", tempFile);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return m_imgUri;
    }

    private boolean validacao() {
        /* Resetar erro */
        nome.setError(null);
        usuario.setError(null);
        email.setError(null);
        senha.setError(null);
        telefone.setError(null);
        endereco.setError(null);
        cpf.setError(null);
        nascimento.setError(null);

        String resultado_parcial;

        /* Validar Usuário */
        resultado_parcial = validaUsuario(usuario.getText().toString());
        // Checks run in a fixed order and stop at the first failure, which puts the error text on
        // that field and focuses it. Only usuario and senha are mandatory; the other fields are
        // checked only when they are filled in.
        if (resultado_parcial != null) {
            usuario.setError(resultado_parcial);
            usuario.requestFocus();
            return false;
        }

        /* Validar Senha */
        resultado_parcial = isSenhaValid(senha.getText().toString());
        if (resultado_parcial != null) {
            senha.setError(resultado_parcial);
            senha.requestFocus();
            return false;
        }

        /* Validar Supervisor */
        if ((MainActivity.user.tipo == 0 || MainActivity.user.tipo == 3) && spnSupervisor.getSelectedItemPosition() == 0) {
            // The spinner has no setError, so a missing supervisor is reported with a toast.
            Toast.makeText(this, "Selecione um supervisor", Toast.LENGTH_SHORT).show();
            spnSupervisor.requestFocus();
            return false;
        }

        /* Supervisor escolhido ou não exigido */
        if (((MainActivity.user.tipo == 0 || MainActivity.user.tipo == 3) && spnSupervisor.getSelectedItemPosition() != 0) || (MainActivity.user.tipo != 0 && MainActivity.user.tipo != 3)) {

            /* Validar nome */
            resultado_parcial = isNomeValid(nome.getText().toString());
            // Reaching this point means a supervisor is chosen or not required, so the checks
            // below always run.
            if (resultado_parcial != null) {
                nome.setError(resultado_parcial);
                nome.requestFocus();
                return false;
            }

            /* Validar email */
            resultado_parcial = isEmailValid(email.getText().toString());
            if (resultado_parcial != null) {
                email.setError(resultado_parcial);
                email.requestFocus();
                return false;
            }

            /* Validar endereço */
            resultado_parcial = isEnderecoValid(endereco.getText().toString());
            if (resultado_parcial != null) {
                endereco.setError(resultado_parcial);
                endereco.requestFocus();
                return false;
            }

            /* Validar CPF */
            resultado_parcial = isCPFValid(cpf.getText().toString());
            if (resultado_parcial != null) {
                cpf.setError(resultado_parcial);
                cpf.requestFocus();
                return false;
            }

            /* Validar nascimento */
            resultado_parcial = isNascimentoValid(nascimento.getText().toString());
            if (resultado_parcial != null) {
                nascimento.setError(resultado_parcial);
                nascimento.requestFocus();
                return false;
            }

            /* Validar telefone */
            resultado_parcial = isTelefoneValid(telefone.getText().toString());
            if (resultado_parcial != null) {
                telefone.setError(resultado_parcial);
                telefone.requestFocus();
                return false;
            }
        }
        return true;
    }

    private String isEmailValid(String texto) {
        // An empty email passes; a filled one only needs both "@" and "." somewhere, so "a@b"
        // fails and "a.b@c" passes.
        if (texto.isEmpty()) {
            return null;
        }

        if (!texto.contains("@") || !texto.contains(".")) {
            return "Formato incorreto";
        }
        return null;
    }

    private String validaUsuario(String texto) {
        // Removing accents changes the text only when it holds accented characters, which the last
        // check catches by comparing.
        String normalizada = Helper.removerAcentos(texto.trim());

        if (texto.trim().isEmpty()) {
            return "Não pode ficar em branco";
        }

        // The length includes any leading or trailing spaces, so 19 characters is the most
        // allowed.
        if (texto.length() >= 20) {
            return "Muito grande";
        }

        if (texto.trim().contains(" ")) {
            return "Não pode conter espaços em branco";
        }

        if (!texto.trim().equals(normalizada)) {
            return "Não pode conter caracteres especiais";
        }

        return null;
    }

    private String isNomeValid(String texto) {
        // A filled name needs at least one space, so a first name alone is rejected, while an
        // empty name passes.
        if (texto.isEmpty()) {
            return null;
        }

        if (texto.contains(" ")) {
            return null;
        }

        return "Digite o seu nome completo";
    }

    private String isSenhaValid(String texto) {
        if (texto.isEmpty()) {
            return "Não pode ficar em branco";
        }

        // Any 6 characters pass, and no character classes are checked.
        if (texto.length() < 6) {
            return "Senha muito curta";
        }

        return null;
    }

    private String isEnderecoValid(String texto) {
        if (texto.isEmpty()) {
            return null;
        }

        if (texto.contains(" ")) {
            return null;
        }

        return "Digite o seu endereço completo";
    }

    private String isCPFValid(String texto) {
        if (texto.isEmpty()) {
            return null;
        }

        // Only the digit count is checked, not the CPF check digits: 11 is valid and 10 is "CPF
        // incorreto".
        if (Mask.unmask(texto).length() != 11) {
            return "CPF incorreto";
        }

        return null;
    }

    private String isNascimentoValid(String texto) {
        if (texto.isEmpty()) {
            return null;
        }

        // Only the 8 digits of ##/##/#### are counted; the date itself is not checked, so
        // "99/99/9999" passes.
        if (Mask.unmask(texto).length() != 8) {
            return "Data de nascimento incorreta";
        }

        return null;
    }

    private String isTelefoneValid(String texto) {
        if (texto.isEmpty()) {
            return null;
        }

        texto = Mask.unmask(texto);

        // Ten digits are enough, so a number without the extra digit after the area code still
        // passes.
        if (texto.length() < 10) {
            return "Telefone incompleto";
        }

        return null;
    }

    /**
     * Spinner item holding a server user id and name; id 0 is the placeholder entry.
     */
    class Supervisor {
        private int id;
        private final String nome;

        public Supervisor(int id, String nome) {
            this.id = id;
            this.nome = nome;
        }

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public String getNome() {
            return nome;
        }

        @Override
        public String toString() {
            // ArrayAdapter shows each item through toString, so this name is the text in the
            // spinner row.
            return nome;
        }
    }
}
