/*
 * Checked exception that carries a ConfigErrorType with a message; getMessage returns that stored
 * message directly instead of the base class's.
 */
package com.dorrelia.api;

public final class VpnConfigException extends Exception {
	private String message;
	private ConfigErrorType errorType;
	
	public VpnConfigException(ConfigErrorType errorType, String message) {
		this.errorType = errorType;
		this.message = message;
	}
	
	@Override
	public final String getMessage() {
		return this.message;
	}
}
