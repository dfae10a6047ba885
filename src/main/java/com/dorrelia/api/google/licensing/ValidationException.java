/*
 * Checked exception for validation failures, with or without a message; serialVersionUID fixes its
 * serialized form.
 */
package com.dorrelia.api.google.licensing;

public class ValidationException extends Exception {
    private static final long serialVersionUID = 1L;

    public ValidationException() {
        super();
    }

    public ValidationException(String s) {
        super(s);
    }
}
