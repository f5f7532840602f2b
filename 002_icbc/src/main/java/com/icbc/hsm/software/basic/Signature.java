/*
 * Signs and verifies by turning a library key into a BouncyCastle key and handing it to the
 * extended Signature class. sign and verify share toBCkey, which attaches a user ID to an EC key
 * when the key object carries one.
 */
package com.icbc.hsm.software.basic;

import com.icbc.bcprov.org.bouncycastle.crypto.CipherParameters;
import com.icbc.bcprov.org.bouncycastle.crypto.params.ECKeyParameters;
import com.icbc.bcprov.org.bouncycastle.crypto.params.ParametersWithID;
import com.icbc.hsm.software.parms.ClearKeyParameter;
import com.icbc.hsm.software.parms.icbc.IcbcAsymmetricKeyParameter;

/**
 * Signatures with the library's key objects, done by {@link com.icbc.hsm.extend.alg.Signature};
 * an SM2 key's user ID goes with it.
 */
public class Signature {

	private Signature() {
	}

	/**
	 * @param algorithm SM3withSM2, NONEwithSM2, PS256/PS384/PS512, xxxWithRSA
	 */
	public static byte[] sign(String algorithm, HsmKeyParameter key, byte[] data) throws Exception {
		return com.icbc.hsm.extend.alg.Signature.sign(algorithm, toBCkey(key), data);
	}

	public static boolean verify(String algorithm, HsmKeyParameter key, byte[] data, byte[] signature)
			throws Exception {
		return com.icbc.hsm.extend.alg.Signature.verify(algorithm, toBCkey(key), data, signature);
	}

	private static CipherParameters toBCkey(HsmKeyParameter key) throws Exception {
		CipherParameters bcKey = key.getBCkey();
		byte[] id = null;
		if (key instanceof ClearKeyParameter) {
			id = ((ClearKeyParameter) key).getId();
		} else if (key instanceof IcbcAsymmetricKeyParameter) {
			id = ((IcbcAsymmetricKeyParameter) key).getId();
		}
		// Only a ClearKeyParameter or IcbcAsymmetricKeyParameter can supply an ID; with no ID, or
		// a non-EC key such as RSA, the bare key is passed on.
		return (id != null && bcKey instanceof ECKeyParameters) ? new ParametersWithID(bcKey, id) : bcKey;
	}
}
