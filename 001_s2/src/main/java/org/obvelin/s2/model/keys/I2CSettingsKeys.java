package org.obvelin.s2.model.keys;

/**
 * I2C setting strings: two bracketed markers, "[I2C Set]" and "[Other]", along with key names for
 * chip address, three FPGA sizes, current address, communication and selection item.
 */
public interface I2CSettingsKeys {
	public static final String CHIP_ADDRESS  = "Chip Address";//$NON-NLS-1$
	
	public static final String LARGE_FPGA  = "Large FPGA";//$NON-NLS-1$
	public static final String MIDDLE_FPGA  = "Middle FPGA";//$NON-NLS-1$
	public static final String SMALL_FPGA  = "Small FPGA";//$NON-NLS-1$
	
	public static final String CURRENT_ADDRESS= "Current Address";//$NON-NLS-1$
	public static final String IDENTIFICATION = "[I2C Set]";//$NON-NLS-1$
	public static final String IDENTIFICATION_START = "[Other]";//$NON-NLS-1$
	public static final String I2C_COMMUNICATION = "I2C Communication";//$NON-NLS-1$
	public static final String SELECTION_ITEM  = "Selection Item";//$NON-NLS-1$
}
