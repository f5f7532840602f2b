/*
 * AES encryption and decryption over Bouncy Castle, for byte arrays in CBC or ECB mode and for
 * files in ECB mode. The four array methods pass key and data to blockCipher, which applies PKCS7
 * padding and returns the whole result, and then report each call with its start time to
 * StatService. The two file methods check access, open buffered streams and hand them to
 * streamCipher, which works in 4096-byte chunks. Failures are logged and become a null or false
 * result instead of an exception.
 */
package com.icbc.hsm.extend;

import com.icbc.bcprov.org.bouncycastle.crypto.BlockCipher;
import com.icbc.bcprov.org.bouncycastle.crypto.BufferedBlockCipher;
import com.icbc.bcprov.org.bouncycastle.crypto.CipherParameters;
import com.icbc.bcprov.org.bouncycastle.crypto.engines.AESEngine;
import com.icbc.bcprov.org.bouncycastle.crypto.modes.CBCBlockCipher;
import com.icbc.bcprov.org.bouncycastle.crypto.paddings.PKCS7Padding;
import com.icbc.bcprov.org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import com.icbc.bcprov.org.bouncycastle.crypto.params.KeyParameter;
import com.icbc.bcprov.org.bouncycastle.crypto.params.ParametersWithIV;
import com.icbc.hsm.crypto.exception.ParmErrorException;
import com.icbc.hsm.stat.StatService;
import com.icbc.hsm.utils.Util4file;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IcbcAES256 {

	private static Logger logger = LoggerFactory.getLogger(IcbcAES256.class);

	/**
	 * 用于CBC模式加密
	 * 
	 * @param key
	 * @param src
	 */
	public byte[] encryptCBC(byte[] key, byte[] src) {
		long startTime = System.nanoTime();
		byte[] ret = null;
		try {
			// A key of other than 16, 24 or 32 bytes makes cipher init throw, and bad padding on
			// decryption throws in doFinal; either way ret stays null.
			ret = blockCipher("AES", "CBC", "PKCS5PADDING", true,
					new KeyParameter(key), null, src);
		} catch (Exception e) {
			logger.error("AES encryptCBC fail ", e);
		}
		// Runs whether or not the cipher succeeded, passing ret == null and the start time taken
		// above.
		StatService.getInstance().insertPerformance(
				StatService.TYPE_API_HSM.intValue(), "deprecated_encryptCBC",
				1L, ret == null, startTime);
		return ret;
	}

	/**
	 * 用于CBC模式解密
	 * 
	 * @param key
	 * @param src
	 */
	public byte[] decryptCBC(byte[] key, byte[] src) {
		long startTime = System.nanoTime();
		byte[] ret = null;
		try {
			ret = blockCipher("AES", "CBC", "PKCS5PADDING", false,
					new KeyParameter(key), null, src);
		} catch (Exception e) {
			logger.error("AES decryptCBC fail ", e);
		}
		StatService.getInstance().insertPerformance(
				StatService.TYPE_API_HSM.intValue(), "deprecated_decryptCBC",
				1L, ret == null, startTime);
		return ret;
	}

	/**
	 * 加密数据。 AES-ECB算法加密
	 * 
	 * @param workingKey
	 * @param src
	 */
	public byte[] encryptECB(byte[] workingKey, byte[] src) {
		long startTime = System.nanoTime();
		byte[] ret = null;
		try {
			ret = blockCipher("AES", "ECB", "PKCS5PADDING", true,
					new KeyParameter(workingKey), null, src);
		} catch (Exception e) {
			logger.error("AES encryptECB fail ", e);
		}
		StatService.getInstance().insertPerformance(
				StatService.TYPE_API_HSM.intValue(), "deprecated_encryptECB",
				1L, ret == null, startTime);
		return ret;
	}

	public byte[] decryptECB(byte[] workingKey, byte[] src) {
		long startTime = System.nanoTime();
		byte[] ret = null;
		try {
			ret = blockCipher("AES", "ECB", "PKCS5PADDING", false,
					new KeyParameter(workingKey), null, src);
		} catch (Exception e) {
			logger.error("AES decryptECB fail ", e);
		}
		StatService.getInstance().insertPerformance(
				StatService.TYPE_API_HSM.intValue(), "deprecated_decryptECB",
				1L, ret == null, startTime);
		return ret;
	}

	public boolean encryptFile(byte[] key, String srcFileName,
			String destFileName) {
		boolean ret = false;
		try {
			KeyParameter workingKey = new KeyParameter(key);
			byte[] iv = null;

			if (!Util4file.checkFileReadAccess(srcFileName)) {
				String msg = "encipherFile souce file error!" + srcFileName;
				throw new ParmErrorException(msg);
			}

			// An existing destination must pass the write check; a missing one is created by
			// FileOutputStream when opened.
			if (Util4file.checkFileExists(destFileName)) { // 如果目标文件存在,
															// 检查写权限
				if (!Util4file.checkFileWriteAccess(destFileName)) {
					String msg = "encipherFile destination file error!"
							+ destFileName;
					throw new ParmErrorException(msg);
				}
			}

			File srcEnvFile = new File(srcFileName);
			File destEnvFile = new File(destFileName);
			long signFileLen = srcEnvFile.length();
			long midLen = 0;

			InputStream is = null;
			OutputStream os = null;

			try {
				is = new BufferedInputStream(new FileInputStream(srcEnvFile),
						4096 * 32);
				os = new BufferedOutputStream(new FileOutputStream(destEnvFile),
						4096 * 32);
			} catch (Exception ex) {
				// If the output cannot be opened, the already-open input is closed here, because
				// the try-with-resources below is never reached.
				if (is != null) {
					is.close();
				}
				throw new ParmErrorException("open file exception!");
			}

			// Closing both streams here flushes the 128 KB output buffer before the result is
			// judged.
			try (InputStream in = is; OutputStream out = os) {
				midLen = streamCipher("AES", "ECB", "PKCS7PADDING", true,
						workingKey, iv, in, out);
			}

			// streamCipher returns input bytes read, so success means the whole source was
			// consumed; the output itself is 1 to 16 bytes longer, e.g. a 100-byte file becomes
			// 112 bytes.
			if (midLen == signFileLen) {
				ret = true;
			} else {
				throw new ParmErrorException("encrypt file exception!");
			}
		} catch (Exception e) {
			logger.error("AES encryptFile fail ", e);
		}
		return ret;

	}

	// 文件解密
	public boolean decryptFile(byte[] key, String srcFileName,
			String destFileName) {
		boolean ret = false;
		try {
			KeyParameter workingKey = new KeyParameter(key);
			byte[] iv = null;

			if (!Util4file.checkFileReadAccess(srcFileName)) {
				String msg = "encipherFile souce file error!" + srcFileName;
				throw new ParmErrorException(msg);
			}

			if (Util4file.checkFileExists(destFileName)) { // 如果目标文件存在,
															// 检查写权限
				if (!Util4file.checkFileWriteAccess(destFileName)) {
					String msg = "encipherFile destination file error!"
							+ destFileName;
					throw new ParmErrorException(msg);
				}
			}

			File srcEnvFile = new File(srcFileName);
			File destEnvFile = new File(destFileName);

			InputStream is = null;
			OutputStream os = null;

			try {
				is = new BufferedInputStream(new FileInputStream(srcEnvFile),
						4096 * 32);
				os = new BufferedOutputStream(new FileOutputStream(destEnvFile),
						4096 * 32);
			} catch (Exception ex) {
				if (is != null) {
					is.close();
				}
				throw new ParmErrorException("open file exception!");
			}

			// Unlike encryptFile, the returned byte count is not compared with the source length;
			// only an exception keeps ret false.
			try (InputStream in = is; OutputStream out = os) {
				streamCipher("AES", "ECB", "PKCS7PADDING", false,
						workingKey, iv, in, out);
			}

			ret = true;
		} catch (Exception e) {
			logger.error("AES decryptECB fail ", e);
		}
		return ret;

	}

	/**
	 * 对称数据加解密通用函数
	 * 
	 * @param symmetricAlgorithm
	 *            String 取值如下：AES
	 * @param cipherMode
	 *            String 取值如下：CBC，ECB
	 * @param paddingMode
	 *            填充方式，实际固定使用PKCS7填充
	 * @param isForEncryption
	 *            boolean true为加密模式/false解密模式
	 * @param symmetricKey
	 *            KeyParameter 使用指定的对称解密密钥初始化加解密引擎
	 * @param param
	 *            未使用，CBC模式使用全零向量
	 * @param data
	 *            待加密解密数据
	 *
	 * @return 加密或解密的数据
	 */
	static byte[] blockCipher(String symmetricAlgorithm, String cipherMode,
			String paddingMode, boolean isForEncryption,
			KeyParameter symmetricKey, byte[] param, byte[] data)
			throws Exception {

		BlockCipher engine = null;
		CipherParameters params = null;
		byte[] out = null;

		// build mode&padding
		BlockCipher baseEngine = new AESEngine();
		// The algorithm, padding and param arguments are not read: AES with PKCS7 padding is used
		// whatever is passed.
		int blockSize = baseEngine.getBlockSize();
		params = symmetricKey;
		engine = baseEngine;

		if ("CBC".equalsIgnoreCase(cipherMode)) {
			engine = new CBCBlockCipher(baseEngine);
			// CBC gets a new zero-filled IV of one block, so encryptCBC and decryptCBC match only
			// because both build it the same way; ECB uses the key alone.
			byte[] iv = new byte[blockSize];
			params = new ParametersWithIV(symmetricKey, iv);
		}

		// PaddedBufferedBlockCipher封装BlockCipher，固定PKCS7填充
		BufferedBlockCipher cipher = new PaddedBufferedBlockCipher(engine,
				new PKCS7Padding());
		// 初始化加解密引擎
		cipher.init(isForEncryption, params);

		// getOutputSize is an upper bound: encrypting 20 bytes reserves 32, and decrypting those
		// 32 reserves 32 though only 20 remain after padding is removed.
		int outputSize = cipher.getOutputSize(data.length);
		out = new byte[outputSize];
		int outOff = 0;
		try {
			outOff = cipher.processBytes(data, 0, data.length, out, 0);
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
		try {
			outOff += cipher.doFinal(out, outOff);
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
		cipher.reset();
		// Trims the buffer to the bytes actually produced, which matters after decryption strips
		// padding.
		if (outOff < out.length) {
			byte[] tmp = new byte[outOff];
			System.arraycopy(out, 0, tmp, 0, outOff);
			out = tmp;
		}
		return out;
	}

	// 针对文件做的处理;为避免文件处理对内存需求，采用流方式逐段处理，返回读入的字节数
	static Long streamCipher(String symmetricAlgorithm, String cipherMode,
			String paddingMode, boolean isForEncryption,
			KeyParameter symmetricKey, byte[] param, InputStream is,
			OutputStream os) throws ParmErrorException, IOException {

		BlockCipher engine = null;
		CipherParameters params = null;

		BlockCipher baseEngine = new AESEngine();
		int blockSize = baseEngine.getBlockSize();
		params = symmetricKey;
		engine = baseEngine;

		if ("CBC".equalsIgnoreCase(cipherMode)) {
			engine = new CBCBlockCipher(baseEngine);
			byte[] iv = new byte[blockSize];
			params = new ParametersWithIV(symmetricKey, iv);
		}

		// PaddedBufferedBlockCipher封装BlockCipher，固定PKCS7填充
		PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(
				engine, new PKCS7Padding());
		// 初始化加解密引擎
		cipher.init(isForEncryption, params);

		Long outLen = new Long(0);

		// 文件缓存单次要处理的数据量,必须远大于单位块的字节数
		final int SIGNATURE_CACHE = 4096;

		// getOutputSize for one 4096-byte chunk leaves room for the block the cipher may hold
		// back, so each processBytes call fits in outbuf.
		int outputSize = cipher.getOutputSize(SIGNATURE_CACHE);
		byte[] inbuf = new byte[SIGNATURE_CACHE];
		byte[] outbuf = new byte[outputSize];
		int tmp_len = 0;

		try {

			// processBytes may keep up to one block buffered, so output per chunk can differ from
			// tmp_len; doFinal below emits the rest, padded on encryption and unpadded on
			// decryption.
			while ((tmp_len = is.read(inbuf, 0, SIGNATURE_CACHE)) > 0) {
				int outOff = cipher.processBytes(inbuf, 0, tmp_len, outbuf, 0);
				// Counts input bytes, not output bytes; an empty stream returns 0, yet encryption
				// still writes one 16-byte padding block.
				outLen += tmp_len;
				if (outOff > 0) {
					os.write(outbuf, 0, outOff);
				}
			}

			int outOff = cipher.doFinal(outbuf, 0);
			if (outOff > 0) {
				os.write(outbuf, 0, outOff);
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Any cipher failure, such as bad padding in the last block, is rethrown as an
			// IOException carrying the cause.
			throw new IOException("stream cipher exception!", e);
		}

		cipher.reset();

		return outLen;
	}

}
