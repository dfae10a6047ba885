/*
 * Passes the API's internal broadcasts on to FirewallManager. State broadcasts update the stored
 * state and reach every registered StateCallback; log broadcasts go to the log listener;
 * connection-history broadcasts go to the status listener. Each action reads its text from the
 * same message extra.
 */
package com.dorrelia.api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dorrelia.api.model.ConnectionState;

import java.util.Iterator;

import com.dorrelia.api.callback.StateCallback;

final class VpnBroadcastReceiver extends BroadcastReceiver {

    final FirewallManager manager;

    VpnBroadcastReceiver(FirewallManager manager)
    {
        this.manager = manager;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("xnvpn.api.broadcast.action".equals(action))
        {
            // A missing or empty state extra is treated as IDLE; a name that matches no
            // ConnectionState constant makes valueOf() throw.
            ConnectionState state = ConnectionState.IDLE;

            String stateName = intent.getStringExtra("xnvpn.api.broadcast.state");
            String msg = intent.getStringExtra("xnvpn.api.broadcast.message");

            if (stateName != null && !stateName.isEmpty())
                state = ConnectionState.valueOf(stateName);

            // The state is stored before listeners run, so a listener that reads it sees the new
            // value.
            manager.setState(state);
            if (!manager.listeners.isEmpty()) {
                for (Iterator iter = manager.listeners.values().iterator(); iter.hasNext(); ) {
                    StateCallback  callback = (StateCallback)iter.next();
                    callback.onStateChange(state, msg);
                }
            }
        }
        else if ("xnvpn.api.update.log.action".equals(action))
        {
            String msg = intent.getStringExtra("xnvpn.api.broadcast.message");
            if (manager.logListener != null)
                manager.logListener.onMessage(msg);
        }
        else if ("xnvpn.api.conn.his.action".equals(action))
        {
            // Only the exact text "reload" gives true; null or anything else gives false.
            String status = intent.getStringExtra("xnvpn.api.broadcast.message");
            if (manager.statusListener != null)
                manager.statusListener.onBoolean(status != null && status.equals("reload"));
        }
    }
}
