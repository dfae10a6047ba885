/*
 * Pairs an app UID with an Ask, Allowed or Denied rule and round-trips it through a "uid,RuleName"
 * string. fromString returns null on null, empty, short or unparsable input.
 */
package com.dorrelia.api.models;

import android.util.Log;

import java.io.Serializable;

public class AppFirewallRule implements Serializable {
	private static final long serialVersionUID = 1L;

	private static final String TAG = "xnvpn";

	public enum FwRule {
		Ask, Allowed, Denied
	};

	public int mUid;
	public FwRule rule;

	public String toString() {
		return "" + mUid + "," + rule.name();
	}

	public static AppFirewallRule fromString(String inputStr) {
		if (inputStr == null || inputStr.isEmpty())
			return null;

		String[] params = inputStr.split(",");
		if (params.length < 2)
			return null;

		try {
			AppFirewallRule appRule = new AppFirewallRule();
			appRule.mUid = Integer.valueOf(params[0]);
			// Both conversions throw on bad text, so "12,allowed" fails because valueOf is
			// case-sensitive. The catch below then returns null.
			appRule.rule = FwRule.valueOf(params[1]);
			return appRule;
		} catch (Exception e) {
			Log.e(TAG, "Fail to parse AppFirewallRule object from string "
					+ inputStr + " because " + e);
			return null;
		}
	}
}
