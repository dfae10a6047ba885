package com.dorrelia.api.model;

/**
 * The DNS policy.
 */
public enum DnsPolicy {
    /**
     * When a stored name does not match, parse reads it as UNDEFINED.
     */
    UNDEFINED,
    FORCE_SKIP,
    FORCE_ADD
}
