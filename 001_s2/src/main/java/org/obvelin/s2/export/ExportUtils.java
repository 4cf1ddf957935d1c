/*
 * Turns folders and config files packaged in the plugin bundle into local filesystem File objects
 * through FileLocator, and logs and skips any entry that cannot be turned into a file.
 * findAppExportFolder picks the main or slave app folder, and findCustomConfigurationFile maps the
 * main and slave .conf files under TabConstants keys.
 */
package org.obvelin.s2.export;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.HashMap;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.FileLocator;
import org.osgi.framework.Bundle;
import org.obvelin.s2.ide.Activator;

public class ExportUtils {

	static Logger logger = Logger.getLogger(ExportUtils.class);

	public static File findAppExportFolder(boolean main) {
		URL entry = null;
		Bundle bundle = Activator.getDefault().getBundle();
		if (main) {
			entry = bundle.getEntry("custom/app/main/");
		} else {
			entry = bundle.getEntry("custom/app/slave/");
		}
		// The method returns null when the bundle lacks this entry, and also when the conversion
		// below fails.
		if (entry == null) {
			return null;
		}
		try {
			// toFileURL can extract the entry to a local cache, so a plain path is available.
			URL fileURL = FileLocator.toFileURL(entry);
			return new File(fileURL.getFile());
		} catch (IOException e) {
			logger.error(e.getMessage());
		}
		return null;
	}

	public static HashMap<String, File> findCustomConfigurationFile() {
		// A key is added only when its file exists and resolves, so the map may hold none, one or
		// both entries.
		HashMap<String, File> configFileList = new HashMap<String, File>();
		URL mainEntry = Activator.getDefault().getBundle().getEntry("custom/s2_m.conf");
		if (mainEntry != null) {
			try {
				URL fileURL = FileLocator.toFileURL(mainEntry);
				configFileList.put(TabConstants.KEY_MAIN, new File(fileURL.getFile()));
			} catch (IOException e) {
				logger.error("Main tab load config faild" + e.getMessage());
			}
		}
		URL slaveEntry = Activator.getDefault().getBundle().getEntry("custom/s2_s.conf");
		if (slaveEntry != null) {
			try {
				URL fileURL = FileLocator.toFileURL(slaveEntry);
				configFileList.put(TabConstants.KEY_SLAVE, new File(fileURL.getFile()));
			} catch (IOException e) {
				logger.error("Slave tab load config faild" + e.getMessage());
			}
		}
		return configFileList;
	}

}
