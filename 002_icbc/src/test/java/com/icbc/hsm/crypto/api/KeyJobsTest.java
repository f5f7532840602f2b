/*
 * Runs the key management jobs through HsmDESAPIs, HsmSM4APIs, HsmRSAAPIs, HsmSM2APIs,
 * KeyManagement, ICBCfeature and HsmInternal against the HsmStandIn server that HsmTestSupport
 * starts, checking the classes against each other: a key made by one call must give the same check
 * value when another call imports, exports or recomputes it. Each result is a String array whose
 * element 0 is the result code. For the generate calls, element 1 is the key as later passed back
 * to the library, element 2 its check value, and element 3 the key encrypted under the KEK given,
 * which is null when none was given. Calls expected to fail are made without ok and their code is
 * compared directly.
 */
package com.icbc.hsm.crypto.api;

import static com.icbc.hsm.crypto.commands.HsmCmdConstant.DEK;
import static com.icbc.hsm.crypto.commands.HsmCmdConstant.DOUBLE;
import static com.icbc.hsm.crypto.commands.HsmCmdConstant.KEK;
import static com.icbc.hsm.crypto.commands.HsmCmdConstant.KGK;
import static com.icbc.hsm.crypto.commands.HsmCmdConstant.TRIPLE;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icbc.bcpkix.org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import com.icbc.bcpkix.org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import com.icbc.bcprov.org.bouncycastle.asn1.x500.X500Name;
import com.icbc.bcprov.org.bouncycastle.jce.interfaces.ECPublicKey;
import com.icbc.hsm.HsmTestSupport;
import com.icbc.hsm.crypto.application.ICBCfeature;
import com.icbc.hsm.crypto.application.KeyManagement;
import com.icbc.hsm.crypto.commands.RSA_KIM;
import com.icbc.hsm.software.TestKeys;
import com.icbc.hsm.utils.encoders.Base64;
import com.icbc.hsm.utils.encoders.Hex;

import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.util.Date;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Key management jobs H8-H17 and H19 through the API classes, against the HSM stand-in. */
class KeyJobsTest {

	/**
	 * JUnit makes a new instance for each test method, so these API objects are not shared between
	 * tests.
	 */
	private final HsmDESAPIs des = new HsmDESAPIs();
	private final HsmSM4APIs sm4 = new HsmSM4APIs();
	private final HsmRSAAPIs rsa = new HsmRSAAPIs();
	private final HsmSM2APIs sm2 = new HsmSM2APIs();
	private final KeyManagement km = new KeyManagement();

	@BeforeAll
	static void start() {
		HsmTestSupport.start();
	}

	/** Expects a normal code and returns the result. */
	private static String[] ok(String[] result) {
		// Any other code fails the test at once, so callers that expect a failing code skip this
		// helper and read element 0 themselves.
		assertEquals("0000", result[0]);
		return result;
	}

	/**
	 * A fresh triple-length DES key made with no KEK of its own; element 1 is the form the other
	 * calls accept as a KEK argument.
	 */
	private String desKek() {
		return ok(des.generateRandomKey(KEK, TRIPLE, null, null))[1];
	}

	/**
	 * The SM4 counterpart of desKek, with no length argument since SM4 keys have one size.
	 */
	private String sm4Kek() {
		return ok(sm4.generateRandomKey(KEK, null, null))[1];
	}

	@Test
	void h8DesKeysAreRandomAndExportedUnderTheKek() {
		String kek = desKek();
		String[] a = ok(des.generateRandomKey(DEK, DOUBLE, null, kek));
		String[] b = ok(km.generateDESkey("DEK", kek));
		String[] c = ok(km.generateDESkey2("MAK", kek, "single"));
		// The exported length follows the length asked: DOUBLE gives 32 hex digits (16 bytes),
		// generateDESkey for DEK gives 48 (24 bytes) and "single" gives 16 (8 bytes).
		assertEquals(32, a[3].length());
		assertEquals(48, b[3].length());
		assertEquals(16, c[3].length());
		// Two keys made under the same KEK must have different check values.
		assertNotEquals(a[2], b[2]);
		// Without a KEK the call still succeeds but leaves the exported form null.
		assertNull(ok(km.generateDESkey("PIK", null))[3]);
	}

