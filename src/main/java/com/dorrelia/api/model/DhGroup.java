/*
 * Selectable group values, from NONE through MODP8192 in declaration order.
 */
package com.dorrelia.api.model;

/**
 * Diffie-Hellman group
 */
public enum DhGroup {
    NONE, MODP1024, MODP1536, MODP2048, MODP3072, MODP4096, MODP6144, MODP8192
}
