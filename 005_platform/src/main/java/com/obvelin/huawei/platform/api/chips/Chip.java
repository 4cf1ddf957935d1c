package com.obvelin.huawei.platform.api.chips;

/**
 * A device (chip) the program can work on.
 */
public class Chip {

	private final String name;

	public Chip(String name) {
		this.name = name;
	}

	/**
	 * @return the device name, as {@link com.obvelin.huawei.platform.api.IDeviceManager#getCurrentDevice()} gives it
	 */
	public String getName() {
		return name;
	}
}
