/*
 * Exercises DataProtecting's symmetric, seal and file operations, plus the lower-level DES, SM4,
 * AES and batch APIs, against an HSM that HsmTestSupport starts once per class. The @BeforeAll
 * hook generates one key of each kind into static fields, which the tests reuse. The loops compare
 * keys by reference (key == des, key == sm4) to pick the block size, IV length and chunk size for
 * each algorithm. The data helper is seeded by its length, so equal lengths give equal bytes, and
 * expected plaintexts can be rebuilt by calling it again. Every call returns a String array whose
 * first element is a status code, and "0000" means success.
 */
package com.icbc.hsm.crypto.application;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icbc.hsm.HsmTestSupport;
import com.icbc.hsm.crypto.api.BatchDESAPIs;
import com.icbc.hsm.crypto.api.HsmAESAPIs;
import com.icbc.hsm.crypto.api.HsmDESAPIs;
import com.icbc.hsm.crypto.api.HsmRSAAPIs;
import com.icbc.hsm.crypto.api.HsmSM2APIs;
import com.icbc.hsm.crypto.api.HsmSM4APIs;
import com.icbc.hsm.socket.base.HostInfo;
import com.icbc.hsm.utils.encoders.Hex;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Data encryption, translation, files and seals (jobs H31-H34) against the HSM stand-in. */
class DataProtectingTest {

	/**
	 * des and des2 come from generateRandomKey calls that differ only in their second argument,
	 * which gives the translate tests a distinct target key; element [1] of each result is the key
	 * string.
	 */
	static String des;
	static String des2;
	static String sm4;
	static String aes;
	/**
	 * JUnit creates a new test instance per method by default, so each test gets its own
	 * DataProtecting.
	 */
	final DataProtecting protecting = new DataProtecting();

	@BeforeAll
	static void keys() {
		// This must run before the key generation below, because every generate call goes to the
		// HSM that this starts.
		HsmTestSupport.start();
		des = new HsmDESAPIs().generateRandomKey("0040", "2", "00000000", null)[1];
		des2 = new HsmDESAPIs().generateRandomKey("0040", "3", "00000000", null)[1];
		sm4 = new HsmSM4APIs().generateRandomKey("0040", "00000000", null)[1];
		// aesKeyGenerate is handed element [1] of a newly generated 1024-bit RSA pair, and only
		// element [1] of the AES result is kept as the key.
		aes = new HsmRSAAPIs().aesKeyGenerate(new HsmRSAAPIs().RSAkeyPairGenerate("0", "1024")[1], "0040", "1")[1];
	}

	/**
	 * Seeding Random with n makes the output depend only on n: data(5) called twice returns the
	 * same bytes, and data(100) and data(101) differ in content as well as in length.
	 */
	static byte[] data(int n) {
		byte[] b = new byte[n];
		new Random(n).nextBytes(b);
		return b;
	}

	@Test
	void encipherAndDecipherWithEachKeyAndMode() {
		byte[] clear = data(100);
		for (String key : List.of(des, sm4, aes)) {
			// The same 100 bytes must give different ciphertexts under ECB and CBC, and a
			// different 101-byte input must change the ECB result; both modes decipher back to the
			// hex of the input.
			String[] ecb = protecting.encipherECB(key, clear);
			String[] cbc = protecting.encipherCBC(key, clear);
			assertEquals("0000", ecb[0]);
			assertNotEquals(ecb[1], cbc[1]);
			assertNotEquals(ecb[1], protecting.encipherECB(key, data(101))[1]);
			assertEquals(Hex.toHexString(clear), protecting.decipherECB(key, Hex.decode(ecb[1]))[1]);
			assertEquals(Hex.toHexString(clear), protecting.decipherCBC(key, Hex.decode(cbc[1]))[1]);
			// 96 bytes is a whole number of blocks for every algorithm (12 DES blocks, 6 SM4 or
			// AES blocks), which the no-padding modes below require.
			byte[] blocks = data(96);
			// The IV is 8 bytes for DES and 16 bytes for SM4 and AES, matching their block sizes.
			// The == test works because key is the same String object as the static field.
			String iv = key == des ? "0102030405060708" : "0102030405060708090A0B0C0D0E0F10";
			String[] withIv = protecting.encipherCBCWithIv(key, blocks, iv);
			// A null IV must give a different result from the explicit IV, which shows that the
			// supplied IV actually enters the computation.
			assertNotEquals(protecting.encipherCBCWithIv(key, blocks, null)[1], withIv[1]);
			assertEquals(Hex.toHexString(blocks), protecting.decipherCBCWithIv(key, Hex.decode(withIv[1]), iv)[1]);
			String[] plain = protecting.encipherCBCNoPadding(key, blocks);
			// Without padding the output is exactly as long as the input: 96 bytes is 192 hex
			// characters.
			assertEquals(96, plain[1].length() / 2);
			assertEquals(Hex.toHexString(blocks), protecting.decipherCBCNoPadding(key, Hex.decode(plain[1]))[1]);
			assertEquals(Hex.toHexString(blocks),
					protecting.decipherECBNoPadding(key, Hex.decode(protecting.encipherECBNoPadding(key, blocks)[1]))[1]);
		}
		// encDataPkcs5 takes the data before the key, unlike encDataX923, and both return their
		// ciphertext in element [2]; Baghsm's ECB pair uses element [1].
		Baghsm bag = new Baghsm();
		String[] x923 = bag.encDataX923(des, "0102030405");
		assertEquals("0102030405", bag.decDataX923(des, x923[2])[2]);
		assertEquals("0102030405", bag.decDataPkcs5(bag.encDataPkcs5("0102030405", des)[2], des)[2]);
		assertEquals("0102030405060708", bag.decipherECB(des, Hex.decode(bag.encipherECB(des, Hex.decode("0102030405060708"))[1]))[1]);
	}