	@Test
	void h9Sm4KeysAreRandomAndExportedUnderTheKek() {
		String kek = sm4Kek();
		String[] a = ok(sm4.generateRandomKey(DEK, null, kek));
		String[] b = ok(km.generateSM4key("MAK", kek));
		String[] c = ok(new ICBCfeature().generateSM4key(kek));
		String[] d = ok(km.generateSm4Kek(kek));
		// An SM4 key is 16 bytes, so its export under the KEK is 32 hex digits.
		assertEquals(32, a[3].length());
		assertNotEquals(a[2], b[2]);
		assertNotEquals(c[2], d[2]);
	}

	@Test
	void h10ImportedKeysKeepTheirCheckValue() {
		String kek = desKek();
		String[] key = ok(des.generateRandomKey(DEK, DOUBLE, null, kek)), other = ok(km.generateDESkey("DEK", kek));
		// Importing the exported form under the same KEK must give back the check value from
		// generation.
		assertEquals(key[2], ok(des.importKey(DEK, key[3], kek))[2]);
		// importDESkey compares an expected check value, and its first 6 hex digits are enough to
		// pass.
		assertEquals(key[2], ok(km.importDESkey("DEK", kek, key[3], key[2].substring(0, 6)))[2]);
		// Another key's check value gives the code 1234 instead of an import.
		assertEquals("1234", km.importDESkey("DEK", kek, key[3], other[2])[0]);
		// Importing a different key's export must give a different check value, so the value
		// depends on the key imported.
		assertNotEquals(key[2], ok(des.importKey(DEK, other[3], kek))[2]);

		String skek = sm4Kek();
		String[] s = ok(sm4.generateRandomKey(DEK, null, skek)), t = ok(sm4.generateRandomKey(DEK, null, skek));
		// Tries a true prefix of the check value and two fixed values; the expected code comes
		// from startsWith, so the assertion holds even if a fixed value happens to match.
		for (String kcv : new String[] {s[2].substring(0, 8), "ABCDEF12", "12345678"}) {
			// importKey and importKey2 are given different key types, DEK and KEK, but must agree
			// on the code and the check value for each candidate.
			String[] imported = sm4.importKey(DEK, s[3], skek, kcv), imported2 = sm4.importKey2(KEK, s[3], skek, kcv);
			assertEquals(s[2].startsWith(kcv) ? "0000" : "1234", imported[0], kcv);
			assertEquals(imported[0], imported2[0]);
			assertEquals(imported[2], imported2[2]);
		}
		// With a null check value nothing is compared and the import succeeds.
		assertEquals(s[2], ok(sm4.importKey(DEK, s[3], skek, null))[2]);
		assertEquals(s[2], ok(km.importSM4key("DEK", skek, s[3], s[2].substring(0, 6)))[2]);
		assertEquals(s[2], ok(km.importSM4key("KEK", skek, s[3], null))[2]);
		assertEquals("1234", km.importSM4key("DEK", skek, s[3], t[2])[0]);
		// importSM4Key2 takes a clear key: the same clear value gives the same check value twice,
		// and changing only its first byte changes it.
		String[] clear = ok(km.importSM4Key2(DEK, "00112233445566778899AABBCCDDEEFF"));
		assertEquals(clear[2], ok(km.importSM4Key2(DEK, "00112233445566778899AABBCCDDEEFF"))[2]);
		assertNotEquals(clear[2], ok(km.importSM4Key2(DEK, "FF112233445566778899AABBCCDDEEFF"))[2]);
	}

