package com.icbc.hsm;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.Properties;
import java.util.stream.Stream;

import com.icbc.hsm.properties.hsmPropertiesConstant;

import kafka.server.KafkaConfig;
import kafka.server.KafkaRaftServer;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.Uuid;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.kafka.common.utils.Time;
import org.apache.kafka.metadata.storage.Formatter;

/**
 * A real single-node Kafka broker (KRaft, broker and controller in one process) on 127.0.0.1, in a
 * fresh temporary log directory. The journal tests share one per test JVM ({@link #shared()}),
 * stopped when the JVM ends (the library's producer, a singleton, stays pointed at it until then);
 * {@link #main} runs one for a manual run of the library.
 */
public final class KafkaTestBroker {

	private static KafkaTestBroker shared;

	static {
		// The broker's and the clients' own logs: warnings only.
		System.setProperty("org.slf4j.simpleLogger.log.org.apache.kafka", "warn");
		System.setProperty("org.slf4j.simpleLogger.log.kafka", "warn");
	}

	private final KafkaRaftServer server;
	private final Path logDir;
	private final int port;

	private KafkaTestBroker(int port) throws Exception {
		this.port = port == 0 ? freePort() : port;
		int controllerPort = freePort();
		logDir = Files.createTempDirectory("kafka-test-broker");
		Properties props = new Properties();
		props.put("process.roles", "broker,controller");
		props.put("node.id", "1");
		props.put("controller.quorum.voters", "1@127.0.0.1:" + controllerPort);
		props.put("listeners", "PLAINTEXT://127.0.0.1:" + this.port + ",CONTROLLER://127.0.0.1:" + controllerPort);
		props.put("advertised.listeners", "PLAINTEXT://127.0.0.1:" + this.port);
		props.put("controller.listener.names", "CONTROLLER");
		props.put("listener.security.protocol.map", "PLAINTEXT:PLAINTEXT,CONTROLLER:PLAINTEXT");
		props.put("log.dirs", logDir.toString());
		props.put("num.partitions", "1");
		props.put("offsets.topic.replication.factor", "1");
		props.put("offsets.topic.num.partitions", "1");
		props.put("transaction.state.log.replication.factor", "1");
		props.put("transaction.state.log.min.isr", "1");
		props.put("group.initial.rebalance.delay.ms", "0");
		new Formatter().setPrintStream(new PrintStream(OutputStream.nullOutputStream())).setNodeId(1)
				.setClusterId(Uuid.randomUuid().toString()).addDirectory(logDir.toString())
				.setMetadataLogDirectory(logDir.toString()).setControllerListenerName("CONTROLLER").run();
		server = new KafkaRaftServer(new KafkaConfig(props), Time.SYSTEM);
		server.startup();
	}

	/**
	 * Formats a temporary log directory and starts the broker on the port (0: a free one); it stops
	 * and its directory goes when the JVM ends.
	 */
	public static KafkaTestBroker start(int port) throws Exception {
		KafkaTestBroker broker = new KafkaTestBroker(port);
		Runtime.getRuntime().addShutdownHook(new Thread(broker::stop));
		return broker;
	}

	/** The broker of this test JVM, started on a free port at the first call. */
	public static synchronized KafkaTestBroker shared() throws Exception {
		if (shared == null) {
			shared = start(0);
		}
		return shared;
	}

	/** "127.0.0.1:port", the bootstrap address. */
	public String address() {
		return "127.0.0.1:" + port;
	}

	private void stop() {
		server.shutdown();
		server.awaitShutdown();
		try (Stream<Path> files = Files.walk(logDir)) {
			files.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** A consumer of the library's default topics (HSM_STATONE…), from their start. */
	public KafkaConsumer<String, String> consumer() {
		Properties props = new Properties();
		props.put("bootstrap.servers", address());
		props.put("group.id", "hsm-journal-" + System.nanoTime());
		props.put("auto.offset.reset", "earliest");
		KafkaConsumer<String, String> consumer = new KafkaConsumer<>(props, new StringDeserializer(), new StringDeserializer());
		consumer.subscribe(hsmPropertiesConstant.defaultTopicList);
		return consumer;
	}

	private static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			return socket.getLocalPort();
		}
	}

	/**
	 * Runs a broker until the process ends (Ctrl-C) and prints what reaches the library's default
	 * topics; argument: the port (default 9092).
	 */
	public static void main(String[] args) throws Exception {
		KafkaTestBroker broker = start(args.length > 0 ? Integer.parseInt(args[0]) : 9092);
		System.out.println("Kafka broker at " + broker.address() + ", records of " + hsmPropertiesConstant.defaultTopicList + ":");
		try (KafkaConsumer<String, String> consumer = broker.consumer()) {
			while (true) {
				for (ConsumerRecord<String, String> record : consumer.poll(Duration.ofSeconds(1))) {
					System.out.println(record.topic() + ": " + record.value());
				}
			}
		}
	}
}
