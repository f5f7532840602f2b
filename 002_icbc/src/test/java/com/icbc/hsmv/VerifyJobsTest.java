/*
 * Calls each verify job, V3 to V39, through the static Baghsm API, the factories and the service
 * classes, against the test server that VerifyFixture starts. After each call the test checks the
 * result's shape with a regular expression and uses sent to check the apiName and fields of the
 * last request the server received. The class is initialised once before all tests and quit after
 * them. The last two tests check how null JSON values in replies are read, and that bad input gets
 * code 8996 or 8995 with no request sent.
 */
package com.icbc.hsmv;

import static com.icbc.hsmv.VerifyFixture.sent;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icbc.hsm.utils.HSMConstants;
import com.icbc.hsm.utils.encoders.Base64;
import com.icbc.hsmv.crypto.application.Baghsm;
import com.icbc.hsmv.crypto.application.EpayPass;
import com.icbc.hsmv.crypto.application.IcbcCardPass;
import com.icbc.hsmv.crypto.application.InitVerifyService;
import com.icbc.hsmv.crypto.commands.HSMResult;
import com.icbc.hsmv.crypto.verifyService.Ebank.EbankPassword;
import com.icbc.hsmv.crypto.verifyService.Ebank.SM4TransferPinblock;
import com.icbc.hsmv.crypto.verifyService.Epay.EpayOffsetGenerateDomestic;
import com.icbc.hsmv.crypto.verifyService.Epay.EpayPassword;
import com.icbc.hsmv.crypto.verifyService.Epay.EpayTransferPinblock;
import com.icbc.hsmv.crypto.verifyService.chip.ChipCSC;
import com.icbc.hsmv.crypto.verifyService.chip.ChipDCI;
import com.icbc.hsmv.crypto.verifyService.chip.ChipFactory;
import com.icbc.hsmv.crypto.verifyService.chip.ChipMASTER;
import com.icbc.hsmv.crypto.verifyService.chip.ChipNSICCS;
import com.icbc.hsmv.crypto.verifyService.chip.ChipPBOC20;
import com.icbc.hsmv.crypto.verifyService.chip.ChipPBOC30;
import com.icbc.hsmv.crypto.verifyService.chip.ChipVISA;
import com.icbc.hsmv.crypto.verifyService.cvv.Cvv;
import com.icbc.hsmv.crypto.verifyService.cvv.CvvFactory;
import com.icbc.hsmv.crypto.verifyService.dataProtect.DataProtect3DES;
import com.icbc.hsmv.crypto.verifyService.dataProtect.DataProtectFactory;
import com.icbc.hsmv.crypto.verifyService.hce.HceFactory;
import com.icbc.hsmv.crypto.verifyService.hce.HceMASTER;
import com.icbc.hsmv.crypto.verifyService.hce.HcePBOC;
import com.icbc.hsmv.crypto.verifyService.hce.HceVISA;
import com.icbc.hsmv.crypto.verifyService.icbcFeature.Eid;
import com.icbc.hsmv.crypto.verifyService.icbcFeature.TellerToken;
import com.icbc.hsmv.crypto.verifyService.icbcFeature.UShield;
import com.icbc.hsmv.crypto.verifyService.offset.IBM3624offset;
import com.icbc.hsmv.crypto.verifyService.offset.ICBCsmoffset;
import com.icbc.hsmv.crypto.verifyService.offset.OffsetFactory;
import com.icbc.hsmv.crypto.verifyService.pay.ApplePay;
import com.icbc.hsmv.crypto.verifyService.pay.PayFactory;
import com.icbc.hsmv.crypto.verifyService.pay.SamsungPay;
import com.icbc.hsmv.crypto.verifyService.pinblock.CAFMpinblock;
import com.icbc.hsmv.crypto.verifyService.pinblock.ParsePinblock;
import com.icbc.hsmv.crypto.verifyService.pinblock.Pinblock;
import com.icbc.hsmv.crypto.verifyService.pinblock.PinblockEnvelope;
import com.icbc.hsmv.crypto.verifyService.pinblock.PinblockFactory;
import com.icbc.hsmv.json.api.DynamicVerifyBean;
import com.icbc.hsmv.json.api.IcbcCvvBean;
import com.icbc.hsmv.json.api.IcbcRanPinblock0Bean;

import java.util.Arrays;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Jobs V3-V39 through the classes a caller uses, against the verify stand-in. */
class VerifyJobsTest {

	/**
	 * ENV is an envelope string in the form "SM4#" + 56 hex + "#" + 32 hex + "#" + 12 hex, which
	 * v33 checks is accepted as an envelope.
	 */
	static final String PAN = "6222020200112233445", ACC = "1234567890123456789012345", ZONE = "00200",
			ZONE2 = "00300", PB = "0123456789ABCDEF", ARQC = "1122334455667788", ATC = "0001", ARC = "3030",
			DATA = "A1B2C3D4", H32 = "00112233445566778899AABBCCDDEEFF",
			ENV = "SM4#" + PB + PB + PB + "01234567#" + H32 + "#0123456789AB";
	/**
	 * Regular expressions for result shapes; GM is the 141-hex-digit offset, e.g. PB plus 125
	 * nines in v11.
	 */
	static final String D3 = "\\d{3}", D5 = "\\d{5}", D6 = "\\d{6}", X16 = "\\p{XDigit}{16}",
			X32 = "\\p{XDigit}{32}", X80 = "\\p{XDigit}{80}", GM = "\\p{XDigit}{141}";
	/**
	 * FACTOR holds PB's 16 bytes; BLOCK holds the first 8 characters' bytes, and B64 is the Base64
	 * form that requests carry for it.
	 */
	static final byte[] FACTOR = Arrays.copyOf(PB.getBytes(), 16), BLOCK = PB.substring(0, 8).getBytes();
	static final String B64 = Base64.toBase64String(BLOCK);

