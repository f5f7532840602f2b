/*
 * Loads a PKCS#12 key store from a file, builds a Bouncy Castle CMS signed-data generator from a
 * private key entry in it, signs bytes as a detached PKCS#7 structure, and verifies such
 * signatures against separately supplied data. The two CMSSign overloads drive the signing path:
 * loadKeyStore, then a size check, then one of the setUpProvider overloads, then signPkcs7, then
 * Base64 of the encoding, with the outcome reported as a status code in a two-element string
 * array. Most failures in the helpers are logged through the inherited logger and returned as null
 * or false rather than thrown. The helpers keep all their state in locals, and the CMSSign entry
 * points are synchronized on the instance.
 */
package com.icbc.hsm.extend;

import com.icbc.bcpkix.org.bouncycastle.cert.X509CertificateHolder;
import com.icbc.bcpkix.org.bouncycastle.cert.jcajce.JcaCertStore;
import com.icbc.bcpkix.org.bouncycastle.cms.CMSException;
import com.icbc.bcpkix.org.bouncycastle.cms.CMSProcessableByteArray;
import com.icbc.bcpkix.org.bouncycastle.cms.CMSSignedData;
import com.icbc.bcpkix.org.bouncycastle.cms.CMSSignedDataGenerator;
import com.icbc.bcpkix.org.bouncycastle.cms.SignerInformation;
import com.icbc.bcpkix.org.bouncycastle.cms.SignerInformationVerifier;
import com.icbc.bcpkix.org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import com.icbc.bcpkix.org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import com.icbc.bcpkix.org.bouncycastle.operator.ContentSigner;
import com.icbc.bcpkix.org.bouncycastle.operator.OperatorCreationException;
import com.icbc.bcpkix.org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import com.icbc.bcpkix.org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import com.icbc.bcprov.org.bouncycastle.util.Store;
import com.icbc.hsm.socket.pool.HsmPoolPolicy;
import com.icbc.hsm.utils.RuntimeEnvironment;
import com.icbc.hsm.utils.encoders.Base64;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;

/**
 * Takes the logger used throughout from HsmPoolPolicy and declares no fields of its own, so one
 * instance can serve many calls.
 */
public class CmsSignature extends HsmPoolPolicy{

	/** 加载证书
	 * @param pfxName 密钥库名称
	 * @param pfxPassword 密钥库密码
	 * @return KeyStore
	 */
	public KeyStore loadKeyStore(String pfxName, String pfxPassword) {
		KeyStore keyStore = null;
		// 读取签名证书到keystore中
		try {
			// Requests a PKCS#12 store from the installed providers; if none offers that type, the
			// method returns null before touching the file.
			keyStore = KeyStore.getInstance("PKCS12");
		} catch (Exception e) {
			logger.error("CmsSignature loadKeyStore KeyStore.getInstance " + e.getMessage() + "\n", e);
			return null;
		}
		// 加载证书文件
		FileInputStream fis = null;
		try {
			// A missing or unreadable file returns null here, before any stream is opened, so the
			// finally block below only ever closes a stream that exists.
			fis = new FileInputStream(pfxName);
		} catch (FileNotFoundException ex) {
			logger.error("CmsSignature read pfx file error,file name : " + pfxName + ex.getMessage(), ex);
			return null;
		}
		// 读取keystore
		try {
			// A wrong password or a corrupt file throws here and is caught by the broad catch. A
			// null password throws a NullPointerException on toCharArray, which the same catch
			// also turns into a null result.
			keyStore.load(fis, pfxPassword.toCharArray());
		} catch (Exception e) {
			logger.error("CmsSignature keystore.load " + e.getMessage() + " keyStore info: "
						+ keyStore.getProvider().getName() + " of" + keyStore.getProvider().getClass().getName(), e);
			return null;
		} finally {
			// Close errors are ignored because the store is already loaded, or the method is
			// already returning null.
			try {
				fis.close();
			} catch (IOException e) {
			}
		}

		// The returned store may hold zero entries; CMSSign checks ks.size() afterwards and
		// reports that case on its own.
		return keyStore;
	}

