/*
 * Tests the software PIN and password services (EbankPass, CTPfeature, Pinblock4Passbook and
 * Pinblock) by rebuilding each expected block or string with standard JCA ciphers through
 * TestKeys.jca and comparing it with the service's output. The fixed keys SPK (16-byte SM4) and
 * TDES (24-byte triple DES), and the 16-byte VALUE used as IV or as data to derive a working key,
 * are shared by all tests. One test turns IcbcEnvironment.PROPERTY on, and it is cleared after
 * every test.
 */
package com.icbc.hsm.software.apiLib.internal;

import static com.icbc.hsm.software.TestKeys.jca;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icbc.bcprov.org.bouncycastle.crypto.engines.SM2Engine;
import com.icbc.bcprov.org.bouncycastle.util.Arrays;
import com.icbc.hsm.software.TestKeys;
import com.icbc.hsm.software.apiLib.Pinblock;
import com.icbc.hsm.software.basic.MessageDigest;
import com.icbc.hsm.software.config.IcbcEnvironment;
import com.icbc.hsm.software.exception.ParmErrorException;
import com.icbc.hsm.software.parms.ClearKeyParameter;
import com.icbc.hsm.software.parms.icbc.IcbcAsymmetricKeyParameter;
import com.icbc.hsm.software.parms.icbc.IcbcSymmetricKeyParameter;
import com.icbc.hsm.utils.Util;
import com.icbc.hsm.utils.encoders.Base64;
import com.icbc.hsm.utils.encoders.Hex;

import java.util.HashMap;

