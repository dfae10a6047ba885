package com.dorrelia.api.model;

/**
 * Transport Protocol: "TCP", "UDP".
 */
public enum TransportProtocol {
    TCP, UDP
}
