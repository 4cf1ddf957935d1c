/*
 * Holds the logger properties path as a mutable static field rather than a constant.
 */
package com.obvelin.huawei.ddrtraining.log;

public class LogConstants {
	public static String PROPERTIES_FILE = "./logger.properties";
}
