package com.dorrelia.gui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;

import com.dorrelia.api.ConnectionService;
import com.dorrelia.api.Singletons;
import com.dorrelia.stubs.LicenceServer;
import com.dorrelia.xnmvpntrial.TrialMainActivity;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.time.Duration;

/**
 * Tests begin behind the licence check: drops the singletons, starts the licence server stand-in
 * on a free loopback port and points ConnectionService's setting at it; stops the server after the
 * test. A test class holds it as a @Rule.
 */
final class BehindLicence extends ExternalResource {
    LicenceServer server;

    @Override
    protected void before() throws IOException {
        Singletons.reset();
        server = new LicenceServer(0);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(ConnectionService.KEY_SERVER_URL, "http://127.0.0.1:" + server.getPort()).commit();
    }

    @Override
    protected void after() {
        server.stop();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Waits for the stand-in's refusal, which shows the licence dialog. */
    static void awaitLicenceDialog(MainActivity activity) throws InterruptedException {
        for (int i = 0; i < 500 && !activity.verifyDialog.isShowing(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("the licence dialog did not come up", activity.verifyDialog.isShowing());
    }

    /** Starts TrialMainActivity as the launcher does, waits for the refusal, closes its dialog and shows CONFIG. */
    MainActivity startApp() throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(TrialMainActivity.class).setup().get();
        awaitLicenceDialog(activity);
        activity.verifyDialog.dismiss();
        activity.showScreen(Screen.CONFIG);
        idle();
        return activity;
    }
}
