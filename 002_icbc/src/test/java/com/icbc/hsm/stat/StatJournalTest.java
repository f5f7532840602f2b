/*
 * Checks that SDK calls reach a Kafka broker as journal messages and as one per-minute detail
 * record, and that they show in the in-memory performance summary. The test runs kafkaRuntime.main
 * with standard output captured, then re-initialises the service against the local HSM port and
 * the shared test broker. It times four calls to fall inside one minute and reads the summary.
 * After shutdown it polls the broker for the runtime, message and detail records, and slots and
 * assertSlots check the detail's per-second tuples.
 */
package com.icbc.hsm.stat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icbc.hsm.HsmTestSupport;
import com.icbc.hsm.KafkaTestBroker;
import com.icbc.hsm.crypto.api.HsmOthers;
import com.icbc.hsm.crypto.application.InitHsmService;
import com.icbc.hsm.journal.KafkaInfo;
import com.icbc.hsm.journal.kafkaRuntime;
import com.icbc.hsm.utils.HSMConstants;
import com.icbc.hsm.utils.Util;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

class StatJournalTest {

	/**
	 * One second's tuple in a detail record: "(n)" for a second with count n and no detail, or
	 * "(count max min avg size passed failed)"; groups 2 to 7 are null in the short form.
	 */
	private static final Pattern TUPLE = Pattern.compile("\\((\\d+)(?: ([\\d.]+) ([\\d.]+) ([\\d.]+) (\\d+) (\\d+) (\\d+))?\\)");

