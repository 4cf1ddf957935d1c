/*
 * Edits one indicator lamp's caption, bound function and lamp mode in a modal JFace dialog, and
 * lets the user pick another lamp from the supplied list to edit instead. The lamp combo, caption
 * field and two read-only combos are filled from the current setting, and choosing another lamp
 * reloads them. OK writes the fields back into the current setting, asks the owning control to
 * rebind the function from the old name to the new one and to refresh, then closes. Uninstall
 * passes the current setting to the owning control for removal and closes.
 */
package org.obvelin.s2.ui.dialog;

import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.obvelin.s2.constants.LampMode;
import org.obvelin.s2.ide.Messages;
import org.obvelin.s2.model.IndicatorSettings;
import org.obvelin.s2.provider.CommonContentProvider;
import org.obvelin.s2.provider.CommonLabelProvider;
import org.obvelin.s2.ui.controls.MainTabItemControl;
import org.obvelin.s2.util.ControlFactory;

/**
 * The Indicator Settings dialog.
 */
public class IndicatorSetDialog extends Dialog {

	/**
	 * Button id for the Uninstall button; it is not one of the standard dialog ids, so
	 * buttonPressed routes it itself.
	 */
	private final int UNINSTALL_ID = -1;
	
	/**
	 * Setting being edited; it starts as the one passed in and is replaced whenever another lamp
	 * is chosen in the combo.
	 */
	private IndicatorSettings indicatorSetting;

	private List<IndicatorSettings> indicatorSettings;

	private ComboViewer lampViewer;
	private Text caption;
	private Combo functions;
	private Combo lampMode;
	
	private MainTabItemControl mainTabItemControl;

	/**
	 * The given setting becomes the initial combo selection, so it is expected to be one of the
	 * elements of the list.
	 */
	public IndicatorSetDialog(Shell parentShell,
			List<IndicatorSettings> indicatorSettings,
			IndicatorSettings indicatorSetting, MainTabItemControl mainTabItemControl) {
		super(parentShell);
		this.indicatorSettings = indicatorSettings;
		this.indicatorSetting = indicatorSetting;
		this.mainTabItemControl = mainTabItemControl;
	}

	protected void configureShell(Shell newShell) {
		newShell.setText(Messages.IndicatorSetDialog_indicatorSet);
		super.configureShell(newShell);
	}

	protected void setShellStyle(int newShellStyle) {
		super.setShellStyle(newShellStyle);
	}

	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL,
				true);
		createButton(parent, UNINSTALL_ID,
				Messages.Uninstall, false);
		createButton(parent, IDialogConstants.CANCEL_ID,
				IDialogConstants.CANCEL_LABEL, false);
	}

	@Override
	protected Composite createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		// Margins of the standard dialog area are zeroed so that the inner four-column grid alone
		// sets the spacing.
		GridLayout layout = (GridLayout) area.getLayout();
		layout.marginWidth = 0;
		layout.marginHeight = 0;

		Composite comp = new Composite(area, SWT.NONE);
		comp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		GridLayout gd = new GridLayout(4, false);
		comp.setLayout(gd);

		// Lamp selection
		ControlFactory.createLabel(comp, Messages.IndicatorSetDialog_Lamp, 1);
		lampViewer = new ComboViewer(comp);
		lampViewer.setContentProvider(new CommonContentProvider());
		lampViewer.setLabelProvider(new CommonLabelProvider());
		lampViewer.setInput(indicatorSettings);
		// The selection is set before the change listener is attached, so this initial selection
		// does not trigger lampSelectionChanged.
		lampViewer.setSelection(new StructuredSelection(indicatorSetting));
		
		// Caption
		ControlFactory.createLabel(comp, Messages.Caption, 1);
		caption = ControlFactory.createTextField(comp);
		caption.setText(indicatorSetting.getCaption());
		
		// Function name
		ControlFactory.createLabel(comp, Messages.Function, 1);
		functions = ControlFactory.createSelectComboWithNotExist(comp, mainTabItemControl.getFunctionManager().getFunctionMap().keySet(), indicatorSetting.getFunctionName(), SWT.READ_ONLY);
		GridData functionsGD = new GridData(SWT.FILL, SWT.FILL, true, true);
		// Spans the three columns after its label, so the combo fills the rest of the four-column
		// row.
		functionsGD.horizontalSpan = 3;
		functions.setLayoutData(functionsGD);
		
		// Lamp Mode
		ControlFactory.createLabel(comp, Messages.IndicatorSetDialog_Lamp_Mode, 1);
		lampMode = ControlFactory.createSelectCombo(comp, LampMode.getAllType(), indicatorSetting.getLampMode(), SWT.READ_ONLY);
		GridData lampModeGD = new GridData(SWT.FILL, SWT.FILL, true, true);
		lampModeGD.horizontalSpan = 3;
		lampMode.setLayoutData(lampModeGD);
		
		// Attached last because the handler writes into caption, functions and lampMode, which
		// must already exist.
		lampViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent event) {
				IStructuredSelection selection = (IStructuredSelection) lampViewer
						.getSelection();
				lampSelectionChanged((IndicatorSettings)selection.getFirstElement());
			}	
		});
		
		return area;
	}

	private void lampSelectionChanged(IndicatorSettings newIndicatorSetting) {
		// Only the fields are reloaded from the new lamp; edits typed for the previous lamp are
		// not written back to it.
		indicatorSetting = newIndicatorSetting;
		
		caption.setText(indicatorSetting.getCaption());
		functions.setText(indicatorSetting.getFunctionName());
		lampMode.setText(indicatorSetting.getLampMode());
	}

	private void saveLampConfiguration() {
		indicatorSetting.setCaption(caption.getText());
		indicatorSetting.setFunctionName(functions.getText());
		indicatorSetting.setLampMode(lampMode.getText());
	}

	@Override
	protected void buttonPressed(int buttonId) {
		if (buttonId == IDialogConstants.OK_ID) {
			// Read before saveLampConfiguration overwrites it, so the binding update receives both
			// the previous and the new function name.
			String oldFunctionName = 
				indicatorSetting.getFunctionName();
			String newFunctionName = functions.getText();
			saveLampConfiguration();
			mainTabItemControl.updateFunctionBinding(oldFunctionName, newFunctionName, indicatorSetting, true);
			mainTabItemControl.refreshUI(indicatorSetting);
			okPressed();
		} else if (IDialogConstants.CANCEL_ID == buttonId) {
			cancelPressed();
		} else if (UNINSTALL_ID == buttonId) {
			// Uninstall the indicator
			mainTabItemControl.uninstallIndicator(indicatorSetting);
			// Closes with okPressed, so the dialog's return code is OK after an uninstall as well.
			okPressed();
		}
	}
}
