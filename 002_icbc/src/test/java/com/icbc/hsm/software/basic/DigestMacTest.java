package com.icbc.hsm.software.basic;

import static com.icbc.hsm.software.TestKeys.jca;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.icbc.bcprov.org.bouncycastle.crypto.params.KeyParameter;
import com.icbc.bcprov.org.bouncycastle.util.Arrays;
import com.icbc.bcprov.org.bouncycastle.util.BigIntegers;
import com.icbc.hsm.extend.alg.Hash;
import com.icbc.hsm.software.TestKeys;
import com.icbc.hsm.software.config.IcbcEnvironment;
import com.icbc.hsm.software.exception.ParmErrorException;
import com.icbc.hsm.software.parms.ClearKeyParameter;
import com.icbc.hsm.software.parms.icbc.IcbcAsymmetricKeyParameter;
import com.icbc.hsm.utils.encoders.Hex;

import java.io.ByteArrayInputStream;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

class DigestMacTest {
	static final byte[] ABC = "abc".getBytes();

	@Test
	void digestsMatchJdkAndSm3Vector() throws Exception {
		for (byte[] data : new byte[][] { ABC, new byte[5000] }) {
			byte[] sha = java.security.MessageDigest.getInstance("SHA-256").digest(data);
			assertArrayEquals(sha, MessageDigest.digest("SHA256", data));
			assertArrayEquals(sha, MessageDigest.streamDigest("sha256", new ByteArrayInputStream(data)));
			assertArrayEquals(sha, com.icbc.hsm.extend.alg.MessageDigest.streamDigest("SHA256", new ByteArrayInputStream(data)));
			assertArrayEquals(java.security.MessageDigest.getInstance("SHA3-256").digest(data), Hash.getInstance("SHA3-256").GenerateHash(data));
			assertArrayEquals(java.security.MessageDigest.getInstance("SHA-1").digest(data),
					com.icbc.hsm.software.apiLib.Hash.getInstance("SHA1").GenerateHash(data));
		}
		// GB/T 32905 example 1
		assertArrayEquals(Hex.decode("66c7f0f462eeedd9d1f2d46bdc10e4e24167c4875cf2f7a2297da02b8f4ba8e0"),
				com.icbc.hsm.software.apiLib.Hash.getInstance("SM3").GenerateHash(ABC));
		assertThrows(ParmErrorException.class, () -> MessageDigest.digest("SHA0", ABC));
	}

	@Test
	void sm3WithZValueForEveryKeyForm() throws Exception {
		byte[] id = "ALICE123@YAHOO.COM".getBytes();
		byte[] curve = Arrays.concatenate(BigIntegers.asUnsignedByteArray(32, TestKeys.SM2.getCurve().getA().toBigInteger()),
				BigIntegers.asUnsignedByteArray(32, TestKeys.SM2.getCurve().getB().toBigInteger()),
				Arrays.copyOfRange(TestKeys.SM2.getG().getEncoded(false), 1, 65));
		byte[] z = MessageDigest.digest("SM3", Arrays.concatenate(new byte[] { 0, (byte) (id.length * 8) }, id, curve,
				Arrays.copyOfRange(TestKeys.sm2Point(), 1, 65)));
		byte[] expected = MessageDigest.digest("SM3", Arrays.concatenate(z, ABC));
		String pub = Hex.toHexString(TestKeys.sm2Point());
		assertArrayEquals(expected, Hash.getInstance("SM3").GenerateHash(ABC, id, pub));
		assertArrayEquals(expected, Hash.getInstance("SM3").GenerateHash(new ByteArrayInputStream(ABC), id, Hash.getXY(pub.substring(2))));
		com.icbc.hsm.software.apiLib.Hash hash = com.icbc.hsm.software.apiLib.Hash.getInstance("SM3");
		assertArrayEquals(expected, hash.GenerateHash(ABC, id, pub));
		assertArrayEquals(expected, hash.GenerateHash(ABC, id, TestKeys.sm2(false)));
		assertArrayEquals(expected, hash.GenerateHash(ABC, id, TestKeys.sm2(true)));
		byte[] d = TestKeys.sm2(true).getEncoded();
		IcbcAsymmetricKeyParameter icbc = IcbcAsymmetricKeyParameter.getInstance("SM2", "sign", true, null, MessageDigest.digest("SM3", d), d);
		assertThrows(Exception.class, () -> hash.GenerateHash(ABC, id, icbc));
		System.setProperty(IcbcEnvironment.PROPERTY, "true");
		try {
			assertArrayEquals(expected, hash.GenerateHash(ABC, id, icbc));
		} finally {
			System.clearProperty(IcbcEnvironment.PROPERTY);
		}
	}

