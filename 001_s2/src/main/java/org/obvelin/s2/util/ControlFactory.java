package org.obvelin.s2.util;

import java.util.Arrays;
import java.util.Collection;
import java.util.TreeSet;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Creates the SWT widgets of the views and dialogs. Each widget takes one
 * cell of its parent's GridLayout unless said otherwise.
 */
public class ControlFactory {

	/**
	 * A group with a bold title; the caller sets its layout.
	 */
	public static Group createBoldGroup(Composite parent, String title) {
		Group group = new Group(parent, SWT.NONE);
		group.setText(title);
		group.setFont(JFaceResources.getFontRegistry().getBold(JFaceResources.DIALOG_FONT));
		return group;
	}

	/**
	 * @param hAlign horizontal alignment in the cell (SWT.BEGINNING, SWT.CENTER ...)
	 */
	public static Label createLabel(Composite parent, String text, int hAlign) {
		return createLabel(parent, text, SWT.DEFAULT, SWT.DEFAULT, hAlign, 1);
	}

	public static Label createLabel(Composite parent, String text, int widthHint, int heightHint, int hAlign,
			int hSpan) {
		Label label = new Label(parent, SWT.NONE);
		label.setText(text);
		GridData data = new GridData(hAlign, SWT.CENTER, false, false, hSpan, 1);
		data.widthHint = widthHint;
		data.heightHint = heightHint;
		setGridData(label, data);
		return label;
	}

	/**
	 * A bordered text that fills its cell horizontally.
	 */
	public static Text createTextField(Composite parent) {
		return createTextField(parent, SWT.BORDER);
	}

	public static Text createTextField(Composite parent, int style) {
		Text text = new Text(parent, style);
		setGridData(text, new GridData(SWT.FILL, SWT.CENTER, true, false));
		return text;
	}

	/**
	 * A label followed by a bordered text (two cells); returns the text.
	 */
	public static Text createLabeledText(Composite parent, String label, int style, VerifyListener listener) {
		createLabel(parent, label, SWT.BEGINNING);
		Text text = createTextField(parent, style | SWT.BORDER);
		if (listener != null) {
			text.addVerifyListener(listener);
		}
		return text;
	}

	public static Button createCheckBox(Composite parent, String text) {
		Button button = new Button(parent, SWT.CHECK);
		button.setText(text);
		return button;
	}

	public static Button createPushButton(Composite parent, String text, Image image) {
		Button button = new Button(parent, SWT.PUSH);
		button.setText(text);
		if (image != null) {
			button.setImage(image);
		}
		return button;
	}

	/**
	 * A combo of items with selected selected (when it is one of them).
	 */
	public static Combo createSelectCombo(Composite parent, String[] items, String selected, int style) {
		Combo combo = new Combo(parent, style);
		combo.setItems(items);
		int index = Arrays.asList(items).indexOf(selected);
		if (index >= 0) {
			combo.select(index);
		}
		setGridData(combo, new GridData(SWT.FILL, SWT.CENTER, true, false));
		return combo;
	}

	/**
	 * A combo of the sorted items, where selected is listed and selected even
	 * when it is not (or no longer) one of them.
	 */
	public static Combo createSelectComboWithNotExist(Composite parent, Collection<String> items, String selected,
			int style) {
		TreeSet<String> all = new TreeSet<String>(items);
		if (selected != null && selected.length() > 0) {
			all.add(selected);
		}
		return createSelectCombo(parent, all.toArray(new String[all.size()]), selected, style);
	}

	public static CCombo createSelectCCombo(Composite parent, String[] items, String selected) {
		CCombo combo = new CCombo(parent, SWT.BORDER);
		combo.setItems(items);
		int index = Arrays.asList(items).indexOf(selected);
		if (index >= 0) {
			combo.select(index);
		}
		setGridData(combo, new GridData(SWT.FILL, SWT.CENTER, true, false));
		return combo;
	}

	private static void setGridData(Control control, GridData data) {
		if (control.getParent().getLayout() instanceof GridLayout) {
			control.setLayoutData(data);
		}
	}
}
