/*
 * A table cell editor for one BitRegister's value. doSetValue keeps the register and shows its
 * stored decimal string in the register's radix: h for hex, b for binary, d unchanged.
 * createControl adds a verify listener that rebuilds the text an edit would produce and accepts it
 * only if it matches that radix's pattern. The listener also sets the text limit from the
 * register's bit width. The listener reads the stored register, so doSetValue must run before the
 * first keystroke.
 */
package org.obvelin.s2.ui.register.tableView;

import java.util.regex.Pattern;

import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.obvelin.s2.model.BitRegister;

public class MyTextCellEditor extends TextCellEditor {

	final Pattern DECPattern = Pattern.compile("[0-9]{0,10}");
	final Pattern HEXPattern = Pattern.compile("[0-9a-fA-F]{0,8}");
	final Pattern BINPattern = Pattern.compile("[0-1]{0,32}");

	private BitRegister register;

	public MyTextCellEditor(Composite parent) {
		super(parent);
	}

	@Override
	protected void doSetValue(Object value) {
		// Kept in a field because the verify listener reads the radix and bit range on every edit.
		register = (BitRegister) value;

		if (register.getValue() == null || register.getValue().isEmpty()) {
			super.doSetValue("");
			return;
		}
		if (register.getRadix().toLowerCase().equals("h")) {
			// The model stores the value as a decimal string, so "255" is shown as "ff" here, or
			// "11111111" in the binary branch below; any radix other than h, b or d leaves the
			// previous text in place.
			long longValue = Long.parseLong(register.getValue());
			super.doSetValue(Long.toHexString(longValue));
		} else if (register.getRadix().toLowerCase().equals("b")) {
			long longValue = Long.parseLong(register.getValue());
			super.doSetValue(Long.toBinaryString(longValue));
		} else if (register.getRadix().toLowerCase().equals("d")) {
			super.doSetValue(register.getValue());
		}
	}

	@Override
	protected Control createControl(Composite parent) {
		Control area = super.createControl(parent);
		text.addListener(SWT.Verify, new Listener() {
			public void handleEvent(Event event) {
				// Rebuilds the text as it would read after the edit by replacing the range
				// start..end with the typed or pasted text, so the whole result is checked rather
				// than just the inserted characters.
				StringBuilder sb = new StringBuilder(text.getText());
				sb.delete(event.start, event.end);
				sb.insert(event.start, event.text);
				String value = sb.toString();

				// An empty result is always allowed so the user can clear the field.
				if (value.length() == 0) {
					return;
				}

				if (register.getRadix().toLowerCase().equals("h")) {
					event.doit = HEXPattern.matcher(value).matches();
					// The limit is the digit count of the largest value; for example 12 bits gives
					// 4095, which is "fff", so the limit is 3; it is set after the check, so it
					// bounds later edits.
					String maxRange = Long.toHexString(getMaxRange(register));
					text.setTextLimit(maxRange.length());
				} else if (register.getRadix().toLowerCase().equals("b")) {
					event.doit = BINPattern.matcher(value).matches();

					text.setTextLimit(getBinMaxLength(value));
				} else if (register.getRadix().toLowerCase().equals("d")) {
					event.doit = DECPattern.matcher(value).matches();
					String maxRange = Long.toString(getMaxRange(register));
					text.setTextLimit(maxRange.length());
				}
			}
		});

		return area;
	}

	public int getBinMaxLength(String value) {
		// One binary digit per bit; start 4 and end 7 give 4.
		return register.getEnd() - register.getStart() + 1;
	}

	/**
	 * get max range value : 2^(n+1)-1, where n=end-start
	 */
	long getMaxRange(BitRegister register) {
		// For example start 0 and end 7 give len 8 and 2^8 - 1 = 255; the double result is
		// truncated back to long.
		int len = register.getEnd() - register.getStart() + 1;
		double maxRange = Math.pow(2, len) - 1;
		return (long) maxRange;
	}

}
