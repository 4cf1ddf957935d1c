/*
 * Wraps one live string-to-string map, which getMappings returns as is.
 */
package org.obvelin.s2.model;

import java.util.HashMap;

public class MonitorSettings{
	private HashMap<String, String> functionMappings = new HashMap<>();

	public HashMap<String, String> getMappings() {
		return functionMappings;
	}


}
