/*
 * Stores an SM2 or RSA key with its algorithm, usage, size and management information, keeping
 * private key bytes SM4-encrypted under a key derived from a pass phrase. The constructor copies
 * the pass phrase. For private keys it wraps the key using getPassword and then wapKey, while
 * public keys are kept as a plain copy. getBCkey derives the wrapping key again, unwraps, runs a
 * digest check, and passes the bytes with getKeyType's label to Helper.toAsymmetricKey. Wrapping
 * and unwrapping derive the same key because getPassword creates the salt once and reuses it.
 */
package com.icbc.hsm.software.parms.icbc;

import com.icbc.bcprov.org.bouncycastle.crypto.BlockCipher;
import com.icbc.bcprov.org.bouncycastle.crypto.CipherParameters;
import com.icbc.bcprov.org.bouncycastle.crypto.digests.SM3Digest;
import com.icbc.bcprov.org.bouncycastle.crypto.engines.SM4Engine;
import com.icbc.bcprov.org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator;
import com.icbc.bcprov.org.bouncycastle.crypto.paddings.BlockCipherPadding;
import com.icbc.bcprov.org.bouncycastle.crypto.paddings.PKCS7Padding;
import com.icbc.bcprov.org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import com.icbc.bcprov.org.bouncycastle.crypto.params.KeyParameter;
import com.icbc.hsm.software.basic.MessageDigest;
import com.icbc.hsm.software.utils.Helper;
import com.icbc.hsm.utils.encoders.Hex;

import java.security.SecureRandom;
import java.util.Arrays;

public class IcbcAsymmetricKeyParameter extends IcbcKeyParameter {
	private transient String algorithmType;
	private transient Long keyLengthInBit;
	private transient String keyUsage;
	private transient KeyManagementInformation keyInfo;
	private transient boolean isPrivate;
	private transient byte[] AsymmetricKey;
	private transient byte[] password;
	
	/**
	 * Created by the first getPassword call and never replaced, so later derivations from the same
	 * pass phrase reproduce the same wrapping key.
	 */
	private transient byte[] salt = null;

	// ICBC parms
	private byte[] id;

	@Override
	public String getAlgorithm() {
		return algorithmType;
	}

	public String getUsage() {
		return keyUsage;
	}

	/**
	 * Eight times the length of the bytes given to the constructor, so a 32-byte key reports 256.
	 */
	public int getKeySize() {
		return keyLengthInBit.intValue();
	}

	/**
	 * Requires keyInfo to be set; a null keyInfo throws NullPointerException.
	 */
	public String getExpired() {
		return keyInfo.getExpiredDate();
	}

	/**
	 * @return CipherParameters ICBCKey
	 * @throws Exception e One is producing pass phrase,the other is unwap key
	 *                   wrapped
	 */
	public CipherParameters getBCkey() throws Exception {
		// The 128-bit result is a 16-byte SM4 key; it is derived even for public keys, where it is
		// not used.
		byte[] passPhrase = getPassword(password, 128);

		byte[] plainKey = AsymmetricKey;

		/** Step1:unwap AsymmetricKey wrapped with passphrase */
		if (isPrivate) {
			plainKey = unwapKey(AsymmetricKey, passPhrase);
		} else {
			// Public keys are handed on as a copy, separate from the stored array.
			plainKey = Arrays.copyOfRange(AsymmetricKey, 0, AsymmetricKey.length);
		}
		/**
		 * Step2:check that the SM3 digest of the key matches the stored value,
		 * so a failed unwrap is detected.
		 */

		if (!Arrays.equals(MessageDigest.digest("SM3", plainKey), password)) {
			throw new Exception("icbc key error!");
		}

		passPhrase = null;
		// getKeyType supplies the label, e.g. "SM2private" for a private SM2 key; for algorithms
		// other than SM2 or RSA it passes null.
		return Helper.toAsymmetricKey(plainKey, this.getKeyType());
	}

	/**
	 * @param algoritm : key algorithm .
	 * @param usage :key usage
	 * @param isPrivate : indicates that the key is prviate key or public key
	 * @param keyInfo :KeyManagementInformation obj
	 * @param passPhrase : password for storage
	 * @param plainKey : key which is stored
	 * @return return Icbc asymmetric KeyParameter
	 */
	public static IcbcAsymmetricKeyParameter getInstance(String algoritm, String usage, boolean isPrivate, KeyManagementInformation keyInfo, byte[] passPhrase,
			byte[] plainKey) {
		return new IcbcAsymmetricKeyParameter(algoritm, usage, isPrivate, keyInfo, passPhrase, plainKey);
	}

	private IcbcAsymmetricKeyParameter(String algoritm, String usage, boolean isPrivate, KeyManagementInformation keyInfo, byte[] passPhrase,
			byte[] plainKey) {
		this.algorithmType = algoritm;
		// Size is taken from the plain key before wrapping, so it reflects the key and not the
		// longer wrapped form.
		this.keyLengthInBit = Long.valueOf(plainKey.length * 8);
		this.keyUsage = usage;
		this.keyInfo = keyInfo;
		this.isPrivate = isPrivate;
		
		// The pass phrase is copied, so later changes to the caller's array do not affect this
		// object; a null pass phrase throws here.
		this.password = new byte[passPhrase.length];
		System.arraycopy(passPhrase, 0, this.password, 0,passPhrase.length);

		if (!isPrivate) {
			this.AsymmetricKey = Arrays.copyOf(plainKey, plainKey.length);
		} else {
			// Wrapping calls getPassword, which creates the salt at this point; getBCkey later
			// reuses it.
			this.AsymmetricKey = wapKey(plainKey,
					getPassword(passPhrase, 128));
		}

		// SM2 keys get a fixed default id from the hex constant; setId can replace it.
		if ("SM2".equalsIgnoreCase(this.algorithmType))
			this.setId(Hex.decode("31323334353637383132333435363738"));
	}

