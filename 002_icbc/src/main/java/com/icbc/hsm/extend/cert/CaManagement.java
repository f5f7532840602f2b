/*
 * Issues SM2/SM3 X.509 certificates from Base64 PKCS#10 requests, builds such requests, and checks
 * SM2 certificates and signatures against a CA certificate or a message. generateCertificate
 * decodes a request and checks its SM2 signature against the key inside that request. It then
 * builds a v3 certificate whose subject and public key come from the request and whose issuer name
 * comes from the caller, and signs it through IcbcContentSignerBuilderHard using the cakey string.
 * generateCertificateSelf first builds a request with generateSm2P10 and feeds it back into
 * generateCertificate. The generating methods return a two-slot array: a status code in slot 0
 * ("0000" on success) and the PEM or Base64 result in slot 1.
 */
package com.icbc.hsm.extend.cert;

import cfca.sadk.algorithm.common.PKIException;
import cfca.sadk.util.CertUtil;
import cfca.sadk.x509.certificate.X509Cert;

import com.icbc.bcpkix.org.bouncycastle.cert.X509CertificateHolder;
import com.icbc.bcpkix.org.bouncycastle.cert.X509v3CertificateBuilder;
import com.icbc.bcpkix.org.bouncycastle.operator.ContentSigner;
import com.icbc.bcpkix.org.bouncycastle.operator.ContentVerifierProvider;
import com.icbc.bcpkix.org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import com.icbc.bcpkix.org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;
import com.icbc.bcpkix.org.bouncycastle.operator.OperatorCreationException;
import com.icbc.bcpkix.org.bouncycastle.operator.bc.BcContentSignerBuilder;
import com.icbc.bcpkix.org.bouncycastle.pkcs.PKCS10CertificationRequest;
import com.icbc.bcpkix.org.bouncycastle.pkcs.PKCS10CertificationRequestBuilder;
import com.icbc.bcprov.org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import com.icbc.bcprov.org.bouncycastle.asn1.x500.X500Name;
import com.icbc.bcprov.org.bouncycastle.asn1.x500.X500NameBuilder;
import com.icbc.bcprov.org.bouncycastle.asn1.x500.style.RFC4519Style;
import com.icbc.bcprov.org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import com.icbc.bcprov.org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import com.icbc.bcprov.org.bouncycastle.asn1.x509.BasicConstraints;
import com.icbc.bcprov.org.bouncycastle.asn1.x509.Extension;
import com.icbc.bcprov.org.bouncycastle.asn1.x509.KeyUsage;
import com.icbc.bcprov.org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import com.icbc.bcprov.org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import com.icbc.bcprov.org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import com.icbc.bcprov.org.bouncycastle.crypto.Digest;
import com.icbc.bcprov.org.bouncycastle.crypto.digests.SHA1Digest;
import com.icbc.bcprov.org.bouncycastle.crypto.params.AsymmetricKeyParameter;
import com.icbc.bcprov.org.bouncycastle.util.encoders.Base64;
import com.icbc.bcprov.org.bouncycastle.util.io.pem.PemObject;
import com.icbc.bcprov.org.bouncycastle.util.io.pem.PemWriter;
import com.icbc.hsm.extend.alg.Signature;
import com.icbc.hsm.extend.x509.Sm2Certs;
import com.icbc.hsm.utils.KeyTranslator;
import com.icbc.hsm.utils.encoders.Hex;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.math.BigInteger;
import java.security.PublicKey;
import java.util.Date;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 该类提供了自定义证书的生成和验证方法.
 * 
 */
public class CaManagement {

	/**
	 * 日志.
	 */
	private static Logger logger = LoggerFactory.getLogger(CaManagement.class);

	/**
	 * 构造函数.
	 */
	public CaManagement() {
	}


