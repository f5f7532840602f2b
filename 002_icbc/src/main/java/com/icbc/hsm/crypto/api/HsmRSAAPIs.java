package com.icbc.hsm.crypto.api;

import com.icbc.bcprov.org.bouncycastle.crypto.params.RSAKeyParameters;
import com.icbc.hsm.crypto.commands.AbstractHsmCmd;
import com.icbc.hsm.crypto.commands.HsmCmdConstant;
import com.icbc.hsm.crypto.commands.RSA_DEC;
import com.icbc.hsm.crypto.commands.RSA_DSG;
import com.icbc.hsm.crypto.commands.RSA_DSV;
import com.icbc.hsm.crypto.commands.RSA_ENC;
import com.icbc.hsm.crypto.commands.RSA_KG2;
import com.icbc.hsm.crypto.commands.RSA_KGL;
import com.icbc.hsm.crypto.commands.RSA_KIM;
import com.icbc.hsm.crypto.commands.RSA_KPG;
import com.icbc.hsm.crypto.commands.RSA_KTB;
import com.icbc.hsm.crypto.commands.RSA_RT2;
import com.icbc.hsm.crypto.commands.RSA_RTL;
import com.icbc.hsm.crypto.commands.SHA_OWH;
import com.icbc.hsm.extend.alg.AsymmetricCipher;
import com.icbc.hsm.extend.alg.Signature;
import com.icbc.hsm.socket.pool.HsmPoolPolicy;
import com.icbc.hsm.stat.StatService;
import com.icbc.hsm.utils.Util;
import com.icbc.hsm.utils.Util4file;
import com.icbc.hsm.utils.encoders.Hex;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

/***
 * @desc HSM RSA 算法API， 支持 RSA/ SHA1, SHA256, SHA384, SHA512/AES加密算法的服务 <br/>
 * 
 *      1. RSA加解密/签验签/密钥对或者保护密钥生成 调用RSA_* 系列命令进行操作 <br/>
 *        Hash 调用 SHA-* 系列命令进行操作<br/>
 * 
 *      2. 大数据签名 调用 {@link #RSAsign(String , String , byte[])} <br/>
 *          其他接口，请先调用{@link #SHAx(String, byte[]) SHA-* 系列函数 } <br/>
 * 
 *      3. 大数据验签 调用 {@link #RSAverify(String , String , byte[] ,  byte[]  )} <br/>
 *          其他接口，请先调用{@link #SHAx(String , byte[]) SHA-* 系列函数 } <br/>
 * 
 */
public class HsmRSAAPIs extends HsmPoolPolicy {

	/**
	 * 产生RSA密钥对
	 * 
	 * @param keyLength
	 *            RSA 密钥模长（可选），
	 *            <ul>
	 *            <li>可选 {@link com.icbc.hsm.crypto.commands.HsmCmdConstant#RSA_MODULUS
	 *            RSA Modulus}
	 * 
	 *            </ul>
	 * @param keyUsage
	 *            RSA 私钥指定用途（可选）<br/>
	 *            可选
	 *            {@link com.icbc.hsm.crypto.commands.HsmCmdConstant#KEY_USAGE_RSA RSA key usage}
	 * @return [应答码,公钥,私钥]，应答码为0000则操作成功
	 */
	public String[] RSAkeyPairGenerate(String keyLength, String keyUsage) {
		// Every result array starts as 9999 with null fields. The other slots are filled only when
		// the HSM return code is normal, so callers must check slot 0 first.
		String[] rtn = new String[] { "9999", null, null };

		RSA_KPG cmm = new RSA_KPG();
		cmm.init(null, keyLength, keyUsage);

		CryptoRequest(cmm);

		// 输出返回码 errorCode
		rtn[0] = cmm.getErrorCode();
		if (cmm.isReturnCodeNormal()) {
			// 成功时 输出 公钥
			rtn[1] = cmm.getPublicKey();
			// 成功时 输出 私钥
			rtn[2] = cmm.getPrivateKey();
		}

		return rtn;
	}

