/*
 * Final checked exception that can be built with a detail message or without one.
 */
package com.dorrelia.api.exception;

public final class ApiException extends Exception {
    public ApiException(String message) {
        super(message);
    }

    public ApiException() {
    }
}
