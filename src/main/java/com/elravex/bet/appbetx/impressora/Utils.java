package com.elravex.bet.appbetx.impressora;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * Text and image conversions for the thermal printer.
 */
public class Utils {

    /** A line of box-drawing characters from the printer's code page 437. */
    public static final byte[] UNICODE_TEXT = {(byte) 0xC4, (byte) 0xC4, (byte) 0xC4, (byte) 0xC4,
            (byte) 0xC4, (byte) 0xC4, (byte) 0xC4, (byte) 0xC4, (byte) 0xC4, (byte) 0xC4};

    public static String formatoMoeda(double valor) {
        return String.format("%.2f", valor);
    }

    /**
     * GS v 0 raster image: one bit per pixel, set where the pixel is dark and not transparent.
     */
    public static byte[] decodeBitmap(Bitmap bmp) {
        int largura = bmp.getWidth();
        int altura = bmp.getHeight();
        int bytesPorLinha = (largura + 7) / 8;
        byte[] comando = new byte[8 + bytesPorLinha * altura];
        comando[0] = 0x1D;
        comando[1] = 0x76;
        comando[2] = 0x30;
        comando[3] = 0x00;
        comando[4] = (byte) (bytesPorLinha % 256);
        comando[5] = (byte) (bytesPorLinha / 256);
        comando[6] = (byte) (altura % 256);
        comando[7] = (byte) (altura / 256);
        for (int y = 0; y < altura; y++) {
            for (int x = 0; x < largura; x++) {
                int cor = bmp.getPixel(x, y);
                int luz = (Color.red(cor) * 299 + Color.green(cor) * 587 + Color.blue(cor) * 114) / 1000;
                if (Color.alpha(cor) > 127 && luz < 128)
                    comando[8 + y * bytesPorLinha + x / 8] |= (byte) (0x80 >> (x % 8));
            }
        }
        return comando;
    }
}