	@Test
	void h11ExportedKeysImportBackUnderTheNewKek() {
		String kek = desKek(), kek2 = desKek();
		String[] key = ok(des.generateRandomKey(DEK, DOUBLE, null, kek));
		// Exporting under the KEK the key was made with must return exactly the first export and
		// check value, in the order code, key under KEK, check value.
		assertArrayEquals(new String[] {"0000", key[3], key[2]}, des.keyExport(key[1], kek));
		// Moving the key to a second KEK changes the encrypted form but not the key, which the
		// import under kek2 proves by its check value.
		String[] moved = ok(des.keyExport(key[1], kek2));
		assertNotEquals(key[3], moved[1]);
		assertEquals(key[2], ok(des.importKey(DEK, moved[1], kek2))[2]);

		String skek = sm4Kek(), skek2 = sm4Kek();
		String[] s = ok(sm4.generateRandomKey(DEK, null, skek)), t = ok(sm4.generateRandomKey(DEK, null, skek));
		assertArrayEquals(new String[] {"0000", s[3], s[2]}, sm4.keyExport(s[1], skek, "DEK"));
		assertArrayEquals(new String[] {"0000", s[3], s[2]}, new ICBCfeature().keyExport(s[1], skek));
		// Naming MAK as the type of a key made as DEK must give the code 9997.
		assertEquals("9997", sm4.keyExport(s[1], skek, "MAK")[0]);
		// Both keys are under skek; the first check value is passed as an 8-digit prefix and the
		// second in full, and both keys come back under skek2 in elements 1 and 2 with their full
		// check values in 3 and 4.
		String[] bifs = ok(new ICBCfeature().exportBIFSKey(skek, skek2, s[3], t[3], s[2].substring(0, 8), t[2]));
		assertEquals(s[2], bifs[3]);
		assertEquals(t[2], bifs[4]);
		assertEquals(s[2], ok(sm4.importKey(DEK, bifs[1], skek2, null))[2]);
		assertEquals(t[2], ok(sm4.importKey(DEK, bifs[2], skek2, null))[2]);
		// Passing the second key's check value for the first gives 1234.
		assertEquals("1234", new ICBCfeature().exportBIFSKey(skek, skek2, s[3], t[3], t[2], null)[0]);
	}

	@Test
	void h12DerivedKeysDependOnTheData() {
		// The KGK is made with no KEK, so only its element 1 is used, as the derivation key.
		String kek = desKek(), kgk = ok(des.generateRandomKey(KGK, DOUBLE, null, null))[1];
		// Eight bytes of data give a single-length key: 16 hex digits under the KEK.
		String[] d = ok(des.diversifyKey(kgk, kek, "1122334455667788"));
		assertEquals(16, d[3].length());
		assertEquals(d[2], ok(km.diversifyDESkey(kgk, kek, "1122334455667788"))[2]);
		assertEquals(d[2], ok(des.importKey(DEK, d[3], kek))[2]);
		// Different data gives a different key, and with a null KEK the call still succeeds.
		assertNotEquals(d[2], ok(des.diversifyKey(kgk, null, "8877665544332211"))[2]);
		// Sixteen bytes of data through diversifyKey2 give a double-length key of 32 hex digits,
		// and changing only the last data digit changes it.
		String[] d2 = ok(des.diversifyKey2(kgk, "1", kek, "11223344556677881122334455667788"));
		assertEquals(32, d2[3].length());
		assertNotEquals(d2[2], ok(des.diversifyKey2(kgk, "1", kek, "11223344556677881122334455667789"))[2]);

		String skek = sm4Kek(), skgk = ok(sm4.generateRandomKey(KGK, null, null))[1];
		String data = "00112233445566778899AABBCCDDEEFF";
		// The SM4 derivation takes 16 bytes of data, 32 hex digits; the SM4 key must import under
		// skek with the same check value.
		String[] s = ok(sm4.diversifyKey(skgk, skek, data));
		assertEquals(s[2], ok(km.diversifySM4key(skgk, skek, data))[2]);
		assertEquals(s[2], ok(sm4.importKey(DEK, s[3], skek, null))[2]);
		assertNotEquals(s[2], ok(sm4.diversifyKey(skgk, null, "F0112233445566778899AABBCCDDEEFF"))[2]);
	}

	@Test
	void h13CheckValuesOfDesAndSm4Keys() {
		String[] key = ok(des.generateRandomKey(DEK, DOUBLE, null, null)), other = ok(des.generateRandomKey(DEK, DOUBLE, null, null));
		// Recomputing the check value from the key blob must match the one from generation,
		// through the DES API and through KeyManagement.getKeyKCV.
		assertEquals(key[2], ok(des.GetDESKcv(key[1]))[1]);
		assertEquals(key[2], ok(km.getKeyKCV(key[1]))[1]);
		assertEquals(other[2], ok(km.getKeyKCV(other[1]))[1]);
		String[] s = ok(sm4.generateRandomKey(DEK, null, null));
		assertEquals(s[2], ok(sm4.GetSM4Kcv(s[1]))[1]);
		// getKeyKCV also accepts the SM4 blob and returns its check value.
		assertEquals(s[2], ok(km.getKeyKCV(s[1]))[1]);
		// The SM4 blob with its first 8 characters cut off gives 9999 instead of a value.
		assertEquals("9999", km.getKeyKCV(s[1].substring(8))[0]);
	}

