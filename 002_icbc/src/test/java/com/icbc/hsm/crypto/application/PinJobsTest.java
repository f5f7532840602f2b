package com.icbc.hsm.crypto.application;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icbc.hsm.HsmTestSupport;
import com.icbc.hsm.crypto.api.EbankAPIs;
import com.icbc.hsm.crypto.api.Hsm3624offset;
import com.icbc.hsm.crypto.api.HsmDESAPIs;
import com.icbc.hsm.crypto.api.HsmSM4APIs;
import com.icbc.hsm.crypto.api.HsmSM4offset;
import com.icbc.hsm.utils.encoders.Base64;
import com.icbc.hsm.utils.encoders.Hex;

import java.security.MessageDigest;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The PIN and password jobs (H20-H26) through the classes callers use, against the HSM stand-in. */
class PinJobsTest {

	/**
	 * The 72-character tokens are used as DES keys and the 56-character ones as SM4 keys
	 * throughout; cutting two characters off K1 makes calls fail with 9997.
	 */
	static final String PAN = "6222020200112233", K1 = "A".repeat(72), K2 = "B".repeat(72), K3 = "C".repeat(72);
	static final String S1 = "D".repeat(56), S2 = "E".repeat(56), DT = "0123456789012345", VD = "1234567890123456";
	/**
	 * Zeroed IVs of the DES and SM4 block sizes; a 7-byte IV is refused with 9997.
	 */
	static final byte[] IV8 = new byte[8], IV16 = new byte[16];
	private final HsmDESAPIs des = new HsmDESAPIs();
	private final HsmSM4APIs sm4 = new HsmSM4APIs();
	private final FinancialService financial = new FinancialService();

	@BeforeAll
	static void start() {
		HsmTestSupport.start();
	}

	/** The normal-code result's field 1, after checking the code. */
	static String ok(String[] result) {
		// Fails on any code other than the normal one, so callers only get field 1 from successful
		// replies.
		assertEquals("0000", result[0]);
		return result[1];
	}

	private String desBlock(String key, String pin) {
		// The reference DES PIN block for PAN under the given key, which the routed operations are
		// compared against.
		return ok(des.encipherPin(key, PAN, pin));
	}

	@Test
	void pinEncryptDesSm4AndSoftware() throws Exception {
		String block = ok(financial.encipherPin("123456", PAN, K1));
		// FinancialService sends a 72-character key to DES and gives the same block as the direct
		// HsmDESAPIs call.
		assertEquals(desBlock(K1, "123456"), block);
		assertNotEquals(block, ok(financial.encipherPin("654321", PAN, K1)));
		assertEquals(32, ok(sm4.encipherPin(S1, PAN, "123456")).length());
		// The software form returns four '#'-separated fields: the algorithm name, a field not
		// checked here, a 32-character SM4 block and the 12-digit PAN field.
		String[] soft = ok(new ICBCfeature().encipherPin("123456", PAN)).split("#");
		assertEquals(4, soft.length);
		assertEquals("SM4", soft[0]);
		assertEquals(32, soft[2].length());
		// PAN 6222020200112233 without its last digit is 622202020011223, and the rightmost 12
		// digits of that give 202020011223.
		assertEquals("202020011223", soft[3]);
	}

	@Test
	void randomPin() {
		assertEquals(16, ok(financial.generateRandomPin(PAN, 6, K1)).length());
		// Two random PIN blocks from identical inputs differ, so the block is not derived from the
		// inputs alone.
		assertNotEquals(ok(new Baghsm().IcbcRanPinblock0(K1, PAN, 6)), ok(new Baghsm().IcbcRanPinblock0(K1, PAN, 6)));
		String[] pass = new Baghsm().randomPassGenerate(K1, K2, PAN);
		assertEquals(32, ok(pass).length());
		assertEquals(16, pass[2].length());
	}