	@BeforeAll
	static void start() throws Exception {
		// Every test shares this one service initialisation, and each sent check reads the last
		// request it produced.
		VerifyFixture.init();
	}

	@AfterAll
	static void stop() {
		InitVerifyService.quit();
	}

	/**
	 * Asserts success ("0000") and that each following result element matches the form in the same
	 * position; it returns the array so a test can reuse values like a generated offset.
	 */
	private static String[] ok(String[] r, String... forms) {
		assertEquals("0000", r[0]);
		for (int i = 0; i < forms.length; i++) {
			is(r[i + 1], forms[i]);
		}
		return r;
	}

	private static String is(String value, String form) {
		// A null value fails here, with the value shown in the message.
		assertTrue(value != null && value.matches(form), value);
		return value;
	}

	/**
	 * "0008" is the failure return code; the reason code tells local refusals apart, 8996 for bad
	 * input and 8995 in the other cases these tests show.
	 */
	private static void failed(HSMResult r, String reason) {
		assertEquals("0008", r.getReturnCode());
		assertEquals(reason, r.getResonCode());
	}

	@Test
	void v3Csc() throws Exception {
		ok(Baghsm.IcbcCscGenerate("1", "2512", "101", PAN, ZONE, "F", "123"), D5, "\\d{4}", D3);
		sent("IcbcCsc.generate", "mode", "1", "dTime", "2512", "sercode", "101", "cardno", PAN, "zoneno", ZONE);
		ok(Baghsm.IcbcCscVerify("1", "2512", "101", PAN, ZONE, "F", "123", "12345"));
		sent("IcbcCsc.verify", "csc", "12345");
		Cvv csc = CvvFactory.getInstance("CSC10", null, "K00123", ZONE, "101", "2512", PAN);
		is(csc.generate()[2], D3);
		sent("IcbcCsc.generate", "mode", "1", "flag2", "123", "flag", HSMConstants.DOMESTIC_FLAG);
		assertTrue(CvvFactory.getInstance("CSC20", "456", "K00789", ZONE, "101", "2512", PAN).verify());
		sent("IcbcCsc.verify", "mode", "2", "flag2", "789", "csc", "456");
	}

	@Test
	void v4Cvv() throws Exception {
		String cvv = ok(Baghsm.IcbcCvvGenerate("CVK1", "101", "2512", PAN, ZONE, "F"), D3)[1];
		sent(IcbcCvvBean.GENERATE, "cvk", "CVK1", "sercode", "101", "dTime", "2512", "cardno", PAN);
		// A different card number must give a different value, so the value is not fixed for a
		// given key.
		assertNotEquals(cvv, Baghsm.IcbcCvvGenerate("CVK1", "101", "2512", ACC, ZONE, "F")[1]);
		ok(Baghsm.IcbcCvvVerify("CVK1", "101", "2512", PAN, ZONE, "F", cvv));
		sent(IcbcCvvBean.VERIFY, "cvv", cvv);
		Cvv visa = CvvFactory.getInstance("VISACVV", null, "CVK1", ZONE, "101", "2512", PAN);
		is(visa.generate()[0], D3);
		// verify checks the value set here, so it must be set first.
		visa.setCvvValue(cvv);
		assertTrue(visa.verify());
		sent(IcbcCvvBean.VERIFY, "cvv", cvv, "zoneno", ZONE);
	}

	@Test
	void v5CvvFromVoucherNumber() {
		// The nine-digit string is split into accno2 "12", dTime "2512" and sercode "101", as the
		// request below shows.
		Cvv cvv = CvvFactory.getInstance(null, "CVK1", ZONE, "122512101", PAN);
		is(cvv.generate()[0], D5);
		sent("IcbcCvvAccno.generate", "accno2", "12", "dTime", "2512", "sercode", "101", "cardno", PAN);
		assertTrue(cvv.verify());
		sent("IcbcCvvAccno.verify", "cvv", cvv.getCvvValue());
	}

	@Test
	void v6Sm4CvvIsRefusedLocally() {
		// The map object of the last request; assertSame at the end proves no new request went
		// out.
		Map<String, String> before = VerifyFixture.sent();
		Cvv cvv = CvvFactory.getInstance("ICBCSM4CVV", null, "CVK1", ZONE, "101", "2512", PAN);
		assertNull(cvv.generate()[0]);
		failed(cvv, "8995");
		assertFalse(cvv.verify());
		assertSame(before, VerifyFixture.sent());
		is(CvvFactory.getInstance(null, "CVK1", ZONE, "122512101", PAN).generate()[0], D5);
		// A refusal stays on this instance, since the success above was on a new one.
		failed(cvv, "8995"); // another instance's success leaves this result as it was
	}

	@Test
	void v7PinblockTranslation() throws Exception {
		ok(Baghsm.IcbcPtrIso0("ZPK1", PAN, PB, ZONE, "F"), X16);
		sent("IcbcPtrIso0", "zpk", "ZPK1", "cardno", PAN, "pinblock", PB, "zoneno", ZONE);
		ok(Baghsm.icbcPtrIso012("1", "622202", PAN, PB, ZONE2, "F", "2"), X16);
		sent("IcbcPtrIso012", "bin", "622202", "pinblock", PB, "zoneno2", ZONE2, "iso", "2");
	}

	@Test
	void v8RandomPinblock() throws Exception {
		ok(Baghsm.icbcRanPinblock0("1", PAN, 6, ZONE2, "F"), X16);
		sent("IcbcRanPinblock0", "cardno", PAN, "pinlength", "6", "zoneno2", ZONE2);
	}

