package org.obvelin.s2.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.log4j.Logger;
import org.obvelin.s2.model.GlobalSettings;

public class CompileUtil {
	static Logger logger = Logger.getLogger(CompileUtil.class);

	public static synchronized String compileFunction(File sourceFile,
			File appFile, GlobalSettings globalSettings) throws IOException,
			InterruptedException {
		if (!sourceFile.exists()) {
			return null;
		}
		if (appFile.exists()) {
			return null;
		}
		StringBuffer compileStringBuilder = new StringBuffer();
		String appName = appFile.getName();
		int index = -1;
		if ((index = appName.indexOf(".")) != -1) { //$NON-NLS-1$
			appName = appName.substring(0, index);
		}
		String[] cscript = (String[]) globalSettings.getAPPCFileMapping().get(appName);
		String[] include = (String[]) globalSettings.getIncludesMappings().get(appName);
		compileStringBuilder
				.append("\"") //$NON-NLS-1$
				.append(TccPathUtil.findTccExe())
				.append("\"") //$NON-NLS-1$
				.append(" -o") //$NON-NLS-1$
				.append(" \"").append(appFile).append("\"") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				.append("  ").append(createSourceFilePath(cscript)) //$NON-NLS-1$
				.append(" ") //$NON-NLS-1$
				.append("\"") //$NON-NLS-1$
				.append(TccPathUtil.findTccI2CDef())
				.append("\"") //$NON-NLS-1$
				.append(" ") //$NON-NLS-1$
				.append("\"").append(TccPathUtil.findTccUsbDef()) //$NON-NLS-1$
				.append("\"") //$NON-NLS-1$
				.append(createHeaderFilePath(include));

		String compileString = compileStringBuilder.toString();
		logger.info(new StringBuilder().append("Execute Compile:\t").append( //$NON-NLS-1$
				compileString).toString());

		Runtime runtime = Runtime.getRuntime();
		java.lang.Process compileProcess = runtime.exec(compileString);

		InputStream inputStream = compileProcess.getInputStream();
		int available = inputStream.available();

		if (available > 0) {
			byte[] data = new byte[available];
			inputStream.read(data);
			logger.info(new String(data));
		}
		StringBuffer sb = new StringBuffer();
		BufferedReader bf = new BufferedReader(new InputStreamReader(
				compileProcess.getErrorStream()));
		String c;
		while ((c = bf.readLine()) != null) {
			sb.append(c);
			sb.append("\r\n"); //$NON-NLS-1$
		}
		compileProcess.waitFor();
		compileProcess.destroy();
		logger.info(sb.toString());
		return sb.toString();
	}

	private static String createHeaderFilePath(String[] files) {
		if (files.length == 0) {
			return "";
		}
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < files.length; i++) {
			if (files[i] != null) {
				sb.append(" ").append("-I \"").append(files[i].trim()) //$NON-NLS-1$
						.append("\"");
			}
		}
		return sb.toString();
	}

	private static String createSourceFilePath(String[] files) {
		if (files.length == 0) {
			return "";
		}
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < files.length; i++) {
			if (files[i] != null) {
				sb.append("\"").append(files[i].trim()).append("\""); //$NON-NLS-1$ //$NON-NLS-2$
				sb.append("  ");
			}
		}
		return sb.toString();
	}
}
