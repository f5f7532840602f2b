/*
 * Pins BraceSafe's check code for one fixed set of inputs and checks that verSafeCode accepts it
 * and rejects a changed amount. Bad input gives a negative code string instead of a check code.
 */
package com.icbc.hsm.safeParam;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class BraceSafeTest {

	@Test
	void codeIsCheckedAndAChangedAmountFails() {
		String code = BraceSafe.calSafeCode("7837966", "60", "00117029171103020", "-1302", "0", "0");
		// A fixed expected code, so any change to the calculation breaks this test.
		assertEquals("25439926", code);
		assertTrue(BraceSafe.verSafeCode("7837966", "60", "00117029171103020", "-1302", "0", "0", code));
		// Changing only the amount field, from -1302 to -1303, must make verification fail.
		assertFalse(BraceSafe.verSafeCode("7837966", "60", "00117029171103020", "-1303", "0", "0", code));
	}

	@Test
	void badInputGivesItsCode() {
		// A null first argument gives -2.
		assertEquals("-2", BraceSafe.calSafeCode(null, "60", "1", "1", "0", "0"));
		// A ten-digit first argument gives -1.
		assertEquals("-1", BraceSafe.calSafeCode("1234567890", "60", "1", "1", "0", "0"));
	}
}