	@Test
	void pinBlockTranslation() {
		String block = desBlock(K1, "123456"), sm4Block = ok(sm4.encipherPin(S1, PAN, "123456"));
		assertEquals(desBlock(K2, "123456"), ok(financial.reencipherPinBlock(K1, K2, block, PAN, PAN)));
		assertEquals(ok(sm4.encipherPin(S2, PAN, "123456")), ok(financial.reencipherPinBlock1(S1, S2, sm4Block, PAN, PAN, "0", "0")));
		// The key lengths choose the direction: K1 to S1 gives the block that SM4 encipherPin
		// made, and S1 to K1 gives back the DES block.
		assertEquals(sm4Block, ok(financial.reencipherPinBlock(K1, S1, block, PAN, PAN)));
		assertEquals(block, ok(financial.reencipherPinBlock(S1, K1, sm4Block, PAN, PAN)));
		assertEquals(16, ok(financial.reencipherPinBlock1(K1, K2, block, PAN, PAN, "0", "5")).length());
		assertEquals(desBlock(K2, "123456"), ok(new Baghsm().IcbcPtrIso0(K1, K2, block, PAN)));
		// With type "1", IcbcPtrIso012 gives a block that differs from the plain K2 block, which
		// IcbcPtrIso0 does return.
		assertNotEquals(desBlock(K2, "123456"), ok(new Baghsm().IcbcPtrIso012(K1, K2, "1", block, PAN)));
		String derived = ok(des.diversifyKey(K3, null, "1122334455667788"));
		String fromDerived = desBlock(derived, "123456");
		// The source block was made under the key diversified from K3 with the same data, so
		// translatePinblock012Z is given K3 and that data and translates the block to K2.
		assertEquals(desBlock(K2, "123456"), ok(des.translatePinblock012Z(K3, "1122334455667788", K2, "0", "0", fromDerived, PAN, PAN)));
		String[] envelope = ok(new ICBCfeature().IsopEnvlPTR(K1, block, PAN, null)).split("#");
		assertEquals(32, envelope[2].length());
		// the envelope's PIN block translates back, also for a 19-digit card (sent as its 12-digit PAN field)
		String pan19 = "6222020200112233445", block19 = ok(des.encipherPin(K1, pan19, "123456"));
		envelope = ok(new ICBCfeature().IsopEnvlPTR(K1, block19, pan19, null)).split("#");
		// Envelope field 1 is used as the source key, field 3 as both PANs and field 2 as the
		// block, and translating to K1 must give back the original block.
		assertEquals(block19, ok(sm4.translatePinblock(envelope[1], K1, envelope[3], envelope[3], envelope[2], "0", "0")));
		Map<String, String> cbst = new ICBCfeature().pinblockTransferCBST("4", S1, sm4Block, S2, null, PAN);
		assertEquals("0000", cbst.get("returnCode"));
		assertEquals(32, cbst.get("coperationPinblock").length());
		// type 3: a channel block whose PIN is not all digits is an error, not a success without a block
		String notDigits = ok(new DataProtecting().encipherECBNoPadding(S1, Hex.decode("0612AB56FFFFFFFFFFFFFFFFFFFFFFFF")));
		cbst = new ICBCfeature().pinblockTransferCBST("3", S1, notDigits, "0123456789ABCDEF", K1, PAN);
		assertEquals("9997", cbst.get("returnCode"));
		assertNull(cbst.get("coperationPinblock"));
	}

