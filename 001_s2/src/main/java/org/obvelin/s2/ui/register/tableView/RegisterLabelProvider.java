/*
 * Supplies the register table's text: column 0 is the name, column 1 the address, column 2 the
 * default value with a radix prefix, and column 3 the current value in the register's radix. No
 * colors or images are supplied, and listener registration is ignored. The address format depends
 * on whether the segment provider is in all-segment mode.
 */
package org.obvelin.s2.ui.register.tableView;

import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ITableColorProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.obvelin.s2.model.BitRegister;
import org.obvelin.s2.model.DataModel;
import org.obvelin.s2.model.WordRegister;
import org.obvelin.s2.ui.controls.ISegmentProvider;

public class RegisterLabelProvider implements ITableColorProvider, ITableLabelProvider {

	ISegmentProvider segmentProvider;

	public RegisterLabelProvider(ISegmentProvider segmentProvider, DataModel model) {
		super();
		this.segmentProvider = segmentProvider;

	}

	public void addListener(ILabelProviderListener listener) {
	}

	public void dispose() {
	}

	public boolean isLabelProperty(Object element, String property) {

		// Returning false tells the viewer that no property change by itself needs a label
		// refresh.
		return false;
	}

	public void removeListener(ILabelProviderListener listener) {

	}

	public Color getForeground(Object element, int columnIndex) {
		return null;
	}

	public Color getBackground(Object element, int columnIndex) {
		return null;
	}

	public Image getColumnImage(Object element, int columnIndex) {

		return null;
	}

	/**
	 * Get offset address for word register in all seg mode, like 0x3F, whereas
	 * the address for bit
	 * register in all seg mode is like 0x3E [7:4]
	 */
	private String getOffset(BitRegister bitRegister) {

		StringBuilder sb = new StringBuilder();

		if (segmentProvider.isAllSegment()) {

			// Falls back to one byte per register when the provider has no current model.
			int registerBytes = 1;

			DataModel currentModel = segmentProvider.getCurrentModel();
			if (currentModel != null) {
				registerBytes = currentModel.getGlobalSettings().getRegisterBytes();
			}

			int baseAddress = bitRegister.getBaseAddress();
			int offset = bitRegister.getOffset();
			// Each offset step spans registerBytes bytes; for example base 0x3C, offset 1 and 2
			// bytes give 0x3E.
			int absoluteAddress = baseAddress + offset * registerBytes;
			String address = "0x" + Integer.toHexString(absoluteAddress).toUpperCase();

			// Word registers show only the address; bit registers go on to get a bit range
			// appended.
			if (bitRegister instanceof WordRegister) {
				return address;
			}

			sb.append(address);

		} else {

			if (bitRegister instanceof WordRegister) {
				// Outside all-segment mode only the offset is shown, with no base address added.
				return "0x" + Integer.toHexString(bitRegister.getOffset()).toUpperCase();
			}

			sb.append("0x" + Integer.toHexString(bitRegister.getOffset()).toUpperCase());

		}

		// Builds the bit range, where -1 marks an unset end or start: end 7 and start 4 give "
		// [7:4]", while end 3 and start 3 give " [3]".
		sb.append(" [");
		if (bitRegister.getEnd() != -1) {
			sb.append(bitRegister.getEnd());
		}
		if (bitRegister.getStart() != -1 && bitRegister.getEnd() != bitRegister.getStart()) {
			sb.append(":");
			sb.append(bitRegister.getStart());
		}
		sb.append("]");
		return sb.toString();
	}

	public String getColumnText(Object element, int columnIndex) {
		if (element instanceof BitRegister) {
			BitRegister register = (BitRegister) element;
			String format = register.getRadix().toLowerCase();
			switch (columnIndex) {
			case 0:
				String name = register.getName();
				if (name == null) {
					return "Uknown";
				}
				return name;
			case 1:
				return getOffset(register);
			case 2:
				// default value, the value range should be adjusted based on the
				// model radix.
				if (format.equals("h")) {
					// The default value is an int, shown with a "h", "b" or "d" prefix; the hex
					// form has two tabs after its prefix.
					return "h\t\t" + Integer.toHexString(register.getDefaultValue());
				}
				if (format.equals("b")) {
					return "b" + Integer.toBinaryString(register.getDefaultValue());
				}
				// Read as unsigned so a negative default such as -1 shows as 4294967295 rather
				// than a minus sign.
				return "d" + Integer.toUnsignedString(register.getDefaultValue());

			case 3:
				if (register.getValue() != null && !register.getValue().isEmpty()) {
					if (format.equals("h")) {
						// The stored decimal string is parsed as long and then cut to its low 32
						// bits, so "4294967295" becomes -1 and is shown as "ffffffff".
						int parseInt = (int) Long.parseLong(register.getValue());
						return Integer.toHexString(parseInt);
					}
					if (format.equals("b")) {
						int parseInt = (int) Long.parseLong(register.getValue());
						return Integer.toBinaryString(parseInt);
					}
				}
				// Decimal, and any other radix, shows the stored string as it is; a null value
				// becomes an empty cell.
				return register.getValue() == null ? "" : register.getValue();
			default:
				return null;
			}

		}
		return null;
	}



}
