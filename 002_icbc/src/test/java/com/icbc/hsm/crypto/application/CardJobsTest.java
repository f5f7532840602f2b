/*
 * Checks card verification values, CSCs, chip cryptograms, one-time codes and phone keys through
 * Baghsm, HsmChipAPIs, Ebankfeature, Hsm4USBkey and the DES and RSA APIs, using the keys K1 to K3,
 * S1, the card number PAN and the helper ok from PinJobsTest. Most checks generate a value, verify
 * it, then change one input and expect either a different value or a failing code. Expected
 * cryptograms come from HsmStandIn.arqc, and the SMS and phone-key cases build the expected inputs
 * with the library's own DES and hash calls.
 */
package com.icbc.hsm.crypto.application;

import static com.icbc.hsm.crypto.application.PinJobsTest.K1;
import static com.icbc.hsm.crypto.application.PinJobsTest.K2;
import static com.icbc.hsm.crypto.application.PinJobsTest.K3;
import static com.icbc.hsm.crypto.application.PinJobsTest.PAN;
import static com.icbc.hsm.crypto.application.PinJobsTest.S1;
import static com.icbc.hsm.crypto.application.PinJobsTest.ok;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icbc.hsm.HsmTestSupport;
import com.icbc.hsm.crypto.api.Hsm4USBkey;
import com.icbc.hsm.crypto.api.HsmChipAPIs;
import com.icbc.hsm.crypto.api.HsmDESAPIs;
import com.icbc.hsm.crypto.api.HsmRSAAPIs;
import com.icbc.hsm.utils.encoders.GF;
import com.icbc.hsm.utils.encoders.Hex;
import com.icbc.stub.hsm.HsmStandIn;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The card, chip, verification-code and phone-key jobs (H27-H30, H44) against the HSM stand-in. */
class CardJobsTest {

	/**
	 * PAN15 is a 15-digit card number for the CSC calls, which give 9997 for PAN.
	 */
	private static final String SN = "1234567890123456", PAN15 = "622202020011223";
	private static final byte[] DATA = "transaction data".getBytes();
	private final Baghsm bag = new Baghsm();

	@BeforeAll
	static void start() {
		HsmTestSupport.start();
	}

	@Test
	void cvv() {
		// The CVV depends on the service code, 101 against 201, and verifying with another expiry
		// date, 2612 for 2512, gives 0099.
		String[] cvv = bag.IcbcCvvGenerate(K1, K2, "101", "2512", "0", PAN);
		assertEquals("3", ok(cvv));
		assertNotEquals(cvv[2], bag.IcbcCvvGenerate(K1, K2, "201", "2512", "0", PAN)[2]);
		assertEquals("0000", bag.IcbcCvvVerify(K1, K2, "101", "2512", cvv[2], PAN)[0]);
		assertEquals("0099", bag.IcbcCvvVerify(K1, K2, "101", "2612", cvv[2], PAN)[0]);
	}

	@Test
	void csc() {
		// A 5-character CSC that changes with the expiry date.
		String[] csc = bag.IcbcCscGenerate(K1, "2", "2512", "101", PAN15);
		assertEquals(5, ok(csc).length());
		assertNotEquals(csc[3], bag.IcbcCscGenerate(K1, "2", "2612", "101", PAN15)[3]);
		assertEquals("0000", bag.IcbcCscVerify(K1, "2", "2512", "101", PAN15, csc[3])[0]);
		assertEquals("0099", bag.IcbcCscVerify(K1, "2", "2612", "101", PAN15, csc[3])[0]);
		assertEquals("9997", bag.IcbcCscGenerate(K1, "2", "2512", "101", PAN)[0]);
	}

	@Test
	void chipCryptograms() {
		HsmChipAPIs chip = new HsmChipAPIs();
		// HsmStandIn.arqc computes the expected cryptogram for the key, SN, the "0001" argument
		// and the data; verifying it with "0002" in that place gives 0099.
		assertEquals("0000", chip.arqcVerify(K1, SN, "0001", HsmStandIn.arqc(K1, SN, "0001", DATA), DATA)[0]);
		assertEquals("0099", chip.arqcVerify(K1, SN, "0002", HsmStandIn.arqc(K1, SN, "0001", DATA), DATA)[0]);
		assertEquals("0000", chip.pboc30ArqcVerify(S1, SN, "0001", HsmStandIn.arqc(S1, SN, "0001", DATA), DATA)[0]);
		String arpc = ok(chip.arpcGen(K1, SN, "0001", "0011223344556677", "3030"));
		assertNotEquals(arpc, ok(chip.arpcGen(K1, SN, "0001", "0011223344556678", "3030")));
		assertEquals(16, ok(chip.pboc30ArpcGen(S1, SN, "0001", "0011223344556677", "3030")).length());
		// Script MACs are 8 hex digits, for both key kinds.
		assertEquals(8, ok(chip.scriptMacGen(K1, SN, "0001", DATA)).length());
		assertEquals(8, ok(chip.pboc30ScriptMacGen(S1, SN, "0001", DATA)).length());

		// Baghsm: an ARPC is the MAC of (response code XOR ARQC), which visaArqcVerify accepts as a cryptogram
		String arqc = "0011223344556677", visaArpc = ok(bag.visaArpcGen(K1, null, PAN, "01", arqc, "3030"));
		// The MAC input for the ARPC: "3030" padded with zeros to 16 hex digits, XORed with the
		// ARQC and turned into bytes, so 3030000000000000 XOR 0011223344556677 gives
		// 3021223344556677.
		byte[] arpcData = GF.X2CB(GF.XOR(2, GF.padStringAfter("3030", "0", 16), arqc));
		assertEquals("0000", bag.visaArqcVerify(K1, null, PAN, "01", visaArpc, arpcData)[0]);
		// The same cryptogram with "02" in place of "01" gives 1105.
		assertEquals("1105", bag.visaArqcVerify(K1, null, PAN, "02", visaArpc, arpcData)[0]);
		assertNotEquals(visaArpc, ok(bag.masterArpcGen(K1, null, PAN, "02", arqc, "3030")));
		assertEquals(16, ok(bag.nsiccsArpcGen(K1, null, PAN, "01", "1234", arqc, "3030")).length());
		// The cryptogram 12345678 does not match these inputs, so the code must not be 0000.
		assertNotEquals("0000", bag.masterArqcVerify(K1, null, PAN, "01", "0001", "12345678", arqc, DATA)[0]);
	}

