package com.icbc.hsm.extend.cert;

import com.icbc.bcprov.org.bouncycastle.crypto.params.AsymmetricKeyParameter;

/**
 * An SM2 key held by the HSM: the key blob (hex) the HSM gives out, used where BouncyCastle
 * expects a key parameter.
 */
public class IcbcHardKeyParameters extends AsymmetricKeyParameter {

	private final String keyData;

	/**
	 * @param privateKey true for a private key
	 * @param keyData the HSM key blob in hex
	 */
	public IcbcHardKeyParameters(boolean privateKey, String keyData) {
		super(privateKey);
		this.keyData = keyData;
	}

	public String getKeyData() {
		return keyData;
	}
}
