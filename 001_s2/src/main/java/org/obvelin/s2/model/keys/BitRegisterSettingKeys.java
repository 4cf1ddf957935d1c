package org.obvelin.s2.model.keys;

/**
 * Bracketed section marker for bit register settings, plus a single key name.
 */
public interface BitRegisterSettingKeys {
	public static final String IDENTIFICATION = "[Bit Register]";//$NON-NLS-1$
	
	
	public static final String NUMBER = "Number";//$NON-NLS-1$
}
