package com.dorrelia.gui;

import com.dorrelia.api.CertificateManager;
import com.dorrelia.api.ConnectionController;
import com.dorrelia.api.ConnectionService;
import com.dorrelia.api.FirewallManager;
import com.dorrelia.api.VpnConfigStore;
import com.dorrelia.api.VpnServiceWrapper;

import org.robolectric.util.ReflectionHelpers;

/** The singletons keep the first context they see; each test gets a new application. */
final class Screens {
    static void resetSingletons() {
        for (Class<?> type : new Class<?>[] {FirewallManager.class, VpnConfigStore.class, ConnectionController.class,
                VpnServiceWrapper.class, CertificateManager.class, ConnectionService.class})
            ReflectionHelpers.setStaticField(type, "instance", null);
    }
}
