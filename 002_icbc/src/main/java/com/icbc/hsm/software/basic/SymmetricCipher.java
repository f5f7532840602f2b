/*
 * Runs one-shot and streamed encryption or decryption with Bouncy Castle block ciphers chosen by
 * name, and computes key check values. Both blockCipher and streamCipher follow the same steps.
 * They convert the key through Helper.toBCkey, pick an engine (AES, DES, DESede or SM4), and wrap
 * it in CBC, CFB or OFB, leaving it bare for ECB. They attach an IV when the mode takes one,
 * choose a padding scheme, and initialise a buffered cipher. blockCipher then processes a whole
 * byte array at once, while streamCipher copies an InputStream to an OutputStream in reads of up
 * to 4096 bytes. getCheckValue reuses blockCipher in ECB without padding.
 */
package com.icbc.hsm.software.basic;

import com.icbc.bcprov.org.bouncycastle.crypto.BlockCipher;
import com.icbc.bcprov.org.bouncycastle.crypto.BufferedBlockCipher;
import com.icbc.bcprov.org.bouncycastle.crypto.CipherParameters;
import com.icbc.bcprov.org.bouncycastle.crypto.DataLengthException;
import com.icbc.bcprov.org.bouncycastle.crypto.engines.AESEngine;
import com.icbc.bcprov.org.bouncycastle.crypto.engines.DESEngine;
import com.icbc.bcprov.org.bouncycastle.crypto.engines.DESedeEngine;
import com.icbc.bcprov.org.bouncycastle.crypto.engines.SM4Engine;
import com.icbc.bcprov.org.bouncycastle.crypto.modes.CBCBlockCipher;
import com.icbc.bcprov.org.bouncycastle.crypto.modes.CFBBlockCipher;
import com.icbc.bcprov.org.bouncycastle.crypto.modes.OFBBlockCipher;
import com.icbc.bcprov.org.bouncycastle.crypto.paddings.BlockCipherPadding;
import com.icbc.bcprov.org.bouncycastle.crypto.paddings.PKCS7Padding;
import com.icbc.bcprov.org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import com.icbc.bcprov.org.bouncycastle.crypto.paddings.X923Padding;
import com.icbc.bcprov.org.bouncycastle.crypto.params.ParametersWithIV;
import com.icbc.hsm.software.exception.ParmErrorException;
import com.icbc.hsm.software.utils.Helper;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;

/**
 * Static-only utility; the private constructor blocks instantiation.
 */
public class SymmetricCipher {

	private SymmetricCipher() {
		return;
	}

