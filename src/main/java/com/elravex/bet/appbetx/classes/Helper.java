/*
 * Static helpers used across screens: alert dialogs, text and PNG files in the app's cache folder,
 * money formatting through MainActivity.numberFormat, a circular crop of a bitmap, MD5 hex
 * digests, accent removal, action-bar colouring from MainActivity.config and a camera/storage
 * permission check. salvaCache pairs with carregaCache, and salvaImagem with loadBitmap, by file
 * name inside getCacheDir(). The only shared value is the request-code constant, so the methods
 * can be called in any order.
 */
package com.elravex.bet.appbetx.classes;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.elravex.bet.appbetx.MainActivity;
import com.elravex.bet.appbetx.impressora.ImpressaoActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Small helpers shared by the screens. Files are kept in the app's cache folder.
 */
public class Helper {

    /**
     * Request code passed to requestPermissions; the activity's permission result callback
     * receives this value.
     */
    private static final int PERMISSAO_ARQUIVOS = 10;

    public static void alert(Context context, String titulo, String mensagem) {
        // The OK button has no listener, so it only dismisses the dialog.
        new AlertDialog.Builder(context)
                .setTitle(titulo)
                .setMessage(mensagem)
                .setPositiveButton("OK", null)
                .show();
    }

    /**
     * Text of a file saved by salvaCache, or null when there is none.
     */
    public static String carregaCache(Context context, String nome) {
        File arquivo = new File(context.getCacheDir(), nome);
        if (!arquivo.exists())
            return null;
        try (FileInputStream in = new FileInputStream(arquivo)) {
            // The array is sized from the file length and filled in a loop, because one read call
            // may return fewer bytes than asked.
            byte[] dados = new byte[(int) arquivo.length()];
            int lidos = 0;
            while (lidos < dados.length)
                lidos += in.read(dados, lidos, dados.length - lidos);
            // Decoded as UTF-8, the same charset salvaCache writes.
            return new String(dados, StandardCharsets.UTF_8);
        } catch (IOException e) {
            e.printStackTrace();
            // A read error also gives null, so callers cannot tell it apart from a missing file.
            return null;
        }
    }

    public static void salvaCache(Context context, String nome, String texto) {
        // Overwrites any earlier file of that name; write errors are only printed, so the caller
        // gets no signal.
        try (FileOutputStream out = new FileOutputStream(new File(context.getCacheDir(), nome))) {
            out.write(texto.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static String formatarValor(float valor) {
        // Needs MainActivity.numberFormat to be set before any call.
        return MainActivity.numberFormat.format(valor);
    }

    public static Bitmap getCropCircleBitmap(Bitmap bitmap) {
        // The output is a square the size of the shorter side; a 300x200 input gives 200x200.
        int lado = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap saida = Bitmap.createBitmap(lado, lado, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(saida);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The filled circle is drawn first so it acts as the mask for the bitmap drawn next.
        canvas.drawCircle(lado / 2f, lado / 2f, lado / 2f, paint);
        // SRC_IN keeps source pixels only where the circle was painted, leaving the corners
        // transparent; the circle must already be on the canvas when this mode is used.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        // The source square is centred: for 300x200, x = (300 - 200) / 2 = 50 and y = 0, so the
        // area 50,0 to 250,200 is copied.
        int x = (bitmap.getWidth() - lado) / 2, y = (bitmap.getHeight() - lado) / 2;
        canvas.drawBitmap(bitmap, new Rect(x, y, x + lado, y + lado), new Rect(0, 0, lado, lado), paint);
        return saida;
    }

    /**
     * A picture saved by salvaImagem, or null when the file is missing or unreadable.
     */
    public static Bitmap loadBitmap(Context context, String nome) {
        File arquivo = new File(context.getCacheDir(), nome);
        // decodeFile returns null for a file it cannot decode, so a missing file and an unreadable
        // one both give null.
        return arquivo.exists() ? BitmapFactory.decodeFile(arquivo.getAbsolutePath()) : null;
    }

    public static String md5(String texto) {
        try {
            StringBuilder hex = new StringBuilder();
            // %02x writes each byte as two lowercase hex digits, so the result is always 32
            // characters.
            for (byte b : MessageDigest.getInstance("MD5").digest(texto.getBytes(StandardCharsets.UTF_8)))
                hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must support MD5, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
    }

    public static String removerAcentos(String texto) {
        return ImpressaoActivity.deAccent(texto);
    }

    /**
     * Writes the bitmap as a PNG into the cache folder and returns the file name.
     */
    public static String salvaImagem(Context context, Bitmap bitmap, String nome) {
        // The .png suffix is added here; pass the returned name, not nome, to loadBitmap.
        String arquivo = nome + ".png";
        try (FileOutputStream out = new FileOutputStream(new File(context.getCacheDir(), arquivo))) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The name is returned even when writing failed.
        return arquivo;
    }

    /**
     * Colours the screen's action bar and status bar like the main screen (MainActivity.config).
     */
    public static void setAppBarColor(ActionBar actionBar, Window window) {
        // An instance is needed because validateHex is not static.
        Helper h = new Helper();
        // Each colour is checked before Color.parseColor, which throws on a malformed string; an
        // invalid colour leaves that bar unchanged.
        if (h.validateHex(MainActivity.config.c_primary))
            actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor(MainActivity.config.c_primary)));
        if (window != null && h.validateHex(MainActivity.config.c_primary_dark))
            window.setStatusBarColor(Color.parseColor(MainActivity.config.c_primary_dark));
    }

    /**
     * True when the camera and storage permissions are granted; otherwise asks for them.
     */
    public static boolean verfPermissao_arquivos(Activity activity) {
        String[] permissoes = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        for (String permissao : permissoes) {
            if (ContextCompat.checkSelfPermission(activity, permissao) != PackageManager.PERMISSION_GRANTED) {
                // Both permissions are requested together as soon as one is missing, and false is
                // returned at once; the answer arrives later in the activity's permission callback
                // with code 10.
                ActivityCompat.requestPermissions(activity, permissoes, PERMISSAO_ARQUIVOS);
                return false;
            }
        }
        return true;
    }

    /**
     * The colour forms Color.parseColor takes here: #RRGGBB and #AARRGGBB.
     */
    public boolean validateHex(String cor) {
        // Null or any other form, such as #RGB or a colour name, gives false.
        return cor != null && cor.matches("#([0-9A-Fa-f]{6}|[0-9A-Fa-f]{8})");
    }
}
