/*
 * Static access to the plugin's preference store, which is fetched from Activator once when the
 * class initializes and shared by every method. Each getter and setter pair reads or writes one
 * key: the training, result and register file paths, a command string, three timeouts, and the IP
 * address, netmask and gateway. File setters store absolute paths. Getters return whatever the
 * store holds, falling back to the store's default for keys never set.
 */
package com.obvelin.huawei.ddrtraining;

import java.io.File;

import org.eclipse.jface.preference.IPreferenceStore;

public class Preferences {
	/**
	 * Captured at class initialization, so Activator.getDefault() must already return the running
	 * plugin the first time this class is used.
	 */
	@SuppressWarnings("deprecation")
	static IPreferenceStore store = Activator.getDefault()
			.getPreferenceStore();

	/**
	 * These strings are the persisted key names; changing one makes values saved under the old
	 * name unreachable.
	 */
	final static String FILE_TRAINING = "ddr_training_file";
	final static String FILE_TRAINING_RESULT = "ddr_training_file_result";
	final static String FILE_TRATNING_REG = "ddr_training_reg";
	final static String COMMAND = "command";
	final static String TIMEOUT_COMMAND_EXECUTE = "timeout_execute_command";
	final static String TIMEOUT_REBOOT_CHECK = "timeout_reboot_check";
	final static String TIMEOUT_RECEIVE_IN = "timeout_receive_in";
	final static String IP_ADDRESSE = "download_ipAddress";
	final static String SUB_NETMASK = "download_netmask";
	final static String GATE_WAY = "downlaod_gateway";

	public static IPreferenceStore getPreferenceStore() {
		return store;
	}

	public static String getGateway() {
		return store.getString(GATE_WAY);
	}

	public static void setGateway(String gw) {
		store.setValue(GATE_WAY, gw);
	}

	public static String getSubnetMask() {
		return store.getString(SUB_NETMASK);
	}

	public static void setSubnetMask(String subnetMask) {
		store.setValue(SUB_NETMASK, subnetMask);
	}

	public static String getIPAddress() {
		return store.getString(IP_ADDRESSE);
	}

	public static void setIPAddress(String ip) {
		store.setValue(IP_ADDRESSE, ip);
	}

	public static String getTrainingFile() {
		return store.getString(FILE_TRAINING);
	}

	public static void setTrainingFile(File file) {

		// The file must be non-null; storing the absolute path keeps the saved value independent
		// of the working directory.
		store.setValue(FILE_TRAINING, file.getAbsolutePath());
	}

	public static String getTrainingResultFile() {
		return store.getString(FILE_TRAINING_RESULT);
	}

	public static void setTrainingResultFile(File file) {
		store.setValue(FILE_TRAINING_RESULT, file.getAbsolutePath());
	}

	public static String getTrainingRegFile() {
		return store.getString(FILE_TRATNING_REG);
	}

	public static void setTrainingRegFile(File file) {
		store.setValue(FILE_TRATNING_REG, file.getAbsolutePath());
	}

	public static String getCommand() {
		return store.getString(COMMAND);
	}

	public static void setCommand(String command) {
		store.setValue(COMMAND, command);
	}

	public static int getTimeoutReceive() {
		// Timeouts are stored and read as ints under their own keys; an unset key yields the
		// store's int default.
		return store.getInt(TIMEOUT_RECEIVE_IN);
	}

	public static void setTimeoutReceive(int timeout) {
		store.setValue(TIMEOUT_RECEIVE_IN, timeout);
	}

	public static int getTimeoutCommand() {
		return store.getInt(TIMEOUT_COMMAND_EXECUTE);
	}

	public static void setTimeoutCommand(int timeout) {
		store.setValue(TIMEOUT_COMMAND_EXECUTE, timeout);
	}

	public static int getTimeoutRebootCheck() {
		return store.getInt(TIMEOUT_REBOOT_CHECK);
	}

	public static void setTimeoutRebootCheck(int timeout) {
		store.setValue(TIMEOUT_REBOOT_CHECK, timeout);
	}

}
