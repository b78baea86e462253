/*
 * Stand-in for the WS-Addressing library of ebmwebsourcing (com.ebmwebsourcing.wsstar:ws-addressing),
 * which no registry serves: only the members that newBroker and the Petals CDK call.
 */
package com.ebmwebsourcing.wsstar.addressing.definition.api;

public class WSAddressingException extends Exception {

	private static final long serialVersionUID = 1L;

	public WSAddressingException(final String message, final Throwable cause) {
		super(message, cause);
	}
}
