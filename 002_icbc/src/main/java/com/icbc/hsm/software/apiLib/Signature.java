package com.icbc.hsm.software.apiLib;

import com.icbc.hsm.software.basic.HsmKeyParameter;
import com.icbc.hsm.software.config.IcbcEnvironment;
import com.icbc.hsm.software.parms.ClearKeyParameter;
import com.icbc.hsm.software.parms.icbc.IcbcAsymmetricKeyParameter;

import java.util.Arrays;

/**
 * This class is a high-level API, used to generate/verify signatures for data.
 * Create the signature object with the signature algorithm, then pass the key parameter when signing or verifying.
 * 
 * The specific process is divided into the following steps.
 * <b>step 1:</b> create the signature object.
 * <b>step 2:</b> sign the data or verify its signature.
 * <b>step 3:</b> view object information.
 */

public class Signature {

	/**
	 * The hsmlib API name.
	 */
	public final static String API_NAME = "signature";

	private String signatureAlgorithm = null;

	private byte[] id = null;

	private Signature(String algorithm, byte[] id) {

		this.signatureAlgorithm = algorithm;

		if (id != null) {
			this.id = Arrays.copyOf(id, id.length);
		}
	}

	/***
	 * generate Signature instance.
	 *
	 * @param algorithm signature algorithm used, passed on to the basic signature implementation.
	 *
	 * @return Signature instance.
	 */
	public static Signature getInstance(String algorithm) {

		return new Signature(algorithm, null);
	}

	/***
	 * Generate SM3withSM2 Signature instance with a user ID.
	 *
	 * @param id user ID, set into the key before signing / verifying.
	 *
	 * @return Signature instance.
	 */
	public static Signature getInstance(byte[] id) {

		return new Signature("SM3withSM2", id);
	}

	/***
	 * Sign data with private key.
	 *
	 * @param prikey Private Key parameter, usually expressed as
	 *                {@link com.icbc.hsm.software.parms.icbc.IcbcAsymmetricKeyParameter}
	 *                and
	 *                {@link com.icbc.hsm.software.parms.ClearKeyParameter}
	 * @param indata  The data need to be signed
	 *
	 * @return the signed data.
	 */
	public byte[] sign(HsmKeyParameter prikey, byte[] indata) throws Exception {
		// set it into private key
		if (this.id != null) {
			this.setIDtoKey(prikey);
		}

		return com.icbc.hsm.software.basic.Signature.sign(this.signatureAlgorithm, prikey, indata);
	}

	/***
	 * Verify the signature with public key.
	 *
	 * @param pubKey  Public Key parameter, usually expressed as
	 *                {@link com.icbc.hsm.software.parms.icbc.IcbcAsymmetricKeyParameter}
	 *                and
	 *                {@link com.icbc.hsm.software.parms.ClearKeyParameter}
	 * @param indata  The data that was signed
	 * @param ciphsig The signature data
	 *
	 * @return true - verify ok, false - verify fail.
	 */
	public boolean verify(HsmKeyParameter pubKey, byte[] indata, byte[] ciphsig) throws Exception {

		// set it into public key
		if (this.id != null) {
			this.setIDtoKey(pubKey);
		}

		return com.icbc.hsm.software.basic.Signature.verify(this.signatureAlgorithm, pubKey, indata, ciphsig);
	}

	private void setIDtoKey(HsmKeyParameter key) {

		if (IcbcEnvironment.isICBCEnvironment() && key instanceof IcbcAsymmetricKeyParameter) {

			((IcbcAsymmetricKeyParameter) key).setId(this.id);
		}

		if (key instanceof ClearKeyParameter) {
			((ClearKeyParameter) key).setId(this.id);
		}
	}

	/**
	 * return the Signature algorithm parameter.
	 */

	public String getParameter() {

		StringBuffer sb = new StringBuffer();

		sb.append("signatureAlgorithm: ").append(signatureAlgorithm);

		return sb.toString();
	}

}
