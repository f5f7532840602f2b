/*
 * Checks the legacy AES and RSA helpers against the JDK's own Cipher and Signature classes, in
 * both directions, so that each result must match byte for byte or verify across implementations.
 * Fixed JDK key pairs come from TestKeys, and two small helpers run the JDK side of each
 * comparison. Failure cases check the null, false or status-string results the helpers give on bad
 * keys, missing files or unknown algorithms.
 */
package com.icbc.hsm.extend;

import static com.icbc.hsm.software.TestKeys.jca;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icbc.hsm.crypto.api.HsmRSAAPIs;
import com.icbc.hsm.software.TestKeys;
import com.icbc.hsm.utils.encoders.Base64;
import com.icbc.hsm.utils.encoders.Hex;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;

import javax.crypto.Cipher;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LegacyRsaAesTest {
	static final RSAPublicKey PUB = (RSAPublicKey) TestKeys.RSA.getPublic();
	static final RSAPrivateCrtKey PRIV = (RSAPrivateCrtKey) TestKeys.RSA.getPrivate();

	/**
	 * Picks the key from the mode: ENCRYPT_MODE uses the public key and any other mode the private
	 * one, so DECRYPT_MODE decrypts with PRIV.
	 */
	static byte[] jdkRsa(String transformation, int mode, byte[] data) throws Exception {
		Cipher c = Cipher.getInstance(transformation);
		c.init(mode, mode == Cipher.ENCRYPT_MODE ? PUB : PRIV);
		return c.doFinal(data);
	}

	static boolean jdkVerify(byte[] data, byte[] sig) throws Exception {
		java.security.Signature s = java.security.Signature.getInstance("SHA256withRSA");
		s.initVerify(PUB);
		s.update(data);
		return s.verify(sig);
	}

	@Test
	void aesUtilityAndFiles(@TempDir Path dir) throws Exception {
		IcbcAES256 aes = new IcbcAES256();
		byte[] key = Hex.decode("603deb1015ca71be2b73aef0857d77811f352c073b6108d72d9810a30914dff4");
		// One input shorter than a block and one of 5000 zero bytes that spans many blocks, so
		// both the padding and the chaining over blocks are covered.
		for (byte[] data : new byte[][] { "abc".getBytes(), new byte[5000] }) {
			// A 16-byte IV of zeros on the JCA side pins encryptCBC to a zero IV; any other IV
			// would change every block.
			byte[] cbc = jca("AES/CBC/PKCS5Padding", Cipher.ENCRYPT_MODE, key, new byte[16], data);
			assertArrayEquals(cbc, aes.encryptCBC(key, data));
			assertArrayEquals(data, aes.decryptCBC(key, cbc));
			byte[] ecb = jca("AES/ECB/PKCS5Padding", Cipher.ENCRYPT_MODE, key, null, data);
			assertArrayEquals(ecb, aes.encryptECB(key, data));
			assertArrayEquals(data, aes.decryptECB(key, ecb));

			Path plain = Files.write(dir.resolve("plain"), data);
			assertTrue(aes.encryptFile(key, plain.toString(), dir.resolve("enc").toString()));
			// The encrypted file equals the ECB ciphertext, not the CBC one, so the file helpers
			// use ECB.
			assertArrayEquals(ecb, Files.readAllBytes(dir.resolve("enc")));
			assertTrue(aes.decryptFile(key, dir.resolve("enc").toString(), dir.resolve("dec").toString()));
			assertArrayEquals(data, Files.readAllBytes(dir.resolve("dec")));
		}
		// a wrong key fails the padding check rather than giving garbage
		byte[] other = Hex.decode("000102030405060708090a0b0c0d0e0f101112131415161718191a1b1c1d1e1f");
		assertNull(aes.decryptECB(other, aes.encryptECB(key, "abc".getBytes())));
		assertFalse(aes.decryptFile(other, dir.resolve("enc").toString(), dir.resolve("dec").toString()));
		// A 5-byte key is no valid AES key length, and encryptCBC returns null instead of
		// throwing.
		assertNull(aes.encryptCBC(new byte[5], new byte[1]));
		// An input path that does not exist gives false, not an exception.
		assertFalse(aes.encryptFile(key, dir.resolve("missing").toString(), dir.resolve("x").toString()));
	}

	@Test
	void jcaRsaUtilities() throws Exception {
		IcbcRSA rsa = new IcbcRSA();
		// BigInteger.toByteArray gives signed big-endian bytes, which may carry a leading zero
		// byte, and IcbcRSA must accept that form for n, e and d.
		byte[] n = PUB.getModulus().toByteArray();
		byte[] e = PUB.getPublicExponent().toByteArray();
		byte[] d = PRIV.getPrivateExponent().toByteArray();
		for (byte[] data : new byte[][] { "abc".getBytes(), new byte[100] }) {
			assertArrayEquals(data, jdkRsa("RSA/ECB/PKCS1Padding", Cipher.DECRYPT_MODE, rsa.rsaEncipher(n, e, data)));
			assertArrayEquals(data, rsa.rsaDecipher(n, d, jdkRsa("RSA/ECB/PKCS1Padding", Cipher.ENCRYPT_MODE, data)));
			byte[] sig = rsa.rsaSign("SHA256withRSA", n, d, data);
			assertTrue(jdkVerify(data, sig));
			assertTrue(rsa.rsaVerify("SHA256withRSA", n, e, data, sig));
			// The same signature over a different one-byte message must fail.
			assertFalse(rsa.rsaVerify("SHA256withRSA", n, e, new byte[1], sig));
		}
		// An unknown signature algorithm name makes rsaSign return null.
		assertNull(rsa.rsaSign("NoSuchAlg", n, d, n));

		// rsaEncrypt takes the Base64 X.509 public key and returns a status, then the Base64
		// PKCS#1 ciphertext.
		String[] enc = JavaRSA.rsaEncrypt(Base64.toBase64String(PUB.getEncoded()), "hello".getBytes());
		assertEquals("0000", enc[0]);
		assertArrayEquals("hello".getBytes(), jdkRsa("RSA/ECB/PKCS1Padding", Cipher.DECRYPT_MODE, Base64.decode(enc[1])));
		String priv = Base64.toBase64String(PRIV.getEncoded());
		// From the expectations below, rsaDecrypt drops the first three plaintext bytes and
		// returns the rest as hex; these two prefixes give status 0000 and 0001.
		byte[] whole = Hex.decode("30327c00112233445566778899aabbccddeeff");
		byte[] part = Hex.decode("30317cabcdef");
		assertArrayEquals(new String[] { "0000", "00112233445566778899aabbccddeeff" },
				JavaRSA.rsaDecrypt(priv, Base64.toBase64String(jdkRsa("RSA/ECB/PKCS1Padding", Cipher.ENCRYPT_MODE, whole))));
		assertArrayEquals(new String[] { "0001", "abcdef" },
				JavaRSA.rsaDecrypt(priv, Base64.toBase64String(jdkRsa("RSA/ECB/PKCS1Padding", Cipher.ENCRYPT_MODE, part))));
		// Plaintext without such a prefix gives only the status 9997 and no data.
		assertArrayEquals(new String[] { "9997" },
				JavaRSA.rsaDecrypt(priv, Base64.toBase64String(jdkRsa("RSA/ECB/PKCS1Padding", Cipher.ENCRYPT_MODE, "hello".getBytes()))));
		// The modulus bytes are no encoded public key, so rsaEncrypt fails with 9999.
		assertArrayEquals(new String[] { "9999" }, JavaRSA.rsaEncrypt(Base64.toBase64String(n), n));
	}

	@Test
	void deprecatedSoftwareRsaOfHsmRsaApis() throws Exception {
		HsmRSAAPIs api = new HsmRSAAPIs();
		for (byte[] data : new byte[][] { "abc".getBytes(), new byte[60] }) {
			String oaep = "RSA/ECB/OAEPWithSHA-1AndMGF1Padding";
			// The software path of HsmRSAAPIs encrypts with OAEP over SHA-1 and MGF1 and takes
			// X.509 and PKCS#8 encoded keys, which is why the JDK side uses that transformation.
			assertArrayEquals(data, jdkRsa(oaep, Cipher.DECRYPT_MODE, api.rsaEncipher(PUB.getEncoded(), data)));
			assertArrayEquals(data, api.rsaDecipher(PRIV.getEncoded(), jdkRsa(oaep, Cipher.ENCRYPT_MODE, data)));
			byte[] sig = api.rsaSign("SHA256withRSA", PRIV.getEncoded(), data);
			assertTrue(jdkVerify(data, sig));
			assertTrue(api.rsaVerify("SHA256withRSA", PUB.getEncoded(), data, sig));
			// An all-zero signature of the right length must not verify.
			assertFalse(api.rsaVerify("SHA256withRSA", PUB.getEncoded(), data, new byte[sig.length]));
		}
		// Ten zero bytes are no parsable key, so rsaEncipher returns null.
		assertNull(api.rsaEncipher(new byte[10], new byte[1]));
	}
}
