package org.obvelin.s2.model.keys;

/**
 * Holds only the bracketed section marker for word register settings.
 */
public interface WordRegisterSettingKeys {
	public static final String IDENTIFICATION = "[Word Register]";//$NON-NLS-1$
	
}
