package com.obvelin.huawei.platform.api.chips;

/**
 * A device (chip) the program can work on.
 */
public interface Chip {

	/**
	 * @return the device name, as {@link com.obvelin.huawei.platform.api.IDeviceManager#getCurrentDevice()} gives it
	 */
	String getName();
}
