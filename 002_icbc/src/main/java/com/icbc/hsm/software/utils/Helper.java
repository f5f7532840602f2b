package com.icbc.hsm.software.utils;

import com.icbc.bcprov.org.bouncycastle.crypto.CipherParameters;
import com.icbc.hsm.software.basic.HsmKeyParameter;
import com.icbc.hsm.software.security.IcbcKeyParser;

/**
 * Turns the library's key objects into BouncyCastle keys.
 */
public class Helper {

	private Helper() {
	}

	/**
	 * @return the BouncyCastle key of a library key object; any other key as it is
	 */
	public static CipherParameters toBCkey(CipherParameters key) throws Exception {
		if (key instanceof HsmKeyParameter) {
			return ((HsmKeyParameter) key).getBCkey();
		}
		return key;
	}

	/**
	 * @see IcbcKeyParser#toAsymmetricKey(byte[], String)
	 */
	public static CipherParameters toAsymmetricKey(byte[] key, String keyType) throws Exception {
		return IcbcKeyParser.toAsymmetricKey(key, keyType);
	}
}
