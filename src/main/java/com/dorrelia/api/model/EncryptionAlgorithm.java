/*
 * Selectable encryption algorithms as plain constants with no attached data.
 */
package com.dorrelia.api.model;

/**
 * Encryption Algorithm
 */
public enum EncryptionAlgorithm {
    AES_128, AES_192, AES_256, TRIPLE_DES, SEED, ARIA_128, ARIA_192, ARIA_256
}
