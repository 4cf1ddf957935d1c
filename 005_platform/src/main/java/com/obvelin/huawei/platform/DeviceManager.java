package com.obvelin.huawei.platform;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

import com.obvelin.huawei.platform.api.IDeviceChangedListener;
import com.obvelin.huawei.platform.api.IDeviceManager;

/**
 * The platform's {@link IDeviceManager}: the current device is named by the system property {@value #DEVICE_PROPERTY}
 * that the launcher passes (<code>VMARGS=-Dhitool.device=DemoChip ./run.sh</code>). Nothing changes it at run time,
 * so the listeners are only kept.
 */
public class DeviceManager implements IDeviceManager {

	/** The system property that names the current device. */
	public static final String DEVICE_PROPERTY = "hitool.device"; //$NON-NLS-1$

	static Logger logger = Logger.getLogger(DeviceManager.class);

	private final List<IDeviceChangedListener> listeners = new CopyOnWriteArrayList<IDeviceChangedListener>();

	private final String currentDevice;

	public DeviceManager() {
		currentDevice = System.getProperty(DEVICE_PROPERTY);
		if (currentDevice == null) {
			logger.warn("No current device: pass -D" + DEVICE_PROPERTY + "=<device name>");
		} else {
			logger.info("Current device: " + currentDevice);
		}
	}

	public void addDeviceChangedListener(IDeviceChangedListener listener) {
		listeners.add(listener);
	}

	public void removeDeviceChangedListener(IDeviceChangedListener listener) {
		listeners.remove(listener);
	}

	public String getCurrentDevice() {
		return currentDevice;
	}
}
