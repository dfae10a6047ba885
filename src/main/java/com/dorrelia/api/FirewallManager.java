/*
 * Public entry point of the VPN API, kept as a process-wide singleton over the application
 * context. connect(), disconnect() and updateFirewallRule() each start the VPN service and then
 * bind once, using a purpose-built ServiceConnection that makes one call and unbinds. Connection
 * state lives in VpnConfigStore and is written through setState(). Listeners registered by key
 * hear of state changes from this class and from VpnBroadcastReceiver. connect() may first route
 * through VpnActivity to get the user's VPN consent before doConnect() checks the active profile.
 */
package com.dorrelia.api;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.VpnService;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import com.dorrelia.api.callback.BooleanCallback;
import com.dorrelia.api.callback.StateCallback;
import com.dorrelia.api.callback.StringCallback;
import com.dorrelia.api.model.CaCrlRecord;
import com.dorrelia.api.model.CertListType;
import com.dorrelia.api.model.CertRecord;
import com.dorrelia.api.model.ConnectionState;
import com.dorrelia.api.model.ConnectionStatus;
import com.dorrelia.api.model.IkeMode;
import com.dorrelia.api.model.LicenseState;
import com.dorrelia.api.model.PrivateKeyRecord;
import com.dorrelia.api.model.VpnProperties;

import java.util.HashMap;
import java.util.Iterator;

public final class FirewallManager {

    private static FirewallManager instance;
    /**
     * Receives true when a connection-history broadcast carries the message "reload", false
     * otherwise; may be null.
     */
    BooleanCallback statusListener;
    /**
     * Receives log text from update-log broadcasts; may be null.
     */
    StringCallback logListener;
    /**
     * Raw map from a caller's key to its StateCallback; registering a second listener under the
     * same key replaces the first. Iterated directly on every state notification.
     */
    HashMap listeners = new HashMap();
    private int connectAttempts = 0;
    Context context = null;
    private SharedPreferences preferences = null;
    /**
     * Source of the activation record; connect and disconnect require its state to be
     * LicenseState.VALID.
     */
    private ConnectionService activationStore = null;
    /**
     * Holds the ConnectionStatus, keys, certificates and profiles; this class reads and writes
     * state through it.
     */
    private VpnConfigStore profileStore = null;
    private BroadcastReceiver statusReceiver = null;

    private FirewallManager(Context apploicationContext) {
        this.context = apploicationContext;
        this.preferences = PreferenceManager.getDefaultSharedPreferences(apploicationContext);
        this.activationStore = ConnectionService.getInstance(apploicationContext);
        this.profileStore = VpnConfigStore.getInstance(apploicationContext);
    }