	/**
	 * 随机生成一个DES密钥的明文和密文
	 * 
	 * @param keytype 密钥层次
	 * @param keyUsage 密钥使用范围 (可选)
	 * @param lmke LMK对名称
	 * @return [应答码,工作密钥明文,工作密钥密文],应答码为0000则操作成功
	 */
	public String[] desKeyGenerate(String keyUsage, String keytype, String lmke) {
		String[] rtn = new String[] { "9999", null, null };
		// A null keytype falls back to HsmCmdConstant.DEK.
		if (keytype == null) {
			keytype = HsmCmdConstant.DEK;
		}

		RSA_KGL cmm = new RSA_KGL();
		cmm.init(null, keytype, "00000000", lmke, keyUsage);

		CryptoRequest(cmm);

		// 输出返回码 errorCode
		rtn[0] = cmm.getErrorCode();
		if (cmm.isReturnCodeNormal()) {
			// 成功时 输出 工作密钥明文
			rtn[1] = cmm.getWorkingKey();
			// 成功时 输出 工作密钥密文
			rtn[2] = cmm.getExportedKey();
		}
		return rtn;
	}

	/**
	 * 导入一个DES密钥
	 * 
	 * @param keytype 密钥类型
	 * @param keyLevel 密钥层次
	 * @param wk 工作密钥密文
	 * @return [应答码,工作密钥明文],应答码为0000则操作成功
	 */
	public String[] desKeyImport(String keyLevel, String keytype, byte[] wk) {
		String[] rtn = new String[] { "9999", null };
		if (keytype == null) {
			keytype = HsmCmdConstant.DEK;
		}

		RSA_RTL cmm = new RSA_RTL();
		cmm.init(null, keytype, "00000000", keyLevel, wk);

		CryptoRequest(cmm);

		// 输出返回码 errorCode
		rtn[0] = cmm.getErrorCode();
		if (cmm.isReturnCodeNormal()) {
			// 成功时 输出 工作密钥明文
			rtn[1] = cmm.getWorkingKey();
		}
		return rtn;
	}

	/**
	 * RSA Signature generation
	 * 
	 * @param prkIndex
	 *            签名用RSA私钥索引密文
	 * @param hashIdentifier
	 *            Hash算法类型
	 * @param data
	 *            待签名数据
	 * @return [应答码, 签名数据]，应答码为0000则签名成功。
	 */
	public String[] RSAsign(String prkIndex, String hashIdentifier, byte[] data) {

		String[] rtn = new String[] { "9999", null };

		// Null or empty data returns 9999 without contacting the HSM.
		if (null == data || (0 == data.length)) {
			rtn[0] = "9999";
			return rtn;
		}

		String[] shax_rst = null;
		byte[] dgst = null;
		// Data of 6144 bytes or more is hashed first by SHAx in 4K segments and then wrapped by
		// builddata. Shorter data is copied and sent whole with the caller's identifier.
		if (data.length >= 6 * 1024) {

			shax_rst = SHAx(hashIdentifier, data);
			if (!"0000".equalsIgnoreCase(shax_rst[0])) {
				rtn[0] = shax_rst[0];
				return rtn;
			}

			// builddata must run before hashIdentifier is overwritten, because it picks the prefix
			// from the caller's identifier.
			dgst = builddata(hashIdentifier, shax_rst[1]);
			// The wrapped digest goes to RSA_DSG with identifier "0" instead of the caller's
			// value.
			hashIdentifier = "0";
		} else {
			dgst = new byte[data.length];
			System.arraycopy(data, 0, dgst, 0, data.length);
		}

		return RSAsignOnly(prkIndex, hashIdentifier, dgst);

	}

