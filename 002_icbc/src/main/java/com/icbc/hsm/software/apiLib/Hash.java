/*
 * Computes message digests using an algorithm name fixed when the object is built, which is passed
 * straight to MessageDigest.digest. The signer-bound overloads first hash a ZA block made of the
 * signer ID length, the signer ID (a fixed default when null), fixed curve constants and the
 * public key coordinates. They then hash ZA followed by the data with the same algorithm. The
 * key-based overload gets the public key as hex, either read directly or computed from a private
 * scalar, and hands off to the string overload. Only the algorithm name is stored, so one instance
 * can be reused across calls.
 */
package com.icbc.hsm.software.apiLib;

import com.icbc.bcprov.org.bouncycastle.crypto.CipherParameters;
import com.icbc.bcprov.org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import com.icbc.bcprov.org.bouncycastle.math.ec.ECPoint;
import com.icbc.bcprov.org.bouncycastle.math.ec.FixedPointCombMultiplier;
import com.icbc.hsm.software.basic.HsmKeyParameter;
import com.icbc.hsm.software.basic.MessageDigest;
import com.icbc.hsm.software.config.IcbcEnvironment;
import com.icbc.hsm.software.parms.ClearKeyParameter;
import com.icbc.hsm.software.parms.icbc.IcbcAsymmetricKeyParameter;
import com.icbc.hsm.utils.encoders.Hex;

/**
 * Hash class for message digest<br>
 */
public class Hash {
	
	/**
	 * API name
	 */
	public static final String API_NAME = "hash";
	
	private String hashAlgorithm;
	
	private Hash(String algorithm) {
        this.hashAlgorithm = algorithm;
    }
	
	/**
	 * @param algorithm hash algorithm
	 * @return Hash object
	 */
	public static Hash getInstance(String algorithm) {
		// The name is not validated here; it is used unchanged on every GenerateHash call.
		return new Hash(algorithm);
	}
		
	/**
	 * @param data Clear text数据
	 * @return Summary Data
	 */
	public byte[] GenerateHash(byte[] data) throws Exception {
		
		return MessageDigest.digest(hashAlgorithm, data);
	}
	
	
	/**
	 * Public Digest algorithm
	 * Summary type ZA': ZA' = H256(uint16(Entlen) || IDA || ECC.a || ECC.b || ECC.Gx || ECC.Gy || ECC.xA || ECC.yA) 
     * M' = H256 (ZA' || M)
	 * @param data Clear text数据
	 * @param userId Signer ID
	 * @param publicKey SM2 Public Key
	 * @return Summary Result
	 */
	public byte[] GenerateHash(byte[] data, byte[] userId, String publicKey) throws Exception {
		String hashALG = this.hashAlgorithm;
		MessageDigest messageDigest = null;
		String userIdSM2 = null;
		String zaData = null; 
		byte[] result=null;
		byte[] za=null;
		
		if (userId == null) {
			userIdSM2 = "31323334353637383132333435363738";
		} else {
			userIdSM2 = Hex.toHexString(userId);
		}
		// Only a 130-hex-character key starting with "04" is accepted, meaning 1 prefix byte plus
		// two 32-byte coordinates. The prefix is dropped so that only the 128 characters of X||Y
		// go into ZA. Any other length or prefix throws.
		if(publicKey.length()==130 && publicKey.startsWith("04")) {
			publicKey = publicKey.substring(2);
		}else {
			throw new Exception("key data error");
		}
		zaData = userIdSM2
			+ "FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF00000000FFFFFFFFFFFFFFFC"
			+ "28E9FA9E9D9F5E344D5A9E4BCF6509A7F39789F515AB8F92DDBCBD414D940E93"
			+ "32C4AE2C1F1981195F9904466A39C9948FE30BBFF2660BE1715A4589334C74C7"
			+ "BC3736A2F4F6779C59BDCEE36B692153D0A9877CC62A474002DF32E52139F0A0"
			+ publicKey;
				
		// The ID length is counted in bits and written as four hex digits. For example, a 16-byte
		// ID gives 32 hex characters, which is 128 bits and is written as "0080".
		String entlen = String.format("%1$04x", userIdSM2.length()*4);
		za = MessageDigest.digest(hashALG, Hex.decode(entlen + zaData));
		// The second hash input is ZA followed by the data; a null data array fails here.
		byte[] m = new byte[za.length + data.length];

        System.arraycopy(za, 0, m, 0, za.length);
        System.arraycopy(data, 0, m, za.length, data.length);
        
		result = MessageDigest.digest(hashALG, m);
			
		return result;
	}

