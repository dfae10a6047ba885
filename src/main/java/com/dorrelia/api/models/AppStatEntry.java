/*
 * Holds the bytes sent and received by one UID and converts them to and from a "uid,tx,rx" string.
 * fromString returns null when the input is null or empty, has fewer than three fields, or holds a
 * non-numeric field.
 */
package com.dorrelia.api.models;

import android.util.Log;

public class AppStatEntry {
	private static final String TAG = "xnvpn";

	public int mUid;
	public long txBytes, rxBytes;

	public String toString() {
		return new String("" + mUid + "," + txBytes + "," + rxBytes);
	}

	public static AppStatEntry fromString(String inputStr) {
		if (inputStr == null || inputStr.isEmpty())
			return null;

		AppStatEntry stat = new AppStatEntry();
		String[] params = inputStr.split(",");
		if (params.length < 3)
			return null;

		try {
			stat.mUid = Integer.valueOf(params[0]);
			stat.txBytes = Long.valueOf(params[1]);
			stat.rxBytes = Long.valueOf(params[2]);
		} catch (Exception e) {
			Log.e(TAG, "Fail to parse AppStatEntry object from string "
					+ inputStr + " because " + e);
			return null;
		}
		return stat;
	}
}