	/**
	 * @param algorithm :DES, AES, SM4, DESede
	 * @param ModeName	: ECB,CBC,CFB,OFB
	 * @param Padding	:PKCS5Padding,PKCS7Padding,NoPadding, X9.23
	 * @param op        : true:encrypt, false:decrypt,
	 * @param key
	 * @param iv        :for CBC, if iv is null,it will be set to default value:0x0000...
	 * @param input     :data which is to be processed.
	 * @return result
	 * @throws Exception
	 */
	public static byte[] blockCipher(String algorithm, String ModeName, String Padding, boolean op,
			CipherParameters key, byte[] iv, byte[] input) throws Exception {

		// The key is converted first, so every later ParametersWithIV wraps the converted key and
		// not the caller's object.
		key = Helper.toBCkey(key);
		CipherParameters cipherParameter = null;

		BlockCipher engine = null;
		if ("AES".equalsIgnoreCase(algorithm)) {
			engine = new AESEngine();
		} else if ("DES".equalsIgnoreCase(algorithm)) {
			engine = new DESEngine();
		} else if ("DESede".equalsIgnoreCase(algorithm)) {
			engine = new DESedeEngine();
		} else if ("SM4".equalsIgnoreCase(algorithm)) {
			engine = new SM4Engine();
		} else {
			throw new ParmErrorException("Cipher Algorithm Name error:" + algorithm);
		}

		// 取块字节数
		int blocksize = engine.getBlockSize();

		// Starts as the bare key; only the CBC, CFB and OFB branches may replace it with
		// ParametersWithIV, so ECB never receives an IV.
		cipherParameter = key;
		/*
		 * CBC Mode: if no IV is given, IV=0;
		 */
		if ("CBC".equalsIgnoreCase(ModeName)) {
			/* 参数列表：：：分组密码引擎; */
			engine = new CBCBlockCipher(engine);
			// A null IV in CBC becomes a zero-filled array of block length: 16 bytes for AES or
			// SM4, 8 for DES and DESede. Any other non-matching length is rejected rather than
			// truncated or padded.
			if (iv == null) {
				iv = new byte[blocksize];
				cipherParameter = new ParametersWithIV(key, iv);
			} else if (iv.length == blocksize) {
				cipherParameter = new ParametersWithIV(key, iv);
			} else {
				throw new ParmErrorException("initialisation vector must be the same length as cipher block size");
			}
		} else if ("ECB".equalsIgnoreCase(ModeName)) {
		} else if ("CFB".equalsIgnoreCase(ModeName)) {
			// With 8-bit feedback the mode's block size becomes one byte, and the NoPadding length
			// check below uses that size. The IV is attached only when its length equals the
			// underlying cipher's block length; otherwise cipherParameter stays the bare key.
			engine = new CFBBlockCipher(engine, 8);
			if (iv != null && iv.length == blocksize) {
				cipherParameter = new ParametersWithIV(key, iv);
			}
		} else if ("OFB".equalsIgnoreCase(ModeName)) {
			// OFB follows the same rules as CFB: 8-bit feedback, and an IV that is used only when
			// its length equals the engine's block size.
			engine = new OFBBlockCipher(engine, 8);
			if (iv != null && iv.length == blocksize) {
				cipherParameter = new ParametersWithIV(key, iv);
			}
		} else {
			throw new ParmErrorException("Cipher Algorithm Mode error:" + ModeName);
		}

		PKCS7Padding padding = null;
		PaddedBufferedBlockCipher pbbc = null;
		BufferedBlockCipher bbc = null;
		// Padding names are matched case-insensitively, so the "NOPADDING" passed by getCheckValue
		// selects this branch.
		if ("NOPadding".equalsIgnoreCase(Padding)) {
			// The check uses the mode-wrapped engine's block size. With AES in ECB or CBC a
			// 20-byte input fails (20 % 16 = 4), while CFB and OFB report a block size of 1, so
			// any length passes.
			if (input.length % engine.getBlockSize() != 0) {
				throw new DataLengthException("data not block size aligned: data len:" + input.length + "; block size:"
						+ engine.getBlockSize());
			}
			bbc = new BufferedBlockCipher(engine);
		} else if ("PKCS5Padding".equalsIgnoreCase(Padding)) {
			// PKCS5Padding is served by PKCS7Padding, so both names give identical output.
			padding = new PKCS7Padding();
			pbbc = new PaddedBufferedBlockCipher(engine, padding);
		} else if ("PKCS7Padding".equalsIgnoreCase(Padding)) {
			padding = new PKCS7Padding();
			pbbc = new PaddedBufferedBlockCipher(engine, padding);
		} else if ("X9.23".equalsIgnoreCase(Padding)) {
			BlockCipherPadding icbcPadding;
			icbcPadding = new X923Padding();
			// X9.23 fills the pad bytes from this SecureRandom, so encrypting the same data twice
			// can give different final blocks; only the last byte, the pad count, is fixed.
			icbcPadding.init(new SecureRandom());
			pbbc = new PaddedBufferedBlockCipher(engine, icbcPadding);
		} else {
			throw new ParmErrorException("Cipher Algorithm Padding error:" + Padding);
		}

		// Exactly one of pbbc and bbc is non-null here, because each padding branch sets one or
		// throws. Whichever exists is initialised, and bbc then refers to it in both cases.
		if (pbbc != null) {
			pbbc.init(op, cipherParameter);
			bbc = pbbc;
		} else {
			bbc.init(op, cipherParameter);
		}

		// getOutputSize is an upper bound. Encrypting 20 bytes with AES and PKCS7 reserves 32, and
		// decrypting 32 bytes also reserves 32, even though the unpadded result may be 20.
		byte[] outData = new byte[bbc.getOutputSize(input.length)];

		int tempoff = 0; // 可获得的输出字节长度
		int offset = 0;

		try {
			// processBytes writes the blocks it can emit now, and doFinal writes the rest, adding
			// or removing padding; offset sums both into the real output length.
			tempoff = bbc.processBytes(input, 0, input.length, outData, offset);
			offset += tempoff;
			tempoff = bbc.doFinal(outData, offset);
			offset += tempoff;
		} catch (Exception e) {
			throw e;
		}

		bbc.reset();

		// When decryption strips padding, offset falls short of the buffer, e.g. 20 of 32 bytes,
		// and the result is copied into an exact-length array so no trailing zeros are returned.
		if (offset < outData.length) { // 若大于实际消息字节长度
			byte[] tmp = new byte[offset];
			System.arraycopy(outData, 0, tmp, 0, offset);
			outData = tmp;
		}

		return outData;
	}

