package com.icbc.hsm.crypto.commands;

/**
 * Codes of the HSM request fields: modes, paddings, block positions, key types, PIN-block formats,
 * hash and signature algorithms, default IVs and empty keys.
 */
public final class HsmCmdConstant {

	private HsmCmdConstant() {
	}

	/** Chaining mode of the data commands. */
	public static final String ENCRYPTION_MODE_ECB = "0";
	public static final String ENCRYPTION_MODE_CBC = "1";

	/** Padding of the data commands. */
	public static final String ENCRYPTION_PAD_NONE = "0";
	public static final String ENCRYPTION_PAD_X923 = "1";
	public static final String ENCRYPTION_PAD_PKCS = "2";

	/** Position of a data block: the only one, one before the last (the IV is returned), the last. */
	public static final String ENCRYPTION_BLOCK_ONLY = "0";
	public static final String ENCRYPTION_BLOCK_NONE_FINAL = "1";
	public static final String ENCRYPTION_BLOCK_FINAL = "2";

	/** MAC algorithm: ANSI X9.9/X9.19, EMV/PBOC (0x80 padding). */
	public static final String MAC_ANSIX = "0";
	public static final String MAC_EMV = "1";

	/** Position of a MAC block; FIRST and MIDDLE return the chaining value, ONLY and FINAL the MAC. */
	public static final String MAC_BLOCK_ONLY = "0";
	public static final String MAC_BLOCK_FIRST = "1";
	public static final String MAC_BLOCK_MIDDLE = "2";
	public static final String MAC_BLOCK_FINAL = "3";

	/** Default IVs (hex). */
	public static final String DEFAULTDESIV = "0000000000000000";
	public static final String DEFAULTSM4IV = "00000000000000000000000000000000";
	public static final String DEFAULTAESIV = "00000000000000000000000000000000";

	/** An all-zero key field: no key given. */
	public static final String EMPTYDESKEY = "000000000000000000000000000000000000000000000000000000000000000000000000";
	public static final String EMPTYSM4KEY = "00000000000000000000000000000000000000000000000000000000";

	/** Key types. */
	public static final String KEK = "0010";
	public static final String ZMK = "0010";
	public static final String KGK = "0020";
	public static final String DEK = "0040";
	public static final String PIK = "0050";
	public static final String MAK = "0070";

	/** DES key length: single, double, triple. */
	public static final String SINGLE = "1";
	public static final String DOUBLE = "2";
	public static final String TRIPLE = "3";

	/** PIN-block formats. */
	public static final String PIN_FORMAT_ISO_0 = "0";
	public static final String PIN_FORMAT_ISO_1 = "1";
	public static final String PIN_FORMAT_ISO_2 = "2";
	public static final String PIN_FORMAT_4 = "4";
	public static final String PIN_FORMAT_5 = "5";

	/** Hash of SM2 sign/verify: data already hashed, SM3 without ID, SM3 with ID (Z value). */
	public static final String HASH_NONE = "0";
	public static final String HASH_SM3 = "1";
	public static final String HASH_SM3WITHID = "2";

	/** SM3_OWH modes: plain SM3, or with an ID and an SM2 private key, public key or X||Y. */
	public static final String HASH_SM3_ONLY = "0";
	public static final String HASH_SM3_ID_SM2PRV = "1";
	public static final String HASH_SM3_ID_SM2PUB = "2";
	public static final String HASH_SM3_ID_XY = "3";

	/** SHA_OWH modes. */
	public static final String HASH_SHA1 = "1";
	public static final String HASH_SHA256 = "2";
	public static final String HASH_SHA384 = "3";
	public static final String HASH_SHA512 = "4";

	/** RSA signature algorithms (the same ids as the SHA_OWH modes). */
	public static final String NONEWITHRSA = "0";
	public static final String SHA1WITHRSA = "1";
	public static final String SHA256WITHRSA = "2";
	public static final String SHA384WITHRSA = "3";
	public static final String SHA512WITHRSA = "4";

	/** SM2 ciphertext layout: C1||C3||C2, or ASN.1. */
	public static final String DATA_MODE_C1C3C2 = "1";
	public static final String DATA_MODE_ASN1 = "2";

	/** SM2 key usage. */
	public static final String SM2_KEY_USAGE_SIGN = "0";
	public static final String SM2_KEY_USAGE_ENCRYPTION = "1";
	public static final String SM2_KEY_USAGE_BOTH = "2";

	/** Forms of key blobs (hex): SM4, DES, SM2 public, SM2 private. */
	public static final String PATTERN_KEY_TYPE_SM4 = "\\p{XDigit}{56}";
	public static final String PATTERN_KEY_TYPE_DES = "\\p{XDigit}{72}";
	public static final String PATTERN_KEY_TYPE_SM2PUB = "\\p{XDigit}{152}";
	public static final String PATTERN_KEY_TYPE_SM2PRV = "\\p{XDigit}{216}";
}
