/*
 * Builds per-device file locations under Resources/HiTraining. getFile tries the relative path,
 * then its canonical form, then the same path under the Eclipse install location. It returns that
 * last candidate even if it still does not exist. Parent directories are created along the way
 * through the synchronized makdirs.
 */
package com.obvelin.huawei.ddrtraining.model;

import com.obvelin.huawei.ddrtraining.comm.TFTP;

import java.io.File;
import java.io.IOException;

import org.eclipse.core.runtime.Platform;

public class DefaultConfig {
	public static final String WATCH_DOG = "watchdog.bin";
	public static final String TRAINING_HOME = "Resources" + File.separator + TFTP.KEY;
	public static final String SCRIPT_FILE = "config.xml";
	public static final String SCRIPT_FILE_NAME = "config";
	public static final String SCRIPT_FILE_EXTENSION = ".xml";
	
	public static final String SEPARATOR = "_";
	
	/**
	 * Class-level lock means one thread creates directories at a time; null or existing files
	 * return at once.
	 */
	public static synchronized void makdirs(File file) {
		if (file == null || file.exists()) {
			return;
		} else {
			file.mkdirs();
		}
	}
	
	public static final String REG_FILE = "reg_info.bin";
	public static final String RESULT_FILE = "result.txt";
	
	public static File getRegFile(String device){
		return getFile(device,REG_FILE);
	}
	
	public static File getResultFile(String device){
		return getFile(device,RESULT_FILE);
	}
	
	public static File getWatchdogFile(String device){
		return getFile(device,WATCH_DOG);
	}
	
	public static File getDeviceDirectory(String device) {
		File file = null;
		file = new File(TRAINING_HOME + File.separator + device);
		if (!file.exists()) {
			// The install URL path is joined with no separator, so it must end in one.
			String parentLocation = Platform.getInstallLocation().getURL().getPath();
			file = new File(parentLocation + TRAINING_HOME + File.separator + device);
		}
		makdirs(file);
		return file;
	}
	
	public static File getFile(String device, String name) {
		File file = null;
		file = new File(TRAINING_HOME + File.separator + device + File.separator + name);
		// Runs before the existence checks, so the relative device folder is created even when the
		// install-location file wins.
		makdirs(file.getParentFile());
		
		if (!file.exists()) {
			try {
				file = file.getCanonicalFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// For device "d1" and RESULT_FILE, a missing Resources/HiTraining/d1/result.txt becomes
		// installPath + Resources/HiTraining/d1/result.txt.
		if (!file.exists()) {
			String parentLocation = Platform.getInstallLocation().getURL().getPath();
			file = new File(parentLocation + TRAINING_HOME + File.separator + device + File.separator + name);
		}
		return file;
		
	}
	
	
}
