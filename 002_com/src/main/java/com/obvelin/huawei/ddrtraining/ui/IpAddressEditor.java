/*
 * Provides a composite that edits an IPv4 address as four numeric text fields separated by dot
 * labels. Each field's VerifyListener rewrites every edit into a decimal number from 0 to 255. Its
 * Modify listener copies the value into address and, when the value changes, fires a Modify event
 * on the editor whose text is the dotted address. setAddress parses a string into address and
 * pushes it to the fields through buildEditor, and typing '.' jumps to the next field.
 */
package com.obvelin.huawei.ddrtraining.ui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;

public class IpAddressEditor extends Composite {
	final static char CHAR_0 = '0';
	final static char CHAR_9 = '9';
	final static String STR_0 = "0";
	final static String STR_255 = "255";
	final static String DOT = ".";

	/**
	 * Replaces each edit with a computed one. It cancels the proposed change, builds the would-be
	 * text, cuts it to three characters, clamps it to 255, and writes the result over the whole
	 * field. Field "25" plus "6" typed at the end gives 256, stored as "255". "0" plus "7" gives
	 * "07", stored as "7". Deleting everything gives "0".
	 */
	static class VerifyListener implements Listener {

		private VerifyListener() {
		}

		private boolean ignore = false;

		@Override
		public void handleEvent(Event e) {
			// Set while this listener rewrites the field itself, because that insert raises Verify
			// again and must go through unchanged.
			if (ignore) {
				return;
			}
			e.doit = false;
			String insert = e.text;
			char newChars[] = insert.toCharArray();
			// Checks at most the first three inserted characters; a pure deletion has none, so the
			// loop does not run. A non-digit leaves doit false and the edit is dropped.
			for (int i = Math.min(2, newChars.length - 1); i >= 0; i--) {
				if (CHAR_0 > newChars[i] || newChars[i] > CHAR_9) {
					return;
				}
			}

			Text widget = (Text) e.widget;
			StringBuilder newText = new StringBuilder(widget.getText());
			if (e.start == e.end) {
				newText.insert(e.start, newChars);
			} else {
				newText.replace(e.start, e.end, insert);
			}

			String value = newText.toString();
			if (value.length() > 3) {
				value = value.substring(0, 3);
			} else if (value.isEmpty()) {
				value = STR_0;
			}

			int intVal = Integer.parseInt(value);
			ignore = true;
			if (intVal > 255) {
				value = STR_255;
			} else {
				value = Integer.toString(intVal);
			}
			widget.selectAll();
			widget.insert(value);
			ignore = false;
		}
	}

	/**
	 * An IP address, such as "192.168.1.2", is divided into four parts using a dot ".". Here, four parts are used to save them.
	 */
	private int[] address = new int[4];
	/**
	 * Label background captured before the labels are whitened; it is restored to the editor and
	 * labels when they are disabled.
	 */
	private Color defaultBackground;

	public IpAddressEditor(Composite parent, int style) {
		super(parent, style | SWT.BORDER);
		createContents(this);
		setBackground(getWhiteColor());
		GridLayout layout = new GridLayout();
		// Four fields and three dot labels, one per column.
		layout.numColumns = 7;
		layout.marginBottom = 0;
		layout.marginHeight = 0;
		layout.marginLeft = 0;
		layout.marginRight = 0;
		layout.marginTop = 0;
		layout.marginWidth = 0;
		// Calls the superclass directly because the public setLayout of this class does nothing.
		_setLayout(layout);
		setTabList(new Control[] { part1Text, part2Text, part3Text, part4Text });
	}

	private void _setLayout(Layout layout) {
		super.setLayout(layout);
	}

	/**
	 * Copies each address part into its field, skipping fields that are missing or already
	 * disposed.
	 */
	private void buildEditor() {
		if (part1Text != null && !part1Text.isDisposed()) {
			part1Text.setText(Integer.toString(address[0]));
		}
		if (part2Text != null && !part2Text.isDisposed()) {
			part2Text.setText(Integer.toString(address[1]));
		}
		if (part3Text != null && !part3Text.isDisposed()) {
			part3Text.setText(Integer.toString(address[2]));
		}
		if (part4Text != null && !part4Text.isDisposed()) {
			part4Text.setText(Integer.toString(address[3]));
		}
	}

	private Text part1Text;
	private Text part2Text;
	private Text part3Text;
	private Text part4Text;

