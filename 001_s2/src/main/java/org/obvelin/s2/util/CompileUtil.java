/*
 * Builds and runs a tcc command that compiles an app's C sources, together with the I2C and USB
 * definition files and its include folders, into the given app file. It returns the compiler's
 * combined output text. The per-app source and include lists come from GlobalSettings, keyed by
 * the app file name up to its first dot.
 */
package org.obvelin.s2.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.obvelin.s2.model.GlobalSettings;

public class CompileUtil {
	static Logger logger = Logger.getLogger(CompileUtil.class);

	/**
	 * Static synchronized, so only one compile runs at a time across all threads. Returns null
	 * without compiling when the source is missing or the app file already exists, so an existing
	 * output has to be removed before it can be rebuilt.
	 */
	public static synchronized String compileFunction(File sourceFile,
			File appFile, GlobalSettings globalSettings) throws IOException,
			InterruptedException {
		if (!sourceFile.exists()) {
			return null;
		}
		if (appFile.exists()) {
			return null;
		}
		List<String> compileCommand = new ArrayList<String>();
		String appName = appFile.getName();
		int index = -1;
		// The key is the part of the name before the first dot, so "scan.v2.exe" looks up "scan".
		if ((index = appName.indexOf(".")) != -1) { //$NON-NLS-1$
			appName = appName.substring(0, index);
		}
		String[] cscript = globalSettings.getAPPCFileMapping().get(appName);
		String[] include = globalSettings.getIncludesMappings().get(appName);
		// The resulting argument order is tcc, -o, output path, sources, I2C def, USB def, then
		// the -I pairs.
		compileCommand.add(TccPathUtil.findTccExe().getAbsolutePath());
		compileCommand.add("-o"); //$NON-NLS-1$
		compileCommand.add(appFile.getAbsolutePath());
		compileCommand.addAll(createSourceFilePath(cscript));
		compileCommand.add(TccPathUtil.findTccI2CDef().getAbsolutePath());
		compileCommand.add(TccPathUtil.findTccUsbDef().getAbsolutePath());
		compileCommand.addAll(createHeaderFilePath(include));

		String compileString = compileCommand.toString();
		logger.info(new StringBuilder().append("Execute Compile:\t").append( //$NON-NLS-1$
				compileString).toString());

		// the compiler's output and errors in one stream, read to its end: neither pipe can fill and block it
		java.lang.Process compileProcess = new ProcessBuilder(compileCommand).redirectErrorStream(true).start();

		StringBuffer sb = new StringBuffer();
		BufferedReader bf = new BufferedReader(new InputStreamReader(
				compileProcess.getInputStream()));
		try {
			String line;
			while ((line = bf.readLine()) != null) {
				sb.append(line);
				sb.append("\r\n"); //$NON-NLS-1$
			}
			// The exit value is not read, so callers judge the result from the returned text.
			compileProcess.waitFor();
		} finally {
			// also closes the process's streams
			compileProcess.destroy();
		}
		logger.info(sb.toString());
		return sb.toString();
	}

	/**
	 * A null or empty array adds no flags. Each non-null entry becomes "-I" plus its trimmed path,
	 * so {" inc "} gives ["-I", "inc"].
	 */
	private static List<String> createHeaderFilePath(String[] files) {
		List<String> list = new ArrayList<String>();
		if (files == null || files.length == 0) {
			return list;
		}
		for (int i = 0; i < files.length; i++) {
			if (files[i] != null) {
				list.add("-I"); //$NON-NLS-1$
				list.add(files[i].trim());
			}
		}
		return list;
	}

	/**
	 * files must be non-null, because its length is read first. Null entries are skipped and the
	 * rest are trimmed.
	 */
	private static List<String> createSourceFilePath(String[] files) {
		List<String> list = new ArrayList<String>();
		if (files.length == 0) {
			return list;
		}
		for (int i = 0; i < files.length; i++) {
			if (files[i] != null) {
				list.add(files[i].trim());
			}
		}
		return list;
	}
}
