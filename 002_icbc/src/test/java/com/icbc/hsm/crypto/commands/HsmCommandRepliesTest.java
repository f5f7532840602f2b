package com.icbc.hsm.crypto.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.icbc.hsm.HsmTestSupport;
import com.icbc.hsm.socket.pool.HsmPoolPolicy;
import com.icbc.hsm.utils.encoders.Hex;
import com.icbc.stub.hsm.HsmStandIn;

import java.util.Base64;
import java.util.function.Function;

import org.junit.jupiter.api.Test;

/**
 * Every command class builds its request, the stand-in answers it, and the class parses the reply
 * (normal code and the parsed field); verifying commands get the values generating ones gave.
 */
class HsmCommandRepliesTest {

	/**
	 * A single policy instance sends every request in this test.
	 */
	private static final HsmPoolPolicy POLICY = new HsmPoolPolicy();
	private static final String PAN = "6222020200112233445", SN = "1234567890123456", DT = "0123456789012345";
	private static final byte[] DATA = "data for the stand-in".getBytes();

	/** Sends the command, expects a normal code and returns the parsed field. */
	private static <T extends AbstractHsmCmd, R> R ok(T cmd, Function<T, R> parsed) {
		POLICY.CryptoRequest(cmd);
		// The command ID is the assertion message, so a failure names the command where the chain
		// broke.
		assertEquals("0000", cmd.getErrorCode(), cmd.getCommandID());
		R value = parsed.apply(cmd);
		assertNotNull(value, cmd.getCommandID());
		return value;
	}

	/**
	 * For verify-style commands, whose only result is the return code.
	 */
	private static <T extends AbstractHsmCmd> void ok(T cmd) {
		ok(cmd, AbstractHsmCmd::getReturnCode);
	}