	@Test
	void v9PinOffsets() throws Exception {
		String offset = ok(Baghsm.IcbcCardOffsetGenerate("PIK1", "PVK1", ZONE, ZONE2, PAN, PB, "F"), D6)[1];
		sent("IcbcCardOffset.generate", "pikform", "PIK1", "pvkform", "PVK1", "zoneno2", ZONE2, "pinblock", PB);
		ok(Baghsm.IcbcCardOffsetVerify("PIK1", "PVK1", ZONE, ZONE2, PAN, PB, "F", offset));
		sent("IcbcCardOffset.verify", "offset", offset);
		ok(Baghsm.IcbcOffsetGenerate("PIK1", "PVK1", ZONE, ZONE2, PAN, PB, "F", "0"), D6);
		sent("IcbcOffset.generate", "cardType", "0", "cardno", PAN);
		ok(Baghsm.IcbcOffsetVerify("PIK1", "PVK1", ZONE, ZONE2, PAN, PB, "F", offset, "0"));
		sent("IcbcOffset.verify", "offset", offset);
		ok(Baghsm.MainframeOffsetVerify("PIK1", "PVK1", ZONE, ZONE2, PAN, PB, "F", offset, "0"));
		sent("MainframeOffset.verify", "offset", offset);
	}

	@Test
	void v10PinblockFromOffset() throws Exception {
		ok(Baghsm.IcbcRePinblock("PIK1", "PVK1", PAN, ZONE, ZONE2, "123456", "F", "0"), X16);
		sent("IcbcRePinblock", "cardNo", PAN, "zoneNo2", ZONE2, "offset", "123456");
	}

	@Test
	void v11ChangeCardKeepingThePin() throws Exception {
		String newCard = "6222020200112233446";
		// The new card keeps the PIN, and a new six-digit offset comes back.
		ok(Baghsm.changeCardButPass("PIK1", "PVK1", PAN, newCard, ZONE, ZONE2, "123456", "F"), D6);
		sent("ChangeCardButPass", "cardno", PAN, "newCardNo", newCard, "offset", "123456");
		IBM3624offset ibm = (IBM3624offset) OffsetFactory.getInstance("123456", "PVK1", ZONE2, PAN);
		is(ibm.changeCardButNotPass(newCard), D6);
		sent("ChangeCardButPass.Internation", "cardno", PAN, "cardno2", newCard, "pvkFrom", "PVK1");
		// PB plus 125 nines is 141 hex digits, the GM offset form.
		ICBCsmoffset sm = (ICBCsmoffset) OffsetFactory.getInstance(PB + "9".repeat(125), PAN);
		// The returned offset is also held by the instance and read back with getNewSMOffset.
		assertEquals(is(sm.changeCardButNotPass(newCard), GM), sm.getNewSMOffset());
		sent("IcbcOffsetDomestic.ChangeCardButPassDomestic", "cardno2", newCard, "offset", PB + "9".repeat(125));
	}

	@Test
	void v12RandomPassword() throws Exception {
		ok(Baghsm.randomPassGenerate("PIK1", PAN, ZONE, "F"), X16, D6);
		sent("RandomPass.generate", "pikfrom", "PIK1", "cardNo", PAN, "zoneNo", ZONE);
	}

	@Test
	void v13DynamicCode() throws Exception {
		String[] r = ok(Baghsm.dynamicVerifyCode(1, 6, PAN), D6, X16);
		sent("DynamicVerify.generate", "type", "1", "passLen", "6", "cardNo", PAN);
		// The cipher (r[2]) comes before the clear code (r[1]) here, the reverse of the result
		// order.
		ok(Baghsm.dynamicVCodeVerify(PAN, r[2], r[1], 1, "KF1"));
		sent("DynamicVerify.verify", "passCipher", r[2], "passClear", r[1], "pikfrom", "KF1");
	}

	@Test
	void v14DataEncryption() throws Exception {
		ok(Baghsm.encDataX923("DEK1", ZONE, DATA, "F"), X16);
		sent("DataX923Bean.enc", "dekForm", "DEK1", "in", DATA, "zoneNo", ZONE);
		ok(Baghsm.decDataX923("DEK1", ZONE, DATA, "F"), X16);
		sent("DataX923Bean.dec", "in", DATA);
		ok(Baghsm.encDataPkcs5(DATA, "DEK1", ZONE, "F"), X16);
		sent("DataPkcs5Bean.enc", "in", DATA);
		ok(Baghsm.decDataPkcs5(DATA, "DEK1", ZONE, "F"), X16);
		sent("DataPkcs5Bean.dec", "in", DATA);
		ok(Baghsm.encipherECB("DEK1", ZONE, DATA, "F"), X16);
		sent("EncDataEcbNoP.generate", "in", DATA);
		ok(Baghsm.decipherECB("DEK1", ZONE, DATA, "F"), X16);
		sent("DecDataEcbNoP.generate", "in", DATA);
	}

	@Test
	void v15PseudonymDecrypt() {
		DataProtect3DES dp = (DataProtect3DES) DataProtectFactory.getInstance("3DES");
		is(dp.dataPkcs5Dec("ABC", ZONE, B64), X16);
		sent("DataPkcs5AciaBean.Acia.dec", "dekForm", "ABC", "zoneNo", ZONE, "in", B64);
	}

