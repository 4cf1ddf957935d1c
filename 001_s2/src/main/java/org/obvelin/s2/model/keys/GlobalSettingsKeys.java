package org.obvelin.s2.model.keys;

/**
 * Global settings strings: the bracketed section marker and key names for chip, version, address
 * bytes, offset bits and register bytes, plus four keys for CS entries.
 */
public interface GlobalSettingsKeys extends Keys {
	
	public static final String CHIP = "Chip";//$NON-NLS-1$
	public static final String IDENTIFICATION = "[Global]";//$NON-NLS-1$
	
	public static final String VERSION = "Version";//$NON-NLS-1$
	
	public static final String ADDRESS_BYTES = "AddrBytes";//$NON-NLS-1$
	public static final String OFFSET_Bits = "OffsetBits";//$NON-NLS-1$
	
	public static final String REGISTER_BYTES = "RegisterBytes";//$NON-NLS-1$
	
	public static final String C_SCRIPT = "CSRun";//$NON-NLS-1$
	/**
	 * The constant name is spelled as it stands; the key text it holds is "CSDepends".
	 */
	public static final String C_DENPENDENCES = "CSDepends";//$NON-NLS-1$
	public static final String C_SCRIPT_LIBS = "CSLibs";//$NON-NLS-1$
	public static final String C_SCRIPT_INCLUDES = "CSIncludes";//$NON-NLS-1$
	
}
