package com.dorrelia.api;

import android.content.Context;
import android.util.Log;

import com.dorrelia.api.callback.StringCallback;
import com.dorrelia.api.model.ConnectionStatus;
import com.dorrelia.api.model.VpnProperties;

/**
 * Runs the daemon for the active profile on its own thread, until the daemon ends. Each output
 * line goes to the log broadcast and into the stored log. A daemon that cannot start, or the
 * service's current daemon ending while the service is not stopping, ends the connection; an older
 * daemon's thread just ends.
 */
final class DaemonStarter implements Runnable {
    final DorreliaVpnService service;

    DaemonStarter(DorreliaVpnService service) {
        this.service = service;
    }

    @Override
    public final void run() {
        Context context = service.getApplicationContext();
        final VpnConfigStore store = VpnConfigStore.getInstance(context);
        try {
            VpnProperties profile = store.getActiveProfile();
            VpnDaemonRunner runner = new VpnDaemonRunner(context);
            String[] args = runner.buildDaemonArguments(profile, store.getKey(), store.getCertificate(), store.getCaCrls());
            runner.setOutputListener(new StringCallback() {
                @Override
                public void onMessage(String line) {
                    ConnectionStatus status = store.getConnStatus();
                    status.logContent = status.logContent + line + "\n";
                    store.setConnStatus(status);
                    service.broadcastAction("xnvpn.api.update.log.action", line);
                }
            });
            runner.runDaemon(profile.ikeVersion, args, false);
            if (!service.stopping && Thread.currentThread() == service.watchdogThread)
                service.cleanup();
        } catch (Exception e) {
            Log.e("xnvpn", "Fail to run daemon because " + e);
            service.broadcastError("Fail to run daemon because " + e.getMessage());
            service.cleanup();
        }
    }
}