    /**
     * The first call builds the instance and registers both receivers; later calls return it
     * unchanged and ignore the context passed in.
     */
    public static FirewallManager getInstance(Context context) {
        if (instance == null) {
            Log.d("xnvpn", "Start XNMmVPN API Verison 2.0.0");

            instance = new FirewallManager(context.getApplicationContext());
            if(instance.statusReceiver != null) {
                instance.context.unregisterReceiver(instance.statusReceiver);
            }
            IntentFilter filter = new IntentFilter();
            filter.addAction("xnvpn.api.broadcast.action");
            filter.addAction("xnvpn.api.conn.his.action");
            filter.addAction("xnvpn.api.update.log.action");
            filter.addAction("xnvpn.api.finally.diconnect.action");
            instance.statusReceiver = new VpnBroadcastReceiver(instance);
            // From Android 13 the export flag can be given at registration; RECEIVER_NOT_EXPORTED
            // means only broadcasts from this app or the system reach the receiver.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                instance.context.registerReceiver(instance.statusReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                instance.context.registerReceiver(instance.statusReceiver, filter);
            }
            // Since API 24 connectivity changes, and since API 26 airplane mode, reach only
            // receivers registered at run time.
            IntentFilter systemFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                systemFilter.addAction(Intent.ACTION_AIRPLANE_MODE_CHANGED);
            // The receiver instance is not kept in a field, so it stays registered for the life of
            // the process.
            instance.context.registerReceiver(new BroadcastIntentReceiver(), systemFilter);
        }
        return instance;
    }

    /**
     * Binds with flags 0, so binding does not create the service; callers run startVpnService()
     * first so that onServiceConnected can fire. Returns whether the bind request was accepted.
     */
    private boolean bindVpnService(ServiceConnection conn) {
        Intent intent = new Intent(context, DorreliaVpnService.class);
        boolean success = context.bindService(intent, conn, 0);
        if (!success) {
            Log.d("xnvpn", "Fail to connect to VPN service");
            return false;
        } else {
            return true;
        }
    }

    private void startVpnService() {
        Intent service = new Intent(context, DorreliaVpnService.class);
        context.startService(service);
    }

    /**
     * Sets a one-shot RTC_WAKEUP alarm one second from now that sends the app-local restart
     * broadcast. Request code 0 with the same action means a repeat call reuses the same
     * PendingIntent, which replaces any earlier alarm set for it.
     */
    public final void scheduleRestart() {
        Intent intent = new Intent("com.xnmvpn.boadcast.Request.RestartVpn");
        intent.setPackage(context.getPackageName());
        PendingIntent pintent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarm.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 1000, pintent);
    }

    public final void setLogListener(StringCallback logListener) {
        this.logListener = logListener;
    }

    public final void setStatusListener(BooleanCallback statusListener) {
        this.statusListener = statusListener;
    }

    /**
     * Loads the stored status, changes the state, and clears daemonPid when going IDLE so a later
     * doConnect() does not try to kill that pid, then saves the status back. Example: state
     * CONNECTED with daemonPid 4321, set to IDLE, is saved as IDLE with daemonPid 0.
     */
    public final void setState(ConnectionState state) {
        ConnectionStatus status = profileStore.getConnStatus();
        if (status.state != state)
            status.state = state;
        if (state == ConnectionState.IDLE && status.daemonPid != 0)
            status.daemonPid = 0;
        profileStore.setConnStatus(status);
    }

    public final void registerListener(String key, StateCallback listener) {
        this.listeners.put(key, listener);
    }

    /**
     * Asynchronous: the rule change happens in FirewallServiceConnection after the bind completes,
     * and a failed bind is only logged.
     */
    public final void updateFirewallRule(String packageName, boolean allowed) {
        startVpnService();
        boolean success = bindVpnService(new FirewallServiceConnection(this, packageName, allowed));
        if (!success)
            Log.e("xnvpn", "Fail to bind vpn service");
    }

    /**
     * VpnService.prepare() returns an Intent while the user has not yet granted VPN consent. In
     * that case VpnActivity is launched with the "connect" action, using NEW_TASK because the
     * context is not an Activity; otherwise doConnect() runs directly. Exceptions are only logged.
     */
    public final void connect() {
        try {
            Intent intent = VpnService.prepare(this.context);
            if (intent != null) {
                Intent tunIntent = new Intent(context, VpnActivity.class);
                tunIntent.putExtra("xn.api.action", "connect");
                tunIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(tunIntent);
            } else {
                doConnect();
            }
        } catch (Exception ex) {
            Log.e("xnvpn", "Fail to connect because " + ex);
        }
    }

    /**
     * Checks the activation and the active profile, then resets the stored status, starts the
     * service and binds a ConnectServiceConnection that calls reconnect(). Any failure, including
     * a VpnConfigException for a missing field, resets the state to IDLE and sends every listener
     * an ERROR whose text is "Connection fail because " plus the exception message. With no active
     * profile, nothing is started and no listener is told.
     */
    protected final void doConnect() {
        try {
            if (this.activationStore.getActivation().state != LicenseState.VALID)
                throw new Exception("no activation information");

            ConnectionStatus status = this.profileStore.getConnStatus();
            // A daemon process left over from an earlier run is killed before a new attempt.
            if (status.daemonPid != 0) {
                android.os.Process.killProcess(status.daemonPid);
            }

            PrivateKeyRecord localPrivKey = this.profileStore.getKey();
            CertRecord localCert = this.profileStore.getCertificate();
            this.profileStore.getCaCrls();

            VpnProperties profile = this.profileStore.getActiveProfile();
            if (profile != null) {
                CaCrlRecord sslCa;
                // Any IKE mode other than IKEv2, main or aggressive takes the SSL branch, which
                // needs a TrustedCA entry for profile.sslCa and a non-blank SSL username and
                // password.
                if (profile.ikeVersion != IkeMode.IKEV2 && profile.ikeVersion != IkeMode.MAIN_MODE && profile.ikeVersion != IkeMode.AGGRESSIVE_MODE) {
                    sslCa = this.profileStore.findCaCrl(profile.sslCa);
                    if (sslCa == null || sslCa.type != CertListType.TrustedCA) {
                        throw new VpnConfigException(ConfigErrorType.SSL_ca, "CA Certificate doesn't exist");
                    }

                    if (profile.sslUsername != null && !profile.sslUsername.trim().isEmpty()) {
                        if (profile.sslPassword != null && !profile.sslPassword.trim().isEmpty()) {
                            // The status is reset before the service starts, so counters, log text
                            // and the pid from the previous session are not reported for the new
                            // one.
                            status.state = ConnectionState.IDLE;
                            status.connectTime = System.currentTimeMillis();
                            status.logContent = "";
                            status.daemonPid = 0;
                            status.statusCode = 0;
                            status.txBytes = 0L;
                            status.rxBytes = 0L;
                            this.profileStore.setConnStatus(status);
                            startVpnService();
                            boolean success = this.bindVpnService(new ConnectServiceConnection(this));
                            if (!success) {
                                Log.e("xnvpn", "Fail to bind vpn service");
                            }
                        } else {
                            throw new VpnConfigException(ConfigErrorType.SSL_password, "Password must be not empty");
                        }
                    } else {
                        throw new VpnConfigException(ConfigErrorType.SSL_username, "Username must be not empty");
                    }
                } else {
                    // Each auth method checks its own credentials. PSK needs a local ID and a
                    // preshared key; RSA needs a private key and a certificate fingerprint; the
                    // XAUTH variants also need a non-blank XAuth username and password. Other
                    // methods pass unchecked.
                    switch (profile.authMethod) {
                        case PSKEY:
                            if (profile.localId == null || profile.localId.isEmpty())
                                throw new VpnConfigException(ConfigErrorType.Local_ID, "Local ID must be not empty");
                            if (profile.presharedKey == null || profile.presharedKey == null || profile.presharedKey.isEmpty())
                                throw new VpnConfigException(ConfigErrorType.Local_ID, "Preshared key must be not empty");

                            break;
                        case RSASIG:
                            if (localPrivKey == null || localPrivKey.data == null || localPrivKey.data.length() == 0)
                                throw new VpnConfigException(ConfigErrorType.Local_Sub, "Private key doesn't exist");

                            if (localCert == null || localCert.fingerprint == null || localCert.fingerprint.length() == 0)
                                throw new VpnConfigException(ConfigErrorType.Local_Sub, "Certificate doesn't exist");
                            break;
                        case XAUTH_PSKEY_I:
                            if (profile.localId == null || profile.localId.isEmpty())
                                throw new VpnConfigException(ConfigErrorType.Local_ID, "Local ID must be not empty");
                            if (profile.presharedKey == null || profile.presharedKey == null || profile.presharedKey.isEmpty())
                                throw new VpnConfigException(ConfigErrorType.Local_ID, "Preshared key must be not empty");
                            if (profile.xauthUsername == null || profile.xauthUsername.trim().isEmpty())
                                throw new VpnConfigException(ConfigErrorType.Xauth_username, "Xauth(EAP) username must be not empty");
                            if (profile.xauthPassword == null || profile.xauthPassword.trim().isEmpty())
                                throw new VpnConfigException(ConfigErrorType.Xauth_password, "Xauth(EAP) password must be not empty");
                            break;
                        case XAUTH_RSASIG_I:
                            if (profile.xauthUsername == null || profile.xauthUsername.trim().isEmpty())
                                throw new VpnConfigException(ConfigErrorType.Xauth_username, "Xauth(EAP) username must be not empty");
                            if (profile.xauthPassword == null || profile.xauthPassword.trim().isEmpty())
                                throw new VpnConfigException(ConfigErrorType.Xauth_password, "Xauth(EAP) password must be not empty");
                            if (localPrivKey == null || localPrivKey.data == null || localPrivKey.data.length() == 0)
                                throw new VpnConfigException(ConfigErrorType.Local_Sub, "Private key doesn't exist");
                            if (localCert == null || localCert.fingerprint == null || localCert.fingerprint.length() == 0)
                                throw new VpnConfigException(ConfigErrorType.Local_Sub, "Certificate doesn't exist");
                            break;
                        default:
                            break;
                    }

                    // Both localIp and remoteIp must be non-empty before the connection starts.
                    if (profile.localIp != null && !profile.localIp.isEmpty()) {
                        if (profile.remoteIp == null || profile.remoteIp.isEmpty())
                            throw new VpnConfigException(ConfigErrorType.Local_Address, "Local Address must be not empty");

                        status.state = ConnectionState.IDLE;
                        status.connectTime = System.currentTimeMillis();
                        status.logContent = "";
                        status.daemonPid = 0;
                        status.statusCode = 0;
                        status.txBytes = 0L;
                        status.rxBytes = 0L;
                        this.profileStore.setConnStatus(status);
                        startVpnService();
                        boolean success = this.bindVpnService(new ConnectServiceConnection(this));
                        if (!success)
                            Log.e("xnvpn", "Fail to bind vpn service");
                    } else
                        throw new VpnConfigException(ConfigErrorType.Local_Address, "Local Address must be not empty");
                }

            }
        } catch (Exception ex) {
            this.setState(ConnectionState.IDLE);
            if (!this.listeners.isEmpty()) {
                Iterator iterator = this.listeners.values().iterator();

                while (iterator.hasNext()) {
                    StateCallback callback = (StateCallback) iterator.next();
                    callback.onStateChange(ConnectionState.ERROR, "Connection fail because " + ex.getMessage());
                }
            }
        }

    }

    /**
     * Three outcomes. Without valid activation, listeners get an ERROR. While WAITING_FOR_NET, the
     * disconnect is done here: any daemon is killed, the state is set to IDLE, the stored wait
     * flag is cleared and listeners are told IDLE. Otherwise the service is started, bound with a
     * DisconnectServiceConnection, and a stop request is sent.
     */
    public final void disconnect() {
        Log.d("xnvpn", "disconnect()");

        String err = null;
        if (this.activationStore.getActivation().state != LicenseState.VALID)
            err = "Fail to disconnect because no activation information";
        else if (this.profileStore.getConnStatus().state == ConnectionState.WAITING_FOR_NET) {
            if (this.profileStore.getConnStatus().daemonPid != 0) {
                android.os.Process.killProcess(this.profileStore.getConnStatus().daemonPid);
            }

            this.setState(ConnectionState.IDLE);
            ConnectionController.getInstance(this.context.getApplicationContext()).saveWaitNetwork(false);
            if (!this.listeners.isEmpty()) {
                Iterator iterator = this.listeners.values().iterator();

                while (iterator.hasNext()) {
                    StateCallback callback = (StateCallback) iterator.next();
                    callback.onStateChange(ConnectionState.IDLE, "");
                }
            }
        } else {
            Log.d("xnvpn", "doDisconnect()");
            startVpnService();
            boolean success = bindVpnService(new DisconnectServiceConnection(this));
            if (!success)
                Log.e("xnvpn", "Fail to bind vpn service");
            Intent intent = new Intent(this.context, DorreliaVpnService.class);
            this.context.stopService(intent);
        }

        // Only the activation failure sets err; the other branches send their own notifications or
        // none.
        if (err != null) {
            this.setState(ConnectionState.IDLE);
            if (!this.listeners.isEmpty()) {
                Iterator iterator = this.listeners.values().iterator();

                while (iterator.hasNext()) {
                    StateCallback callback = (StateCallback) iterator.next();
                    callback.onStateChange(ConnectionState.ERROR, err);
                }
            }
        }

    }

    /**
     * Stores WAITING_FOR_NET first, so listeners that query the stored state see the new value,
     * then notifies each one with an empty message.
     */
    public final void setWaitingForNet() {
        this.setState(ConnectionState.WAITING_FOR_NET);
        if (!this.listeners.isEmpty()) {
            Iterator iterator = this.listeners.values().iterator();

            while (iterator.hasNext()) {
                StateCallback callback = (StateCallback) iterator.next();
                callback.onStateChange(ConnectionState.WAITING_FOR_NET, "");
            }
        }

    }
}