	/**
	 * 使用自签名证书来签发一张标准的X.509证书.
	 * @param cakey 硬件的索引CA加密密钥封装数据
	 * @param p10data 国密p10证书数据
	 * @param serialid 证书序列号
	 * @param issuer 国密p10证书数据签发机构DN
	 * @param beginTime 证书起始时间
	 * @param endTime 证书终止时间
	 * @return 返回国密CA证书文件.
	 */
	public String[] generateCertificate(String cakey, String p10data, String serialid, String issuer, Date beginTime, Date endTime) {
		String[] outdata = new String[2];
		// Converts the comma-separated DN text with parseSubject, which keeps only cn, ou, o and
		// c, then hands over to the X500Name overload.
		X500Name issuerl = parseSubject(issuer);
		// The class has no instance fields, so delegating to a fresh instance gives the same
		// result as calling it on this one.
		CaManagement cm = new CaManagement();
		return cm.generateCertificate(cakey, p10data, serialid, issuerl, beginTime, endTime);
	}

	/**
	 * 使用自签名证书来签发一张标准的X.509证书.
	 * @param cakey 硬件的索引CA加密密钥封装数据
	 * @param p10data 国密p10证书数据
	 * @param serialid 证书序列号
	 * @param issuerDN 国密p10证书数据签发机构DN 证书链时设置成父级证书dn
	 * @param beginTime 证书起始时间
	 * @param endTime 证书终止时间
	 * @return 返回国密CA证书文件.
	 */
	public String[] generateCertificate(String cakey, String p10data, String serialid, X500Name issuerDN, Date beginTime, Date endTime) {
		String[] outdata = new String[2];
		X509v3CertificateBuilder x509v3CertificateBuilder = null;
		X509CertificateHolder x509CertificateHolder = null;
		ByteArrayOutputStream output = null;
		PemWriter pemWriter = null;
		X500Name subject = null;
		X500Name signissue = null;
		SubjectPublicKeyInfo publicKeyInfo = null;
		SubjectPublicKeyInfo caPublicKeyInfo = null;
		try {
			// p10data must be Base64 of a DER PKCS#10 request; a decode or parse failure lands in
			// the catch below and returns 9007 with slot 1 left null.
			PKCS10CertificationRequest request = new PKCS10CertificationRequest(Base64.decode(p10data));
			publicKeyInfo = request.getSubjectPublicKeyInfo();
			X500Name pSubject = request.getSubject();
			byte[] publickeyBytes = publicKeyInfo.getEncoded();
			AlgorithmIdentifier arg0 = request.getSubjectPublicKeyInfo().getAlgorithm();

			/**
			 * ICBC生成的国密p10验证签名``````````````````````````  start
			 */
			String pBC_publickey_str = Hex.toHexString(publickeyBytes);
			// The last 130 hex digits of the encoded SubjectPublicKeyInfo are the 65-byte
			// uncompressed point (04, then 32-byte X, then 32-byte Y), which KeyTranslator turns
			// into an SM2 public key.
			byte[] pBC_pu_str = Hex.decode(pBC_publickey_str.substring(pBC_publickey_str.length() - 130, pBC_publickey_str.length()));
			AsymmetricKeyParameter pElgPublicParameters_tmp = (AsymmetricKeyParameter) KeyTranslator
					.toAsymmetricKey(pBC_pu_str, "SM2public");
			// The request is checked against its own embedded key, so success shows that the
			// signer held the matching private key, not who the signer is.
			ContentVerifierProvider contentVerifierProvider = new GmContentVerifierProviderBuilder().build(pElgPublicParameters_tmp);
			boolean verify = request.isSignatureValid(contentVerifierProvider);
			/**
			 * 验证签名``````````````````````````  end
			 */
			if (!verify) {
				logger.error("p10 verify signature error! " + verify);
				// 1501 means the request signature did not verify; slot 1 stays null.
				outdata[0] = "1501";
				return outdata;
			}

			subject = request.getSubject();
			signissue = issuerDN;
		} catch (Exception e) {
			logger.error("get issuer subject error []", e);
			// 9007 is the general failure code used here for parse, signer, builder and PEM errors
			// alike.
			outdata[0] = "9007";
			return outdata;
		}
		// 本证书签名序列号
		BigInteger bigInteger = new BigInteger(serialid, 16);
		/**
		 * 设置签名使用的公钥、私钥对
		 */
		// 硬件：新方式设置Ca公钥、Ca私钥对 start
		boolean issksoft = true;
		// The CA private key is not handled here directly: cakey is wrapped in
		// IcbcHardKeyParameters with the flag set to true, and the signer built from that object
		// does the signing.
		IcbcHardKeyParameters asymmetricKeyParameter = new IcbcHardKeyParameters(issksoft, cakey);
		AsymmetricKeyParameter cApublicKey = null;
		// 硬件：新方式设置Ca公钥、Ca私钥对 end

		AlgorithmIdentifier sigAlgId = new DefaultSignatureAlgorithmIdentifierFinder().find("SM3WITHSM2");
		AlgorithmIdentifier digAlgId = new DefaultDigestAlgorithmIdentifierFinder().find("SM3");
		ContentSigner contentSigner = null;

		BcContentSignerBuilder contentSignerBuilder = new IcbcContentSignerBuilderHard(sigAlgId, digAlgId);// 硬件
		try {
			contentSigner = contentSignerBuilder.build(asymmetricKeyParameter);
		} catch (OperatorCreationException e) {
			logger.error("build sm2 signer error []", e);
			outdata[0] = "9007";
			return outdata;
		}

		try {
			// The CA public key is cut from cakey characters 80 to 207 (128 hex digits, X then Y)
			// and prefixed with 04 to form an uncompressed point, so cakey must be at least 208
			// characters long; the key algorithm is copied from the request's key.
			caPublicKeyInfo = new SubjectPublicKeyInfo(publicKeyInfo.getAlgorithm(),
					Hex.decode("04" + cakey.substring(80, 208)));
			// 21.1.3 X509v3CertificateBuilder根据Ca得主题、序列号以及客户端p10中的主题、此中的公钥来构造证书体
			x509v3CertificateBuilder = new X509v3CertificateBuilder(signissue, bigInteger, beginTime, endTime, subject,
					publicKeyInfo);
			// The certificate is marked as not a CA (basicConstraints with cA false), and key
			// usage is limited to digital signature and non-repudiation; every extension is added
			// as non-critical.
			x509v3CertificateBuilder.addExtension(Extension.basicConstraints, false, new BasicConstraints(false));
			x509v3CertificateBuilder.addExtension(Extension.keyUsage, false,
					new KeyUsage(KeyUsage.digitalSignature | KeyUsage.nonRepudiation));
			// The authority key identifier is derived from the CA key info built just above, while
			// the subject key identifier is the SHA-1 of the requester's public key bits
			// (getDigest).
			x509v3CertificateBuilder.addExtension(Extension.authorityKeyIdentifier, false,
					new AuthorityKeyIdentifier(caPublicKeyInfo));
			x509v3CertificateBuilder.addExtension(Extension.subjectKeyIdentifier, false,
					new SubjectKeyIdentifier(getDigest(publicKeyInfo.getPublicKeyData().getBytes())));

		} catch (IOException e) {
			logger.error("BcX509v3CertificateBuilder error []", e);
			outdata[0] = "9007";
			return outdata;
		}
		// 21.1.4 最终生成X509CertificateHolder
		x509CertificateHolder = x509v3CertificateBuilder.build(contentSigner);
		pemWriter = null;
		output = new ByteArrayOutputStream();
		pemWriter = new PemWriter(new OutputStreamWriter(output));
		try {
			pemWriter.writeObject(new PemObject("CERTIFICATE", x509CertificateHolder.getEncoded()));
			// close flushes the writer into output; reading output before this would give an empty
			// or partial PEM.
			pemWriter.close();
		} catch (Exception e) {
			logger.error("PemWriter error []", e);
			outdata[0] = "9007";
			return outdata;
		}

		// Slot 1 gets the full PEM text, including the BEGIN and END CERTIFICATE lines.
		String certs5data = output.toString();
		outdata[0] = "0000";
		outdata[1] = certs5data;
		return outdata;
	}

