package com.icbc.hsm.software.config;

import com.icbc.bcprov.org.bouncycastle.crypto.digests.SM3Digest;
import com.icbc.hsm.utils.Util;

import java.net.InetAddress;

/**
 * Where the software library runs. In the ICBC environment the pass-phrase protected key files
 * (IcbcKeyParameter) are in use: their usage is checked and they serve SM2 hashing and signing
 * with a user ID. The switch is the system property {@value #PROPERTY} ("true" turns it on; off
 * by default), read at each call.
 */
public class IcbcEnvironment {

	public static final String PROPERTY = "com.icbc.hsm.software.icbcEnvironment";

	private static volatile byte[] uniqueId;

	private IcbcEnvironment() {
	}

	public static boolean isICBCEnvironment() {
		return Boolean.getBoolean(PROPERTY);
	}

	/**
	 * @return 32 bytes that stay the same on this host: SM3 of its host name and hardware address.
	 *         Backed-up session keys are masked with them.
	 */
	public static byte[] getUniqueId() {
		if (uniqueId == null) {
			String host;
			try {
				host = InetAddress.getLocalHost().getHostName();
			} catch (Exception e) {
				host = "";
			}
			byte[] in = (host + Util.getMacAddress()).getBytes();
			byte[] out = new byte[32];
			SM3Digest sm3 = new SM3Digest();
			sm3.update(in, 0, in.length);
			sm3.doFinal(out, 0);
			uniqueId = out;
		}
		return uniqueId.clone();
	}
}
