/*
 * Checked exception that carries only a message about a licensing failure.
 */
package com.dorrelia.api;

public final class LicenseException extends Exception {

    public LicenseException(final String message) {
        super(message);
    }

}
