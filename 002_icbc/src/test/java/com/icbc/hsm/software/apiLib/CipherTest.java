/*
 * Checks the library's Cipher and SymmetricCipher against the JCA for modes and paddings, then
 * covers key-usage checks, sealing with RSA and SM2, and the Base64 JSON packages. Tests that need
 * the ICBC environment set its system property, and an AfterEach clears it so the setting does not
 * leak into the next test. JSON fields are read with a regex helper, and the jca helper from
 * TestKeys gives the reference result for each case.
 */
package com.icbc.hsm.software.apiLib;

import static com.icbc.hsm.software.TestKeys.jca;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.icbc.bcprov.org.bouncycastle.crypto.DataLengthException;
import com.icbc.bcprov.org.bouncycastle.crypto.params.KeyParameter;
import com.icbc.hsm.software.TestKeys;
import com.icbc.hsm.software.basic.HsmKeyParameter;
import com.icbc.hsm.software.basic.MessageDigest;
import com.icbc.hsm.software.basic.SymmetricCipher;
import com.icbc.hsm.software.config.IcbcEnvironment;
import com.icbc.hsm.software.exception.ParmErrorException;
import com.icbc.hsm.software.parms.ClearKeyParameter;
import com.icbc.hsm.software.parms.icbc.IcbcAsymmetricKeyParameter;
import com.icbc.hsm.software.parms.icbc.IcbcSymmetricKeyParameter;
import com.icbc.hsm.utils.encoders.Hex;
import com.icbc.hsm.utils.encoders.UrlBase64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.SequenceInputStream;
import java.security.SecureRandom;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class CipherTest {
	private static final SecureRandom RANDOM = new SecureRandom();

	static byte[] random(int n) {
		byte[] b = new byte[n];
		RANDOM.nextBytes(b);
		return b;
	}

	static IcbcSymmetricKeyParameter icbcKey(String alg, String usage, byte[] key) throws Exception {
		// Wraps a raw key as an ICBC key with the given usage and the SM3 digest of the key itself
		// in the fourth argument.
		return IcbcSymmetricKeyParameter.getInstance(alg, usage, null, MessageDigest.digest("SM3", key), key);
	}

	static String field(String json, String name) {
		// Matches only flat string fields. A missing field gives null, and a value holding a quote
		// would be cut short.
		Matcher m = Pattern.compile("\"" + name + "\":\"([^\"]*)\"").matcher(json);
		return m.find() ? m.group(1) : null;
	}

	@AfterEach
	void environmentOff() {
		// Clears the environment flag after every test so a test that turns it on does not affect
		// the next one.
		System.clearProperty(IcbcEnvironment.PROPERTY);
	}

	@Test
	void modesAndPaddingsMatchJca() throws Exception {
		// PKCS7Padding lines up with the JCA's PKCS5Padding, and CFB and OFB line up with 8-bit
		// feedback, CFB8 and OFB8.
		Object[][] cases = { // alg, mode, padding, key length, iv length, JCA transformation
				{ "SM4", "CBC", "PKCS5PADDING", 16, 0, "SM4/CBC/PKCS5Padding" },
				{ "AES", "CBC", "PKCS7Padding", 32, 16, "AES/CBC/PKCS5Padding" },
				{ "DES", "ECB", "NOPadding", 8, 0, "DES/ECB/NoPadding" },
				{ "DESede", "CFB", "NOPADDING", 24, 8, "DESede/CFB8/NoPadding" },
				{ "AES", "OFB", "NoPadding", 16, 16, "AES/OFB8/NoPadding" } };
		for (Object[] c : cases) {
			byte[] key = random((Integer) c[3]);
			// An IV length of 0 passes a null IV so the library uses its default IV.
			byte[] iv = (Integer) c[4] == 0 ? null : random((Integer) c[4]);
			// ECB gets no IV, and a null library IV is matched by 16 zero bytes on the JCA side,
			// which pins the default IV to zeros.
			byte[] jcaIv = "ECB".equals(c[1]) ? null : iv == null ? new byte[16] : iv;
			com.icbc.hsm.software.apiLib.Cipher cipher = com.icbc.hsm.software.apiLib.Cipher.getInstance((String) c[0], (String) c[1], (String) c[2], iv);
			// 16 and 48 bytes are whole blocks for both 8-byte and 16-byte ciphers, so the
			// NoPadding cases also work.
			for (byte[] data : new byte[][] { random(16), random(48) }) {
				byte[] enc = cipher.encipher(ClearKeyParameter.getInstance((String) c[0], false, key), data);
				assertArrayEquals(jca((String) c[5], Cipher.ENCRYPT_MODE, key, jcaIv, data), enc, (String) c[5]);
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				// The stream path must give the same bytes as encipher.
				SymmetricCipher.streamCipher((String) c[0], (String) c[1], (String) c[2], true, new KeyParameter(key), iv, new ByteArrayInputStream(data), out);
				assertArrayEquals(enc, out.toByteArray());
				// Decrypting with an ICBC-wrapped copy of the same key works while the environment
				// flag is off.
				assertArrayEquals(data, cipher.decipher(icbcKey((String) c[0], "dek", key), enc));
			}
		}
		byte[] key = random(16);
		byte[] data = random(21);
		assertArrayEquals(jca("SM4/CBC/PKCS5Padding", Cipher.ENCRYPT_MODE, key, new byte[16], data),
				com.icbc.hsm.software.apiLib.Cipher.getInstance("SM4").encipher(ClearKeyParameter.getInstance("SM4", false, key), data));
		// a stream whose available() is 0 before its end, as a piped or network stream's can be
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The 21 bytes arrive as 5 and then 16 bytes from two streams.
		SymmetricCipher.streamCipher("SM4", "CBC", "PKCS5PADDING", true, new KeyParameter(key), null,
				new SequenceInputStream(new ByteArrayInputStream(data, 0, 5), new ByteArrayInputStream(data, 5, 16)), out);
		assertArrayEquals(jca("SM4/CBC/PKCS5Padding", Cipher.ENCRYPT_MODE, key, new byte[16], data), out.toByteArray());
		com.icbc.hsm.software.apiLib.Cipher x923 = com.icbc.hsm.software.apiLib.Cipher.getInstance("AES", "ECB", "X9.23");
		// X9.23 is only checked as a round trip, since there is no JCA case to compare with.
		assertArrayEquals(data, x923.decipher(ClearKeyParameter.getInstance("AES", false, key),
				x923.encipher(ClearKeyParameter.getInstance("AES", false, key), data)));

		ClearKeyParameter sm4 = ClearKeyParameter.getInstance("SM4", false, key);
		// 21 bytes are not a whole number of blocks, and NoPadding gives a DataLengthException.
		assertThrows(DataLengthException.class, () -> com.icbc.hsm.software.apiLib.Cipher.getInstance("SM4", "ECB", "NOPADDING").encipher(sm4, data));
		// An 8-byte IV does not fit SM4's 16-byte block and is refused.
		assertThrows(ParmErrorException.class, () -> com.icbc.hsm.software.apiLib.Cipher.getInstance("SM4", "CBC", "NOPADDING", new byte[8]).encipher(sm4, key));
		// RC4 is not a supported algorithm.
		assertThrows(ParmErrorException.class, () -> com.icbc.hsm.software.apiLib.Cipher.getInstance("RC4", "ECB", "NOPADDING").encipher(sm4, key));
	}

	@Test
	void icbcKeyUsageIsCheckedOnlyInIcbcEnvironment() throws Exception {
		byte[] key = random(16);
		com.icbc.hsm.software.apiLib.Cipher cipher = com.icbc.hsm.software.apiLib.Cipher.getInstance("SM4", "ECB", "NOPADDING");
		byte[] expected = jca("SM4/ECB/NoPadding", Cipher.ENCRYPT_MODE, key, null, key);
		// With the flag off, a mak key may encrypt data.
		assertArrayEquals(expected, cipher.encipher(icbcKey("SM4", "mak", key), key));
		// a key held under an ordinary pass phrase, not the key's own digest
		assertArrayEquals(expected, cipher.encipher(IcbcSymmetricKeyParameter.getInstance("SM4", "mak", null, "pass".getBytes(), key), key));
		System.setProperty(IcbcEnvironment.PROPERTY, "true");
		// With the flag on, a dek key still encrypts.
		assertArrayEquals(expected, cipher.encipher(icbcKey("SM4", "dek", key), key));
		// With the flag on, a mak key is refused for encryption.
		assertThrows(ParmErrorException.class, () -> cipher.encipher(icbcKey("SM4", "mak", key), key));
		// With the flag on, an AES key is refused by an SM4 cipher.
		assertThrows(ParmErrorException.class, () -> cipher.encipher(icbcKey("AES", "dek", key), key));
	}

	@Test
	void sealAndUnsealWithRsaAndSm2() throws Exception {
		byte[] data = random(40);
		com.icbc.hsm.software.apiLib.Cipher cipher = com.icbc.hsm.software.apiLib.Cipher.getInstance("AES", "CBC", "PKCS5PADDING");
		// Sealing makes a random content key, encrypts the data with it and wraps the key with the
		// RSA public key.
		com.icbc.hsm.software.apiLib.Cipher.SealedPackage p = cipher.seal(TestKeys.rsa(false), data, null);
		// The parameter string joins the key-wrapping padding and the data transformation with a
		// semicolon.
		assertEquals("PKCS1PADDING;AES/CBC/PKCS5PADDING", p.getCipherParameters());
		Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		rsa.init(Cipher.DECRYPT_MODE, TestKeys.RSA.getPrivate());
		byte[] key = rsa.doFinal(p.getEncryptedKey());
		// The sealed data uses the zero IV, since no IV was given.
		assertArrayEquals(data, jca("AES/CBC/PKCS5Padding", Cipher.DECRYPT_MODE, key, new byte[16], p.getEncryptedData()));
		assertArrayEquals(data, cipher.unseal(TestKeys.rsa(true), p.getEncryptedKey(), p.getEncryptedData(), "PKCS1PADDING"));

		System.setProperty(IcbcEnvironment.PROPERTY, "true");
		cipher = com.icbc.hsm.software.apiLib.Cipher.getInstance("SM4", "ECB", "PKCS5PADDING");
		// With the flag on, sealing to an SM2 public key wraps the content key as the library's
		// DER SM2 ciphertext.
		p = cipher.seal(TestKeys.sm2(false), data, null);
		key = TestKeys.sm2Decrypt(p.getEncryptedKey());
		assertArrayEquals(data, jca("SM4/ECB/PKCS5Padding", Cipher.DECRYPT_MODE, key, null, p.getEncryptedData()));
		assertArrayEquals(data, cipher.unseal(TestKeys.sm2(true), p.getEncryptedKey(), p.getEncryptedData(), "SM2"));
	}

	@Test
	void encipherHashPackageRoundTrip() throws Exception {
		byte[] key = random(16);
		ClearKeyParameter sm4 = ClearKeyParameter.getInstance("SM4", false, key);
		com.icbc.hsm.software.apiLib.Cipher cipher = com.icbc.hsm.software.apiLib.Cipher.getInstance("SM4", "CBC", "PKCS5PADDING");
		for (byte[] data : new byte[][] { random(5), random(70) }) {
			String pkg = cipher.encipherHash(sm4, data);
			// The package is URL-safe Base64 of a JSON text that holds ver, kid, iv and encData.
			String json = new String(UrlBase64.decode(pkg), "UTF-8");
			assertEquals("E0", field(json, "ver"));
			// kid is the SM4-ECB encryption of one zero block under the key, so it identifies the
			// key without showing it.
			assertEquals(Hex.toHexString(jca("SM4/ECB/NoPadding", Cipher.ENCRYPT_MODE, key, null, new byte[16])),
					Hex.toHexString(UrlBase64.decode(field(json, "kid"))));
			assertArrayEquals(data, jca("SM4/CBC/PKCS5Padding", Cipher.DECRYPT_MODE, key, UrlBase64.decode(field(json, "iv")),
					UrlBase64.decode(field(json, "encData"))));
			assertArrayEquals(data, com.icbc.hsm.software.apiLib.Cipher.getInstance("SM4", "CBC", "PKCS5PADDING").decipherHash(sm4, pkg));
			// Swaps in a correctly encrypted but different payload under the same key and IV; it
			// still decrypts, so the refusal shows that decipherHash checks more than the padding.
			String forged = UrlBase64.toBase64String(json.replace(field(json, "encData"),
					UrlBase64.toBase64String(jca("SM4/CBC/PKCS5Padding", Cipher.ENCRYPT_MODE, key, UrlBase64.decode(field(json, "iv")), random(8))))
					.getBytes("UTF-8"));
			assertThrows(ParmErrorException.class, () -> cipher.decipherHash(sm4, forged));
		}
		// the random IV stays with the package: a later plain call still uses the zero IV
		assertNull(cipher.getIV());
		// A plain call afterwards still uses the zero IV.
		assertArrayEquals(jca("SM4/CBC/PKCS5Padding", Cipher.ENCRYPT_MODE, key, new byte[16], key), cipher.encipher(sm4, key));
		// A null package is refused with ParmErrorException.
		assertThrows(ParmErrorException.class, () -> cipher.decipherHash(sm4, null));
	}

	@Test
	void sealHashPackageRoundTripBothEnvironments() throws Exception {
		// The key identifier is the hex of the uncompressed SM2 public point, and sealHash gets
		// only this string to wrap the content key.
		String kid = Hex.toHexString(TestKeys.sm2Point());
		byte[] d = TestKeys.sm2(true).getEncoded();
		// The same SM2 key as a clear key and as an ICBC key with usage decrypt and the SM3 digest
		// of its own bytes.
		HsmKeyParameter[] privateKeys = { TestKeys.sm2(true),
				IcbcAsymmetricKeyParameter.getInstance("SM2", "decrypt", true, null, MessageDigest.digest("SM3", d), d) };
		// Each package must open with both key forms, with the environment flag off and on.
		for (String on : new String[] { "false", "true" }) {
			System.setProperty(IcbcEnvironment.PROPERTY, on);
			for (HsmKeyParameter privateKey : privateKeys) {
				byte[] data = random(33);
				com.icbc.hsm.software.apiLib.Cipher cipher = com.icbc.hsm.software.apiLib.Cipher.getInstance("DESede", "CBC", "PKCS5PADDING");
				String pkg = cipher.sealHash(kid, data);
				String json = new String(UrlBase64.decode(pkg), "UTF-8");
				// CEK is itself URL-safe Base64 of a JSON text whose encKey field holds the
				// wrapped content key.
				String envelope = new String(UrlBase64.decode(field(json, "CEK")), "UTF-8");
				// encKey is an SM2 DER ciphertext that TestKeys can open with the private key.
				byte[] key = TestKeys.sm2Decrypt(UrlBase64.decode(field(envelope, "encKey")));
				assertArrayEquals(data, jca("DESede/CBC/PKCS5Padding", Cipher.DECRYPT_MODE, key,
						UrlBase64.decode(field(json, "iv")), UrlBase64.decode(field(json, "encData"))));
				assertArrayEquals(data, cipher.unSealHash(privateKey, pkg));
			}
		}
		// SM2 is not a symmetric algorithm, so sealHash refuses it.
		assertThrows(ParmErrorException.class, () -> com.icbc.hsm.software.apiLib.Cipher.getInstance("SM2").sealHash(kid, new byte[1]));
	}
}
