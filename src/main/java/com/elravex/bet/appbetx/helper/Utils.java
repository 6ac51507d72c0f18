/*
 * Shares a ticket identified by id through the Android chooser, either as an image with a caption
 * or as plain text. Both variants build the same message from the id, name, formatted value and a
 * tracking link made from Main's base URL. They add a second link when the configured id is
 * positive. The image variant shows a progress dialog while Picasso downloads the ticket PNG from
 * the same base URL. It then saves the PNG under the app's external pictures folder and attaches
 * it through a FileProvider content URI. Both depend on Main.getInstance() holding a URL that ends
 * in "/".
 */
package com.elravex.bet.appbetx.helper;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.elravex.bet.appbetx.MainActivity;
import com.elravex.bet.appbetx.classes.Helper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class Utils {

    /** Picasso holds its Target only weakly: kept here so a garbage collection cannot drop the share. */
    private static Target alvo;

    /**
     * The indeterminate dialog is dismissed in both the success and failure callbacks.
     * onPrepareLoad does nothing, so the dialog stays up during the download.
     */
    public static void compartilharImagem(final Activity activity, final String id, final String nome, final float valor) {
        final ProgressDialog progressDialog = ProgressDialog.show(activity, "Aguarde", "Preparando imagem", true);

        Target target = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                Intent intent = new Intent(Intent.ACTION_SEND);

                // With base "abc/" and id "42", the link line is "abc/home/bilhete/42".
                String texto = "Seu bilhete\n" +
                        "código: " + id + "\n" +
                        "Nome: " + nome + "\n" +
                        "Valor: " + Helper.formatarValor(valor) + " R$\n\n" +
                        "Clique aqui para acompanhar:\n" +
                        Main.getInstance().getUrl() + "home/bilhete/" + id;

                // The extra line is added only when the configured id is above zero.
                if(MainActivity.config.casadasapostas_id > 0) {
                    texto += "\n\nAcompanhe no Casa das Apostas:" +
                    "http://casadasapostas.net/bilhete?banca="+MainActivity.config.casadasapostas_id+"&codigo="+id;
                }

                intent.putExtra(Intent.EXTRA_TEXT, texto);
                // Sends the text caption and the image stream together in one intent.
                intent.setType("image/*");
                // This is null when saving the file failed, and the intent then carries a null
                // stream.
                intent.putExtra(Intent.EXTRA_STREAM, Utils.getLocalBitmapUri(bitmap, id, activity));

                progressDialog.dismiss();

                activity.startActivity(Intent.createChooser(intent, "Compartilhar Bilhete"));
            }

            @Override
            public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                progressDialog.dismiss();
                e.printStackTrace();
                Toast.makeText(activity, "Erro ao carregar imagem, tente novamente",Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) { }
        };

        // Each call replaces the previously held target, so only the latest share is kept alive.
        alvo = target;
        // Picasso delivers Target callbacks on the main thread, which is why the dialog and
        // startActivity calls inside them need no thread switch.
        Picasso.get().load(Main.getInstance().getUrl() + "home/bilhete_png/" + id).into(target);
    }

    public static void compartilharTexto(Activity activity, final String id, final String nome, final float valor) {
        Intent sendIntent = new Intent();

        sendIntent.setAction(Intent.ACTION_SEND);

        String texto = "Seu bilhete\n" +
                "código: " + id + "\n" +
                "Nome: " + nome + "\n" +
                "Valor: " + Helper.formatarValor(valor) + " R$\n\n" +
                "Clique aqui para acompanhar:\n" +
                Main.getInstance().getUrl() + "home/bilhete/" + id;

        // Same rule as the image variant: the extra line appears only for an id above zero.
        if(MainActivity.config.casadasapostas_id > 0) {
            texto += "\n\nAcompanhe no Casa das Apostas: " +
                    "http://casadasapostas.net/bilhete?banca="+MainActivity.config.casadasapostas_id+"&codigo="+id;
        }

        sendIntent.putExtra(Intent.EXTRA_TEXT, texto);
        sendIntent.setType("text/plain");

        activity.startActivity(Intent.createChooser(sendIntent, "Compartilhar com:"));
    }

    // Saves the bitmap as a PNG file and returns a shareable content URI for it
    public static Uri getLocalBitmapUri(Bitmap bmp, String id, Context context) {
        // Stays null if creating or writing the file throws an IOException.
        Uri bmpUri = null;

        try {
            // The file name depends only on the id, so sharing the same ticket again overwrites
            // the earlier file.
            File file =  new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "bilhete-" + id + ".png");
            FileOutputStream out = new FileOutputStream(file);

            // PNG is lossless, so the quality value of 90 has no effect.
            bmp.compress(Bitmap.CompressFormat.PNG, 90, out);
            out.close();
            // The authority must match a FileProvider declared with that name; otherwise
            // getUriForFile throws.
            bmpUri = FileProvider.getUriForFile(context, "com.elravex.appx.provider", file);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bmpUri;
    }
}