	/** 设置签名provider
	 * @param keyStore key store类实例
	 * @param alg 算法类型：如SHA256withRSA
	 * @param pfxPassword key store中的密码
	 * @return CMSSignedDataGenerator
	 */
	public CMSSignedDataGenerator setUpProvider(KeyStore keyStore, String alg, String pfxPassword) {
		// The builders below ask for the provider named "BC" by name, so setup stops early with
		// null when the runtime flag reports Bouncy Castle as unavailable.
		if (!RuntimeEnvironment.BOUNCY_CASTLE_AVAILABLE.get()) {
			logger.error("CmsSignature setUpProvider BOUNCYCASTLENOT AVAILABLE");
			return null;
		}

		Enumeration aliasenum = null;
		try {
			aliasenum = keyStore.aliases();
		} catch (KeyStoreException e) {
			logger.error("CmsSignature KeyStoreException aliases " + e.getMessage() + " keyStore info: "
						+ keyStore.getProvider().getName() + " of" + keyStore.getProvider().getClass().getName(), e);
			return null;
		}

		String keyAlias = null;
		ArrayList<String> aliasArray = new ArrayList<String>();
		// Collects the chains of every private key entry met in the loop, not only the last one.
		// For example, two key entries that each carry a 2-certificate chain leave 4 certificates
		// here.
		ArrayList<Certificate> certificateList = new ArrayList<Certificate>();
		Certificate certificate = null;
		PrivateKey privateKey = null;
		// 遍历密钥库，最后一个私钥条目的私钥和证书用于签名
		try {
			// Each alias is examined twice: once as a certificate entry, which is only logged, and
			// once as a key entry, which feeds the signing material. A later private key entry
			// overwrites privateKey, so the last one in the store's enumeration order is the one
			// used to sign.
			while (aliasenum.hasMoreElements()) {
				keyAlias = (String) aliasenum.nextElement();
				aliasArray.add(keyAlias);

				// Trusted certificate entries never contribute a key or certificate to the
				// generator; this branch only writes their details to the log.
				if (keyStore.isCertificateEntry(keyAlias)) {
					// 获取证书链
					Certificate[] certificateChain = keyStore.getCertificateChain(keyAlias);

					// 获取证书
					Certificate cert = keyStore.getCertificate(keyAlias);
					if (cert instanceof X509Certificate) {
						StringBuilder sb = new StringBuilder(1024);
						sb.append("\n========= certificate from alias ").append(keyAlias).append(":\n");
						// Serial numbers are printed in hexadecimal; for example, serial 255 is
						// shown as ff.
						sb.append("SerialNumber:        ").append(((X509Certificate) cert).getSerialNumber().toString(16)).append("\n");
						sb.append("SubjectDN:           ").append(((X509Certificate) cert).getSubjectDN().toString()).append("\n");
						sb.append("IssuerX500Principal: ").append(((X509Certificate) cert).getIssuerX500Principal().toString()).append("\n");
						
						String str = sb.toString();
						logger.info(str);
					}

					if (certificateChain != null && certificateChain.length > 0) {
						StringBuilder sb1 = new StringBuilder(4096);
						sb1.append("\n######### certificate chain from alias ").append(keyAlias).append(" total number: ").append(certificateChain.length)
							.append(" :\n");

						for (int i = 0; i < certificateChain.length; i++) {
							if (certificateChain[i] instanceof X509Certificate) {
								sb1.append("certificate sequence: ").append(i);
								sb1.append(" SerialNumber:        ").append(((X509Certificate) certificateChain[i]).getSerialNumber().toString(16));
								sb1.append(" SubjectDN:           ").append(((X509Certificate) certificateChain[i]).getSubjectDN().toString());
								sb1.append(" IssuerX500Principal: ").append(((X509Certificate) certificateChain[i]).getIssuerX500Principal().toString())
									.append("\n");
							} else {
								sb1.append("certificate sequence: ").append(i).append(" not X509Certificate!\n");
							}
						}
						sb1.append("######### certificate chain list end ###################### \n");

						// The chain summary is always built but only written when debug logging is
						// enabled. The single-certificate summary above is written at info level.
						if (logger.isDebugEnabled()) {
							logger.debug(sb1.toString());
						}
					} else {
						StringBuilder sb1 = new StringBuilder(4096);
						sb1.append("\n######### certificate chain from alias ").append(keyAlias).append(" is null\n");
						if (logger.isDebugEnabled()) {
							logger.debug(sb1.toString());
						}
					}
				}

				if (keyStore.isKeyEntry(keyAlias)) {
					KeyStore.Entry entry = null;

					// The store password is reused as the entry password. If an entry is protected
					// differently, getEntry throws and the outer catch makes the whole method
					// return null.
					KeyStore.PasswordProtection prot = new KeyStore.PasswordProtection(pfxPassword.toCharArray());
					entry = keyStore.getEntry(keyAlias, prot);

					if (null != entry) {
						// 如果是私钥类型
						if (entry instanceof KeyStore.PrivateKeyEntry) {
							privateKey = ((KeyStore.PrivateKeyEntry) entry).getPrivateKey();

							Certificate cert = ((KeyStore.PrivateKeyEntry) entry).getCertificate();
							if (null != cert) {
								// The certificate is replaced only when the entry supplies one, so
								// it stays paired with the most recent entry that had one.
								certificate = cert;
							}
							
							// 将证书链放入certificateList
							Certificate[] certificateChain = ((KeyStore.PrivateKeyEntry) entry).getCertificateChain();
							// Appends the chain in the order the store returns it, which for a
							// private key entry starts with the entry's own certificate.
							if (certificateChain != null) {
								for (int i = 0; i < certificateChain.length; i++) {
									certificateList.add(certificateChain[i]);
								}
							}
							

							if (certificate instanceof X509Certificate) {
								StringBuilder sb = new StringBuilder(1024);
								sb.append("\n++++++++++++++++ certificate from PrivateKeyEntry alias ").append(keyAlias).append(":\n");
								sb.append("SerialNumber:        ").append(((X509Certificate) certificate).getSerialNumber().toString(16)).append("\n");
								sb.append("SubjectDN:           ").append(((X509Certificate) certificate).getSubjectDN().toString()).append("\n");
								sb.append("IssuerX500Principal: ").append(((X509Certificate) certificate).getIssuerX500Principal().toString()).append("\n");
								
								String str = sb.toString();
								if(logger.isDebugEnabled()){
									logger.debug(str);
								}
							}

							if (certificateChain != null && certificateChain.length > 0) {
								StringBuilder sb = new StringBuilder(4096);
								sb.append("\n---------------- certificate chain from PrivateKeyEntry alias ").append(keyAlias).append(" total number: ")
									.append(certificateChain.length).append(" :\n");

								for (int i = 0; i < certificateChain.length; i++) {
									if (certificateChain[i] instanceof X509Certificate) {
										sb.append("certificate sequence: ").append(i);
										sb.append(" SerialNumber:        ").append(((X509Certificate) certificateChain[i]).getSerialNumber().toString(16));
										sb.append(" SubjectDN:           ").append(((X509Certificate) certificateChain[i]).getSubjectDN().toString());
										sb.append(" IssuerX500Principal: ").append(((X509Certificate) certificateChain[i]).getIssuerX500Principal().toString())
											.append("\n");
									} else {
										sb.append("certificate sequence: ").append(i).append(" not X509Certificate!\n");
									}
								}
								sb.append("---------------- certificate chain list end ---------------- \n");
								
								if (logger.isDebugEnabled()) {
									logger.debug(sb.toString());
								}
							}
						}

						// A secret key entry cannot produce a signature, so it is logged as an
						// error and the loop moves on to the next alias.
						if (entry instanceof KeyStore.SecretKeyEntry) {
							StringBuilder sb = new StringBuilder(512);
							sb.append(" KeyEntry is  KeyStore.SecretKeyEntry, can not get private key ! alias: ").append(keyAlias);
							String str = sb.toString();
							logger.error(str);
						}

						if (entry instanceof KeyStore.TrustedCertificateEntry) {
							StringBuilder sb = new StringBuilder(512);
							sb.append(" KeyEntry is  KeyStore.TrustedCertificateEntry, can not get private key ! alias: ").append(keyAlias);
							String str = sb.toString();
							logger.error(str);
						}
					} // if return key
				} // if is key
			} // while
		} catch (Exception certProviderExcep) {
			// Any exception inside the loop, including a password mismatch on one entry or a cast
			// failure on an alias, abandons setup entirely.
			StringBuilder sb = new StringBuilder(512);
			sb.append("CmsSignature setUpProvider exception occur while reading KeyStore aliases!");

			String str = sb.toString();
			logger.error(str, certProviderExcep);
			return null;
		}

		// Reached with a null key when the store has only certificate or secret key entries.
		if (privateKey == null) {
			logger.error("CmsSignature setUpProvider privatekey is null");
			return null;
		}

		if (certificate == null) {
			logger.error("CmsSignature setUpProvider certificate is null");
			return null;
		}

		// An empty chain is only logged; setup continues, and the signature then carries no
		// certificates. verify in this class looks the signer up among the embedded certificates,
		// so it returns false for such output.
		if (certificateList.size() <= 0) {
			logger.error("CmsSignature setUpProvider certificateChain is null");
		}

		// 设置签名所需的证书
		JcaCertStore certStore = null;
		try {
			// Converts the collected certificates into Bouncy Castle holders; a certificate that
			// fails to encode aborts setup with null.
			certStore = new JcaCertStore(certificateList);
		} catch (CertificateEncodingException e) {
			logger.error(
					"CmsSignature CertificateEncodingException " + e.getMessage() + " keyStore info: "
							+ keyStore.getProvider().getName() + " of"
							+ keyStore.getProvider().getClass().getName(),
					e);
			return null;
		}
		
		
		// 签名证书
		Certificate signingCertificate = certificate;
		ContentSigner signer = null;

		// alg is a JCA signature name such as SHA256withRSA, per the Javadoc. If the name is
		// unknown or does not suit the key, build throws OperatorCreationException and setup
		// returns null.
		JcaContentSignerBuilder alg1 = new JcaContentSignerBuilder(alg).setProvider("BC");

		try {
			signer = alg1.build(privateKey);

		} catch (OperatorCreationException e) {
			logger.error("CmsSignature OperatorCreationException signer " + e.getMessage() + " keyStore info: "
						+ keyStore.getProvider().getName() + " of" + keyStore.getProvider().getClass().getName(), e);
			return null;
		}

		// 创建Bouncy-Castle CMS对象
		CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
		try {
			// Binds the signer to its certificate, using BC-backed digest calculators. The cast
			// assumes an X.509 certificate; any other type throws ClassCastException, which the
			// broad catch turns into null.
			generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().setProvider("BC").build()).build(signer,  (X509Certificate)signingCertificate));
		} catch (Exception e) {
			logger.error("CmsSignature CertificateEncodingException generator " + generator.toString() + e.getMessage(), e);
			return null;
		}

		// 拼签名证书
		try {
			// Embeds the collected chain in every signature this generator makes; verify depends
			// on it to find the signer certificate.
			generator.addCertificates(certStore);
		} catch (Exception e) {
			logger.error("CmsSignature CMSException certstore " + certStore.toString() + e.getMessage(), e);
			return null;
		}

		// The generator holds exactly one signer and can be passed to signPkcs7.
		return generator;
	}
	
	
	/**根据pfx文件中的alias，找到对应的signingCertificate和privateKey
	 * 
	 * @param keyStore key store类实例
	 * @param alg 算法类型
	 * @param pfxPassword key store中的密码
	 * @param aliasselected 签名证书的alias
	 * @return CMSSignedDataGenerator
	 */
	public CMSSignedDataGenerator setUpProvider(KeyStore keyStore, String alg, String pfxPassword, String aliasselected) {
		// Same availability gate as the other overload, for the same reason.
		if (!RuntimeEnvironment.BOUNCY_CASTLE_AVAILABLE.get()) {
			logger.error("CmsSignature setUpProvider BOUNCYCASTLENOT AVAILABLE");
			return null;
		}

		ArrayList<Certificate> certificateList = new ArrayList<Certificate>();
		Certificate certificate = null;
		Certificate[] certificateChain = null;
		PrivateKey privateKey = null;

		KeyStore.Entry entry = null;
		KeyStore.PasswordProtection prot = null;

		// 如果密钥库中有多个证书，需要确定用对密钥库中哪个证书进行签名
		try {
			// Looks up only the named alias, again using the store password as the entry password.
			// A wrong password or a null alias throws and ends in null.
			prot = new KeyStore.PasswordProtection(pfxPassword.toCharArray());
			entry = keyStore.getEntry(aliasselected, prot);

		} catch (Exception certProviderExcep) {
			logger.error("CmsSignature KeyStore getEntry Exception " + certProviderExcep.getMessage() + " keyStore info: "
						+ keyStore.getProvider().getName() + " of" + keyStore.getProvider().getClass().getName(), certProviderExcep);
			return null;
		}

		/************************
		 *  要签名的证书在pfx中不存在
		 ***********************/
		if (entry == null) {
			Enumeration aliasenum = null;
			try {
				aliasenum = keyStore.aliases();
			} catch (KeyStoreException e) {
				logger.error("CmsSignature KeyStoreException aliases " + e.getMessage() + " keyStore info: "
						+ keyStore.getProvider().getName() + " of" + keyStore.getProvider().getClass().getName(), e);
				return null;
			}

			StringBuilder sb = new StringBuilder(1024);
			sb.append("\n========= alias ").append(aliasselected).append(" not found in pfx \n");
			sb.append("========= alias list in pfx:\n ");

			try {
				while (aliasenum.hasMoreElements()) {
					String keyAlias = (String) aliasenum.nextElement();
					if (keyStore.isCertificateEntry(keyAlias)) {
						sb.append("######### ").append(keyAlias).append(" is CertificateEntry \n");
					}

					if (keyStore.isKeyEntry(keyAlias)) {
						sb.append("######### ").append(keyAlias).append(" is KeyEntry\n");
					}
				}
			} catch (Exception certProviderExcep1) {
				logger.error("CmsSignature setUpProvider exception occur while reading KeyStore aliases!", certProviderExcep1);
				return null;
			}

			String str = sb.toString();
			logger.error(str);

			return null;
		}

		/************************
		 *   要签名的证书在pfx中存在
		 ***********************/
		if (entry instanceof KeyStore.PrivateKeyEntry) {
			PrivateKey pkey = ((KeyStore.PrivateKeyEntry) entry).getPrivateKey();
			if (null != pkey) {
				privateKey = pkey;
			}

			Certificate cert = ((KeyStore.PrivateKeyEntry) entry).getCertificate();
			if (null != cert) {
				certificate = cert;
			}

			// 将证书链放入certificateList
			certificateChain = ((KeyStore.PrivateKeyEntry) entry).getCertificateChain();
			if (certificateChain != null) {
				for (int i = 0; i < certificateChain.length; i++) {
					certificateList.add(certificateChain[i]);
				}
			}

			if (certificate instanceof X509Certificate) {
				StringBuilder sb = new StringBuilder(1024);
				sb.append("\n++++++++++++++++ certificate from PrivateKeyEntry alias ").append(aliasselected).append(":\n");
				sb.append("SerialNumber:        ").append(((X509Certificate) certificate).getSerialNumber().toString(16)).append("\n");
				sb.append("SubjectDN:           ").append(((X509Certificate) certificate).getSubjectDN().toString()).append("\n");
				sb.append("IssuerX500Principal: ").append(((X509Certificate) certificate).getIssuerX500Principal().toString()).append("\n");

				String str = sb.toString();
				if (logger.isDebugEnabled()) {
					logger.debug(str);
				}
			}

			if (certificateChain != null && certificateChain.length > 0) {
				StringBuilder sb = new StringBuilder(4096);
				sb.append("\n---------------- certificate chain from PrivateKeyEntry alias ").append(aliasselected).append(" total number: ").append(certificateChain.length)
						.append(" :\n");

				for (int i = 0; i < certificateChain.length; i++) {
					if (certificateChain[i] instanceof X509Certificate) {
						sb.append("certificate sequence: ").append(i);
						sb.append(" SerialNumber:        ").append(((X509Certificate) certificateChain[i]).getSerialNumber().toString(16));
						sb.append(" SubjectDN:           ").append(((X509Certificate) certificateChain[i]).getSubjectDN().toString());
						sb.append(" IssuerX500Principal: ").append(((X509Certificate) certificateChain[i]).getIssuerX500Principal().toString())
								.append("\n");
					} else {
						sb.append("certificate sequence: ").append(i).append(" not X509Certificate!\n");
					}
				}
				sb.append("---------------- certificate chain list end ---------------- \n");

				if (logger.isDebugEnabled()) {
					logger.debug(sb.toString());
				}
			}

			// Runs after logging, so the certificate details are already in the debug log when a
			// missing key or certificate ends setup.
			if (privateKey == null) {
				logger.error("CmsSignature setUpProvider privatekey is null");
				return null;
			}

			if (certificate == null) {
				logger.error("CmsSignature setUpProvider certificate is null");
				return null;
			}

			if (certificateList.size() <= 0) {
				logger.error("CmsSignature setUpProvider certificateChain is null");
			}

			// 设置签名所需的证书
			JcaCertStore certStore = null;
			try {
				certStore = new JcaCertStore(certificateList);
			} catch (CertificateEncodingException e) {
				logger.error("CmsSignature CertificateEncodingException " + e.getMessage() + " keyStore info: "
						+ keyStore.getProvider().getName() + " of"
						+ keyStore.getProvider().getClass().getName(),
						e);
				return null;
			}

			// 签名证书
			Certificate signingCertificate = certificate;
			ContentSigner signer = null;
			// Signer construction is the same as in the other overload: alg must name an algorithm
			// usable with this entry's key.
			JcaContentSignerBuilder alg1 = new JcaContentSignerBuilder(alg).setProvider("BC");
			try {
				signer = alg1.build(privateKey);
			} catch (OperatorCreationException e) {
				logger.error("CmsSignature OperatorCreationException signer " + e.getMessage() + " keyStore info: "
							+ keyStore.getProvider().getName() + " of" + keyStore.getProvider().getClass().getName(), e);
				return null;
			}

			// 创建Bouncy-Castle CMS对象
			CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
			try {		
				generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().setProvider("BC").build()).build(signer,  (X509Certificate)signingCertificate));
			} catch (Exception e) {
				logger.error("CmsSignature CertificateEncodingException generator " + generator.toString() + e.getMessage(), e);
				return null;
			}

			// 拼签名证书
			try {	
				// CMS failures and all other failures are logged with different messages, but both
				// return null.
				generator.addCertificates(certStore);
			} catch (CMSException e) {
				logger.error("CmsSignature CMSException certstore " + certStore.toString() + e.getMessage(), e);
				return null;
			}catch (Exception e1) {
				logger.error("CmsSignature CMSException cert " + signingCertificate.toString() + e1.getMessage(), e1);
				return null;
			}

			return generator;

		}

		// Reached when the alias exists but is not a private key entry. This covers secret key
		// entries, and trusted certificate entries also end here despite the wording of the
		// message.
		logger.error("CmsSignature setUpProvider error,  alias [{}] contain symetric key! ", aliasselected);
		return null;
	}
	
	/** 对数据进行签名
	 * @param data 需要签名的数据源
	 * @param generator CMSSignedDataGenerator
	 * @return 签名结果
	 */
	public byte[] signPkcs7(byte[] data, CMSSignedDataGenerator generator) {

		// Wraps the raw bytes as CMS content. A null generator is not checked here and throws when
		// used below.
		CMSProcessableByteArray msg = new CMSProcessableByteArray(data);
		CMSSignedData signeddata =  null;
		byte[] signeddata_byte =  null;
		
		try {
			// Passing false leaves the content out of the SignedData, making the signature
			// detached. A verifier must receive the original bytes separately, as verify does.
			signeddata = generator.generate(msg, false);
		} catch (CMSException e) {
			// signeddata is still null at this point, so the message only adds the exception text.
			logger.error("CmsSignature signPkcs7 signeddata " + signeddata + e.getMessage(), e);
			return null;
		}
				
		try {
			// Encodes the complete ContentInfo structure; this is what CMSSign Base64-encodes.
			signeddata_byte = signeddata.getEncoded();
		} catch (IOException e) {
			logger.error("CmsSignature IOException signeddata_byte " + signeddata_byte + e.getMessage(), e);
			return null;
		}
				
		return signeddata_byte;
	}

	/** 验证签名
	 * @param sign 签名数据
	 * @param data 原始数据
	 * @return 验证结果，true验证成功，false验证失败
	 */
	public boolean verify(byte sign[], byte data[]) {
			if (!RuntimeEnvironment.BOUNCY_CASTLE_AVAILABLE.get()) {
				logger.error("CmsSignature verify BOUNCYCASTLENOT AVAILABLE");
				return false;
			}
		    CMSSignedData s = null;
			try {
				// Parses the signature bytes; bytes that are not CMS SignedData end verification
				// with false.
				s = new CMSSignedData(sign);
			} catch (CMSException e) {
				logger.error("CmsSignature CMSException " + e.getMessage(), e);
				return false;
			}

			CMSProcessableByteArray msg = new CMSProcessableByteArray(data);
			CMSSignedData m = null;
			try {
				// Rebuilds the signed data around the caller's bytes, so each signer's digest is
				// checked against data rather than any content in sign. Parsing first and
				// re-encoding also rejects malformed input before the content is attached.
				m = new CMSSignedData(msg, s.getEncoded());
			} catch (CMSException e) {
				logger.error("CmsSignature CMSException " + e.getMessage(), e);
				return false;			
			} catch (IOException e) {
				logger.error("CmsSignature " + e.getMessage(), e);
				return false;
			}
			
			// Signer certificates are looked up only among the certificates carried inside the
			// signature itself.
			Store certs = m.getCertificates();
			// Starting at false means a signature with no signers returns false, because the loop
			// never runs.
			boolean res = false;
			// 所有签名者均验证通过才返回true
			for (SignerInformation signer : m.getSignerInfos().getSigners()) {
				// Matches certificates by the signer identifier, such as issuer and serial number,
				// and uses the first match.
				Iterator certIt = certs.getMatches(signer.getSID()).iterator();
				if (!certIt.hasNext()) {
					logger.error("CmsSignature verify signer certificate not found");
					return false;
				}
				X509CertificateHolder cert = (X509CertificateHolder) certIt.next();
				SignerInformationVerifier verifier = null;
				try {
					// Builds a verifier from the certificate's public key using the BC provider;
					// an unusable certificate returns false.
					verifier = new JcaSimpleSignerInfoVerifierBuilder().setProvider("BC").build(cert);
				} catch (OperatorCreationException e) {
					logger.error("CmsSignature OperatorCreationException " + e.getMessage(), e);
					return false;
				} catch (CertificateException e) {
					logger.error("CmsSignature CertificateException " + e.getMessage(), e);
					return false;
				}

				try {
					// The first signer that fails returns false immediately, so true requires
					// every signer to pass.
					res = signer.verify(verifier);
					if (!res) {
						return false;
					}
				} catch (CMSException e) {
					logger.error("CmsSignature CMSException " + e.getMessage(), e);
					return false;
				}
			}

		// Returns true only when at least one signer was checked and all of them verified.
		return res;
	}
	
	
	/*************************************************************************
	 * CMS签名
	 * 函数名称: CMSSign 函数功能: CMS数字签名，组织上送数据 入口参数：
	 * @param pfxName         证书文件名
	 * @param pfxPassword     证书文件密码
	 * @param alg             签名算法
	 * @param dataToSign      待签名数据
	 *************************************************************************/
	public synchronized String[] CMSSign(String pfxName,String pfxPassword,
			     String alg,byte[] dataToSign) {
		// Status codes: 9999 is the initial value, 7001 means the store did not load, 7003 means
		// it is empty or its size is unreadable, 7002 means generator setup failed, 9998 means
		// signing failed, and 0000 means success. On any failure ret[1] stays null.
		String ret[] = new String[2];
		ret[0] = "9999";
		KeyStore ks = null;
		
		//加载证书
		ks = loadKeyStore(pfxName,pfxPassword);
		if(ks == null){ret[0] = "7001"; return ret;}
		// size stays -1 if size() throws, so an unreadable store also yields 7003.
		int size = -1;
		try {
			size = ks.size();
		} catch (KeyStoreException e) {
		}
		if(size <= 0){ret[0] = "7003"; return ret;}
		
		//设置provider
		CMSSignedDataGenerator cmsGenerator = setUpProvider(ks, alg,pfxPassword);
		// The three-argument setup signs with the last private key entry the store enumerates.
		if(cmsGenerator == null){ret[0] = "7002"; return ret;}

		//数字签名
		byte[] sign = signPkcs7(dataToSign,cmsGenerator);
		if(sign == null){ret[0] = "9998"; return ret;}
		
		// On success ret[1] holds the Base64 text of the encoded detached signature.
		String sign_base64 = Base64.toBase64String(sign);
		ret[0] = "0000";
		ret[1] = sign_base64;
		
		return ret;
	}
	
	public synchronized String[] CMSSign(String pfxName,String pfxPassword,
		     String aliasname,String alg,byte[] dataToSign) 
	{

		// With a null alias this delegates to the first overload. Both are synchronized on this
		// instance, and the nested call simply re-enters the monitor it already holds.
		if(aliasname == null)
			return CMSSign(pfxName,pfxPassword,alg,dataToSign);

		
		String ret[] = new String[2];
		ret[0] = "9999";
		KeyStore ks = null;

		//加载证书
		ks = loadKeyStore(pfxName,pfxPassword);
		if(ks == null){ret[0] = "7001"; return ret;}
		int size = -1;
		try {
			size = ks.size();
		} catch (KeyStoreException e1) {
		}
		if(size <= 0){ret[0] = "7003"; return ret;}
		
		//设置provider
		CMSSignedDataGenerator cmsGenerator = setUpProvider(ks, alg,pfxPassword,aliasname);
		// An unknown alias, a non-private-key alias or a builder failure all surface here as 7002,
		// with the detail only in the log.
		if(cmsGenerator == null){ret[0] = "7002"; return ret;}

		//数字签名
		byte[] sign = signPkcs7(dataToSign,cmsGenerator);
		if(sign == null){ret[0] = "9998"; return ret;}
		
		String sign_base64 = Base64.toBase64String(sign);
		ret[0] = "0000";
		ret[1] = sign_base64;
		
		return ret;
	}
	
	
}
