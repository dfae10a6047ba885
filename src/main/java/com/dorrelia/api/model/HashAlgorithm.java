package com.dorrelia.api.model;

/**
 * Hash Algorithm
 */
public enum HashAlgorithm {
    SHA1, SHA256, MD5
}