	/**
	 * RSA Signature verification
	 * 
	 * @param pubIndex RSA公钥索引密文
	 * @param hashIdentifier Hash算法类型
	 * @param data 待签名数据
	 * @param sign 待验证的签名
	 * @return [应答码]，应答码为0000则验证通过。
	 */
	public String[] RSAverify(String pubIndex, String hashIdentifier, byte[] data, byte[] sign) {

		String[] rtn = new String[] { "9999" };

		if (null == data || (0 == data.length)) {
			rtn[0] = "9999";
			return rtn;
		}

		// An empty or null signature is rejected with 9999 before any HSM request.
		if (null == sign || (0 == sign.length)) {
			rtn[0] = "9999";
			return rtn;
		}

		String[] shax_rst = null;
		byte[] dgst = null;
		// Same 6144-byte split as RSAsign, so a signature over large data is checked against the
		// same wrapped digest.
		if (data.length >= 6 * 1024) {

			shax_rst = SHAx(hashIdentifier, data);
			if (!"0000".equalsIgnoreCase(shax_rst[0])) {
				rtn[0] = shax_rst[0];
				return rtn;
			}

			dgst = builddata(hashIdentifier, shax_rst[1]);
			hashIdentifier = "0";
		} else {
			dgst = new byte[data.length];
			System.arraycopy(data, 0, dgst, 0, data.length);
		}

		return RSAverifyOnly(pubIndex, hashIdentifier, dgst, sign);
	}


	//根据hash算法，把DigestInfo的数据分层算出来
	public byte[] builddata(String keyusage, String hashdata) {
		// The prefix is chosen by a case-insensitive match against the HsmCmdConstant SHA*WITHRSA
		// constants. The hex hash from SHAx is appended, and the whole string is decoded to bytes.
		String dati = null;

		if (keyusage.equalsIgnoreCase(HsmCmdConstant.SHA1WITHRSA)) {
			dati = "3021300906052b0e03021a05000414" + hashdata;
		} else if (keyusage.equalsIgnoreCase(HsmCmdConstant.SHA256WITHRSA)) {
			dati = "3031300d060960864801650304020105000420" + hashdata;
		} else if (keyusage.equalsIgnoreCase(HsmCmdConstant.SHA384WITHRSA)) {
			dati = "3041300d060960864801650304020205000430" + hashdata;
		} else if (keyusage.equalsIgnoreCase(HsmCmdConstant.SHA512WITHRSA)) {
			dati = "3051300d060960864801650304020305000440" + hashdata;
		}

		return Hex.decode(dati);
	}

	/**
	 * RSA Signature generation
	 * 
	 * @param rsa_prkIndex
	 *            签名用RSA私钥索引密文
	 * @param digest
	 *            数字摘要
	 * @param hashIdentifier
	 *            算法ID <br/>
	 * @see com.icbc.hsm.crypto.commands.HsmCmdConstant#RSA_SHA_identifier
	 * @return 应答码, 签名数据
	 */
	private String[] RSAsignOnly(String rsa_prkIndex, String hashIdentifier, byte[] digest) {
		String[] rtn = new String[] { "9999", null };

		RSA_DSG cmm = new RSA_DSG();
		cmm.init(null, rsa_prkIndex, hashIdentifier, digest);


		CryptoRequest(cmm);

		// 输出返回码 errorCode
		rtn[0] = cmm.getErrorCode();
		if (cmm.isReturnCodeNormal()) {
			// 成功时 输出 签名
			rtn[1] = cmm.getSignature();
		}

		return rtn;
	}

	/**
	 * RSA Signature verification
	 * 
	 * @param rsa_pubIndex
	 *            RSA公钥索引密文
	 * @param hashIdentifier
	 *            算法ID
	 * @param digest
	 *            对应的原文的摘要值
	 * @param sign
	 *            待验证的签名
	 * @return 0000表示验证通过，其余表示验证失败。
	 */
	private String[] RSAverifyOnly(String rsa_pubIndex, String hashIdentifier, byte[] digest, byte[] sign) {
		String[] rtn = new String[] { "9999", null };

		RSA_DSV cmm = new RSA_DSV();
		cmm.init(null, rsa_pubIndex, hashIdentifier, digest, sign);

		CryptoRequest(cmm);

		// 输出返回码 errorCode
		rtn[0] = cmm.getErrorCode();

		return rtn;
	}

	/**
	 * Generate Hash 支持超过6K的数据摘要
	 * 
	 * @param hashIdentifier
	 *            算法ID
	 * @param digest
	 *            待摘要数据
	 * @return 错误码, Hash值
	 */
	public String[] SHAx(String hashIdentifier, byte[] digest) {
		return SHAx(hashIdentifier, digest, null);
	}

