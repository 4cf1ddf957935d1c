/*
 * Edits two USB settings: a speed chosen by index from I2CUsbDLL.SPEED_STRINGS and a device
 * address typed in hex. The constructor takes the starting index and address, and initFields shows
 * them once the widgets exist. okPressed reads them back so callers can fetch them through the
 * getters after the dialog closes. valid keeps OK disabled while the address field is empty.
 */
package org.obvelin.s2.ui.dialog;

import java.util.regex.Pattern;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.obvelin.s2.cmm.I2CUsbDLL;
import org.obvelin.s2.ide.Messages;

public class UsbDialog extends Dialog{
	private Combo speedCombo;
	/**
	 * Index of the selected speed item; written back from the combo in okPressed.
	 */
	private int valueIndex=1;
	private Text devAddressText;
	private int devAddress;
	static final int ADDRESS_LENGTH=8;
	/**
	 * Zero to eight hex digits; zero is allowed so that deletions, whose inserted text is empty,
	 * pass.
	 */
	static final Pattern devAddressPattern=Pattern.compile("[0-9a-fA-F]{0,"+ADDRESS_LENGTH+"}");

	public UsbDialog(Shell parentShell,int valueIndex,int dev) {
		super(parentShell);
		setValueIndex(valueIndex);
		devAddress=dev;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		area.setLayout(new GridLayout(2, false));
		
		Label speedLabel=new Label(area, SWT.NONE);
		speedLabel.setLayoutData(new GridData(SWT.FILL,SWT.CENTER,false,true,1,1));
		speedLabel.setText(Messages.I2CSpeedSetDialog_I2CSpeeed);
		
		speedCombo=new Combo(area, SWT.DROP_DOWN|SWT.READ_ONLY);
		speedCombo.setLayoutData(new GridData(SWT.FILL,SWT.CENTER,true,true,1,1));
		speedCombo.setItems(I2CUsbDLL.SPEED_STRINGS);
		
		Label devAddressLabel=new Label(area, SWT.NONE);
		devAddressLabel.setText(Messages.DUTNetworkSetDialog_DevAddress);
		devAddressLabel.setLayoutData(new GridData(SWT.FILL,SWT.CENTER,false,true,1,1));
		
		devAddressText=new Text(area, SWT.BORDER);
		devAddressText.setLayoutData(new GridData(SWT.FILL,SWT.CENTER,true,true,1,1));		
		devAddressText.addVerifyListener(new VerifyListener() {
			
			public void verifyText(VerifyEvent e) {
				devAddressText.setTextLimit(ADDRESS_LENGTH);
				// Only the inserted fragment is matched, while the eight-character text limit caps
				// the total length.
				e.doit=devAddressPattern.matcher(e.text).matches();
			}
		});
		devAddressText.addModifyListener(new ModifyListener() {
			
			public void modifyText(ModifyEvent e) {
				valid();
			}
		});
		// initFields sets the address text, which fires the modify listener before any button
		// exists; valid guards against that case.
		initFields();
		return area;
	}
	
	private void initFields()
	{		
		speedCombo.select(getValueIndex());
		// Shown in lowercase hex, for example 255 as "ff".
		devAddressText.setText(Integer.toHexString(devAddress));
	}
	
	@Override
	protected void configureShell(Shell newShell) {
		newShell.setText("USB Setting Dialog");
		super.configureShell(newShell);
	}
	
	@Override
	protected Control createButtonBar(Composite parent) {
		Composite createButtonBar = (Composite) super.createButtonBar(parent);
		createButtonBar.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_CENTER | GridData.VERTICAL_ALIGN_CENTER));
		return createButtonBar;
	}
	
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, Messages.MessageDialog_OK, false);
		createButton(parent, IDialogConstants.CANCEL_ID, Messages.MessageDialog_Cancel, false);
		// Called again now that OK exists, since the earlier call made during initFields returned
		// early.
		valid();
	}
	protected void valid() {
		// Null while createDialogArea runs, because the buttons are created afterwards in
		// createButtonBar.
		if (getButton(IDialogConstants.OK_ID)==null) {
			return;
		}
		boolean valid=true;
		if (devAddressText.getText()==null||devAddressText.getText().isEmpty()) {
			valid=false;
		}
		getButton(IDialogConstants.OK_ID).setEnabled(valid);
	}
	
	@Override
	protected void okPressed() {
		setValueIndex(speedCombo.getSelectionIndex());
		String trim = devAddressText.getText().trim();
		if (trim.length()>0) {
			// Parses as a long so eight hex digits fit, then narrows to int: "ffffffff" gives
			// 4294967295 and then -1, which toHexString turns back into "ffffffff". An empty field
			// keeps the previous address.
			devAddress=(int) Long.parseLong(trim,16);
		}
		
		super.okPressed();
	}

	public int getDevAddress() {
		return devAddress;
	}

	public void setDevAddress(int devAddress) {
		this.devAddress = devAddress;
	}
	public int getValueIndex() {
		return valueIndex;
	}

	public void setValueIndex(int valueIndex) {
		this.valueIndex = valueIndex;
	}
}
