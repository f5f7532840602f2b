package com.icbc.hsm.utils.encoders;

import java.nio.charset.Charset;

/**
 * Checks and conversions of request fields: digits, hex, Base64, and hex/byte conversions.
 */
public final class GF {

	private GF() {
	}

	/** True for a non-empty string of decimal digits. */
	public static boolean verifyNumber(String s) {
		return s != null && s.matches("[0-9]+");
	}

	/** True for exactly len decimal digits. */
	public static boolean verifyNumber(String s, int len) {
		return verifyNumber(s) && s.length() == len;
	}

	/** True for a non-empty string of hex digits. */
	public static boolean verifyHex(String s) {
		return s != null && s.matches("\\p{XDigit}+");
	}

	/** True for exactly len hex digits. */
	public static boolean verifyHex(String s, int len) {
		return verifyHex(s) && s.length() == len;
	}

	/** True for non-empty standard Base64 text. */
	public static boolean verifyBase64(String s) {
		return s != null && s.length() % 4 == 0
				&& s.matches("([A-Za-z0-9+/]{4})*([A-Za-z0-9+/]{4}|[A-Za-z0-9+/]{3}=|[A-Za-z0-9+/]{2}==)");
	}

	/** True for a non-empty string of ASCII letters and digits. */
	public static boolean verifyLetterDigit(String s) {
		return s != null && s.matches("[A-Za-z0-9]+");
	}

	public static boolean isBlank(String s) {
		return s == null || s.isEmpty();
	}

	public static boolean isBlank(byte[] b) {
		return b == null || b.length == 0;
	}

	/** Bytes to upper-case hex. */
	public static String C2XS(byte[] b) {
		return Hex.toHexString(b).toUpperCase();
	}

	/** A string's bytes (in charset, or the platform's when null) to upper-case hex. */
	public static String C2XS(String s, String charset) {
		return C2XS(charset == null ? s.getBytes() : s.getBytes(Charset.forName(charset)));
	}

	/** Hex to bytes. */
	public static byte[] X2CB(String hex) {
		return Hex.decode(hex);
	}

	/** Hex to bytes to a string in charset (the platform's when null). */
	public static String X2CS(String hex, String charset) {
		byte[] b = X2CB(hex);
		return charset == null ? new String(b) : new String(b, Charset.forName(charset));
	}

	/** XOR of two hex strings of the same length, as bytes. */
	public static byte[] XOR(String hex1, String hex2) {
		return bytesXor(X2CB(hex1), X2CB(hex2));
	}

	/** XOR of two hex strings, as upper-case hex; mode is kept for callers (they pass 2). */
	public static String XOR(int mode, String hex1, String hex2) {
		return C2XS(bytesXor(X2CB(hex1), X2CB(hex2)));
	}

	/** Pads s on the right with pad up to len characters. */
	public static String padStringAfter(String s, String pad, int len) {
		StringBuilder sb = new StringBuilder(s);
		while (sb.length() < len) {
			sb.append(pad);
		}
		return sb.substring(0, Math.max(len, s.length()));
	}

	/** a XOR b over a's length; b is taken as zero past its end. */
	public static byte[] bytesXor(byte[] a, byte[] b) {
		byte[] r = new byte[a.length];
		for (int i = 0; i < a.length; i++) {
			r[i] = (byte) (a[i] ^ (i < b.length ? b[i] : 0));
		}
		return r;
	}
}