	/**
	 * 使用自签名证书来签发一张标准的X.509证书.
	 * @param cakey   硬件的索引CA加密密钥封装数据
	 * @param localKeyData 硬件的本地密钥封装数据
	 * @param issuer  国密p10证书数据签发机构DN
	 * @param serialid 证书序列号
	 * @param subject  国密p10证书数据签发DN
	 * @param beginTime 证书起始时间
	 * @param endTime 证书终止时间
	 * @return 返回国密CA证书文件.
	 */
	public String[] generateCertificateSelf(String cakey, String localKeyData, String issuer, String serialid, String subject, Date beginTime, Date endTime) {
		String[] outdata = new String[2];
		// The roles are swapped: the subject argument becomes the certificate's issuer name, and
		// the issuer argument becomes the request's subject and so the certificate's subject.
		X500Name subjectl = parseSubject(subject);
		CaManagement cm = new CaManagement();
		// The request is signed with cakey but carries the localKeyData public key, and
		// generateCertificate verifies it against that key, so the two must be a matching pair or
		// the result is 1501.
		String[] outdataselfp10 = generateSm2P10(cakey, localKeyData, issuer);
		// Any non-0000 code from building the request is returned unchanged.
		if (!outdataselfp10[0].equalsIgnoreCase("0000")) {
			logger.error("generate p10 error,rtcode []", outdataselfp10[0]);
			return outdataselfp10;
		}
		return cm.generateCertificate(cakey, outdataselfp10[1], serialid, subjectl, beginTime, endTime);
	}