	/**
	 * Generate Hash 支持超过6K的数据摘要 ，支持断点续传
	 * 
	 * @param hashvec
	 *            初始Vector（可为null）
	 * @param hashIdentifier
	 *            算法ID
	 * @param digest
	 *            待摘要数据
	 * @return 错误码, Hash值
	 */
	public String[] SHAx(String hashIdentifier, byte[] digest, byte[] hashvec) {
		String[] rtn = null;
		// Null or empty input returns a one-element array, unlike the two-element success result.
		if (null == digest || (0 == digest.length)) {
			rtn = new String[] { "9999" };
			return rtn;
		}
		int size = 4 * 1024;

		// 按4K分段计算，每段的Vector作为下一段的输入
		byte[] cell = new byte[size];
		// Cuts the data into 4096-byte segments, and each segment's returned vector chains into
		// the next call. For 10000 bytes, the loop sends bytes 0-4095 and 4096-8191, then exits
		// with i = 12288.
		int i = size;
		for (; i < digest.length; i = i + size) {
			System.arraycopy(digest, i - size, cell, 0, size);
			rtn = SHAxBasic(hashIdentifier, hashvec, cell);
			if ("0000".equalsIgnoreCase(rtn[0])) {
				hashvec = Hex.decode(rtn[2]);
			} else {
				return new String[] { rtn[0], rtn[1] };
			}
		}

		// The loop always exits with i >= digest.length, so the tail is always sent. Its length is
		// digest.length - i + size, from 1 to 4096. For 10000 bytes that is 1808 bytes from offset
		// 8192. For exactly 8192 bytes it is the full second segment.
		if (i >= digest.length) {
			cell = new byte[(digest.length - i + size)];
			System.arraycopy(digest, i - size, cell, 0, (digest.length - i + size));
			rtn = SHAxBasic(hashIdentifier, hashvec, cell);
		}

		// The vector is dropped, so callers of SHAx get only [code, hash].
		return new String[] { rtn[0], rtn[1] };
	}

	/**
	 * Generate Hash
	 * 
	 * @param hashIdentifier
	 *            算法ID
	 * @param vector
	 *            vector
	 * @param digest
	 *            待摘要数据
	 * @return [应答码,Hash值,Vector]，应答码为0000则成功。
	 */
	private String[] SHAxBasic(String hashIdentifier, byte[] vector, byte[] digest) {
		String[] rtn = new String[] { "9999", null, null };

		SHA_OWH cmm = new SHA_OWH();
		cmm.init(null, hashIdentifier, vector, digest);

		CryptoRequest(cmm);

		// 输出返回码 errorCode
		rtn[0] = cmm.getErrorCode();
		if (cmm.isReturnCodeNormal()) {
			// 成功时 输出 Hash值
			rtn[1] = cmm.getHASH();

			rtn[2] = cmm.getVector();
		}

		return rtn;
	}


