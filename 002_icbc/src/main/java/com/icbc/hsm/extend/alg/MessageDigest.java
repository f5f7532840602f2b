/*
 * Computes plain digests and HMACs over byte arrays or input streams with a Bouncy Castle engine
 * chosen by algorithm name. Each method builds its own engine per call, so calls share no state
 * and can run concurrently. Names match ignoring case, except the "SHA3-" prefix, which must be
 * upper case; unknown or null names throw. Stream methods read the caller's stream to its end but
 * do not close it.
 */
package com.icbc.hsm.extend.alg;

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

import java.io.InputStream;

/**
 * <p>功能说明：摘要算法实现</p>
 * <p>输入参数：<br>
 * <li>alg:  {摘要算法名称：MD5/SHA1/SHA224/SHA256/SHA384/SHA512/SHA3-NNN/SM3}
 * <li>in_data: {输入参数：待运算数据}</p>
 * <p>输出参数：<br>
 * <li>out_data:{摘要字节流}</p>
 */
public class MessageDigest {

	/**
	 * Only static methods are offered, so instances cannot be created.
	 */
	private MessageDigest() {
	}

	/**
	 * 杂凑运算
	 * 
	 * @param alg
	 *            摘要算法名称
	 * @param in_data
	 *            待运算数据
	 * @return 摘要字节流
	 * @throws Exception
	 */
	public static byte[] digest(String alg, byte[] in_data) throws Exception {
		byte[] out_data = null;
		Digest digest = null;

		// A null alg fails every check below, because equalsIgnoreCase(null) is false and the SHA3
		// branch tests for null, so it reaches the exception.
		if ("MD5".equalsIgnoreCase(alg)) {
			digest = new MD5Digest();
		} else if ("SHA1".equalsIgnoreCase(alg)) {
			digest = new SHA1Digest();

		} else if ("SHA224".equalsIgnoreCase(alg)) {
			digest = new SHA224Digest();

		} else if ("SHA256".equalsIgnoreCase(alg)) {
			digest = new SHA256Digest();

		} else if ("SHA384".equalsIgnoreCase(alg)) {
			digest = new SHA384Digest();

		} else if ("SHA512".equalsIgnoreCase(alg)) {
			digest = new SHA512Digest();

		} else if (alg != null && alg.startsWith("SHA3-")) {
			// The text after "SHA3-" is the output bit length, e.g. "SHA3-256" gives
			// SHA3Digest(256) and a 32-byte result; a non-numeric suffix throws
			// NumberFormatException.
			int bitLength = Integer.parseInt(alg.substring("SHA3-".length()));
			digest = new SHA3Digest(bitLength);

		} else if ("SM3".equalsIgnoreCase(alg)) {
			digest = new SM3Digest();

		} else {
			throw new Exception("Digest Algorithm Name error:" + alg);
		}
		// The result array is sized by the engine, e.g. 16 bytes for MD5, 20 for SHA1, 32 for
		// SHA256 and SM3, 64 for SHA512.
		out_data = new byte[digest.getDigestSize()];
		// Null input is hashed as zero bytes, so the result is the digest of the empty message
		// rather than an error.
		if (in_data != null) {
			digest.update(in_data, 0, in_data.length);
		}
		digest.doFinal(out_data, 0);
		digest.reset();
		return out_data;
	}

