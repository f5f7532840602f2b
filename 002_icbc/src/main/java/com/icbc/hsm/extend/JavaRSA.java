/*
 * Gives RSA encryption and decryption through status-coded string arrays, with keys and ciphertext
 * passed as Base64. Encryption takes an X.509 public key and returns {"0000", Base64 ciphertext},
 * or {"9999"} on any exception. Decryption takes a PKCS#8 private key, hex-encodes the plaintext
 * and accepts it only when it begins with one of two fixed hex prefixes. It returns "0000" or
 * "0001" together with the hex after the prefix, and "9997" for any other plaintext.
 */
package com.icbc.hsm.extend;

import com.icbc.hsm.utils.encoders.Base64;

import java.security.KeyFactory;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

public class JavaRSA {	
	
	/**
	 * RSA加密
	 * 
	 * @param pubkey
	 *            公钥
	 * @param msg
	 *            待加密明文
	 * @return 加密后密文
	 */
	public static String[] rsaEncrypt(String pubkey, byte[] msg) {
		String encryEnd = null;
		byte[] encryByte = null;
		byte[] pubKey = Base64.decode(pubkey);	
		
		try {
			RSAPublicKey pkspec = (RSAPublicKey)KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(pubKey));
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.ENCRYPT_MODE, pkspec);
			cipher.update(msg);
			encryByte = cipher.doFinal();
			
			
		}  catch (Exception e) {
			e.printStackTrace();
			return new String[] { "9999" };
			
		}
		encryEnd=com.icbc.hsm.utils.encoders.Base64.toBase64String(encryByte);
		return new String[] { "0000", encryEnd };
	}

	/**
	 * RSA解密
	 * 
	 * @param privkey
	 *            私钥
	 * @param cipherText
	 *            待解密密文
	 * @return 解密后明文
	 */
	public static String[] rsaDecrypt(String privkey, String cipherText) {
		String encryEnd = null;
		String substring=null;
		String goldTotal="30327C";
		String goldPart="30317C";
		
		byte[] encryByte = null;
		byte[] privKey = Base64.decode(privkey);		
		byte[] cipherBytes = Base64.decode(cipherText);	
		RSAPrivateKey pkspec;
		try {
			PKCS8EncodedKeySpec bobPriKeySpec = new PKCS8EncodedKeySpec(privKey);
			pkspec = (RSAPrivateKey) KeyFactory.getInstance("RSA").generatePrivate(bobPriKeySpec);
			// The plain "RSA" transformation leaves mode and padding to the provider's defaults,
			// unlike the explicit PKCS1Padding used for encryption.
			Cipher cipher = Cipher.getInstance("RSA");
			cipher.init(Cipher.DECRYPT_MODE, pkspec);
			cipher.update(cipherBytes);
			encryByte = cipher.doFinal();
		}  catch (Exception e) {
			e.printStackTrace();
			return new String[] { "9999" };
		}
			// The prefix tests below work on hex characters, so 6 characters are 3 plaintext
			// bytes.
			encryEnd=com.icbc.hsm.utils.encoders.Hex.toHexString(encryByte);
		//兼容企业私钥解密返回包带代码的解密结果处理
			 if(encryEnd.regionMatches(true, 0, goldTotal, 0, 6) && encryEnd.length() == 38){
				 substring = encryEnd.substring(6, encryEnd.length());
				 return new String[] { "0000" ,substring};
			
			}
			 // The second prefix accepts any length, so the remaining hex may even be empty.
			 if(encryEnd.regionMatches(true, 0, goldPart, 0, 6)){
					 substring = encryEnd.substring(6, encryEnd.length());
					 return new String[] { "0001" ,substring};
				} 
			
		return new String[]{"9997"};
	}
	
}
