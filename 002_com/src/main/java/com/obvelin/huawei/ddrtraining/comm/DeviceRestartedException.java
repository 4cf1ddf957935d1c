/*
 * An exception for a device reboot, whose message adds the local time, to the millisecond, at
 * which it was created.
 */
package com.obvelin.huawei.ddrtraining.comm;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * device restarted
 */
public class DeviceRestartedException extends Exception
{
	private static final long serialVersionUID = 1L;

	static SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss SSS");

	public DeviceRestartedException()
	{
		super("Device Rebooted" + "\t" + simpleDateFormat.format(new Date()));
	}
}
