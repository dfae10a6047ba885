/*
 * One button toggles the connection: the current ConnectionStatus decides whether a click asks the
 * screen's FirewallManager to connect or to disconnect.
 */
package com.dorrelia.gui;

import android.view.View;

import com.dorrelia.api.model.ConnectionState;
import com.dorrelia.api.model.ConnectionStatus;

/**
 * Activate/deactivate profile click listener
 * 
 */
final class ToggleConnectionClickListener implements View.OnClickListener {
    final VpnListScreen owner;

    /**
     * Default constructor
     * 
     * @param vpnListScreen
     */
    ToggleConnectionClickListener(VpnListScreen vpnListScreen) {
        owner = vpnListScreen;
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public final void onClick(View view) {
        ConnectionStatus status = owner.vpnManager.getConnStatus();
        // States outside CONNECTED, CONNECTING and WAITING_FOR_NET take the connect branch, so
        // IDLE, ERROR and also WAITING_FOR_TAP lead to a connect.
        if (status.state != ConnectionState.CONNECTED && status.state != ConnectionState.CONNECTING && status.state != ConnectionState.WAITING_FOR_NET) {
            try {
                // The first-connect flag is set before connect() is called; if connect() throws,
                // the flag stays set and the exception is only printed.
                owner.vpnManager.setFirstConnect(true);
                owner.firewallManager.connect();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                owner.firewallManager.disconnect();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
