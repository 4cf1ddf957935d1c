/*
 * Holds the translated user-interface strings of the training plug-in as static fields. When the
 * class loads, the static block calls NLS.initializeMessages. That call uses reflection to give
 * every public static String field the value of the same-named key from the messages properties
 * bundle, picking the file for the current locale. A field with no matching key receives a
 * missing-message text from NLS instead of staying null, and callers read the fields directly.
 */
package com.obvelin.huawei.ddrtraining;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	/**
	 * Base name of the properties files, resolved on the class path, so messages.properties must
	 * sit in this package; locale variants are chosen by a suffix on that name.
	 */
	private static final String BUNDLE_NAME = "com.obvelin.huawei.ddrtraining.messages"; //$NON-NLS-1$
	public static String Connection_interrupted_training_will_be_cancelled;
	public static String RemoteNoResponseException;
	public static String Warning;
	public static String NoConnectionFound;
	public static String NotSerialConnection;
	public static String OK_BUTTON;
	public static String CANCEL_BUTTON;
	public static String Browse;
	public static String ExecuteCommand_ComandHistory;
	public static String ExecuteCommand_delete;
	public static String ExecuteCommand_deleteAll;
	public static String ExecuteCommandView_menuExecute;

	public static String TrainingSettingView_boradConfig;
	public static String TrainingSettingView_BtnStart;
	public static String TrainingSettingView_Command;
	public static String TrainingSettingView_Config;
	public static String TrainingSettingView_custom_configuration;
	public static String TrainingSettingView_downloadFile;
	public static String TrainingSettingView_DownLoadFileIsNotFound;
	public static String TrainingSettingView_File;
	public static String TrainingSettingView_getWay;
	public static String TrainingSettingView_Information;
	public static String TrainingSettingView_IPAddress;
	public static String TrainingSettingView_Kernel;
	public static String TrainingSettingView_Kernel_Training;
	public static String TrainingSettingView_LabCommand;
	public static String TrainingSettingView_loadDefaultValueFaild;
	public static String TrainingSettingView_Param;
	public static String TrainingSettingView_RegFile;
	public static String TrainingSettingView_RegFileIsDirectory;
	public static String TrainingSettingView_RegFileIsNotExist;
	public static String TrainingSettingView_ResultFile;
	public static String TrainingSettingView_ResultFileQuestion;
	public static String TrainingSettingView_ResultIsNotDirectory;
	public static String TrainingSettingView_second;
	public static String TrainingSettingView_SelectCommand;
	public static String TrainingSettingView_SelectFunction;
	public static String TrainingSettingView_SelectKernelFile;
	public static String TrainingSettingView_SelectRegFile;
	public static String TrainingSettingView_SelectScriptFile;
	public static String TrainingSettingView_ServiceIP;
	public static String TrainingSettingView_SubnetMask;
	public static String TrainingSettingView_TFTP_faild;
	public static String TrainingSettingView_TFTP_Success;
	public static String TrainingSettingView_Timeout;
	public static String TrainingSettingView_Uboot;
	public static String TrainingSettingView_Uboot_Training;
	public static String TrainingSettingView_UbootTimeout;
	public static String TrainingSettingView_useDefaultValue;
	public static String TrainingSettingView_Cannot_Find_DefaultFile;
	public static String TrainingSettingView_ConfigFileDoesnotExist;
	public static String FileDoesnotExist;
	public static String TrainingSettingView_InvalidFile;
	/**
	 * The lookup uses the field name verbatim, so the properties key must repeat this long name
	 * exactly, including its underscores.
	 */
	public static String TrainingSettingView_When_execute_both_kernel_and_uboot_training_the_uboot_command_should_be_DDR_TRAINING_only;
	public static String TrainingSettingView_Advance;

	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	/**
	 * Private constructor: the class only holds static fields and is never instantiated.
	 */
	private Messages() {
	}

	/**
	 * Declared after the static block but still filled by it, since initializeMessages assigns by
	 * reflection and these declarations carry no initializer that would overwrite the values.
	 */
	public static String TrainingSettingView_PlleaseEnableKernel;
	public static String ExecuteCommandView_SendFailed;
}
