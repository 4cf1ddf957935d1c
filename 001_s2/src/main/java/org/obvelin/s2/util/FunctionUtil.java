/*
 * Finds the functions the automatic schedule uses: indicators, traces, the I2C communication
 * function and monitor mappings, where a monitor value may be "name|params". One method gathers
 * these into a name-to-parameters map, and the other checks whether a given name occurs in the
 * same four sources. Both only read the model.
 */
package org.obvelin.s2.util;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.obvelin.s2.model.DataModel;
import org.obvelin.s2.model.I2CSettings;
import org.obvelin.s2.model.IndicatorSettings;
import org.obvelin.s2.model.MonitorSettings;
import org.obvelin.s2.model.TraceSettings;

public class FunctionUtil {
	/**
	 * Collects the functions used by indicators, I2C communication, traces
	 * and monitors, mapped to their parameters.
	 */
	public static Map<String, String> filterNonScheduleFunction(DataModel model) {
		Map<String, String> scheduleFunctionParamMap = new HashMap<String, String>();

		List<IndicatorSettings> indicatorSettings = model
				.getIndicatorSettings();
		for (int i = 0; i < indicatorSettings.size(); i++) {
			IndicatorSettings indicatorSetting = indicatorSettings.get(i);
			// Indicator and trace names are stored as given, with empty parameters, and a null
			// name becomes HashMap's single null key. A later put with the same name replaces the
			// value, so a monitor entry's parameters replace the "" stored here.
			scheduleFunctionParamMap.put(indicatorSetting.getFunctionName(), ""); //$NON-NLS-1$
		}

		I2CSettings i2cSettings = model.getI2cSettings();
		String communicationFunction = i2cSettings.getCommunicationFunction();
		if (communicationFunction != null) {
			scheduleFunctionParamMap.put(communicationFunction, ""); //$NON-NLS-1$
		}

		List<TraceSettings> traceSettings = model.getTraceSettings();
		for (int i = 0; i < traceSettings.size(); i++) {
			TraceSettings traceSetting = traceSettings.get(i);
			scheduleFunctionParamMap.put(traceSetting.getFunctionName(), ""); //$NON-NLS-1$
		}
		// Monitor
		MonitorSettings monitorSettings = model.getMonitorSettings();
		HashMap<String, String> mappings = monitorSettings.getMappings();
		Collection<String> functions = mappings.values();
		Iterator<String> iterator = functions.iterator();
		// When several monitor values share a name, only one set of parameters is kept. Which one
		// survives follows HashMap value order, which is not fixed.
		while (iterator != null && iterator.hasNext()) {
			String next = iterator.next();
			if (next != null && next.length() > 0) {
				String[] functionNameAndParams = findFunctionNameAndParams(next);
				scheduleFunctionParamMap.put(functionNameAndParams[0],
						functionNameAndParams[1]);
			}
		}
		return scheduleFunctionParamMap;
	}

	/**
	 * Splits at "|" only when it is past the first character. "read|3" gives {"read", "3"},
	 * "read|" gives {"read", ""} because split drops the trailing empty part, "a|b|c" gives {"a",
	 * "b"}, and "|x" is kept whole as the name with "".
	 */
	public static String[] findFunctionNameAndParams(String mapping) {
		String[] result = new String[2];
		if (mapping.indexOf("|") > 0) { //$NON-NLS-1$
			String[] split = mapping.split("\\|"); //$NON-NLS-1$
			String functionName = split[0];
			String params = ""; //$NON-NLS-1$
			if (split.length > 1) {
				params = split[1];
			}
			result[0] = functionName;
			result[1] = params;
		} else {
			result[0] = mapping;
			result[1] = ""; //$NON-NLS-1$
		}
		return result;
	}

	/**
	 * Checking the Function whether is referenced by auto schedule or not.
	 */
	public static boolean isFunctionReferencedByAutoSchedule(DataModel model,
			String functionName) {
		// functionName must be non-null. The check returns true at the first match, looking at
		// indicators, then I2C, then traces, then monitors.
		List<IndicatorSettings> indicatorSettings = model
				.getIndicatorSettings();
		for (int i = 0; i < indicatorSettings.size(); i++) {
			IndicatorSettings indicatorSetting = indicatorSettings.get(i);
			if (functionName.equals(indicatorSetting.getFunctionName())) {
				return true;
			}
		}

		I2CSettings i2cSettings = model.getI2cSettings();
		String communicationFunction = i2cSettings.getCommunicationFunction();
		if (communicationFunction != null
				&& functionName.equals(communicationFunction)) {
			return true;
		}

		List<TraceSettings> traceSettings = model.getTraceSettings();
		for (int i = 0; i < traceSettings.size(); i++) {
			TraceSettings traceSetting = traceSettings.get(i);
			if (functionName.equals(traceSetting.getFunctionName())) {
				return true;
			}
		}
		// Monitor
		MonitorSettings monitorSettings = model.getMonitorSettings();
		HashMap<String, String> mappings = monitorSettings.getMappings();
		Collection<String> functions = mappings.values();
		Iterator<String> iterator = functions.iterator();
		while (iterator != null && iterator.hasNext()) {
			String monitorfunctionName = "";
			String next = iterator.next();
			if (next == null) {
				continue;
			}
			// Uses the same name rule as findFunctionNameAndParams: the part before "|" when "|"
			// is past the first character, otherwise the whole value.
			if (next.indexOf("|") > 0) { //$NON-NLS-1$
				String[] split = next.split("\\|");
				monitorfunctionName = split[0];
			} else {
				monitorfunctionName = next;
			}
			if (functionName.equals(monitorfunctionName)) {
				return true;
			}
		}
		return false;
	}
}
