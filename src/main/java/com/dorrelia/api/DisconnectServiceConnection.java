/*
 * One-shot binding that asks the VPN service to disconnect asynchronously. If that call throws,
 * the state is reset to IDLE and every registered StateCallback receives an ERROR with the failure
 * text. The binding is released in all cases.
 */
package com.dorrelia.api;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.dorrelia.api.callback.StateCallback;
import com.dorrelia.api.model.ConnectionState;

import java.util.Iterator;

final class DisconnectServiceConnection implements ServiceConnection {

    final FirewallManager  manager;

    DisconnectServiceConnection(FirewallManager manager)
    {
        this.manager = manager;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        try
        {
            ((LocalBinder)service).getService().disconnectAsync();
        }
        catch (Exception ex)
        {
            Log.e("xnvpn", "Fail to disconnect because " + ex.getMessage());
            // The state is reset to IDLE before listeners are notified, so a listener that reads
            // the state already sees the failure applied.
            manager.setState(ConnectionState.IDLE);
            if (!manager.listeners.isEmpty())
            {
                for (Iterator iter = manager.listeners.values().iterator(); iter.hasNext();) {
                    StateCallback callback = (StateCallback)iter.next();
                    callback.onStateChange(ConnectionState.ERROR, "Fail to disconnect because " + ex.getMessage());
                }
            }
        }
        finally
        {
            // Released in finally so the binding never outlives this single request.
            manager.context.unbindService(this);
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        Log.e("xnvpn", "onServiceDisconnected");
    }
}
