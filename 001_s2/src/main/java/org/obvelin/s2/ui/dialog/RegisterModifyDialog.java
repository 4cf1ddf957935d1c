/*
 * Edits an existing bit register by reusing the add-register dialog. The inherited dialog area is
 * built first, then its fields are filled from the register, and the default value is shown in the
 * radix stored on the register. The OK button starts enabled.
 */
package org.obvelin.s2.ui.dialog;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.obvelin.s2.ide.Messages;
import org.obvelin.s2.model.BitRegister;
import org.obvelin.s2.model.Segment;

/**
 * @see RegisterAddDialog
 */
public class RegisterModifyDialog extends RegisterAddDialog {
	/**
	 * Register whose values fill the form; it is read in createDialogArea, so it must not be null.
	 */
	private BitRegister register;

	public RegisterModifyDialog(Shell parentShell, Segment segment,
			BitRegister register,boolean isWord,int registerByte) {
		super(parentShell, segment,isWord,registerByte);
		this.register = register;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Control dialogArea = super.createDialogArea(parent);
		regNameText.setText(register.getName());
		// Offset is shown as hex without a prefix, so 16 appears as "10".
		offsetText.setText(Integer.toHexString(register.getOffset()));
		startText.setText(Integer.toString(register.getEnd()));
		endText.setText(Integer.toString(register.getStart()));
		String defaultValue="";
		int defaultNumber=register.getDefaultValue();
		
		// The radix letter is matched case-insensitively. Only "d", "h" and "b" set the combo;
		// other letters leave the default text empty. With a default of 10, "H" shows "a" and "b"
		// shows "1010".
		if(!register.getRadix().isEmpty()){
			if(register.getRadix().toLowerCase().equals("d")){
				dataBaseCombo.select(0);
				defaultValue=defaultValue+defaultNumber;
			}else if(register.getRadix().toLowerCase().equals("h")){
				dataBaseCombo.select(1);
				defaultValue=Integer.toHexString(defaultNumber);
			}else if(register.getRadix().toLowerCase().equals("b")){
				dataBaseCombo.select(2);
				defaultValue=Integer.toBinaryString(defaultNumber);
			}
			defaultText.setText(defaultValue);
		}
		
		
		return dialogArea;
	}
	@Override
	protected Control createButtonBar(Composite parent) {
		Control control = super.createButtonBar(parent);
		// OK starts enabled because the fields already hold the register's values.
		getButton(IDialogConstants.OK_ID).setEnabled(true);
		return control;
	}
	@Override
	protected String getTitle() {
		return Messages.RegisterModifyDialog_modifyRegister;
	}
}
