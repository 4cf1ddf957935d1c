/*
 * Provides a composite that edits a MAC address as six two-character hexadecimal text fields
 * separated by colon labels. Each field's VerifyListener allows only hex digits and at most two
 * characters. Any change in a field fires a Modify event on the editor carrying the colon-joined
 * text. setText fills all six fields from a colon-separated string, getDisplayText reads them
 * back, and typing '.' jumps to the next field. The first field cannot be typed into.
 */
package com.obvelin.huawei.ddrtraining.ui;

import java.util.StringTokenizer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class MacAddressEditor extends Composite {
	final static char CHAR_0 = '0';
	final static char CHAR_9 = '9';
	final static String STR_00 = "00";
	final static String STR_0 = "0";
	final static String separator = ":";

	private Color defaultBackground;
	private Text digitalText0;
	private Text digitalText1;
	private Text digitalText2;
	private Text digitalText3;
	private Text digitalText4;
	private Text digitalText5;
	Composite parent;

	public MacAddressEditor(Composite parent, int style) {
		super(parent, style | SWT.BORDER);
		createContent(this);
		setBackground(getColor(SWT.COLOR_WHITE));
		GridLayout layout = new GridLayout();
		layout.numColumns = 13;
		layout.marginBottom = 0;
		layout.marginHeight = 0;
		layout.marginLeft = 0;
		layout.marginRight = 0;
		layout.marginTop = 0;
		layout.marginWidth = 0;
		_setLayout(layout);
		// The tab list includes the read-only first field; the KeyDown handler uses it to find the
		// next field by position.
		setTabList(new Control[] { digitalText0, digitalText1, digitalText2, digitalText3, digitalText4, digitalText5 });

	}

	private void _setLayout(GridLayout layout) {
		super.setLayout(layout);

	}
	
	/**
	 * Accepts 0-9, a-f and A-F.
	 */
	public static boolean isHexChar(char c) {
		if ((c >= '0' && c <= '9') || c >= 'a' && c <= 'f' || c >= 'A' && c <= 'F') {
			return true;
		}
		
		return false;
	}

	/**
	 * Cancels the proposed edit, builds the would-be text, keeps its first two characters and
	 * writes that over the field, with no change of case. Field "A" plus "b" typed after it gives
	 * "Ab". Deleting everything gives "00". An insertion containing a non-hex character is
	 * dropped.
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
			for (int i = Math.min(2, newChars.length - 1); i >= 0; i--) {
				if (!isHexChar(newChars[i])) {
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
			if (value.length() > 2) {
				value = value.substring(0, 2);
			} else if (value.isEmpty()) {
				value = STR_00;
			}

			ignore = true;
			widget.selectAll();
			widget.insert(value);
			ignore = false;
		}
	}

	/**
	 * Joins the six fields with colons exactly as they read, for example "00:1A:2B:3C:4D:5E"; a
	 * field holding one character is joined as is.
	 */
	public String getDisplayText() {
		StringBuilder sb = new StringBuilder();
		sb.append(digitalText0.getText()).append(separator).append(digitalText1.getText()).append(separator)
				.append(digitalText2.getText()).append(separator).append(digitalText3.getText()).append(separator)
				.append(digitalText4.getText()).append(separator).append(digitalText5.getText());
		return sb.toString();
	}

	void createContent(Composite parent) {
		// Rebinds the parameter, so the fields and labels are always created in this editor
		// whatever is passed in.
		parent = this;
		digitalText0 = createText(parent, 0);
		digitalText0.setLayoutData(createLayoutData());

		createSeparatorLabel(parent);

		// The first octet can be set only through setText, not by typing.
		digitalText0.setEditable(false);
		digitalText1 = createText(parent, 1);
		digitalText1.setLayoutData(createLayoutData());

		createSeparatorLabel(parent);

		digitalText2 = createText(parent, 2);
		digitalText2.setLayoutData(createLayoutData());

		createSeparatorLabel(parent);

		digitalText3 = createText(parent, 3);
		digitalText3.setLayoutData(createLayoutData());

		createSeparatorLabel(parent);

		digitalText4 = createText(parent, 4);
		digitalText4.setLayoutData(createLayoutData());

		createSeparatorLabel(parent);

		digitalText5 = createText(parent, 5);
		digitalText5.setLayoutData(createLayoutData());
	}

	private Label createSeparatorLabel(Composite parent) {
		Label label = new Label(parent, SWT.NONE);
		if (defaultBackground == null) {
			defaultBackground = label.getBackground();
		}
		label.setBackground(getColor(SWT.COLOR_WHITE));
		label.setText(separator);
		return label;
	}

	private GridData createLayoutData() {
		GridData layoutData = new GridData(GridData.FILL_HORIZONTAL);
		layoutData.minimumWidth = 25;
		return layoutData;
	}

	/**
	 * index is the field number 0 to 5, used to find the next field in the tab list.
	 */
	private Text createText(Composite parent, final int index) {
		final Text text = new Text(parent, SWT.CENTER);
		text.setData(index);
		text.setTextLimit(2);
		text.addListener(SWT.Verify, new VerifyListener());
		text.addListener(SWT.FocusIn, new Listener() {
			public void handleEvent(Event event) {
				text.selectAll();
			}
		});
		// Every Modify on a field, including those caused by setText, sends the editor's Modify
		// event again with the full joined text.
		text.addListener(SWT.Modify, new Listener() {
			public void handleEvent(Event event) {
				Text widget = (Text) event.widget;
				String text = widget.getText();
				if (text.equals("")) {
					text = STR_00;
				}
				dispatchEvent();
			}
		});
		text.addListener(SWT.KeyDown, new Listener() {
			public void handleEvent(Event event) {
				// '.' is not a hex digit, so VerifyListener drops it; here it moves focus to field
				// index + 1, and the last field ignores it.
				if (event.keyCode == '.' || event.keyCode == SWT.KEYPAD_DECIMAL) {
					if (index < 5) {
						int i = index % 6 + 1;
						MacAddressEditor.this.getTabList()[i].setFocus();
					}
				}
			}
		});
		return text;
	}

	private void dispatchEvent() {
		Event event = new Event();
		event.widget = this;
		event.text = getDisplayText();
		notifyListeners(SWT.Modify, event);
	}

	/**
	 * Uses the default display, creating one only when none is returned.
	 */
	private Color getColor(int colorID) {
		Display defaultDisplay = Display.getDefault();
		if (defaultDisplay == null) {
			defaultDisplay = new Display();
		}
		return defaultDisplay.getSystemColor(colorID);
	}

	/**
	 * Does nothing for null, empty text, or anything that does not split into exactly six
	 * colon-separated tokens. StringTokenizer skips empty tokens, so "aa::bb" counts as two.
	 */
	public void setText(String newMacAddress) {
		if (newMacAddress == null || "".equals(newMacAddress)) {
			return;
		}

		StringTokenizer strToken = new StringTokenizer(newMacAddress, separator);
		String[] parts = new String[strToken.countTokens()];
		if (strToken.countTokens() != 6) {
			return;
		}

		int k = 0;
		while (strToken.hasMoreTokens()) {
			parts[k] = strToken.nextToken();
			k++;
		}
		digitalText0.setText(parts[0]);
		digitalText1.setText(parts[1]);
		digitalText2.setText(parts[2]);
		digitalText3.setText(parts[3]);
		digitalText4.setText(parts[4]);
		digitalText5.setText(parts[5]);
	}

	/**
	 * Opens a standalone shell holding one editor, runs the event loop until the shell closes,
	 * then disposes the display.
	 */
	public static void main(String[] args) {
		Display display = new Display();
		Shell s = new Shell(display);
		s.setLayout(new FillLayout());
		new MacAddressEditor(s, SWT.NONE);
		s.open();
		s.pack();
		while (!s.isDisposed()) {
			if (!display.isDisposed() && !display.readAndDispatch()) {
				display.sleep();
			}
		}
		display.dispose();
	}

	/**
	 * Toggles only the six fields; the editor composite and its separator labels keep their
	 * enabled state and colors.
	 */
	@Override
	public void setEnabled(boolean enabled) {
		digitalText0.setEnabled(enabled);
		digitalText1.setEnabled(enabled);
		digitalText2.setEnabled(enabled);
		digitalText3.setEnabled(enabled);
		digitalText4.setEnabled(enabled);
		digitalText5.setEnabled(enabled);
	}
}
