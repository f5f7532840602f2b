/*
 * Checks SM2 certificates with the cfca.sadk library: each path-taking method first loads the file
 * through isSM2cer, which rejects missing, unreadable, unparsable or non-SM2 files, then hands the
 * parsed certificate to its X509Cert overload. Validity dates are checked by X509CertVerifier. The
 * chain is walked up through a directory of .cer and .p7b certificates indexed by subject.
 * Revocation is checked offline against the .crl files of a directory. The only shared state is
 * the static logger, and most failures are logged and returned as false or null.
 */
package com.icbc.hsm.extend.x509;

import cfca.sadk.algorithm.common.PKIException;
import cfca.sadk.util.CertUtil;
import cfca.sadk.x509.certificate.X509Cert;
import cfca.sadk.x509.certificate.X509CertVerifier;

import com.icbc.hsm.utils.Util;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 国密证书验证：验证证书有效期，验证证书链，脱机验证证书是否作废。
 */
public class Sm2Certs {
	private static Logger logger = LoggerFactory.getLogger(Sm2Certs.class);

	/**
	 * Loads the five library classes by name so a caller can learn whether cfca.sadk is on the
	 * classpath; a missing class makes it return false.
	 */
	public static boolean checkFunctions() {
		try {
			Class.forName("cfca.sadk.x509.certificate.X509Cert");
			Class.forName("cfca.sadk.lib.crypto.JCrypto");
			Class.forName("cfca.sadk.algorithm.common.PKCS7SignedData");
			Class.forName("cfca.sadk.x509.certificate.X509CertVerifier");
			Class.forName("cfca.sadk.util.CertUtil");
			return true;
		} catch (ClassNotFoundException e) {
			logger.error("证书检查的基本环境不具备，该功能无法使用");
			return false;
		}
	}

	/**
	 * 判断是否为国密证书
	 * 
	 * @param X509CertPath
	 *            证书文件路径
	 * @return 国密证书，读取失败或不是国密证书时为null
	 */
	public static X509Cert isSM2cer(String X509CertPath) {
		// Existence and readability are checked before parsing, so a bad path is logged apart from
		// a bad certificate format.
		if (!checkFile(X509CertPath)) {
			return null;
		}
		X509Cert cert = null;
		try {
			cert = new X509Cert(X509CertPath); // 1,读取证书文件，解析填入cert类中
		} catch (PKIException e) {
			logger.error("read certificate fail, check cert format");
			return null;
		}

		// A file that parses but is not SM2 also yields null, so callers cannot tell the cases
		// apart except from the log.
		if (!CertUtil.isSM2Cert(cert)) {
			logger.info("certificate type error, not SM2 cert");
			return null;
		}
		return cert;
	}

	/**
	 * <p>
	 * 验证账户证书是否过期
	 * </p>
	 * 
	 * @param X509CertPath
	 *            证书文件路径
	 * @return true 证书未过期 false 证书过期
	 */
	public static boolean dateValidate(String X509CertPath) {
		// False here means either expired or not loadable as an SM2 certificate.
		X509Cert cert = isSM2cer(X509CertPath);
		if (cert == null) {
			return false;
		}
		return dateValidate(cert);
	}

	public static boolean dateValidate(X509Cert x509Cert) {
		boolean flag = X509CertVerifier.verifyCertDate(x509Cert);
		if (logger.isDebugEnabled()) {
			logger.debug("certificate valid flag is: [{}] ", flag);
		}
		return flag;
	}

	/**
	 * <p>
	 * 得到证书信息，{ subject, issuer, serial, notBefore, notAfter }。<br>
	 * subject: 证书主题<br>
	 * issuer: 证书颁发者<br>
	 * serial: 证书序列号<br>
	 * notBefore: 证书创建日期<br>
	 * notAfter: 证书过期日期<br>
	 * </p>
	 * 
	 * @param X509CertPath
	 *            证书文件路径
	 * @return 证书信息数组
	 */
	public static String[] getCertInfo(String X509CertPath) {
		X509Cert cert = isSM2cer(X509CertPath);
		if (cert == null) {
			return null;
		}
		return getCertInfo(cert);
	}

