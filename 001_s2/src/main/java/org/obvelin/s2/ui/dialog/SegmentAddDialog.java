/*
 * Collects a base address and a segment name in a modal JFace dialog and keeps OK enabled only
 * while both entries are acceptable. createDialogArea builds the two text fields. createButtonBar
 * runs after it, creates the buttons and calls init, which disables OK and attaches the listeners.
 * Verify listeners refuse edits whose resulting text would break the hex or name rule, and modify
 * listeners rerun valid to toggle OK. On OK, buttonPressed copies both texts into fields that
 * callers read through the getters after the dialog closes.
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
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.obvelin.s2.ide.Messages;

public class SegmentAddDialog extends Dialog{
	
	/**
	 * A name starts with a letter or underscore, followed by letters, digits or underscores:
	 * "_seg1" matches, "1seg" does not.
	 */
	static final Pattern namePattern=Pattern.compile("[a-zA-Z_][a-zA-Z0-9_]*");
	
	/**
	 * Applied through setTextLimit, so no more than ten characters can be typed into the name
	 * field.
	 */
	static final int NAME_LENGTH=10;
	
	protected Text baseAddressText;
	protected Text segmentNameText;
	private Label segmentNamelabel;
	/**
	 * Both stay empty unless OK is pressed, since the text widgets are disposed once the dialog
	 * closes.
	 */
	String newName="";
	String newAddress="";
	/**
	 * Number of bytes in an address; the address field allows up to twice this many hex digits.
	 */
	int addressBytes;
	

	public SegmentAddDialog(Shell parentShell,int addressBytes) {
		super(parentShell);
		this.addressBytes=addressBytes;
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		Composite content = new Composite(area, SWT.NONE);
		content.setLayout(new GridLayout(2, false));
		content.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		Label baseAddresslabel=new Label(content, SWT.NONE);
		baseAddresslabel.setText(Messages.RegisterGroup_AddDialog_Base_Address);
		baseAddresslabel.setLayoutData(new GridData(SWT.RIGHT,SWT.CENTER,false,false,1,1));
		
		baseAddressText=new Text(content, SWT.BORDER);
		GridData ldata = new GridData(GridData.FILL_HORIZONTAL);
		ldata.widthHint = 150;
		baseAddressText.setLayoutData(ldata);
		
		segmentNamelabel=new Label(content, SWT.NONE);
		segmentNamelabel.setText(Messages.RegisterGroup_AddDialog_Segment_Name);
		segmentNamelabel.setLayoutData(new GridData(SWT.RIGHT,SWT.CENTER,false,false,1,1));
		
		segmentNameText=new Text(content, SWT.BORDER);
		segmentNameText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		segmentNameText.setTextLimit(NAME_LENGTH);
		return area;
	}
	
	/**
	 * Must run after the buttons exist, because it disables OK through getButton. Text set into
	 * the fields before this call is not seen by the verify listeners.
	 */
	private void init() {
		getButton(IDialogConstants.OK_ID).setEnabled(false);
		baseAddressText.addModifyListener(new ModifyListener() {
			
			public void modifyText(ModifyEvent e) {
				valid();
			}
		});
		baseAddressText.addVerifyListener(new VerifyListener() {
			
			public void verifyText(VerifyEvent e) {
				// Backspace passes unchecked so the field can be emptied; valid then keeps OK
				// disabled.
				if (e.keyCode == SWT.BS) {
					return;
				}
				// Builds the text as it would read after the edit by replacing the range [start,
				// end) with the typed text, then checks that whole candidate rather than the
				// keystroke alone.
				StringBuilder sb = new StringBuilder(baseAddressText.getText());
				sb.delete(e.start, e.end);
				// With addressBytes 4 the pattern allows one to eight hex digits, so typing a
				// ninth digit into "1234ABCD" is refused.
				sb.insert(e.start, e.text);
				// at most two hex digits per address byte
				e.doit=Pattern.compile("[0-9a-fA-F]{1,"+2*addressBytes+"}").matcher(sb).matches();
			}
		});
		segmentNameText.addModifyListener(new ModifyListener() {
			
			public void modifyText(ModifyEvent e) {
				valid();
			}
		});
		segmentNameText.addVerifyListener(new VerifyListener() {
			
			public void verifyText(VerifyEvent e) {
				if (e.keyCode == SWT.BS) {
					return;
				}
				StringBuilder sb = new StringBuilder(segmentNameText.getText());
				sb.delete(e.start, e.end);
				sb.insert(e.start, e.text);
				// The same candidate check for the name, so a leading digit or a space is refused
				// as it is typed.
				e.doit=namePattern.matcher(sb.toString()).matches();
			}
		});
	}

	@Override
	protected Control createButtonBar(Composite parent) {
		Composite createButtonBar = (Composite) super.createButtonBar(parent);
		createButtonBar.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_CENTER | GridData.VERTICAL_ALIGN_CENTER));
		// init needs the OK button, which super.createButtonBar has just created through
		// createButtonsForButtonBar.
		init();
		return createButtonBar;
	}
	
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, Messages.MessageDialog_OK, false);
		createButton(parent, IDialogConstants.CANCEL_ID, Messages.MessageDialog_Cancel, false);
	}
	
	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText(getTitle());
	}
	
	/**
	 * Subclasses override this to give the shell a different title.
	 */
	protected String getTitle() {
		return Messages.RegisterGroup_AddDialog_Segment_Add;
	}
	
	@Override
	protected void initializeBounds() {
		// Packs the shell after the default bounds are set so the window fits its content.
		super.initializeBounds();
		getShell().pack();
	}
	
	@Override
	protected Point getInitialSize() {
		return super.getInitialSize();
	}
	
	/**
	 * Enables OK only when the address is non-empty and the name is non-empty and matches
	 * namePattern; address digits are checked only by the verify listener.
	 */
	protected void valid() {
		boolean valid=true;
		if (baseAddressText.getText()==null||baseAddressText.getText().isEmpty()) {
			valid=false;
		}else if (segmentNameText.getText()==null||segmentNameText.getText().isEmpty()) {
			valid=false;
		}else if (!namePattern.matcher(segmentNameText.getText()).matches()) {
			valid=false;
		}
		getButton(IDialogConstants.OK_ID).setEnabled(valid);
	}
	
	@Override
	protected void buttonPressed(int buttonId) {
		// Copies the texts before super.buttonPressed, which closes the dialog for OK and disposes
		// the widgets.
		if (buttonId==IDialogConstants.OK_ID) {
			newAddress=baseAddressText.getText();
			newName=segmentNameText.getText();
		}
		super.buttonPressed(buttonId);
	}

	public String getNewName() {
		return newName;
	}

	public void setNewName(String newName) {
		this.newName = newName;
	}

	public String getNewAddress() {
		return newAddress;
	}

	public void setNewAddress(String newAddress) {
		this.newAddress = newAddress;
	}
}