	@Test
	@Timeout(90)
	void callsReachTheBrokerAsMessagesAndPerMinuteDetail() throws Exception {
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		PrintStream out = System.out;
		// Standard output goes to a buffer until main returns; the finally restores the real
		// stream even if main throws.
		System.setOut(new PrintStream(printed, true));
		try {
			kafkaRuntime.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		assertTrue(printed.toString().contains("java.version : [ " + System.getProperty("java.version") + " ]"));
		assertTrue(printed.toString().trim().endsWith("true"));

		int port = HsmTestSupport.start();
		KafkaTestBroker broker = KafkaTestBroker.shared();
		StatService stat = StatService.getInstance();
		try (KafkaConsumer<String, String> consumer = broker.consumer()) {
			InitHsmService.shutdown();
			// Re-initialising points the journal at the test broker, which the consumer opened
			// above reads.
			InitHsmService.init("TEST", "127.0.0.1", port, broker.address());
			// The calls fall in one second slot or two, after every earlier call and before the
			// minute's end, whose record shutdown sends.
			long now = System.currentTimeMillis();
			// From 12.345 s into a minute this sleeps 1000 - 345 + 20 = 675 ms, to 13.020 s; from
			// 55.000 s it sleeps 60000 - 55000 + 20 = 5020 ms, to the next minute's 0.020 s. So
			// from is at most 49 and the calls don't wrap past second 59.
			Thread.sleep((now / 1000 % 60 >= 50 ? 60000 - now % 60000 : 1000 - now % 1000) + 20);
			// Clears earlier counts, which lets the totalCount of 3 checked below cover only this
			// loop's calls.
			stat.drainPerformanceSummary();
			int from = (int) (System.currentTimeMillis() / 1000 % 60);
			for (int i = 0; i < 3; i++) {
				assertEquals("0000", new HsmOthers().queryVersion()[0]);
			}
			assertEquals("0000", new HsmOthers().queryUsage()[0]);
			int to = (int) (System.currentTimeMillis() / 1000 % 60);
			stat.addMessage("TEST", "journal check");

			// "%40s" right-aligns the name in 40 characters, so the id is matched with its
			// padding.
			String id = "{\"id\":\"" + String.format("%40s", "HSM_VER") + "\",";
			String summary = stat.getAllPerformanceSummary(null).stream().filter(s -> s != null && s.startsWith(id))
					.findFirst().orElseThrow();
			assertTrue(summary.startsWith(id + "\"totalCount\":\"        3\",\"failCount\":\"        0\","), summary);
			assertTrue(summary.endsWith("\"averageDataSize\":\"       39\",\"maxDataSize\":\"    39\"}"), summary);
			stat.setPrintStaticsDisabled();
			// With printing disabled the summary is null; it is re-enabled before shutdown so that
			// the final record is still produced.
			assertNull(stat.getAllPerformanceSummary(null));
			stat.setPrintStaticsEnabled();
			InitHsmService.shutdown();

			String head = "\\d+#";
			// A journal message is digits#level#timestamp#local_host ip, mac_addr, at_time and
			// message text; the %s takes the level or the message tag.
			String message = head + "%s#\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d#local_host: " + Pattern.quote(Util.getIp())
					+ " mac_addr: \\S* at_time: .* message: ";
			String runtime = String.format(message, "INFO") + " hsm sdk version: .*connect request info:  127\\.0\\.0\\.1  "
					+ port + "  min: .* monitor config: " + Pattern.quote(broker.address());
			String detail = head + Pattern.quote(HSMConstants.APP_NAME + "#" + Util.getIp() + "#")
					+ "\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d#0.*#1.*#2.*";
			List<String> values = new ArrayList<>();
			long end = System.currentTimeMillis() + 30000;
			// Polls for up to 30 s until the runtime record, the custom message and a detail
			// record holding QCU slots in from..to have all arrived.
			while (System.currentTimeMillis() < end && !(values.stream().anyMatch(v -> v.matches(runtime))
					&& values.stream().anyMatch(v -> v.matches(String.format(message, "TEST") + "journal check"))
					&& values.stream().anyMatch(v -> v.matches(detail) && slots(v, "HSM_QCU", from, to) != null))) {
				for (ConsumerRecord<String, String> record : consumer.poll(Duration.ofMillis(500))) {
					values.add(record.value());
				}
			}
			String minute = values.stream().filter(v -> v.matches(detail) && slots(v, "HSM_QCU", from, to) != null)
					.findFirst().orElseThrow(() -> new AssertionError("no detail record of the calls in " + values));
			assertTrue(values.stream().anyMatch(v -> v.matches(runtime)), values.toString());
			// shutdown sends the minute's detail once
			for (int i = 0; i < 4; i++) {
				consumer.poll(Duration.ofMillis(500)).forEach(record -> values.add(record.value()));
			}
			assertEquals(1, values.stream().filter(v -> v.matches(detail) && slots(v, "HSM_QCU", from, to) != null).count());
			// Per second: count, max, min and average ms, average size, passed, failed.
			assertSlots(slots(minute, "HSM_VER", from, to), 3, 39);
			assertSlots(slots(minute, "HSM STAND-IN    ", from, to), 4, 39);
			List<String[]> usage = slots(minute, "HSM_QCU", from, to);
			assertSlots(usage, 1, 39);
			// With one call in one second, max, min and average time are the same number.
			assertEquals(usage.get(0)[1], usage.get(0)[2]);
			assertEquals(usage.get(0)[1], usage.get(0)[3]);
		} finally {
			// Runs whether or not the checks pass, constructing a KafkaInfo and calling
			// HsmTestSupport.start again for the tests that follow.
			new KafkaInfo();
			HsmTestSupport.start();
		}
	}

	/** The non-empty second slots from..to of one name's entry in a detail record, or null if none. */
	private static List<String[]> slots(String record, String name, int from, int to) {
		int at = record.indexOf("&" + name + "|");
		if (at < 0) {
			return null;
		}
		// Skips the "&" and "|" around the name; tuples are read from there, and the loop takes at
		// most 60, one for each second. For "&HSM_QCU|(0)(0)(1 2.5 2.5 2.5 39 1 0)" with from = to
		// = 2, the result is the one slot {1, 2.5, 2.5, 2.5, 39, 1, 0}.
		Matcher m = TUPLE.matcher(record.substring(at + name.length() + 2));
		List<String[]> slots = new ArrayList<>();
		for (int second = 0; second < 60 && m.find(); second++) {
			if (m.group(2) != null && second >= from && second <= to) {
				slots.add(new String[] {m.group(1), m.group(2), m.group(3), m.group(4), m.group(5), m.group(6), m.group(7)});
			}
		}
		// Null, not an empty list, so callers can test the result with != null.
		return slots.isEmpty() ? null : slots;
	}

	private static void assertSlots(List<String[]> slots, int calls, int size) {
		assertNotNull(slots);
		int count = 0;
		for (String[] s : slots) {
			count += Integer.parseInt(s[0]);
			// Passed must equal the count and failed must be 0, so every call counted in that
			// second succeeded.
			assertEquals(s[0], s[5]);
			assertEquals("0", s[6]);
			assertEquals(Integer.toString(size), s[4]);
			double max = Double.parseDouble(s[1]), min = Double.parseDouble(s[2]), avg = Double.parseDouble(s[3]);
			assertTrue(min > 0 && min <= avg && avg <= max, String.join(" ", s));
		}
		assertEquals(calls, count);
	}
}
