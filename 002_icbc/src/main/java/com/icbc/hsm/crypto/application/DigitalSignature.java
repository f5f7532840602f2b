package com.icbc.hsm.crypto.application;

import com.icbc.bcprov.org.bouncycastle.crypto.params.RSAKeyParameters;
import com.icbc.hsm.crypto.api.HsmRSAAPIs;
import com.icbc.hsm.crypto.api.HsmSM2APIs;
import com.icbc.hsm.crypto.commands.AbstractHsmCmd;
import com.icbc.hsm.extend.CmsSignature;
import com.icbc.hsm.extend.PSSSigner;
import com.icbc.hsm.extend.ParsePKCS7;
import com.icbc.hsm.extend.alg.PKCS7SignedData;
import com.icbc.hsm.stat.StatService;
import com.icbc.hsm.utils.encoders.Hex;

import java.security.cert.CRL;
import java.security.cert.Certificate;
import java.util.Arrays;

/**
 * DigitalSignature.java
 * 
 *         数字签名类，提供PKCS#7格式的签名实现和详细签名实现
 * 
 */
public class DigitalSignature {
	/**
	 * sha1withRSA签名
	 * 
	 * @param signKeyId
	 *            签名密钥标识 ,可以是标签或者索引
	 * @param srcData
	 *            源数据
	 * @return 错误码或者源数据密钥标识 密文,length==1 errorCode <br>
	 *         length>1 ciphertext = String[1]
	 */
	public synchronized static String[] signBySHA1WithRSA(String signKeyId, byte[] srcData) {
		/*
		 * Start SAR
		 */
		long startTime = System.nanoTime();
		String errorInfo = null;
		/*
		 * Stop SAR
		 */

		HsmRSAAPIs hrsa = new HsmRSAAPIs();
		String[] ret = hrsa.RSAsign(signKeyId, "1", srcData);
		
		/*
		 * Insert SAR
		 */
		long dataLength = srcData.length;
		StatService.getInstance().insertPerformance(StatService.TYPE_API_APP, "DigitalSignature.signBySHA1WithRSA",
				dataLength, AbstractHsmCmd.isReturnCodeNormal(ret[0]), startTime);
		/*
		 * End Insert SAR
		 */
		return ret;
	}

	/**
	 * sha256withRSA签名
	 * 
	 * @param signKeyId
	 *            签名密钥标识 ,可以是标签或者索引
	 * @param srcData
	 *            源数据
	 * @return 错误码或者源数据密钥标识密文,length==1 errorCode <br>
	 *         length>1 ciphertext = String[1]
	 */
	public synchronized static String[] signBySHA256WithRSA(String signKeyId, byte[] srcData) {
		/*
		 * Start SAR
		 */
		long startTime = System.nanoTime();
		String errorInfo = null;
		/*
		 * Stop SAR
		 */
		HsmRSAAPIs hrsa = new HsmRSAAPIs();

		String[] ret = hrsa.RSAsign(signKeyId, "2", srcData);
		/*
		 * Insert SAR
		 */
		long dataLength = srcData.length;
		StatService.getInstance().insertPerformance(StatService.TYPE_API_APP, "DigitalSignature.signBySHA256WithRSA",
				dataLength, AbstractHsmCmd.isReturnCodeNormal(ret[0]), startTime);
		/*
		 * End Insert SAR
		 */

		return ret;
	}

	/**
	 * sha384withRSA签名
	 * 
	 * @param signKeyId
	 *            签名密钥标识 ,可以是标签或者索引
	 * @param srcData
	 *            源数据
	 * @return 错误码或者源数据密钥标识密文,length==1 errorCode <br>
	 *         length>1 ciphertext = String[1]
	 */
	public synchronized static String[] signBySHA384WithRSA(String signKeyId, byte[] srcData) {
		/*
		 * Start SAR
		 */
		long startTime = System.nanoTime();
		String errorInfo = null;
		/*
		 * Stop SAR
		 */
		HsmRSAAPIs hrsa = new HsmRSAAPIs();
		String[] ret = hrsa.RSAsign(signKeyId, "3", srcData);
		
		/*
		 * Insert SAR
		 */
		long dataLength = srcData.length;
		StatService.getInstance().insertPerformance(StatService.TYPE_API_APP, "DigitalSignature.signBySHA384WithRSA",
				dataLength, AbstractHsmCmd.isReturnCodeNormal(ret[0]), startTime);
		/*
		 * End Insert SAR
		 */
		return ret;
	}