	/**
	 * The slots are fixed: 0 subject, 1 issuer, 2 serial, 3 notBefore, 4 notAfter, with both dates
	 * formatted by Util.getDate.
	 */
	public static String[] getCertInfo(X509Cert cert) {
		if (cert == null) {
			return null;
		}
		String[] certInfo = new String[5];
		certInfo[0] = cert.getSubject();
		certInfo[1] = cert.getIssuer();
		certInfo[2] = cert.getStringSerialNumber();
		certInfo[3] = Util.getDate(cert.getNotBefore());
		certInfo[4] = Util.getDate(cert.getNotAfter());
		return certInfo;
	}

	/**
	 * 验证证书链
	 * 
	 * @param X509CertPath
	 *            证书文件路径
	 * @param pathOfCACerts
	 *            根证书目录路径
	 * @return true 验证成功 false 验证失败
	 */
	public static boolean caValidate(String X509CertPath, String pathOfCACerts) {
		X509Cert cert = isSM2cer(X509CertPath);
		if (cert == null) {
			return false;
		}
		return caValidate(cert, pathOfCACerts);
	}

	/**
	 * <p>
	 * 验证证书链信息
	 * </p>
	 * 
	 * @param cert
	 *            证书
	 * @param pathOfCACerts
	 *            根证书目录路径
	 * @return true 验证成功 false 验证失败
	 */
	public static boolean caValidate(X509Cert cert, String pathOfCACerts) {
		if (cert == null) {
			String message = "certificate is null";
			if (logger.isDebugEnabled()) {
				logger.debug(message);
			}
			return false;
		}
		if (!checkFile(pathOfCACerts)) {
			return false;
		}
		File path = new File(pathOfCACerts);
		// checkFile also accepts readable plain files, so the directory test is still needed.
		if (null == path || !path.isDirectory()) {
			logger.error("given path is not a directory: [{}] ", pathOfCACerts);
			return false;
		}
		// 一次性读取所有证书，并由subject作为关键字存放到map中
		Map<String, X509Cert> certsMap = new HashMap<String, X509Cert>();
		Map<String, File> filesMap = new HashMap<String, File>();
		// Certificates are keyed by subject, so when two files hold the same subject the one
		// listed later replaces the earlier. The .cer and .p7b tests are independent checks on the
		// name.
		for (File file : path.listFiles()) {
			if (file.getName().endsWith(".cer")) {
				X509Cert cerCert = Sm2Certs.isSM2cer(file.getPath());
				if (cerCert != null) {
					String subject = cerCert.getSubject();
					if (subject != null) {
						certsMap.put(subject, cerCert);
						filesMap.put(subject, file);
						if (logger.isDebugEnabled()) {
							logger.debug("在根证书目录下找到.cer证书文件: [{}] ，证书主题subject： [{}]  ", file.getPath(), subject);
						}
					}
				}
			}
			if (file.getName().endsWith(".p7b")) {
				X509Cert[] p7bCerts = null;
				try {
					p7bCerts = CertUtil.parseP7B(file.getPath()); // 可能单证书，也可能证书链
				} catch (PKIException e) {
					// A .p7b file that cannot be parsed is skipped and the scan goes on.
					continue;
				}
				for (X509Cert p7bCert : p7bCerts) {
					if (p7bCert != null) {
						String subject = p7bCert.getSubject();
						if (subject != null) {
							certsMap.put(subject, p7bCert);
							filesMap.put(subject, file);
							if (logger.isDebugEnabled()) {
								logger.debug("在根证书目录下找到.p7b证书文件: [{}] ，证书主题subject: [{}] ", file.getPath(), subject);
							}
						}
					}
				}
			}
		}
		X509Cert c = cert;
		String issuer = c.getIssuer();
		boolean flag = false;
		// The walk climbs one issuer per pass. Example: the leaf is issued by SubCA, and SubCA by
		// Root, whose issuer equals its subject. Pass 1 checks the leaf against SubCA's key; SubCA
		// is not self-issued, so c becomes SubCA. Pass 2 checks SubCA against Root's key; Root is
		// self-issued, so its own signature is checked and flag becomes true.
		do {
			if (!certsMap.containsKey(issuer)) { // 是否有对应颁发者的证书
				flag = false;
				logger.error("CA certificate [{}] not found ", issuer);
				break;
			}
			X509Cert certIssuer = certsMap.get(issuer);
			try {
				// A failed signature check or a PKIException leaves flag false and ends the walk.
				if (!c.verify(certIssuer.getPublicKey())) { // 验证当前证书是否由certIssuer签发
					break;
				}
			} catch (PKIException e) {
				break;
			}
			logger.info("certificate: [{}] verified by issuer CA certificate [{}] successful ", c.getSubject(),
					certIssuer.getSubject());
			// Self-issue is judged only by string equality of issuer and subject; the chain
			// succeeds only if that certificate also verifies under its own key.
			if (certIssuer.getIssuer().equals(certIssuer.getSubject())) { // 可能是自签名证书，完成验证
				try {
					if (certIssuer.verify(certIssuer.getPublicKey())) { // 是否正确自签名证书
						flag = true;
						logger.info("certificate chain successfully verified");
					}
				} catch (PKIException e) {
					flag = false;
				}
				break;
			} else { // 不是自签名证书，继续验证certIssuer证书
				c = certIssuer;
				issuer = c.getIssuer();
			}
		} while (!flag);
		if (!flag) {
			logger.info("certificate chain verification failed");
		}
		return flag;
	}

