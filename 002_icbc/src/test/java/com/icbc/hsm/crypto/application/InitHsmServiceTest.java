package com.icbc.hsm.crypto.application;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icbc.hsm.HsmTestSupport;
import com.icbc.hsm.crypto.api.HsmOthers;
import com.icbc.hsm.properties.HsmProperties;
import com.icbc.hsm.socket.pool.HsmConnectionPool;
import com.icbc.hsm.stat.StatService;
import com.icbc.stub.hsm.HsmStandIn;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class InitHsmServiceTest {

	/**
	 * The process-wide pool singleton, so every start and shutdown here also changes the pool that
	 * other tests use.
	 */
	private final HsmConnectionPool pool = HsmConnectionPool.getInstance();

	@Test
	void everyStartFormBuildsThePoolAndShutdownEndsIt(@TempDir Path dir) throws Exception {
		int port = HsmTestSupport.start();
		HsmStandIn standIn = HsmTestSupport.standIn();
		Path settings = dir.resolve("HSM.properties");
		Files.writeString(settings, HsmProperties.hsm_socktimeout + "=2500\n");
		try {
			InitHsmService.shutdown();
			assertStopped(standIn);
			// A live value that differs from its default wins over the file's
			// (HsmProperties.manageFileAndSetMethed); an earlier test may have changed this one.
			pool.setSockTimeout(2000);
			HsmProperties.getInstance().setPath(settings.toString());
			InitHsmService.init("TEST", "127.0.0.1", port, null);
			assertStarted();
			assertEquals(2500, pool.getSockTimeout());

			List<Runnable> otherForms = List.of(
					() -> InitHsmService.init("127.0.0.1", "TEST", "127.0.0.1"),
					InitHsmService::init,
					() -> {
						try {
							InitHsmService.main(new String[0]);
						} catch (Exception e) {
							throw new AssertionError(e);
						}
					},
					() -> {
						try {
							InitHsmService.init("TEST", "127.0.0.1", port, null, 9092);
						} catch (Exception e) {
							throw new AssertionError(e);
						}
					});
			System.setProperty(InitHsmService.HOST_PROPERTY, "127.0.0.1");
			System.setProperty(InitHsmService.PORT_PROPERTY, Integer.toString(port));
			// Host, port and an empty Kafka setting go into system properties for the start forms
			// that get no host or port as arguments.
			System.setProperty(InitHsmService.KAFKA_PROPERTY, "");
			for (Runnable form : otherForms) {
				InitHsmService.shutdown();
				assertStopped(standIn);
				form.run();
				assertStarted();
			}
		} finally {
			System.clearProperty(InitHsmService.HOST_PROPERTY);
			System.clearProperty(InitHsmService.PORT_PROPERTY);
			System.clearProperty(InitHsmService.KAFKA_PROPERTY);
			Files.deleteIfExists(settings);
			HsmTestSupport.start();
		}
	}

	/** Pool up with connections probed at the stand-in, monitors running, commands answered. */
	private void assertStarted() {
		assertTrue(pool.isPoolInit());
		assertTrue(pool.getConnCount() >= 4);
		pool.getCurrentConnectionKeys().forEach(server -> assertEquals("HSM STAND-IN    ", server));
		assertTrue(Thread.getAllStackTraces().keySet().stream()
				.anyMatch(t -> t.getName().equals("HsmPool Monitor") && t.isAlive()));
		assertTrue(StatService.getInstance().isStatDeamonActive());
		String[] version = new HsmOthers().queryVersion();
		assertEquals("0000", version[0]);
		assertEquals("HSM STAND-IN 1.0", version[1]);
		String[] usage = new HsmOthers().queryUsage();
		assertEquals("0000", usage[0]);
		assertTrue(usage[1].matches("\\d{4}"));
	}

	private void assertStopped(HsmStandIn standIn) throws InterruptedException {
		assertFalse(pool.isPoolInit());
		assertEquals(0, pool.getConnCount());
		for (int i = 0; i < 100 && standIn.connections() > 0; i++) {
			Thread.sleep(20);
		}
		assertEquals(0, standIn.connections());
	}
}
