/*
 * Checked exception for connection-pool failures, built with or without a message.
 */
package com.icbc.hsm.socket.base;

public class ConnectionPoolException extends Exception{
	
	private static final long serialVersionUID = -5903319061891497470L;
	
	public ConnectionPoolException() {
		super();
	}

	public ConnectionPoolException (String message) {
		super(message);	
	}
	
}
