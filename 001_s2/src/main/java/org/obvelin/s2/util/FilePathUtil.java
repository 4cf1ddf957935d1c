/*
 * Resolves TCC compiler paths: the zip shipped inside the plug-in bundle, plus the tcc folder and
 * tcc.exe under the plug-in's writable state location, with findTccExe building on findTccFolder.
 */
package org.obvelin.s2.util;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import org.eclipse.core.runtime.FileLocator;
import org.obvelin.s2.ide.Activator;

/**
 * 
 * <pre>
 * Locates the TCC compiler files used by the S2 IDE.
 * 
 * </pre>
 */
public class FilePathUtil {
	public static final String C_SOURCE_FOLDER = "c_src"; //$NON-NLS-1$
	public static final String C_APP_FOLDER = "c_app"; //$NON-NLS-1$
	public static final String TCC_ZIP = "tcc.zip"; //$NON-NLS-1$
	public static final String TCC_FOLDER = "tcc"; //$NON-NLS-1$
	public static final String TCC_EXE = "tcc.exe"; //$NON-NLS-1$

	public static File findTccZip() {
		URL entry = Activator.getDefault().getBundle().getEntry(TCC_ZIP);
		URL fileURL = null;
		try {
			// FileLocator.toFileURL extracts the bundle entry to disk if needed, so getFile yields
			// a usable filesystem path.
			fileURL = FileLocator.toFileURL(entry);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return new File(fileURL.getFile());
	}

	public static File findTccFolder() {
		// The state location is per workspace; this folder may not exist yet.
		File folder = new File(Activator.getDefault().getStateLocation()
				.append(TCC_FOLDER).toOSString());
		return folder;
	}

	public static File findTccExe() {
		File folder = findTccFolder();
		return new File(folder, TCC_EXE);
	}
}
