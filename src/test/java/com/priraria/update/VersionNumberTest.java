/*
 * Checks how VersionNumber orders versions part by part through compareTo, and the text
 * comparisonText gives for each result.
 */
package com.priraria.update;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class VersionNumberTest {
	private static String compare(String a, String b) {
		return VersionNumber.comparisonText(new VersionNumber(a).compareTo(new VersionNumber(b)));
	}

	@Test
	void ordersComponentByComponent() {
		// A version that is a prefix of a longer one is less, even when the extra part is 0. The
		// first differing part decides, so 3.0.1 is less than 3.1.
		assertEquals("LESS THAN", compare("3.0", "3.0.0"));
		assertEquals("LESS THAN", compare("3.0.1", "3.1"));
		assertEquals("LESS THAN", compare("3.0.1", "3.0.1.1"));
		assertEquals("GREATER THAN", compare("4.0", "3.0.1"));
		assertEquals("EQUAL TO", compare("3.0.1", "3.0.1"));
		// A result of 5 is none of the three usual ones and gives "DOES NOT COMPUTE!".
		assertEquals("DOES NOT COMPUTE!", VersionNumber.comparisonText(5));
		// A part that is not a number fails in the constructor.
		assertThrows(NumberFormatException.class, () -> new VersionNumber("3.0b"));
	}
}
