/*
 * Stand-in for the outside 3DES utility com.icbc.crypto.utils.TripleDesCryptFileInputKey, which
 * no reachable registry serves: real 3DES (BouncyCastle's DESede engine) with the call forms
 * BuildTDESDataKey uses. Decided from the name and the callers: the key argument is the 3DES key
 * itself, given as hex text (32 or 48 hex digits), not the path of a key file. Not the vendor's code.
 */
package com.icbc.crypto.utils;

import com.icbc.bcprov.org.bouncycastle.crypto.BlockCipher;
import com.icbc.bcprov.org.bouncycastle.crypto.BufferedBlockCipher;
import com.icbc.bcprov.org.bouncycastle.crypto.engines.DESedeEngine;
import com.icbc.bcprov.org.bouncycastle.crypto.modes.CBCBlockCipher;
import com.icbc.bcprov.org.bouncycastle.crypto.paddings.PKCS7Padding;
import com.icbc.bcprov.org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import com.icbc.bcprov.org.bouncycastle.crypto.params.KeyParameter;
import com.icbc.bcprov.org.bouncycastle.crypto.params.ParametersWithIV;
import com.icbc.bcprov.org.bouncycastle.util.encoders.Hex;

public class TripleDesCryptFileInputKey {

	/**
	 * 3DES over len bytes of in into out.
	 *
	 * @param flag 0 encrypt, 1 decrypt
	 * @param ecb 1 ECB, 0 CBC with a zero IV
	 * @param pad 1 PKCS#5 padding, 0 none (len a multiple of 8)
	 * @param key the 3DES key, 32 or 48 hex digits
	 * @return the number of bytes written, or a negative error: -1 bad key, -2 bad data
	 */
	public static int IcbcTripleDes(byte[] in, int len, byte[] out, int flag, int ecb, int pad, String key) {
		KeyParameter keyParameter = toKey(key);
		if (keyParameter == null) {
			return -1;
		}
		BlockCipher engine = ecb == 1 ? new DESedeEngine() : CBCBlockCipher.newInstance(new DESedeEngine());
		BufferedBlockCipher cipher = pad == 1 ? new PaddedBufferedBlockCipher(engine, new PKCS7Padding())
				: new BufferedBlockCipher(engine);
		cipher.init(flag == 0, ecb == 1 ? keyParameter : new ParametersWithIV(keyParameter, new byte[8]));
		try {
			int n = cipher.processBytes(in, 0, len, out, 0);
			return n + cipher.doFinal(out, n);
		} catch (Exception e) {
			return -2;
		}
	}

	/**
	 * 3DES ECB of one 8-byte block.
	 *
	 * @param flag 0 encrypt, 1 decrypt
	 * @return 8, or a negative error as IcbcTripleDes
	 */
	public static int IcbcTripleDes1(byte[] in, byte[] out, int flag, String key) {
		if (in == null || in.length != 8 || out == null || out.length < 8) {
			return -2;
		}
		return IcbcTripleDes(in, 8, out, flag, 1, 0, key);
	}

	private static KeyParameter toKey(String key) {
		if (key == null || !key.matches("\\p{XDigit}{32}|\\p{XDigit}{48}")) {
			return null;
		}
		return new KeyParameter(Hex.decode(key));
	}
}
