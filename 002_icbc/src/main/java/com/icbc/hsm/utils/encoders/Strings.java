package com.icbc.hsm.utils.encoders;

/**
 * String helpers of the library, handed on to BouncyCastle's Strings.
 */
public final class Strings {

	private Strings() {
	}

	/** Each byte becomes the char of the same value (ASCII/ISO-8859-1). */
	public static String fromByteArray(byte[] bytes) {
		return com.icbc.bcprov.org.bouncycastle.util.Strings.fromByteArray(bytes);
	}
}