	@Test
	void translateMovesCiphertextToTheOtherKey() {
		byte[] clear = data(40);
		// The same round trip is checked for ECB and for CBC: the translated ciphertext must
		// differ from the source, and deciphering it under des2 must give back the original 40
		// bytes.
		for (boolean cbc : new boolean[] {false, true}) {
			String cipher = cbc ? protecting.encipherCBC(des, clear)[1] : protecting.encipherECB(des, clear)[1];
			String[] moved = cbc ? protecting.translateCBC(des, des2, Hex.decode(cipher))
					: protecting.translateECB(des, des2, Hex.decode(cipher));
			assertEquals("0000", moved[0]);
			assertNotEquals(cipher, moved[1]);
			String back = cbc ? protecting.decipherCBC(des2, Hex.decode(moved[1]))[1]
					: protecting.decipherECB(des2, Hex.decode(moved[1]))[1];
			assertEquals(Hex.toHexString(clear), back);
		}
	}

	@Test
	void sealAndUnseal() {
		String[] pair = new HsmSM2APIs().sm2KeyPairGenerate("0");
		byte[] clear = data(50);
		String[] sealed = protecting.seal(pair[1], clear, null);
		assertEquals("0000", sealed[0]);
		assertNotEquals(Hex.toHexString(clear), sealed[2]);
		String[] opened = protecting.unSeal(pair[2], sealed[1], Hex.decode(sealed[2]), null);
		assertEquals("0000", opened[0]);
		assertEquals(Hex.toHexString(clear), opened[1]);
	}

	/** Data over one request is cut at 4096 (DES, AES) or 8000 (SM4) bytes; the IV chains the parts. */
	@Test
	void chunksChainThroughTheReturnedIv() {
		// 8200 bytes is larger than both cut sizes, so the single whole-message call has to split
		// the data internally.
		byte[] clear = data(8200);
		String[][] cases = {{des, "0000000000000000"}, {sm4, "00000000000000000000000000000000"},
				{aes, "00000000000000000000000000000000"}};
		for (String[] c : cases) {
			String key = c[0];
			int cut = key == sm4 ? 8000 : 4096;
			// The whole message and the tail use padding "2", but the head uses "0". This is
			// possible because 4096 and 8000 are block multiples, and with no padding the head's
			// last cipher block is the chaining value.
			String whole = encipher(key, clear, "1", "2", c[1])[2];
			String head = encipher(key, Arrays.copyOf(clear, cut), "1", "0", c[1])[2];
			// The IV is the last block of head, the same width as the zero IV in c[1]; for DES the
			// head is 8192 hex characters and the IV is its last 16.
			String iv = head.substring(head.length() - c[1].length());
			String tail = encipher(key, Arrays.copyOfRange(clear, cut, clear.length), "1", "2", iv)[2];
			// head + tail equals whole only if the internal split carries each part's last cipher
			// block forward as the next part's IV.
			assertEquals(head + tail, whole);
			String[] back = decipher(key, Hex.decode(whole), "1", "2", c[1]);
			assertEquals(Hex.toHexString(clear), back[2]);
			// Element [1] of the decipher result is the clear length as decimal text.
			assertEquals("8200", back[1]);
		}
		String[] moved = new HsmDESAPIs().translateCBC(des, des2, Hex.decode(encipher(des, clear, "1", "2", null)[2]));
		// 8200 is a multiple of 8 (1025 DES blocks), so PKCS padding adds a whole extra block,
		// giving 8208 bytes.
		assertEquals("8208", moved[1]);
		assertEquals(Hex.toHexString(clear), new HsmDESAPIs().decipherCBC(des2, Hex.decode(moved[2]))[2]);
	}

