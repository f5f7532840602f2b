/*
 * Checks the library's RSA and SM2 encryption, SM2 and RSA-PSS signing, and signature format
 * converters against BouncyCastle and the JDK as independent references. Each check produces
 * output on one side and consumes it on the other, so any mismatch in padding, ciphertext layout,
 * user ID or DER form fails an assertion. The two helpers build the BouncyCastle SM2 engine and
 * the JDK PSS verifier with the parameters these comparisons depend on. The last test also runs
 * SM2Compat.main and checks the validate lines it prints.
 */
package com.icbc.hsm.extend;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icbc.bcprov.org.bouncycastle.asn1.ASN1Integer;
import com.icbc.bcprov.org.bouncycastle.asn1.DERSequence;
import com.icbc.bcprov.org.bouncycastle.crypto.CipherParameters;
import com.icbc.bcprov.org.bouncycastle.crypto.digests.SM3Digest;
import com.icbc.bcprov.org.bouncycastle.crypto.engines.SM2Engine;
import com.icbc.bcprov.org.bouncycastle.crypto.params.ParametersWithID;
import com.icbc.bcprov.org.bouncycastle.crypto.params.ParametersWithRandom;
import com.icbc.bcprov.org.bouncycastle.crypto.params.RSAKeyParameters;
import com.icbc.bcprov.org.bouncycastle.crypto.signers.SM2Signer;
import com.icbc.bcprov.org.bouncycastle.util.Arrays;
import com.icbc.hsm.crypto.application.DigitalSignature;
import com.icbc.hsm.software.TestKeys;
import com.icbc.hsm.software.apiLib.Signature;
import com.icbc.hsm.software.basic.AsymmetricCipher;
import com.icbc.hsm.software.exception.ParmErrorException;
import com.icbc.hsm.utils.encoders.Hex;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;

import javax.crypto.Cipher;

import org.junit.jupiter.api.Test;

class AsymmetricAndSignatureTest {
	static final byte[] MSG = "message digest".getBytes();

	/**
	 * Encryption uses the shared public key with a fresh SecureRandom and decryption uses the
	 * private key; the whole input is processed as one block.
	 */
	static byte[] bcSm2(SM2Engine.Mode mode, boolean encrypt, byte[] in) throws Exception {
		SM2Engine engine = new SM2Engine(mode);
		engine.init(encrypt, encrypt ? new ParametersWithRandom(TestKeys.SM2_PUBLIC, new SecureRandom()) : TestKeys.SM2_PRIVATE);
		return engine.processBlock(in, 0, in.length);
	}

