package com.icbc.hsm.properties;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icbc.hsm.HsmTestSupport;
import com.icbc.hsm.KafkaTestBroker;
import com.icbc.hsm.crypto.application.InitHsmService;
import com.icbc.hsm.journal.KafkaInfo;
import com.icbc.hsm.journal.kafkaProducer;
import com.icbc.hsm.socket.pool.HsmConnectionPool;
import com.icbc.hsm.socket.pool.HsmPoolConstant;
import com.icbc.hsm.stat.StatService;
import com.icbc.hsmv.socket.pool.VerifyConnectionPool;
import com.icbc.hsmv.socket.pool.VerifyPoolConstant;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

class HsmPropertiesTest {

	private final HsmConnectionPool pool = HsmConnectionPool.getInstance();
	private final StatService stat = StatService.getInstance();

	@Test
	@Timeout(60)
	void settingsFileAppliesAtStartAndAgainWhenItChanges(@TempDir Path dir) throws Exception {
		int port = HsmTestSupport.start();
		String broker = KafkaTestBroker.shared().address();
		// The path comes from an environment variable a test cannot set, else ./HSM.properties:
		// setPath points the library at a temporary file instead.
		Path file = dir.resolve("HSM.properties");
		String first = String.join("\n", "com.icbc.hsm.CONNECTION_MIN=5", "com.icbc.hsm.CONNECTION_MAX=40",
				"com.icbc.hsm.CONNECTION_TIMEOUT=2500", "com.icbc.hsm.WAIT_TIMEOUT=4000",
				"com.icbc.hsmv.CONNECTION_TIMEOUT=2600", "com.icbc.hsm.stat.INTERVAL=120000",
				"com.icbc.hsm.stat.Kafka_TOPIC_LIST=HSM_T1,HSM_T2", "");
		Files.writeString(file, first);
		HsmProperties.getInstance().setPath(file.toString());
		try {
			InitHsmService.shutdown();
			setDefaults();
			InitHsmService.init("TEST", "127.0.0.1", port, broker);
			assertTrue(pool.isPoolInit());
			assertEquals(5, pool.getConnCount());
			assertSettings(5, 40, 2500, 4000, 2600, 120000, true, List.of("HSM_T1", "HSM_T2"));

			// The monitor leaves the file's values as they are (a write-back ends its lines in
			// CRLF) and applies it again once changed; the
			// setters keep their bounds (a maximum above 64 is ignored, intervals below one
			// minute become one minute).
			HsmProperties.getInstance().initPropertiesDeamon(100);
			Thread.sleep(500);
			assertEquals(first, Files.readString(file).replace("\r\n", "\n"));
			assertSettings(5, 40, 2500, 4000, 2600, 120000, true, List.of("HSM_T1", "HSM_T2"));
			Files.writeString(file, String.join("\n", "com.icbc.hsm.CONNECTION_MIN=6", "com.icbc.hsm.CONNECTION_MAX=100",
					"com.icbc.hsm.CONNECTION_TIMEOUT=3000", "com.icbc.hsm.WAIT_TIMEOUT=6000",
					"com.icbc.hsmv.CONNECTION_TIMEOUT=2700", "com.icbc.hsm.stat.INTERVAL=30000",
					"com.icbc.hsm.stat.PRINT_STAT=false", "com.icbc.hsm.stat.Kafka_TOPIC_LIST=HSM_T3", ""));
			for (int i = 0; i < 100 && !kafkaProducer.getInstance().getTopicList().equals(List.of("HSM_T3")); i++) {
				Thread.sleep(50);
			}
			Thread.sleep(300);
			assertSettings(6, 40, 3000, 6000, 2700, 60000, false, List.of("HSM_T3"));

			// a setter and the file change in one cycle: the file's change applies, the set value
			// is written to the file and stays; a maximum that is not a number is ignored
			HsmProperties.getInstance().initPropertiesDeamon(600000);
			Thread.sleep(200);
			pool.setWaitTimeout(6500);
			Files.writeString(file, Files.readString(file).replace("CONNECTION_TIMEOUT=3000", "CONNECTION_TIMEOUT=3100")
					.replace("CONNECTION_MAX=100", "CONNECTION_MAX=4O"));
			HsmProperties.getInstance().checkProperties();
			HsmProperties.getInstance().checkProperties();
			assertSettings(6, 40, 3100, 6500, 2700, 60000, false, List.of("HSM_T3"));
			assertTrue(Files.readString(file).contains("com.icbc.hsm.WAIT_TIMEOUT=6500"));
		} finally {
			HsmProperties.getInstance().initPropertiesDeamon(pool.getCheckInterval());
			HsmProperties.getInstance().setPath(null);
			new KafkaInfo();
			kafkaProducer.getInstance().setTopicList(hsmPropertiesConstant.defaultTopicList);
			InitHsmService.shutdown();
			setDefaults();
			HsmTestSupport.start();
		}
	}

	/** A live value that differs from its default wins over the file's: earlier tests change some. */
	private void setDefaults() throws ReflectiveOperationException {
		// The pool's minimum can only be raised through its setter.
		Field min = HsmConnectionPool.class.getDeclaredField("minConnection");
		min.setAccessible(true);
		min.setInt(pool, HsmPoolConstant.MIN_CONNECTION_NUM);
		pool.setMaxCount(HsmPoolConstant.MAX_CONNECTION_NUM);
		pool.setSockTimeout(HsmPoolConstant.DEFAULT_SOCK_TIME_OUT);
		pool.setWaitTimeout(HsmPoolConstant.DEFAULT_TIME_OUT);
		VerifyConnectionPool.getInstance().setSockTimeout(VerifyPoolConstant.DEFAULT_SOCK_TIME_OUT);
	}

	private void assertSettings(int min, int max, int sockTimeout, int waitTimeout, int verifySockTimeout, int interval,
			boolean print, List<String> topics) {
		assertEquals(min, pool.getMinCount());
		assertEquals(max, pool.getMaxCount());
		assertEquals(sockTimeout, pool.getSockTimeout());
		assertEquals(waitTimeout, pool.getWaitTimeout());
		assertEquals(verifySockTimeout, VerifyConnectionPool.getInstance().getSockTimeout());
		assertEquals(interval, stat.getStatInterval());
		assertEquals(print, stat.getPrintStaticsEnabled());
		assertEquals(topics, kafkaProducer.getInstance().getTopicList());
	}
}