	@Test
	void h14KeysFromComponents() {
		HsmInternal internal = new HsmInternal();
		String c1 = "0123456789ABCDEFFEDCBA9876543210", c2 = "00112233445566778899AABBCCDDEEFF";
		// Two 16-byte components of a double-length DES key: swapping their order keeps the check
		// value, while leaving one out changes it.
		String[] ab = ok(internal.composeDESKey(DEK, null, DOUBLE, new String[] {c1, c2}));
		assertEquals(ab[2], ok(internal.composeDESKey(DEK, null, DOUBLE, new String[] {c2, c1}))[2]);
		assertNotEquals(ab[2], ok(internal.composeDESKey(DEK, null, DOUBLE, new String[] {c1}))[2]);
		assertEquals(ab[2], ok(des.GetDESKcv(ab[1]))[1]);
		String[] s = ok(internal.composeSM4Key(DEK, null, new String[] {c1, c2}));
		assertEquals(s[2], ok(internal.composeSM4Key(DEK, null, new String[] {c2, c1}))[2]);
		assertNotEquals(s[2], ok(internal.composeSM4Key(DEK, null, new String[] {c2}))[2]);
		// a component the command refuses is not replaced by the one before it
		assertNotEquals("0000", internal.composeDESKey(DEK, null, DOUBLE, new String[] {c1, "XYZ"})[0]);
		// A component two hex digits short must also give a non-zero code.
		assertNotEquals("0000", internal.composeSM4Key(DEK, null, new String[] {c1, c1.substring(2)})[0]);

		RSAPublicKey pub = (RSAPublicKey) TestKeys.RSA.getPublic();
		// Modulus and private exponent of the fixed RSA pair in TestKeys, as hex strings without
		// leading zeros.
		String modulus = pub.getModulus().toString(16), d = ((RSAPrivateKey) TestKeys.RSA.getPrivate()).getPrivateExponent().toString(16);
		// The composed private blob is 1560 characters, and its first 1048 hold a public key from
		// which getRSAmodulus reads the modulus back.
		String prv = ok(internal.composeRSAKey("0", modulus, "10001", d))[1];
		assertEquals(1560, prv.length());
		assertEquals(pub.getModulus(), KeyManagement.getRSAmodulus(prv.substring(0, 1048)));
		// Changing d changes the blob, so the exponent is part of it.
		assertNotEquals(prv, ok(internal.composeRSAKey("0", modulus, "10001", "1" + d))[1]);
		// The encoded SM2 point with its first byte dropped, upper-cased: X then Y, 64 hex digits
		// each.
		String xy = Hex.toHexString(TestKeys.sm2Point()).substring(2).toUpperCase();
		// X is passed again as the private value; the test checks only that the public point is
		// read back out of the private blob.
		String sm2Prv = ok(internal.composeSM2Key("0", xy.substring(0, 64), xy.substring(64), xy.substring(0, 64)))[1];
		assertEquals(xy, KeyManagement.getSM2XYfromPrv(sm2Prv));
	}

	@Test
	void h15SymmetricKeysUnderRsaAndSm2Keys() {
		// Element 1 of the pair is what the generate calls wrap with and element 2 what the import
		// calls unwrap with.
		String[] pair = ok(rsa.RSAkeyPairGenerate("0", "2048"));
		// Element 1 is the DES key blob and element 2 the key encrypted under the RSA public key
		// in hex; importing that with the private key must give back the same blob.
		String[] des3 = ok(rsa.desKeyGenerate(pair[1], DEK, TRIPLE));
		assertEquals(des3[1], ok(rsa.desKeyImport(pair[2], DEK, Hex.decode(des3[2])))[1]);
		String[] des2 = ok(km.generateDESkey1("MAK", pair[1]));
		assertNotEquals(des3[1], des2[1]);
		// KeyManagement.importDESkey is static and must restore the key made by generateDESkey1.
		assertEquals(des2[1], ok(KeyManagement.importDESkey("MAK", pair[2], des2[2]))[1]);
		String[] aes = ok(rsa.aesKeyGenerate(pair[1], DEK, "2"));
		assertEquals(aes[1], ok(rsa.aesKeyImport(pair[2], DEK, Hex.decode(aes[2])))[1]);
		String[] aes2 = ok(km.generateAESkey("DEK", pair[1], "3"));
		assertEquals(aes2[1], ok(KeyManagement.importAESkey("DEK", pair[2], aes2[2]))[1]);

		String[] sm2Pair = ok(sm2.sm2KeyPairGenerate("0"));
		String[] s = ok(sm2.sm4KeyGenerate(sm2Pair[1], DEK));
		assertEquals(s[1], ok(sm2.sm4KeyImport(sm2Pair[2], DEK, Hex.decode(s[2])))[1]);
		String[] s2 = ok(km.generateSM4key1("DEK", sm2Pair[1]));
		assertEquals(s2[1], ok(km.importSM4key("DEK", sm2Pair[2], s2[2]))[1]);
		// The extra "1" is passed again on import below, and both must succeed with the same key.
		String[] s1 = ok(km.generateSM4key1("PIK", sm2Pair[1], "1"));
		assertNotEquals(s2[1], s1[1]);
		assertEquals(s1[1], ok(km.importSM4key1("PIK", sm2Pair[2], s1[2], "1"))[1]);
		// a null kcv, which the javadoc allows, gives a result code rather than an exception
		assertEquals("9997", km.generateSM4key1("DEK", null)[0]);
		assertEquals("9997", km.generateSM4key1("DEK", null, "1")[0]);
		assertEquals("9997", km.generateDESkey1("DEK", null)[0]);
	}

