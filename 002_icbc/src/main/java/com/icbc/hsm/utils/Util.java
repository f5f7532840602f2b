package com.icbc.hsm.utils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Time stamps, local address, byte XOR and file writing used across the library.
 */
public final class Util {

	private static final Logger logger = LoggerFactory.getLogger(Util.class);

	private static volatile String localIp;

	private Util() {
	}

	/** The current time, yyyy-MM-dd HH:mm:ss.SSS. */
	public static String getDateTime() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
	}

	/** A time in milliseconds, yyyy-MM-dd HH:mm:ss. */
	public static String formatTime(long millis) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(millis));
	}

	/** A date, yyyy-MM-dd HH:mm:ss. */
	public static String getDate(Date date) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
	}

	/** XOR of two byte arrays of the same length. */
	public static byte[] Xor(byte[] a, byte[] b) {
		byte[] r = new byte[a.length];
		for (int i = 0; i < a.length; i++) {
			r[i] = (byte) (a[i] ^ b[i]);
		}
		return r;
	}

	/** The client address set at start (HSMConstants.CLIENT_IP), else this host's IPv4 address. */
	public static String getIp() {
		if (HSMConstants.CLIENT_IP != null) {
			return HSMConstants.CLIENT_IP;
		}
		if (localIp == null) {
			localIp = findLocalIp();
		}
		return localIp;
	}

	private static String findLocalIp() {
		try {
			InetAddress local = InetAddress.getLocalHost();
			if (local instanceof Inet4Address && !local.isLoopbackAddress()) {
				return local.getHostAddress();
			}
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress addr : Collections.list(ni.getInetAddresses())) {
					if (addr instanceof Inet4Address && !addr.isLoopbackAddress()) {
						return addr.getHostAddress();
					}
				}
			}
			return local.getHostAddress();
		} catch (IOException e) {
			logger.error("local address not found", e);
			return "127.0.0.1";
		}
	}

	/** The hardware address of the interface holding getIp(), as XX-XX-…, or "" when none. */
	public static String getMacAddress() {
		try {
			NetworkInterface ni = NetworkInterface.getByInetAddress(InetAddress.getByName(getIp()));
			byte[] mac = ni == null ? null : ni.getHardwareAddress();
			if (mac == null) {
				return "";
			}
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < mac.length; i++) {
				sb.append(i == 0 ? "" : "-").append(String.format("%02X", mac[i]));
			}
			return sb.toString();
		} catch (IOException e) {
			return "";
		}
	}

	/** Writes data to path, replacing the file; a failure is logged. */
	public static void writeFile(byte[] data, String path) {
		try (FileOutputStream out = new FileOutputStream(path)) {
			out.write(data);
		} catch (IOException e) {
			logger.error("write file [{}] error", path, e);
		}
	}
}
