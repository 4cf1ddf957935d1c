package org.obvelin.s2.util;

/**
 * Evaluates an arithmetic expression such as "12.5*2+(3-1)" or "-1.0E7/4":
 * + - * /, parentheses, unary signs, decimals with an optional exponent.
 */
public class ComputeUtil {

	/**
	 * @return the value as a string Double.parseDouble accepts, or "" (which
	 *         it rejects) when the expression is invalid or the value is not
	 *         finite
	 */
	public static String computeString(String expr) {
		if (expr == null) {
			return "";
		}
		try {
			Parser parser = new Parser(expr.replaceAll("\\s", ""));
			double value = parser.expression();
			if (parser.pos != parser.text.length() || Double.isNaN(value) || Double.isInfinite(value)) {
				return "";
			}
			return Double.toString(value);
		} catch (IllegalArgumentException e) {
			return "";
		}
	}

	/** Recursive descent: expression := term (('+'|'-') term)*, term := factor (('*'|'/') factor)* */
	private static class Parser {
		final String text;
		int pos;

		Parser(String text) {
			this.text = text;
		}

		double expression() {
			double value = term();
			while (pos < text.length() && (text.charAt(pos) == '+' || text.charAt(pos) == '-')) {
				value = text.charAt(pos++) == '+' ? value + term() : value - term();
			}
			return value;
		}

		double term() {
			double value = factor();
			while (pos < text.length() && (text.charAt(pos) == '*' || text.charAt(pos) == '/')) {
				value = text.charAt(pos++) == '*' ? value * factor() : value / factor();
			}
			return value;
		}

		/** factor := ('+'|'-') factor | '(' expression ')' | number */
		double factor() {
			if (pos >= text.length()) {
				throw new IllegalArgumentException("unexpected end");
			}
			char c = text.charAt(pos);
			if (c == '+' || c == '-') {
				pos++;
				return c == '+' ? factor() : -factor();
			}
			if (c == '(') {
				pos++;
				double value = expression();
				if (pos >= text.length() || text.charAt(pos) != ')') {
					throw new IllegalArgumentException("missing )");
				}
				pos++;
				return value;
			}
			int start = pos;
			while (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.')) {
				pos++;
			}
			if (pos < text.length() && (text.charAt(pos) == 'E' || text.charAt(pos) == 'e') && pos > start) {
				pos++;
				if (pos < text.length() && (text.charAt(pos) == '+' || text.charAt(pos) == '-')) {
					pos++;
				}
				while (pos < text.length() && Character.isDigit(text.charAt(pos))) {
					pos++;
				}
			}
			// NumberFormatException is an IllegalArgumentException
			return Double.parseDouble(text.substring(start, pos));
		}
	}
}
