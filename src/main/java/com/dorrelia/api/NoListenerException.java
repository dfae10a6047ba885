/*
 * Checked exception holding just a message, handed to the Exception superclass.
 */
package com.dorrelia.api;

public class NoListenerException extends Exception {

	private static final long serialVersionUID = 1L;

	public NoListenerException(String msg) {
		super(msg);
	}

}