	/**
	 * 生成国密p10证书.
	 * @param cakey  硬件的索引CA加密密钥封装数据 
	 * @param localKeyData 硬件的本地密钥封装数据
	 * @param issuer  签发DN
	 * @return 返回Base64编码的国密p10数据.
	 */
	public String[] generateSm2P10(String cakey, String localKeyData, String issuer) {
		String[] outdata = new String[2];
		// The issuer argument is the DN placed in the request's subject.
		X500Name subjectl = parseSubject(issuer);
		// PKCS10 info
		PKCS10CertificationRequestBuilder certRequestBuilder = null;
		ContentSigner contentSigner = null;
		PKCS10CertificationRequest p10Request = null;
		String p10asn1 = null;
		// IcbcHardKeyParameters
		IcbcHardKeyParameters signer = null;

		// PublicKey extract from Bouncy Key
		SubjectPublicKeyInfo publicKeyInfo = null;
		AlgorithmIdentifier algorithmIdentifier = null;
		AsymmetricKeyParameter cApublicKey = null;
		String certs5data = "";

		////////////////////////////// 提取公钥 start
		String pBC_publickey_str = localKeyData.substring(localKeyData.length() - 128 - 8, localKeyData.length() - 8);
		// Prefixing 04 marks an uncompressed point, giving 130 hex digits, or 65 bytes.
		pBC_publickey_str = "04" + pBC_publickey_str;

		try {
			// Parsing the point here makes a malformed key fail early and return 9007.
			cApublicKey = (AsymmetricKeyParameter) KeyTranslator.toAsymmetricKey(Hex.decode(pBC_publickey_str),
					"SM2public");

			// The key algorithm is id-ecPublicKey, with the SM2 curve sm2p256v1 as its parameter.
			algorithmIdentifier = new AlgorithmIdentifier(X9ObjectIdentifiers.id_ecPublicKey,
					GMObjectIdentifiers.sm2p256v1);

			publicKeyInfo = new SubjectPublicKeyInfo(algorithmIdentifier, Hex.decode(pBC_publickey_str));
			certRequestBuilder = new com.icbc.bcpkix.org.bouncycastle.pkcs.PKCS10CertificationRequestBuilder(subjectl,
					publicKeyInfo);
		} catch (Exception e) {
			logger.error("build sm2 BcPKCS10CertificationRequestBuilder error []", e);
			outdata[0] = "9007";
			return outdata;
		}
		////////////////////////////// 提取公钥 end

		//////////////////////////////// 使用对应的公钥、私钥对 start//硬件
		boolean issksoft = true;
		// The request is signed by the cakey-backed signer, not by the key taken from
		// localKeyData.
		signer = new IcbcHardKeyParameters(issksoft, cakey);//硬件
		////////////////////////////// 使用对应的公钥、私钥对 end

		AlgorithmIdentifier sigAlgId = new DefaultSignatureAlgorithmIdentifierFinder().find("SM3WITHSM2");
		AlgorithmIdentifier digAlgId = new DefaultDigestAlgorithmIdentifierFinder().find("SM3");
		BcContentSignerBuilder contentSignerBuilder = new IcbcContentSignerBuilderHard(sigAlgId, digAlgId);//硬件
		try {
			contentSigner = contentSignerBuilder.build(signer);
		} catch (OperatorCreationException e) {
			logger.error("build sm2 signer error []", e);
			outdata[0] = "9007";
			return outdata;
		}

		p10Request = certRequestBuilder.build(contentSigner);
		try {
			// The result is Base64 of the DER encoding with no PEM headers, the same form
			// generateCertificate expects as p10data.
			p10asn1 = Base64.toBase64String(p10Request.getEncoded());
		} catch (IOException e) {
			logger.error("build sm2 p10 error []", e);
			outdata[0] = "9007";
			return outdata;
		}
		outdata[0] = "0000";
		outdata[1] = p10asn1;
		return outdata;
	}

