/*
 * Holds message strings as static fields for watchdog setup, pre-commands, no response, stopping,
 * reset failure and reboot.
 */
package com.obvelin.huawei.ddrtraining.comm;

/**
 * MessagesKey
 */
public class MessagesKey
{
	/**
	 * Starts with a newline, so this label begins on a fresh line.
	 */
	public static String SETUP_WATCHDOG = "\nSetup watchdog:";

	public static String PRE_COMMAND = "Pre Commands:";

	public static String TRAINING_ISNULL = "training is null";

	public static String NO_RESPONSE = "No response.";

	public static String STOP_EXECUTE = "Stop executing.";

	public static String FAILED_RESERTVALUE = "Failed to reset init value";

	public static String DEVICE_REBOOTED = "Device Rebooted";
}
