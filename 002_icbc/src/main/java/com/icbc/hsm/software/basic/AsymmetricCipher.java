package com.icbc.hsm.software.basic;

import com.icbc.bcprov.org.bouncycastle.crypto.CipherParameters;
import com.icbc.hsm.extend.C1C2C3ToAns1;
import com.icbc.hsm.software.utils.Helper;

import java.util.Arrays;

/**
 * RSA and SM2 encryption with the library's key objects, done by
 * {@link com.icbc.hsm.extend.alg.AsymmetricCipher}.
 */
public class AsymmetricCipher {

	private AsymmetricCipher() {
	}

	/**
	 * @param algorithm SM2, or an RSA padding (PKCS1PADDING, OAEPPadding, NOPADDING, ...)
	 * @param forEncryption true to encrypt (public key), false to decrypt (private key)
	 * @param key       library key object or BouncyCastle key
	 * @param input     data; SM2 ciphertext is DER SEQUENCE { x, y, C3, C2 }
	 */
	public static byte[] encipher(String algorithm, boolean forEncryption, CipherParameters key, byte[] input)
			throws Exception {
		return com.icbc.hsm.extend.alg.AsymmetricCipher.encipher(algorithm, forEncryption, Helper.toBCkey(key), input);
	}

	/**
	 * @param der SM2 ciphertext DER SEQUENCE { x, y, C3, C2 }
	 * @return the same ciphertext as x||y||C2||C3 (no 04 prefix)
	 */
	public static byte[] reformatC1C2C3(byte[] der) throws Exception {
		byte[] c1c3c2 = com.icbc.hsm.extend.alg.AsymmetricCipher.decode(der);
		return C1C2C3ToAns1.toC1C2C3(Arrays.copyOfRange(c1c3c2, 1, c1c3c2.length));
	}
}
