package com.dorrelia.api;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemProperties;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * Network helpers of the old XnVpnService and its receivers. The network type and the hipri
 * request hand on to ConnectionController, which holds that logic in the current version.
 */
public final class VpnUtils {
	private static final String TAG = "xnvpn";

	private VpnUtils() {
	}

	public static NetworkType getCurrentNetworkType(Context context) {
		return ConnectionController.getInstance(context).getNetworkType();
	}

	public static boolean isConnectedMobileNetwork(Context context) {
		return isActiveNetwork(context, ConnectivityManager.TYPE_MOBILE);
	}

	public static boolean isConnectedWifiNetwork(Context context) {
		return isActiveNetwork(context, ConnectivityManager.TYPE_WIFI);
	}

	/**
	 * True when the hipri route is connected, whichever network is the active one.
	 */
	public static boolean isConnectedHipriMobileNetwork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE_HIPRI);
		return info != null && info.isConnected();
	}

	private static boolean isActiveNetwork(Context context, int type) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected() && info.getType() == type;
	}

	/**
	 * Whether the user lets the device use mobile data; false when it cannot be read.
	 */
	public static boolean isMobileDataEnabled(Context context) {
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			return tm != null && tm.isDataEnabled();
		} catch (Exception ex) {
			Log.e(TAG, "Fail to read mobile data state because " + ex);
			return false;
		}
	}

	public static void turnOnHipriMobileNetwrok(Context context) throws IOException {
		ConnectionController.getInstance(context).startHipri();
	}

	/**
	 * Asks for a route over the hipri network to every gateway in the list (separated by commas,
	 * semicolons or spaces). True only when each gateway got its route.
	 */
	public static boolean setRouteHipriMobileNetwrok(Context context, String gateways) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null || gateways == null || gateways.trim().isEmpty())
			return false;
		boolean routed = true;
		for (String host : gateways.trim().split("[,;\\s]+")) {
			try {
				routed &= cm.requestRouteToHostAddress(ConnectivityManager.TYPE_MOBILE_HIPRI, InetAddress.getByName(host));
			} catch (Exception ex) {
				Log.e(TAG, "Fail to route " + host + " because " + ex);
				routed = false;
			}
		}
		return routed;
	}

	/**
	 * This app's log lines (tag xnvpn) from the system log; empty when the log cannot be read.
	 */
	public static String readLogContent() {
		StringBuilder sb = new StringBuilder();
		try {
			Process p = new ProcessBuilder("logcat", "-d", "-v", "time", "-s", TAG).redirectErrorStream(true).start();
			BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
			String line;
			while ((line = in.readLine()) != null)
				sb.append(line).append('\n');
			in.close();
		} catch (IOException ex) {
			Log.e(TAG, "Fail to read log because " + ex);
		}
		return sb.toString();
	}

	/** DNS servers of the mobile (hipri) interface. */
	public static List<String> getHipriDNS() {
		return readDns("net.rmnet0.dns");
	}

	/** DNS servers of the active network. */
	public static List<String> getCurrentDNS() {
		return readDns("net.dns");
	}

	private static List<String> readDns(String prefix) {
		List<String> servers = new ArrayList<String>();
		for (int i = 1; i <= 2; i++) {
			String dns = SystemProperties.get(prefix + i);
			if (dns != null && !dns.isEmpty())
				servers.add(dns);
		}
		return servers;
	}
}
