/*
 * Runs RSA encryption, decryption, signing and verification through the JDK providers, building
 * each key from raw unsigned big-endian modulus and exponent bytes. Encryption and decryption use
 * Cipher with "RSA/ECB/PKCS1Padding", while signing and verification use the Signature algorithm
 * that the caller names. Each method first logs an error-level message saying the module is
 * deprecated and pointing callers to the software encryption module. Any exception is caught and
 * logged, so callers get null (or false from verification) instead of an exception. The logger is
 * the only state.
 */
package com.icbc.hsm.extend;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IcbcRSA {

	/**
	 * Logger
	 */
	private Logger logger = LoggerFactory.getLogger(IcbcRSA.class);
	
	/**
	 * RSA非对称加密
	 * @param modulus
	 * @param exponent
	 * @param msg
	 * @return
	 */
	public byte[] rsaEncipher(byte[] modulus,byte[] exponent, byte[] msg) {
		this.logger.error("该模块已经作废，请使用软件加密模块");
		// Signum 1 reads the bytes as unsigned, so a leading byte of 0x80 or above still gives a
		// positive value; for example {0x80} becomes 128, not -128.
		BigInteger m = new BigInteger( 1,modulus );			
		BigInteger e = new BigInteger( 1,exponent );		
		byte[] encryEnd = null;
		try {
			KeyFactory keyFact = KeyFactory.getInstance("RSA");
			RSAPublicKeySpec pkspec=new RSAPublicKeySpec(m,e);
			PublicKey pubkey = keyFact.generatePublic( pkspec );					
			Cipher cp = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cp.init(Cipher.ENCRYPT_MODE, pubkey);
			// The RSA cipher only buffers data in update, and doFinal works on all of it; with
			// PKCS#1 padding the message can be at most the key size minus 11 bytes (245 for a
			// 2048-bit key), and longer input makes doFinal throw, so the method returns null.
			cp.update(msg);
			encryEnd = cp.doFinal();			
		} catch(Exception e1){
			this.logger.error("非对称加密执行错误", e1);
		}
		return encryEnd;
	}
	
	/**
	 * RSA非对称解密
	 * @param modulus
	 * @param exponent
	 * @param msg
	 * @return
	 */
	public byte[] rsaDecipher(byte[] modulus,byte[] exponent,byte[] msg) {
		this.logger.error("该模块已经作废，请使用软件加密模块");
		BigInteger m = new BigInteger(1, modulus );			
		BigInteger e = new BigInteger(1, exponent );			
		byte[] encryEnd=null;
		try {
			KeyFactory keyFact = KeyFactory.getInstance("RSA");
			// Here the exponent bytes are treated as the private exponent; the key holds only the
			// modulus and that exponent, with no CRT parameters.
			RSAPrivateKeySpec pkspec=new RSAPrivateKeySpec(m,e);
			PrivateKey pirvatekey= keyFact.generatePrivate(pkspec);
			Cipher cp = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cp.init(Cipher.DECRYPT_MODE, pirvatekey);
			cp.update(msg);
			encryEnd = cp.doFinal();
		} catch(Exception e1){
			this.logger.error("非对称解密执行错误", e1);
		}
		return encryEnd;		
	}
	
	/**
	 * RSA签名
	 * @param signmsg
	 * @param modulus
	 * @param exponent
	 * @param msg
	 * @return
	 */
	public byte[] rsaSign( String signmsg,byte[] modulus, byte[] exponent,byte[] msg ) {
		this.logger.error("该模块已经作废，请使用软件加密模块");
		BigInteger m = new BigInteger(1, modulus );			
		BigInteger e = new BigInteger(1, exponent );				
		byte[] encryEnd=null;
		try {
			KeyFactory keyFact = KeyFactory.getInstance("RSA");
			RSAPrivateKeySpec pkspec=new RSAPrivateKeySpec(m,e);
			PrivateKey pirvatekey= keyFact.generatePrivate(pkspec);
			// signmsg must be a JCA signature name such as "SHA256withRSA"; an unknown name throws
			// NoSuchAlgorithmException, which is caught and gives null.
			Signature sig = Signature.getInstance(signmsg);
			sig.initSign(pirvatekey);
			sig.update(msg);
			encryEnd = sig.sign();
		} catch(Exception e1){
			this.logger.error("签名执行错误", e1);
		}
		return encryEnd;
	}	
	
	/**
	 * RSA验签
	 * @param signmsg
	 * @param modulus
	 * @param exponent
	 * @param msg
	 * @param sign
	 * @return
	 */
	public boolean rsaVerify( String signmsg, byte[] modulus, byte[] exponent, byte[] msg, byte[] sign ) {
		this.logger.error("该模块已经作废，请使用软件加密模块");
		BigInteger m = new BigInteger(1, modulus );			
		BigInteger e = new BigInteger(1, exponent );				
		boolean encryEnd=false;
		try {
			KeyFactory keyFact = KeyFactory.getInstance("RSA");
			RSAPublicKeySpec pkspec=new RSAPublicKeySpec(m,e);
			PublicKey pubkey = keyFact.generatePublic( pkspec );
			Signature sig = Signature.getInstance(signmsg);
			sig.initVerify(pubkey);
			sig.update(msg);
			// A mismatch returns false, and a malformed signature or bad key throws and also ends
			// as false, so callers cannot tell the two apart.
			encryEnd = sig.verify(sign);
		} catch(Exception e1){
			this.logger.error("验签执行错误", e1);
		}
		return encryEnd;
	}	
	
}