	@Test
	void v16ChipPboc20() throws Exception {
		ok(Baghsm.pbocArqcVerify("KF", ZONE, PAN, "01", ATC, ARQC, DATA, "F"));
		sent("pboc.ChipSafe.arqc", "pan", PAN, "panSeq", "01", "atc", ATC, "arqc", ARQC, "data", DATA);
		ok(Baghsm.pbocArpcGen("KF", ZONE, PAN, "01", ATC, ARQC, ARC, "F"), X16);
		sent("pboc.ChipSafe.arpc", "arc", ARC);
		ok(Baghsm.pbocMacGen("KF", ZONE, PAN, "01", ATC, ARQC, DATA, "F"), X16);
		sent("pboc.ChipSafe.scriptMac", "data", DATA);
		// The factory picks the chip class by type name, so the cast fails if the name maps
		// elsewhere.
		ChipPBOC20 chip = (ChipPBOC20) ChipFactory.getInstance("PBOC20", "KF", "01", PAN, ZONE);
		assertTrue(chip.VerifyArqc(ARQC, ATC, DATA));
		sent("pboc.ChipSafe.arqc", "keyForm", "KF", "zoneno", ZONE, "arqc", ARQC);
		is(chip.GenerateArpc(ATC, ARQC, ARC), X16);
		is(chip.GenerateScriptMac(ATC, DATA), X16);
		is(chip.GenerateMac2(ATC, DATA), X16);
		sent("pboc.ChipSafe.scriptMac2", "atc", ATC, "data", DATA);
	}

	@Test
	void v17ChipPboc30() {
		ChipPBOC30 chip = (ChipPBOC30) ChipFactory.getInstance("PBOC30", "KF", "01", PAN, ZONE);
		assertTrue(chip.verifyArqc(ARQC, ATC, DATA));
		sent("sm4pboc.ChipSafe.arqc", "pan", PAN, "arqc", ARQC);
		is(chip.generateArpc(ATC, ARQC, ARC), X16);
		sent("sm4pboc.ChipSafe.arpc", "arc", ARC);
		is(chip.generateScriptMac(ATC, DATA), X16);
		sent("sm4pboc.ChipSafe.scriptMac", "data", DATA);
	}

	@Test
	void v18ChipVisa() throws Exception {
		ok(Baghsm.visaArqcVerify("KF", ZONE, PAN, "01", ARQC, DATA, "F"));
		sent("visa.ChipSafe.arqc", "arqc", ARQC, "data", DATA);
		ok(Baghsm.visaArpcGen("KF", ZONE, PAN, "01", ARQC, ARC, "F"), X16);
		sent("visa.ChipSafe.arpc", "arc", ARC);
		ChipVISA chip = (ChipVISA) ChipFactory.getInstance("VISA", "KF", "01", PAN, ZONE);
		assertTrue(chip.verifyArqc(ARQC, DATA));
		assertTrue(chip.verifyCvn18Arqc(ARQC, DATA, ATC));
		sent("visa.cvn18.ChipSafe.arqc", "atc", ATC);
		is(chip.generateArpc(ARQC, ARC), X16);
		is(chip.generateCvn18Arpc(ARQC, ATC, "0A0B0C0D"), X16);
		sent("visa.cvn18.ChipSafe.arpc", "csu", "0A0B0C0D");
	}

	@Test
	void v19ChipMaster() throws Exception {
		ok(Baghsm.masterArqcVerify("KF", ZONE, PAN, "01", ATC, "0A0B0C0D", ARQC, DATA, "F"));
		sent("master.ChipSafe.arqc", "un", "0A0B0C0D", "arqc", ARQC);
		ok(Baghsm.masterArpcGen("KF", ZONE, PAN, "01", ARQC, ARC, "F"), X16);
		sent("master.ChipSafe.arpc", "zoneno", ZONE, "arc", ARC);
		ChipMASTER chip = (ChipMASTER) ChipFactory.getInstance("MASTER", "KF", "01", PAN, ZONE);
		assertTrue(chip.verifyArqc(ARQC, ATC, DATA, "0A0B0C0D"));
		is(chip.generateArpc(ARQC, ARC), X16);
		sent("master.ChipSafe.arpc", "zoneno", ZONE, "arc", ARC);
		assertTrue(chip.verifyCvc3(ATC, DATA, "0A0B0C0D", "123"));
		sent("master.ChipSafe.cvc3", "cvc3", "123", "un", "0A0B0C0D");
	}

	@Test
	void v20ChipDci() {
		ChipDCI chip = (ChipDCI) ChipFactory.getInstance("DCI", "KF", "01", PAN, ZONE);
		assertTrue(chip.verifyArqc(ARQC, ATC, DATA));
		sent("diners.ChipSafe.arqc", "arqc", ARQC);
		is(chip.generateArpc(ATC, ARQC, "0A0B"), X16);
		sent("diners.ChipSafe.arpc", "un", "0A0B");
	}

	@Test
	void v21ChipCsc() {
		ChipCSC chip = (ChipCSC) ChipFactory.getInstance("CSC", "KF", "01", PAN, ZONE);
		assertTrue(chip.verifyArqc(ARQC, DATA));
		assertTrue(chip.verifyArqc2(ARQC, DATA));
		sent("amex.ChipSafe.arqc2", "arqc2", ARQC, "data", DATA);
		is(chip.generateArpc(ARQC, ARC), X16);
		is(chip.generateScriptMac(ATC, DATA), X16);
		sent("amex.ChipSafe.scriptMac", "atc", ATC);
	}

	@Test
	void v22ChipNsiccs() throws Exception {
		ok(Baghsm.nsiccsArqcVerify("KF", ZONE, PAN, "01", ATC, ARQC, DATA, "F"));
		sent("nsiccs.ChipSafe.arqc", "data", DATA);
		ok(Baghsm.nsiccsArpcGen("KF", ZONE, PAN, "01", ATC, ARQC, ARC, "F"), X16);
		ChipNSICCS chip = (ChipNSICCS) ChipFactory.getInstance("NSICCS", "KF", "01", PAN, ZONE);
		assertTrue(chip.verifyArqc(ARQC, ATC, DATA));
		sent("nsiccs.ChipSafe.arqc", "keyForm", "KF", "zoneno", ZONE, "pan", PAN, "panSeq", "01", "atc", ATC);
		is(chip.generateArpc(ATC, ARQC, ARC), X16);
		sent("nsiccs.ChipSafe.arpc", "arqc", ARQC, "arc", ARC);
	}

