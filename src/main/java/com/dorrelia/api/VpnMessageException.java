/*
 * Checked exception whose getMessage returns its own message field instead of the base class's.
 */
package com.dorrelia.api;

public final class VpnMessageException extends Exception {
	private String message;
	
	@Override
	public final String getMessage() {
		return this.message;
	}
}