	@Test
	void h16KeyPairsAreRandomAndOfTheLengthAsked() {
		String[] a = ok(km.generateRSAkeyPair("2048")), b = ok(rsa.RSAkeyPairGenerate("0", "1024"));
		// The modulus read from the public blob must have exactly the bit length asked: 2048 and
		// 1024.
		assertEquals(2048, KeyManagement.getRSAmodulus(a[1]).bitLength());
		assertEquals(1024, KeyManagement.getRSAmodulus(b[1]).bitLength());
		// Characters 16 to 527 of the public and the private blob must match: 512 hex digits, 256
		// bytes, the size of a 2048-bit modulus.
		assertEquals(a[1].substring(16, 528), a[2].substring(16, 528));
		String[] s = ok(km.generateSM2keyPair()), t = ok(sm2.sm2KeyPairGenerate("0"));
		// The point read from the public blob and the one read from the private blob must agree,
		// and a second pair must have a different point.
		assertEquals(KeyManagement.getSM2XY(s[1]), KeyManagement.getSM2XYfromPrv(s[2]));
		assertNotEquals(KeyManagement.getSM2XY(s[1]), KeyManagement.getSM2XY(t[1]));
	}

	@Test
	void h17PublicAndPrivateKeysImported(@TempDir Path dir) throws Exception {
		RSAPublicKey pub = (RSAPublicKey) TestKeys.RSA.getPublic();
		String modulus = pub.getModulus().toString(16);
		// importRSApublicKey takes the X.509 encoding as raw bytes and also Base64-encoded; all
		// the import paths below must give this same blob.
		String blob = ok(km.importRSApublicKey(pub.getEncoded()))[1];
		assertEquals(pub.getModulus(), KeyManagement.getRSAmodulus(blob));
		// 65537 is the value of the hex string "10001" passed to the other import calls.
		assertEquals(BigInteger.valueOf(65537), KeyManagement.getRSAexponent(blob));
		assertEquals(blob, ok(km.importRSApublicKey(Base64.encode(pub.getEncoded())))[1]);
		assertEquals(blob, ok(km.importRSApublicKey2(modulus, "10001"))[1]);
		assertEquals(blob, ok(rsa.importPubKey("0", modulus, "10001"))[1]);
		// Building the request, sending it with CryptoRequest and reading the key from the request
		// object must give the same blob as the one-call form.
		RSA_KIM kim = HsmRSAAPIs.buildRSAKIMReq("0", modulus, "10001");
		rsa.CryptoRequest(kim);
		assertEquals(blob, HsmRSAAPIs.getRSApubKey(kim));
		String d = ((RSAPrivateKey) TestKeys.RSA.getPrivate()).getPrivateExponent().toString(16);
		// The imported private blob, like the composed one, holds the public key in its first 1048
		// characters.
		assertEquals(pub.getModulus(), KeyManagement.getRSAmodulus(ok(rsa.importPrvKey("0", modulus, "10001", d))[1].substring(0, 1048)));
		// Bytes that are no key encoding give 9997 rather than an exception.
		assertEquals("9997", km.importRSApublicKey("not a key".getBytes())[0]);

		// A fresh SM2 pair from the BouncyCastle provider; getEncoded(false) is the uncompressed
		// point and substring(2) drops its first byte, leaving X then Y.
		KeyPairGenerator gen = KeyPairGenerator.getInstance("EC", TestKeys.BC);
		gen.initialize(new ECGenParameterSpec("sm2p256v1"));
		KeyPair pair = gen.generateKeyPair();
		String xy = Hex.toHexString(((ECPublicKey) pair.getPublic()).getQ().getEncoded(false)).substring(2);
		String sm2Blob = ok(km.importSM2publicKey(xy.substring(0, 64), xy.substring(64)))[1];
		// Both sides are upper-cased, so only the digits are compared.
		assertEquals(xy.toUpperCase(), KeyManagement.getSM2XY(sm2Blob).toUpperCase());
		assertEquals(sm2Blob, ok(sm2.sm2PubKeyImport("0", xy.substring(0, 64), xy.substring(64)))[1]);
		X500Name name = new X500Name("CN=test");
		// Issuer and subject are the same name, both dates are the current moment, and the
		// certificate is signed with the pair's own private key.
		byte[] cert = new JcaX509v3CertificateBuilder(name, BigInteger.ONE, new Date(), new Date(), name, pair.getPublic())
				.build(new JcaContentSignerBuilder("SM3withSM2").setProvider(TestKeys.BC).build(pair.getPrivate())).getEncoded();
		assertEquals(sm2Blob, SM2envelope.getPublicKeyFromCert(cert));
		Path file = Files.write(dir.resolve("sm2.cer"), cert);
		// parsePublicKeyFromCert reads the certificate from a path; a path with no file gives
		// 9997.
		assertArrayEquals(new String[] {"0000", sm2Blob}, km.parsePublicKeyFromCert(file.toString()));
		assertEquals("9997", km.parsePublicKeyFromCert(dir.resolve("none.cer").toString())[0]);
	}