	@Test
	void v23CloudCardPboc() {
		HcePBOC hce = (HcePBOC) HceFactory.getInstance("PBOC", "KF", "01", PAN);
		String mac = is(hce.generateMac("1234567", "2", DATA), X16);
		sent("Hce.Mac.Gen", "keyindex", "1234567", "unflag", "2", "data", DATA);
		// A MAC generated above is verified here, and the request carries that MAC.
		assertTrue(hce.verifyMac(PB, "1", DATA, mac));
		sent("Hce.Mac.Verify", "mac", mac);
		assertTrue(hce.verifyArqc(PB, ATC, ARQC, DATA));
		sent("Hce.Pboc.Arqc.Verify", "atc", ATC, "arqc", ARQC);
		is(hce.generateluk(PB, "1"), X32);
		sent("Hce.Lun.Gen", "keyindex", PB);
	}

	@Test
	void v24CloudCardVisaAndMaster() {
		HceVISA visa = (HceVISA) HceFactory.getInstance("VISA", "KF", "01", PAN);
		String mac = is(visa.generateMac("1234567", DATA), X16);
		assertTrue(visa.verifyMac("1234567", DATA, mac));
		sent("Hce.Mac.Verify", "unflag", "1", "mac", mac);
		assertTrue(visa.verifyArqc("1234567", ARQC, DATA));
		is(visa.generateluk("1234567"), X32);
		HceMASTER master = (HceMASTER) HceFactory.getInstance("MASTER", "KF", "01", PAN);
		mac = is(master.generateMac("7654321", DATA), X16);
		assertTrue(master.verifyMac("7654321", DATA, mac));
		assertTrue(master.verifyArqc("7654321", ARQC, DATA));
		sent("Hce.VisaMaster.Arqc.Verify", "keyindex", "7654321", "pan", PAN);
		is(master.generateluk("7654321"), X32);
	}

	@Test
	void v25ApplePay() {
		ApplePay pay = (ApplePay) PayFactory.getInstance("ApplePay");
		String[] r = pay.apayDec(PAN, ATC, ARQC, DATA);
		is(r[0], X16);
		is(r[1], X16);
		sent("apay.Dec", "cardno", PAN, "data", DATA);
		is(pay.apayPinblockTransfer("KF", PAN, H32), X16);
		sent("Apay.Pin.Ptr", "pinblock", H32);
		is(pay.apayEnvelopeTransfer("KF", PAN, H32), X16);
		sent("Apay.Pin.Domestic.Ptr", "keyForm", "KF");
	}

	@Test
	void v26SamsungPay() {
		SamsungPay pay = (SamsungPay) PayFactory.getInstance("SamsungPay");
		assertTrue(pay.samsungDynamicVerify(PAN, "2512", "1A2B", "123456", "1700000000"));
		sent("SamsungDynamic.verify", "cccv", "1A2B", "otpdpass", "123456", "utc", "1700000000");
	}

	@Test
	void v27FovaEbankPassword() throws Exception {
		String offset = ok(Baghsm.generateFovaEbankPWD(B64, "ZPK1", "PVK1", ZONE, DATA, ARQC, "F"), X16)[1];
		sent("FovaEbank.generate", "encPin", B64, "t", DATA, "s", ARQC);
		ok(Baghsm.verifyFovaEbankPWD(B64, "ZPK1", "PVK1", ZONE, DATA, ARQC, B64, "F"));
		sent("FovaEbank.verify", "savePwd", B64, "zpkForm", "ZPK1");
		assertNotEquals(offset, Baghsm.generateFovaEbankPWD(B64, "ZPK1", "PVK1", ZONE2, DATA, ARQC, "F")[1]);
	}

	@Test
	void v28EpayPassword() throws Exception {
		// The result holds 24 hex digits and two six-digit values; the request carries BLOCK as
		// B64.
		ok(Baghsm.IcbcEpayPassGenerate(BLOCK, PAN, "PIK1", "F"), "\\p{XDigit}{24}", D6, D6);
		sent("IcbcEpayPass.generate", "transactionData", B64, "pan_offset", PAN);
		ok(Baghsm.IcbcEpayPassVerify("PIK1", PAN, BLOCK, "123456", "F"));
		sent("IcbcEpayPass.verify", "pinblock", B64, "offset", "123456");
		ok(EpayPass.generate(BLOCK, PAN, "PIK1"), "\\p{XDigit}{24}", D6, D6);
		sent("EpayPass.generate", "pikfrom", "PIK1");
		ok(EpayPass.verify("PIK1", PAN, BLOCK, "123456"));
		sent("EpayPass.verify", "pan_pinblock", PAN, "pinblock", B64);
	}

	@Test
	void v29CardPassword() throws Exception {
		String offset = ok(IcbcCardPass.generate("PIK1", ZONE, PAN, PAN, PB, "F"), D6)[1];
		sent("CardPass.generate", "pikfrom", "PIK1", "zoneNo", ZONE, "pinblock", PB);
		ok(IcbcCardPass.verify("PIK1", ZONE, PAN, PB, offset, "F"));
		sent("CardPass.verify", "offset", offset);
	}

