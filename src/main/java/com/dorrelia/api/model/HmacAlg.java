package com.dorrelia.api.model;

/**
 * ESP HMAC algorithm
 */
public enum HmacAlg {
    SHA1, SHA2_256, SHA2_384, SHA2_512, HAS160
}
