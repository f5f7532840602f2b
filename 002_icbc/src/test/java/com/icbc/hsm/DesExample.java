package com.icbc.hsm;

import com.icbc.hsm.crypto.api.HsmDESAPIs;
import com.icbc.hsm.crypto.application.InitHsmService;
import com.icbc.hsm.utils.encoders.Hex;

import java.nio.charset.StandardCharsets;

/**
 * The README's example: starts the library with InitHsmService.init() against the HSM (the system
 * properties com.icbc.hsm.host, com.icbc.hsm.port and com.icbc.hsm.kafka point it at the HSM
 * stand-in), generates a DES key, encrypts and decrypts a text with it and prints the results.
 */
public final class DesExample {

	private DesExample() {
	}

	public static void main(String[] args) {
		InitHsmService.init();
		HsmDESAPIs des = new HsmDESAPIs();
		// (key type DEK, double length, usage default, no KEK)
		String[] key = des.generateRandomKey("0040", "2", null, null);
		System.out.println("key:       code " + key[0] + ", key " + key[1] + ", KCV " + key[2]);
		byte[] text = "Hello from the HSM stand-in".getBytes(StandardCharsets.UTF_8);
		String[] encrypted = des.encipherDES(key[1], text, "1", "2", null);
		System.out.println("encrypted: code " + encrypted[0] + ", " + encrypted[2]);
		String[] decrypted = des.decipherDES(key[1], Hex.decode(encrypted[2]), "1", "2", null);
		System.out.println("decrypted: code " + decrypted[0] + ", \""
				+ new String(Hex.decode(decrypted[2]), StandardCharsets.UTF_8) + "\"");
		InitHsmService.shutdown();
	}
}