	@Test
	void hmacMatchesJdk() throws Exception {
		byte[] key = Hex.decode("000102030405060708090a0b0c0d0e0f1011");
		for (byte[] data : new byte[][] { ABC, new byte[9000] }) {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(key, "HmacSHA256"));
			byte[] expected = mac.doFinal(data);
			assertArrayEquals(expected, MessageDigest.hashingMAC(ClearKeyParameter.getInstance("HMAC", false, key), "SHA256", data));
			assertArrayEquals(expected, MessageDigest.streamHashingMAC(new KeyParameter(key), "SHA256", new ByteArrayInputStream(data)));
			assertArrayEquals(expected, com.icbc.hsm.extend.alg.MessageDigest.hashingMAC(new KeyParameter(key), "SHA256", data));
		}
	}

	@Test
	void blockCipherMacsMatchCbcComputation() throws Exception {
		byte[] k1 = Hex.decode("0123456789abcdef");
		byte[] k2 = Hex.decode("fedcba9876543210");
		for (byte[] data : new byte[][] { ABC, "0123456789abcdefXYZ".getBytes() }) {
			byte[] padded = Arrays.copyOf(data, (data.length + 7) / 8 * 8);
			byte[] cbc = jca("DES/CBC/NoPadding", Cipher.ENCRYPT_MODE, k1, new byte[8], padded);
			byte[] last = Arrays.copyOfRange(cbc, cbc.length - 8, cbc.length);
			assertArrayEquals(last, MessageAuthenticate.authenticate("DES", "zeroPadding", ClearKeyParameter.getInstance("DES", false, k1), null, data));
			// X9.19 retail MAC: single DES CBC, then decrypt with K2 and encrypt with K1
			byte[] x919 = jca("DES/ECB/NoPadding", Cipher.ENCRYPT_MODE, k1, null, jca("DES/ECB/NoPadding", Cipher.DECRYPT_MODE, k2, null, last));
			assertArrayEquals(x919, MessageAuthenticate.streamAuthenticate("DESede", "X9.19", new KeyParameter(Arrays.concatenate(k1, k2)), null,
					new ByteArrayInputStream(data)));
			byte[] sm4Key = Arrays.concatenate(k1, k2);
			byte[] emv = Arrays.concatenate(data, new byte[] { (byte) 0x80 });
			emv = Arrays.copyOf(emv, (emv.length + 15) / 16 * 16);
			byte[] sm4 = jca("SM4/CBC/NoPadding", Cipher.ENCRYPT_MODE, sm4Key, new byte[16], emv);
			assertArrayEquals(Arrays.copyOfRange(sm4, sm4.length - 16, sm4.length),
					MessageAuthenticate.authenticate("SM4", "PBOC", new KeyParameter(sm4Key), null, data));
		}
		assertThrows(ParmErrorException.class, () -> MessageAuthenticate.authenticate("SM4", "PBOC", new KeyParameter(k1), new byte[8], ABC));
		assertThrows(ParmErrorException.class, () -> MessageAuthenticate.authenticate("SM4", "none", new KeyParameter(k1), null, ABC));
	}

	@Test
	void pbkdf2MatchesJdk() throws Exception {
		for (int len : new int[] { 16, 40 }) {
			byte[] salt = Hex.decode("73616c7473616c74");
			byte[] expected = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
					.generateSecret(new PBEKeySpec("password".toCharArray(), salt, 1000, len * 8)).getEncoded();
			assertArrayEquals(expected, PBEkeyGenerate.generatePBEKey("PBKDF2", "SHA256", null, len, "password".getBytes(), salt, 1000));
			assertArrayEquals(expected, PBEkeyGenerate.generatePBEKey("PBKDF2", "SHA256", "MAC", len, "password".getBytes(), salt, 1000));
		}
		assertThrows(ParmErrorException.class, () -> PBEkeyGenerate.generatePBEKey("PBKDF1", "SHA256", null, 16, ABC, ABC, 1));
		assertThrows(ParmErrorException.class, () -> PBEkeyGenerate.generatePBEKey("PBKDF2", "SHA256", null, 0, ABC, ABC, 1));
	}
}