import javax.crypto.Cipher;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class PinServicesTest {
	static final byte[] SPK = Hex.decode("00112233445566778899aabbccddeeff");
	/**
	 * Sixteen ASCII bytes, so it serves as an SM4 CBC IV and as one SM4 block.
	 */
	static final byte[] VALUE = "user000000000042".getBytes();
	static final byte[] TDES = Hex.decode("0123456789abcdeffedcba987654321089abcdef01234567");

	/**
	 * Passes the SM3 digest of the key along with the key itself.
	 */
	static IcbcSymmetricKeyParameter icbc(String alg, String usage, byte[] key) throws Exception {
		return IcbcSymmetricKeyParameter.getInstance(alg, usage, null, MessageDigest.digest("SM3", key), key);
	}

	/**
	 * No padding, so data must be a whole number of cipher blocks: 8 bytes for DESede, 16 for SM4.
	 */
	static byte[] ecb(String alg, int mode, byte[] key, byte[] data) throws Exception {
		return jca(alg + "/ECB/NoPadding", mode, key, null, data);
	}

	@AfterEach
	void environmentOff() {
		System.clearProperty(IcbcEnvironment.PROPERTY);
	}

	@Test
	void ebankPasswordStorageAndTransport() throws Exception {
		byte[] stor = Hex.decode("ffeeddccbbaa99887766554433221100");
		EbankPass pass = EbankPass.getInstance("SM3");
		for (String pwd : new String[] { "abc123", "a1234567890" }) {
			// Stored plaintext: four-digit length, SM3 of password plus the 16-character id, then
			// twelve ASCII chars; for "abc123" that is 4 + 32 + 12 = 48 bytes, three SM4 blocks,
			// which is why CBC with a zero IV and no padding fits.
			byte[] plain = Arrays.concatenate(String.format("%04d", pwd.length()).getBytes(),
					MessageDigest.digest("SM3", (pwd + "ID00000000000001").getBytes()), "0C0C0C0C0C0C".getBytes());
			String expected = Base64.toBase64String(jca("SM4/CBC/NoPadding", Cipher.ENCRYPT_MODE, stor, new byte[16], plain));
			assertEquals(expected, pass.storByPass(icbc("SM4", "pik", stor), pwd, "ID00000000000001"));
			// storPwd gets the password already encrypted under SPK (CBC/PKCS5, the random string
			// as IV) and must reach the same stored value as storByPass from the clear password.
			String encPass = Base64.toBase64String(jca("SM4/CBC/PKCS5Padding", Cipher.ENCRYPT_MODE, SPK, "RANDOM0000000001".getBytes(), pwd.getBytes()));
			assertEquals(expected, pass.storPwd(ClearKeyParameter.getInstance("SM4", false, SPK), icbc("SM4", "pik", stor), encPass,
					"RANDOM0000000001", "ID00000000000001"));

			assertEquals(Base64.toBase64String(jca("SM4/CBC/PKCS5Padding", Cipher.ENCRYPT_MODE, SPK, VALUE, pwd.getBytes())),
					pass.encipherPwd(icbc("SM4", "pik", SPK), pwd, VALUE));
			byte[] point = TestKeys.sm2Point();
			// Under an SM2 public key the result splits on '#': [0] "SM2", [2] an SM2-encrypted
			// session key, [3] the password ciphertext and [4] its IV, the last three in Base64.
			String[] env = pass.encipherPwd(IcbcAsymmetricKeyParameter.getInstance("SM2", "encrypt", false, null, MessageDigest.digest("SM3", point), point),
					pwd, VALUE).split("#");
			assertEquals("SM2", env[0]);
			byte[] session = TestKeys.sm2Decrypt(Base64.decode(env[2]));
			assertEquals(pwd, new String(jca("SM4/CBC/PKCS5Padding", Cipher.DECRYPT_MODE, session, Base64.decode(env[4]), Base64.decode(env[3]))));
		}
		// An id of five characters is refused.
		assertThrows(ParmErrorException.class, () -> pass.storByPass(icbc("SM4", "pik", stor), "x", "short"));
		System.setProperty(IcbcEnvironment.PROPERTY, "true");
		// With the property on, the result still has 64 characters, and a key whose usage is "dek"
		// instead of "pik" is refused.
		assertEquals(64, pass.storByPass(icbc("SM4", "pik", stor), "abc123", "ID00000000000001").length());
		assertThrows(ParmErrorException.class, () -> pass.storByPass(icbc("SM4", "dek", stor), "abc123", "ID00000000000001"));
	}

	@Test
	void ctpKeyExchangeAndPinTranslation() throws Exception {
		CTPfeature ctp = new CTPfeature();
		IcbcSymmetricKeyParameter spk = icbc("SM4", "kek", SPK);
		// The working key is SPK encrypting VALUE; blocks built under it must be read by the
		// service given only spk and VALUE, so the service derives the same key.
		byte[] sk = ecb("SM4", Cipher.ENCRYPT_MODE, SPK, VALUE);
		HashMap<String, String> map = ctp.exchangeKey(TestKeys.sm2(false), spk, VALUE);
		SM2Engine sm2 = new SM2Engine(SM2Engine.Mode.C1C2C3);
		sm2.init(false, TestKeys.SM2_PRIVATE);
		// ZMKbySM2 comes without the leading 0x04 byte of the C1C2C3 ciphertext, so the test
		// prepends it before SM2 decryption.
		byte[] zmkBySm2 = Arrays.prepend(Hex.decode(map.get("ZMKbySM2")), (byte) 4);
		byte[] zmk = sm2.processBlock(zmkBySm2, 0, zmkBySm2.length);
		assertEquals(Hex.toHexString(ecb("SM4", Cipher.ENCRYPT_MODE, zmk, sk)), map.get("WKbyZMK"));
		// The ZMK check value encrypts sixteen ASCII '0' characters; the working-key check value
		// encrypts sixteen zero bytes.
		assertEquals(Hex.toHexString(ecb("SM4", Cipher.ENCRYPT_MODE, zmk, "0000000000000000".getBytes())), map.get("DualZMKvalid"));
		assertEquals(Hex.toHexString(ecb("SM4", Cipher.ENCRYPT_MODE, sk, new byte[16])), map.get("NonDualWKvalid"));

		for (String pin : new String[] { "123456", "9876543210" }) {
			// A CTP block is the PIN's ASCII digits padded with zero bytes to 16 and SM4-encrypted
			// under the working key; getLength must recover the digit count.
			byte[] block = ecb("SM4", Cipher.ENCRYPT_MODE, sk, Arrays.copyOf(pin.getBytes(), 16));
			assertEquals(pin.length(), ctp.getLength(spk, VALUE, block));
			String isoBlock = Hex.toHexString(ecb("DESede", Cipher.DECRYPT_MODE, TDES,
					Hex.decode(ctp.pinTranslate(spk, VALUE, icbc("DESede", "pik", TDES), pin.length(), block, "2"))));
			// Format "2" gives '2', a length nibble, the digits and F fill to 16 hex; "123456"
			// gives 26123456FFFFFFFF under TDES.
			assertEquals(("2" + Integer.toHexString(pin.length()) + pin + "F".repeat(16)).substring(0, 16).toUpperCase(), isoBlock.toUpperCase());

			String ctb = ctp.pinTranslateCTB(spk, VALUE, icbc("DESede", "pik", TDES), pin.length(), block);
			// The CTB form is a two-digit length then Base64 of a DESede block starting with the
			// PIN and ':'; pinTranslateCTB2 must turn it back into the original CTP block.
			assertEquals(String.format("%02d", pin.length()), ctb.substring(0, 2));
			assertTrue(new String(ecb("DESede", Cipher.DECRYPT_MODE, TDES, Base64.decode(ctb.substring(2)))).startsWith(pin + ":"));
			assertEquals(Hex.toHexString(block), ctp.pinTranslateCTB2(spk, VALUE, icbc("DESede", "pik", TDES), "1", ctb));
			// The same PIN padded with ASCII '0' instead of zero bytes counts as equal; a block of
			// sixteen '1' characters does not.
			byte[] other = ecb("SM4", Cipher.ENCRYPT_MODE, sk, (pin + "0000000000").substring(0, 16).getBytes());
			assertTrue(ctp.checkEncryptedPin(spk, VALUE, pin.length(), block, other));
			assertFalse(ctp.checkEncryptedPin(spk, VALUE, pin.length(), block, ecb("SM4", Cipher.ENCRYPT_MODE, sk, "1111111111111111".getBytes())));
		}
		// A non-digit in the decrypted PIN makes getLength return -1.
		assertEquals(-1, ctp.getLength(spk, VALUE, ecb("SM4", Cipher.ENCRYPT_MODE, sk, Arrays.copyOf("12a4".getBytes(), 16))));
		assertThrows(Exception.class, () -> ctp.pinTranslateCTB(spk, VALUE, icbc("DESede", "pik", TDES), 16, new byte[16]));
	}

	@Test
	void pinBlocksAndPassbookTranslation() throws Exception {
		// The reversed TDES bytes give a second, different 24-byte key.
		byte[] oldKey = Arrays.reverse(TDES);
		for (String pin : new String[] { "1234", "987654321098" }) {
			String panSeq = "6222020200112233445566778";
			// ISO format 0 field: '0', upper-case length nibble, PIN, F fill; "1234" gives
			// 041234FFFFFFFFFF, XORed with "0000" and PAN digits 12 to 23 of the 25-digit panSeq.
			String field = ("0" + Integer.toHexString(pin.length()).toUpperCase() + pin + "FFFFFFFFFFFF").substring(0, 16);
			byte[] iso0 = Util.Xor(Hex.decode(field), Hex.decode("0000" + panSeq.substring(12, 24)));
			// The passbook input: two-hex-digit length, PIN, F fill, XORed with "00" plus the
			// first 14 digits and with "00" plus the last 11 digits plus "FFF"; translatePin must
			// turn it into ISO-0 under TDES.
			byte[] format4 = Util.Xor(Util.Xor(Hex.decode((String.format("%02x", pin.length()) + pin + "FFFFFFFFFFFF").substring(0, 16)),
					Hex.decode("00" + panSeq.substring(0, 14))), Hex.decode("00" + panSeq.substring(14) + "FFF"));
			String inBlock = Hex.toHexString(ecb("DESede", Cipher.ENCRYPT_MODE, oldKey, format4));
			assertEquals(Hex.toHexString(ecb("DESede", Cipher.ENCRYPT_MODE, TDES, iso0)), Pinblock4Passbook.translatePin(
					ClearKeyParameter.getInstance("DESede", false, oldKey), ClearKeyParameter.getInstance("DESede", false, TDES), inBlock, panSeq));

			// With SM4 the same layout widens to 32 hex, and the PAN digits are preceded by 20
			// zeros.
			String sm4Field = ("0" + Integer.toHexString(pin.length()) + pin + "F".repeat(32)).substring(0, 32);
			byte[] sm4Iso0 = Util.Xor(Hex.decode(sm4Field), Hex.decode("0".repeat(20) + panSeq.substring(12, 24)));
			assertEquals(Hex.toHexString(ecb("SM4", Cipher.ENCRYPT_MODE, SPK, sm4Iso0)),
					Pinblock.getInstance().encipherPin(ClearKeyParameter.getInstance("SM4", false, SPK), pin, panSeq.substring(12, 24)));
			// The "ICBC" instance with format "1" gives '1', the length nibble, the PIN and then
			// only decimal digits, so the fill is matched loosely.
			String iso1 = Hex.toHexString(ecb("DESede", Cipher.DECRYPT_MODE, TDES,
					Hex.decode(Pinblock.getInstance("ICBC").encipherPin(ClearKeyParameter.getInstance("DESede", false, TDES), pin, "1"))));
			assertTrue(iso1.matches("1" + Integer.toHexString(pin.length()) + pin + "\\d*"), iso1);
		}
		ClearKeyParameter key = ClearKeyParameter.getInstance("DESede", false, TDES);
		// An 8-digit panSeq, format "7" and a two-digit PIN are each refused with
		// ParmErrorException.
		assertThrows(ParmErrorException.class, () -> Pinblock4Passbook.translatePin(key, key, "0011223344556677", "62220202"));
		assertThrows(ParmErrorException.class, () -> Pinblock.getInstance("ICBC").encipherPin(key, "1234", "7"));
		assertThrows(ParmErrorException.class, () -> Pinblock.getInstance().encipherPin(key, "12", "123456789012"));
	}
}
