/*
 * Callback notified through onStateChanged with the new VpnState and detail text.
 */
package com.dorrelia.api;

import com.dorrelia.api.models.VpnState;

public abstract class OnVpnStateChangeListener {
	public abstract void onStateChanged(VpnState state, String detail);
}
