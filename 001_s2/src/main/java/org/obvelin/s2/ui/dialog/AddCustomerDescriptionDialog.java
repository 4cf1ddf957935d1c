/*
 * Shows a titled dialog with a single text field and records what the user typed as a description.
 * Each edit checks the text against namePattern, sets or clears the dialog's error message, and
 * enables OK only when no error is shown. Pressing OK copies the text into description, which
 * callers read through getDescription after open returns.
 */
package org.obvelin.s2.ui.dialog;

import java.util.regex.Pattern;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.obvelin.s2.ide.Messages;

/**
 * Add customer description dialog.
 */
public class AddCustomerDescriptionDialog extends TitleAreaDialog {

	Text descText;
	String description;
	/**
	 * Accepts zero to fifteen letters, digits or underscores, so an empty field is valid; "abc_1"
	 * passes, while "abc-1" or a sixteen-character name fails.
	 */
	Pattern namePattern = Pattern.compile("[a-zA-Z0-9_]{0,15}");
	
	public AddCustomerDescriptionDialog(Shell parentShell) {
		super(parentShell);
	}
	
	@Override protected Control createDialogArea(Composite parent) {
		setTitle(Messages.AddCustomerDescriptionDialog_Title);
		setMessage(Messages.AddCustomerDescriptionDialog_Tip);
		Composite area = (Composite) super.createDialogArea(parent);
		area.setLayout(new GridLayout());
		area.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		Group settingArea = new Group(area, SWT.NONE);
		settingArea.setLayout(new GridLayout());
		settingArea.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		settingArea.setText(Messages.AddCustomerDescriptionDialog_Description);
		
		GridData textData = new GridData(GridData.FILL_HORIZONTAL);
		textData.minimumWidth = 80;
		descText = new Text(settingArea, SWT.BORDER);
		descText.setLayoutData(textData);
		
		initField();
		return area;
	}
	
	private void initField() {
		descText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				String text = descText.getText();
				// matches() must cover the whole text, so one bad character anywhere sets the
				// error.
				if (namePattern.matcher(text).matches()) {
					setErrorMessage(null);
				} else {
					setErrorMessage(Messages.AddCustomerDescriptionDialog_InvalidDescription);
				}
				// The error message is the single source for the OK state, so OK is enabled
				// exactly when the last check cleared it.
				setOKButtonStatus(getErrorMessage() == null);
			}
		});
	}
	
	private void setOKButtonStatus(boolean isEnabled) {
		getButton(OK).setEnabled(isEnabled);
	}
	
	@Override protected void buttonPressed(int buttonId) {
		// The text is read before super, because the OK path closes the dialog and disposes
		// descText.
		setDescription(descText.getText());
		super.buttonPressed(buttonId);
	}

	public static void main(String[] args) {
		AddCustomerDescriptionDialog dialog = new AddCustomerDescriptionDialog(Display.getDefault().getActiveShell());
		dialog.open();

	}

	@Override protected Point getInitialSize() {
		Point p = super.getInitialSize();
		Shell shell = getShell();
		shell.pack();
		// The size computed by super is overwritten with a fixed 500 by 200.
		p.x =500;
		p.y = 200;
		return p;
	}
	
	@Override protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText(Messages.AddCustomerDescriptionDialog_Title);
	}
	
	protected void createButtonsForButtonBar(Composite parent) {
		// Only OK is created, which is the button setOKButtonStatus looks up.
		createButton(parent, OK, IDialogConstants.OK_LABEL, true);
	}

	/**
	 * Stays null until a button press has stored the text.
	 */
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

}