	/**
	 * 流杂凑运算
	 * 
	 * @param alg
	 *            摘要算法名称 {MD5/SHA1/SHA224/SHA256/SHA384/SHA512/SHA3-NNN/SM3}
	 * @param in_data
	 *            {输入参数：待运算数据流}
	 * @return {摘要字节流}
	 * @throws Exception
	 */
	public static byte[] streamDigest(String alg, InputStream in_data)
			throws Exception {
		byte[] digestout = null;
		int readLength;
		Digest digest = null;

		// 指定摘要算法
		if ("MD5".equalsIgnoreCase(alg)) {
			digest = new MD5Digest();
		} else if ("SHA1".equalsIgnoreCase(alg)) {
			digest = new SHA1Digest();

		} else if ("SHA224".equalsIgnoreCase(alg)) {
			digest = new SHA224Digest();

		} else if ("SHA256".equalsIgnoreCase(alg)) {
			digest = new SHA256Digest();

		} else if ("SHA384".equalsIgnoreCase(alg)) {
			digest = new SHA384Digest();

		} else if ("SHA512".equalsIgnoreCase(alg)) {
			digest = new SHA512Digest();

		} else if (alg != null && alg.startsWith("SHA3-")) {
			int bitLength = Integer.parseInt(alg.substring("SHA3-".length()));

			digest = new SHA3Digest(bitLength);

		} else if ("SM3".equalsIgnoreCase(alg)) {
			digest = new SM3Digest();
		} else {
			throw new Exception("Digest Algorithm Name error:" + alg);
		}

		digestout = new byte[digest.getDigestSize()];

		Long bytes = new Long(0);

		byte[] upstream = new byte[4096];

		try {

			// Hashing stops at the first read that returns 0 or less; -1 marks end of stream.
			while ((readLength = in_data.read(upstream, 0, upstream.length)) > 0) {

				// 更新摘要
				digest.update(upstream, 0, readLength);

				bytes = bytes + readLength;

			}

		} catch (Exception ex) {
			// On a read failure the engine is cleared and the exception is rethrown, so no partial
			// digest is ever returned.
			digest.reset();
			throw ex;
		}

		digest.doFinal(digestout, 0);

		digest.reset();

		return digestout;
	}

	/**
	 * SM3流杂凑运算，先处理前缀数据，再处理数据流
	 */
	public static byte[] streamDigest(String alg, InputStream in_data,
			byte[] prefix) throws Exception {
		byte[] digestout = null;
		int readLength;
		Digest digest = null;

		// Only SM3 is accepted here; Hash uses this path to hash its Z value followed by the
		// stream, giving SM3(prefix || stream).
		if ("SM3".equalsIgnoreCase(alg)) {
			digest = new SM3Digest();
		} else {
			throw new Exception("Digest Algorithm Name error:" + alg);
		}

		digestout = new byte[digest.getDigestSize()];

		Long bytes = new Long(0);

		byte[] upstream = new byte[8192];
		// The prefix goes in before any stream bytes, and a null prefix fails here before the
		// stream is touched; the larger buffer does not change the result.
		digest.update(prefix, 0, prefix.length);

		try {

			while ((readLength = in_data.read(upstream, 0, upstream.length)) > 0) {

				// 更新摘要
				digest.update(upstream, 0, readLength);

				bytes = bytes + readLength;

			}

		} catch (Exception ex) {
			digest.reset();
			throw ex;
		}

		digest.doFinal(digestout, 0);

		digest.reset();

		return digestout;
	}

