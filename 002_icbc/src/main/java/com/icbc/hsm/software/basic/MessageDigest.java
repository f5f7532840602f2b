/*
 * Computes plain hashes and HMACs with a digest chosen by name, over a byte array or an input
 * stream. Each of the four methods resolves the name through the same chain of checks, creates a
 * fresh Bouncy Castle digest, feeds the data and finishes into a buffer sized by the digest or
 * MAC. The two HMAC methods first convert the key with Helper.toBCkey and wrap the digest in HMac.
 * No state outlives a call.
 */
package com.icbc.hsm.software.basic;

import com.icbc.bcprov.org.bouncycastle.crypto.CipherParameters;
import com.icbc.bcprov.org.bouncycastle.crypto.Digest;
import com.icbc.bcprov.org.bouncycastle.crypto.digests.MD5Digest;
import com.icbc.bcprov.org.bouncycastle.crypto.digests.SHA1Digest;
import com.icbc.bcprov.org.bouncycastle.crypto.digests.SHA224Digest;
import com.icbc.bcprov.org.bouncycastle.crypto.digests.SHA256Digest;
import com.icbc.bcprov.org.bouncycastle.crypto.digests.SHA384Digest;
import com.icbc.bcprov.org.bouncycastle.crypto.digests.SHA3Digest;
import com.icbc.bcprov.org.bouncycastle.crypto.digests.SHA512Digest;
import com.icbc.bcprov.org.bouncycastle.crypto.digests.SM3Digest;
import com.icbc.bcprov.org.bouncycastle.crypto.macs.HMac;
import com.icbc.hsm.software.exception.ParmErrorException;
import com.icbc.hsm.software.utils.Helper;

import java.io.InputStream;

/**
 * 消息摘要算法
 */
public class MessageDigest {
	private MessageDigest() {

	}

	/**
	 * 消息摘要算法
	 * 
	 * @param algorithm   ---- 摘要算法
	 * @param srcData     ---- 源数据
	 * @return	消息摘要
	 * @throws Exception 密碼异常
	 */
	public static byte[] digest(String algorithm, byte[] srcData) throws Exception {

		Digest dg = null;
		// Fixed names match case-insensitively, but the SHA3- prefix test is case-sensitive, so
		// "sha3-256" ends in ParmErrorException. The text after the prefix is parsed as a bit
		// length: "SHA3-256" gives SHA3Digest(256) and a 32-byte result. A non-numeric suffix
		// throws NumberFormatException, and SHA3Digest rejects sizes other than 224, 256, 384 and
		// 512. A null name fails every test and ends in ParmErrorException.
		if ("MD5".equalsIgnoreCase(algorithm)) {
			dg = new MD5Digest();
		} else if ("SHA1".equalsIgnoreCase(algorithm)) {
			dg = new SHA1Digest();
		} else if ("SHA224".equalsIgnoreCase(algorithm)) {
			dg = new SHA224Digest();
		} else if ("SHA256".equalsIgnoreCase(algorithm)) {
			dg = new SHA256Digest();
		} else if ("SHA384".equalsIgnoreCase(algorithm)) {
			dg = new SHA384Digest();
		} else if ("SHA512".equalsIgnoreCase(algorithm)) {
			dg = new SHA512Digest();
		} else if (null != algorithm && algorithm.startsWith("SHA3-")) {
			String dgs = algorithm.substring("SHA3-".length());
			int hashszie = Integer.parseInt(dgs);
			dg = new SHA3Digest(hashszie);
		} else if (null != algorithm && algorithm.equalsIgnoreCase("SM3")) {
			dg = new SM3Digest();
		} else {
			throw new ParmErrorException("Digest Algorithm Name error:" + algorithm);
		}

		// The output size comes from the chosen digest, for example 32 bytes for SHA256 or SM3 and
		// 16 for MD5.
		byte[] result = new byte[dg.getDigestSize()];

		// A null srcData is hashed as an empty message rather than rejected.
		if (null != srcData) {
			dg.update(srcData, 0, srcData.length);
		}

		dg.doFinal(result, 0);
		dg.reset();

		return result;
	}

	/**
	 * 消息摘要算法
	 * 
	 * @param algorithm   ---- 摘要算法
	 * @param in          ---- 数据
	 * @return	消息摘要
	 * @throws Exception  密碼异常
	 */
	public static byte[] streamDigest(String algorithm, InputStream in) throws Exception {

		Digest dg = null;
		// Same name resolution as digest, including the case-sensitive SHA3- prefix.
		if ("MD5".equalsIgnoreCase(algorithm)) {
			dg = new MD5Digest();
		} else if ("SHA1".equalsIgnoreCase(algorithm)) {
			dg = new SHA1Digest();
		} else if ("SHA224".equalsIgnoreCase(algorithm)) {
			dg = new SHA224Digest();
		} else if ("SHA256".equalsIgnoreCase(algorithm)) {
			dg = new SHA256Digest();
		} else if ("SHA384".equalsIgnoreCase(algorithm)) {
			dg = new SHA384Digest();
		} else if ("SHA512".equalsIgnoreCase(algorithm)) {
			dg = new SHA512Digest();
		} else if (null != algorithm && algorithm.startsWith("SHA3-")) {
			String dgs = algorithm.substring("SHA3-".length());
			int hashszie = Integer.parseInt(dgs);
			dg = new SHA3Digest(hashszie);
		} else if (null != algorithm && algorithm.equalsIgnoreCase("SM3")) {
			dg = new SM3Digest();
		} else {
			throw new ParmErrorException("Digest Algorithm Name error:" + algorithm);
		}

		byte[] result = new byte[dg.getDigestSize()];

		// Reads 4096-byte chunks until read returns 0 or -1. The stream is left open for the
		// caller. A read or update failure resets the digest before the exception is rethrown.
		Long reads = new Long(0);
		int BlockSize = 4 * 1024;
		byte[] databuf = new byte[BlockSize];
		int len = 0;
		try {
			while ((len = in.read(databuf, 0, databuf.length)) > 0) {
				dg.update(databuf, 0, len);
				reads += len;
			}
		} catch (Exception e) {
			dg.reset();
			throw e;
		}

		dg.doFinal(result, 0);
		dg.reset();

		return result;
	}