	/**
	 * sha512withRSA签名
	 * 
	 * @param signKeyId
	 *            签名密钥标识 ,可以是标签或者索引
	 * @param srcData
	 *            源数据
	 * @return 错误码或者源数据密钥标识密文,length==1 errorCode <br>
	 *         length>1 ciphertext = String[1]
	 */
	public synchronized static String[] signBySHA512WithRSA(String signKeyId, byte[] srcData) {
		/*
		 * Start SAR
		 */
		long startTime = System.nanoTime();
		/*
		 * Stop SAR
		 */
		HsmRSAAPIs hrsa = new HsmRSAAPIs();
		String[] ret = hrsa.RSAsign(signKeyId, "4", srcData);
		
		/*
		 * Insert SAR
		 */
		long dataLength = srcData.length;
		StatService.getInstance().insertPerformance(StatService.TYPE_API_APP, "DigitalSignature.signBySHA512WithRSA",
				dataLength, AbstractHsmCmd.isReturnCodeNormal(ret[0]), startTime);
		/*
		 * End Insert SAR
		 */
		return ret;
	}

	/**
	 * Hash+RSA签名，目前支持SHA1,SHA224,SHA256,SHA384,SHA512
	 * 
	 * @param signKeyId
	 *            签名密钥标识 ,可以是标签或者索引
	 * @param data
	 *            源数据
	 * @param hashAlgorithm
	 *            杂凑算法 sha1/sha224/sha256/sha384/sha512
	 * @return 错误码或者ciphertext length==1 errorCode,<br>
	 *         length>1 ciphertext = String[1].
	 */
	public synchronized static String[] signBySHAwithRSA(String signKeyId, byte[] data, String hashAlgorithm) {
		/*
		 * Start SAR
		 */
		long startTime = System.nanoTime();
		String[] retString = new String[1];
		/*
		 * 计算hash
		 */
		HsmRSAAPIs hrsa = new HsmRSAAPIs();
		long dataLength = 0;
		if (data == null) {
			retString[0] = "9999";
		} else {
			String[] strarr = hrsa.SHAx(hashAlgorithm, data);
			if (!"0000".equalsIgnoreCase(strarr[0])) {
				/*
				 * 错误
				 */
				retString[0] = strarr[0];
			} else {
				byte[] src = hrsa.builddata(hashAlgorithm, strarr[1]);
				byte[] srcCompress = new byte[src.length];
				System.arraycopy(src, 0, srcCompress, 0, src.length);

				/*
				 * hash+RSAsign
				 */
				HsmRSAAPIs hrsas = new HsmRSAAPIs();
				retString = hrsas.RSAsign(signKeyId, "0", srcCompress);
				dataLength = data.length;
			}
		}
		StatService.getInstance().insertPerformance(StatService.TYPE_API_APP, "DigitalSignature.signBySHAwithRSA",
				dataLength, AbstractHsmCmd.isReturnCodeNormal(retString[0]), startTime);
		/*
		 * End Insert SAR
		 */
		return retString;
	}

