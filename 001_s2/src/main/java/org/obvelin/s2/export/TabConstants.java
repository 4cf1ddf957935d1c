/*
 * These are map keys that ExportUtils uses to label the main and slave configuration files.
 */
package org.obvelin.s2.export;

public class TabConstants {

	public static final String KEY_MAIN = "main";
	public static final String KEY_SLAVE = "slave";

}
