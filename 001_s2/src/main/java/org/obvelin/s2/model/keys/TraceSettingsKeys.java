package org.obvelin.s2.model.keys;

/**
 * Bracketed section marker for traces, plus a name prefix.
 */
public interface TraceSettingsKeys {
	public static final String TRACE_PREFIX = "Trace";//$NON-NLS-1$

	public static final String IDENTIFICATION = "[Trace]";//$NON-NLS-1$

}
