package com.elravex.bet.appbetx.classes;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Input masks such as "(##) # ####-####": each # takes one typed digit, the other characters are
 * written in between. Digits beyond the mask's slots are dropped.
 */
public class Mask {

    public static String unmask(String texto) {
        return texto.replaceAll("[^0-9]", "");
    }

    public static TextWatcher insert(final String mask, final EditText campo) {
        return new TextWatcher() {
            private boolean atualizando = false;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (atualizando)
                    return;
                String digitos = unmask(s.toString());
                StringBuilder texto = new StringBuilder();
                // A separator is written only when a digit follows it, so erasing works backwards.
                for (int m = 0, d = 0; m < mask.length() && d < digitos.length(); m++) {
                    if (mask.charAt(m) == '#')
                        texto.append(digitos.charAt(d++));
                    else
                        texto.append(mask.charAt(m));
                }
                atualizando = true;
                campo.setText(texto);
                campo.setSelection(texto.length());
                atualizando = false;
            }
        };
    }
}
