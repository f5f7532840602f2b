package com.icbc.hsm.software.basic;

import com.icbc.hsm.software.exception.ParmErrorException;
import com.icbc.hsm.software.parms.ClearKeyParameter;

/**
 * Derives a working key from a master key and diversification data.
 */
public class DiversifiedKeyGenerate {

	/**
	 * @param masterKey master key
	 * @param data      diversification data, whole blocks of the master key's algorithm
	 * @param mode      "1": the data encrypted under the master key (ECB) is the derived key
	 * @return derived key, same algorithm as the master key
	 */
	public HsmKeyParameter generate(HsmKeyParameter masterKey, byte[] data, String mode) throws Exception {
		if (!"1".equals(mode)) {
			throw new ParmErrorException("diversify mode error:" + mode);
		}
		String algorithm = masterKey.getAlgorithm();
		byte[] key = SymmetricCipher.blockCipher(algorithm, "ECB", "NOPADDING", true, masterKey, null, data);
		return ClearKeyParameter.getInstance(algorithm, false, key);
	}
}
