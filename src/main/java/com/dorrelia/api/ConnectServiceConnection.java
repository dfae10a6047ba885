/*
 * One-shot binding that asks the VPN service to reconnect: once bound, the binder is cast to
 * LocalBinder, reconnect() is called on its service, and the binding is dropped again.
 */
package com.dorrelia.api;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

final class ConnectServiceConnection implements ServiceConnection {

    final FirewallManager manager;

    ConnectServiceConnection(FirewallManager manager)
    {
        this.manager = manager;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        try
        {
            ((LocalBinder)service).getService().reconnect();
        }
        catch (Exception ex)
        {
            Log.e("xnvpn", "Fail to connect because " + ex.getMessage());
        }
        finally
        {
            // Unbinding in finally releases the binding whether or not reconnect() threw, so the
            // connection is not left bound after one use.
            this.manager.context.unbindService(this);
        }

    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        Log.e("xnvpn", "onServiceDisconnected");
    }
}
