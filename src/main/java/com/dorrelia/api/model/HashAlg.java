package com.dorrelia.api.model;

/**
 * IKE hash algorithm
 */
public enum HashAlg {
    SHA1, SHA2_256, SHA2_512
}