	@Test
	void dynamicAndSmsCodes() {
		// A 6-digit code in element 1; element 2 goes back to dynamicVCodeVerify with it.
		String[] code = bag.dynamicVerifyCode(0, 6, "user data", K1);
		assertEquals(6, ok(code).length());
		assertNotEquals(code[1], bag.dynamicVerifyCode(0, 6, "other data", K1)[1]);
		assertEquals("0000", bag.dynamicVCodeVerify("6", code[2], code[1], 1, K1, null)[0]);
		assertEquals("1105", bag.dynamicVCodeVerify("6", code[2], "ABCDEF", 1, K1, null)[0]);
		// A length of 9 gives 9997.
		assertEquals("9997", bag.dynamicVerifyCode(0, 9, "user data", K1)[0]);

		// generateSMScode: IV and the phone number encrypted under the MAC key; verifySMScode
		// decrypts the data and encrypts it again under the second key with the code's IV
		Ebankfeature ebank = new Ebankfeature();
		String sms = ok(ebank.generateSMScode(K1, "13800138000"));
		// 48 hex digits: the 16-digit IV followed by 32 digits of the encrypted phone number.
		assertEquals(48, sms.length());
		// Only the part after the IV is compared, so a changed phone number must change the
		// encrypted part.
		assertNotEquals(sms.substring(16), ok(ebank.generateSMScode(K1, "13800138001")).substring(16));
		HsmDESAPIs des = new HsmDESAPIs();
		// The 11-digit phone number padded with zero characters to 16 bytes, two DES blocks.
		byte[] phone = "1380013800000000".getBytes();
		byte[] encrypted = Hex.decode(des.encipherDES(K1, phone, "1", "0", null)[2]);
		// smsCode is built in the form verifySMScode takes: the IV, then the phone number
		// encrypted under K2 with that IV; passing K3 as the second key must fail.
		String iv = "0102030405060708", smsCode = iv + des.encipherDES(K2, phone, "1", "0", iv)[2];
		assertTrue(ebank.verifySMScode(K1, K2, encrypted, smsCode));
		assertFalse(ebank.verifySMScode(K1, K3, encrypted, smsCode));
	}

	@Test
	void phoneMasterKey() {
		Ebankfeature ebank = new Ebankfeature();
		byte[] finger = "signature finger".getBytes();
		// The master key must depend on the 16-digit phone id; Hsm4USBkey with a 14-digit id gives
		// 9997.
		String mk = ok(ebank.generateMkey(K1, K2, "1234567890123456", finger));
		assertNotEquals(mk, ok(ebank.generateMkey(K1, K2, "1234567890123457", finger)));
		assertEquals("9997", new Hsm4USBkey().generateMasterkeyOfPhone(K1, K2, "12345678901234", finger)[0]);

		// the phone's public key arrives encrypted under the key derived from the phone id and finger
		byte[] hashInput = Arrays.copyOf(finger, finger.length + 5);
		System.arraycopy(Hex.decode("1234567890"), 0, hashInput, finger.length, 5);
		String umk = ok(new HsmDESAPIs().diversifyKey(K3, null, new HsmRSAAPIs().SHAx("2", hashInput)[1].substring(0, 48)));
		byte[] modulus = "public modulus".getBytes(), encrypted = Hex.decode(new HsmDESAPIs().encipherDES(umk, modulus, "1", "2", null)[2]);
		assertTrue(ebank.verifyPublicKey(K3, "1234567890", finger, encrypted, modulus));
		assertFalse(ebank.verifyPublicKey(K3, "1234567890", finger, encrypted, "other modulus".getBytes()));
		// A 9-digit id, with the same finger and data, must fail.
		assertFalse(ebank.verifyPublicKey(K3, "123456789", finger, encrypted, modulus));
	}
}