	/**
	 * <p>
	 * 检验证书是否作废(脱机验证)。
	 * </p>
	 * 
	 * @param X509CertPath
	 *            证书文件路径
	 * @param pathOfCRLs
	 *            证书吊销列表路径
	 * @return true 证书作废
	 */
	public static boolean isInValid(String X509CertPath, String pathOfCRLs) {
		// A certificate that cannot be loaded is reported as not revoked (false).
		X509Cert cert = isSM2cer(X509CertPath);
		if (cert == null) {
			return false;
		}
		return isInValid(cert, pathOfCRLs);
	}

	/**
	 * <p>
	 * 检验证书是否作废, 脱机验证。
	 * </p>
	 * 
	 * @param cert
	 *            证书
	 * @param pathOfCRLs
	 *            证书吊销列表路径
	 * @return true 证书作废
	 */
	public static boolean isInValid(X509Cert cert, String pathOfCRLs) {
		if (cert == null) {
			String message = "certificate is null";
			if (logger.isDebugEnabled()) {
				logger.debug(message);
			}
			return false;
		}
		if (!checkFile(pathOfCRLs)) {
			return false;
		}
		File path = new File(pathOfCRLs);
		if (null == path || !path.isDirectory()) {
			logger.error("certificate revoke list is not valid path 上送的是CRL路径path [{}] ", pathOfCRLs);
			return false;
		}
		// Starting at true means an empty directory, or one with no .crl files, reports the
		// certificate as not revoked.
		boolean flag = true;
		for (File file : path.listFiles()) {
			if (file.getName().endsWith(".crl")) {
				try {
					// 验证证书是否作废
					flag = X509CertVerifier.verifyCertByCRLOutLine(cert, file.getPath());
				} catch (Exception e) {
					// Any error on a CRL makes the method return true at once, treating the
					// certificate as revoked without reading the remaining files.
					logger.error("CRL file [{}] could not be verified, certificate treated as revoked ", file.getPath(), e);
					return true;
				}
				// The verifier returns false when the certificate is listed, and the scan stops at
				// the first CRL that lists it.
				if (!flag) { // 如果flag为false，说明在CRL中发现证书，证书已被吊销
					break;
				}
			}
		}
		if (!flag) {
			logger.info("certificate is revoked, detected by offline CRL verification ");
		}
		// Inverted because flag means not listed, while callers expect true for revoked.
		return !flag;
	}

	/**
	 * Used for both certificate files and the CA and CRL directories.
	 */
	private static boolean checkFile(String X509CertPath) {
		File file = new File(X509CertPath);
		if (!file.exists()) {
			logger.error("file or path does not exist 上送的是文件名或者路径名path [{}] ", X509CertPath);
			return false;
		}
		if (!file.canRead()) {
			logger.error("file or path can not read 上送的是文件名或者路径名path [{}] ", X509CertPath);
			return false;
		}
		return true;
	}
}
