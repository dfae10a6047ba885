/*
 * Sends system and other apps' broadcasts through the receivers the app registers, and checks the
 * listener reports and the state that follow. setUp clears the singletons and makes
 * VpnService.prepare return null, so a connect needs no consent screen. It then registers a
 * listener that records "state: message". Since no licence is granted, any connect ends in
 * REFUSED, and any disconnect from CONNECTED ends in the disconnect error.
 */
package com.dorrelia.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;

import com.dorrelia.api.callback.StateCallback;
import com.dorrelia.api.model.AlwaysOn;
import com.dorrelia.api.model.ConnectionState;
import com.dorrelia.api.model.VpnProperties;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowVpnService;

import java.util.ArrayList;
import java.util.List;

/**
 * System broadcasts and other apps' requests, delivered through the receivers as the app
 * registers them. The licence stand-in gives no licence, so every start ends at the licence check.
 */
@RunWith(RobolectricTestRunner.class)
public class SystemEventsTest {
    /**
     * The report a connect gives when no licence is granted.
     */
    private static final String REFUSED = "ERROR: Connection fail because no activation information";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> reports = new ArrayList<>();
    private VpnConfigStore store;
    private FirewallManager manager;

    @Before
    public void setUp() throws Exception {
        Singletons.reset();
        // Under Robolectric, a null prepare result means consent is already given, so connects
        // skip VpnActivity.
        ShadowVpnService.setPrepareResult(null);
        store = VpnConfigStore.getInstance(app);
        manager = FirewallManager.getInstance(app);
        manager.registerListener("test", new StateCallback() {
            @Override
            public void onStateChange(ConnectionState state, String msg) {
                reports.add(state + ": " + msg);
            }
        });
    }

    private VpnProperties saveActive(AlwaysOn alwaysOn) throws Exception {
        VpnProperties profile = FirewallManagerTest.profile();
        // The AlwaysOn value is part of the name, so two profiles saved in one test get different
        // names.
        profile.profileName = "office_" + alwaysOn;
        profile.alwaysOn = alwaysOn;
        profile = store.saveProfile(app, profile);
        store.setActiveProfile(profile.key);
        return profile;
    }

    private void send(Intent intent) {
        // Idling the main looper after the broadcast runs the receivers before the test asserts
        // anything.
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void airplaneMode(boolean on) {
        // The setting is written before the broadcast, so a receiver that reads it sees the new
        // value.
        Settings.System.putInt(app.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, on ? 1 : 0);
        send(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED));
    }

    @Test
    public void bootConnectsOnlyAnAlwaysOnProfile() throws Exception {
        // With AlwaysOn disabled, boot starts nothing. After an always-on profile becomes active,
        // boot tries to connect and reaches the licence refusal.
        saveActive(AlwaysOn.Disable);
        send(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(List.of(), reports);

        saveActive(AlwaysOn.Enable);
        send(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(List.of(REFUSED), reports);
    }

    @Test
    public void airplaneModeStopsAConnectedTunnelAndResumesAfter() throws Exception {
        saveActive(AlwaysOn.Disable);
        // The state is set straight to CONNECTED, without any daemon, so there is a tunnel for
        // airplane mode to stop.
        manager.setState(ConnectionState.CONNECTED);
        ConnectionController controller = ConnectionController.getInstance(app);

        // Turning airplane mode on tries to disconnect, leaves the state IDLE and sets the wait
        // flag. Turning it off clears the flag and tries to connect again.
        airplaneMode(true);
        assertEquals(ConnectionState.IDLE, store.getConnStatus().state);
        assertTrue(controller.isWaitAirplane());
        assertEquals(List.of("ERROR: Fail to disconnect because no activation information"), reports);

        reports.clear();
        airplaneMode(false);
        assertFalse(controller.isWaitAirplane());
        assertEquals(List.of(REFUSED), reports);
    }

    @Test
    public void networkTypeChangeWhileConnectedStopsAndSchedulesTheRestart() throws Exception {
        saveActive(AlwaysOn.Disable);
        manager.setState(ConnectionState.CONNECTED);
        // LTE is saved as the last network type while Wi-Fi is made the active network, so the
        // broadcast below reports a change of type.
        ConnectionController.getInstance(app).saveNetworkType(NetworkType.LTE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
        Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        change.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, wifi);

        send(change);
        assertEquals(List.of("ERROR: Fail to disconnect because no activation information"), reports);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Rather than connecting at once, the restart is scheduled as an alarm; the test reads
        // back the action of that alarm's intent.
        assertEquals("com.xnmvpn.boadcast.Request.RestartVpn", shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent().getAction());
    }

    @Test
    public void unsignedOrWronglySignedRequestsGetNoAnswer() throws Exception {
        // Creating the service registers the receiver for requests from other apps.
        Robolectric.buildService(DorreliaVpnService.class).create();
        VpnProperties profile = new VpnProperties();
        profile.profileName = "remote";
        profile.gateways = "vpn.example.com";
        ArrayList<String> data = RsaCipher.getInstance().encrypt(profile.toString());

        // Two requests go out, one with no signature and one with a 256-byte signature that does
        // not match the data. Neither may get a response, and neither may store its profile.
        for (String signature : new String[] {null, Base64.encodeToString(new byte[256], Base64.NO_WRAP)}) {
            Intent request = new Intent("com.xnmvpn.boadcast.Request.Action");
            request.putExtra("RequestAction", "UPDATE_PROFILE");
            request.putStringArrayListExtra("RequestData", data);
            request.putExtra("RequestSignature", signature);
            send(request);
        }

        for (Intent sent : shadowOf(app).getBroadcastIntents())
            assertFalse("com.xnmvpn.boadcast.Response.Action".equals(sent.getAction()));
        assertTrue(store.getProfiles().isEmpty());
    }
}