	/**
	 * 
	 * @param algorithm :   DES, AES, SM4, DESede
	 * @param blockMode : ECB, CBC, OFB, CFB
	 * @param op        :true encrypt, false decrypt
	 * @param key 
	 * @param iv        : for CBC, if iv is null, it is set to zeros;
	 * @param in        : InputStream
	 * @param out       : OutputStream
	 * @return process data length
	 * @throws Exception
	 */
	public static Long streamCipher(String algorithm, String blockMode, String Padding, boolean op,
			CipherParameters key, byte[] iv, InputStream in, OutputStream out) throws Exception {

		key = Helper.toBCkey(key);
		CipherParameters cipherParameter = null;

		/* 引擎 */
		BlockCipher engine = null;
		if ("AES".equalsIgnoreCase(algorithm)) {
			engine = new AESEngine();
		} else if ("DES".equalsIgnoreCase(algorithm)) {
			engine = new DESEngine();
		} else if ("DESede".equalsIgnoreCase(algorithm)) {
			engine = new DESedeEngine();
		} else if ("SM4".equalsIgnoreCase(algorithm)) {
			engine = new SM4Engine();
		} else {
			throw new ParmErrorException("Cipher Algorithm Name error:" + algorithm);
		}

		// 取块字节数
		int blocksize = engine.getBlockSize();

		cipherParameter = key;
		/* CBC Mode */
		if ("CBC".equalsIgnoreCase(blockMode)) {
			/* 参数列表：：：分组密码引擎; */
			engine = new CBCBlockCipher(engine);
			if (iv == null) {
				iv = new byte[blocksize];
				cipherParameter = new ParametersWithIV(key, iv);
			} else if (iv.length == blocksize) {
				cipherParameter = new ParametersWithIV(key, iv);
			} else {
				throw new ParmErrorException("initialisation vector must be the same length as cipher block size");
			}
		} else if ("ECB".equalsIgnoreCase(blockMode)) {
		} else if ("CFB".equalsIgnoreCase(blockMode)) {
			engine = new CFBBlockCipher(engine, 8);
			if (iv != null && iv.length == blocksize) {
				cipherParameter = new ParametersWithIV(key, iv);
			}
		} else if ("OFB".equalsIgnoreCase(blockMode)) {
			engine = new OFBBlockCipher(engine, 8);
			if (iv != null && iv.length == blocksize) {
				cipherParameter = new ParametersWithIV(key, iv);
			}
		} else {
			throw new ParmErrorException("Cipher Algorithm Mode error:" + blockMode);
		}

		BufferedBlockCipher bbc = null;
		PaddedBufferedBlockCipher pbbc = null;
		PKCS7Padding padding = null;
		if ("NOPadding".equalsIgnoreCase(Padding)) {
			// Alignment is judged by in.available(), the count the stream reports as readable
			// before any read. For CFB and OFB the block size is 1, so this check passes for any
			// count.
			if (in.available() % engine.getBlockSize() != 0) {
				throw new DataLengthException("input stream data not block size aligned: data len:" + in.available()
						+ "; block size:" + engine.getBlockSize());
			}
			bbc = new BufferedBlockCipher(engine);
		} else if ("PKCS5Padding".equalsIgnoreCase(Padding)) {
			padding = new PKCS7Padding();
			pbbc = new PaddedBufferedBlockCipher(engine, padding);
		} else if ("PKCS7Padding".equalsIgnoreCase(Padding)) {
			padding = new PKCS7Padding();
			pbbc = new PaddedBufferedBlockCipher(engine, padding);
		} else if ("X9.23".equalsIgnoreCase(Padding)) {
			BlockCipherPadding icbcPadding;

			icbcPadding = new X923Padding();
			icbcPadding.init(new SecureRandom());
			pbbc = new PaddedBufferedBlockCipher(engine, icbcPadding);
		} else {
			throw new ParmErrorException("Cipher Algorithm Padding error:" + Padding);
		}

		if (pbbc != null) {
			pbbc.init(op, cipherParameter);
			bbc = pbbc;
		} else {
			bbc.init(op, cipherParameter);
		}

		Long process = 0L;

		int readNum = 4096;
		// outData is sized once from getOutputSize(4096) before any data is processed. It is
		// reused for every processBytes call and for doFinal, each writing from index 0.
		int outLenMax = bbc.getOutputSize(readNum);

		byte[] inData = new byte[readNum];
		byte[] outData = new byte[outLenMax];

		int readLen = 0; // 可读的字节长度
		int outLen = 0; // 可获得的输出字节长度

		try {
			// Reading stops when the stream reaches its end, and a read may return fewer than
			// 4096 bytes. The cipher buffers any partial block between calls.
			while ((readLen = in.read(inData, 0, readNum)) != -1) {
				outLen = bbc.processBytes(inData, 0, readLen, outData, 0);
				// process counts input bytes read, so the returned total is the input length, not
				// the output length; the two differ when padding is added or removed.
				process += readLen;
				if (outLen > 0) {
					out.write(outData, 0, outLen);
				}
			}
			// doFinal runs once, after the stream ends, to flush the last buffered bytes and add
			// or strip padding; calling it inside the loop would pad in the middle of the data.
			outLen = bbc.doFinal(outData, 0);
			if (outLen > 0) {
				out.write(outData, 0, outLen);
			}
		} catch (Exception e) {
			// The cipher is reset on failure as well as on success before the exception
			// propagates.
			bbc.reset();
			throw e;
		}

		bbc.reset();
		return process;
	}

	
	/**
	 * @param algorithm    DES, AES, SM4, DESede
	 * @param key          ICBC or NON_ICBC
	 * @return check value
	 * @throws Exception
	 */
	public static byte[] getCheckValue(String algorithm, CipherParameters key) throws Exception {
		byte[] init = null;
		// The zero input is exactly one block for the named algorithm, 16 bytes for SM4 and AES
		// and 8 for DES and DESede, so ECB with no padding yields a single ciphertext block.
		if ("SM4".equalsIgnoreCase(algorithm))
			init = new byte[16];
		if ("AES".equalsIgnoreCase(algorithm))
			init = new byte[16];
		if ("DES".equalsIgnoreCase(algorithm))
			init = new byte[8];
		if ("DESede".equalsIgnoreCase(algorithm))
			init = new byte[8];

		if (init == null)
			throw new ParmErrorException("key type error!");

		// The check value is the whole encrypted block, not truncated; unknown algorithm names are
		// rejected above, before reaching blockCipher.
		return SymmetricCipher.blockCipher(algorithm, "ECB", "NOPADDING", true, key, null, init);
	}
}
