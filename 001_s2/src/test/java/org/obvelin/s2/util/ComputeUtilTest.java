package org.obvelin.s2.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

/**
 * ComputeUtil evaluates what the time-domain view builds (a number followed by
 * the user's expression), and gives Double.parseDouble something it rejects
 * on a bad expression.
 */
class ComputeUtilTest {

	@Test
	void evaluatesArithmetic() {
		// 12.5*2 is 25, plus (3-1) gives 27.
		assertEquals(27.0, value("12.5*2+(3-1)"));
		assertEquals(-0.75, value("-3.0/4"));
		assertEquals(2.0E7, value("1.0E7*2"));
	}

	@Test
	void badInputIsRejectedByParseDouble() {
		// parseDouble accepts "Infinity" and "NaN", so 1/0 and 0/0 must yield some other text.
		for (String bad : new String[] { "1**2", "1+", "(1+2", "1+2)", "1/0", "0/0", null }) {
			// null is passed too; computeString must return text for it, not throw.
			String result = ComputeUtil.computeString(bad);
			assertThrows(NumberFormatException.class, () -> Double.parseDouble(result), "input " + bad);
		}
	}

	private static double value(String expr) {
		return Double.parseDouble(ComputeUtil.computeString(expr));
	}
}
