/*
 * Four authentication methods as plain enum constants with no fields.
 */
package com.dorrelia.api.model;

/**
 * Authentication method
 */
public enum AuthMethod {
    PSKEY, RSASIG, XAUTH_PSKEY_I, XAUTH_RSASIG_I
}
