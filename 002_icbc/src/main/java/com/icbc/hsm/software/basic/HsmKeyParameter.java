package com.icbc.hsm.software.basic;

import com.icbc.bcprov.org.bouncycastle.crypto.CipherParameters;

/**
 * Root of the library's key objects: a plain key (ClearKeyParameter) or a pass-phrase protected
 * one (IcbcKeyParameter). It stands wherever a BouncyCastle key is expected; getBCkey gives the
 * BouncyCastle key itself.
 */
public abstract class HsmKeyParameter implements CipherParameters {

	/**
	 * @return key algorithm: DES, DESede, AES, SM4, SM2, RSA
	 */
	public abstract String getAlgorithm();

	public abstract byte[] getEncoded();

	/**
	 * @return a new BouncyCastle key parameter built from this key
	 * @throws Exception the key cannot be rebuilt
	 */
	public abstract CipherParameters getBCkey() throws Exception;
}
