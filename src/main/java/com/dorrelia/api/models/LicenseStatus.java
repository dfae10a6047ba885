/*
 * Holds the result of a license check: state, version, trial days left, key ID and the server that
 * checked it. toString joins these five fields with ';', and fromString reads them back. It
 * returns null on null, empty, short or unparsable input.
 */
package com.dorrelia.api.models;

import android.util.Log;

public class LicenseStatus {
	private static final String TAG = "xnvpn";

	public static enum State {
		NONE, INVALID, EXPIRED, VALID
	};

	public static enum Version {
		UNDEFINED, TRIAL, PREMIUM
	};

	public static enum Server {
		UNDEFINED, XN, Google
	};

	// License Status state
	public State state;
	// Current validated license version
	public Version version;
	// The number of days left on the trialing version
	public int trialDayLeft;
	// The ID of current validate key
	public int keyId;
	// The server that validate key
	public Server server;

	// Constructor
	public LicenseStatus() {
	}

	public LicenseStatus(State state, Version version, int trialDayLeft,
			int keyId) {
		this.state = state;
		this.version = version;
		this.trialDayLeft = trialDayLeft;
		this.keyId = keyId;
		// The four-argument form attributes the status to the XN server, the same default
		// fromString applies.
		this.server = Server.XN;
	}

	public LicenseStatus(State state, Version version, int trialDayLeft,
			int keyId, Server server) {
		this.state = state;
		this.version = version;
		this.trialDayLeft = trialDayLeft;
		this.keyId = keyId;
		this.server = server;
	}

	public String toString() {
		// Calls name() on state, version and server, so all three must be set first. The
		// no-argument constructor leaves them null.
		String s = "" + state.name() + ";" + version.name() + ";"
				+ trialDayLeft + ";" + keyId + ";" + server.name();
		return s;
	}

	public static LicenseStatus fromString(String inputStr) {
		if (inputStr == null || inputStr.isEmpty())
			return null;

		String[] params = inputStr.split(";");
		if (params.length < 4)
			return null;

		try {
			LicenseStatus obj = new LicenseStatus();
			obj.state = State.valueOf(params[0]);
			obj.version = Version.valueOf(params[1]);
			obj.trialDayLeft = Integer.valueOf(params[2]);
			obj.keyId = Integer.valueOf(params[3]);
			// A four-field string such as "VALID;PREMIUM;0;7" still parses, with server set to XN.
			if (params.length >= 5)
				obj.server = Server.valueOf(params[4]);
			else
				obj.server = Server.XN;
			return obj;
		} catch (Exception e) {
			Log.e(TAG, "Fail to parse license statuc object from string '"
					+ inputStr + "' because " + e);
			return null;
		}
	}
}