	@Test
	void ibm3624Offsets() {
		String block = desBlock(K1, "123456"), longBlock = desBlock(K1, "123456789012");
		Hsm3624offset ibm = new Hsm3624offset();
		String[] generated = ibm.generateOffset(K1, K2, DT, VD, "0", Hex.decode(block), PAN);
		// Field 1 is the offset length: 0006 for the six-digit PIN, and 0012 below for the
		// twelve-digit one.
		assertEquals("0006", ok(generated));
		assertEquals("0000", ibm.verifyOffset(K1, K2, DT, VD, "0", Hex.decode(block), generated[2], PAN)[0]);
		// A block for PIN 123457 fails verification with 0099.
		assertEquals("0099", ibm.verifyOffset(K1, K2, DT, VD, "0", Hex.decode(desBlock(K1, "123457")), generated[2], PAN)[0]);
		// offsets of ten digits and more: the length field is read as a decimal number
		generated = ibm.generateOffset(K1, K2, DT, VD, "0", Hex.decode(longBlock), PAN);
		assertEquals("0012", ok(generated));
		assertEquals("0000", ibm.verifyOffset(K1, K2, DT, VD, "0", Hex.decode(longBlock), generated[2], PAN)[0]);
		generated = new ICBCfeature().genOffset(K1, K2, Hex.decode(longBlock), PAN);
		assertEquals("0012", ok(generated));
		assertEquals("0000", new ICBCfeature().verOffset(K1, K2, Hex.decode(longBlock), PAN, generated[2])[0]);

		String sm4Block = ok(sm4.encipherPin(S1, PAN, "123456")), check = "00112233445566778899AABBCCDDEEFF";
		String[] sm4Offset = new HsmSM4offset().generateOffset(S1, S2, check, "0", Hex.decode(sm4Block), PAN);
		assertEquals("0034", ok(sm4Offset));
		assertEquals("0000", new HsmSM4offset().verifyOffset(S1, S2, check, "0", Hex.decode(sm4Block), sm4Offset[2], PAN)[0]);

		Baghsm bag = new Baghsm();
		String cardOffset = bag.IcbcCardOffsetGenerate(K1, K2, "1", block, PAN)[2];
		assertEquals("0000", bag.IcbcCardOffsetVerify(K1, K2, block, cardOffset, PAN)[0]);
		assertEquals("0099", bag.IcbcCardOffsetVerify(K1, K2, desBlock(K1, "123457"), cardOffset, PAN)[0]);
		// change card, keep the PIN: the new card's offset for the same PIN, in the new card's fields
		String newPan = "6222020200998877", newBlock = ok(des.encipherPin(K1, newPan, "123456"));
		// changeCardButPass gets no PIN block; from the old PAN and its offset it returns what
		// IcbcCardOffsetGenerate gives for the new PAN.
		String moved = ok(bag.changeCardButPass(K1, K2, newPan, PAN, cardOffset));
		assertEquals(bag.IcbcCardOffsetGenerate(K1, K2, "1", newBlock, newPan)[2], moved);
		assertEquals("0000", bag.IcbcCardOffsetVerify(K1, K2, newBlock, moved, newPan)[0]);
		String card = ok(FinancialService.icbcCardPassGenerate(K1, K2, "1", "web", PAN, "1234", Hex.decode(block)));
		assertTrue(FinancialService.icbcCardPassVerify(K1, K2, "1234", PAN, Hex.decode(block), card));
		assertFalse(FinancialService.icbcCardPassVerify(K1, K2, "1234", PAN, Hex.decode(desBlock(K1, "123457")), card));
		String[] pay = new Ebankfeature().generatePayPass(K1, K2, Hex.decode(block), PAN);
		// generatePayPass returns a 22-character field 1, and verifyPayPass is false for a block
		// holding another PIN.
		assertEquals(22, ok(pay).length());
		assertTrue(new Ebankfeature().verifyPayPass(K1, K2, Hex.decode(block), PAN, pay[1]));
		assertFalse(new Ebankfeature().verifyPayPass(K1, K2, Hex.decode(desBlock(K1, "123457")), PAN, pay[1]));
	}

	private String encrypted(String password) {
		// DES-encrypts the password under K1, takes field 2 as hex and re-encodes it as Base64,
		// the form that the ebank password calls take.
		return Base64.toBase64String(Hex.decode(des.encipherDES(K1, password.getBytes(), "1", "0", "0000000000000000")[2]));
	}

