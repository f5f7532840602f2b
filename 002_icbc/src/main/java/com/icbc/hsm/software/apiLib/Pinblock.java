package com.icbc.hsm.software.apiLib;

import com.icbc.hsm.software.basic.HsmKeyParameter;
import com.icbc.hsm.software.basic.Rules;
import com.icbc.hsm.software.basic.SymmetricCipher;
import com.icbc.hsm.software.exception.ParmErrorException;
import com.icbc.hsm.utils.Util;
import com.icbc.hsm.utils.encoders.Hex;

import java.security.SecureRandom;

/**
 * Builds a PIN block and encrypts it (ECB) under a PIN key. The block is one cipher block: 8 bytes
 * for DES/DESede, 16 for SM4/AES; the PIN field is control digit, PIN length, PIN and fill, the PAN
 * field is the 12 account digits right-aligned behind zeros.
 */
public class Pinblock {

	private static final String API_NAME = "pin";

	private final String scheme;

	private Pinblock(String scheme) {
		this.scheme = scheme;
	}

	/**
	 * @return a Pinblock whose encipherPin takes the 12-digit PAN (ISO 9564 format 0)
	 */
	public static Pinblock getInstance() {
		return new Pinblock(null);
	}

	/**
	 * @param scheme name of the block scheme, e.g. "ICBC"
	 * @return a Pinblock whose encipherPin takes the PIN block format: "0" (format 0 without PAN),
	 *         "1" (random digit fill) or "2" (F fill)
	 */
	public static Pinblock getInstance(String scheme) {
		return new Pinblock(scheme);
	}

	/**
	 * @param key    PIN key (DES, DESede, SM4, AES)
	 * @param pin    4 to 12 digits
	 * @param panOrFormat 12-digit PAN for getInstance(), the format for getInstance(scheme)
	 * @return hex of the encrypted PIN block
	 */
	public String encipherPin(HsmKeyParameter key, String pin, String panOrFormat) throws Exception {
		if (!Rules.parmCheck(key.getAlgorithm(), key, API_NAME)) {
			throw new ParmErrorException("key type error!");
		}
		if (pin == null || !pin.matches("\\p{Digit}{4,12}")) {
			throw new ParmErrorException("pin error!");
		}
		String format = scheme == null ? "0" : panOrFormat;
		String pan = scheme == null ? panOrFormat : "000000000000";
		if (pan == null || !pan.matches("\\p{Digit}{12}")) {
			throw new ParmErrorException("pan error!");
		}
		int hexLen = ("DES".equalsIgnoreCase(key.getAlgorithm()) || "DESede".equalsIgnoreCase(key.getAlgorithm())) ? 16 : 32;
		StringBuilder pinField = new StringBuilder(format).append(Integer.toHexString(pin.length())).append(pin);
		SecureRandom random = new SecureRandom();
		while (pinField.length() < hexLen) {
			if ("1".equals(format)) {
				pinField.append(random.nextInt(10));
			} else if ("0".equals(format) || "2".equals(format)) {
				pinField.append('F');
			} else {
				throw new ParmErrorException("pinblock format error:" + format);
			}
		}
		String panField = String.format("%" + hexLen + "s", pan).replace(' ', '0');
		byte[] block = Util.Xor(Hex.decode(pinField.toString()), Hex.decode(panField));
		return Hex.toHexString(SymmetricCipher.blockCipher(key.getAlgorithm(), "ECB", "NOPADDING", true, key, null, block));
	}
}
