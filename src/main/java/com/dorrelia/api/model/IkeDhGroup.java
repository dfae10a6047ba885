package com.dorrelia.api.model;

/**
 * Diffie-Hellman group offered in IKE phase 1 (no NONE)
 */
public enum IkeDhGroup {
    MODP1024, MODP1536, MODP2048, MODP3072, MODP4096, MODP6144, MODP8192
}
