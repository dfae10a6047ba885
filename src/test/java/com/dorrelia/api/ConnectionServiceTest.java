/*
 * Tests ConnectionService's licence requests against a LicenceServer on this machine that grants
 * no licence. setUp writes that server's URL into the default preferences and only then fetches
 * the service. Each test sets a callback or listener, starts a request and blocks in Answer.await,
 * which idles the main looper until an answer arrives. The answer is then checked for refusal, its
 * message, the thread it came on and the licence state the service keeps.
 */
package com.dorrelia.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.dorrelia.api.callback.BooleanMessageCallback;
import com.dorrelia.api.callback.LicenseCallback;
import com.dorrelia.api.model.LicenseState;
import com.dorrelia.api.model.LicenseStatus;
import com.dorrelia.stubs.LicenceServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConnectionServiceTest {
    /**
     * Started again in each setUp and stopped in tearDown, so every test talks to its own server.
     */
    private LicenceServer server;
    private ConnectionService service;

    /** Records one answer and the thread it came on. */
    static final class Answer extends BooleanMessageCallback {
        /**
         * A Boolean rather than a boolean, so null can mean no answer yet; await polls on that
         * null.
         */
        Boolean success;
        String message;
        LicenseStatus status;
        boolean onMainThread;

        @Override
        public void onResult(boolean code, String msg) {
            success = code;
            message = msg;
            // True only when the answer ran on the main looper's thread.
            onMainThread = Looper.myLooper() == Looper.getMainLooper();
        }

        /**
         * Adapts the recorder to LicenseCallback. The status is stored before onResult sets
         * success, so once await sees an answer the status is already there.
         */
        LicenseCallback asListener() {
            return new LicenseCallback() {
                @Override
                public void onLicenseResult(boolean code, String msg, LicenseStatus s) {
                    status = s;
                    onResult(code, msg);
                }
            };
        }

        /**
         * Polls up to 1000 times with 10 ms sleeps, about ten seconds, and idles the main looper
         * each round so answers posted to it run. It fails with "no answer" if success is still
         * null.
         */
        void await() throws InterruptedException {
            for (int i = 0; i < 1000 && success == null; i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertNotNull("no answer", success);
        }
    }

    @Before
    public void setUp() throws Exception {
        // The port is read back from the server for the URL rather than being fixed.
        server = new LicenceServer(0);
        Context context = RuntimeEnvironment.getApplication();
        // commit writes at once, so the URL is in the preferences before getInstance below.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(ConnectionService.KEY_SERVER_URL, "http://127.0.0.1:" + server.getPort()).commit();
        service = ConnectionService.getInstance(context);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void activateAndEvaluateAreRefusedByTheServer() throws Exception {
        Answer activated = new Answer();
        service.setActivateCallback(activated);
        service.activate("ABCD-EFGH-1234");
        activated.await();
        assertFalse(activated.success);
        // The server's refusal reaches the activate callback word for word, and on the main
        // thread.
        assertEquals("The licence server refuses activate: this server grants no licence.", activated.message);
        assertTrue(activated.onMainThread);

        Answer evaluated = new Answer();
        service.setEvaluateCallback(evaluated);
        service.evaluate();
        evaluated.await();
        assertFalse(evaluated.success);
        assertTrue(evaluated.message.contains("refuses evaluate"));

        // After both refusals the activation is INVALID and no licence key is kept.
        assertEquals(LicenseState.INVALID, service.getActivation().state);
        assertFalse(service.hasLicenseKey());
    }

    @Test
    public void licenceCheckAtStartReachesTheListenerRefused() throws Exception {
        Answer checked = new Answer();
        service.setLicenseListener(checked.asListener());
        // startEvaluation reports through the licence listener, not the evaluate callback, and
        // hands over a status as well.
        service.startEvaluation();
        checked.await();
        assertFalse(checked.success);
        assertTrue(checked.message.contains("refuses evaluate"));
        assertEquals(LicenseState.INVALID, checked.status.state);
    }

    @Test
    public void unreachableServerIsARefusal() throws Exception {
        // With the server stopped before any request, both activate and start fail to connect.
        server.stop();
        Answer activated = new Answer();
        service.setActivateCallback(activated);
        service.activate("ABCD-EFGH-1234");
        activated.await();
        assertFalse(activated.success);
        assertTrue(activated.message.startsWith("Cannot reach the licence server"));

        Answer checked = new Answer();
        service.addListener(checked.asListener());
        service.start();
        checked.await();
        assertFalse(checked.success);
        assertTrue(checked.message.startsWith("Cannot reach the licence server"));
        // For a failed connection the test checks only that the state is not VALID, both in the
        // answer and in the service.
        assertNotEquals(LicenseState.VALID, checked.status.state);
        assertNotEquals(LicenseState.VALID, service.getLicenseStatus().state);
    }
}
