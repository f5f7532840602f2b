/*
 * Checks that KeyManagement reads SM2 points and RSA fields from fixed hex offsets in key blobs.
 * The x‖y pair sits at character 16 in the public form and at 80 in the private form. The RSA
 * modulus and exponent are 512 characters each, starting at 16 and 528.
 */
package com.icbc.hsm.crypto.application;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigInteger;

import org.junit.jupiter.api.Test;

class KeyManagementBlobTest {

	private static String hex(char c, int n) {
		return String.valueOf(c).repeat(n);
	}

	@Test
	void sm2PointAndRsaFieldsComeFromTheirOffsets() {
		String xy = hex('a', 64) + hex('b', 64);
		assertEquals(xy, KeyManagement.getSM2XY("82160830" + hex('0', 8) + xy + hex('0', 8)));
		// The same layout behind an all-zero header is rejected with null.
		assertNull(KeyManagement.getSM2XY("00000000" + hex('0', 8) + xy + hex('0', 8)));
		assertEquals(xy, KeyManagement.getSM2XYfromPrv("82240840" + hex('0', 72) + xy + hex('0', 8)));

		String modulus = "c" + hex('1', 511);
		String exponent = hex('0', 506) + "010001";
		String rsa = hex('0', 16) + modulus + exponent + hex('0', 8);
		assertEquals(new BigInteger(modulus, 16), KeyManagement.getRSAmodulus(rsa));
		assertEquals(BigInteger.valueOf(65537), KeyManagement.getRSAexponent(rsa));
		assertNull(KeyManagement.getRSAmodulus(rsa.substring(2)));
	}
}
