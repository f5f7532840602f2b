/*
 * Keeps a symmetric key SM4-encrypted in memory together with its SM3 digest, algorithm, usage,
 * size and management information. The constructor records the digest of the plain key, derives a
 * wrapping key from the pass phrase with getPassword, and stores the wrapped bytes in a
 * KeyParameter. getBCkey derives the wrapping key again from the same pass phrase and salt,
 * unwraps, and compares digests before returning a plain KeyParameter. The salt is created by the
 * constructor's getPassword call, so both derivations match.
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

import java.security.SecureRandom;
import java.util.Arrays;

public class IcbcSymmetricKeyParameter extends IcbcKeyParameter {
	private transient String algorithmType;
	private transient Long keyLengthInBit;
	private transient String keyUsage;
	private transient KeyManagementInformation keyInfo;
	private transient CipherParameters parameters;


	/**
	 * Copy of the pass phrase, empty when none was given; getBCkey derives from it again.
	 */
	private transient byte[] password;
	/**
	 * SM3 digest of the plain key, 32 bytes, which getBCkey compares against the unwrapped result.
	 */
	private transient byte[] keyDigest;
	private transient byte[] salt;

	
	@Override
	public String getAlgorithm() {
		return algorithmType;
	}
	
	public String getUsage() {
		return keyUsage;
	}
	

	/**
	 * keyInfo is null for objects built through the package-private constructors, so this call
	 * throws NullPointerException on them.
	 */
	public String getExpired() {
		return keyInfo.getExpiredDate();
	}
	


	public int getKeySize() {
		return keyLengthInBit.intValue() ;
	}


	public CipherParameters getBCkey() throws Exception {
		// derive the pass phrase that unwraps the stored key
		byte[] passPhrase= this.getPassword(this.password,128);
		
		/** Step1:unwap the stored key wrapped with passphrase */
		byte[] plainKey = this.unwapKey(((KeyParameter) this.parameters).getKey(), passPhrase);
		
	
		/**
		 * Step2:check that the SM3 digest of the key matches the stored value, so a failed unwrap is detected.
		 */

		if (Arrays.equals(sm3(plainKey), keyDigest) == false) {
			throw new Exception("icbc key error!");
		}

		// A new KeyParameter around the unwrapped bytes is returned; parameters keeps only the
		// wrapped form.
		return new KeyParameter(plainKey);
	}
	
	public static IcbcSymmetricKeyParameter getInstance(String algoritm, String usage, KeyManagementInformation kmi,
			byte[] password,byte[] plainKey) {
		return new IcbcSymmetricKeyParameter(algoritm,usage,kmi,password,plainKey);
	}
	
	/**
	 * Builds a key with no algorithm, usage, management information or pass phrase; the pass
	 * phrase becomes an empty array.
	 */
	IcbcSymmetricKeyParameter(byte[] plainKey) {
		this(null,null,null,null,plainKey);
	}


	IcbcSymmetricKeyParameter(String algoritm, String usage,byte[] plainKey) {
		this(algoritm,usage,null,null,plainKey);
	}

	
	private IcbcSymmetricKeyParameter(String algoritm, String usage, KeyManagementInformation kmi, byte[] passPhrase,byte[] plainKey) {
		this.algorithmType = algoritm;
		// A 16-byte key records 128 bits.
		this.keyLengthInBit = Long.valueOf(plainKey.length*8);
		this.keyUsage = usage;
		this.keyInfo = kmi;
		// A null pass phrase is replaced by an empty array so the copy and the key derivation
		// below get a non-null input.
		if (passPhrase == null) {
			passPhrase = new byte[0];
		}
		this.password = new byte[passPhrase.length];

		System.arraycopy(passPhrase, 0, this.password, 0,passPhrase.length);
		// The digest is taken from the plain key before wrapping, so getBCkey can compare it with
		// the unwrapped result.
		this.keyDigest = sm3(plainKey);
		
		// wrap the key with a pass phrase derived from passPhrase
		byte[] wapKey= this.wapKey(plainKey, getPassword(passPhrase,128));

		// parameters holds wrapped bytes, not a usable key, e.g. 32 bytes for a 16-byte key,
		// because PKCS7 adds a full block when the data is aligned.
		this.parameters = new KeyParameter(wapKey);

	}

	
	
	public IcbcKeyParameter getInstance(byte[] enc) {
		return null;
	}


	@Override
	public byte[] getEncoded() {
		return null;
	}


	@Override
	public String toString() {
		return null;
	}

	/**
	 * Computes SM3 in one pass; getDigestSize is 32, so the result is 32 bytes for any input
	 * length.
	 */
	private static byte[] sm3(byte[] data) {
		SM3Digest digest = new SM3Digest();
		digest.update(data, 0, data.length);
		byte[] out = new byte[digest.getDigestSize()];
		digest.doFinal(out, 0);
		return out;
	}

	private byte[] getPassword(byte[] pwd,int numInBit) {
		if(salt==null)
		{
			 SecureRandom sr = new SecureRandom();
			 this.salt = new byte[32];
			 sr.nextBytes(this.salt);

		}
		
		PKCS5S2ParametersGenerator pGenerator = new PKCS5S2ParametersGenerator(new SM3Digest());
		// PBKDF2 over SM3 with 16 iterations and a 32-byte salt made once per object; 128 bits
		// gives a 16-byte SM4 key.
		pGenerator.init(pwd, salt, 16);
		KeyParameter masterKey = (KeyParameter) pGenerator.generateDerivedParameters(numInBit);
		
		return masterKey.getKey();
	}
	
	/**
	 * Encrypts plainData with SM4/PKCS7 under wapKey; returns plainData on failure.
	 */
	private byte[] wapKey(byte[] plainData, byte[] wapKey ) {
		BlockCipherPadding padding  = new PKCS7Padding();
		BlockCipher engine		    = new SM4Engine();
		PaddedBufferedBlockCipher pbbc = new PaddedBufferedBlockCipher(engine,padding);
		pbbc.init(true, new KeyParameter(wapKey));
		
		// For 16 bytes of plain data the estimate is 32, since PKCS7 adds a full block when the
		// data is already aligned.
		int blockSize  = pbbc.getOutputSize(plainData.length);
		byte[] lastword = new byte[blockSize];
		
		int offset = 0;
		int tempLen = 0;
		try {
			tempLen = pbbc.processBytes(plainData, 0, plainData.length, lastword, 0);
			offset = offset + tempLen;
			tempLen = pbbc.doFinal(lastword, offset);
			offset = offset + tempLen;
			pbbc.reset();
		} catch (Exception e) {
			return plainData;
		}
		
		byte[] output = new byte[blockSize];
		// Trims the buffer if fewer bytes were written than estimated, so the result always equals
		// the bytes produced.
		if (offset < blockSize) {
			output = new byte[offset];
			System.arraycopy(lastword, 0, output, 0,
					output.length);
		} else {
			output = lastword;
		}
		
		
		
		return output;
		
	}
	
	/**
	 * Decrypts wrappedData with SM4/PKCS7 under wapKey; returns a zero-filled buffer on failure.
	 */
	private byte[] unwapKey( byte[] wrappedData,byte[] wapKey) {
		BlockCipherPadding padding  = new PKCS7Padding();
		BlockCipher engine		    = new SM4Engine();
		PaddedBufferedBlockCipher pbbc = new PaddedBufferedBlockCipher(engine,padding);
		pbbc.init(false, new KeyParameter(wapKey));
		
		int blockSize  = pbbc.getOutputSize(wrappedData.length);
		byte[] lastword = new byte[blockSize];
		int offset = 0;
		int tempLen = 0;
		try {
			tempLen = pbbc.processBytes(wrappedData, 0, wrappedData.length, lastword, 0);
			offset = offset + tempLen;
			tempLen = pbbc.doFinal(lastword, offset);
			offset = offset + tempLen;
			pbbc.reset();
		} catch (Exception e) {
			return new byte[blockSize]; // all-zero buffer
		}
		
		byte[] output = new byte[blockSize];
		// Decrypting 32 wrapped bytes writes 16 after padding removal, so the 32-byte buffer is
		// cut to 16.
		if (offset < blockSize) {
			output = new byte[offset];
			System.arraycopy(lastword, 0, output, 0,
					output.length);
		} else {
			output = lastword;
		}
		
		
		
		return output;
	}
}
