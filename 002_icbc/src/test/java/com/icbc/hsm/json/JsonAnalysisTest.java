/*
 * Checks that JsonAnalysis writes its map to compact JSON text and reads it back into an equal
 * map. The round trip covers empty and null values and values that hold colons and commas. Input
 * that does not start with a brace is rejected, and so are keys that differ only in case.
 */
package com.icbc.hsm.json;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.icbc.hsm.software.exception.ParmErrorException;

import org.junit.jupiter.api.Test;

class JsonAnalysisTest {

	@Test
	void mapToStringAndBack() throws Exception {
		JsonAnalysis out = new JsonAnalysis();
		out.map.put("alg", "SM4");
		out.map.put("data", "0a1b");
		out.map.put("hash", "ff");
		String text = out.mapToString();
		// The output has no spaces, and its keys appear in the order they were put.
		assertEquals("{\"alg\":\"SM4\",\"data\":\"0a1b\",\"hash\":\"ff\"}", text);

		JsonAnalysis in = new JsonAnalysis();
		in.stringToMap(text);
		assertEquals(out.map, in.map);
		// removeKey drops the entry, and the output then lists only the two keys left.
		in.removeKey("data");
		assertEquals("{\"alg\":\"SM4\",\"hash\":\"ff\"}", in.mapToString());

		in.stringToMap("{\"k\":\"v\"}");
		assertEquals("v", in.map.get("k"));

		// an empty and a null value come back as mapToString wrote them
		out.map.put("data", "");
		in.stringToMap(out.mapToString());
		// This equality passes although in held key k before, so stringToMap replaces the map's
		// contents rather than adding to them.
		assertEquals(out.map, in.map);
		out.map.put("data", null);
		in.stringToMap(out.mapToString());
		assertEquals(out.map, in.map);
		// so does a value holding colons and commas
		out.map.put("data", "12:30, https://host:8443/a,b");
		in.stringToMap(out.mapToString());
		assertEquals(out.map, in.map);
	}

	@Test
	void malformedOrRepeatedKeysAreRejected() {
		JsonAnalysis in = new JsonAnalysis();
		// The text opens with a bracket instead of a brace and is refused.
		assertThrows(ParmErrorException.class, () -> in.stringToMap("[\"a\":\"1\",\"b\":\"2\"}"));
		// a and A count as the same key, so the second one is a repeat and is refused.
		assertThrows(ParmErrorException.class, () -> in.stringToMap("{\"a\":\"1\",\"A\":\"2\"}"));
	}
}