	/**
	 * 读取证书并判断是否国密SM2证书, 否则返回null.
	 */
	private static X509Cert isSM2cer(byte[] cert) {
		// Returns null both for bytes that do not parse and for a certificate that is not SM2, so
		// callers can tell the two cases apart only from the log.
		X509Cert certs5 = null;
		try {
			certs5 = new X509Cert(cert);
		} catch (PKIException e2) {
			logger.error("read certificate fail, check cert format");
			return null;
		}
		if (!CertUtil.isSM2Cert(certs5)) {
			logger.info("certificate type error, not SM2 cert");
			return null;
		}
		return certs5;
	}

	/**
	 * 验证国密证书信息.
	 * @param cert  验签证书
	 * @param ca    ICBC CA 证书
	 * @return true or false
	 */
	public boolean verifyCertificateChain(String cert, String ca) {
		X509Cert certs5 = isSM2cer((cert).getBytes());
		if (certs5 == null) {
			return false;
		}
		// caValidate takes a folder of CA certificates: the CA certificate is put in one
		try {
			// A fresh temporary directory on each call means the folder passed to caValidate holds
			// only this CA certificate.
			File folder = java.nio.file.Files.createTempDirectory("ca").toFile();
			File caFile = new File(folder, "ca.cer");
			writeFile(ca.getBytes(), caFile.getPath());
			boolean valid = Sm2Certs.caValidate(certs5, folder.getPath());
			// The file is deleted before the folder because File.delete does not remove a
			// non-empty directory.
			caFile.delete();
			folder.delete();
			return valid;
		} catch (IOException e) {
			logger.error("CA certificate folder error []", e);
			return false;
		}
	}

