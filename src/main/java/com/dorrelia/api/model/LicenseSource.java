/*
 * Origin of a license; LicenseStatus stores it by name and defaults to UNDEFINED or XN.
 */
package com.dorrelia.api.model;

public enum LicenseSource {
    UNDEFINED,
    XN,
    Google
}