	/** Padding choices: none needs whole blocks, X9.23 and PKCS add one to a block; oversized data. */
	@Test
	void paddingChoicesAndLimits() {
		for (String key : List.of(des, sm4, aes)) {
			int block = key == des ? 8 : 16;
			// block+1 bytes is not a whole number of blocks, so padding "0" is refused with
			// "9999"; with padding "2" an exact block grows by a full block, e.g. DES 8 to 16
			// bytes.
			assertEquals("9999", encipher(key, data(block + 1), "0", "0", null)[0]);
			assertEquals(2 * block, encipher(key, data(block), "0", "2", null)[2].length() / 2);
			assertEquals(block, encipher(key, data(block), "0", "0", null)[2].length() / 2);
		}
		String x923 = new HsmDESAPIs().encipherDES(des, data(5), "0", "1", null)[2];
		String pkcs = new HsmDESAPIs().encipherDES(des, data(5), "0", "2", null)[2];
		// X9.23 and PKCS fill the padding block differently, so the same five bytes give different
		// ciphertexts.
		assertNotEquals(x923, pkcs);
		assertEquals(Hex.toHexString(data(5)), new HsmDESAPIs().decipherDES(des, Hex.decode(x923), "0", "1", null)[2]);
		// Inputs one byte over 32 MiB (33554433 bytes) are refused with "9999", for encryption as
		// well as decryption.
		assertEquals("9999", protecting.encipherECB(des, new byte[32 * 1024 * 1024 + 1])[0]);
		assertEquals("9999", protecting.decipherCBCWithIv(sm4, new byte[32 * 1024 * 1024 + 1], null)[0]);
	}

	@Test
	void filesEncipherAndDecipher(@TempDir Path dir) throws Exception {
		Path in = dir.resolve("in");
		Path enc = dir.resolve("enc");
		Path out = dir.resolve("out");
		// 8197 bytes is two full 4096-byte pieces plus 5 bytes, so a file needs more than one
		// request and ends in a partial block.
		byte[] clear = data(2 * 4096 + 5);
		Files.write(in, clear);
		for (String key : List.of(des, sm4, aes)) {
			assertTrue(protecting.encipherFileCBC(key, in.toString(), enc.toString()));
			// The padding makes the encrypted file longer than the clear file.
			assertTrue(Files.size(enc) > clear.length);
			assertTrue(protecting.decipherFileCBC(key, enc.toString(), out.toString()));
			assertArrayEquals(clear, Files.readAllBytes(out));
			// encipherFile and decipherFile use the same enc and out paths as the CBC pair,
			// overwriting that pair's output before it is checked again.
			assertTrue(protecting.encipherFile(key, in.toString(), enc.toString()));
			assertTrue(protecting.decipherFile(key, enc.toString(), out.toString()));
			assertArrayEquals(clear, Files.readAllBytes(out));
		}
		// From the round trip, the fourth argument "0" encrypts and "1" decrypts; the fifth
		// argument is "1" in both directions.
		assertTrue(new HsmSM4APIs().fileEncryption(sm4, in.toFile(), enc.toFile(), "0", "1"));
		assertTrue(new HsmSM4APIs().fileEncryption(sm4, enc.toFile(), out.toFile(), "1", "1"));
		assertArrayEquals(clear, Files.readAllBytes(out));
		assertTrue(new HsmAESAPIs().fileEncryption(aes, in.toFile(), enc.toFile(), "0", "1"));
		assertTrue(new HsmAESAPIs().fileEncryption(aes, enc.toFile(), out.toFile(), "1", "1"));
		assertArrayEquals(clear, Files.readAllBytes(out));
		// an empty file gives one block of padding, which deciphers back to nothing
		Path empty = Files.write(dir.resolve("empty"), new byte[0]);
		assertTrue(new HsmSM4APIs().fileEncryption(sm4, empty.toFile(), enc.toFile(), "0", "1"));
		// 16 bytes is exactly one SM4 or AES block of padding.
		assertEquals(16, Files.size(enc));
		assertTrue(new HsmSM4APIs().fileEncryption(sm4, enc.toFile(), out.toFile(), "1", "1"));
		assertEquals(0, Files.size(out));
		assertTrue(new HsmAESAPIs().fileEncryption(aes, empty.toFile(), enc.toFile(), "0", "1"));
		assertEquals(16, Files.size(enc));
		assertTrue(new HsmAESAPIs().fileEncryption(aes, enc.toFile(), out.toFile(), "1", "1"));
		assertEquals(0, Files.size(out));
		// read and write errors
		String missing = dir.resolve("missing").toString();
		for (String key : List.of(des, sm4, aes)) {
			assertFalse(protecting.encipherFile(key, missing, out.toString()));
			// Using the temp directory itself as the output path makes the write fail, so
			// decipherFileCBC returns false, just as encipherFile does for a missing input.
			assertFalse(protecting.decipherFileCBC(key, in.toString(), dir.toString()));
		}
	}

