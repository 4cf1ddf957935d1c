package org.obvelin.s2.model.keys;

/**
 * Bracketed section marker for indicators, plus a name prefix.
 */
public interface IndicatorSettingsKeys {
	public static final String INDICATOR_PREFIX = "Indicator";//$NON-NLS-1$

	public static final String IDENTIFICATION = "[Indicator]";//$NON-NLS-1$
}
