package com.icbc.hsm.software.parms;

import com.icbc.bcprov.org.bouncycastle.crypto.CipherParameters;
import com.icbc.bcprov.org.bouncycastle.crypto.params.KeyParameter;
import com.icbc.hsm.software.basic.HsmKeyParameter;
import com.icbc.hsm.software.utils.Helper;
import com.icbc.hsm.utils.encoders.Hex;

import java.util.Arrays;

/**
 * A plain key: raw bytes of a symmetric key, an SM2 private scalar or public point 04||X||Y, or a
 * PKCS#1 DER RSA private or public key. Every getter hands out copies.
 */
public class ClearKeyParameter extends HsmKeyParameter {
	private final String algorithm;
	private final boolean isPrivate;
	private final byte[] key;
	private byte[] id;

	private ClearKeyParameter(String algorithm, boolean isPrivate, byte[] key) {
		this.algorithm = algorithm;
		this.isPrivate = isPrivate;
		this.key = Arrays.copyOf(key, key.length);
	}

	/**
	 * @param algorithm DES, DESede, AES, SM4, SM2 or RSA
	 * @param isPrivate private key of a key pair (ignored for symmetric keys)
	 * @param key       key bytes
	 */
	public static ClearKeyParameter getInstance(String algorithm, boolean isPrivate, byte[] key) {
		return new ClearKeyParameter(algorithm, isPrivate, key);
	}

	@Override
	public String getAlgorithm() {
		return algorithm;
	}

	@Override
	public byte[] getEncoded() {
		return Arrays.copyOf(key, key.length);
	}

	/**
	 * @return SM2private, SM2public, RSAprivate, RSApublic, or null for a symmetric key
	 */
	public String getKeyType() {
		if ("SM2".equalsIgnoreCase(algorithm) || "RSA".equalsIgnoreCase(algorithm)) {
			return algorithm.toUpperCase() + (isPrivate ? "private" : "public");
		}
		return null;
	}

	/**
	 * @return a new KeyParameter over a copy of a symmetric key, else the asymmetric BouncyCastle key
	 */
	@Override
	public CipherParameters getBCkey() throws Exception {
		String keyType = getKeyType();
		if (keyType == null) {
			return new KeyParameter(key);
		}
		return Helper.toAsymmetricKey(getEncoded(), keyType);
	}

	/**
	 * @return hex of a public key (04||X||Y for SM2); null for a private key
	 */
	public String getPublicKey() {
		return isPrivate ? null : Hex.toHexString(key);
	}

	/**
	 * @param id SM2 user ID used when signing or verifying; null for the default
	 */
	public void setId(byte[] id) {
		this.id = id == null ? null : Arrays.copyOf(id, id.length);
	}

	public byte[] getId() {
		return id == null ? null : Arrays.copyOf(id, id.length);
	}
}
