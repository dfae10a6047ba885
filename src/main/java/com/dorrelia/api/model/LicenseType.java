package com.dorrelia.api.model;

/**
 * Types of a license
 */
public enum LicenseType {
    /**
     * An unknown stored name makes LicenseStatus.parse return null.
     */
    UNDEFINED,
    TRIAL,
    PREMIUM
}
