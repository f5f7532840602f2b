/*
 * Tests the single shared verify connection pool against local hosts. Each init form must open at
 * least two connections whose keys come from the handshake reply, and each quit form must close
 * them all. Further checks cover taking a second, distinct connection and releasing both, a
 * request whose host drops the link giving its connection back, and the output of
 * VerifyConnection's main. All tests share one pool instance, so each test that starts the pool
 * ends by quitting it.
 */
package com.icbc.hsmv.socket.pool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icbc.hsmv.VerifyFixture;
import com.icbc.hsmv.crypto.application.Baghsm;
import com.icbc.hsmv.crypto.application.InitHsmService;
import com.icbc.hsmv.crypto.application.InitVerifyService;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.jupiter.api.Test;

class VerifyPoolTest {

	private final VerifyConnectionPool pool = VerifyConnectionPool.getInstance();

	/**
	 * Takes the quit step as a Runnable so the same before-and-after checks apply to either
	 * service's quit.
	 */
	private void assertStartedAndStop(Runnable quit) {
		assertTrue(pool.isPoolInit());
		assertTrue(pool.getConnCount() >= 2);
		// the handshake answered: keys are "serverIp time localPort"
		assertTrue(pool.getCurrentConnectionKeys().get(0).matches("127\\.0\\.0\\.1 .+ \\d+"));
		quit.run();
		assertFalse(pool.isPoolInit());
		assertEquals(0, pool.getConnCount());
	}

	@Test
	void everyInitFormBuildsThePoolAndQuitEndsIt() throws Exception {
		int port = VerifyFixture.SERVER.getPort();
		InitVerifyService.init("TEST", "127.0.0.1", port, null, "ICBC");
		assertStartedAndStop(InitVerifyService::quit);
		// Starting through InitVerifyService and stopping through InitHsmService shows that either
		// quit empties the shared pool.
		InitVerifyService.init("TEST", "127.0.0.1", port, null, 0, "ICBC");
		assertStartedAndStop(InitHsmService::quit);

		// The HSM init forms take no port argument, so the fixture's port goes in through this
		// property.
		System.setProperty("com.icbc.hsmv.port", Integer.toString(port));
		try {
			InitHsmService.init("HSM", "TEST", "127.0.0.1");
			assertStartedAndStop(InitHsmService::quit);
			// the no-argument forms, which the mains call
			System.setProperty("com.icbc.hsmv.host", "127.0.0.1");
			InitHsmService.init();
			assertStartedAndStop(InitVerifyService::quit);
		} finally {
			System.clearProperty("com.icbc.hsmv.port");
			System.clearProperty("com.icbc.hsmv.host");
		}
	}

	@Test
	void aDistinctConnectionLeavesTheOldOneWithItsHolder() throws Exception {
		VerifyFixture.init();
		try {
			VerifyConnection c1 = pool.getConnection();
			VerifyConnection c2 = pool.getDistinctConnection(c1);
			assertNotSame(c1, c2);
			assertEquals(2, pool.getUsedCount());
			pool.releaseConnection(c1);
			pool.releaseConnection(c2);
			assertEquals(0, pool.getUsedCount());
		} finally {
			InitVerifyService.quit();
		}
	}

	@Test
	void aRequestWhoseConnectionFailsGivesTheConnectionBack() throws Exception {
		// a verify host that answers the pool's handshake and then drops the link
		try (ServerSocket host = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))) {
			Thread accept = new Thread(() -> {
				try {
					while (true) {
						try (Socket s = host.accept()) {
							// Reads one handshake line, answers it, then closes the socket, so
							// later requests on that connection find the link gone.
							new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
							s.getOutputStream().write("{\"returnCode\":\"0000\",\"serverIp\":\"127.0.0.1\"}\n".getBytes());
						}
					}
				} catch (IOException e) {
					// the host is closed
				}
			});
			// A daemon thread does not hold the JVM open; closing the host ends the loop through
			// an IOException.
			accept.setDaemon(true);
			accept.start();
			InitVerifyService.init("TEST", "127.0.0.1", host.getLocalPort(), null, "ICBC");
			try {
				// The call returns code 9992 rather than throwing, and a used count of 0 shows the
				// failed connection was released.
				assertEquals("9992", Baghsm.IcbcCvvGenerate("CVK1", "101", "2512", "6222020200112233445", "00200", "F")[0]);
				assertEquals(0, pool.getUsedCount());
			} finally {
				InitVerifyService.quit();
			}
		}
	}

	@Test
	void mainPrintsTheServerIpOfASampleReply() {
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf));
		try {
			VerifyConnection.main(new String[0]);
		} finally {
			// Restored in finally so a failing main still gives System.out back to later tests.
			System.setOut(out);
		}
		assertEquals("ip 203.0.113.1", buf.toString().trim());
	}
}
