/*
 * Lifecycle values of a connection; ConnectionStatus defaults to IDLE and serializes them by name.
 */
package com.dorrelia.api.model;

/**
 * Connection State
 */
public enum ConnectionState {

    IDLE,
    WAITING_FOR_TAP,
    WAITING_FOR_NET,
    CONNECTING,
    CONNECTED,
    ERROR,
    DISCONNECTING
}