	@Test
	void h19RandomDataOfTheLengthAsked() {
		// generateRandomData takes the length as four hex digits and returns that many hex
		// characters: "0020" is 32, "000A" is 10; generateRandom(16) counts bytes and so also
		// gives 32.
		String a = ok(des.generateRandomData("0020"))[1], b = ok(km.generateRandom(16))[1];
		assertTrue(a.matches("\\p{XDigit}{32}"), a);
		assertTrue(b.matches("\\p{XDigit}{32}"), b);
		assertNotEquals(a, b);
		assertEquals(10, ok(des.generateRandomData("000A"))[1].length());
	}

	@Test
	void keysOfTheWrongLengthAreRefusedBeforeAnythingIsSent() {
		// Cutting 2 characters off each key leaves keys one byte short.
		String kek = desKek(), skek = sm4Kek(), shortDes = kek.substring(2), shortSm4 = skek.substring(2);
		String[] sm2Pair = ok(sm2.sm2KeyPairGenerate("0"));
		assertEquals("9997", des.GetDESKcv(shortDes)[0]);
		assertEquals("9997", des.generateRandomKey(DEK, DOUBLE, null, shortDes)[0]);
		assertEquals("9997", des.keyExport(kek, shortDes)[0]);
		assertEquals("9997", des.diversifyKey(shortDes, kek, "1122334455667788")[0]);
		assertEquals("9997", des.diversifyKey(kek, shortDes, "1122334455667788")[0]);
		assertEquals("9997", des.diversifyKey2(shortDes, "1", kek, "1122334455667788")[0]);
		assertEquals("9997", des.diversifyKey2(kek, "1", shortDes, "1122334455667788")[0]);
		assertEquals("9997", sm4.importKey(DEK, "00112233445566778899AABBCCDDEEFF", shortSm4, null)[0]);
		assertEquals("9997", sm4.diversifyKey(shortSm4, skek, "00112233445566778899AABBCCDDEEFF")[0]);
		assertEquals("9997", sm4.diversifyKey(skek, shortSm4, "00112233445566778899AABBCCDDEEFF")[0]);
		// Data of 15 bytes, 30 hex digits, where the derivation takes 16.
		assertEquals("9997", sm4.diversifyKey(skek, skek, "00112233445566778899AABBCCDDEE")[0]);
		// Public and private SM2 blobs one byte short.
		assertEquals("9997", sm2.sm4KeyGenerate(sm2Pair[1].substring(2), DEK)[0]);
		assertEquals("9997", sm2.sm4KeyImport(sm2Pair[2].substring(2), DEK, new byte[16])[0]);
	}
}
