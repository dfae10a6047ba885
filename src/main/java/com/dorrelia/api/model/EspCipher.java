/*
 * Nine ESP cipher choices as plain enum constants, no fields.
 */
package com.dorrelia.api.model;

/**
 * ESP cipher
 */
public enum EspCipher {
    AES_128, AES_192, AES_256, TRIPLE_DES, SEED, ARIA_128, ARIA_192, ARIA_256, NULL
}
