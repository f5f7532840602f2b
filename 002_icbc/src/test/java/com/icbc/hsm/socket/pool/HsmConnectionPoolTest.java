/*
 * Checks the HsmConnectionPool singleton against a local test HSM: a quick start for one host, raw
 * frames, connections handed back after failed replies, and a start that finds nothing listening.
 * The tests shut the shared pool down or reconfigure it, so each one calls HsmTestSupport.start in
 * a finally block to leave a working pool for the next test.
 */
package com.icbc.hsm.socket.pool;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icbc.hsm.HsmTestSupport;
import com.icbc.hsm.crypto.api.HsmOthers;
import com.icbc.hsm.crypto.api.HsmRSAAPIs;
import com.icbc.hsm.crypto.application.InitHsmService;
import com.icbc.hsm.crypto.commands.RSA_DSV;
import com.icbc.hsm.socket.base.HostInfo;
import com.icbc.hsm.utils.encoders.Hex;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class HsmConnectionPoolTest {

	/**
	 * A shared singleton, so state one test leaves behind is seen by the others.
	 */
	private final HsmConnectionPool pool = HsmConnectionPool.getInstance();

	private static HostInfo host(int port) {
		HostInfo host = new HostInfo();
		host.setHostIp("127.0.0.1");
		host.setPort(port);
		return host;
	}

	@Test
	void quickInitPoolStartsForOneHostAndCarriesRawFrames() throws Exception {
		int port = HsmTestSupport.start();
		// Shuts the pool down first so that quickInitPool starts from a pool with no connections.
		InitHsmService.shutdown();
		try {
			assertTrue(pool.quickInitPool(host(port)));
			assertTrue(pool.isPoolInit());
			assertTrue(pool.isServerAvailable());
			// After a quick start the socket timeout is 3000.
			assertEquals(3000, pool.getSockTimeout());

			byte[] header = "RAW FRAME HEADER, 32 BYTES LONG.".getBytes(StandardCharsets.US_ASCII);
			// The 32-byte header plus the 7-byte command make a 39-byte frame, which
			// CryptoRequest(byte[]) sends as it is.
			byte[] frame = Arrays.copyOf(header, 39);
			System.arraycopy("HSM_QCU".getBytes(StandardCharsets.US_ASCII), 0, frame, 32, 7);
			byte[] reply = pool.CryptoRequest(frame);
			// The reply echoes the header. Bytes 32 to 63 are not checked, a four-character status
			// code follows at offset 64, and four digits end the reply.
			assertArrayEquals(header, Arrays.copyOf(reply, 32));
			assertEquals("0000", new String(reply, 64, 4, StandardCharsets.US_ASCII));
			assertTrue(new String(reply, 68, reply.length - 68, StandardCharsets.US_ASCII).matches("\\d{4}"));
		} finally {
			HsmTestSupport.start();
		}
	}

	/** A failed verification is asked again on a second connection; neither stays in use. */
	@Test
	void failedRepliesLeaveNoConnectionInUse() throws Exception {
		HsmTestSupport.start();
		HsmRSAAPIs rsa = new HsmRSAAPIs();
		String[] pair = rsa.RSAkeyPairGenerate("0", "1024");
		byte[] sign = Hex.decode(rsa.RSAsign(pair[2], "2", "signed".getBytes())[1]);
		// Records the number of connections in use before the failing calls, so that any
		// connection leaked by them shows up.
		int used = pool.getUsedCount();
		for (int i = 0; i < 3; i++) {
			RSA_DSV verify = new RSA_DSV();
			// The signature was made over signed, so verifying it over other must fail each time.
			verify.init(null, pair[1], "2", "other".getBytes(), sign);
			pool.CryptoRequest(verify);
			assertEquals("0099", verify.getErrorCode());
		}
		// Three failed verifications, each retried on a second connection, must leave the in-use
		// count where it was.
		assertEquals(used, pool.getUsedCount());
	}

	@Test
	void startFailsCleanlyWhenNothingListens() throws Exception {
		HsmTestSupport.start();
		InitHsmService.shutdown();
		int deadPort;
		// Port 0 picks a free loopback port; the socket closes when the block ends, so nothing
		// listens on deadPort.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			deadPort = socket.getLocalPort();
		}
		try {
			// A null broker is passed, so only the pool part of the start is tried.
			InitHsmService.init("TEST", "127.0.0.1", deadPort, null);
			assertFalse(pool.isPoolInit());
			assertEquals(0, pool.getConnCount());
			assertFalse(pool.isServerAvailable());
			// With no pool up, a request fails with 9990 instead of blocking.
			assertEquals("9990", new HsmOthers().queryVersion()[0]);
			assertFalse(pool.quickInitPool(host(deadPort)));
		} finally {
			HsmTestSupport.start();
		}
	}
}
