/*
 * Keeps one static, non-final path for the logger properties file, relative to the working
 * directory.
 */
package org.obvelin.s2.log;

public class LogConstants {
	//log
	public static String PROPERTIES_FILE="./logger.properties";

}
