/*
 * Derives a fixed 64-byte default pass phrase once, at class load, and hands it out through get.
 */
package com.icbc.hsm.software.parms.icbc;

import com.icbc.bcprov.org.bouncycastle.crypto.CipherParameters;
import com.icbc.bcprov.org.bouncycastle.crypto.PBEParametersGenerator;
import com.icbc.bcprov.org.bouncycastle.crypto.digests.SM3Digest;
import com.icbc.bcprov.org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator;
import com.icbc.bcprov.org.bouncycastle.crypto.params.KeyParameter;

public class IcbcDefault {

	private static byte[] defaultPassPhrase = null;
	static {
		CipherParameters pwdParms;
		SM3Digest sm3digest = null;
		PBEParametersGenerator pGenerator = null;
		sm3digest = new SM3Digest();
		pGenerator = new PKCS5S2ParametersGenerator(sm3digest);
		// PBKDF2 over SM3 with 16 iterations, using the same fixed string as password and salt, so
		// every run derives identical bytes; 512 bits gives 64 bytes.
		pGenerator.init("ICBCdefault".getBytes(),"ICBCdefault".getBytes(), 16);
		pwdParms = (KeyParameter) pGenerator.generateDerivedMacParameters(512);
		defaultPassPhrase = ((KeyParameter) pwdParms).getKey();
	}
	
	public static byte[] get() {
		// Returns the shared array itself, so a caller that modifies it changes the value for all
		// later callers.
		return defaultPassPhrase;
	}

}