	static java.security.Signature jdkPss() throws Exception {
		java.security.Signature pss = java.security.Signature.getInstance("RSASSA-PSS");
		// Fixes SHA-256, MGF1 with SHA-256, a 32-byte salt and trailer field 1, so both sides of
		// the PS256 checks agree on every PSS parameter.
		pss.setParameter(new PSSParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, 32, 1));
		return pss;
	}

	@Test
	void rsaAndSm2EncryptionAndCiphertextLayouts() throws Exception {
		Cipher jdk = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		jdk.init(Cipher.DECRYPT_MODE, TestKeys.RSA.getPrivate());
		// encipher with true and the public key encrypts with PKCS#1 v1.5, and the JDK decrypting
		// the result with the private key shows that the padding matches.
		assertArrayEquals(MSG, jdk.doFinal(AsymmetricCipher.encipher("PKCS1PADDING", true, TestKeys.rsa(false), MSG)));
		jdk = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
		jdk.init(Cipher.ENCRYPT_MODE, TestKeys.RSA.getPublic());
		// In the reverse direction, the JDK encrypts with OAEP (SHA-1, MGF1), and encipher with
		// false and the private key must recover the message.
		assertArrayEquals(MSG, AsymmetricCipher.encipher("OAEPPadding", false, TestKeys.rsa(true), jdk.doFinal(MSG)));
		// A 200-byte plaintext under PKCS#1 padding is expected to raise ParmErrorException
		// instead of being encrypted.
		assertThrows(ParmErrorException.class, () -> AsymmetricCipher.encipher("PKCS1PADDING", true, TestKeys.rsa(false), new byte[200]));

		for (byte[] data : new byte[][] { MSG, new byte[100] }) {
			byte[] der = AsymmetricCipher.encipher("SM2", true, TestKeys.sm2(false), data);
			assertArrayEquals(data, TestKeys.sm2Decrypt(der));
			// The converted C1C2C3 form lacks the point's leading byte, so 0x04 (the
			// uncompressed-point marker) is prepended before BouncyCastle decrypts it.
			byte[] c1c2c3 = AsymmetricCipher.reformatC1C2C3(der);
			assertArrayEquals(data, bcSm2(SM2Engine.Mode.C1C2C3, false, Arrays.prepend(c1c2c3, (byte) 4)));
			byte[] bc;
			do { // a C1 whose x has its top 9 bits zero, which DER carries in fewer than 32 bytes
				// BouncyCastle output starts with 0x04, so bc[1] and bc[2] are the first bytes of
				// x. The loop retries with new randomness until the condition holds, which takes
				// about 512 tries on average.
				bc = bcSm2(SM2Engine.Mode.C1C2C3, true, data);
			} while (bc[1] != 0 || bc[2] < 0);
			assertArrayEquals(data, AsymmetricCipher.encipher("SM2", false, TestKeys.sm2(true), C1C2C3ToAns1.encode(bc)));
			// Dropping the first byte and keeping 96 + data.length bytes leaves the 64 coordinate
			// bytes of C1, the 32 bytes of C3 and C2. For the 14-byte message that is indices 1 to
			// 111.
			byte[] c1c3c2 = Arrays.copyOfRange(com.icbc.hsm.extend.alg.AsymmetricCipher.sm2Encryption(TestKeys.SM2_PUBLIC, "1", data), 1, 97 + data.length);
			assertArrayEquals(data, bcSm2(SM2Engine.Mode.C1C2C3, false, Arrays.prepend(C1C2C3ToAns1.toC1C2C3(c1c3c2), (byte) 4)));
			assertArrayEquals(c1c3c2, C1C2C3ToAns1.toC1C3C2(C1C2C3ToAns1.toC1C2C3(c1c3c2)));
		}
		// Using an RSA key for SM2, or decrypting with an SM2 public key, must both fail with
		// ParmErrorException.
		assertThrows(ParmErrorException.class, () -> AsymmetricCipher.encipher("SM2", true, TestKeys.rsa(false), MSG));
		assertThrows(ParmErrorException.class, () -> AsymmetricCipher.encipher("SM2", false, TestKeys.sm2(false), MSG));
	}

	@Test
	void sm2SignaturesWithUserId() throws Exception {
		byte[] id = "ALICE123@YAHOO.COM".getBytes();
		for (byte[] data : new byte[][] { MSG, new byte[300] }) {
			byte[] sig = Signature.getInstance(id).sign(TestKeys.sm2(true), data);
			SM2Signer bc = new SM2Signer();
			bc.init(false, new ParametersWithID(TestKeys.SM2_PUBLIC, id));
			bc.update(data, 0, data.length);
			assertTrue(bc.verifySignature(sig));
			assertTrue(Signature.getInstance(id).verify(TestKeys.sm2(false), data, sig));
			// SM3withSM2 uses the default ID, so it rejects a signature whose Z was computed from
			// the custom ID.
			assertFalse(Signature.getInstance("SM3withSM2").verify(TestKeys.sm2(false), data, sig));

			bc = new SM2Signer();
			bc.init(true, TestKeys.SM2_PRIVATE);
			bc.update(data, 0, data.length);
			// BouncyCastle's SM2Signer without ParametersWithID signs with its default ID, which
			// the library's SM3withSM2 must accept.
			sig = bc.generateSignature();
			assertTrue(Signature.getInstance("SM3withSM2").verify(TestKeys.sm2(false), data, sig));
			// Rebuilds the public key from its affine x and y coordinates so that the extend.alg
			// entry point verifies the same signature.
			CipherParameters pub = com.icbc.hsm.extend.alg.Signature.getPublicKey(TestKeys.SM2_PUBLIC.getQ().getAffineXCoord().toBigInteger(),
					TestKeys.SM2_PUBLIC.getQ().getAffineYCoord().toBigInteger(), null);
			assertTrue(com.icbc.hsm.extend.alg.Signature.verify("SM3WITHSM2", pub, data, sig));
		}
		// NONEwithSM2 signs the given e = SM3(Z || M) alone, as BouncyCastle's SM3withSM2 signs M
		SM3Digest sm3 = new SM3Digest();
		// Passing a separate SM3Digest lets the test read what the signer hashed: init feeds Z
		// into it and update feeds the message, so finishing sm3 yields the digest the signer
		// would sign.
		SM2Signer z = new SM2Signer(sm3);
		z.init(true, TestKeys.SM2_PRIVATE);
		z.update(MSG, 0, MSG.length);
		byte[] e = new byte[32];
		sm3.doFinal(e, 0);
		// This signer computes e from MSG itself, so it accepts the NONEwithSM2 signature only if
		// that signature was made over e unchanged.
		SM2Signer bc = new SM2Signer();
		bc.init(false, TestKeys.SM2_PUBLIC);
		bc.update(MSG, 0, MSG.length);
		assertTrue(bc.verifySignature(com.icbc.hsm.extend.alg.Signature.sign("NONEwithSM2", TestKeys.SM2_PRIVATE, e)));
		// Re-initialising the same signer for signing resets it. Its signature over MSG must then
		// verify under NONEwithSM2 when only e is supplied.
		bc.init(true, TestKeys.SM2_PRIVATE);
		bc.update(MSG, 0, MSG.length);
		assertTrue(com.icbc.hsm.extend.alg.Signature.verify("NONEwithSM2", TestKeys.SM2_PUBLIC, e, bc.generateSignature()));
		assertThrows(Exception.class, () -> Signature.getInstance("MD2withDSA").sign(TestKeys.sm2(true), MSG));
	}

	@Test
	void rsaAndPssSignatures() throws Exception {
		for (byte[] data : new byte[][] { MSG, new byte[3000] }) {
			byte[] sig = Signature.getInstance("SHA256withRSA").sign(TestKeys.rsa(true), data);
			java.security.Signature jdk = java.security.Signature.getInstance("SHA256withRSA");
			jdk.initVerify(TestKeys.RSA.getPublic());
			jdk.update(data);
			assertTrue(jdk.verify(sig));
			assertTrue(Signature.getInstance("SHA256withRSA").verify(TestKeys.rsa(false), data, sig));
			// The same signature must fail when checked with SHA-1, so the digest algorithm takes
			// part in verification.
			assertFalse(Signature.getInstance("SHA1withRSA").verify(TestKeys.rsa(false), data, sig));

			RSAKeyParameters priv = (RSAKeyParameters) TestKeys.rsa(true).getBCkey();
			RSAKeyParameters pub = (RSAKeyParameters) TestKeys.rsa(false).getBCkey();
			// Both the extend.alg signer and PSSSigner, whose result element 1 is the hex
			// signature, must produce signatures that the JDK's PSS verifier accepts.
			for (byte[] pssSig : new byte[][] { com.icbc.hsm.extend.alg.Signature.sign("PS256", priv, data),
					Hex.decode(new PSSSigner().sign_RSA_PSS(priv, data, "PS256")[1]) }) {
				jdk = jdkPss();
				jdk.initVerify(TestKeys.RSA.getPublic());
				jdk.update(data);
				assertTrue(jdk.verify(pssSig));
			}
			jdk = jdkPss();
			jdk.initSign(TestKeys.RSA.getPrivate());
			jdk.update(data);
			byte[] pssSig = jdk.sign();
			assertTrue(com.icbc.hsm.extend.alg.Signature.verify("PS256", pub, data, pssSig));
			assertTrue(new PSSSigner().verify_RSA_PSS(pub, data, pssSig, "PS256"));
			// The altered input is one zero byte when data is MSG, and MSG otherwise, so it always
			// differs from the signed data.
			assertFalse(new PSSSigner().verify_RSA_PSS(pub, MSG.length == data.length ? new byte[1] : MSG, pssSig, "PS256"));
		}
		// PS384 salts with the hash length, as the JDK's RSASSA-PSS with SHA-384 does
		java.security.Signature jdk = java.security.Signature.getInstance("RSASSA-PSS");
		jdk.setParameter(new PSSParameterSpec("SHA-384", "MGF1", MGF1ParameterSpec.SHA384, 48, 1));
		jdk.initVerify(TestKeys.RSA.getPublic());
		jdk.update(MSG);
		// The library's PS384 signature must verify under these JDK parameters, and below, the
		// JDK's signature must verify under the library.
		assertTrue(jdk.verify(com.icbc.hsm.extend.alg.Signature.sign("PS384", TestKeys.rsa(true).getBCkey(), MSG)));
		jdk.initSign(TestKeys.RSA.getPrivate());
		jdk.update(MSG);
		assertTrue(com.icbc.hsm.extend.alg.Signature.verify("PS384", TestKeys.rsa(false).getBCkey(), MSG, jdk.sign()));
		// DigitalSignature.sign_RSA_PSS is expected to return code 9999 and no signature for
		// PS384.
		assertArrayEquals(new String[] { "9999", null },
				new DigitalSignature().sign_RSA_PSS((RSAKeyParameters) TestKeys.rsa(true).getBCkey(), MSG, "PS384"));
	}

	@Test
	void signatureFormatConversions() throws Exception {
		// r starts with 0x8f, so its DER INTEGER needs a leading zero byte (33 content bytes),
		// while s starts with 0x32 and fits in 32 bytes. Swapping the pair puts the padded integer
		// in each position.
		String r = "8f127c444045bf16ac3352dec01c271fe518ae7cbd7de50f4b86ca129654f77c";
		String s = "32b63b87e31e359324496b3696b89b0996dc5544c87d30817cdfd6d2805f96aa";
		for (String[] rs : new String[][] { { r, s }, { s, r } }) {
			byte[] der = new DERSequence(new ASN1Integer[] { new ASN1Integer(new BigInteger(rs[0], 16)), new ASN1Integer(new BigInteger(rs[1], 16)) })
					.getEncoded();
			String derHex = Hex.toHexString(der);
			assertEquals(rs[0] + rs[1], RSToAns1.reformatRS(derHex)[1]);
			assertArrayEquals(der, RSToAns1.reformatASN1(Hex.decode(rs[0] + rs[1])));
			// reformatASN1 also accepts the raw pair as Base64 text, and in that case it returns
			// DER hex instead of bytes.
			assertEquals(derHex, RSToAns1.reformatASN1(com.icbc.hsm.utils.encoders.Base64.toBase64String(Hex.decode(rs[0] + rs[1]))));
			assertEquals(rs[0] + rs[1], ICBCreformatter.extractRSfromSM2signature(derHex));
			assertEquals(derHex, ICBCreformatter.buildAsn1ByRS(rs[0], rs[1]));
		}
		// A DER sequence of two zero integers is expected to yield code 9997.
		assertEquals("9997", RSToAns1.reformatRS("3006020100020100")[0]);
		assertNull(ICBCreformatter.buildAsn1ByRS("12", s));

		// a 31-byte r gets its leading zero back; a 32-byte value with a leading zero is not ICBC form
		String shortR = "3043021f127c444045bf16ac3352dec01c271fe518ae7cbd7de50f4b86ca129654f77c022001cc0c9d8ba45dae7af2d0c3c9e306ad73a968470ba65134a85e5898472443f2";
		// shortR is 3043021f, then 31 bytes of r (hex 8 to 70), then s as 0220 and 32 bytes from
		// hex 70. padded rebuilds it with length 0x20 and a zero byte in front of r.
		String padded = "30440220" + "00127c444045bf16ac3352dec01c271fe518ae7cbd7de50f4b86ca129654f77c" + shortR.substring(70);
		assertEquals(padded, Hex.toHexString(SM2Compat.reformatBcAsn1(Hex.decode(shortR))));
		assertFalse(SM2Compat.validateICBCAsn1(Hex.decode(padded)));
		assertTrue(SM2Compat.validateICBCAsn1(Hex.decode(shortR)));
		// a 31-byte r or s is left-padded to 32 bytes in the raw r||s form
		String shortS = "3043" + shortR.substring(70) + shortR.substring(4, 70);
		// padded.substring(8, 72) is the zero-padded r and shortR.substring(74) is the 64 hex
		// digits of s, which gives the expected 128-hex raw form for either order.
		for (String[] derAndRs : new String[][] { { shortR, padded.substring(8, 72) + shortR.substring(74) },
				{ shortS, shortR.substring(74) + padded.substring(8, 72) } }) {
			assertEquals(derAndRs[1], ICBCreformatter.extractRSfromSM2signature(derAndRs[0]));
			assertArrayEquals(new String[] { "0000", derAndRs[1] }, RSToAns1.reformatRS(derAndRs[0]));
		}
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// main prints to System.out, so its output goes to an autoflushing buffer, and finally
		// restores the console even if main throws.
		System.setOut(new PrintStream(buf, true));
		try {
			SM2Compat.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		int checked = 0;
		for (String line : buf.toString().split("\\R")) {
			if (line.startsWith("validate")) {
				// The word after "result: " on each validate line must equal the text after
				// "expect: ". The line itself serves as the failure message.
				assertEquals(line.replaceAll(".*result: (\\w+) .*", "$1"), line.replaceAll(".*expect: ", ""), line);
				checked++;
			}
		}
		// Exactly five validate lines must be seen, so a missing or extra case fails the test.
		assertEquals(5, checked);
	}
}
