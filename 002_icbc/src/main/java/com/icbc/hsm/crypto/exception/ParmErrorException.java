package com.icbc.hsm.crypto.exception;

/**
 * A parameter given to the library is not acceptable.
 */
public class ParmErrorException extends Exception {

	private static final long serialVersionUID = 1L;

	public ParmErrorException(String message) {
		super(message);
	}
}
