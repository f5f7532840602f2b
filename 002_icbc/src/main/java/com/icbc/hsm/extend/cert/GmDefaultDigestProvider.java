/*
 * Digest provider that maps an algorithm OID to a digest factory through a fixed, read-only table
 * whose only entry is SM3, and each call returns a new SM3Digest. It is a singleton, with a
 * private constructor and the INSTANCE field, and GmContentVerifierProviderBuilder installs it.
 */
package com.icbc.hsm.extend.cert;

import com.icbc.bcpkix.org.bouncycastle.operator.OperatorCreationException;
import com.icbc.bcpkix.org.bouncycastle.operator.bc.BcDigestProvider;
import com.icbc.bcprov.org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import com.icbc.bcprov.org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import com.icbc.bcprov.org.bouncycastle.crypto.ExtendedDigest;
import com.icbc.bcprov.org.bouncycastle.crypto.digests.SM3Digest;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * 基于国密的摘要Provider.
 */
public class GmDefaultDigestProvider implements BcDigestProvider {
	private static final Map lookup = createTable();

	public static final BcDigestProvider INSTANCE = new GmDefaultDigestProvider();

	private static Map createTable() {
		Map map = new HashMap();

		map.put(GMObjectIdentifiers.sm3, new BcDigestProvider() {
			public ExtendedDigest get(AlgorithmIdentifier digestAlgorithmIdentifier) {
				// A new instance is returned on each call because a digest object carries state
				// while it hashes.
				return new SM3Digest();
			}
		});

		// Wrapping the table as unmodifiable means the shared table cannot change after the class
		// loads.
		return Collections.unmodifiableMap(map);
	}

	private GmDefaultDigestProvider() {
	}

	@Override
	public ExtendedDigest get(AlgorithmIdentifier algorithmIdentifier) throws OperatorCreationException {
		// The lookup uses only the OID; any parameters in the identifier are ignored.
		BcDigestProvider digestProvider = (BcDigestProvider) lookup.get(algorithmIdentifier.getAlgorithm());

		if (digestProvider == null) {
			// Any OID other than SM3 ends here with an exception.
			throw new OperatorCreationException("cannot recognise digest");
		}

		return digestProvider.get(algorithmIdentifier);
	}
}
