/*
 * Process-wide singleton that tracks which network path the VPN can use and keeps flags across
 * restarts. Connection state is read from VpnConfigStore. HIPRI mobile routing is requested
 * through ConnectivityManager and kept alive by KeepAliveRunnable, which is posted on a
 * main-looper Handler. Small wait, shutdown and network-type flags live in default
 * SharedPreferences under "xnmvpn.api." keys. getNetworkType() picks the current path in a fixed
 * order: active mobile, then HIPRI, then Wi-Fi.
 */
package com.dorrelia.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;

import com.dorrelia.api.model.ConnectionState;

import java.io.IOException;

public final class ConnectionController {

    private static ConnectionController instance;
    private final String LOG_TAG = "xnvpn";
    /**
     * Created on the first getHandler() call and tied to the main looper, so keepAliveTask always
     * runs on the main thread.
     */
    private Handler handler = null;
    Context context;
    private VpnConfigStore stateStore = null;

    /**
     * A single fixed Runnable instance, so stopKeepAlive() can cancel it with removeCallbacks(),
     * which matches by identity.
     */
    Runnable keepAliveTask = new KeepAliveRunnable(this);

    private ConnectionController(Context context) {
        this.context = context;
        stateStore = VpnConfigStore.getInstance(context);
    }

    /**
     * Keeps the application context rather than the caller's, so the singleton does not hold on to
     * an Activity; later calls ignore their argument.
     */
    public static ConnectionController getInstance(Context context) {
        if (instance == null)
            instance = new ConnectionController(context.getApplicationContext());
        return instance;
    }

    final android.os.Handler getHandler()
    {
        if (handler == null)
            handler = new android.os.Handler(Looper.getMainLooper());
        return handler;
    }
    /**
     * Reads the stored status on each call rather than caching it.
     */
    final ConnectionState getState() {
        return stateStore.getConnStatus().state;
    }

    /**
     * Asks the platform to route over the high-priority mobile network. Throws IOException if the
     * connectivity service or the HIPRI network info is unavailable, or if
     * startUsingNetworkFeature returns -1. Synchronized so keep-alive runs and other callers never
     * issue overlapping requests.
     */
    final synchronized void startHipri() throws IOException
    {
        final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null)
            throw new IOException("Fail to turn on Hipri Mobile Netwrok because conectivity manager is null");

        NetworkInfo mobileNetwork = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE_HIPRI);
        if (mobileNetwork == null)
            throw new IOException("Fail to turn on Hipri Mobile Netwrok because network information is null");

        int result = connectivityManager.startUsingNetworkFeature(ConnectivityManager.TYPE_MOBILE, "enableHIPRI");
        if (result == -1)
            throw new IOException("Wrong result of startUsingNetworkFeature, maybe problems");
    }

    /**
     * Returns true only when the HIPRI network reports CONNECTED; a missing service, missing info,
     * a null state or any exception gives false.
     */
    private boolean isHipriActive()
    {
        boolean hipriActive = false;
        try {
            ConnectivityManager connManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connManager == null)
                return false;

            NetworkInfo mobileNetwork = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE_HIPRI);
            if (mobileNetwork == null ||  mobileNetwork.getState() == null )
                return false;

            hipriActive = mobileNetwork.getState().compareTo(NetworkInfo.State.CONNECTED) == 0;
        }
        catch (Exception ex)
        {
            hipriActive = false;
            Log.e(LOG_TAG, "Fail to get hipri network state because " + ex);
        }

        return hipriActive;
    }

    /**
     * Cancels any pending keep-alive run; because KeepAliveRunnable reposts itself only from
     * run(), this ends the 30-second chain.
     */
    protected final void stopKeepAlive()
    {
        try
        {
            getHandler().removeCallbacks(keepAliveTask);
        }
        catch (Exception ex)
        {
            Log.e(LOG_TAG, "Fail to stop hipri keep alive because " + ex);
        }
    }

    /**
     * Saved as the enum name so loadNetworkType() can restore it with valueOf(); commit() writes
     * synchronously.
     */
    protected final void saveNetworkType(NetworkType networkType)
    {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        Editor e = pref.edit();
        e.putString("xnmvpn.api.network.type", networkType.name());
        e.commit();
    }

    protected final void saveSystemShutdown(boolean shutdown)
    {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        Editor e = pref.edit();
        e.putBoolean("xnmvpn.api.system.shutdown", shutdown);
        e.commit();
    }

    /**
     * Resets the flag that KeepAliveRunnable checks first, so the next keep-alive run stops
     * rescheduling.
     */
    protected final void clearHipriUsed()
    {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        Editor e = pref.edit();
        e.putBoolean("xnmvpn.api.used.hipri", false);
        e.commit();
    }

    protected final void saveWaitNetwork(boolean isWaiting)
    {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        Editor e = pref.edit();
        e.putBoolean("xnmvpn.api.wait.netwrok", isWaiting);
        e.commit();
    }

    protected final void saveWaitAirplane(boolean isWaiting)
    {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        Editor e = pref.edit();
        e.putBoolean("xnmvpn.api.wait.airplane", isWaiting);
        e.commit();
    }

    protected final boolean isSystemShutdown()
    {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getBoolean("xnmvpn.api.system.shutdown", false);
    }

    protected final void clearWaitHipri()
    {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        Editor e = pref.edit();
        e.putBoolean("xnmvpn.api.wait.hipri", false);
        e.commit();
    }

    protected final boolean isWaitAirplane()
    {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getBoolean("xnmvpn.api.wait.airplane", false);
    }

    /**
     * A missing or empty stored value maps to NONE; any other string must match a NetworkType
     * constant exactly, or valueOf() throws IllegalArgumentException.
     */
    protected final NetworkType loadNetworkType()
    {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        String networkType =  pref.getString("xnmvpn.api.network.type", "");
        if (networkType == null || networkType.isEmpty())
            return NetworkType.NONE;
        else
            return NetworkType.valueOf(networkType);
    }

    /**
     * Checks in this order: an active, connected TYPE_MOBILE network gives LTE; otherwise a
     * connected HIPRI network gives HIPRI; otherwise an active, connected TYPE_WIFI network gives
     * WIFI; otherwise NONE. Example: on Wi-Fi with HIPRI up, the active network is Wi-Fi, so the
     * first test fails and HIPRI is returned.
     */
    public final NetworkType  getNetworkType() {
        boolean mobileNetworkIsUp = false;
        ConnectivityManager connManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connManager != null)
        {
            NetworkInfo mobileNetwork =  connManager.getActiveNetworkInfo();
            mobileNetworkIsUp = mobileNetwork != null && mobileNetwork.isConnected() && mobileNetwork.getType() == ConnectivityManager.TYPE_MOBILE;
        }

        if (mobileNetworkIsUp)
            return NetworkType.LTE;
        else if (isHipriActive())
            return NetworkType.HIPRI;
        else
        {
            boolean wifiNetworkIsUp = false;
            ConnectivityManager connectionManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectionManager != null)
            {
                NetworkInfo wifiNetwork =  connectionManager.getActiveNetworkInfo();
                wifiNetworkIsUp = wifiNetwork != null && wifiNetwork.isConnected() && wifiNetwork.getType() == ConnectivityManager.TYPE_WIFI;
            }

            if (wifiNetworkIsUp)
                return NetworkType.WIFI;
            else
                return NetworkType.NONE;
        }
    }
}
