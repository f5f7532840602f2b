package com.icbc.hsm.utils;

import java.security.Security;
import java.util.concurrent.atomic.AtomicBoolean;

import com.icbc.bcprov.org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * What the running JVM offers: the relocated BouncyCastle provider, registered once under its name "BC".
 */
public final class RuntimeEnvironment {

	public static final AtomicBoolean BOUNCY_CASTLE_AVAILABLE = new AtomicBoolean(registerBouncyCastle());

	private RuntimeEnvironment() {
	}

	private static boolean registerBouncyCastle() {
		try {
			if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
				Security.addProvider(new BouncyCastleProvider());
			}
			return Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) != null;
		} catch (Throwable e) {
			return false;
		}
	}
}
