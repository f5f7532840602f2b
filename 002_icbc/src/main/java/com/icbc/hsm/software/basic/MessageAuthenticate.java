/*
 * Computes a block-cipher MAC over a byte array or an input stream, with the cipher, padding and
 * optional IV chosen by name. Both methods take the same steps: convert the key with
 * Helper.toBCkey, map the padding name to an ISO 7816-4 padder or to none, build the MAC engine,
 * wrap the key with the IV when one is given, then feed the data and finish into a buffer one
 * cipher block long. Each engine is created inside the call, so no state is shared between calls.
 */
package com.icbc.hsm.software.basic;

import com.icbc.bcprov.org.bouncycastle.crypto.BlockCipher;
import com.icbc.bcprov.org.bouncycastle.crypto.CipherParameters;
import com.icbc.bcprov.org.bouncycastle.crypto.Mac;
import com.icbc.bcprov.org.bouncycastle.crypto.engines.AESEngine;
import com.icbc.bcprov.org.bouncycastle.crypto.engines.DESEngine;
import com.icbc.bcprov.org.bouncycastle.crypto.engines.SM4Engine;
import com.icbc.bcprov.org.bouncycastle.crypto.macs.CBCBlockCipherMac;
import com.icbc.bcprov.org.bouncycastle.crypto.macs.ISO9797Alg3Mac;
import com.icbc.bcprov.org.bouncycastle.crypto.paddings.ISO7816d4Padding;
import com.icbc.bcprov.org.bouncycastle.crypto.params.ParametersWithIV;
import com.icbc.hsm.software.exception.ParmErrorException;
import com.icbc.hsm.software.utils.Helper;

import java.io.InputStream;

/**
 *MAC摘要
 */
public class MessageAuthenticate {
	private MessageAuthenticate() {

	}

	/**
	 * 基于分组密码算法的消息认证算法
	 * 
	 * @param algorithm        --- 算法名字
	 * @param padName          --- 填充方式
	 * @param key              --- 密钥
	 * @param ivBuffer         --- 初始向量
	 * @param src              --- 源数据
	 * @return		消息认证
	 * @throws Exception   密碼异常
	 */
	public static byte[] authenticate(String algorithm, String padName, CipherParameters key,
			byte[] ivBuffer, byte[] src) throws Exception {
		CipherParameters tKey = null;
		tKey = Helper.toBCkey(key);

		ISO7816d4Padding iso7816 = null;

		// Names match case-insensitively. X9.19 and zeroPadding leave the padder null, so the
		// Bouncy Castle MAC fills the last block with zero bytes. EMV, PBOC and ISO7816d4Padding
		// all append 0x80 and then zeros. Any other name, including null, throws before any engine
		// is built.
		if ("X9.19".equalsIgnoreCase(padName)) {
			iso7816 = null;
		} else if ("zeroPadding".equalsIgnoreCase(padName)) {
			// 全补0
			iso7816 = null;
		} else if ("EMV".equalsIgnoreCase(padName)) {
			iso7816 = new ISO7816d4Padding();
		} else if ("PBOC".equalsIgnoreCase(padName)) {
			iso7816 = new ISO7816d4Padding();
		} else if ("ISO7816d4Padding".equalsIgnoreCase(padName)) {
			iso7816 = new ISO7816d4Padding();
		} else {
			throw new ParmErrorException("MAC Cipher Padding Name error:" + padName);
		}

		BlockCipher eng = null;
		Mac mac = null;
		// The MAC length is the full block size in bits, so the tag is 16 bytes for AES and SM4
		// and 8 bytes for DES. DESede runs a single DES engine inside ISO9797Alg3Mac, the retail
		// MAC scheme, which expects a 16- or 24-byte key.
		if ("AES".equalsIgnoreCase(algorithm)) {
			eng = new AESEngine();
			mac = new CBCBlockCipherMac(eng, eng.getBlockSize() * 8, iso7816);
		} else if ("DES".equalsIgnoreCase(algorithm)) {
			eng = new DESEngine();
			mac = new CBCBlockCipherMac(eng, eng.getBlockSize() * 8, iso7816);
		} else if ("DESede".equalsIgnoreCase(algorithm)) {
			eng = new DESEngine();
			mac = new ISO9797Alg3Mac(eng, eng.getBlockSize() * 8, iso7816);
		} else if ("SM4".equalsIgnoreCase(algorithm)) {
			eng = new SM4Engine();
			mac = new CBCBlockCipherMac(eng, eng.getBlockSize() * 8, iso7816);
		} else {
			throw new ParmErrorException("MAC Cipher Algorithm Name error:" + algorithm);
		}

		CipherParameters pkey = null;
		// Without an IV the bare key is passed and the cipher's default IV applies. With an IV,
		// its length must equal the block size (16 bytes for AES, 8 for DES), otherwise
		// ParmErrorException.
		if (ivBuffer == null) {
			pkey = tKey;
		} else {
			if (ivBuffer.length != eng.getBlockSize()) {
				throw new ParmErrorException("initialisation vector must be the same length as cipher block size");
			} else {
				pkey = new ParametersWithIV(tKey, ivBuffer);
			}
		}

		mac.init(pkey);

		try {
			// src must be non-null. On failure the MAC is reset before the original exception is
			// rethrown.
			mac.update(src, 0, src.length);
		} catch (Exception e) {
			mac.reset();
			throw e;
		}

		// doFinal writes exactly the configured MAC size of one block, so this buffer fits it. The
		// reset afterwards clears the chaining state.
		byte[] result = new byte[eng.getBlockSize()];
		mac.doFinal(result, 0);
		mac.reset();

		return result;
	}

