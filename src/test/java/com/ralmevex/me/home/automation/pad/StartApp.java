/*
 * Launches LoginActivity under Robolectric with native graphics, while a GatewayServer listens on
 * the address given by the gateway.address property. Once the screen has settled, it walks the
 * window's view tree to print what the screen shows, then lays the tree out at a fixed size and
 * saves it as a PNG. The try/finally makes the gateway stop even when the launch or the file write
 * throws.
 */
package com.ralmevex.me.home.automation.pad;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import gatewaystub.GatewayServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: does the host's part, as Android would. It starts the gateway stand-in on
 * gateway.address (default 127.0.0.2:8080), launches the app at its launcher activity, prints the
 * texts that the screen shows and writes a picture of it. Run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        String address = System.getProperty("gateway.address", "127.0.0.2:8080");
        GatewayServer gateway = GatewayServer.start(address);
        System.out.println("Gateway stand-in on " + address);
        try {
            LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
            // setup() runs create, start and resume. Idling the main looper then runs the work
            // those steps posted, so the texts and the picture show the settled screen.
            shadowOf(activity.getMainLooper()).idle();
            View root = activity.getWindow().getDecorView();
            System.out.println("Screen texts:");
            printTexts(root);
            // The decor view is measured and laid out explicitly with EXACTLY specs of 480 by 800,
            // so the view covers the bitmap of the same size completely.
            root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 480, 800);
            Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File png = new File("target/start/login.png");
            // mkdirs creates target/start on a first run, and its result is ignored. If the
            // directory can't be made, the FileOutputStream below throws.
            png.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen picture: " + png.getAbsolutePath());
        } finally {
            gateway.stop();
        }
    }

    /**
     * Depth-first walk. A view that isn't VISIBLE is skipped together with its whole subtree, and
     * texts print in child order, with empty TextViews left out.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