	private void createContents(Composite parent) {
		part1Text = createText(parent, 0);
		part1Text.setLayoutData(createLayoutData());

		createDotLabel(parent);

		part2Text = createText(parent, 1);
		part2Text.setLayoutData(createLayoutData());

		createDotLabel(parent);

		part3Text = createText(parent, 2);
		part3Text.setLayoutData(createLayoutData());

		createDotLabel(parent);

		part4Text = createText(parent, 3);
		part4Text.setLayoutData(createLayoutData());

		buildEditor();
	}

	private Label createDotLabel(Composite parent) {
		Label label = new Label(parent, SWT.NONE);
		if (defaultBackground == null) {
			defaultBackground = label.getBackground();
		}
		label.setBackground(getWhiteColor());
		label.setText(DOT);
		return label;
	}

	private GridData createLayoutData() {
		GridData layoutData = new GridData(GridData.FILL_HORIZONTAL);
		layoutData.minimumWidth = 25;
		return layoutData;
	}

	/**
	 * index is the part number 0 to 3, used both as the slot in address and to find the next field
	 * in the tab list.
	 */
	private Text createText(Composite parent, final int index) {
		final Text text = new Text(parent, SWT.CENTER);
		text.setData(index);
		text.setTextLimit(3);
		text.addListener(SWT.Verify, new VerifyListener());

		text.addListener(SWT.FocusIn, new Listener() {
			public void handleEvent(Event event) {
				text.selectAll();
			}
		});

		// Empty text counts as 0. An editor Modify event goes out only when the part's value
		// actually changes.
		text.addListener(SWT.Modify, new Listener() {
			public void handleEvent(Event event) {
				Text widget = (Text) event.widget;
				String text = widget.getText();
				if (text.equals("")) {
					text = STR_0;
				}
				int newValue = Integer.parseInt(text);
				if (newValue != address[index]) {
					address[index] = newValue;
					dispatchEvent();
				}
			}
		});
		// '.' moves the focus to the next part
		text.addListener(SWT.KeyDown, new Listener() {
			public void handleEvent(Event event) {
				// VerifyListener rejects the '.' itself, so the key only moves focus, and the last
				// field ignores it. index % 4 + 1 equals index + 1 here, so part 1 focuses
				// part3Text.
				if (event.keyCode == '.' || event.keyCode == SWT.KEYPAD_DECIMAL) {
					if (index < 3) {
						int i = index % 4 + 1;
						IpAddressEditor.this.getTabList()[i].setFocus();
					}
				}
			}
		});
		return text;
	}

	private void dispatchEvent() {
		Event event = new Event();
		event.widget = this;
		event.text = getDisplayAddress();
		notifyListeners(SWT.Modify, event);
	}

	/**
	 * Returns the backing array itself, not a copy, so it reflects later edits.
	 */
	public int[] getAddress() {
		return address;
	}

	public String getDisplayAddress() {
		return new StringBuilder().append(address[0]).append(DOT).append(address[1]).append(DOT).append(address[2]).append(DOT)
				.append(address[3]).toString();
	}

	protected Color getWhiteColor() {
		return getDisplay().getSystemColor(SWT.COLOR_WHITE);
	}

	/**
	 * Splits on dots; a missing or non-numeric part becomes 0, and null clears all four. "10.0.x"
	 * gives 10, 0, 0, 0.
	 */
	public void setAddress(String addressStr) {
		if (addressStr != null) {
			String[] splits = addressStr.split("\\.", 0);
			for (int i = 0; i <= 3; i++) {
				try {
					address[i] = i < splits.length ? Integer.parseInt(splits[i].trim()) : 0;
				} catch (NumberFormatException e) {
					address[i] = 0;
				}
			}
		} else {
			for (int i = 0; i < address.length; i++) {
				 address[i] = 0;
			}
		}

		buildEditor();
	}

	/**
	 * Ignores layouts set from outside so the seven-column grid stays in place.
	 */
	@Override
	public void setLayout(Layout layout) {
	}

	/**
	 * Enables or disables the fields and labels, and switches the editor and label backgrounds
	 * between white and the captured default.
	 */
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		Control[] children = this.getChildren();
		for (Control control : children) {
			control.setEnabled(enabled);
			if (control instanceof Label) {
				if (enabled) {
					control.setBackground(getWhiteColor());
				} else {
					control.setBackground(defaultBackground);
				}
			}
		}
		
		if (enabled) {
			setBackground(getWhiteColor());
		} else {
			setBackground(defaultBackground);
		}
	}
}
