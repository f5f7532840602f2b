package com.icbc.hsm;

import com.icbc.hsm.crypto.application.InitHsmService;
import com.icbc.hsm.socket.pool.HsmConnectionPool;
import com.icbc.stub.hsm.HsmStandIn;

import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * Shared by the tests that need an HSM: one HSM stand-in per test JVM on a free loopback port, and
 * the library's pool (a singleton) started against it with InitHsmService.init. Call
 * {@link #start()} before using the library; it does nothing when both already run, and starts the
 * pool again after a test stopped it.
 */
public final class HsmTestSupport {

	private static HsmStandIn standIn;

	private HsmTestSupport() {
	}

	/** Starts the stand-in and the pool if needed; returns the stand-in's port. */
	public static synchronized int start() {
		try {
			if (standIn == null) {
				standIn = HsmStandIn.start(0);
			}
			if (!HsmConnectionPool.getInstance().isPoolInit()) {
				InitHsmService.init("HSM-TEST", "127.0.0.1", standIn.port(), null);
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		if (!HsmConnectionPool.getInstance().isPoolInit()) {
			throw new IllegalStateException("the HSM pool did not start against the stand-in");
		}
		return standIn.port();
	}

	/** The running stand-in (started by {@link #start()} if needed). */
	public static HsmStandIn standIn() {
		start();
		return standIn;
	}
}
