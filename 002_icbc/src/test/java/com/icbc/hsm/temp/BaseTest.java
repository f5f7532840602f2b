/*
 * Checks that Base.init loads named keys into Base.keyStor from a list file of "name key" lines or
 * from a folder of one-key files. Lines without a key, short keys and files whose content is not a
 * key are left out, and a null or missing path returns false.
 */
package com.icbc.hsm.temp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BaseTest {

	@Test
	void loadsKeysFromFileAndFolder(@TempDir Path dir) throws Exception {
		// A 72-character hex key; k2 is that key in lower case with each '0' turned into 'f', so
		// the folder case reads lower-case hex and drops the CRLF.
		String k1 = "0123456789ABCDEF".repeat(4) + "01234567";
		String k2 = k1.toLowerCase().replace('0', 'f');
		Path list = Files.write(dir.resolve("list.txt"), ("line1Key " + k1 + "\nbadLine\nshortKey 0123\n").getBytes());
		assertTrue(Base.init(list.toString()));
		assertEquals(k1, Base.keyStor.get("line1Key"));
		assertFalse(Base.keyStor.containsKey("shortKey"));

		Path folder = Files.createDirectory(dir.resolve("keys"));
		Files.write(folder.resolve("fileKey"), (k2 + "\r\n").getBytes());
		Files.write(folder.resolve("junkKey"), "not a key".getBytes());
		assertTrue(Base.init(folder.toString()));
		assertEquals(k2, Base.keyStor.get("fileKey"));
		assertFalse(Base.keyStor.containsKey("junkKey"));
		assertFalse(Base.init(null));
		assertFalse(Base.init(dir.resolve("missing").toString()));
	}
}
