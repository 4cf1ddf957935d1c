/*
 * Lists two lamp colour modes, each carrying a display label, and getAllType returns both labels
 * in declaration order.
 */
package org.obvelin.s2.constants;

public enum LampMode {
	Gray_Green("Gray+Green"), Gray_Green_Red("Gray+Green+Red");

	private String type;

	public String getType() {
		return type;
	}

	private LampMode(String type) {
		this.type = type;
	}

	public static String[] getAllType() {
		return new String[] { Gray_Green.getType(), Gray_Green_Red.getType() };
	}

}