	@Test
	void v30SmOffset() {
		Pinblock iso = PinblockFactory.getInstance("PIK1", ZONE, PAN, PB);
		ICBCsmoffset sm = (ICBCsmoffset) OffsetFactory.getInstance(null, PAN);
		// Generating stores the offset in sm, and the verify requests below send that same offset.
		String offset = is(sm.generate(iso), GM);
		sent("IcbcOffsetDomestic.OffsetGenerateInternation", "pikFrom", "PIK1", "zoneNo", ZONE, "cardType", "0");
		assertTrue(sm.verify(iso));
		sent("IcbcOffsetDomestic.OffsetVerifyInternation", "offset", offset, "pinblock", PB);
		// An envelope pinblock goes to the Domestic verify, and an ISO one from the factory goes
		// to the Internation verify.
		assertTrue(sm.verify(PinblockFactory.getInstance(ENV)));
		sent("IcbcOffsetDomestic.OffsetVerifyDomestic", "envelope", ENV, "cardno2", PAN);
		assertTrue(sm.accountVerify(PinblockFactory.getInstance("PIK1", ZONE, ACC, PB)));
		sent("Icbc.Accno.Domestic.Offset.Verify", "cardno", ACC, "offset", offset);
		// Turns the held GM offset into a six-digit IBM 3624 offset for the given PVK and zone.
		is(sm.gmOffsetTransToIbm3624Offset((IBM3624offset) OffsetFactory.getInstance("1234", "PVK1", ZONE2, PAN)), D6);
		sent("DomesticPtrInternation", "pvkFrom", "PVK1", "zoneno2", ZONE2, "offset", offset);
		String[] r = sm.generateRandom(new CAFMpinblock("PIK1", "PIK2", ZONE, "6222020200112233"));
		is(r[0], X16);
		is(r[2], GM);
		sent("OffsetPin.Generate", "pikFrom", "PIK1", "pikFrom2", "PIK2", "zoneno2", ZONE);
		assertTrue(sm.verify(iso));
		sent("IcbcOffsetDomestic.OffsetVerifyInternation", "offset", r[2]);
	}

	@Test
	void v31Ibm3624Offset() {
		IBM3624offset ibm = (IBM3624offset) OffsetFactory.getInstance("1234", "PVK1", ZONE2, PAN);
		assertTrue(ibm.verify(PinblockFactory.getInstance("PIK1", ZONE, PAN, PB)));
		// After verify the instance holds a GM offset as well.
		is(ibm.getICBCsmOffset(), GM);
		sent("IcbcOffsetDomestic.IcbcOffsetVerifyInternation", "offset", "1234", "zoneNo2", ZONE2, "cardno", PAN);
		assertTrue(ibm.verify(PinblockFactory.getInstance(ENV)));
		sent("IcbcOffsetDomestic.IcbcOffsetVerifyDomestic", "envelope", ENV);
		ibm = (IBM3624offset) OffsetFactory.getInstance("1234", "PVK1", ZONE2, ACC);
		assertTrue(ibm.accountVerify(PinblockFactory.getInstance("PIK1", ZONE, ACC, PB)));
		sent("Icbc.Accno.Internation.Offset.Verify", "cardno2", ACC, "pvkFrom", "PVK1");
	}

	@Test
	void v32PinblockTranslation() {
		PinblockFactory f = new PinblockFactory();
		Pinblock iso = PinblockFactory.getInstance("PIK1", ZONE, PAN, PB);
		Pinblock iso2 = PinblockFactory.getInstance("PIK2", ZONE2, ACC, null);
		Pinblock env = PinblockFactory.getInstance(ENV);
		// Mode "0" with no target turns an ISO pinblock into an envelope, which both envelope
		// checks must accept.
		String out = f.pinblockTranfer(iso, null, "0")[0];
		assertTrue(PinblockEnvelope.checkEnvelope(out) && ParsePinblock.isPinblockEnvelope(out), out);
		sent("IsopEnvlPTR", "pikFrom", "PIK1", "cardno", PAN, "pinblock", PB);
		// Mode "2" goes from envelope to ISO, mode "3" to the five-argument pinblock (whose r[2]
		// is eight digits), mode "4" from ISO to ISO and mode "5" from envelope to account number;
		// each uses a different apiName.
		is(f.pinblockTranfer(env, iso2, "2")[0], X16);
		sent("DomesticPtrInternation.generate", "pikFrom", "PIK2", "zoneNo", ZONE2, "envelope", ENV);
		Pinblock auto = PinblockFactory.getInstance("BR001", ZONE2, "WF1", PB, "20251217");
		String[] r = f.pinblockTranfer(env, auto, "3");
		is(r[0], X16);
		is(r[2], "\\d{8}");
		sent("DomesticPtrInternationZ.generate", "brno", "BR001", "zoneno", ZONE2, "workface", "WF1");
		is(f.pinblockTranfer(iso, iso2, "4")[0], X16);
		sent("PinblockIso0Bean.DesTranslateIso0", "pikFrom1", "PIK1", "pikFrom2", "PIK2", "cardNo2", ACC);
		is(f.pinblockTranfer(env, iso2, "5")[0], X16);
		sent("Icbc.Domestic.ZPtr.Accno", "cardno", ACC, "envelope", ENV);
		is(f.pinblockTranfer2((PinblockEnvelope) env, PB + PB + PB + "01234567", PAN), X16);
		sent("Sm2Envelope.To.Sm4pik", "cardno", PAN, "envelope", ENV);
	}

	@Test
	void v33EnvelopeChecks() {
		assertTrue(PinblockEnvelope.checkEnvelope(ENV));
		assertTrue(ParsePinblock.isPinblockEnvelope(ENV));
		assertFalse(ParsePinblock.isPinblockEnvelope(PB));
		// The envelope is refused when the algorithm prefix changes or the parts are not well
		// formed.
		assertFalse(PinblockEnvelope.checkEnvelope(ENV.replace("SM4#", "SM1#")));
		assertFalse(PinblockEnvelope.checkEnvelope("SM2#not*base64#MIIB#" + H32));
		assertFalse(PinblockEnvelope.checkEnvelope("SM2#BAAA#AAAA#" + H32));
	}

