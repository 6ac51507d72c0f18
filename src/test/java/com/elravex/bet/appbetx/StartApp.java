package com.elravex.bet.appbetx;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.tabs.TabLayout;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The start command (README): the stub server, then the app from its launcher under Robolectric,
 * the URL typed into the splash screen's dialog; prints what the main screen shows and, under
 * NATIVE graphics, writes target/screenshot-main.png. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp extends Fluxo {

    @Test
    public void start() throws Exception {
        MainActivity main = abreApp().get();
        TabLayout tabs = main.findViewById(R.id.tabs);
        List<String> abas = abas(main);
        StringBuilder tela = new StringBuilder("\n=== " + ((Toolbar) main.findViewById(R.id.toolbar)).getTitle() + " ===\n");
        for (int i = 0; i < tabs.getTabCount(); i++)
            tela.append("--- ").append(tabs.getTabAt(i).getText()).append(" ---\n").append(abas.get(i));
        tela.append("Toast: ").append(toast()).append("\n");
        System.out.println(tela);

        if ("NATIVE".equals(System.getProperty("robolectric.graphicsMode"))) {
            ((androidx.viewpager.widget.ViewPager) main.findViewById(R.id.container)).setCurrentItem(0, false);
            idle();
            View decor = main.getWindow().getDecorView();
            Bitmap b = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(b));
            try (OutputStream o = new FileOutputStream("target/screenshot-main.png")) {
                assertTrue(b.compress(Bitmap.CompressFormat.PNG, 100, o));
            }
            System.out.println("Screenshot: target/screenshot-main.png");
        }
    }
}
