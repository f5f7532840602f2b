/*
 * Loads a PKCS#12 file into a JDK KeyStore and extracts a private-key entry into a keyPairHolder
 * that holds the key, the entity certificate and the full chain. Callers use loadKeyStore first
 * and then pass the result and the same password to parse. Every failure is logged at info level
 * through java.util.logging and ends with null, so callers must check the result. When no alias is
 * given, parse reads the first alias the store lists.
 */
package com.icbc.hsm.extend;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

/**
 * JCE加载PKCS12证书文件 解析出密钥中的密钥对
 * 
 */
public class PfxParser {
	private static Logger logger = Logger.getLogger(PfxParser.class.getName());


	/**
	 * 加载证书文件为密钥文件
	 * 
	 * @param pfxCertPath
	 *            pfx文件位置
	 * @param privateKeyPwd
	 *            私钥密码
	 * @return 密钥文件
	 */
	public static KeyStore loadKeyStore(String pfxCertPath, String privateKeyPwd) {
		KeyStore keyStore = null;

		FileInputStream readStream = null;
		try {
			// A PKCS12 KeyStore is part of standard JDK providers; the catch covers only a
			// provider that lacks it.
			keyStore = KeyStore.getInstance("PKCS12");
		} catch (Exception e) {
			String strError = "loadKey Store KeyStore.getInstance " + e.getMessage() + "\n";
			logger.info(strError);
			return null;
		}
		try {
			readStream = new FileInputStream(pfxCertPath);
		} catch (FileNotFoundException e) {
			String strError = "read pfx file error,file name : " + pfxCertPath + e.getMessage();
			logger.info(strError);
			return null;
		}
		// 将证书文件 加载到KeyStore中
		try {
			// The same password is used for the file's integrity check here and for the key entry
			// in parse. A wrong password or a null password is caught and gives null, and the
			// finally block closes the stream either way.
			keyStore.load(readStream, privateKeyPwd.toCharArray());
		} catch (Exception e) {
			String strError = "keystore.load " + e.getMessage() + " keyStore info: "
					+ keyStore.getProvider().getName() + " of" + keyStore.getProvider().getClass().getName();
			logger.info(strError);
			return null;
		} finally {
			try {
				readStream.close();
			} catch (IOException e) {
				logger.info("close pfx file error " + e.getMessage());
			}
		}
		return keyStore;
	}

	/**
	 * 密钥文件解析出密钥对
	 * 
	 * @param keyStore
	 *            密钥文件
	 * @param privateKeyPwd
	 *            私钥密码
	 * @param alias
	 *            密钥Alias(可以为空,默认为一个，keyStore的aliases个数大于1，要指定)
	 * @return
	 */
	public static keyPairHolder parse(KeyStore keyStore, String privateKeyPwd, String alias) {

		KeyStore.Entry entry = null;
		ArrayList<String> al = new ArrayList<String>();

		if (null != alias) {
			try {
				// An alias that is not in the store gives a null entry, not an exception, and only
				// the list of aliases is logged; the method still goes on and returns a holder
				// with a null key and certificate.
				entry = keyStore.getEntry(alias, new KeyStore.PasswordProtection(privateKeyPwd.toCharArray()));
			} catch (Exception e) {
				String strError = "get KeyStore alias Exception " + e.getMessage() + " keyStore info: "
						+ keyStore.getProvider().getName() + " of" + keyStore.getProvider().getClass().getName();
				logger.info(strError);
				return null;
			}
			if (entry == null) {
				printStoreAlias(keyStore);
			}
		} else {
			// 读取所有别名，取第一个别名对应的条目
			Enumeration<String> enu = null;
			try {
				enu = keyStore.aliases();
			} catch (KeyStoreException e) {
				String strError = "get KeyStore aliases Exception" + e.getMessage() + " keyStore info: "
						+ keyStore.getProvider().getName() + " of" + keyStore.getProvider().getClass().getName();
				logger.info(strError);
				return null;
			}
			while (enu.hasMoreElements()) {
				al.add((String) enu.nextElement());
			}
			// Several aliases only cause a log entry, and the first alias in enumeration order is
			// used. With zero aliases, al.get(0) throws inside the try below, and parse returns
			// null.
			if (al.size() != 1) {
				logger.info("too many alias! " + al.toString());
			}
			try {
				entry = keyStore.getEntry(al.get(0), new KeyStore.PasswordProtection(privateKeyPwd.toCharArray()));
			} catch (Exception e) {
				String strError = "get KeyStore alias Exception " + e.getMessage() + " keyStore info: "
						+ keyStore.getProvider().getName() + " of" + keyStore.getProvider().getClass().getName();
				logger.info(strError);
				return null;
			}
		}

		PrivateKey privKey = null;
		Certificate pemcert = null;
		List<Certificate> certList = new ArrayList<Certificate>();

		// Only a PrivateKeyEntry fills the holder; a certificate-only or secret-key entry leaves
		// the key and certificate null and the chain empty.
		if(entry instanceof KeyStore.PrivateKeyEntry) {
			privKey = ((KeyStore.PrivateKeyEntry)entry).getPrivateKey();
			Certificate[] certChain = null;
			// PrivateKeyEntry.getCertificate returns the entity's own certificate, which is the
			// first element of the chain.
			Certificate rootCert = ((KeyStore.PrivateKeyEntry)entry).getCertificate();
			certChain =((KeyStore.PrivateKeyEntry)entry).getCertificateChain();
			if(certChain != null){
				for(int i = 0 ; i < certChain.length;i++)
					certList.add(certChain[i]);
			}
			if (rootCert != null) {
				pemcert = rootCert;
			}
		}
		if (pemcert instanceof X509Certificate) {
			((X509Certificate) pemcert).getSerialNumber();
		}

		Map<PrivateKey, List<Certificate>> kRootMap = new HashMap<PrivateKey, List<Certificate>>();
		kRootMap.put(privKey, certList);
		return new keyPairHolder(privKey, pemcert, certList);
	}

	/**
	 * 打印密钥文件中的密钥别名
	 * 
	 * @param keyStore
	 */
	public static void printStoreAlias(KeyStore keyStore) {
		Enumeration<String> enu = null;
		try {
			// Each alias is logged on its own line so a caller can choose one to pass to parse.
			enu = keyStore.aliases();
			while (enu.hasMoreElements()) {
				String alias = enu.nextElement();
				logger.info("keystore alias: " + alias);
			}
		} catch (KeyStoreException e) {
			String strError = "print KeyStore aliases Exception " + e.getMessage() + " keyStore info: "
					+ keyStore.getProvider().getName() + " of" + keyStore.getProvider().getClass().getName();
			logger.info(strError);
			return;
		}
		return;
	}

	
	/**
	 * Loads a sample PFX and takes its only key pair; if loading or parsing fails, h is null and
	 * getPrivateKey throws NullPointerException.
	 */
	public static void main(String[] argv) {
		String pfxPath = null;
		String privateKeyPwd = null;
		 pfxPath = "D:\\sample-keystore.pfx";
		privateKeyPwd = "<pfx-password>";
		PrivateKey priv = null;
		KeyStore keyStore = PfxParser.loadKeyStore(pfxPath, privateKeyPwd);
		keyPairHolder h = PfxParser.parse(keyStore, privateKeyPwd, null);
		priv = h.getPrivateKey();
	}
}
