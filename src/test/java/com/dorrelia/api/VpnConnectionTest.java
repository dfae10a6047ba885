/*
 * Runs real connects and disconnects between DorreliaVpnService and its daemon process, starting
 * past FirewallManager's licence check. setUp registers the app under the test process's uid,
 * clears the singletons and creates the service. It then routes bindService for that service to
 * the service's own binder. Each test binds a ConnectServiceConnection or
 * DisconnectServiceConnection, as doConnect and disconnect do, and await polls for states, log
 * lines and daemon processes.
 */
package com.dorrelia.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.dorrelia.api.callback.StateCallback;
import com.dorrelia.api.model.ConnectionState;
import com.dorrelia.api.model.ConnectionStatus;
import com.dorrelia.api.model.IkeMode;
import com.dorrelia.api.model.VpnProperties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Connect and disconnect with the daemon stand-in. The licence stand-in refuses, so these begin
 * behind FirewallManager's licence check: the service is started and bound as doConnect and
 * disconnect do once the check has passed.
 */
@RunWith(RobolectricTestRunner.class)
public class VpnConnectionTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A CopyOnWriteArrayList, so it can be read safely while the listener is still adding states.
     */
    private final List<ConnectionState> states = new CopyOnWriteArrayList<>();
    private ServiceController<DorreliaVpnService> service;
    private FirewallManager manager;
    private VpnConfigStore store;
    private int uid;

    @Before
    public void setUp() throws Exception {
        // The daemon asks FILTER for its own uid: this app stands under that uid.
        uid = (Integer) Files.getAttribute(Path.of("/proc/self"), "unix:uid");
        // The uid is read from /proc/self, so this application's package is the one the daemon
        // finds for it.
        shadowOf(app.getPackageManager()).setPackagesForUid(uid, app.getPackageName());
        Singletons.reset();
        store = VpnConfigStore.getInstance(app);
        manager = FirewallManager.getInstance(app);
        manager.registerListener("test", new StateCallback() {
            @Override
            public void onStateChange(ConnectionState state, String msg) {
                states.add(state);
            }
        });
        service = Robolectric.buildService(DorreliaVpnService.class).create();
        // Without this binding, bindService under Robolectric would not hand the connection the
        // service's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DorreliaVpnService.class), service.get().onBind(null));
    }

    @After
    public void tearDown() {
        service.destroy();
    }

    private void bind(Object connection) {
        Intent intent = new Intent(app, DorreliaVpnService.class);
        // startService comes before bindService, so the service is both started and bound, as the
        // app does.
        app.startService(intent);
        app.bindService(intent, (android.content.ServiceConnection) connection, 0);
    }

    private void await(BooleanSupplier condition) throws InterruptedException {
        // Idles the main looper and sleeps 50 ms, up to 600 times, about thirty seconds, then
        // asserts the condition one last time.
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    private void activate(VpnProperties profile) throws Exception {
        profile.profileName = "office";
        profile.gateways = "vpn.example.com";
        store.setActiveProfile(store.saveProfile(app, profile).key);
    }

    @Test
    public void ikeConnectCountsTrafficAndDisconnectStopsDaemon() throws Exception {
        activate(FirewallManagerTest.profile());
        // Turning on the firewall for this package makes the daemon's FILTER answer 1 for this
        // uid.
        store.setAppFirewall(app.getPackageName(), true);

        bind(new ConnectServiceConnection(manager));
        await(() -> states.contains(ConnectionState.CONNECTED));
        await(() -> store.getConnStatus().logContent.contains("rule FIREWALL_RULE " + uid + " 1"));
        await(() -> store.getConnStatus().txBytes > 0 && store.getConnStatus().rxBytes > 0);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // The counters must also reach the "connstatus" preference, not just the in-memory status.
        await(() -> ConnectionStatus.parse(prefs.getString("connstatus", "")).rxBytes > 0);
        int pid = store.getConnStatus().daemonPid;
        assertTrue(ProcessHandle.of(pid).isPresent());

        bind(new DisconnectServiceConnection(manager));
        await(() -> states.contains(ConnectionState.IDLE));
        // CONNECTING comes first, and CONNECTED comes before IDLE.
        assertEquals(ConnectionState.CONNECTING, states.get(0));
        assertTrue(states.indexOf(ConnectionState.CONNECTED) < states.indexOf(ConnectionState.IDLE));
        // The disconnect must also end the daemon process whose pid the status recorded.
        await(() -> !ProcessHandle.of(pid).map(ProcessHandle::isAlive).orElse(false));
    }

    @Test
    public void filterForAUidNoPackageOwnsIsAnswered() throws Exception {
        // No package stands under the daemon's uid.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(ShadowPackageManager.class, "packagesForUid")).remove(uid);
        activate(FirewallManagerTest.profile());
        bind(new ConnectServiceConnection(manager));
        await(() -> store.getConnStatus().logContent.contains("rule FIREWALL_RULE " + uid + " 0"));
        bind(new DisconnectServiceConnection(manager));
        await(() -> states.contains(ConnectionState.IDLE));
    }

    @Test
    public void connectingAgainBeforeTheOldDaemonEndsKeepsTheNewConnection() throws Exception {
        activate(FirewallManagerTest.profile());
        bind(new ConnectServiceConnection(manager));
        await(() -> states.contains(ConnectionState.CONNECTED));
        int first = store.getConnStatus().daemonPid;

        // A profile switch or a restart: disconnect, then connect at once. The first daemon is held
        // stopped until the second connection is up, so it ends after the new connect has begun.
        new ProcessBuilder("kill", "-STOP", "" + first).start().waitFor();
        service.get().disconnect();
        // Cleared so that the checks below see only states from the second connection.
        states.clear();
        bind(new ConnectServiceConnection(manager));
        await(() -> states.contains(ConnectionState.CONNECTED) && store.getConnStatus().daemonPid != first);
        new ProcessBuilder("kill", "-CONT", "" + first).start().waitFor();
        await(() -> !ProcessHandle.of(first).map(ProcessHandle::isAlive).orElse(false));
        // The pause and the idle let any report from the first daemon's end come in; the last
        // state must still be CONNECTED.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ConnectionState.CONNECTED, states.get(states.size() - 1));
        int second = store.getConnStatus().daemonPid;
        assertTrue(ProcessHandle.of(second).map(ProcessHandle::isAlive).orElse(false));
        bind(new DisconnectServiceConnection(manager));
        await(() -> !ProcessHandle.of(second).map(ProcessHandle::isAlive).orElse(false));
    }

    @Test
    public void sslPasswordExchangeReachesConnected() throws Exception {
        VpnProperties profile = new VpnProperties();
        // An SSL profile with a user name and password; the daemon's log has to show the login by
        // that name.
        profile.ikeVersion = IkeMode.SSL;
        profile.sslUsername = "alice";
        profile.sslPassword = "wonderland";
        activate(profile);

        bind(new ConnectServiceConnection(manager));
        await(() -> states.contains(ConnectionState.CONNECTED));
        assertTrue(store.getConnStatus().logContent.contains("authenticated as alice"));
        bind(new DisconnectServiceConnection(manager));
        await(() -> states.contains(ConnectionState.IDLE));
        // The whole exchange, up to disconnect, passes through no ERROR state.
        assertFalse(states.contains(ConnectionState.ERROR));
    }
}
