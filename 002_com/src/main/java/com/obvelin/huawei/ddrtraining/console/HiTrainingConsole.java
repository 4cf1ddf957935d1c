/*
 * Defines the plugin's console, a HiConsole whose no-argument form takes its name from TFTP.KEY.
 * Every constructor goes through the two-argument one, so all consoles get the same watermarks.
 */
package com.obvelin.huawei.ddrtraining.console;

import com.obvelin.huawei.ddrtraining.comm.TFTP;

import org.eclipse.jface.resource.ImageDescriptor;
import org.obvelin.console.HiConsole;

public class HiTrainingConsole extends HiConsole {

	public HiTrainingConsole(String name, ImageDescriptor imageDescriptor) {
		super(name, imageDescriptor);
		setWaterMarks(800000, 1000000);
	}

	public HiTrainingConsole(String name) {
		this(name, null);
	}

	public HiTrainingConsole() {
		this(TFTP.KEY);
	}
}