	/***
	 * @desc 计算文件的数据摘要
	 * @param sourcePath
	 *            源 文件路径
	 * @param hashIdentifier
	 *            算法ID
	 * @return [应答码，计算后的摘要值]<br/>
	 */
	public String[] hashFile(String sourcePath, String hashIdentifier) {

		// rsp[1] stays null on every 9999 path.
		String[] rsp = new String[2];


		if (!Util4file.checkFileReadAccess(sourcePath)) {
			logger.error("source file error! 上送的是源文件sourcePath[{}] ", sourcePath);

			rsp[0] = "9999";
			return rsp;
		}

		File f = new File(sourcePath);
		long fileLen = f.length();

		/** 4K */
		final int SHA1LENGTH = 4 * 1024;

		BufferedInputStream dis = null;
		try {
			// Read buffer of 4096 * 32 = 131072 bytes.
			dis = new BufferedInputStream(new FileInputStream(f), SHA1LENGTH * 32);
		} catch (Exception e) {
			logger.error("open file exception!", e);
			rsp[0] = "9999";
			return rsp;
		}

		String[] rtn = null;
		byte[] lastvec = null;

		final byte[] readcell = new byte[SHA1LENGTH];

		byte[] cell = null;
		String hash = null;
		try {

			int index = 1;
			int readlen = 0;

			do {
				// Reads up to 4096 bytes per chunk. An empty file makes read return -1, so new
				// byte[-1] throws, and the catch returns 9999.
				readlen = dis.read(readcell, 0, readcell.length);

				// A short read, or no bytes reported available, marks the final chunk. It is
				// copied to an exact-length array so no stale buffer bytes are hashed.
				if (readlen != readcell.length || dis.available() <= 0) {
					cell = new byte[readlen];
					// 不够长排最后
					System.arraycopy(readcell, 0, cell, 0, readlen);

					// The vector from each successful chunk is fed into the next, chaining the
					// whole file into one digest.
					rtn = SHAxBasic(hashIdentifier, lastvec, cell);
					if ("0000".equalsIgnoreCase(rtn[0])) {
						lastvec = Hex.decode(rtn[2]);
						hash = rtn[1];
					}
				} else {
					rtn = SHAxBasic(hashIdentifier, lastvec, readcell);
					if ("0000".equalsIgnoreCase(rtn[0])) {
						lastvec = Hex.decode(rtn[2]);
						hash = rtn[1];
					}
				}

				if (!"0000".equalsIgnoreCase(rtn[0])) {
					hash = null;
					break;
				}
				// 500 循环次 输出一次统计信息
				if (index % 500 == 0) {
					logger.info("[{}] process data(byte): [{}] of total: [{}] ",
							new Object[] { Util.getDateTime(), index * SHA1LENGTH, fileLen });
				}
				index++;

			} while (dis.available() > 0);
		} catch (Exception e) {
			logger.error("hash file exception!", e);
			rsp[0] = "9999";
			return rsp;
		} finally {

			try {
				// dis cannot be null here, because a failed open already returned.
				dis.close();
			} catch (IOException e) {
				logger.error(" file close exception!", e);
			}

		}
		// hash holds the value from the last chunk; a chunk that did not return 0000 clears it.
		if (hash != null) {
			rsp[0] = "0000";
			rsp[1] = hash;
		} else {
			rsp[0] = "9999";
		}

		return rsp;
	}

	/**
	 * 引入私钥 安全报文后 导入私钥--数据传输设备 由于生成密钥时候 已经存放公钥了，这个服务提供公钥查看
	 * 
	 * @param prk
	 *            私钥索引
	 * @param pbklen	模长字节长度
	 * @param lmk_index	LMK对索引
	 * @return [错误码, 公钥]
	 */
	public String[] importPubKey(String prk, String pbklen, String lmk_index) {
		String[] rtn = new String[] { "9999", null };

		RSA_KIM cmm = new RSA_KIM();
		cmm.init(null, prk, pbklen, lmk_index);

		CryptoRequest(cmm);

		// 输出返回码 errorCode
		rtn[0] = cmm.getErrorCode();
		// The code is tested through the static AbstractHsmCmd.isReturnCodeNormal on the error
		// code string.
		if (AbstractHsmCmd.isReturnCodeNormal(rtn[0])) {
			rtn[1] = cmm.getRSApublicKey();
		}

		return rtn;
	}

	/**
	 * 引入私钥 安全报文后 导入公私钥对--应用服务
	 * 
	 * @param prk	私钥索引密钥
	 * @param lmk_index	私钥 LMK对索引
	 * @param pbklen	模长字节长度
	 * @param pbk 公钥
	 * @return [错误码, 私钥]
	 */
	public String[] importPrvKey(String prk, String lmk_index, String pbklen, String pbk) {
		String[] rtn = new String[] { "9999", null };

		RSA_KTB cmm = new RSA_KTB();
		cmm.init(null, prk, lmk_index, pbklen, pbk);

		CryptoRequest(cmm);

		// 输出返回码 errorCode
		rtn[0] = cmm.getErrorCode();
		if (AbstractHsmCmd.isReturnCodeNormal(rtn[0])) {
			rtn[1] = cmm.getRSAprivateKey();
		}

		return rtn;
	}

	/**
	 * 引入私钥 安全报文后 构造导入公钥请求
	 * 
	 * @param prk	私钥索引
	 * @param pbklen	模长字节长度
	 * @param lmk_index	LMK对索引
	 * @return 导入公钥请求
	 */
	public static RSA_KIM buildRSAKIMReq(String prk, String pbklen, String lmk_index) {
		RSA_KIM cmm = new RSA_KIM();
		cmm.init(null, prk, pbklen, lmk_index);

		return cmm;
	}