	@Test
	void ebankPasswords() throws Exception {
		EbankAPIs ebank = new EbankAPIs();
		String password = encrypted("secret12");
		// secret12 has 8 characters, so it passes the bounds 6 to 12 and fails the bounds 10 to 12
		// with 0099.
		assertEquals("0000", ebank.TDESpinValidate(K1, IV8, password, 6, 12, false, null)[0]);
		assertEquals("0099", ebank.TDESpinValidate(K1, IV8, password, 10, 12, false, null)[0]);

		String[] saved = financial.generateEbankPin(K1, password, IV8, "user01", S2);
		assertEquals(64, ok(saved).length());
		// generateEbankPin fills only field 1, with 64 characters; field 2 is null.
		assertNull(saved[2]);
		assertNotEquals(saved[1], financial.generateEbankPin(K1, encrypted("secret13"), IV8, "user01", S2)[1]);
		assertTrue(financial.verifyEbankPin(K1, password, IV8, "user01", S2, saved[1]));
		assertFalse(financial.verifyEbankPin(K1, encrypted("secret13"), IV8, "user01", S2, saved[1]));
		assertTrue(new ICBCfeature().verifyEbankPin(K1, S2, IV8, password, "user01", saved[1]));

		// without an ID, and the 3DES form
		String[] all = ebank.TDESpinGenerate(K1, S2, K2, IV8, password, null);
		// With no ID, field 2 (96 characters) verifies with a null ID and field 3 verifies with an
		// empty one.
		assertEquals(96, all[2].length());
		assertEquals("0000", ebank.TDESpinVerify(K1, S2, K2, IV8, password, null, all[2])[0]);
		assertEquals("0000", ebank.TDESpinVerify(K1, S2, K2, IV8, password, "", all[3])[0]);

		String sm4Password = Base64.toBase64String(Hex.decode(sm4.encipherSM4(S1, "secret1234567890".getBytes(), "1", "0", "0".repeat(32))[2]));
		// The SM4 password is 16 bytes, inside the bounds 6 to 16.
		assertEquals("0000", ebank.SM4pinValidate(S1, IV16, sm4Password, 6, 16, false, null)[0]);
		String[] sm4Saved = ebank.SM4pinGenerate(S1, S2, K2, IV16, sm4Password, "user01");
		assertEquals("0000", ebank.SM4pinVerify(S1, S2, K2, IV16, sm4Password, "user01", sm4Saved[1])[0]);

		String sd0 = ok(new Ebankfeature().IsoPToTdesSha1(K1, K2, Hex.decode(desBlock(K1, "123456")), PAN));
		// The result is 80 characters long and changes with the PIN in the block.
		assertEquals(80, sd0.length());
		assertNotEquals(sd0, ok(new Ebankfeature().IsoPToTdesSha1(K1, K2, Hex.decode(desBlock(K1, "123457")), PAN)));
	}

	@Test
	void overseasEbankPasswords() throws Exception {
		IcbcFeature4Fova fova = new IcbcFeature4Fova();
		byte[] secret = "zpk secret".getBytes();
		String[] random = fova.generateFovaEbankRandomPWD(K1, secret, "1");
		assertEquals(32, ok(random).length());
		assertTrue(random[2].matches("\\d{8}"));
		// Field 3 is the Base64 SHA-1 digest of the eight random digits in field 2, recomputed
		// here.
		assertEquals(Base64.toBase64String(MessageDigest.getInstance("SHA-1").digest(random[2].getBytes())), random[3]);

		String encPin = ok(fova.encryptFovaEbankPWD("random".getBytes(), K1, secret));
		String pin = ok(fova.generateFovaEbankPWD(encPin, K1, K2, "other random".getBytes(), secret));
		// The same encrypted PIN with another random input gives another password, so the random
		// data enters the result.
		assertNotEquals(pin, ok(fova.generateFovaEbankPWD(encPin, K1, K2, "third random".getBytes(), secret)));
		assertTrue(new ICBCfeature().verifyFovaEbankPWD(encPin, K1, K2, "other random".getBytes(), secret, pin));
		// Verifying with the wrong random input returns 1105 through Baghsm, while ICBCfeature
		// returns a boolean.
		assertEquals("1105", new Baghsm().verifyFovaEbankPWD(encPin, K1, K2, "third random".getBytes(), secret, pin)[0]);
		assertEquals(32, ok(fova.migrateFovaEbankPWD(encPin, K1, secret)).length());
	}