	@Test
	void everyCommandGetsAReplyItsClassParses() {
		HsmTestSupport.start();
		HSM_VER ver = new HSM_VER(); ver.init(null); ok(ver, HSM_VER::getVersion);
		HSM_QCU qcu = new HSM_QCU(); qcu.init(null); ok(qcu, HSM_QCU::getUsage);
		DES_RNG rng = new DES_RNG(); rng.init(null, "10"); ok(rng, DES_RNG::getRandomData);

		DES_KGL kgl = new DES_KGL(); kgl.init(null, "0010", null, "2", null);
		String kek = ok(kgl, DES_KGL::getWorkingKey);
		// This call passes kek, so the new key also comes back in exported form, which ZTL imports
		// under kek.
		kgl.init(null, "0040", null, "2", kek);
		String dek = ok(kgl, DES_KGL::getWorkingKey), exported = kgl.getExportedKey();
		DES_ZTL ztl = new DES_ZTL(); ztl.init(null, kek, "0040", null, exported); ok(ztl, DES_ZTL::getKCV);
		DES_LTZ ltz = new DES_LTZ(); ltz.init(null, kek, dek); ok(ltz, DES_LTZ::getKey);
		DES_KCV kcv = new DES_KCV(); kcv.init(null, dek); ok(kcv, DES_KCV::getKCV);
		DES_DKG dkg = new DES_DKG(); dkg.init(null, kek, kek, "1122334455667788"); ok(dkg, DES_DKG::getExportedKey);
		DES_DK2 dk2 = new DES_DK2(); dk2.init(null, kek, "1", kek, "1122334455667788"); ok(dk2, DES_DK2::getExportedKey);
		// KPI starts from HsmCmdConstant.EMPTYDESKEY; only its KCV is read back.
		DES_KPI kpi = new DES_KPI(); kpi.init(null, "0040", null, "2", "0", HsmCmdConstant.EMPTYDESKEY, "11223344556677881122334455667788"); ok(kpi, DES_KPI::getKCV);
		DES_MPG mpg = new DES_MPG(); mpg.init(null, dek, "0", "0", null, DATA);
		// The MAC from MPG goes straight into KXG, together with the same data and the exported
		// key.
		DES_KXG kxg = new DES_KXG(); kxg.init(null, "0070", exported, kek, ok(mpg, DES_MPG::getMAC), DATA); ok(kxg, DES_KXG::getKCV);

		SM4_KGL skgl = new SM4_KGL(); skgl.init(null, "0010", null, null);
		String skek = ok(skgl, SM4_KGL::getWorkingKey);
		skgl.init(null, "0040", null, skek);
		String sdek = ok(skgl, SM4_KGL::getWorkingKey), sexported = skgl.getExportedKey();
		SM4_ZTL sztl = new SM4_ZTL(); sztl.init(null, skek, "0040", null, sexported); ok(sztl, SM4_ZTL::getKCV);
		SM4_Z2L sz2l = new SM4_Z2L(); sz2l.init(null, skek, "0010", null, sexported); ok(sz2l, SM4_Z2L::getKCV);
		SM4_LTZ sltz = new SM4_LTZ(); sltz.init(null, skek, sdek); ok(sltz, SM4_LTZ::getKey);
		SM4_L2Z sl2z = new SM4_L2Z(); sl2z.init(null, skek, sdek); ok(sl2z, SM4_L2Z::getKey);
		SM4_KCV skcv = new SM4_KCV(); skcv.init(null, sdek); ok(skcv, SM4_KCV::getKCV);
		SM4_DKG sdkg = new SM4_DKG(); sdkg.init(null, skek, skek, "00112233445566778899AABBCCDDEEFF"); ok(sdkg, SM4_DKG::getExportedKey);
		SM4_KPI skpi = new SM4_KPI(); skpi.init(null, "0040", null, "0", HsmCmdConstant.EMPTYSM4KEY, "00112233445566778899AABBCCDDEEFF"); ok(skpi, SM4_KPI::getKCV);
		SM4_MPG smpg = new SM4_MPG(); smpg.init(null, sdek, "0", "0", null, DATA);
		SM4_KXG skxg = new SM4_KXG(); skxg.init(null, "0070", sexported, skek, ok(smpg, SM4_MPG::getMAC), DATA); ok(skxg, SM4_KXG::getKCV);
		SM4_MZG smzg = new SM4_MZG(); smzg.init(null, sdek, "0", "0", null, DATA); ok(smzg, SM4_MZG::getMAC);

		DES_ENC enc = new DES_ENC(); enc.init(null, dek, "1", "2", "1", null, new byte[16]); ok(enc, DES_ENC::getOV);
		// Decryption takes the OV and ciphertext from the encryption, so the two commands must run
		// in this order.
		DES_DEC dec = new DES_DEC(); dec.init(null, dek, "1", "2", "2", enc.getOV(), enc.getReturnedData()); ok(dec, DES_DEC::getrOutData);
		// CTT takes the same ciphertext with dek and kek and the default DES IV for both sides.
		DES_CTT ctt = new DES_CTT(); ctt.init(null, dek, kek, "1", "0", "1", HsmCmdConstant.DEFAULTDESIV, HsmCmdConstant.DEFAULTDESIV, enc.getReturnedData()); ok(ctt, DES_CTT::getOutputV);
		SM4_ENC senc = new SM4_ENC(); senc.init(null, sdek, "1", "2", "1", null, new byte[32]); ok(senc, SM4_ENC::getOV);
		SM4_DEC sdec = new SM4_DEC(); sdec.init(null, sdek, "1", "2", "1", null, senc.getReturnedData()); ok(sdec, SM4_DEC::getOV);
		DES_MAG mag = new DES_MAG(); mag.init(null, dek, "1", "0", null, DATA);
		DES_MAV mav = new DES_MAV(); mav.init(null, dek, "1", "0", null, DATA, ok(mag, DES_MAG::getMAC)); ok(mav);
		// MAV is reused with other flags on 8 zero bytes and a zero MAC field; here the parsed OV
		// must be present, not just the code.
		mav.init(null, dek, "0", "1", null, new byte[8], "0000000000000000"); ok(mav, DES_MAV::getOV);
		SM4_MAG smag = new SM4_MAG(); smag.init(null, sdek, "1", "0", null, DATA);
		SM4_MAV smav = new SM4_MAV(); smav.init(null, sdek, "1", "0", null, DATA, ok(smag, SM4_MAG::getMAC)); ok(smav);

		DES_CVG cvg = new DES_CVG(); cvg.init(null, kek, dek, "2512", "101", "3", PAN);
		DES_CVV cvv = new DES_CVV(); cvv.init(null, kek, dek, "2512", "101", "3", ok(cvg, DES_CVG::getCvv), PAN); ok(cvv);
		DES_CSG csg = new DES_CSG(); csg.init(null, kek, "1", "2512", "101", PAN);
		DES_CSV csv = new DES_CSV(); csv.init(null, kek, "1", "2512", "101", PAN, "3", ok(csg, DES_CSG::getCsc3)); ok(csv);
		// The data length as four hex digits: DATA has 21 bytes, so it becomes 0015.
		String length = String.format("%04X", DATA.length);
		DES_AQC aqc = new DES_AQC(); aqc.init(null, kek, SN, "0001", HsmStandIn.arqc(kek, SN, "0001", DATA), length, DATA); ok(aqc);
		SM4_AQC saqc = new SM4_AQC(); saqc.init(null, skek, SN, "0001", HsmStandIn.arqc(skek, SN, "0001", DATA), length, DATA); ok(saqc);
		DES_APC apc = new DES_APC(); apc.init(null, kek, SN, "0001", "0011223344556677", "3030"); ok(apc, DES_APC::getArpc);
		SM4_APC sapc = new SM4_APC(); sapc.init(null, skek, SN, "0001", "0011223344556677", "3030"); ok(sapc, SM4_APC::getArpc);
		DES_MAC mac = new DES_MAC(); mac.init(null, kek, SN, "0001", length, DATA); ok(mac, DES_MAC::getMac);
		SM4_MAC smac = new SM4_MAC(); smac.init(null, skek, SN, "0001", length, DATA); ok(smac, SM4_MAC::getMac);

		DES_CPE cpe = new DES_CPE(); cpe.init(null, dek, "0", "123456", PAN);
		byte[] pinBlock = ok(cpe, DES_CPE::getEncryptedPin);
		DES_RPG rpg = new DES_RPG(); rpg.init(null, dek, "0", "6", PAN); ok(rpg, DES_RPG::getEncryptedPin);
		// PTR, PT2 and PT1 each translate the same block; PT1 also gets kek and the data
		// 1122334455667788.
		DES_PTR ptr = new DES_PTR(); ptr.init(null, dek, kek, "0", "1", pinBlock, PAN, PAN); ok(ptr, DES_PTR::getEncryptedPin);
		DES_PT2 pt2 = new DES_PT2(); pt2.init(null, dek, kek, "0", "0", pinBlock, PAN, PAN); ok(pt2, DES_PT2::getEncryptedPin);
		DES_PT1 pt1 = new DES_PT1(); pt1.init(null, kek, "1122334455667788", dek, "0", "0", pinBlock, PAN, PAN); ok(pt1, DES_PT1::getEncryptedPin);
		D2S_PTR d2s = new D2S_PTR(); d2s.init(null, dek, sdek, "0", "0", pinBlock, PAN, PAN);
		// S2D takes the block that D2S returned.
		S2D_PTR s2d = new S2D_PTR(); s2d.init(null, sdek, dek, "0", "0", ok(d2s, D2S_PTR::getEncryptedPin), PAN, PAN); ok(s2d, S2D_PTR::getEncryptedPin);
		SM4_CPE scpe = new SM4_CPE(); scpe.init(null, sdek, "0", "123456", PAN);
		SM4_PTR sptr = new SM4_PTR(); sptr.init(null, sdek, skek, "0", "0", ok(scpe, SM4_CPE::getEncryptedPin), PAN, PAN); ok(sptr, SM4_PTR::getEncryptedPin);
		DES_POG pog = new DES_POG(); pog.init(null, dek, kek, DT, SN, "0", pinBlock, PAN);
		String offset = ok(pog, DES_POG::getOffset);
		DES_POV pov = new DES_POV(); pov.init(null, dek, kek, DT, SN, "0", pinBlock, offset, PAN); ok(pov);
		// cpe is reused to encrypt 123456 under the key that DKG derives from kek and
		// 1122334455667788, the same key and data PV1 is given; PV1 then checks that block against
		// POG's offset.
		DES_DKG derive = new DES_DKG(); derive.init(null, kek, null, "1122334455667788"); cpe.init(null, ok(derive, DES_DKG::getWorkingKey), "0", "123456", PAN);
		DES_PV1 pv1 = new DES_PV1(); pv1.init(null, kek, "1122334455667788", kek, DT, SN, "0", ok(cpe, DES_CPE::getEncryptedPin), offset, PAN); ok(pv1);
		// scpe.getEncryptedPin is read without sending again, so it returns the block from the
		// earlier SM4_CPE call.
		SM4_POG spog = new SM4_POG(); spog.init(null, sdek, skek, "00112233445566778899AABBCCDDEEFF", "0", scpe.getEncryptedPin(), PAN);
		SM4_POV spov = new SM4_POV(); spov.init(null, sdek, skek, "00112233445566778899AABBCCDDEEFF", "0", scpe.getEncryptedPin(), ok(spog, SM4_POG::getOffset), PAN); ok(spov);
		DES_SD0 sd0 = new DES_SD0(); sd0.init(null, dek, kek, pinBlock, PAN); ok(sd0, DES_SD0::getOffset);

		byte[] iv = new byte[8], siv = new byte[16];
		enc.init(null, dek, "1", "0", "0", null, "secret12".getBytes());
		// The passwords are the DES and SM4 ciphertexts of secret12 under dek and sdek,
		// Base64-encoded with the JDK encoder, as the PCK and PNG commands take them.
		String password = Base64.getEncoder().encodeToString(ok(enc, DES_ENC::getReturnedData));
		senc.init(null, sdek, "1", "0", "0", null, "secret12".getBytes());
		String spassword = Base64.getEncoder().encodeToString(ok(senc, SM4_ENC::getReturnedData));
		// secret12 has 8 bytes, inside the bounds 6 to 12.
		DES_PCK pck = new DES_PCK(); pck.init(null, dek, iv, password, 6, 12, "0", null); ok(pck);
		SM4_PCK spck = new SM4_PCK(); spck.init(null, sdek, siv, spassword, 6, 12, "0", null); ok(spck);
		DES_PNG png = new DES_PNG(); png.init(null, dek, kek, skek, iv, password, "user01");
		// PNV checks the SHA1PWD that PNG produced from the same password, keys and ID.
		DES_PNV pnv = new DES_PNV(); pnv.init(null, dek, kek, skek, iv, password, "user01", ok(png, DES_PNG::getSHA1PWD)); ok(pnv);
		SM4_PNG spng = new SM4_PNG(); spng.init(null, sdek, kek, skek, siv, spassword, "user01");
		SM4_PNV spnv = new SM4_PNV(); spnv.init(null, sdek, kek, skek, siv, spassword, "user01", ok(spng, SM4_PNG::getSM4PWD)); ok(spnv);

		RSA_KPG kpg = new RSA_KPG(); kpg.init(null, "0", "2048");
		String pub = ok(kpg, RSA_KPG::getPublicKey), prv = kpg.getPrivateKey();
		// In the 2048-bit public key token, characters 16 to 528 are the 512-hex modulus and
		// characters 528 to 1040 are the exponent.
		RSA_KIM kim = new RSA_KIM(); kim.init(null, "0", pub.substring(16, 528), pub.substring(528, 1040)); ok(kim, RSA_KIM::getRSApublicKey);
		RSA_KTB ktb = new RSA_KTB(); ktb.init(null, "0", pub.substring(16, 528), "10001", "12345"); ok(ktb, RSA_KTB::getRSAprivateKey);
		// RSA_ENC is sent directly, so its code is not asserted; only its hex output feeds
		// RSA_DEC.
		RSA_ENC renc = new RSA_ENC(); renc.init(null, pub, "1", DATA); POLICY.CryptoRequest(renc);
		RSA_DEC rdec = new RSA_DEC(); rdec.init(null, prv, "1", Hex.decode(renc.getData())); ok(rdec, RSA_DEC::getData);
		RSA_DSG rdsg = new RSA_DSG(); rdsg.init(null, prv, "2", DATA);
		// The signature from DSG is hex-decoded and verified with the public key.
		RSA_DSV rdsv = new RSA_DSV(); rdsv.init(null, pub, "2", DATA, Hex.decode(ok(rdsg, RSA_DSG::getSignature))); ok(rdsv);
		RSA_KGL rkgl = new RSA_KGL(); rkgl.init(null, "0040", null, "2", pub);
		// RTL gets KGL's exported key together with the private key and must return a working key.
		RSA_RTL rrtl = new RSA_RTL(); rrtl.init(null, "0040", null, prv, Hex.decode(ok(rkgl, RSA_KGL::getExportedKey))); ok(rrtl, RSA_RTL::getWorkingKey);
		RSA_KG2 rkg2 = new RSA_KG2(); rkg2.init(null, "0040", null, "2", pub);
		RSA_RT2 rrt2 = new RSA_RT2(); rrt2.init(null, "0040", null, prv, Hex.decode(ok(rkg2, RSA_KG2::getExportedKey))); ok(rrt2, RSA_RT2::getWorkingKey);
		// The working key from RSA_KG2 serves as the AES key for encryption and decryption.
		AES_ENC aenc = new AES_ENC(); aenc.init(null, rkg2.getWorkingKey(), "1", "2", "1", null, new byte[32]);
		AES_DEC adec = new AES_DEC(); adec.init(null, rkg2.getWorkingKey(), "1", "2", "1", null, ok(aenc, AES_ENC::getReturnedData)); ok(adec, AES_DEC::getOV);

		SM2_KPG skpg = new SM2_KPG(); skpg.init(null, "2");
		String spub = ok(skpg, SM2_KPG::getPublicKey), sprv = skpg.getPrivateKey();
		// The SM2 public key token holds x at characters 16 to 80 and y at 80 to 144, 64 hex
		// characters each.
		SM2_KIM skim = new SM2_KIM(); skim.init(null, "0", spub.substring(16, 80), spub.substring(80, 144)); ok(skim, SM2_KIM::getSM2publicKey);
		SM2_KTB sktb = new SM2_KTB(); sktb.init(null, "0", spub.substring(16, 80), spub.substring(80, 144), spub.substring(16, 80)); ok(sktb, SM2_KTB::getSM2privateKey);
		SM2_ENC senc2 = new SM2_ENC(); senc2.init(null, spub, "2", DATA);
		// DEC takes the ciphertext that ENC returned, with the matching private key.
		SM2_DEC sdec2 = new SM2_DEC(); sdec2.init(null, sprv, "2", ok(senc2, SM2_ENC::getOutData)); ok(sdec2, SM2_DEC::getOutData);
		SM2_DSG sdsg = new SM2_DSG(); sdsg.init(null, sprv, "2", "id".getBytes(), DATA);
		SM2_DSV sdsv = new SM2_DSV(); sdsv.init(null, spub, "2", "id".getBytes(), DATA, Hex.decode(ok(sdsg, SM2_DSG::getSignature))); ok(sdsv);
		SM2_KGL s2kgl = new SM2_KGL(); s2kgl.init(null, "0040", null, "1", spub);
		SM2_STL s2stl = new SM2_STL(); s2stl.init(null, "0040", null, "1", sprv, Hex.decode(ok(s2kgl, SM2_KGL::getExportedKey))); ok(s2stl, SM2_STL::getWorkingKey);
		SM2_DG2 dg2 = new SM2_DG2(); dg2.init(null, sprv, DATA, "cert".getBytes());
		// DV2 is given the P7B that DG2 built and must return a public key field.
		SM2_DV2 dv2 = new SM2_DV2(); dv2.init(null, DATA, ok(dg2, SM2_DG2::getP7B).getBytes()); ok(dv2, SM2_DV2::getSM2PubKey);
		SM2_PCG pcg = new SM2_PCG(); pcg.init(null, spub, DATA, "signature".getBytes());
		SM2_PKX pkx = new SM2_PKX(); pkx.init(null, DATA, ok(pcg, SM2_PCG::getP7B).getBytes()); ok(pkx, SM2_PKX::getSM2PubKey);
		SHA_OWH sha = new SHA_OWH(); sha.init(null, "1", null, DATA);
		// The second hash continues from the vector the first one returned, after hex-decoding it.
		SHA_OWH sha2 = new SHA_OWH(); sha2.init(null, "1", Hex.decode(ok(sha, SHA_OWH::getVector)), DATA); ok(sha2, SHA_OWH::getHASH);
		// SM3 hashing with the SM2 public key and an ID.
		SM3_OWH sm3 = new SM3_OWH(); sm3.init(null, "2", spub, "id".getBytes(), null, DATA); ok(sm3, SM3_OWH::getHASH);
	}
}
