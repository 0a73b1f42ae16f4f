package com.altatia.proxyclientforvk;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.TextView;

import com.altatia.proxyclientforvk.ui.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in Robolectric as a phone would, for a returning user of the stub server: prints
 * what the main screen holds and saves it, drawer open, to target/screen.png.
 * Run: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        TestSupport.useStubServer();
        TestSupport.logIn();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        TestSupport.idle();

        System.out.println("Page loaded: " + shadowOf((android.webkit.WebView) activity.findViewById(R.id.webView)).getLastLoadedUrl());
        System.out.println("Proxy: " + System.getProperty("http.proxyHost") + ":" + System.getProperty("http.proxyPort"));
        ((DrawerLayout) activity.findViewById(R.id.drawerLayout)).openDrawer(GravityCompat.END, false);
        // Picasso fetches the profile photo on its own threads
        for (int i = 0; i < 20; i++) {
            Thread.sleep(100);
            TestSupport.idle();
        }
        System.out.println("Drawer header: " + ((TextView) activity.findViewById(R.id.textName)).getText()
                + ", " + ((TextView) activity.findViewById(R.id.textId)).getText());

        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved to target/screen.png");
    }
}