	@Test
	void ebankPasswordProtectAndMigrate() {
		ICBCfeature feature = new ICBCfeature();
		String protectedData = feature.protectEbankPWD(K1, new byte[40])[2];
		assertEquals(80, protectedData.length());
		// 80 input bytes come back as the 40-byte result twice; with zero input both halves equal
		// the protected 40 bytes.
		assertEquals(protectedData + protectedData, feature.migrateEbankPWD(K1, new byte[80])[2]);
		assertNotEquals(protectedData, feature.protectEbankPWD(K2, new byte[40])[2]);
		// Inputs of 41 bytes for protect and 50 bytes for migrate are refused with 9999.
		assertEquals("9999", feature.protectEbankPWD(K1, new byte[41])[0]);
		assertEquals("9999", feature.migrateEbankPWD(K1, new byte[50])[0]);
	}

	@Test
	void pinInputChecksSendNothing() {
		String block = desBlock(K1, "123456");
		// An 11-digit PAN and a 3-digit PIN are each refused with 9997.
		assertEquals("9997", financial.encipherPin("123456", "62220202001", K1)[0]);
		assertEquals("9997", financial.encipherPin("123", PAN, K1)[0]);
		// A random PIN length of 13 gives 9999, not 9997.
		assertEquals("9999", financial.generateRandomPin(PAN, 13, K1)[0]);
		// A block one character short, a non-hex first character, input format 3 to
		// translatePinblock05, output format 7 and a key two characters short each give 9997.
		assertEquals("9997", des.translatePinblock(K1, K2, PAN, PAN, block.substring(1), "0", "0")[0]);
		assertEquals("9997", des.translatePinblock(K1, K2, PAN, PAN, "G" + block.substring(1), "0", "0")[0]);
		assertEquals("9997", des.translatePinblock05(K1, K2, PAN, PAN, block, "3", "0")[0]);
		assertEquals("9997", des.translatePinblock(K1, K2, PAN, PAN, block, "0", "7")[0]);
		assertEquals("9997", des.translatePinblock(K1.substring(2), K2, PAN, PAN, block, "0", "0")[0]);
		// Diversification data of 14 characters rather than 16 is refused.
		assertEquals("9997", des.translatePinblock012Z(K3, "11223344556677", K2, "0", "0", block, PAN, PAN)[0]);
		// SM4 translation refuses a 16-character DES block.
		assertEquals("9997", sm4.translatePinblock(S1, S2, PAN, PAN, block, "0", "0")[0]);
		// IcbcPtrIso012 returns null for type 0 instead of a result array.
		assertNull(new Baghsm().IcbcPtrIso012(K1, K2, "0", block, PAN));
		assertEquals("9997", new Hsm3624offset().generateOffset(K1.substring(2), K2, DT, VD, "0", Hex.decode(block), PAN)[0]);
		assertEquals("9997", new Hsm3624offset().verifyOffset(K1, K2, DT, VD, "0", Hex.decode(block), "123", PAN)[0]);
		assertEquals("9997", new Hsm3624offset().generateOffset(K1, K2, DT, VD, "0", Hex.decode(block), "123")[0]);
		// Two extra characters in front of the block give 8996 from IcbcCardOffsetGenerate.
		assertEquals("8996", new Baghsm().IcbcCardOffsetGenerate(K1, K2, "1", "XY" + block, PAN)[0]);
		EbankAPIs ebank = new EbankAPIs();
		// A 7-byte IV for TDES and an 8-byte IV for SM4 are both refused.
		assertEquals("9997", ebank.TDESpinValidate(K1, new byte[7], encrypted("secret12"), 6, 12, false, null)[0]);
		assertEquals("9997", ebank.SM4pinGenerate(S1, S2, K2, IV8, encrypted("secret12"), null)[0]);
		// a saved SM4 form needs an SM4 PVK
		assertEquals("9997", ebank.TDESpinVerify(K1, null, K2, IV8, encrypted("secret12"), "user01", "A".repeat(64))[0]);
		assertEquals("9997", new ICBCfeature().pinblockTransferCBST("5", S1, block, S2, null, PAN).get("returnCode"));
	}
}