	@Test
	void v34EbankPassword() {
		EbankPassword ep = EbankPassword.getInstance();
		is(ep.Ebankptransfer("123456789012345", "20251217", "WF1", PAN, BLOCK), X16);
		sent("EbankpTransfer.transfer", "brno", "123456789012345", "cardno", PAN, "pinBlock", "3031323334353637");
		SM4TransferPinblock tp = SM4TransferPinblock.getInstance(B64, "PIK1", FACTOR);
		// Asking for both algorithms gives both stored forms: store[0] is 80 hex digits and
		// store[1] is 32.
		String[] store = ep.generate(tp, "3DESwithSHA1&&SM4withSM3");
		is(store[0], X80);
		is(store[1], X32);
		sent("EbankpOffset.generate", "transferFactor", "30313233343536373839414243444546", "transferPinblock", B64);
		// Verifying by SHA1 sends store[0]; by SM4withSM3 it sends the SM4 store the instance
		// holds.
		assertTrue(ep.verify(tp, "SHA1"));
		sent("EbankpVesha1Offset.generate", "storeSha1", store[0]);
		assertTrue(ep.verify(tp, "SM4withSM3"));
		sent("EbankpVesm4.verify", "storeSm4pass", ep.getStoreSm4pass());
		// modify returns the two new stores, which are also held on the instance, as the next
		// assertion shows.
		String[] renewed = ep.modify(tp, SM4TransferPinblock.getInstance("MDEyMw==", "PIK1", FACTOR), "SHA1");
		assertArrayEquals(new String[] { ep.getNewStore3DesSha1(), ep.getNewStoreSm4pass() }, renewed);
		is(renewed[0], X80);
		sent("EbankpAlterpass.generate", "alterType", "1", "transferPinblockn", "MDEyMw==");
		is(ep.generateFromPinblockEnvelope((PinblockEnvelope) PinblockFactory.getInstance(ENV))[0], X80);
		sent("EbankpEnvelope.Offset.Gen", "envelope", ENV);
	}

	@Test
	void v35EpayPasswordService() {
		EpayPassword ep = EpayPassword.getInstance("AB".repeat(40), "SF01", null, "PVK1");
		EpayTransferPinblock tp = EpayTransferPinblock.getInstance(B64, "PIK1", FACTOR);
		is(ep.generate(tp), X32);
		sent("EpayOffset.GenEbankp", "pvkFrom", "PVK1", "storeFactor", "SF01", "pikFrom", "PIK1");
		assertTrue(ep.verify(tp, "SHA1"));
		sent("EpayVesha1Offset", "storeSha1", "AB".repeat(40));
		assertTrue(ep.verify(tp, "SM4withSM3"));
		sent("EpayVesm4.verify", "storeSm4pass", ep.getStoreSm4pass());
		is(ep.generateFromPinblockEnvelope((PinblockEnvelope) PinblockFactory.getInstance(ENV)), X32);
		sent("Epay.Offset.Gen.Z", "envelope", ENV);
	}

	@Test
	void v36EpayOffsetDomestic() {
		EpayOffsetGenerateDomestic e = new EpayOffsetGenerateDomestic();
		String[] r = e.epayOffsetGenerateDomestic("KF1", PAN, DATA);
		is(r[0], D6);
		is(r[1], GM);
		sent("Epayoffset.Generate.Domestic", "keyForm", "KF1", "cardno2", PAN, "cardType", "0");
		// The verify takes the PIN block first and the GM offset fifth; with an ISO block and PIK
		// it calls the Internation verify.
		assertTrue(e.epayOffsetVerfiy(PB, PAN, ZONE, "PIK1", r[1], "KF1"));
		sent("IcbcOffsetDomestic.OffsetVerifyInternation", "pikFrom", "PIK1", "zoneNo", ZONE, "cardno", PAN,
				"cardno2", PAN, "offset", r[1]);
		// An envelope needs no zone or PIK, and it calls the Domestic verify.
		assertTrue(e.epayOffsetVerfiy(ENV, PAN, null, null, r[1], "KF1"));
		sent("IcbcOffsetDomestic.OffsetVerifyDomestic", "envelope", ENV);
		// The weak-password list is sent as one comma-joined string.
		is(e.verfiyWeakPassGenOffset(ENV, PAN, new java.util.ArrayList<>(Arrays.asList("123456", "111111"))), GM);
		sent("Offset.Generate.Domestic.Ebb", "lowpassword", "123456,111111");
	}

	@Test
	void v37Eid() {
		Eid eid = new Eid();
		is(eid.genOutAuthentic(PB, ARQC), X16);
		sent("EidOutAuthenticBean.EidOutAuthentic", "resp", PB, "randomData", ARQC);
		String[] r = eid.genMacPin(ZONE, PAN, PB, ARQC);
		is(r[0], X16);
		is(r[1], X16);
		sent("EidMacPinBean.EidMacPin", "zoneno", ZONE, "cardno", PAN, "pinblock", ARQC);
	}

	@Test
	void v38TellerToken() {
		TellerToken t = new TellerToken();
		String token = is(t.generate("1234567", ZONE, "001", "1"), X32);
		// accNO is the teller number, the zone and "001" joined: "1234567" + "00200" + "001".
		sent("Token.generate", "accNO", "123456700200001", "isOvertime", "1");
		assertTrue(t.verify("1234567", token, ZONE, "1"));
		sent("Token.verify", "tokenData", token, "zoneNO", ZONE);
		// reduction gives back 15 digits, the length of that accNO.
		is(t.reduction(token), "\\d{15}");
		sent("Token.reduction", "tokenData", token);
	}

