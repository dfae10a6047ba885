package com.dorrelia.api;

import com.dorrelia.api.callback.ActionCallback;
import com.dorrelia.api.model.ConnectionState;

/**
 * Told when the system lets go of the tunnel service: a connection that is still up or under way
 * has lost its tunnel, so the daemon is stopped.
 */
final class ConnectionChecker extends ActionCallback {
    final DorreliaVpnService service;

    ConnectionChecker(DorreliaVpnService service) {
        this.service = service;
    }

    @Override
    public final void onAction() {
        ConnectionState state = VpnConfigStore.getInstance(service.getApplicationContext()).getConnStatus().state;
        if (state == ConnectionState.CONNECTED || state == ConnectionState.CONNECTING)
            service.disconnectAsync();
    }
}
