package com.dorrelia.api.model;

/**
 * Cipher Type: "AES", "Triple_DES".
 */
public enum CipherType {
    AES, Triple_DES
}
