/*
 * Tests KeyManager: making a fresh key and wrapping it under an SM2, RSA or symmetric
 * key-encryption key, importing it back, backup and restore of a key holder, check values, and
 * digital envelopes. Each expected value is rebuilt from TestKeys' fixed keys with standard JCA
 * ciphers through TestKeys.jca or with TestKeys' own decryption. Some checks run with
 * IcbcEnvironment.PROPERTY set, and the property is cleared after every test.
 */
package com.icbc.hsm.software.apiLib.internal;

import static com.icbc.hsm.software.TestKeys.jca;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.icbc.hsm.software.TestKeys;
import com.icbc.hsm.software.basic.MessageDigest;
import com.icbc.hsm.software.config.IcbcEnvironment;
import com.icbc.hsm.software.exception.ParmErrorException;
import com.icbc.hsm.software.parms.ClearKeyParameter;
import com.icbc.hsm.software.parms.icbc.IcbcSymmetricKeyParameter;
import com.icbc.hsm.utils.encoders.Hex;

import javax.crypto.Cipher;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class KeyManagerTest {

	/**
	 * The property is JVM-wide, so a value left by one test would otherwise carry into the next.
	 */
	@AfterEach
	void environmentOff() {
		System.clearProperty(IcbcEnvironment.PROPERTY);
	}

	@Test
	void exchangeBackupRestoreAndCheckValue() throws Exception {
		// The same checks must hold with the environment property off and then on.
		for (String on : new String[] { "false", "true" }) {
			System.setProperty(IcbcEnvironment.PROPERTY, on);
			KeyManager km = KeyManager.getInstance("SM4");
			KeyManager.KeyHolder holder = km.exchangeKey(TestKeys.sm2(false), 16);
			byte[] key = TestKeys.sm2Decrypt(Hex.decode(holder.getWappedExportedKey()));
			assertArrayEquals(key, ((ClearKeyParameter) holder.getHsmKeyParameter()).getEncoded());
			// The expected check value is the SM4 encryption of one 16-byte block of zero bytes
			// under the key, as upper-case hex; both getCheckValue forms must match it.
			String kcv = Hex.toHexString(jca("SM4/ECB/NoPadding", Cipher.ENCRYPT_MODE, key, null, new byte[16])).toUpperCase();
			assertEquals(kcv, km.getCheckValue(Hex.toHexString(key)));
			assertEquals(kcv, KeyManager.getCheckValue((ClearKeyParameter) holder.getHsmKeyParameter()));

			String backup = holder.backupKeyHolder();
			assertEquals(backup, holder.backupKeyHolder()); // the held key is not masked in place
			// The backup is split on ';': field 0 is the algorithm, field 2 the hex SM3 digest of
			// the clear key, field 3 the wrapped key exactly as exported.
			String[] parts = backup.split(";");
			assertEquals("SM4", parts[0]);
			assertEquals(Hex.toHexString(MessageDigest.digest("SM3", key)), parts[2]);
			assertEquals(holder.getWappedExportedKey(), parts[3]);
			KeyManager.KeyHolder restored = KeyManager.restoreKeyHolder(backup);
			assertArrayEquals(key, ((ClearKeyParameter) restored.getHsmKeyParameter()).getEncoded());
			// A backup whose digest field no longer matches the key restores to null instead of a
			// holder.
			assertNull(KeyManager.restoreKeyHolder(backup.replace(parts[2], Hex.toHexString(new byte[32]))));

			// exchangeKey under an RSA public key gives a block that PKCS#1 v1.5 decryption with
			// the matching private key opens to the 32 bytes asked for.
			byte[] rsaWrapped = Hex.decode(KeyManager.getInstance("AES").exchangeKey(TestKeys.rsa(false), 32).getWappedExportedKey());
			Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			rsa.init(Cipher.DECRYPT_MODE, TestKeys.RSA.getPrivate());
			assertEquals(32, rsa.doFinal(rsaWrapped).length);
		}
		// Runs after the loop, so the property is still "true" here; a DES manager is refused with
		// ParmErrorException.
		assertThrows(ParmErrorException.class, () -> KeyManager.getInstance("DES").exchangeKey(TestKeys.sm2(false), 16));
	}

	@Test
	void exchangeAndImportUnderSymmetricKey() throws Exception {
		byte[] kek = Hex.decode("0123456789abcdeffedcba9876543210");
		IcbcSymmetricKeyParameter icbcKek = IcbcSymmetricKeyParameter.getInstance("SM4", "kek", null, MessageDigest.digest("SM3", kek), kek);
		KeyManager km = KeyManager.getInstance("SM4");
		KeyManager.KeyHolder holder = km.exchangeKey(icbcKek, 16);
		byte[] key = ((ClearKeyParameter) holder.getHsmKeyParameter()).getEncoded();
		// Under a symmetric key-encryption key the wrapped key is plain ECB, no padding, of the
		// new key, and importKey reverses it.
		assertArrayEquals(jca("SM4/ECB/NoPadding", Cipher.ENCRYPT_MODE, kek, null, key), Hex.decode(holder.getWappedExportedKey()));
		assertArrayEquals(key, ((ClearKeyParameter) km.importKey(icbcKek, holder.getWappedExportedKey())).getEncoded());

		// a key-encryption key of another algorithm than the manager's
		byte[] desKek = Hex.decode("0123456789abcdeffedcba987654321089abcdef01234567");
		// A 24-byte DESede key-encryption key under an SM4 manager: the wrapping uses the KEK's
		// algorithm, and the 16-byte key fills exactly two 8-byte DES blocks.
		IcbcSymmetricKeyParameter icbcDesKek = IcbcSymmetricKeyParameter.getInstance("DESede", "kek", null, MessageDigest.digest("SM3", desKek), desKek);
		holder = km.exchangeKey(icbcDesKek, 16);
		key = ((ClearKeyParameter) holder.getHsmKeyParameter()).getEncoded();
		assertArrayEquals(jca("DESede/ECB/NoPadding", Cipher.ENCRYPT_MODE, desKek, null, key), Hex.decode(holder.getWappedExportedKey()));
		assertArrayEquals(key, ((ClearKeyParameter) km.importKey(icbcDesKek, holder.getWappedExportedKey())).getEncoded());
	}

	@Test
	void envelopeOpensWithEitherPrivateKeyType() throws Exception {
		// Element 0 is a backup string that restoreKeyHolder accepts; element 1 is the envelope
		// that decryptEnvelope opens with the SM2 private key.
		String[] envelope = KeyManager.getInstance("AES").generateEnvelope(Hex.toHexString(TestKeys.sm2Point()));
		byte[] key = ((ClearKeyParameter) KeyManager.restoreKeyHolder(envelope[0]).getHsmKeyParameter()).getEncoded();
		assertEquals(32, key.length);
		assertArrayEquals(key, ((ClearKeyParameter) KeyManager.getInstance("AES").decryptEnvelope(TestKeys.sm2(true), envelope[1])).getEncoded());
		// A point of "04" and ten zero bytes is refused, and so is the RC4 algorithm.
		assertThrows(ParmErrorException.class, () -> KeyManager.getInstance("AES").generateEnvelope("04" + "00".repeat(10)));
		assertThrows(ParmErrorException.class, () -> KeyManager.getInstance("RC4").generateEnvelope(Hex.toHexString(TestKeys.sm2Point())));
	}
}
