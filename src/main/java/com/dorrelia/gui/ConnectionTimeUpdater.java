/*
 * Shows how long the current connection has lasted. Each run formats the time since the connection
 * status's connectTime into the owner screen's connectionStatus view, then posts the screen's
 * statusRunnable on its handler again one second later.
 */
package com.dorrelia.gui;

import com.dorrelia.api.address.CryptoUtil;

import java.util.Calendar;
import java.util.Locale;

final class ConnectionTimeUpdater implements Runnable {
     final StatusRefresher owner;

    /**
     * @param refresh
     */
    ConnectionTimeUpdater(StatusRefresher refresh) {
        owner = refresh;
    }


    @Override
    public final void run() {
        // Epoch milliseconds minus connectTime; if connectTime was 60 000 ms ago, formatDuration
        // gets 60000.
        long elapsedMillis = Calendar.getInstance(Locale.getDefault()).getTimeInMillis()
                - owner.owner.vpnManager.getConnStatus().connectTime;

        owner.owner.connectionStatus.setText(CryptoUtil.formatDuration(elapsedMillis));
        // Re-posting after 1000 ms makes the displayed duration advance in one-second steps.
        owner.owner.handler.postDelayed(owner.owner.statusRunnable, 1000);
    }
}
