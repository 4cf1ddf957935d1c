/*
 * Copies each file in the app export folder into the C app folder and maps function names from the
 * data model to those copies. The public entry first builds a de-duplicated name list from
 * buttons, indicators, traces, seven monitor mappings, the I2C communication function and the
 * spectrum function. It stores that list in a static field, and the private per-file overload
 * reads it, so that overload depends on the entry having set the list first. Only names that
 * contain "#" go into the returned map, each keyed to a copied file.
 */
package org.obvelin.s2.util;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.obvelin.s2.export.ExportUtils;
import org.obvelin.s2.ide.Messages;
import org.obvelin.s2.model.AdvanceSettings;
import org.obvelin.s2.model.ButtonSetting;
import org.obvelin.s2.model.DataModel;
import org.obvelin.s2.model.FunctionSetting;
import org.obvelin.s2.model.I2CSettings;
import org.obvelin.s2.model.IndicatorSettings;
import org.obvelin.s2.model.MonitorSettings;
import org.obvelin.s2.model.TraceSettings;

public class BinaryFileParser {
	public static final String App_SubFix = ".exe";
	/**
	 * Rebuilt on each public parse call and then read by the private per-file overload.
	 */
	private static List<String> functionNameList = null;

	public static Map<String, File> parseBinaryFile(boolean main,
			DataModel model) throws Exception {
		// This must run before any file is handled, because the per-file overload reads
		// functionNameList.
		functionNameList = collectionValidFunctionNames(model);
		Map<String, File> map = new HashMap<String, File>();
		File appExportFolder = ExportUtils.findAppExportFolder(main);
		if (appExportFolder == null || !appExportFolder.exists()) {
			// Display.getCurrent() is non-null only on the SWT UI thread, so this path expects to
			// run there. After the warning an empty map is returned.
			MessageDialog.openWarning(Display.getCurrent().getActiveShell(),
					Messages.Warning,
					Messages.BinaryFileParser_appFileIsNotFind);
			return map;
		}
		File outputFolder = TccPathUtil.findCAppFolder(main);
		File[] inputFiles = appExportFolder.listFiles();
		// Every qualifying name is put again for each file, so each name ends up mapped to the
		// copy of the last file in the listing.
		for (File file : inputFiles) {
			if (file.exists()) {
				parseBinaryFile(file, outputFolder, map);
			}
		}
		return map;
	}

	/**
	 * Keeps names in first-seen order and drops duplicates through list.contains. Button,
	 * indicator and trace names are skipped when they are blank after trimming. addFunction skips
	 * only null or "", so a whitespace-only monitor, I2C or spectrum name is still added.
	 */
	private static List<String> collectionValidFunctionNames(DataModel model) {
		List<String> list = new ArrayList<String>();

		List<ButtonSetting> buttonSettings = model.getButtonSettings();
		for (ButtonSetting setting : buttonSettings) {
			String functionName = setting.getFunctionName();
			if (functionName != null && !functionName.trim().equals("")) {
				if (!list.contains(functionName)) {
					list.add(functionName);
				}
			}
		}
		List<IndicatorSettings> indicatorSettings = model
				.getIndicatorSettings();
		for (IndicatorSettings setting : indicatorSettings) {
			String functionName = setting.getFunctionName();
			if (functionName != null && !functionName.trim().equals("")) {
				if (!list.contains(functionName)) {
					list.add(functionName);
				}
			}
		}

		List<TraceSettings> traceSettings = model.getTraceSettings();
		for (TraceSettings setting : traceSettings) {
			String functionName = setting.getFunctionName();
			if (functionName != null && !functionName.trim().equals("")) {
				if (!list.contains(functionName)) {
					list.add(functionName);
				}
			}
		}

		MonitorSettings monitorSettings = model.getMonitorSettings();
		HashMap<String, String> mappings = monitorSettings.getMappings();
		// Only these seven monitor keys are looked up. A missing key yields null, which
		// addFunction ignores.
		String lockTime = mappings.get("Lock Time"); //$NON-NLS-1$
		addFunction(lockTime, list);

		String symbl = mappings.get("Symbol Error"); //$NON-NLS-1$
		addFunction(symbl, list);

		String carrier = mappings.get("Carrier Error"); //$NON-NLS-1$
		addFunction(carrier, list);

		String signalIntensity = mappings.get("Signal Intensity"); //$NON-NLS-1$
		addFunction(signalIntensity, list);

		String quality = mappings.get("Signal Quality"); //$NON-NLS-1$
		addFunction(quality, list);

		String cn = mappings.get("C/N"); //$NON-NLS-1$
		addFunction(cn, list);

		String error_Rate = mappings.get("Error Rate"); //$NON-NLS-1$
		addFunction(error_Rate, list);

		I2CSettings i2cSettings = model.getI2cSettings();
		String communicationFunction = i2cSettings.getCommunicationFunction();
		addFunction(communicationFunction, list);

		AdvanceSettings advanceSettings = model.getAdvanceSettings();
		FunctionSetting spectrumFunction = advanceSettings
				.getSpectrumFunction();
		// The spectrum function is optional, and when it is null no name is added for it.
		if (spectrumFunction != null) {
			String name = spectrumFunction.getName();
			addFunction(name, list);
		}

		return list;
	}

	private static void addFunction(String function, List<String> list) {
		if (function == null || function.equals("")) { //$NON-NLS-1$
			return;
		}
		if (!list.contains(function)) {
			list.add(function);
		}
	}

	private static void parseBinaryFile(File input, File outputFolder,
			Map<String, File> map) throws Exception {
		if (!input.exists()) {
			return;
		}
		// The copy keeps the input's file name inside outputFolder, and the map points at that
		// copy rather than at the input.
		File appFile = new File(outputFolder, input.getName());
		FileUtils.copyFile(input, appFile);
		if (functionNameList.size() > 0) {
			for (String name : functionNameList) {
				// Names without "#" are collected but never mapped: "a#b" is mapped, while
				// "readLock" is not.
				if (name.indexOf("#") == -1) { //$NON-NLS-1$
					continue;
				}
				map.put(name, appFile);
			}
		}
	}
}