	/**
	 * 验证国密签名信息
	 * @param cert   验签证书信息
	 * @param asnStr 原文信息
	 * @param signature 签名信息
	 * @return true or false
	 */
	public boolean verifySignature(String cert, byte[] asnStr, String signature) {
		int code = 0;
		X509Cert certs5 = isSM2cer((cert).getBytes());
		if (certs5 == null) {
			return false;
		}
		PublicKey pRSAPublicKey = null;
		try {
			pRSAPublicKey = certs5.getPublicKey();
		} catch (PKIException e1) {
			logger.error("get publickey error [][]", cert, e1);
			return false;
		}
		// getEncoded gives the DER SubjectPublicKeyInfo; as in generateCertificate, its last 130
		// hex digits are the 65-byte point.
		byte[] pBC_pu_str = pRSAPublicKey.getEncoded();
		String pBC_publickey_str = Hex.toHexString(pBC_pu_str);
		pBC_pu_str = Hex.decode(
				pBC_publickey_str.substring(pBC_publickey_str.length() - 130, pBC_publickey_str.length()));
		AsymmetricKeyParameter pElgPublicParameters_tmp;
		try {
			pElgPublicParameters_tmp = (AsymmetricKeyParameter) KeyTranslator.toAsymmetricKey(pBC_pu_str,
					"SM2public");
		} catch (Exception e) {
			logger.error("get publickey error [][]", pBC_pu_str, e);
			return false;
		}
		String algorithm = "SM3WITHSM2";
		// The signature must be Base64; its decoded bytes are checked with SM3WITHSM2 against the
		// certificate's key.
		byte[] cacertb = Base64.decode(signature);
		try {
			// An exception during verification counts as a failed check, so the method returns
			// false rather than throwing.
			code = Signature.verify(algorithm, pElgPublicParameters_tmp, asnStr, cacertb) ? 0 : 1;
		} catch (Exception e) {
			logger.error("verify signature error []", e);
			code = 1;
		}
		return code == 0;
	}

	/**
	 * 读取文件.
	 * @param fileName 文件全路径
	 * @return 文件内容
	 */
	public static byte[] readFile(String fileName) {
		File f = new File(fileName);
		// The buffer size comes from File.length, taken before the stream is opened.
		int len = (int) f.length();
		BufferedInputStream in = null;
		try {
			in = new BufferedInputStream(new FileInputStream(f), 1024 * 4);
		} catch (Exception e1) {
			System.out.println(e1.getMessage());
		}
		byte[] b = new byte[len];
		try {
			int byteread = in.read(b, 0, b.length);
			// A short read only prints a message; the buffer is still returned, with any unfilled
			// bytes left as zero.
			if ((in.available() > 0) || (byteread < b.length)) {
				System.out.println("文件没有读完");
			}
		} catch (IOException e2) {
			System.out.println(e2.getMessage());
		}
		try {
			in.close();
		} catch (IOException e4) {
			System.out.println(e4.getMessage());
		}
		return b;
	}

	/**
	 * 写入文件.
	 * @param data 文件数据
	 * @param path 文件全路径
	 * @return true
	 */
	public static boolean writeFile(byte[] data, String path) {
		File f = new File(path);
		BufferedOutputStream out = null;
		try {
			// FileOutputStream replaces the contents of an existing file.
			out = new BufferedOutputStream(new FileOutputStream(f), 1024 * 512);
		} catch (FileNotFoundException e1) {
			System.out.println(e1.getMessage());
		}
		try {
			out.write(data);
			out.flush();
		} catch (IOException e3) {
			System.out.println(e3.getMessage());
		}
		try {
			out.close();
		} catch (IOException e4) {
			System.out.println(e4.getMessage());
		}
		// Returns true in every case; I/O errors are only printed.
		return true;
	}

