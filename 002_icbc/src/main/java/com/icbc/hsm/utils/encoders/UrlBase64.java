package com.icbc.hsm.utils.encoders;

/**
 * URL-safe Base64 of the library: BouncyCastle's encoder under the library's name, with a text form.
 */
public class UrlBase64 extends com.icbc.bcprov.org.bouncycastle.util.encoders.UrlBase64 {

	public static String toBase64String(byte[] data) {
		return Strings.fromByteArray(encode(data));
	}
}
