/*
 * String constants for advance settings: one bracketed section marker and six plain key names.
 * Every literal carries a NON-NLS marker, so Eclipse externalization leaves the exact text
 * untouched.
 */
package org.obvelin.s2.model.keys;

public interface AdvanceSettingsKeys {
	public static final String IDENTIFICATION = "[Advance]";//$NON-NLS-1$

	public static final String SPECTRUM_FUNCTION = "Spectrum Function";//$NON-NLS-1$
	public static final String TIMER_PERIOD = "Timer Period";//$NON-NLS-1$
	public static final String I2C_SPEED = "I2C Speed";//$NON-NLS-1$

	public static final String AUTO_UPDATE = "Auto Update";//$NON-NLS-1$
	public static final String STOP_AUTO_UPDATE = "Stop Auto Update";//$NON-NLS-1$

	public static final String BIT_REGISTER = "Bit Register";//$NON-NLS-1$
	public static final String WORD_REGISTER = "Word Register";//$NON-NLS-1$
}
