/*
 * Produces HsmKeyParameter objects from key records, certificates or hex public keys. Key records
 * go through the InternalKeyLibrary cache, keyed by the full record text. A hit returns the cached
 * parameter; a miss parses the record with IcbcKeyParser and stores any non-null result.
 * setKeyName puts a parameter into that same map under any name.
 */
package com.icbc.hsm.software.security;

import com.icbc.hsm.software.basic.HsmKeyParameter;
import com.icbc.hsm.software.cert.IcbcCertificateHelper;
import com.icbc.hsm.software.parms.ClearKeyParameter;
import com.icbc.hsm.software.parms.icbc.IcbcKeyParameter;
import com.icbc.hsm.software.parms.icbc.TempKeyBuilder;
import com.icbc.hsm.utils.encoders.Hex;

/**Load key
 *
 */
public class KeyLoader {

	public static void setKeyName(String name, HsmKeyParameter keyParam){
		InternalKeyLibrary.getInstance().insert(name, keyParam);
	}

	public static HsmKeyParameter loadOneKey(String key, String pass) throws Exception{
		byte [] keyBytes = null;
		byte [] passBytes = null;
		
		// Both strings are encoded with the platform default charset, and the key is decoded back
		// with that same charset for the lookup.
		keyBytes = key.getBytes();
		if(pass != null){
			passBytes = pass.getBytes();
		}
		
		return loadOneKey(keyBytes, passBytes);
	}
	
	/**Load a key,检测之前是否已经加载过,没加载过再加载
	 * @param keyBytes
	 * @param pass
	 * @return
	 */
	public static HsmKeyParameter loadOneKey(byte[]  keyBytes, byte[] pass) throws Exception {
		if(keyBytes == null){
			return null;
		}
		String keyName = new String(keyBytes);
		// A hit skips parsing and the password entirely, so a later call with a different password
		// gets the first result. If setKeyName stored something under this text that is not an
		// IcbcKeyParameter, the cast throws ClassCastException.
		IcbcKeyParameter k = (IcbcKeyParameter) InternalKeyLibrary.getInstance().get(keyName);
		if (k == null) {
			k = IcbcKeyParser.parseIcbcKey(keyName, pass);
			if (k != null) {
				InternalKeyLibrary.getInstance().insert(keyName, k);
			}
		}
		return k;
	}
	
	/**Load a public key from a certificate
	 * @param certBytes
	 * @return
	 */
	@Deprecated
	public static HsmKeyParameter loadOneKey(byte[]  certBytes) throws Exception {
		return loadPublicKey(certBytes);
	}
	
	/**
	 * @param cert
	 * @return
	 * @throws Exception
	 */
	public static HsmKeyParameter loadPublicKey(byte[] cert) throws Exception {
		return IcbcCertificateHelper.getPubicKeyFromCert(cert);
	}

	/**
	 * @param keyStr hex encoded public key
	 * @param algorithm SM2 or RSA
	 * @return
	 * @throws Exception
	 */
	public static HsmKeyParameter loadPublicKey(String keyStr, String algorithm) throws Exception {
		// Algorithm names other than SM2 or RSA, in any case, return null. The hex string is
		// decoded and passed to TempKeyBuilder with false.
		ClearKeyParameter ps = null;
		if ("SM2".equalsIgnoreCase(algorithm)) {
			ps = TempKeyBuilder.LoadKey("SM2", false, Hex.decode(keyStr));
		} else if ("RSA".equalsIgnoreCase(algorithm)) {
			ps = TempKeyBuilder.LoadKey("RSA", false, Hex.decode(keyStr));
		}
		return ps;
	}

}
