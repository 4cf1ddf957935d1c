package org.obvelin.s2.model.keys;

/**
 * Monitor setting strings: a bracketed section marker and key names for lock time, error counts,
 * signal readings, C/N and error rate.
 */
public interface MonitorSettingsKeys {
	public static final String IDENTIFICATION = "[Monitor]";//$NON-NLS-1$

	public static final String LOCK_TIME = "Lock Time";//$NON-NLS-1$
	public static final String SYMBOL_ERROR = "Symbol Error";//$NON-NLS-1$
	public static final String CARRIER_ERROR = "Carrier Error";//$NON-NLS-1$
	public static final String SIGNAL_INTENSITY = "Signal Intensity";//$NON-NLS-1$

	/**
	 * The constant name differs from its text, which is "Signal Quality"; look it up by this name.
	 */
	public static final String SINGNAL_QUALITYS = "Signal Quality";//$NON-NLS-1$
	public static final String CN = "C/N";//$NON-NLS-1$

	public static final String ERROR_RATE = "Error Rate";//$NON-NLS-1$
}
