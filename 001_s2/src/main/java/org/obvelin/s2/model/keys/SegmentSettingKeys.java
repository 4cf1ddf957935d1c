package org.obvelin.s2.model.keys;

/**
 * Bracketed section marker for segment settings, plus a single key name.
 */
public interface SegmentSettingKeys {
	public static final String IDENTIFICATION = "[Segment]";//$NON-NLS-1$

	public static final String NUMBER = "Number";//$NON-NLS-1$
}
