/*
 * Drives FirewallManager.connect through the consent screen as the app does, with no licence
 * granted. connect opens VpnActivity, and that activity in turn asks for the system's VPN consent.
 * The test answers that request with RESULT_OK, and the listener should then report a single
 * licence error. The stored connection state should stay IDLE.
 */
package com.dorrelia.api;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.dorrelia.api.callback.StateCallback;
import com.dorrelia.api.model.AuthMethod;
import com.dorrelia.api.model.ConnectionState;
import com.dorrelia.api.model.VpnProperties;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FirewallManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Each listener report is stored here as "state: message" in arrival order.
     */
    private final List<String> reports = new ArrayList<>();

    @Before
    public void setUp() {
        // Clears the cached singletons so the managers below are built on this test's application.
        Singletons.reset();
    }

    /** An IKEv2 profile with a pre-shared key that VpnConfigStore accepts. */
    static VpnProperties profile() {
        VpnProperties profile = new VpnProperties();
        profile.profileName = "office";
        profile.gateways = "vpn.example.com";
        profile.authMethod = AuthMethod.PSKEY;
        profile.localId = "client@example.com";
        profile.presharedKey = "secret-key-1";
        profile.localIp = "20.0.0.2";
        profile.remoteIp = "10.1.0.0/16";
        return profile;
    }

    /** Through the consent screen as the app goes: the licence stand-in has given no licence. */
    @Test
    public void connectWithoutLicenceIsRefused() throws Exception {
        VpnConfigStore store = VpnConfigStore.getInstance(app);
        // saveProfile returns the saved profile, whose key is then made the active profile.
        store.setActiveProfile(store.saveProfile(app, profile()).key);
        FirewallManager manager = FirewallManager.getInstance(app);
        manager.registerListener("test", new StateCallback() {
            @Override
            public void onStateChange(ConnectionState state, String msg) {
                reports.add(state + ": " + msg);
            }
        });

        manager.connect();
        // The first activity connect starts must be VpnActivity, the consent screen.
        Intent consent = shadowOf(app).getNextStartedActivity();
        assertEquals(VpnActivity.class.getName(), consent.getComponent().getClassName());
        // VpnActivity is built from that same intent, and setup runs it through its start; it then
        // asks for a result.
        VpnActivity activity = Robolectric.buildActivity(VpnActivity.class, consent).setup().get();
        Intent prepare = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Returning RESULT_OK stands for the user's consent, so connect goes on to the licence
        // check.
        shadowOf(activity).receiveResult(prepare, Activity.RESULT_OK, null);

        // Exactly one report arrives, and it is the licence refusal; nothing reports CONNECTING
        // before it.
        assertEquals(List.of("ERROR: Connection fail because no activation information"), reports);
        assertEquals(ConnectionState.IDLE, store.getConnStatus().state);
    }
}
