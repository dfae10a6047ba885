/*
 * Checked exception that names the rejected VPN field through ExceptionName and carries a message
 * for it; XnValidator throws it.
 */
package com.dorrelia.api;

public class InvalidVpnPropException extends Exception {
	
	private static final long serialVersionUID = 1L;

	// types
	public enum ExceptionName {
		Key,
		PropName,
		Gateway,
		Local_ID,
		Remote_ID,
		PSK,
		Local_Address,
		Remote_Address,
		IKE_Lifetime,
		IPSEC_Lifetime
	}
	private ExceptionName name;
	private String message;

	// constructor
	public InvalidVpnPropException(ExceptionName name, String message) {
		this.name = name;
		this.message = message;
	}

	public ExceptionName getName() {
		return name;
	}

	/**
	 * Returns the message kept in this class's own field, because the constructor never passes it
	 * to the Exception superclass.
	 */
	public String getMessage() {
		return this.message;
	}
}
