package org.obvelin.preferences;

/**
 * HiTool's settings that have no screen, read from system properties the launcher passes.
 */
public class HiToolPreferences {
	/** System property: the command that loads the kernel module before regtool starts (none: nothing is sent) */
	public static final String KO_COMMAND = "hitool.ko.command";

	/**
	 * @return the kernel-module command ending in a newline, or null when none is set
	 */
	public static String getKOCommand() {
		String command = System.getProperty(KO_COMMAND, "").trim();
		if (command.isEmpty()) {
			return null;
		}
		return command + "\n";
	}
}