	/**
	 * HMAC杂凑运算
	 * 
	 * @param key
	 *            密钥明文:KEY {指定摘要密钥长度 keyLength, 指定摘要密钥K}
	 * @param alg
	 *            摘要算法名称:{MD5/SHA1/SHA224/SHA256/SHA384/SHA512/SHA3-NNN/SM3}
	 * @param in_data
	 *            in_data:{输入参数：待运算数据}
	 * @return out_data:{输出参数：摘要字节流}
	 * @throws Exception
	 */
	public static byte[] hashingMAC(CipherParameters key, String alg,
			byte[] in_data) throws Exception {
		byte[] out_data = null;
		Digest digest = null;
		HMac hmac = null;

		// 指定摘要算法
		if ("MD5".equalsIgnoreCase(alg)) {
			digest = new MD5Digest();
		} else if ("SHA1".equalsIgnoreCase(alg)) {
			digest = new SHA1Digest();

		} else if ("SHA224".equalsIgnoreCase(alg)) {
			digest = new SHA224Digest();

		} else if ("SHA256".equalsIgnoreCase(alg)) {
			digest = new SHA256Digest();

		} else if ("SHA384".equalsIgnoreCase(alg)) {
			digest = new SHA384Digest();

		} else if ("SHA512".equalsIgnoreCase(alg)) {
			digest = new SHA512Digest();

		} else if (alg != null && alg.startsWith("SHA3-")) {
			int bitLength = Integer.parseInt(alg.substring("SHA3-".length()));
			digest = new SHA3Digest(bitLength);

		} else if ("SM3".equalsIgnoreCase(alg)) {
			digest = new SM3Digest();

		} else {
			throw new Exception("Digest Algorithm Name error:" + alg);
		}

		// HMac wraps the chosen engine, so the MAC size equals the digest size, e.g. 32 bytes for
		// SM3 or SHA256.
		hmac = new HMac(digest);

		out_data = new byte[hmac.getMacSize()];

		// init must run before any update, because it loads the key into the HMAC's inner and
		// outer state.
		hmac.init(key);

		// As in digest, a null message is treated as empty and yields the HMAC of zero bytes.
		if (in_data != null) {
			hmac.update(in_data, 0, in_data.length);
		}
		hmac.doFinal(out_data, 0);

		hmac.reset();

		return out_data;
	}

	/**
	 * HMAC流杂凑运算
	 * 
	 * @param key
	 *            密钥明文:KEY {指定摘要密钥长度 keyLength, 指定摘要密钥K}
	 * @param alg
	 *            摘要算法名称:{MD5/SHA1/SHA224/SHA256/SHA384/SHA512/SHA3-NNN/SM3}
	 * @param in_data
	 *            in_data:{输入参数：待运算数据流}
	 * @return out_data:{输出参数：摘要字节流}
	 * @throws Exception
	 */
	public static byte[] streamHashingMAC(CipherParameters key, String alg,
			InputStream in_data) throws Exception {
		byte[] out_data = null;
		Digest digest = null;
		HMac hmac = null;

		// 指定摘要算法
		if ("MD5".equalsIgnoreCase(alg)) {
			digest = new MD5Digest();
		} else if ("SHA1".equalsIgnoreCase(alg)) {
			digest = new SHA1Digest();

		} else if ("SHA224".equalsIgnoreCase(alg)) {
			digest = new SHA224Digest();

		} else if ("SHA256".equalsIgnoreCase(alg)) {
			digest = new SHA256Digest();

		} else if ("SHA384".equalsIgnoreCase(alg)) {
			digest = new SHA384Digest();

		} else if ("SHA512".equalsIgnoreCase(alg)) {
			digest = new SHA512Digest();

		} else if (alg != null && alg.startsWith("SHA3-")) {
			int bitLength = Integer.parseInt(alg.substring("SHA3-".length()));

			digest = new SHA3Digest(bitLength);

		} else if ("SM3".equalsIgnoreCase(alg)) {
			digest = new SM3Digest();

		} else {
			throw new Exception("Digest Algorithm Name error:" + alg);
		}

		hmac = new HMac(digest);

		out_data = new byte[hmac.getMacSize()];

		hmac.init(key);

		int readLength;
		// 读取缓冲区为4KB
		byte[] buffer = new byte[4 * 1024];

		Long bytes = new Long(0);

		try {

			// Same chunked loop as streamDigest: 4 KB reads until read returns 0 or less.
			while ((readLength = in_data.read(buffer, 0, buffer.length)) > 0) {

				// 更新摘要
				hmac.update(buffer, 0, readLength);

				bytes = bytes + readLength;
			}

		} catch (Exception ex) {
			// Clears the keyed state on failure before rethrowing, so no partial MAC escapes.
			hmac.reset();
			throw ex;
		}

		hmac.doFinal(out_data, 0);

		hmac.reset();

		return out_data;
	}

}
