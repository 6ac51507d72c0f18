package com.elravex.bet.appbetx;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SobreTest extends Fluxo {

    @Test
    public void sobreRegrasEEmail() {
        MainActivity main = abreApp().get();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_about, 0);
        SobreActivity sobre = segue(main, SobreActivity.class).get();
        assertEquals("Banca Central", ((TextView) sobre.findViewById(R.id.nome_app)).getText().toString());
        TextView regras = sobre.findViewById(R.id.texto);
        espera(() -> regras.getText().toString().startsWith("Regras"));
        assertTrue(regras.getText().toString().contains("Aposta mínima de R$ 5,00 e máxima de R$ 200,00."));
        assertTrue(!regras.getText().toString().contains("<li>"));

        sobre.findViewById(R.id.fab).performClick();
        Intent escolha = shadowOf(sobre).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, escolha.getAction());
        Intent email = escolha.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals("message/rfc822", email.getType());
        assertArrayEquals(new String[]{"contato@appbetx.test", "suporte@example.com"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Contato - Banca Central(-1)", email.getStringExtra(Intent.EXTRA_SUBJECT));
    }
}