	/**
	 * 引入私钥 安全报文后 解析请求返回报文
	 * 
	 * @param prkreq 已执行的导入公钥请求
	 *            
	 * @return 公钥，失败时返回null
	 */
	public static String getRSApubKey(RSA_KIM prkreq) {
		// prkreq must already have been sent by the caller, for example one built by
		// buildRSAKIMReq. A null prkreq throws NullPointerException.
		if (AbstractHsmCmd.isReturnCodeNormal(prkreq.getReturnCode())) {

			return prkreq.getRSApublicKey();
		}
		return null;
	}

	/**
	 * RSA private key decryption 接口
	 * 
	 *  
	 * @param prk
	 *            RSA 私钥索引密文
	 * @param hashIdentifier
	 *            算法ID
	 * @param cipherdata
	 *            密文
	 * @return [应答码，明文] <br/>
	 */
	public String[] RSAdec(String prk, String hashIdentifier, byte[] cipherdata) {
		String[] rtn = new String[] { "9999", null };

		RSA_DEC cmm = new RSA_DEC();
		cmm.init(null, prk, hashIdentifier, cipherdata);

		CryptoRequest(cmm);

		// 输出返回码 errorCode
		rtn[0] = cmm.getErrorCode();
		if (cmm.isReturnCodeNormal()) {
			rtn[1] = cmm.getData();
		}

		return rtn;
	}

	/**
	 * RSA public key encryption 接口
	 * 
	 * @param prk
	 *            RSA 公钥索引密文
	 * @param hashIdentifier
	 *            算法ID
	 * @param data
	 *            明文 <br/>
	 * @see com.icbc.hsm.crypto.commands.HsmCmdConstant#RSA_SHA_identifier
	 * @return [应答码，密文] <br/>
	 */
	public String[] RSAenc(String prk, String hashIdentifier, byte[] data) {
		// Unlike the other commands, this one is given a 32-character header instead of null.
		String header = "DDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDD";

		String[] rtn = new String[] { "9999", null };

		RSA_ENC cmm = new RSA_ENC();
		cmm.init(header, prk, hashIdentifier, data);

		CryptoRequest(cmm);

		// 输出返回码
		rtn[0] = cmm.getReturnCode() != null ? cmm.getReturnCode() : cmm.getErrorCode();
		if (cmm.isReturnCodeNormal()) {
			rtn[1] = cmm.getData();
		}

		return rtn;
	}

	/**
	 * 随机生成一个AES密钥的明文和密文
	 * 
	 * @param keytype
	 *            密钥层次
	 * @param keyUsage
	 *            密钥使用范围 <br/>
	 * @see com.icbc.hsm.crypto.commands.HsmCmdConstant#KEYUSAGE_AES KEY_USAGE_AES
	 * @param lmke_index
	 *            如果传递0-9时标识从LMKE引入
	 * @return [应答码,工作密钥明文,工作密钥密文],应答码为0000则操作成功
	 */
	public String[] aesKeyGenerate(String keyUsage, String keytype, String lmke_index) {
		String[] rtn = new String[] { "9999", null, null };
		if (keytype == null) {
			keytype = HsmCmdConstant.DEK;
		}

		RSA_KG2 cmm = new RSA_KG2();
		cmm.init(null, keytype, "00000000", lmke_index, keyUsage);

		CryptoRequest(cmm);

		// 输出返回码 errorCode
		rtn[0] = cmm.getErrorCode();
		if (cmm.isReturnCodeNormal()) {
			// 成功时 输出 工作密钥明文
			rtn[1] = cmm.getWorkingKey();
			// 成功时 输出 工作密钥密文
			rtn[2] = cmm.getExportedKey();
		}
		return rtn;
	}


