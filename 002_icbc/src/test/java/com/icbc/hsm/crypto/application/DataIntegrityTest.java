/*
 * Checks MACs, the GCF key import and hashes through DataIntegrity, ICBCfeature and the DES and
 * SM4 APIs, using one DES and one SM4 key made once for the class in keys. Long inputs are sized
 * to cross the piece limits named in the test comments, and a byte changed past the first piece
 * must change the result. Hashes from the library are compared with BouncyCastle digests of the
 * same bytes; the SM2 hash with ID is compared with an SM3 over the Z value built by z, followed
 * by the data.
 */
package com.icbc.hsm.crypto.application;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icbc.bcprov.org.bouncycastle.crypto.Digest;
import com.icbc.bcprov.org.bouncycastle.crypto.digests.SHA1Digest;
import com.icbc.bcprov.org.bouncycastle.crypto.digests.SHA256Digest;
import com.icbc.bcprov.org.bouncycastle.crypto.digests.SHA384Digest;
import com.icbc.bcprov.org.bouncycastle.crypto.digests.SHA512Digest;
import com.icbc.bcprov.org.bouncycastle.crypto.digests.SM3Digest;
import com.icbc.hsm.HsmTestSupport;
import com.icbc.hsm.crypto.api.HsmDESAPIs;
import com.icbc.hsm.crypto.api.HsmSM2APIs;
import com.icbc.hsm.crypto.api.HsmSM4APIs;
import com.icbc.hsm.utils.encoders.Hex;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** MACs, the GCF key reset and hashes (jobs H35-H37) against the HSM stand-in. */
class DataIntegrityTest {

	static String des;
	static String sm4;
	final DataIntegrity integrity = new DataIntegrity();
	final ICBCfeature feature = new ICBCfeature();

	@BeforeAll
	static void keys() {
		HsmTestSupport.start();
		// Element 1 of the generate result is the key form the MAC and hash calls take.
		des = new HsmDESAPIs().generateRandomKey("0070", "2", "00000000", null)[1];
		sm4 = new HsmSM4APIs().generateRandomKey("0070", "00000000", null)[1];
	}

	/** 5000 bytes: two requests chained through the 4096-byte boundary. */
	@Test
	void macsGenerateAndVerify() {
		byte[] data = DataProtectingTest.data(5000);
		byte[] other = data.clone();
		// The changed byte lies past 4096, in the second request, so verification must see data
		// beyond the first piece.
		other[4500] ^= 1;
		for (String key : List.of(des, sm4)) {
			String[] mac = integrity.generateMac(key, data);
			assertEquals("0000", mac[0]);
			// The MAC of only the first 4096 bytes must differ from the MAC of all 5000.
			assertNotEquals(mac[1], integrity.generateMac(key, Arrays.copyOf(data, 4096))[1]);
			assertTrue(integrity.verfiyMac(key, data, mac[1]));
			assertFalse(integrity.verfiyMac(key, other, mac[1]));
		}
		// asmsMac must equal generateMac for the SM4 key.
		assertEquals(integrity.generateMac(sm4, data)[1], feature.asmsMac(sm4, data)[1]);
		String[] mac2 = integrity.generateMac2(sm4, data, "user01");
		assertEquals("0000", mac2[0]);
		assertNotEquals(mac2[1], integrity.generateMac2(sm4, other, "user01")[1]);
		for (int n : new int[] {31, 40}) {
			String[] pboc = integrity.generatePBOCMac(sm4, Arrays.copyOf(data, n));
			assertEquals("0000", pboc[0]);
			assertTrue(integrity.verifyPBOCMac(sm4, Arrays.copyOf(data, n), pboc[1]));
			// Data one byte longer than what was MACed must fail verification.
			assertFalse(integrity.verifyPBOCMac(sm4, Arrays.copyOf(other, n + 1), pboc[1]));
		}
		String[] dcep = feature.generateDcepMac(sm4, Arrays.copyOf(data, 20));
		assertTrue(feature.verifyDcepMac(sm4, Arrays.copyOf(data, 20), dcep[1]));
		assertFalse(feature.verifyDcepMac(sm4, Arrays.copyOf(data, 21), dcep[1]));
		String[] mac8583 = feature.generate8583Mac(des, Arrays.copyOf(data, 21));
		assertEquals("0000", mac8583[0]);
		assertNotEquals(mac8583[1], feature.generate8583Mac(des, Arrays.copyOfRange(data, 1, 22))[1]);
		HsmDESAPIs desApi = new HsmDESAPIs();
		assertEquals("0000", desApi.macVerify(des, Arrays.copyOf(data, 64), desApi.macGenerate(des, Arrays.copyOf(data, 64))[1])[0]);
		HsmSM4APIs sm4Api = new HsmSM4APIs();
		assertEquals("0000", sm4Api.GEAGfileMacGenerate(sm4, Arrays.copyOf(data, 32))[0]);
		// 32 bytes are accepted, while 31 give 9998.
		assertEquals("9998", sm4Api.GEAGfileMacGenerate(sm4, Arrays.copyOf(data, 31))[0]);
		String[] geag = sm4Api.GEAGencryption(sm4, Arrays.copyOf(data, 20), "0");
		// Encrypting with "0" and then decrypting the result with "1" must return the original
		// bytes as hex.
		assertEquals(Hex.toHexString(Arrays.copyOf(data, 20)), sm4Api.GEAGencryption(sm4, Hex.decode(geag[2]), "1")[2]);
	}

