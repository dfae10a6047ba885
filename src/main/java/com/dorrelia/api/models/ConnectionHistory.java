/*
 * Records one VPN session: a key, connect time, duration, total bytes sent and received, and an
 * optional per-app AppStatEntry list. It is written as space-separated fields, with the app
 * entries joined by ';' into a sixth field. fromString reverses toString and returns null on null,
 * empty or short input or on a non-numeric total. A malformed app entry is only dropped from the
 * list.
 */
package com.dorrelia.api.models;

import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ConnectionHistory implements Serializable {
	private static final long serialVersionUID = 1L;

	private static final String TAG = "xnvpn";

	// Identifies this Connection History
	public String key = "";

	// Time when VPN tunnel connects
	public long connectTime;
	// VPN connection duration
	public long duration;
	// Total sent/receive bytes including all apps
	public long txBytes, rxBytes;

	public List<AppStatEntry> appStatEntries;

	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(key).append(" ");
		sb.append(connectTime).append(" ");
		sb.append(duration).append(" ");
		sb.append(txBytes).append(" ");
		sb.append(rxBytes).append(" ");
		if (appStatEntries != null && !appStatEntries.isEmpty()) {
			for (AppStatEntry stat : appStatEntries) {
				sb.append(stat.toString()).append(";");
			}
		}
		return sb.toString();
	}

	public static ConnectionHistory fromString(String inputStr) {
		if (inputStr == null || inputStr.isEmpty())
			return null;

		ConnectionHistory his = new ConnectionHistory();
		// The key must hold no space. For example, key "a b" pushes "b" into connectTime,
		// Long.valueOf fails and null is returned. toString's trailing space adds no field,
		// because split drops trailing empty strings.
		String[] params = inputStr.split(" ");
		if (params.length < 5)
			return null;

		try {
			his.key = params[0];
			his.connectTime = Long.valueOf(params[1]);
			his.duration = Long.valueOf(params[2]);
			his.txBytes = Long.valueOf(params[3]);
			his.rxBytes = Long.valueOf(params[4]);

			if (params.length > 5) {
				his.appStatEntries = new ArrayList<AppStatEntry>();
				String[] stats = params[5].split(";");
				for (String appStats : stats) {
					AppStatEntry stat = AppStatEntry.fromString(appStats);
					if (stat != null) {
						his.appStatEntries.add(stat);
					}
				}
			}
		} catch (Exception e) {
			Log.e(TAG,
					"Fail to parse ConnectionHistory object from string "
							+ inputStr + " because " + e);
			return null;
		}
		return his;
	}
}