	/**
	 * 导入一个AES密钥
	 * 
	 * @param keytype
	 *            密钥类型
	 * @param keyLevel
	 *            密钥层次
	 * @param wk
	 *            工作密钥密文
	 * @return [应答码,工作密钥明文],应答码为0000则操作成功
	 */
	public String[] aesKeyImport(String keyLevel, String keytype, byte[] wk) {
		String[] rtn = new String[] { "9999", null };
		if (keytype == null) {
			keytype = HsmCmdConstant.DEK;
		}

		RSA_RT2 cmm = new RSA_RT2();
		cmm.init(null, keytype, "00000000", keyLevel, wk);

		CryptoRequest(cmm);

		// 输出返回码 errorCode
		rtn[0] = cmm.getErrorCode();
		if (cmm.isReturnCodeNormal()) {
			// 成功时 输出 工作密钥明文
			rtn[1] = cmm.getWorkingKey();
		}
		return rtn;
	}

	// -----------------------------------------------------------
	// 将要过期的函数
	// -----------------------------------------------------------
	/**
	 * deprecated function<br/>
	 * RSA public key encryption
	 *
	 * @param pbk
	 *            public key
	 * @param clear_data 明文
	 * @return 密文
	 */
	public byte[] rsaEncipher(byte[] pbk, byte[] clear_data) {
		byte[] eData = null;
		long now = System.nanoTime();
		// loadRSAPUBkey returns null on any parse failure, and encipher is still called with that
		// value.
		RSAKeyParameters keyparm = loadRSAPUBkey(pbk);
		try {
			eData = AsymmetricCipher.encipher("OAEPPadding", true, keyparm, clear_data);
		} catch (Exception e) {
			logger.error("@deprecated function rsaEncipher(byte[] key, byte[] data) error", e);
			logger.error("input: [{}] [{}]", Hex.toHexString(pbk), Hex.toHexString(clear_data));
		}
		// The stat is recorded as a success only when ciphertext was produced. The start time
		// comes from System.nanoTime.
		StatService.getInstance().insertPerformance(StatService.TYPE_API_HSM.intValue(),
				"deprecated_rsaEncipher", 1l, eData != null ? true : false, now);
		return eData;

	}

	/**
	 * deprecated function<br/>
	 * RSA private key decipher
	 * 
	 * @param prk
	 *            private key
	 * @param crypto_data
	 *            密文
	 * @return 明文
	 */
	public byte[] rsaDecipher(byte[] prk, byte[] crypto_data) {
		byte[] eData = null;
		long now = System.nanoTime();
		RSAKeyParameters keyparm = loadRSAPRIkey(prk);
		try {
			// Same call as rsaEncipher with the boolean flag set to false.
			eData = AsymmetricCipher.encipher("OAEPPadding", false, keyparm, crypto_data);
		} catch (Exception e) {
			logger.error("@deprecated function rsaDecipher(byte[] key, byte[] data) error", e);
			logger.error("input: [{}]", Hex.toHexString(crypto_data));
		}
		StatService.getInstance().insertPerformance(StatService.TYPE_API_HSM.intValue(),
				"deprecated_rsaDecipher", 1l, eData != null ? true : false, now);
		return eData;

	}

	/**
	 * deprecated function<br/>
	 * RSA Signature
	 * 
	 * @param prk
	 *            签名私钥
	 * @param sign_alg
	 *            算法ID列表
	 * @param plain_data
	 *            明文待签名数据
	 * @return 签名结果
	 *         <p>
	 *         过期函数<br/>
	 */
	public byte[] rsaSign(String sign_alg, byte[] prk, byte[] plain_data) {
		byte[] eData = null;
		long now = System.nanoTime();
		RSAKeyParameters keyparm = loadRSAPRIkey(prk);
		try {
			eData = Signature.sign(sign_alg, keyparm, plain_data);
		} catch (Exception e) {
			logger.error("@deprecated function rsaSign(String alg, byte[] key, byte[] data) error", e);
			logger.error("input: [{}] [{}]", sign_alg, Hex.toHexString(plain_data));
		}
		StatService.getInstance().insertPerformance(StatService.TYPE_API_HSM.intValue(), "deprecated_rsaSign",
				1l, eData != null ? true : false, now);
		return eData;

	}

