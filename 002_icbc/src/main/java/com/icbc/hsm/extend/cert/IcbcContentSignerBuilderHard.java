/*
 * Plugs an HSM into BouncyCastle's content-signer framework. createSigner returns a HardSigner
 * that buffers every byte written to it. On generateSignature it sends the whole buffer to
 * HsmSM2APIs.sm2Sign with SM3-with-ID hashing and a fixed ID. init only keeps the hex key blob of
 * an IcbcHardKeyParameters, unwrapping ParametersWithRandom first. The signer cannot verify, and
 * generateSignature clears the buffer whether or not the HSM succeeds.
 */
package com.icbc.hsm.extend.cert;

import com.icbc.bcpkix.org.bouncycastle.operator.OperatorCreationException;
import com.icbc.bcpkix.org.bouncycastle.operator.bc.BcContentSignerBuilder;
import com.icbc.bcprov.org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import com.icbc.bcprov.org.bouncycastle.crypto.CipherParameters;
import com.icbc.bcprov.org.bouncycastle.crypto.CryptoException;
import com.icbc.bcprov.org.bouncycastle.crypto.Signer;
import com.icbc.bcprov.org.bouncycastle.crypto.params.ParametersWithRandom;
import com.icbc.hsm.crypto.api.HsmSM2APIs;
import com.icbc.hsm.crypto.commands.AbstractHsmCmd;
import com.icbc.hsm.crypto.commands.HsmCmdConstant;
import com.icbc.hsm.utils.encoders.Hex;

import java.io.ByteArrayOutputStream;

/**
 * Content signer whose SM3withSM2 signature is made by the HSM (HsmSM2APIs.sm2Sign with the
 * default user ID) with the key of an IcbcHardKeyParameters; the counterpart of
 * GmContentVerifierProviderBuilder.
 */
public class IcbcContentSignerBuilderHard extends BcContentSignerBuilder {

	/**
	 * The user ID hashed into the Z value by HASH_SM3WITHID; a verifier must use the same 16
	 * bytes.
	 */
	private static final byte[] DEFAULT_ID = "1234567812345678".getBytes();

	public IcbcContentSignerBuilderHard(AlgorithmIdentifier sigAlgId, AlgorithmIdentifier digAlgId) {
		super(sigAlgId, digAlgId);
	}

	@Override
	protected Signer createSigner(AlgorithmIdentifier sigAlgId, AlgorithmIdentifier digAlgId)
			throws OperatorCreationException {
		// Both algorithm identifiers are ignored; the HSM call always uses SM3 with SM2.
		return new HardSigner();
	}

	/** Collects the data and has the HSM sign it; the result is the DER signature. */
	private static class HardSigner implements Signer {

		private final ByteArrayOutputStream data = new ByteArrayOutputStream();
		private String keyData;

		public void init(boolean forSigning, CipherParameters param) {
			if (param instanceof ParametersWithRandom) {
				param = ((ParametersWithRandom) param).getParameters();
			}
			// Any other parameter type throws ClassCastException here; the reset drops data left
			// from an earlier use.
			keyData = ((IcbcHardKeyParameters) param).getKeyData();
			data.reset();
		}

		public void update(byte b) {
			data.write(b);
		}

		public void update(byte[] in, int off, int len) {
			data.write(in, off, len);
		}

		public byte[] generateSignature() throws CryptoException {
			String[] sign = new HsmSM2APIs().sm2Sign(keyData, HsmCmdConstant.HASH_SM3WITHID, DEFAULT_ID,
					data.toByteArray());
			// Cleared before the return-code check, so a failed sign leaves no data to be prefixed
			// to the next message.
			data.reset();
			if (!AbstractHsmCmd.isReturnCodeNormal(sign[0])) {
				// sign[0] is the HSM return code; on failure it is put in the exception message.
				throw new CryptoException("HSM SM2 sign failed: " + sign[0]);
			}
			// sign[1] holds the signature as hex.
			return Hex.decode(sign[1]);
		}

		public boolean verifySignature(byte[] signature) {
			throw new UnsupportedOperationException("signing only");
		}

		public void reset() {
			data.reset();
		}
	}
}
