/*
 * Runs the start on the host alone: a licence server on port 18080, then SplashScreen, then
 * whatever activity the splash starts, built from the same intent. Between steps the main looper
 * is advanced on Robolectric's clock, while real sleeps give the server's answer time to arrive.
 * The decor view is drawn into a bitmap, with any showing dialog drawn centred on top, and the
 * visible texts of both are printed before the PNG is written.
 */
package com.dorrelia.gui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorrelia.stubs.LicenceServer;
import com.dorrelia.xnmvpntrial.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start: the host's part only. Runs the licence server stand-in on loopback (the address the
 * app's setting names), launches the launcher activity SplashScreen, lets it open the main
 * activity, prints the title and what the screen shows, and saves the window as
 * target/start.png. Run with: mvn -B -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        // Stopped in the finally block, even when a step throws.
        LicenceServer server = new LicenceServer(18080);
        try {
            Activity splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
            // 500 ms of looper time must be enough for SplashScreen to start the next activity;
            // otherwise next is null and the next line fails.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            System.out.println("SplashScreen opened " + next.getComponent().getClassName());
            Class<? extends Activity> opened = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            // Built with the splash's intent, so its extras and data reach the opened activity.
            Activity main = Robolectric.buildActivity(opened, next).setup().get();
            // Wait for the licence server's answer to reach the screen.
            for (int i = 0; i < 300 && ShadowDialog.getLatestDialog() == null; i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            System.out.println("Title: " + ((TextView) main.findViewById(R.id.app_title)).getText());
            System.out.println("Screen shows:");
            printTexts(main.getWindow().getDecorView());
            Dialog dialog = ShadowDialog.getLatestDialog();
            View root = main.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            root.draw(canvas);
            if (dialog != null && dialog.isShowing()) {
                System.out.println("Dialog shows:");
                View top = dialog.getWindow().getDecorView();
                printTexts(top);
                // Centres the dialog: a 320x470 window and a 280x200 dialog give a shift of 20 by
                // 135.
                canvas.translate((root.getWidth() - top.getWidth()) / 2f, (root.getHeight() - top.getHeight()) / 2f);
                top.draw(canvas);
            }
            try (FileOutputStream out = new FileOutputStream("target/start.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Window saved as target/start.png (" + root.getWidth() + "x" + root.getHeight() + ")");
        } finally {
            server.stop();
        }
    }

    private static void printTexts(View view) {
        // Hidden views and their children are skipped; non-empty TextView texts, buttons included,
        // print depth first with a two-space indent.
        if (!view.isShown()) {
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
