package com.icbc.hsm.software.exception;

/**
 * A parameter given to the software crypto library is not acceptable.
 */
public class ParmErrorException extends com.icbc.hsm.crypto.exception.ParmErrorException {

	private static final long serialVersionUID = 1L;

	public ParmErrorException(String message) {
		super(message);
	}
}
