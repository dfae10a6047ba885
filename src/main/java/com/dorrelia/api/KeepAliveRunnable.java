/*
 * Self-rescheduling task that keeps the HIPRI mobile route requested while ConnectionController's
 * stored state is CONNECTED, CONNECTING or WAITING_FOR_NET.
 */
package com.dorrelia.api;

import android.preference.PreferenceManager;

import com.dorrelia.api.model.ConnectionState;

final class KeepAliveRunnable implements Runnable {

    final ConnectionController owner;

    KeepAliveRunnable(ConnectionController owner)
    {
        this.owner = owner;
    }

    // Re-requests the HIPRI route every 30 seconds while a connection is active or pending.
    @Override
    public final void run() {
        // If the used-HIPRI flag is false, or the state is any other value, nothing is reposted
        // and the chain ends.
        if (PreferenceManager.getDefaultSharedPreferences(owner.context).getBoolean("xnmvpn.api.used.hipri", false)) {

            boolean isEnabled = (owner.getState() == ConnectionState.CONNECTED || owner.getState() == ConnectionState.CONNECTING ||
                    owner.getState() == ConnectionState.WAITING_FOR_NET);
            if (isEnabled) {
                try {
                    owner.startHipri();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                // Reposted even when startHipri() throws, so a transient failure is retried on the
                // next run.
                owner.getHandler().postDelayed(owner.keepAliveTask, 1000 * 30);
            }
        }
    }
}