	@Test
	void gcfKeyResetImportsTheKeyItsMacProves() {
		HsmDESAPIs desApi = new HsmDESAPIs();
		// The KEK is made with no KEK; the MAC key is made under it, so element 3 is its encrypted
		// form for key4GCF.
		String kek = desApi.generateRandomKey("0010", "2", "00000000", null)[1];
		String[] mak = desApi.generateRandomKey("0070", "2", "00000000", kek);
		byte[] kcData = DataProtectingTest.data(16);
		// mac4GCF over kcData gives the value key4GCF checks before importing; the same call with
		// 17 bytes of data gives 0099.
		String kcv = feature.mac4GCF(mak[1], kcData)[1];
		String[] imported = feature.key4GCF(kek, "0070", mak[3], kcv, kcData);
		assertEquals("0000", imported[0]);
		assertEquals(mak[2], imported[2]);
		assertEquals("0099", feature.key4GCF(kek, "0070", mak[3], kcv, DataProtectingTest.data(17))[0]);
	}

	/** Data over 4096 (SHA) or 6000 (SM3) bytes is hashed in chained pieces; checked against BouncyCastle. */
	@Test
	void hashesOfDataAndFiles(@TempDir Path dir) throws Exception {
		// 14000 bytes cross both the 4096 and the 6000 limits; the file holds 2 * 4096 + 7 = 8199
		// bytes, two full 4096-byte pieces and 7 more.
		byte[] data = DataProtectingTest.data(14000);
		List<Function<byte[], String[]>> shas = List.of(integrity::sha1, integrity::sha256, integrity::sha384,
				integrity::sha512);
		List<Digest> digests = List.of(new SHA1Digest(), new SHA256Digest(), new SHA384Digest(), new SHA512Digest());
		Path file = dir.resolve("data");
		Files.write(file, Arrays.copyOf(data, 2 * 4096 + 7));
		List<Function<String, String[]>> fileShas = List.of(integrity::sha1, integrity::sha256, integrity::sha384,
				integrity::sha512);
		for (int i = 0; i < 4; i++) {
			assertEquals(digest(digests.get(i), data), shas.get(i).apply(data)[1]);
			assertEquals(digest(digests.get(i), Arrays.copyOf(data, 2 * 4096 + 7)), fileShas.get(i).apply(file.toString())[1]);
		}
		assertEquals(digest(new SM3Digest(), data), integrity.sm3(data)[1]);
		assertEquals(digest(new SM3Digest(), Arrays.copyOf(data, 2 * 4096 + 7)), integrity.sm3(file.toString())[1]);
		// Characters 16 to 143 of the public blob: 128 hex digits, X and Y.
		String xy = new HsmSM2APIs().sm2KeyPairGenerate("0")[1].substring(16, 144);
		assertEquals(digest(new SM3Digest(), concat(z(xy), data)), integrity.sm3_withid(data, xy)[1]);
		// A missing file and a directory both give 9999.
		assertEquals("9999", integrity.sha256(dir.resolve("missing").toString())[0]);
		assertEquals("9999", integrity.sm3(dir.toString())[0]);
	}

	/**
	 * One-shot BouncyCastle digest of all the bytes, as lower-case hex.
	 */
	static String digest(Digest digest, byte[] data) {
		byte[] out = new byte[digest.getDigestSize()];
		digest.update(data, 0, data.length);
		digest.doFinal(out, 0);
		return Hex.toHexString(out);
	}

	/** SM2 Z value for the ID 1234567812345678 and the public key X||Y (GB/T 32918). */
	static byte[] z(String xy) {
		// The input is the ID length in bits as two bytes (16 * 8 = 128, so 00 80), the ID, curve
		// a and b, the generator's x and y, then X and Y of the public key.
		var curve = com.icbc.bcprov.org.bouncycastle.asn1.gm.GMNamedCurves.getByName("sm2p256v1");
		byte[] id = "1234567812345678".getBytes();
		byte[] in = concat(new byte[] {0, (byte) (id.length * 8)}, id, curve.getCurve().getA().getEncoded(),
				curve.getCurve().getB().getEncoded(), curve.getG().getAffineXCoord().getEncoded(),
				curve.getG().getAffineYCoord().getEncoded(), Hex.decode(xy));
		return Hex.decode(digest(new SM3Digest(), in));
	}

	static byte[] concat(byte[]... parts) {
		// Joins the parts in argument order; zero parts give an empty array.
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		for (byte[] part : parts) {
			out.writeBytes(part);
		}
		return out.toByteArray();
	}
}