	/** Batch files through raw frames on the pool that quickInitPool finds already started. */
	@Test
	void batchFileEncryptionAndChunkDecryption(@TempDir Path dir) throws Exception {
		HostInfo host = new HostInfo();
		host.setHostIp("127.0.0.1");
		// start is called again here for its return value, the port to connect to; the class hook
		// has already started the HSM.
		host.setPort(HsmTestSupport.start());
		BatchDESAPIs batch = new BatchDESAPIs();
		// 3 * 4096 + 10 = 12298 bytes: three full pieces and a 10-byte remainder.
		byte[] clear = data(3 * 4096 + 10);
		Path in = dir.resolve("in");
		Path enc = dir.resolve("enc");
		Path out = dir.resolve("out");
		Files.write(in, clear);
		assertTrue(batch.fileEncryption(host, des, in.toFile(), enc.toFile(), "0"));
		// The batch output deciphers as one padded ECB message through DataProtecting.decipherECB.
		assertEquals(Hex.toHexString(clear), protecting.decipherECB(des, Files.readAllBytes(enc))[1]);
		assertTrue(batch.fileEncryption(host, des, enc.toFile(), out.toFile(), "1"));
		assertArrayEquals(clear, Files.readAllBytes(out));
		// TPFD: each 4096-byte piece encrypted on its own (4104 bytes with its padding)
		ByteArrayOutputStream pieces = new ByteArrayOutputStream();
		// Each 4096-byte piece is padded on its own: the three full pieces become 4104 bytes each
		// and the 10-byte tail becomes 16, for 12328 bytes in all.
		for (int i = 0; i < clear.length; i += 4096) {
			byte[] piece = Arrays.copyOfRange(clear, i, Math.min(clear.length, i + 4096));
			pieces.write(Hex.decode(protecting.encipherECB(des, piece)[1]));
		}
		Files.write(enc, pieces.toByteArray());
		assertTrue(batch.TPFDfileDecryption(host, des, enc.toFile(), out.toFile(), "1"));
		assertArrayEquals(clear, Files.readAllBytes(out));
		// Dropping the first two characters of the key makes the batch call return false.
		assertFalse(batch.fileEncryption(host, des.substring(2), in.toFile(), out.toFile(), "0"));
		// an empty file gives one block of padding, which deciphers back to nothing
		Path empty = Files.write(dir.resolve("empty"), new byte[0]);
		assertTrue(batch.fileEncryption(host, des, empty.toFile(), enc.toFile(), "0"));
		// An empty input encrypts to exactly one 8-byte DES padding block.
		assertEquals(8, Files.size(enc));
		assertTrue(batch.fileEncryption(host, des, enc.toFile(), out.toFile(), "1"));
		assertEquals(0, Files.size(out));
		// An empty file given to TPFD decryption yields an empty output file.
		assertTrue(batch.TPFDfileDecryption(host, des, empty.toFile(), out.toFile(), "1"));
		assertEquals(0, Files.size(out));
	}

	/**
	 * Picks the API by the length of the key string: 72 characters goes to DES, 56 to SM4, and any
	 * other length to AES. Mode, padding and IV pass through unchanged, and the hex result is in
	 * element [2].
	 */
	private static String[] encipher(String key, byte[] data, String mode, String pad, String iv) {
		if (key.length() == 72) {
			return new HsmDESAPIs().encipherDES(key, data, mode, pad, iv);
		}
		return key.length() == 56 ? new HsmSM4APIs().encipherSM4(key, data, mode, pad, iv)
				: new HsmAESAPIs().encipherAES(key, data, mode, pad, iv);
	}

	private static String[] decipher(String key, byte[] data, String mode, String pad, String iv) {
		if (key.length() == 72) {
			return new HsmDESAPIs().decipherDES(key, data, mode, pad, iv);
		}
		return key.length() == 56 ? new HsmSM4APIs().decipherSM4(key, data, mode, pad, iv)
				: new HsmAESAPIs().decipherAES(key, data, mode, pad, iv);
	}
}
