/*
 * Reuses the add dialog to edit an existing segment. The old address and name are preloaded into
 * the fields, OK starts enabled, and on OK the edited values are stored in modifyAddress and
 * modifySegment as well as in the inherited new-value fields.
 */
package org.obvelin.s2.ui.dialog;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.obvelin.s2.ide.Messages;

public class SegmentModifyDialog extends SegmentAddDialog{

	String modifyAddress;
	String modifySegment;
	
	public SegmentModifyDialog(Shell parentShell,String oldAddress,String oldSegment,int addressBytes) {
		super(parentShell,addressBytes);
		modifyAddress=oldAddress;
		modifySegment=oldSegment;
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		Control dialogArea= super.createDialogArea(parent);
		// Set here, before createButtonBar attaches the verify listeners, so the preset values are
		// not passed through them.
		baseAddressText.setText(modifyAddress);
		segmentNameText.setText(modifySegment);
		segmentNameText.setFocus();
		return dialogArea;
	}
	
	@Override
	protected void buttonPressed(int buttonId) {
		if (buttonId==IDialogConstants.OK_ID) {
			setModifyAddress(baseAddressText.getText());
			setModifySegment(segmentNameText.getText());
		}
		super.buttonPressed(buttonId);
	}
	
	@Override
	protected Control createButtonBar(Composite parent) {
		Control ctrl= super.createButtonBar(parent);
		// The inherited init has just disabled OK; enabling it again lets an unchanged entry be
		// confirmed.
		getButton(IDialogConstants.OK_ID).setEnabled(true);
		return ctrl;
	}
	
	@Override
	protected String getTitle() {
		return Messages.RegisterGroup_ModifyDialog_Segment_Name_Mdoify;
	}

	public String getModifyAddress() {
		return modifyAddress;
	}

	public void setModifyAddress(String modifyAddress) {
		this.modifyAddress = modifyAddress;
	}

	public String getModifySegment() {
		return modifySegment;
	}

	public void setModifySegment(String modifySegment) {
		this.modifySegment = modifySegment;
	}
}
