/*
 * One-shot binding that applies a per-app firewall rule: once bound, the binder is cast to
 * LocalBinder, firewallApp(packageName, enabled) is called on its service, and the binding is
 * released. The package name and flag are captured at construction by
 * FirewallManager.updateFirewallRule().
 */
package com.dorrelia.api;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

final class FirewallServiceConnection implements ServiceConnection {

    final FirewallManager manager;
    final String packageName;
    final boolean enabled;

    FirewallServiceConnection(FirewallManager manager, String packageName, boolean enabled)
    {
        this.manager = manager;
        this.packageName = packageName;
        this.enabled = enabled;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        try
        {
            ((LocalBinder)service).getService().firewallApp(packageName, enabled);
        }
        catch (Exception ex)
        {
            Log.e("xnvpn", "Fail to update app firwwall Rule because " + ex.getMessage());
        }
        finally
        {
            // Unbinding in finally releases the binding even when the call throws.
            manager.context.unbindService(this);
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        Log.e("xnvpn", "onServiceDisconnected");
    }
}
