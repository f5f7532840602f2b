/*
 * Signs and verifies with RSA-PSS through the bundled Bouncy Castle PSSSigner, using a raw
 * RSAEngine, SHA-256 and a 32-byte salt. Only the algorithm name "PS256" is handled. Signing
 * returns {code, hex signature}, and verification returns a boolean that is false for any other
 * algorithm name.
 */
package com.icbc.hsm.extend;

import com.icbc.bcprov.org.bouncycastle.crypto.digests.SHA256Digest;
import com.icbc.bcprov.org.bouncycastle.crypto.engines.RSAEngine;
import com.icbc.bcprov.org.bouncycastle.crypto.params.RSAKeyParameters;
import com.icbc.hsm.utils.encoders.Hex;

/**	** 用内部RSA算法 进行RSA_PSS的签名与验签 	**/
public class PSSSigner {

	/**
	 * An unsupported alg returns {"9999", null}, while errors inside Bouncy Castle propagate as
	 * exceptions and are not turned into a code.
	 */
	public String[] sign_RSA_PSS(RSAKeyParameters key, byte[] message,
			String alg) throws Exception {
		
		
		String result_code = "9999";
		String result_value = null;
		byte[] signedRandNum_str = null;
		com.icbc.bcprov.org.bouncycastle.crypto.signers.PSSSigner signer = null;
		if (alg.equals("PS256"))
			signer = new com.icbc.bcprov.org.bouncycastle.crypto.signers.PSSSigner(new RSAEngine(),
					new SHA256Digest(), 32);
		else {
			System.out.println("algrithm not surport  ");
			return new String[] { result_code, result_value };
		}
		
		
		
		// true selects signing, so key must hold RSA private parameters; verification below passes
		// false and needs the public parameters.
		signer.init(true, key);
		signer.update(message, 0, message.length);


		// generateSignature hashes the message, applies PSS encoding with a random salt and runs
		// the RSA private operation, so two signatures of the same message differ.
		signedRandNum_str = signer.generateSignature();
		if (signedRandNum_str != null)
			result_code = "0000";

		result_value = Hex.toHexString(signedRandNum_str);
		

		return new String[] { result_code, result_value };

	}

	public boolean verify_RSA_PSS(RSAKeyParameters key, byte[] message,
			byte[] signStr, String alg) {
		boolean signedRandNum = false;

		com.icbc.bcprov.org.bouncycastle.crypto.signers.PSSSigner signer = null;
		if (alg.equals("PS256")) {
			signer = new com.icbc.bcprov.org.bouncycastle.crypto.signers.PSSSigner(new RSAEngine(),
					new SHA256Digest(), 32);
			signer.init(false, key);
			signer.update(message, 0, message.length);

			signedRandNum = signer.verifySignature(signStr);

		}
		return signedRandNum;

	}
}
