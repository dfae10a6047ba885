package com.dorrelia.api.model;

/**
 * States of a license
 */
public enum LicenseState {
    /**
     * An unknown stored name makes LicenseStatus.parse return null.
     */
    NONE, INVALID, EXPIRED, VALID
}
