package com.elravex.bet.appbetx;

import android.text.InputFilter;
import android.text.Spanned;

import java.util.regex.Pattern;

/**
 * Refuses an edit that would leave more digits before or after the decimal point than allowed, or
 * a point with no digit before it (the slip reads the field with Float.parseFloat).
 */
public class DecimalDigitsInputFilter implements InputFilter {

    private final Pattern padrao;

    public DecimalDigitsInputFilter(int digitosAntes, int digitosDepois) {
        padrao = Pattern.compile("([0-9]{1," + digitosAntes + "}(\\.[0-9]{0," + digitosDepois + "})?)?");
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        String resultado = dest.subSequence(0, dstart).toString() + source.subSequence(start, end)
                + dest.subSequence(dend, dest.length());
        return padrao.matcher(resultado).matches() ? null : "";
    }
}
