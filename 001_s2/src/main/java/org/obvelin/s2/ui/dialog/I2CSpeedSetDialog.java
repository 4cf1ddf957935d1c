/*
 * Lets the user choose an I2C speed from a fixed list, shown with a "K" suffix, e.g. "100K". The
 * speed given to the constructor selects the item whose text matches it. Picking an item parses
 * the number back into speed, which getSpeed returns. If the starting value is not in the list,
 * nothing is selected and speed keeps that value until the user picks an item.
 */
package org.obvelin.s2.ui.dialog;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.obvelin.s2.ide.Messages;

public class I2CSpeedSetDialog extends Dialog {

	String UNIT = "K";//$NON-NLS-1$

	/**
	 * Speed values in list order. Item i is speeds[i] followed by UNIT, so index 1 is "100K".
	 */
	int[] speeds = new int[] { 50, 100, 200, 300, 400 };

	private Combo i2CSpeedCombo;

	/**
	 * The constructor always replaces this default with the value it is given.
	 */
	private int speed = 400;

	public I2CSpeedSetDialog(Shell parentShell, int speedValue) {
		super(parentShell);
		this.speed = speedValue;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		area.setLayout(new GridLayout(2, false));
		Label i2CSpeedLabel = new Label(area, SWT.NONE);
		i2CSpeedLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, true, 1, 1));
		i2CSpeedLabel.setText(Messages.I2CSpeedSetDialog_I2CSpeeed);

		i2CSpeedCombo = new Combo(area, SWT.DROP_DOWN | SWT.READ_ONLY);
		i2CSpeedCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true, 1, 1));
		String[] items = new String[speeds.length];

		for (int i = 0; i < items.length; i++) {
			items[i] = speeds[i] + UNIT;
		}
		i2CSpeedCombo.setItems(items);
		// Must run after setItems, because it searches the combo's items.
		intiData();

		i2CSpeedCombo.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				String text = i2CSpeedCombo.getText().trim();
				if (text.length() == 0) {
					return;
				}
				// Removes the suffix before parsing. "200K" has the unit at index 3, giving "200"
				// and speed 200.
				int indexOf = text.indexOf(UNIT);
				if (indexOf != -1) {
					String substring = text.substring(0, indexOf);
					speed = Integer.parseInt(substring.trim());
				}
			}

		});

		return area;
	}

	private void intiData() {
		int itemCount = i2CSpeedCombo.getItemCount();
		for (int i = 0; i < itemCount; i++) {
			String item = i2CSpeedCombo.getItem(i);
			// Matches by display text. A speed of 300 finds "300K" at index 3.
			if (item.equals(speed + UNIT)) {
				i2CSpeedCombo.select(i);
				break;
			}
		}
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText(Messages.I2CSpeedSetDialog);
	}

	@Override
	protected Control createButtonBar(Composite parent) {
		Composite createButtonBar = (Composite) super.createButtonBar(parent);
		// Centers the button bar in the dialog.
		createButtonBar.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_CENTER | GridData.VERTICAL_ALIGN_CENTER));
		return createButtonBar;
	}

	protected void createButtonsForButtonBar(Composite parent) {

		// Both buttons are created as non-default.
		createButton(parent, IDialogConstants.OK_ID, Messages.MessageDialog_OK, false);
		createButton(parent, IDialogConstants.CANCEL_ID, Messages.MessageDialog_Cancel, false);
	}

	public int getSpeed() {
		return speed;
	}
}
