package org.obvelin.s2.model.keys;

/**
 * Bracketed section marker for buttons, plus a name prefix, added to what Keys declares.
 */
public interface ButtonSettingsKeys extends Keys{
	public static final String BUTTON_PREFIX = "Button";//$NON-NLS-1$
	
	public static final String IDENTIFICATION = "[Button]";//$NON-NLS-1$
}
