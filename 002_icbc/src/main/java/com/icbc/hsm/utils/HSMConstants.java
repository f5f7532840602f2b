package com.icbc.hsm.utils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Values set when a service starts (client address, application name, department flag) and the
 * texts of the return codes the library itself produces.
 */
public final class HSMConstants {

	/** This client's address, set by the start methods when still null. */
	public static String CLIENT_IP = null;

	/** The calling application's name, set by the start methods when still null. */
	public static String APP_NAME = null;

	/** The department flag sent with every verify-service request, set by InitVerifyService. */
	public static String DOMESTIC_FLAG = null;

	public static Map<String, String> errCodeTable;

	static {
		Map<String, String> t = new HashMap<String, String>();
		t.put("0000", "success");
		t.put("8995", "algorithm not supported");
		t.put("8996", "parameter check failed");
		t.put("8999", "reply from the verify server is empty or cannot be parsed");
		t.put("9101", "teller or zone error");
		t.put("9106", "timestamp error");
		t.put("9990", "socket error");
		t.put("9992", "exception while communicating with the server");
		t.put("9997", "bad input parameter");
		t.put("9998", "reply too short");
		t.put("9999", "general error");
		errCodeTable = Collections.unmodifiableMap(t);
	}

	private HSMConstants() {
	}
}