	/**
	 * sha1withRSA验签
	 * 
	 * @param verifyKeyId
	 *            签名密钥标识 ,可以是标签或者索引
	 * @param data
	 *            源数据
	 * @param signature
	 *            待验证的签名值
	 * @return 0 失败不能通过验证或者验证过程中发生错误,1 验证成功.
	 */
	public boolean verifyBySHA1WithRSA(String verifyKeyId, byte[] data, byte[] signature) {
		/*
		 * Start SAR
		 */
		long startTime = System.nanoTime();
		String errorInfo = null;
		/*
		 * Stop SAR
		 */

		HsmRSAAPIs hrsa = new HsmRSAAPIs();
		String[] ret = hrsa.RSAverify(verifyKeyId, "1", data, signature);
		
		/*
		 * Insert SAR
		 */
		long dataLength = data.length;
		StatService.getInstance().insertPerformance(StatService.TYPE_API_APP, "DigitalSignature.verifyBySHA1WithRSA",
				dataLength, AbstractHsmCmd.isReturnCodeNormal(ret[0]), startTime);
		/*
		 * End Insert SAR
		 */
		if (AbstractHsmCmd.isReturnCodeNormal(ret[0])) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * sha256withRSA验签
	 * 
	 * @param verifyKeyId
	 *            签名密钥标识 ,可以是标签或者索引
	 * @param data
	 *            源数据
	 * @param signature
	 *            待验证的签名值
	 * @return 0 失败不能通过验证或者验证过程中发生错误,1 验证成功.
	 */
	public boolean verifyBySHA256WithRSA(String verifyKeyId, byte[] data, byte[] signature) {
		/*
		 * Start SAR
		 */
		long startTime = System.nanoTime();
		String errorInfo = null;
		/*
		 * Stop SAR
		 */
		HsmRSAAPIs hrsa = new HsmRSAAPIs();
		String[] ret = hrsa.RSAverify(verifyKeyId, "2", data, signature);
		
		/*
		 * Insert SAR
		 */
		long dataLength = data.length;

		StatService.getInstance().insertPerformance(StatService.TYPE_API_APP, "DigitalSignature.verifyBySHA256WithRSA",
				dataLength, AbstractHsmCmd.isReturnCodeNormal(ret[0]), startTime);
		/*
		 * End Insert SAR
		 */
		if (AbstractHsmCmd.isReturnCodeNormal(ret[0])) {
			return true;
		} else {
			return false;
		}

	}

	/**
	 * sha384withRSA验签
	 * 
	 * @param verifyKeyId
	 *            签名密钥标识 ,可以是标签或者索引
	 * @param data
	 *            源数据
	 * @param signature
	 *            待验证的签名值
	 * @return 0 失败不能通过验证或者验证过程中发生错误,1 验证成功.
	 */
	public boolean verifyBySHA384WithRSA(String verifyKeyId, byte[] data, byte[] signature) {
		/*
		 * Start SAR
		 */
		long startTime = System.nanoTime();
		/*
		 * Stop SAR
		 */
		String errorInfo = null;
		HsmRSAAPIs hrsa = new HsmRSAAPIs();
		String[] ret = hrsa.RSAverify(verifyKeyId, "3", data, signature);
		
		/*
		 * Insert SAR
		 */
		long dataLength = data.length;
		StatService.getInstance().insertPerformance(StatService.TYPE_API_APP, "DigitalSignature.verifyBySHA384WithRSA",
				dataLength, AbstractHsmCmd.isReturnCodeNormal(ret[0]), startTime);
		/*
		 * End Insert SAR
		 */
		if (AbstractHsmCmd.isReturnCodeNormal(ret[0])) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * sha512withRSA验签
	 * 
	 * @param verifyKeyId
	 *            签名密钥标识 ,可以是标签或者索引
	 * @param data
	 *            源数据
	 * @param signature
	 *            待验证的签名值
	 * @return 0 失败不能通过验证或者验证过程中发生错误,1 验证成功.
	 */
	public boolean verifyBySHA512WithRSA(String verifyKeyId, byte[] data, byte[] signature) {
		/*
		 * Start SAR
		 */
		long startTime = System.nanoTime();
		String errorInfo = null;
		/*
		 * Stop SAR
		 */
		HsmRSAAPIs hrsa = new HsmRSAAPIs();
		String[] ret = hrsa.RSAverify(verifyKeyId, "4", data, signature);
		/*
		 * Insert SAR
		 */
		long dataLength = data.length;
		StatService.getInstance().insertPerformance(StatService.TYPE_API_APP, "DigitalSignature.verifyBySHA512WithRSA",
				dataLength, AbstractHsmCmd.isReturnCodeNormal(ret[0]), startTime);
		/*
		 * End Insert SAR
		 */
		if (AbstractHsmCmd.isReturnCodeNormal(ret[0])) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Hash+RSA验签
	 * 
	 * @param verifyKeyId
	 *            签名密钥标识 ,可以是标签或者索引
	 * @param data
	 *            源数据
	 * @param hashAlgorithm
	 *            杂凑算法 sha1/sha224/sha256/sha384/sha512
	 * @param signature
	 *            待验证的签名值
	 * @return 0 失败不能通过验证或者验证过程中发生错误,1 验证成功.
	 */
	public boolean verifyBySHAWithRSA(String verifyKeyId, byte[] data, String hashAlgorithm, byte[] signature) {

		/*
		 * Start SAR
		 */
		long startTime = System.nanoTime();
		String[] retString = new String[1];
		/*
		 * Stop SAR
		 */

		/*
		 * 计算hash
		 */
		long dataLength = 0;
		HsmRSAAPIs hrsa = new HsmRSAAPIs();
		if (data == null) {
			retString[0] = "9999";
		} else {
			String[] strarr = hrsa.SHAx(hashAlgorithm, data);
			if (!"0000".equalsIgnoreCase(strarr[0])) {
				/*
				 * 错误
				 */
				retString[0] = strarr[0];
			} else {
				byte[] src = hrsa.builddata(hashAlgorithm, strarr[1]);
				byte[] srcCompress = new byte[src.length];
				System.arraycopy(src, 0, srcCompress, 0, src.length);

				/*
				 * hash+RSAverfy
				 */
				HsmRSAAPIs hrsas = new HsmRSAAPIs();
				retString = hrsas.RSAverify(verifyKeyId, "0", srcCompress, signature);
				
				dataLength = data.length;
			}
		}

		/*
		 * Insert SAR
		 */
		StatService.getInstance().insertPerformance(StatService.TYPE_API_APP, "DigitalSignature.verifyBySHA512WithRSA",
				dataLength, AbstractHsmCmd.isReturnCodeNormal(retString[0]), startTime);
		/*
		 * End Insert SAR
		 */
		if (AbstractHsmCmd.isReturnCodeNormal(retString[0])) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * sm2withsm3签名（国密算法）
	 * 
	 * @param signKeyId
	 *            签名密钥标识 ,可以是标签或者索引
	 * @param data
	 *            源数据
	 * @param userid
	 *            用户标识
	 * @return 密钥标识+密文,length==1 errorCode,<br>
	 *         length>1 ciphertext = [1]
	 */
	public String[] signBySM2(String signKeyId, byte[] data, byte[] userid) {
		// Start SAR
		long startTime = System.nanoTime();
		String errorInfo = null;
		// Stop SAR
		// 验证用户标识信息id长度，如果长度大于0则根据该用户标识计算SM3，否则使用默认标识符
		if (userid == null || userid.length == 0) {
			userid = Hex.decode("31323334353637383132333435363738");
		} else {
			userid = Arrays.copyOf(userid, userid.length);
		}
		HsmSM2APIs sm2 = new HsmSM2APIs();
		String[] ret = sm2.sm2Sign(signKeyId, "1", userid, data);
		

		/*
		 * Insert SAR
		 */
		long dataLength = data.length;
		StatService.getInstance().insertPerformance(StatService.TYPE_API_APP, "DigitalSignature.signBySM2", dataLength,
				AbstractHsmCmd.isReturnCodeNormal(ret[0]), startTime);
		/*
		 * End Insert SAR
		 */
		return ret;
	}

	/**
	 * sm2withsm3签名（国密算法）。
	 *
	 * @param signKeyId
	 *            签名密钥标识 ,可以是标签或者索引
	 * @param srcData
	 *            源数据
	 * @return 签名成功或失败.
	 */
	public boolean signBySM2(String signKeyId, String srcData, String coordinates) {
		/*
		 * Start SAR
		 */
		long startTime = System.nanoTime();
		String errorInfo = null;
		/*
		 * Stop SAR
		 */
		HsmSM2APIs sm2 = new HsmSM2APIs();
		boolean ret = sm2.sm2Sign(signKeyId, srcData, coordinates);
		/*
		 * Insert SAR
		 */
		long dataLength = 0;// 无意义，只为统计签名数量
		StatService.getInstance().insertPerformance(StatService.TYPE_API_APP, "DigitalSignature.signBySM2", dataLength,
				ret, startTime);
		/*
		 * End Insert SAR
		 */
		return ret;
	}

	/**
	 * sm2withsm3验签（国密算法）
	 * 
	 * @param verifyKeyId
	 *            签名密钥标识 ,可以是标签或者索引
	 * @param data
	 *            源数据
	 * @param userid
	 *            用户标识
	 * @param signature
	 *            待验证的签名值
	 * @return 0 失败不能通过验证或者验证过程中发生错误, 1 验证成功.
	 * 
	 */
	public boolean verifyBySM2(String verifyKeyId, byte[] data, byte[] userid, byte[] signature) {
		/*
		 * Start SAR
		 */
		long startTime = System.nanoTime();
		String errorInfo = null;
		/*
		 * Stop SAR
		 */
		// 验证用户标识信息id长度，如果长度大于0则根据该用户标识计算SM3，否则使用默认标识符
		if (userid == null || userid.length == 0) {
			userid = Hex.decode("31323334353637383132333435363738");
		} else {
			userid = Arrays.copyOf(userid, userid.length);
		}
		// 验证签名
		HsmSM2APIs sm2 = new HsmSM2APIs();
		String[] ret = sm2.sm2Verify(verifyKeyId, "1", userid, data, signature);

		/*
		 * Insert SAR
		 */
		long dataLength = data.length;
		StatService.getInstance().insertPerformance(StatService.TYPE_API_APP, "DigitalSignature.verifyBySM2",
				dataLength, AbstractHsmCmd.isReturnCodeNormal(ret[0]), startTime);
		/*
		 * End Insert SAR
		 */

		if (AbstractHsmCmd.isReturnCodeNormal(ret[0])) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * sm2(不带sm3)签名（国密算法）
	 * 
	 * @param signKeyId
	 *            签名密钥标识
	 * @param data
	 *            源数据。
	 * @return 密钥标识+密文
	 * 
	 */
	public String[] signBySM2WithoutSm3(String signKeyId, byte[] data) {
		// Start SAR
		long startTime = System.nanoTime();
		String errorInfo = null;
		// Stop SAR
		HsmSM2APIs sm2 = new HsmSM2APIs();
		String[] ret = sm2.sm2Sign(signKeyId, "0", null, data);
		

		/*
		 * Insert SAR
		 */
		long dataLength = data.length;
		StatService.getInstance().insertPerformance(StatService.TYPE_API_APP, "DigitalSignature.signBySM2WithoutSm3",
				dataLength, AbstractHsmCmd.isReturnCodeNormal(ret[0]), startTime);
		/*
		 * End Insert SAR
		 */
		return ret;
	}

	/**
	 * sm2（不带sm3）验签（国密算法）。
	 *
	 * @param verifyKeyId
	 *            签名密钥标识
	 * @param plainData
	 *            源数据
	 * @param signature
	 *            待验证的签名值
	 * @return 0 失败不能通过验证或者验证过程中发生错误,1 验证成功.
	 * 
	 */
	public boolean verifyBySM2WithoutSm3(String verifyKeyId, byte[] plainData, byte[] signature) {
		// Start SAR
		long startTime = System.nanoTime();
		String errorInfo = null;
		// Stop SAR
		HsmSM2APIs sm2 = new HsmSM2APIs();
		String[] ret = sm2.sm2Verify(verifyKeyId, "0", null, plainData, signature);

		/*
		 * Insert SAR
		 */
		long dataLength = plainData.length;
		StatService.getInstance().insertPerformance(StatService.TYPE_API_APP, "DigitalSignature.verifyBySM2WithoutSm3",
				dataLength, AbstractHsmCmd.isReturnCodeNormal(ret[0]), startTime);
		/*
		 * End Insert SAR
		 */

		if (AbstractHsmCmd.isReturnCodeNormal(ret[0])) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * sm2withsm3带证书分离签名（国密算法）
	 * 
	 * @param signKeyId
	 *            签名密钥标识 ,可以是标签或者索引
	 * @param data
	 *            源数据
	 * @param cert
	 *            证书（PEM格式不带换行）
	 * @return 错误码
	 */
	public String[] signBySM2Detach(String signKeyId, byte[] data, byte[] cert) {
		// Start SAR
		long startTime = System.nanoTime();
		String errorInfo = null;
		// Stop SAR
		// 取公钥XY进行SM3
		String sm2xy = KeyManagement.getSM2XYfromPrv(signKeyId);

		String[] sm3ret = new DataIntegrity().sm3_withid(data, sm2xy);
		if (!AbstractHsmCmd.isReturnCodeNormal(sm3ret[0])) {
			return sm3ret;
		}

		byte[] sm3Pubkey = Hex.decode(sm3ret[1]);
		HsmSM2APIs sm2 = new HsmSM2APIs();
		// 证书拼装PEM格式
		String[] certs = null;
		String cert2pem = new String(cert);
		// 判断是否符合PEM格式
		if (cert2pem.indexOf("-") != -1) {
			certs = cert2pem.split("-");
			for (String tmp : certs) { // 去掉PEM头尾，保留证书内容
				String trimmed = tmp.trim();
				if (tmp.length() > 0 && (trimmed.startsWith("BEGIN") && trimmed.endsWith("CERTIFICATE"))) {
					continue;
				} else if (tmp.length() > 0 && (trimmed.startsWith("END") && trimmed.endsWith("CERTIFICATE"))) {
					continue;
				} else if (trimmed.length() > 0) {
					cert2pem = trimmed;
				}
			}
		}
		String[] ret = sm2.sm2DetachSign(signKeyId, sm3Pubkey, cert2pem.getBytes());
		/*
		 * Insert SAR
		 */
		long dataLength = data.length;
		StatService.getInstance().insertPerformance(StatService.TYPE_API_APP, "DigitalSignature.signBySM2Detach",
				dataLength, AbstractHsmCmd.isReturnCodeNormal(ret[0]), startTime);
		/*
		 * End Insert SAR
		 */
		return ret;

	}

	/**
	 * sm2withsm3带证书分离验签（国密算法）
	 * 
	 * @param data
	 *            源数据
	 * @param signtrue
	 *            待验证签名
	 * @return 0 失败不能通过验证或者验证过程中发生错误,1 验证成功.
	 * 
	 */
	public boolean verifyBySM2Detach(byte[] data, byte[] signtrue) {
		// Start SAR
		long startTime = System.nanoTime();
		String errorInfo = null;
		// Stop SAR
		String[] keyRet = new ParsePKCS7().parseCertXY_Pkcs7(signtrue);
		if (!AbstractHsmCmd.isReturnCodeNormal(keyRet[0])) {
			return false;
		}
		String sm2xy = keyRet[1];
		String[] sm3ret = new DataIntegrity().sm3_withid(data, sm2xy);
		if (!AbstractHsmCmd.isReturnCodeNormal(sm3ret[0])) {
			return false;
		}
		byte[] sm3Pubkey = Hex.decode(sm3ret[1]);

		String[] ret = new HsmSM2APIs().sm2DetachVerify(sm3Pubkey, signtrue);
		/*
		 * Insert SAR
		 */
		long dataLength = data.length;
		StatService.getInstance().insertPerformance(StatService.TYPE_API_APP, "DigitalSignature.verifyBySM2Detach",
				dataLength, AbstractHsmCmd.isReturnCodeNormal(ret[0]), startTime);
		/*
		 * End Insert SAR
		 */
		if (AbstractHsmCmd.isReturnCodeNormal(ret[0])) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * CMS签名（RSA 国际算法）
	 * 
	 * @param keyId
	 *            签名密钥标识: the PFX (PKCS#12) key store file holding the key and its certificate
	 * @param hash_Algorithm
	 *            签名算法, e.g. SHA256withRSA
	 * @param certificate
	 *            密钥标识对应的证书: the PFX password
	 * @param content
	 *            原文数据
	 * @return 错误码+密钥标识+签名结果. result length ==1 : 错误码 result length >1 : result[1]:密钥标识 result[2]:签名结果(Base64 CMS detached)。
	 * 
	 */
	public synchronized static String[] CMSSign(String keyId, String hash_Algorithm, String certificate,
			byte[] content) {
		return cmsResult(keyId, new CmsSignature().CMSSign(keyId, certificate, hash_Algorithm, content));
	}

	private static String[] cmsResult(String keyId, String[] ret) {
		return "0000".equals(ret[0]) ? new String[] { ret[0], keyId, ret[1] } : new String[] { ret[0] };
	}

	/**
	 * CMS签名（RSA 国际算法） subject可以任意指定
	 * 
	 * @param keyId
	 *            签名密钥标识
	 * @param hash_Algorithm
	 *            签名算法 <br>
	 * @param certificate
	 *            密钥标识对应的证书: the PFX password
	 * @param subject
	 *            指定的证书主题 可以为空: the alias of the signing entry in the PFX; null takes the last key entry
	 * @param content
	 *            原文数据
	 * @return == 1 (errorCode) ,>3 (errorCode+keyLabel+ciphertext)<br>
	 *         returnString[1] keyLabel,returnString[2~n] ciphertext
	 */
	public synchronized static String[] CMSSign(String keyId, String hash_Algorithm, String certificate, String subject,
			byte[] content) {
		return cmsResult(keyId, new CmsSignature().CMSSign(keyId, certificate, subject, hash_Algorithm, content));
	}

	/**
	 * CMS验证（RSA 国际算法）
	 * 
	 * @param content
	 *            原文数据
	 * @param signData
	 *            CMS签名
	 * @return true 验证成功<br>
	 *         false 验证失败<br>
	 */
	public boolean CMSVerify(byte[] content, byte[] signData) {
		CmsSignature cms = new CmsSignature();
		boolean isverify = cms.verify(signData, content);
		return isverify;
	}

	/**
	 * RSA PSS算法签名
	 * 
	 * @param sk
	 *            私钥参数
	 * @param origData
	 *            原文数据
	 * @param hash_Algorithm
	 *            hash算法
	 * @return [0]错误码 [1]签名值
	 * @throws Exception
	 * 
	 */
	public String[] sign_RSA_PSS(RSAKeyParameters sk, byte[] origData, String hash_Algorithm) throws Exception {
		return new PSSSigner().sign_RSA_PSS(sk, origData, hash_Algorithm);
	}

	/**
	 * RSA PSS算法验签
	 * 
	 * @param pk
	 *            公钥参数
	 * @param origData
	 *            原文数据
	 * @param signValue
	 *            待验签的数据
	 * @param hash_Algorithm
	 *            hash算法
	 * @return 验证成功|失败
	 */
	public boolean verify_RSA_PSS(RSAKeyParameters pk, byte[] origData, byte[] signValue, String hash_Algorithm) {
		return new PSSSigner().verify_RSA_PSS(pk, origData, signValue, hash_Algorithm);

	}
	
	
	
	  /**
	   * PKCS7 sign(RSA).
	   *
	   * @param signKeyId the sign key id
	   * @param cacert the cacert
	   * @param crls the crls
	   * @param digestAlg the digest alg
	   * @param srcData the src data
	   * @return the string[]
	   * @throws Exception the exception
	   */
	  public String[] rsaPkcs7Sign(String signKeyId, Certificate[] cacert,
			      CRL[] crls,String digestAlg,byte[] srcData) throws Exception {
		  String[] ret = new String[2];
		  try {
			  PKCS7SignedData pkcs7 = new PKCS7SignedData(signKeyId, cacert, crls, digestAlg);
			  byte[] encoded = pkcs7.getEncoded(srcData);
			  ret[0]="0000";
			  ret[1] = Hex.toHexString(encoded);
		  } catch (Exception e) {
			  if(e.getMessage() != null && e.getMessage().matches("\\p{Digit}{4}")) {
				  ret[0]= e.getMessage();
			  } else {
				  throw e;
			  }
		  }
		  return ret;
	 }
}