	/**
	 * 基于分组密码算法的消息认证算法
	 * 
	 * @param algorithm        --- 算法名字
	 * @param padName          --- 填充方式
	 * @param key              --- 密钥
	 * @param ivBuffer         --- 初始向量
	 * @param in               --- 数据
	 * @return    消息认证
	 * @throws Exception  密碼异常
	 */
	public static byte[] streamAuthenticate(String algorithm, String padName, CipherParameters key,
			byte[] ivBuffer, InputStream in) throws Exception {
		// Setup repeats authenticate step for step: the same names, padders, tag sizes and IV
		// rule.
		CipherParameters tKey = null;
		tKey = Helper.toBCkey(key);

		ISO7816d4Padding iso7816 = null;

		if ("X9.19".equalsIgnoreCase(padName)) {
			iso7816 = null;
		} else if ("zeroPadding".equalsIgnoreCase(padName)) {
			// 全补0
			iso7816 = null;
		} else if ("EMV".equalsIgnoreCase(padName)) {
			iso7816 = new ISO7816d4Padding();
		} else if ("PBOC".equalsIgnoreCase(padName)) {
			iso7816 = new ISO7816d4Padding();
		} else if ("ISO7816d4Padding".equalsIgnoreCase(padName)) {
			iso7816 = new ISO7816d4Padding();
		} else {
			throw new ParmErrorException("MAC Cipher Padding Name error:" + padName);
		}

		BlockCipher eng = null;
		Mac mac = null;
		if ("AES".equalsIgnoreCase(algorithm)) {
			eng = new AESEngine();
			mac = new CBCBlockCipherMac(eng, eng.getBlockSize() * 8, iso7816);
		} else if ("DES".equalsIgnoreCase(algorithm)) {
			eng = new DESEngine();
			mac = new CBCBlockCipherMac(eng, eng.getBlockSize() * 8, iso7816);
		} else if ("DESede".equalsIgnoreCase(algorithm)) {
			eng = new DESEngine();
			mac = new ISO9797Alg3Mac(eng, eng.getBlockSize() * 8, iso7816);
		} else if ("SM4".equalsIgnoreCase(algorithm)) {
			eng = new SM4Engine();
			mac = new CBCBlockCipherMac(eng, eng.getBlockSize() * 8, iso7816);
		} else {
			throw new ParmErrorException("MAC Cipher Algorithm Name error:" + algorithm);
		}

		CipherParameters pkey = null;
		if (ivBuffer == null) {
			pkey = tKey;
		} else {
			if (ivBuffer.length != eng.getBlockSize()) {
				throw new ParmErrorException("initialisation vector must be the same length as cipher block size");
			} else {
				pkey = new ParametersWithIV(tKey, ivBuffer);
			}
		}

		mac.init(pkey);

		// Reads 4096-byte chunks and stops at the first read that returns 0 or -1. The stream is
		// not closed here, so the caller keeps ownership. A read or update failure resets the MAC
		// and rethrows.
		Long reads = new Long(0);
		int BlockSize = 4 * 1024;
		byte[] databuf = new byte[BlockSize];
		int len = 0;
		try {
			while ((len = in.read(databuf, 0, databuf.length)) > 0) {
				mac.update(databuf, 0, len);
				reads += len;
			}
		} catch (Exception e) {
			mac.reset();
			throw e;
		}

		byte[] result = new byte[eng.getBlockSize()];
		mac.doFinal(result, 0);
		mac.reset();

		return result;
	}
}
