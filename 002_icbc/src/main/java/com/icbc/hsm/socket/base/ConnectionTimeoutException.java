/*
 * Checked exception whose only state is the optional message passed to Exception.
 */
package com.icbc.hsm.socket.base;

public class ConnectionTimeoutException extends Exception{
	
	private static final long serialVersionUID = -1702750288948609437L;
	
	public ConnectionTimeoutException () {
		super();
	}

	public ConnectionTimeoutException (String message) {
		super(message);
	}

}
