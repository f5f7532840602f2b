package com.icbc.hsm.software.parms.icbc;

import com.icbc.hsm.software.parms.ClearKeyParameter;

/**
 * Builds the short-lived keys of a session (exchanged, imported or random keys).
 */
public class TempKeyBuilder {

	private TempKeyBuilder() {
	}

	/**
	 * @see ClearKeyParameter#getInstance(String, boolean, byte[])
	 */
	public static ClearKeyParameter LoadKey(String algorithm, boolean isPrivate, byte[] key) {
		return ClearKeyParameter.getInstance(algorithm, isPrivate, key);
	}
}
