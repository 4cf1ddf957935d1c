package com.obvelin.huawei.platform.api;

/**
 * The platform's device service (an OSGi service): the device (chip) the program works on, and the listeners told
 * when it changes. Its name is the device folder under <code>Resources/HiTraining/</code> and the key in
 * <code>Resources/usb-config.txt</code>.
 */
public interface IDeviceManager {

	void addDeviceChangedListener(IDeviceChangedListener listener);

	void removeDeviceChangedListener(IDeviceChangedListener listener);

	/**
	 * @return the name of the current device, or null when none is set
	 */
	String getCurrentDevice();
}
