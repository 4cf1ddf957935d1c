/*
 * Edits a device's network settings: IP address, I2C port, device address in hex and I2C speed.
 * Values passed to the constructor are held in fields and loaded into the widgets by initFields
 * once the dialog area exists. While editing, modify listeners call valid, which enables OK only
 * when both the port and device address fields are non-empty. okPressed parses the widgets back
 * into the fields before closing, so callers read the results through the getters afterwards.
 */
package org.obvelin.s2.ui.dialog;

import java.util.regex.Pattern;

import org.eclipse.jface.dialogs.Dialog;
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
import org.obvelin.s2.ide.Messages;

/**
 * Network setting of DUT.
 * 
 */
public class DUTNetworkSetDialog extends Dialog {

	/**
	 * Device address as 0 to 8 hex digits.
	 */
	static final Pattern devAddressPattern = Pattern.compile("[0-9a-fA-F]{0,8}");
	/**
	 * Port as 0 to 5 decimal digits.
	 */
	static final Pattern portPattern = Pattern.compile("[0-9]{0,5}");
	static final int PORT_LENGTH = 4;
	static final int ADDRESS_LENGTH = 8;
	private Text i2CPortText;
	private Text devAddressText;
	private IPAddressEditor editor;

	int port = 0;
	String ip = "0.0.0.0";
	int devAddress;
	String UNIT="K";
	/**
	 * Offered I2C speeds; each is shown with the UNIT suffix, for example "400K".
	 */
	int[] speeds = new int[] { 50, 100, 200, 300, 400 };
	private Combo i2CSpeedCombo;
	private int i2cSpeed = 400;

	public DUTNetworkSetDialog(Shell parentShell, String ip, int port, int devaddress, int i2cSpeed) {
		super(parentShell);
		this.port = port;
		this.ip = ip;
		this.devAddress = devaddress;
		this.i2cSpeed = i2cSpeed;
	}

	@Override
	protected Control createDialogArea(Composite parent) {

		Composite area = (Composite) super.createDialogArea(parent);
		area.setLayout(new GridLayout(2, false));
		Label iPAddressLabel = new Label(area, SWT.NONE);
		iPAddressLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, true, 1, 1));
		iPAddressLabel.setText(Messages.DUTNetworkSetDialog_IPAddress);
		editor = new IPAddressEditor(area, SWT.BORDER);
		editor.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

		Label i2CPortLabel = new Label(area, SWT.NONE);
		i2CPortLabel.setText(Messages.DUTNetworkSetDialog_I2CPort);
		i2CPortLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, true, 1, 1));
		i2CPortText = new Text(area, SWT.BORDER);
		i2CPortText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true, 1, 1));
		i2CPortText.addVerifyListener(new VerifyListener() {

			@Override
			public void verifyText(VerifyEvent e) {
				// Backspace is let through unchecked. Any other edit is checked on the text it
				// would produce, for example "8080" plus "1" gives "80801", which is accepted,
				// while a sixth digit is refused.
				if (e.keyCode == SWT.BS) {
					return;
				}
				StringBuilder sb = new StringBuilder(i2CPortText.getText());
				sb.delete(e.start, e.end);
				sb.insert(e.start, e.text);
				e.doit = portPattern.matcher(sb).matches();
			}
		});
		i2CPortText.addModifyListener(new ModifyListener() {
			
			@Override
			public void modifyText(ModifyEvent e) {
				valid();
			}
		});

		Label devAddressLabel = new Label(area, SWT.NONE);
		devAddressLabel.setText(Messages.DUTNetworkSetDialog_DevAddress);
		devAddressLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, true, 1, 1));
		devAddressText = new Text(area, SWT.BORDER);
		devAddressText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true, 1, 1));
		devAddressText.addVerifyListener(new VerifyListener() {

			public void verifyText(VerifyEvent e) {
				// Only the inserted characters are checked here; the 8-character limit bounds the
				// total length.
				devAddressText.setTextLimit(ADDRESS_LENGTH);
				e.doit = devAddressPattern.matcher(e.text).matches();
			}
		});
		devAddressText.addModifyListener(new ModifyListener() {
			
			@Override
			public void modifyText(ModifyEvent e) {
				valid();
			}
		});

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

		initFields();
		return area;
	}

	/**
	 * Loads the widgets from the fields. The address is shown in hex, for example 80 becomes "50".
	 * If no item equals the speed plus "K", nothing is selected.
	 */
	private void initFields() {
		editor.setAddress(ip);
		i2CPortText.setText(port + "");
		devAddressText.setText(Integer.toHexString(devAddress));
		int itemCount = i2CSpeedCombo.getItemCount();
		String item = null;
		for (int i = 0; i < itemCount; i++) {
			item = i2CSpeedCombo.getItem(i);
			if (item.equals(i2cSpeed + UNIT)) {
				i2CSpeedCombo.select(i);
				break;
			}
		}
	}

	@Override
	protected void configureShell(Shell newShell) {
		newShell.setText(Messages.DUTNetworkSetDialog);
		super.configureShell(newShell);
	}

	@Override
	protected Control createButtonBar(Composite parent) {
		Composite createButtonBar = (Composite) super.createButtonBar(parent);
		createButtonBar.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_CENTER | GridData.VERTICAL_ALIGN_CENTER));
		return createButtonBar;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, OK, Messages.MessageDialog_OK, false);
		createButton(parent, CANCEL, Messages.MessageDialog_Cancel, false);
		// Modify events fired by initFields arrive before the OK button exists, so the button's
		// state is set here once it has been created.
		valid();
	}

	/**
	 * Does nothing until the OK button exists; otherwise enables it only when both text fields are
	 * non-empty.
	 */
	protected void valid(){
		if (getButton(OK) == null) {
			return;
		}
		boolean valid = true;
		if (devAddressText.getText() == null || devAddressText.getText().isEmpty()) {
			valid = false;
		}else{
			if (i2CPortText.getText() == null || i2CPortText.getText().isEmpty()) {
				valid = false;
			}
		}
		getButton(OK).setEnabled(valid);
	}

	/**
	 * Fields are read before super.okPressed closes the dialog, so the getters still return the
	 * entered values afterwards.
	 */
	@Override
	protected void okPressed() {
		ip = editor.getDisplayAddress();
		String trim = i2CPortText.getText().trim();
		if (trim.length() > 0) {
			port = Integer.parseInt(trim);
		}
		trim = devAddressText.getText().trim();
		if (trim.length() > 0) {
			// up to 8 hex digits, read as an unsigned 32-bit value
			devAddress = (int) Long.parseLong(trim, 16); 
		}
		trim = i2CSpeedCombo.getText().trim();
		// Removes the suffix, for example "200K" gives 200. With no selection the text is empty
		// and the previous speed is kept.
		int indexOf = trim.indexOf(UNIT);
		if (indexOf != -1) {
			String substring = trim.substring(0, indexOf);
			i2cSpeed = Integer.parseInt(substring.trim());
		}

		super.okPressed();
	}

	public int getPort() {
		return port;
	}

	public String getIp() {
		return ip;
	}

	public int getDevAddress() {
		return devAddress;
	}

	public int getI2cSpeed() {
		return i2cSpeed;
	}

}
