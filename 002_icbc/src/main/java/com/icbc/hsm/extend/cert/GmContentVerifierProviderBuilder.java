/*
 * Builds content verifier providers for SM2. Digests are looked up in GmDefaultDigestProvider, so
 * only SM3 identifiers are recognised, and every signature algorithm maps to an SM2Signer.
 * CaManagement uses it to check PKCS#10 request signatures.
 */
package com.icbc.hsm.extend.cert;

import com.icbc.bcpkix.org.bouncycastle.operator.OperatorCreationException;
import com.icbc.bcpkix.org.bouncycastle.operator.bc.BcContentVerifierProviderBuilder;
import com.icbc.bcprov.org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import com.icbc.bcprov.org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import com.icbc.bcprov.org.bouncycastle.crypto.Signer;
import com.icbc.bcprov.org.bouncycastle.crypto.params.AsymmetricKeyParameter;
import com.icbc.bcprov.org.bouncycastle.crypto.signers.SM2Signer;
import com.icbc.bcprov.org.bouncycastle.crypto.util.PublicKeyFactory;

import java.io.IOException;

/**
 * 验证签名Provider.
 */
public class GmContentVerifierProviderBuilder extends BcContentVerifierProviderBuilder {
	public GmContentVerifierProviderBuilder() {
		this.digestProvider = GmDefaultDigestProvider.INSTANCE;
	}

	@Override
	protected AsymmetricKeyParameter extractKeyParameters(SubjectPublicKeyInfo paramSubjectPublicKeyInfo)
			throws IOException {
		// Rebuilds a key parameter from its encoded SubjectPublicKeyInfo.
		return PublicKeyFactory.createKey(paramSubjectPublicKeyInfo);
	}

	@Override
	protected Signer createSigner(AlgorithmIdentifier paramAlgorithmIdentifier) throws OperatorCreationException {
		// The algorithm identifier is ignored; an SM2Signer is returned for any algorithm.
		return new SM2Signer();
	}
}
