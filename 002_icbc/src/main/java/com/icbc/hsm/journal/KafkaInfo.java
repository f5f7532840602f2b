/*
 * Keeps one Kafka address string in a static field shared by every instance; the setter skips
 * null, while creating an instance resets the field to null.
 */
package com.icbc.hsm.journal;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 说明：kafka配置信息
 */
public class KafkaInfo {
	private Logger logger = LoggerFactory.getLogger(KafkaInfo.class);
	private static String kfkIpPort = null;

	public KafkaInfo() {
		kfkIpPort = null;
	}

	public static String getkfkIpPort() {
		return kfkIpPort;
	}

	public static void setkfkIpPort(String kfkIpPort) {
		if (kfkIpPort != null) {
			KafkaInfo.kfkIpPort = kfkIpPort;
		}
	}
}