	@Test
	void v39UsbKeyMasterKey() {
		UShield u = new UShield();
		is(u.uShieldMkeyGenerate("1", "123456789", "F1", "KF"), X32);
		sent("EbbU.Generate", "inkey1", "1", "accno", "123456789", "flagNew", "F1", "keyFrom", "KF");
		// Injecting gives two 32-hex-digit values.
		String[] r = u.uShieldMkeyInject("1", "123456789", "F1", "F2", "KF");
		is(r[0], X32);
		is(r[1], X32);
		sent("EbbU.Inject", "flagComNew", "F2");
	}

	@Test
	void aNullLastInTheReplyStaysNull() {
		IcbcCvvBean reply = new IcbcCvvBean();
		// A JSON null leaves a string field null rather than "null", and the trailing newline is
		// accepted.
		reply.stringToMap("{\"cvv\":\"123\",\"flag\":null}\n");
		assertEquals("123", reply.getCvv());
		assertNull(reply.getFlag());
		IcbcRanPinblock0Bean pin = new IcbcRanPinblock0Bean();
		pin.stringToMap("{\"pinblock2\":\"AB\",\"pinlength\":null}");
		// A null number reads as 0 in each bean shown here.
		assertEquals(0, pin.getPinlength()); // a null number reads as 0
		DynamicVerifyBean code = new DynamicVerifyBean();
		code.stringToMap("{\"type\":null,\"passCipher\":\"AB\"}");
		// The null type and the absent passLen add up to 0.
		assertEquals(0, code.getType() + code.getPassLen());
	}

	@Test
	void badInputIsRefusedWithoutSending() throws Exception {
		Map<String, String> before = VerifyFixture.sent();
		// Each call is refused before sending: a four-digit zone, a non-hex pinblock, a one-digit
		// card sequence, a five-character ARC, text that is not Base64, an empty block and a null
		// card number.
		assertEquals("8996", Baghsm.IcbcCvvGenerate("CVK1", "101", "2512", PAN, "0020", "F")[0]);
		assertEquals("8996", Baghsm.IcbcPtrIso0("ZPK1", PAN, "01234567XYZ", ZONE, "F")[0]);
		assertEquals("8996", Baghsm.visaArqcVerify("KF", ZONE, PAN, "1", ARQC, DATA, "F")[0]);
		assertEquals("8996", Baghsm.masterArpcGen("KF", ZONE, PAN, "01", ARQC, "30303", "F")[0]);
		assertEquals("8996", Baghsm.generateFovaEbankPWD("no base64", "ZPK1", "PVK1", ZONE, DATA, ARQC, "F")[0]);
		assertEquals("8996", Baghsm.IcbcEpayPassGenerate(new byte[0], PAN, "PIK1", "F")[0]);
		assertEquals("8996", EpayPass.verify("PIK1", null, BLOCK, "123456")[0]);

		// Instance APIs return false or null, and the reason is read from the instance.
		ChipPBOC20 chip = (ChipPBOC20) ChipFactory.getInstance("PBOC20", "KF", "1", PAN, ZONE);
		assertFalse(chip.VerifyArqc(ARQC, ATC, DATA));
		failed(chip, "8996");
		// Eight digits where the voucher form above has nine.
		Cvv cvv = CvvFactory.getInstance(null, "CVK1", ZONE, "12251210", PAN);
		assertNull(cvv.generate());
		failed(cvv, "8996");
		ApplePay pay = (ApplePay) PayFactory.getInstance("ApplePay");
		assertNull(pay.apayPinblockTransfer("KF", PAN, PB));
		failed(pay, "8996");
		HceVISA hce = (HceVISA) HceFactory.getInstance("VISA", "KF", "01", PAN);
		assertNull(hce.generateMac("123456", DATA));
		failed(hce, "8996");
		// A ten-digit card number is refused when the GM offset is converted.
		ICBCsmoffset sm = (ICBCsmoffset) OffsetFactory.getInstance(PB + "9".repeat(125), "6222020200");
		assertNull(sm.gmOffsetTransToIbm3624Offset((IBM3624offset) OffsetFactory.getInstance("1234", "PVK1", ZONE2, PAN)));
		failed(sm, "8996");
		assertFalse(sm.verify(PinblockFactory.getInstance("BR001", ZONE2, "WF1", PB, "20251217")));
		failed(sm, "8995");
		EpayPassword ep = EpayPassword.getInstance("AB".repeat(40), "SF01", null, "PVK1");
		assertFalse(ep.verify(EpayTransferPinblock.getInstance(B64, "PIK1", FACTOR), "MD5"));
		failed(ep, "8995");
		EbankPassword ebank = EbankPassword.getInstance("AB", "SF01", "MDEy");
		assertNull(ebank.modify(SM4TransferPinblock.getInstance(B64, "PIK1", FACTOR),
				SM4TransferPinblock.getInstance(B64, "PIK1", BLOCK), "SHA1"));
		failed(ebank, "8996");
		PinblockFactory f = new PinblockFactory();
		// Mode "1" with a null target pinblock is refused here, unlike mode "0".
		assertNull(f.pinblockTranfer(PinblockFactory.getInstance("PIK1", ZONE, PAN, PB), null, "1"));
		failed(f, "8996");
		TellerToken t = new TellerToken();
		// A six-digit teller number, where v38 used seven.
		assertNull(t.generate("123456", ZONE, "001", "1"));
		failed(t, "8996");
		assertFalse(new EpayOffsetGenerateDomestic().epayOffsetVerfiy("XYZ", PAN, ZONE, "PIK1", "1", "KF1"));
		// The same map object means none of the calls above reached the server.
		assertSame(before, VerifyFixture.sent());
	}
}