	/**
	 * 基于消息摘要算法的消息认证算法
	 * 
	 * @param key          --- 密钥
	 * @param algorithm   ---- 摘要算法
	 * @param srcData     ---- 源数据
	 * @return   基于消息摘要算法的消息认证算法
	 * @throws Exception 密碼异常
	 */
	public static byte[] hashingMAC(CipherParameters key, String algorithm, byte[] srcData) throws Exception {

		CipherParameters tKey = null;
		// The converted key is only used after the digest name has been checked, at init below.
		tKey = Helper.toBCkey(key);

		Digest dg = null;
		if ("MD5".equalsIgnoreCase(algorithm)) {
			dg = new MD5Digest();
		} else if ("SHA1".equalsIgnoreCase(algorithm)) {
			dg = new SHA1Digest();
		} else if ("SHA224".equalsIgnoreCase(algorithm)) {
			dg = new SHA224Digest();
		} else if ("SHA256".equalsIgnoreCase(algorithm)) {
			dg = new SHA256Digest();
		} else if ("SHA384".equalsIgnoreCase(algorithm)) {
			dg = new SHA384Digest();
		} else if ("SHA512".equalsIgnoreCase(algorithm)) {
			dg = new SHA512Digest();
		} else if (null != algorithm && algorithm.startsWith("SHA3-")) {
			String dgs = algorithm.substring("SHA3-".length());
			int hashszie = Integer.parseInt(dgs);
			dg = new SHA3Digest(hashszie);
		} else if (null != algorithm && algorithm.equalsIgnoreCase("SM3")) {
			dg = new SM3Digest();
		} else {
			throw new ParmErrorException("Digest Algorithm Name error:" + algorithm);
		}

		// HMac output equals the digest size, for example 32 bytes with SHA256, so the buffer can
		// be sized before init.
		HMac hmac = new HMac(dg);

		byte[] result = new byte[hmac.getMacSize()];

		// HMac must be initialised with the converted key before any update.
		hmac.init(tKey);

		// As in digest, null data gives the MAC of an empty message.
		if (null != srcData) {
			hmac.update(srcData, 0, srcData.length);
		}

		hmac.doFinal(result, 0);
		hmac.reset();

		return result;
	}

	/**
	 * 基于消息摘要算法的消息认证算法
	 * 
	 * @param key          --- 密钥
	 * @param algorithm   ---- 摘要算法
	 * @param in          ---- 数据
	 * @return   基于消息摘要算法的消息认证算法
	 * @throws Exception  密碼异常
	 */
	public static byte[] streamHashingMAC(CipherParameters key, String algorithm, InputStream in) throws Exception {

		CipherParameters tKey = null;
		tKey = Helper.toBCkey(key);

		Digest dg = null;
		if ("MD5".equalsIgnoreCase(algorithm)) {
			dg = new MD5Digest();
		} else if ("SHA1".equalsIgnoreCase(algorithm)) {
			dg = new SHA1Digest();
		} else if ("SHA224".equalsIgnoreCase(algorithm)) {
			dg = new SHA224Digest();
		} else if ("SHA256".equalsIgnoreCase(algorithm)) {
			dg = new SHA256Digest();
		} else if ("SHA384".equalsIgnoreCase(algorithm)) {
			dg = new SHA384Digest();
		} else if ("SHA512".equalsIgnoreCase(algorithm)) {
			dg = new SHA512Digest();
		} else if (null != algorithm && algorithm.startsWith("SHA3-")) {
			String dgs = algorithm.substring("SHA3-".length());
			int hashszie = Integer.parseInt(dgs);
			dg = new SHA3Digest(hashszie);
		} else if (null != algorithm && algorithm.equalsIgnoreCase("SM3")) {
			dg = new SM3Digest();
		} else {
			throw new ParmErrorException("Digest Algorithm Name error:" + algorithm);
		}

		// Same digest choice and HMac setup as hashingMAC; only the data source differs.
		HMac hmac = new HMac(dg);
		byte[] result = new byte[hmac.getMacSize()];

		hmac.init(tKey);

		// Chunked reading works as in streamDigest: 4096 bytes at a time, stopping on 0 or -1, and
		// the stream is not closed. A failure resets the HMac and rethrows.
		Long reads = new Long(0);
		int BlockSize = 4 * 1024;
		byte[] databuf = new byte[BlockSize];
		int len = 0;
		try {
			while ((len = in.read(databuf, 0, databuf.length)) > 0) {
				hmac.update(databuf, 0, len);
				reads += len;
			}
		} catch (Exception e) {
			hmac.reset();
			throw e;
		}

		hmac.doFinal(result, 0);
		hmac.reset();

		return result;
	}
}
