/*
 * Tests RSA public key conversion between the HSM key string and X.509, and 3DES data key
 * translation, against the HSM that HsmTestSupport starts at 127.0.0.1. Expected values come from
 * the JDK's RSA and DESede implementations or from direct HSM calls.
 */
package com.icbc.hsm.extend;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.icbc.hsm.HsmTestSupport;
import com.icbc.hsm.crypto.api.HsmDESAPIs;
import com.icbc.hsm.socket.base.HostInfo;
import com.icbc.hsm.utils.encoders.Base64;
import com.icbc.hsm.utils.encoders.Hex;

import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ExtendToolsTest {
	@TempDir
	Path dir;

	static String hex512(BigInteger v) {
		// 512 hex digits hold 256 bytes, enough for a 2048-bit modulus or exponent, zero-padded on
		// the left.
		return String.format("%0512x", v);
	}

	/** RSA public key: HSM key form (1048 hex) to X.509 and back, locally and through the HSM (RSA_KIM), and by main. */
	@Test
	void rsaPublicKeyFormats() throws Exception {
		int port = HsmTestSupport.start();
		for (int bits : new int[] { 1024, 2048 }) {
			KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
			gen.initialize(bits);
			RSAPublicKey pub = (RSAPublicKey) gen.generateKeyPair().getPublic();
			String x509 = Base64.toBase64String(pub.getEncoded());
			// The key string is a 16-hex header, the modulus and exponent at 512 hex each, and 8
			// trailing hex digits: 16 + 512 + 512 + 8 = 1048 characters.
			String blob = "5253415000000000" + hex512(pub.getModulus()) + hex512(pub.getPublicExponent()) + "00000000";

			assertEquals(x509, ICBCreformatter.reformatICBCRSApubKey(blob));
			assertArrayEquals(new BigInteger[] { pub.getModulus(), pub.getPublicExponent() }, ICBCreformatter.parseX509(x509.getBytes()));
			assertArrayEquals(new BigInteger[] { pub.getModulus(), pub.getPublicExponent() }, ExtractRSApubKey.parseX509(pub.getEncoded()));
			assertEquals(x509, new String(ExtractRSApubKey.reformatRSApubKey(blob.getBytes())));
			assertEquals(pub.getModulus(), new BigInteger(ExtractRSApubKey.getRSAmodulus(blob.getBytes()), 16));
			assertEquals(pub.getPublicExponent(), new BigInteger(ExtractRSApubKey.getRSApubExp(blob.getBytes()), 16));
			// Dropping the first two characters breaks the fixed layout, so null is expected.
			assertNull(ICBCreformatter.reformatICBCRSApubKey(blob.substring(2)));

			HostInfo host = new HostInfo();
			host.setHostIp("127.0.0.1");
			host.setPort(port);
			// With a host, parseX509 gets the HSM key string from the HSM, and that string must
			// convert back to the same X.509 key.
			String hsmKey = ExtractRSApubKey.parseX509(x509.getBytes(), host);
			assertEquals(x509, ICBCreformatter.reformatICBCRSApubKey(hsmKey));

			// main: mode 1 X.509 (DER) -> HSM key file, mode 0 HSM key file -> Base64 X.509
			Path der = dir.resolve("pub" + bits + ".der"), hsm = dir.resolve("pub" + bits + ".hsm"), out = dir.resolve("pub" + bits + ".b64");
			Files.write(der, pub.getEncoded());
			// The arguments are mode, input file, output file, host and port; mode 0 is given an
			// empty host and port.
			ExtractRSApubKey.main(new String[] { "1", der.toString(), hsm.toString(), "127.0.0.1", String.valueOf(port) });
			assertEquals(hsmKey, Files.readString(hsm));
			ExtractRSApubKey.main(new String[] { "0", hsm.toString(), out.toString(), "", "" });
			assertEquals(x509, Files.readString(out));
		}
	}

	static String tdes(boolean encrypt, String key, String data) throws Exception {
		// ECB without padding needs input in multiples of 8 bytes. The keys and data values here
		// are 24 bytes each.
		Cipher c = Cipher.getInstance("DESede/ECB/NoPadding");
		c.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(Hex.decode(key), "DESede"));
		return Hex.toHexString(c.doFinal(Hex.decode(data)));
	}

	/** Terminal data key: 3DES under the terminal key, then imported under the KEK by the HSM (DES_ZTL). */
	@Test
	void tdesDataKeyTranslation() throws Exception {
		int port = HsmTestSupport.start();
		HostInfo host = new HostInfo();
		host.setHostIp("127.0.0.1");
		host.setPort(port);
		HsmDESAPIs des = new HsmDESAPIs();
		String kek = des.generateRandomKey("0010", "3", null, null)[1];
		String uckey = "0123456789abcdeffedcba987654321089abcdef01234567";
		for (String data : new String[] { "11223344556677881122334455667788aabbccddeeff0011", "00112233445566778899aabbccddeeff0011223344556677" }) {
			// The data key is encrypted under the terminal key, and the HSM imports it under the
			// KEK directly. translateTDESdataKey must produce the same check value.
			String tkey = tdes(true, uckey, data);
			String[] expected = des.importKey("0040", tkey, kek);
			String[] r = BuildTDESDataKey.translateTDESdataKey(data, host, uckey, kek);
			assertEquals("0000", r[0]);
			assertEquals(expected[2], r[2]);
			assertEquals(expected[2], des.GetDESKcv(r[1])[1]);
			assertEquals(data, BuildTDESDataKey.icbcdesDec(tkey, uckey));
			// ECB encrypts each 8-byte block independently, so encrypting the first 16 hex digits
			// must give the first 16 hex digits of the full ciphertext.
			assertEquals(tkey.substring(0, 16), BuildTDESDataKey.icbcdesEnc(Hex.decode(data.substring(0, 16)), uckey));
		}
		String k1k2 = "11223344556677881122334455667788aabbccddeeff0011".substring(0, 32);
		// A double-length key given as K1K2K1 hex and as the raw 16 bytes of K1K2 must give the
		// same check value.
		assertEquals(BuildTDESDataKey.translateTDESdataKey(k1k2 + k1k2.substring(0, 16), host, uckey, kek)[2],
				BuildTDESDataKey.translateTDESdataKey(Hex.decode(k1k2), host, uckey, kek)[2]);
		// The string overload returns null for a 32-hex key, and icbcdesDec on that key must throw
		// exactly Exception, not a subclass.
		assertNull(BuildTDESDataKey.translateTDESdataKey(k1k2, host, uckey, kek));
		assertEquals(Exception.class, assertThrows(Exception.class, () -> BuildTDESDataKey.icbcdesDec(k1k2, uckey)).getClass());
	}
}
