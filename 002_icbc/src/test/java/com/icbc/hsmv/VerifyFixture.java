package com.icbc.hsmv;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.icbc.hsmv.crypto.application.InitVerifyService;
import com.icbc.stub.verify.VerifyServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Map;

/** The verify stand-in, started once per test run on a free loopback port. */
public final class VerifyFixture {

	public static final VerifyServer SERVER = start();

	private static VerifyServer start() {
		try {
			return new VerifyServer(0);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public static void init() throws Exception {
		InitVerifyService.init("TEST", "127.0.0.1", SERVER.getPort(), null, "ICBC");
	}

	/** The last request the stand-in received. */
	public static Map<String, String> sent() {
		return SERVER.last();
	}

	/** The last request had this apiName and these key/value pairs. */
	public static void sent(String apiName, String... keyValues) {
		Map<String, String> m = sent();
		assertEquals(apiName, m.get("apiName"));
		for (int i = 0; i < keyValues.length; i += 2) {
			assertEquals(keyValues[i + 1], m.get(keyValues[i]), keyValues[i]);
		}
	}

	private VerifyFixture() {
	}
}
