package com.dorrelia.api.models;

/**
 * name() and ordinal() follow this listing, so renaming or reordering changes any value stored
 * from them.
 */
public enum VpnState {
	// This is the state where no VPN connection in progress.
	IDLE,

	// VPN connection is in progress.
	CONNECTING,

	// VPN connection was established.
	CONNECTED,

	// VPN connection failed.
	ERROR,

	// When the connection is disconnect
	DISCONNECTING;
}