	/**
	 * Public Digest algorithm
	 * @param data Clear text数据
	 * @param userId Signer ID
	 * @param key SM2 Private Key/public key
	 * @return Summary Result
	 */
	public byte[] GenerateHash(byte[] data, byte[] userId, HsmKeyParameter key) throws Exception {
		String publicKey = null;
		if (key instanceof ClearKeyParameter) {
			ClearKeyParameter temp = (ClearKeyParameter) key;
			if ("SM2private".equalsIgnoreCase(temp.getKeyType())) {
				CipherParameters cipherParameters = temp.getBCkey();
				if (cipherParameters instanceof ECPrivateKeyParameters) {
					ECPrivateKeyParameters priKey = (ECPrivateKeyParameters) cipherParameters;
					// The public point is the generator multiplied by the private scalar,
					// normalized to affine coordinates.
					ECPoint ecPoint = new FixedPointCombMultiplier().multiply(priKey.getParameters().getG(), priKey.getD()).normalize();
					// Each coordinate is zero-padded to 64 hex digits and prefixed with "04" so
					// the string passes the 130-character check in the string overload.
					publicKey = "04" + String.format("%1$064x", ecPoint.getAffineXCoord().toBigInteger())
							+ String.format("%1$064x", ecPoint.getAffineYCoord().toBigInteger());
				}
			} else if ("SM2public".equalsIgnoreCase(temp.getKeyType())) {
				publicKey = temp.getPublicKey();
			}
		}
		// This branch runs only when the environment check returns true. In any other environment
		// an IcbcAsymmetricKeyParameter leaves publicKey null, and the method throws.
		if(IcbcEnvironment.isICBCEnvironment()) {
			if (key instanceof IcbcAsymmetricKeyParameter) {
				IcbcAsymmetricKeyParameter temp = (IcbcAsymmetricKeyParameter) key;
				if ("SM2private".equalsIgnoreCase(temp.getKeyType())) {
					CipherParameters cipherParameters = temp.getBCkey();
					if (cipherParameters instanceof ECPrivateKeyParameters) {
						ECPrivateKeyParameters priKey = (ECPrivateKeyParameters) cipherParameters;
						ECPoint ecPoint = new FixedPointCombMultiplier().multiply(priKey.getParameters().getG(), priKey.getD()).normalize();
						publicKey = "04" + String.format("%1$064x", ecPoint.getAffineXCoord().toBigInteger())
								+ String.format("%1$064x", ecPoint.getAffineYCoord().toBigInteger());
					}
				} else if ("SM2public".equalsIgnoreCase(temp.getKeyType())) {
					publicKey = temp.getPublicKey();
				}
			}
		}
		// publicKey stays null for non-SM2 key types and for private keys whose BC key is not
		// ECPrivateKeyParameters.
		if (publicKey != null) {
			return GenerateHash(data, userId, publicKey);
		}else {
			throw new Exception("key type error!");
		}
	}
	
	/**
	 * Print the parameters of this class
	 * @return parameter
	 */
	public String getParameter() {
		StringBuffer result = new StringBuffer();
		result.append("hashAlgorithm: ").append(hashAlgorithm);
		return result.toString();
	}

}