	/**
	 * deprecated function<br/>
	 * RSA Signature verification
	 * 
	 * @param pbk
	 *            签名公钥
	 * @param sign_alg
	 *            算法ID列表
	 * @param plain_data
	 *            明文待签名数据
	 * @param signdData
	 *            验签数据
	 * @return result of signature verification
	 *         <p>
	 *         过期函数<br/>
	 */
	public boolean rsaVerify(String sign_alg, byte[] pbk, byte[] plain_data, byte[] signdData) {
		boolean eData = false;
		long now = System.nanoTime();
		RSAKeyParameters keyparm = loadRSAPUBkey(pbk);
		try {
			eData = Signature.verify(sign_alg, keyparm, plain_data, signdData);
		} catch (Exception e) {
			logger.error("@deprecated function rsaVerify(String alg, byte[] key, byte[] data, byte[] signature) error", e);
			logger.error("input: [{}] [{}] [{}] [{}]", new Object[] { sign_alg, Hex.toHexString(pbk),
					Hex.toHexString(plain_data), Hex.toHexString(signdData) });
		}
		StatService.getInstance().insertPerformance(StatService.TYPE_API_HSM.intValue(), "deprecated_rsaVerify",
				1l, eData, now);
		return eData;

	}


	/**
	 * deprecated function<br/>
	 * 从X.509编码数据加载RSA公钥参数
	 * 
	 * @param pbk
	 *            public key
	 * @return 公钥参数，失败时返回null
	 */
	@Deprecated
	RSAKeyParameters loadRSAPUBkey(byte[] pbk) {
		KeyFactory kf = null;
		RSAPublicKey pbk2 = null;
		try {
			kf = KeyFactory.getInstance("RSA");
		} catch (NoSuchAlgorithmException e1) {
			logger.error("@deprecated function loadRSAPUBkey(byte[] data) error", e1);
			return null;
		}

		// pbk must be an X.509 SubjectPublicKeyInfo encoding. Any parse error is logged, and the
		// method returns null instead of throwing.
		X509EncodedKeySpec publicX509 = new X509EncodedKeySpec(pbk);
		try {
			pbk2 = (RSAPublicKey) kf.generatePublic(publicX509);
		} catch (InvalidKeySpecException e) {
			logger.error("@deprecated function loadRSAPUBkey(byte[] data) error", e);
			return null;
		}

		RSAPublicKey pub = null;
		if (pbk2 != null) {
			pub = (RSAPublicKey) pbk2;
		} else {
			logger.error("@deprecated function loadRSAPUBkey(byte[] data) error, pbk is null");
			return null;
		}

		// The false flag marks these parameters as a public key.
		RSAKeyParameters publicKey = new RSAKeyParameters(false, pub.getModulus(), pub.getPublicExponent());

		return publicKey;
	}


	/**
	 * deprecated function<br/>
	 * 从PKCS#8编码数据加载RSA私钥参数
	 * 
	 * @param prk
	 *            private key
	 * @return 私钥参数，失败时返回null
	 */
	@Deprecated
	RSAKeyParameters loadRSAPRIkey(byte[] prk) {
		KeyFactory kf = null;
		RSAPrivateKey prk2 = null;
		try {
			kf = KeyFactory.getInstance("RSA");
		} catch (NoSuchAlgorithmException e1) {
			logger.error("@deprecated function loadRSAPRIkey(byte[] data) error", e1);
			return null;
		}

		// prk must be a PKCS#8 encoding. Any parse error is logged, and the method returns null.
		PKCS8EncodedKeySpec privatePKCS8 = new PKCS8EncodedKeySpec(prk);
		try {
			prk2 = (RSAPrivateKey) kf.generatePrivate(privatePKCS8);
		} catch (InvalidKeySpecException e) {
			logger.error("@deprecated function loadRSAPRIkey(byte[] data) error", e);
			return null;
		}

		RSAPrivateKey pbk = null;
		if (prk2 != null) {
			pbk = (RSAPrivateKey) prk2;
		} else {
			logger.error("@deprecated function loadRSAPRIkey(byte[] data) error, prk is null");
			return null;
		}

		// Only the modulus and private exponent are kept, so CRT values in the encoding are not
		// used. The true flag marks a private key.
		RSAKeyParameters privateKey = new RSAKeyParameters(true, pbk.getModulus(), pbk.getPrivateExponent());

		return privateKey;
	}

}