	public IcbcKeyParameter getInstance(byte[] enc) {
		
		return null;
	}

	/**
	 * @param value : SM2 KEY PARMS
	 */
	public void setId(byte[] value) {
		if (value == null) {
			id = null;
			return;
		}
		// Stored as a copy, and getId returns a copy, so callers never share the internal array.
		id = Arrays.copyOf(value, value.length);
	}
	
	/**
	 * @return  get id
	 */
	public byte[] getId() {
		if (id == null)
			return null;
		return Arrays.copyOf(id, id.length);
	}

	@Override
	public byte[] getEncoded() {
		return null;
	}

	@Override
	public String toString() {
		return null;
	}

	public String getPublicKey() {
		if (!this.isPrivate)
			return Hex.toHexString(AsymmetricKey);
		return null;
	}

	
	private byte[] getPassword(byte[] pwd, int numInBit) {
		if (salt == null) {
			SecureRandom sr = new SecureRandom();
			this.salt = new byte[32];
			sr.nextBytes(this.salt);
			
		}

		PKCS5S2ParametersGenerator pGenerator = new PKCS5S2ParametersGenerator(new SM3Digest());
		// PBKDF2 with SM3 as the hash and 16 iterations over the 32-byte salt; a numInBit of 128
		// yields 16 bytes.
		pGenerator.init(pwd, salt, 16);
		KeyParameter masterKey = (KeyParameter) pGenerator.generateDerivedParameters(numInBit);
		
		return masterKey.getKey();
	}

	private byte[] wapKey(byte[] plainData, byte[] wapKey) {
		BlockCipherPadding padding = new PKCS7Padding();
		BlockCipher engine = new SM4Engine();
		PaddedBufferedBlockCipher pbbc = new PaddedBufferedBlockCipher(engine, padding);
		pbbc.init(true, new KeyParameter(wapKey));

		// With SM4 and PKCS7 the estimate rounds up to the next block and always adds padding,
		// e.g. 32 key bytes give 48 and 20 give 32.
		int blockSize = pbbc.getOutputSize(plainData.length);
		byte[] lastword = new byte[blockSize];
		byte[] output = new byte[blockSize];

		int offset = 0;
		int tempLen = 0;
		try {
			tempLen = pbbc.processBytes(plainData, 0, plainData.length, lastword, 0);
			offset = offset + tempLen;
			tempLen = pbbc.doFinal(lastword, offset);
			offset = offset + tempLen;
			pbbc.reset();
		} catch (Exception e) {
			// If encryption throws, the input is returned unchanged.
			return plainData;
		}

		if (offset < blockSize) {
			output = new byte[offset];
			System.arraycopy(lastword, 0, output, 0, output.length);
		} else {
			output = lastword;
		}

		return output;
	}

	private byte[] unwapKey(byte[] wrappedData, byte[] wapKey) {
		BlockCipherPadding padding = new PKCS7Padding();
		BlockCipher engine = new SM4Engine();
		PaddedBufferedBlockCipher pbbc = new PaddedBufferedBlockCipher(engine, padding);
		pbbc.init(false, new KeyParameter(wapKey));

		// For decryption the estimate equals the input length, e.g. 48; once padding is removed,
		// offset is smaller, e.g. 32, and the result is trimmed below.
		int blockSize = pbbc.getOutputSize(wrappedData.length);
		byte[] lastword = new byte[blockSize];
		byte[] output = new byte[blockSize];

		int offset = 0;
		int tempLen = 0;
		try {
			tempLen = pbbc.processBytes(wrappedData, 0, wrappedData.length, lastword, 0);
			offset = offset + tempLen;
			tempLen = pbbc.doFinal(lastword, offset);
			offset = offset + tempLen;
			pbbc.reset();
		} catch (Exception e) {
			// On failure the zero-filled buffer of the estimated size is returned instead of
			// throwing.
			return output;
		}

		if (offset < blockSize) {
			output = new byte[offset];
			System.arraycopy(lastword, 0, output, 0, output.length);
		} else {
			output = lastword;
		}

		return output;
	}

	
	/**
	 * Maps the algorithm, matched case-insensitively, and the private flag to the label passed to
	 * Helper.toAsymmetricKey.
	 */
	public String getKeyType( ) {
		if("SM2".equalsIgnoreCase(this.algorithmType)) {
			if(this.isPrivate)
				return "SM2private";
			else
				return "SM2public";
				
		}else if("RSA".equalsIgnoreCase(this.algorithmType)) {
			if(this.isPrivate)
				return "RSAprivate";
			else
				return "RSApublic";
		}
		
		return null;
	}
}
