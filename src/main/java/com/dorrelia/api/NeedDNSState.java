/*
 * Three-valued DNS setting, reset to UNDEFINED by StartAtNetworkReceiver at boot.
 */
package com.dorrelia.api;

public enum NeedDNSState {
	UNDEFINED,
	FORCE_SKIP,
	FORCE_ADD
}