	/**
	 * 提取国密p10请求内容中的国密公钥内容.
	 * @param p10asn1 国密p10请求内容
	 * @return 返回指定字符串.
	 */
	public HashMap<String, String> parseXYFromP10(String p10asn1) {
		HashMap<String, String> returnMap = new HashMap<String, String>();
		String returnCode = null;
		String publickey = null;
		String errorMessage = null;
		if (p10asn1 == null) {
			returnCode = "9997";
			errorMessage = "sended p10 is null: " + p10asn1;
			logger.error(errorMessage);
		}
		PKCS10CertificationRequest p10 = null;
		SubjectPublicKeyInfo publicKeyInfo = null;
		AsymmetricKeyParameter cApublicKey = null;
		try {
			p10 = new PKCS10CertificationRequest(Base64.decode(p10asn1));
			publicKeyInfo = p10.getSubjectPublicKeyInfo();
			byte[] publickeyBytes = publicKeyInfo.getEncoded();
			//ICBC生成的国密p10验证签名``````````````````````````  start
			String pBC_publickey_str = Hex.toHexString(publickeyBytes);
			// Keeps the last 130 hex digits, the 04-prefixed point.
			pBC_publickey_str = pBC_publickey_str.substring(pBC_publickey_str.length() - 130, pBC_publickey_str.length());

			System.out.println("pubb_str: " + pBC_publickey_str);
			byte[] pubb_str = Hex.decode(pBC_publickey_str);

			AsymmetricKeyParameter pElgPublicParameters_tmp = (AsymmetricKeyParameter) KeyTranslator
					.toAsymmetricKey(pubb_str, "SM2public");
			ContentVerifierProvider contentVerifierProvider = new GmContentVerifierProviderBuilder()
					.build(pElgPublicParameters_tmp);
			boolean verify = p10.isSignatureValid(contentVerifierProvider);
			/**
			 * 验证签名``````````````````````````  end
			 */
			if (!verify) {
				returnCode = "1501";
				errorMessage = "p10 verify signature error! input data: \n" + p10asn1;
				logger.error(errorMessage);
			} else {
				returnCode = "0000";
				// Strips the leading 04, so publickey is 128 hex digits: X followed by Y.
				publickey = pBC_publickey_str.substring(2, pBC_publickey_str.length());
			}

		} catch (Exception e) {
			errorMessage = "p10 parse  exception [{}]!please check " + e;
			returnCode = "9997";
			logger.error(errorMessage);
		}
		// All three keys are put in every case, each holding null when its value was not set.
		returnMap.put("returnCode", returnCode);
		returnMap.put("publickey", publickey);
		returnMap.put("errorMessage", errorMessage);
		return returnMap;
	}

	/**
	 * Splits on commas and then on equals signs, with no escaping. Only cn, ou, o and c are kept,
	 * with keys trimmed and compared without regard to case, and RDNs keep their input order.
	 * Values are not trimmed, so "CN=Test, OU=Dev, L=X" gives cn "Test" and ou "Dev" and drops L.
	 */
	private static X500Name parseSubject(String subject) {
		RFC4519Style s;
		X500NameBuilder x500NameBuilder = new X500NameBuilder(RFC4519Style.INSTANCE);
		String[] temp = subject.split(",");
		String[] mtemp = null;
		for (int i = 0; i < temp.length; i++) {
			mtemp = temp[i].split("=");

			if (mtemp[0].trim().equalsIgnoreCase("cn")) {
				x500NameBuilder.addRDN(RFC4519Style.cn, mtemp[1]);
			} else if (mtemp[0].trim().equalsIgnoreCase("ou")) {
				x500NameBuilder.addRDN(RFC4519Style.ou, mtemp[1]);
			} else if (mtemp[0].trim().equalsIgnoreCase("o")) {
				x500NameBuilder.addRDN(RFC4519Style.o, mtemp[1]);
			} else if (mtemp[0].trim().equalsIgnoreCase("c")) {
				x500NameBuilder.addRDN(RFC4519Style.c, mtemp[1]);
			}
		}
		X500Name sd = x500NameBuilder.build();
		return sd;
	}

	/**
	 * Returns the 20-byte SHA-1 of the input, used as the subject key identifier.
	 */
	private static byte[] getDigest(byte[] data) {
		Digest digestSha1 = new SHA1Digest();
		byte[] digestBuffer = new byte[digestSha1.getDigestSize()];
		digestSha1.update(data, 0, data.length);
		digestSha1.doFinal(digestBuffer, 0);
		return digestBuffer;
	}
}
