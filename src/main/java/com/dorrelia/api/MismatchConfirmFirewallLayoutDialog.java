/*
 * Checked exception holding only a message, passed to Exception.
 */
package com.dorrelia.api;

public class MismatchConfirmFirewallLayoutDialog extends Exception {

	private static final long serialVersionUID = 1L;

	public MismatchConfirmFirewallLayoutDialog(String msg) {
		super(msg);
	}

}
