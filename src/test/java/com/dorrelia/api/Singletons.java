package com.dorrelia.api;

import org.robolectric.util.ReflectionHelpers;

/**
 * The service layer's singletons keep the first context they see; each test gets a new
 * application, so they are dropped between tests.
 */
public final class Singletons {
    public static void reset() {
        for (Class<?> type : new Class<?>[] {FirewallManager.class, VpnConfigStore.class, ConnectionController.class,
                VpnServiceWrapper.class, CertificateManager.class, ConnectionService.class})
            ReflectionHelpers.setStaticField(type, "instance", null);
    }
}
