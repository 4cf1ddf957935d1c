/*
 * Lets the user pick one trace setting from a list, edit its caption and bound function, and then
 * apply, uninstall or cancel. createDialogArea fills a combo viewer with all settings and preloads
 * the fields from the given setting. Changing the combo selection swaps the edited setting and
 * reloads the fields. On OK, buttonPressed writes the fields into the current setting and asks the
 * main tab control to rebind the function and refresh; Uninstall hands the setting to the same
 * control. Edits are written only on OK, and only to the setting selected at that moment.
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
import org.obvelin.s2.ide.Messages;
import org.obvelin.s2.model.TraceSettings;
import org.obvelin.s2.provider.CommonContentProvider;
import org.obvelin.s2.provider.CommonLabelProvider;
import org.obvelin.s2.ui.controls.MainTabItemControl;
import org.obvelin.s2.util.ControlFactory;

public class TraceSetDialog extends Dialog {

	/**
	 * Custom button id for Uninstall, handled in buttonPressed alongside OK and Cancel.
	 */
	private final int UNINSTALL_ID = -1;
	private List<TraceSettings> traceSettings;
	/**
	 * The setting being edited; replaced whenever the combo selection changes.
	 */
	private TraceSettings traceSetting;
	
	private MainTabItemControl mainTabItemControl;
	private Text caption;
	private Combo functions;
	private ComboViewer traceViewer;

	public TraceSetDialog(Shell parentShell, List<TraceSettings> traceSettings,
			TraceSettings traceSetting, MainTabItemControl mainTabItemControl) {
		super(parentShell);
		this.traceSettings = traceSettings;
		this.traceSetting = traceSetting;
		this.mainTabItemControl = mainTabItemControl;
	}

	@Override
	protected void configureShell(Shell newShell) {
		newShell.setText(Messages.ButtonEventSetDialog_Title);
		super.configureShell(newShell);
	}

	@Override
	protected void setShellStyle(int newShellStyle) {
		super.setShellStyle(newShellStyle);
	}

	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL,
				true);
		createButton(parent, UNINSTALL_ID, Messages.Uninstall, false);
		createButton(parent, IDialogConstants.CANCEL_ID,
				IDialogConstants.CANCEL_LABEL, false);
	}

	@Override
	protected Composite createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		GridLayout layout = (GridLayout) area.getLayout();
		// Removes the default dialog-area margins so the four-column grid sits flush with the
		// edges.
		layout.marginWidth = 0;
		layout.marginHeight = 0;

		Composite comp = new Composite(area, SWT.NONE);
		comp.setLayoutData(new GridData(GridData.FILL_BOTH));

		GridLayout gd = new GridLayout(4, false);
		comp.setLayout(gd);

		ControlFactory.createLabel(comp, Messages.ButtonEventSetDialog_Button,
				1);
		traceViewer = new ComboViewer(comp);
		traceViewer.setContentProvider(new CommonContentProvider());
		traceViewer.setLabelProvider(new CommonLabelProvider());
		traceViewer.setInput(traceSettings);
		// Preselects the given setting. The selection listener is attached later, so this does not
		// reach traceSelectionChanged before caption and functions exist.
		traceViewer.setSelection(new StructuredSelection(traceSetting));

		ControlFactory.createLabel(comp, Messages.Caption, 1);
		caption = ControlFactory.createTextField(comp);
		caption.setText(traceSetting.getCaption());
		
		ControlFactory.createLabel(comp, Messages.Function, 1);
		// Built from the keys of the function manager's map and the setting's function name, with
		// the read-only style so the text cannot be typed freely.
		functions = ControlFactory.createSelectComboWithNotExist(comp,
				mainTabItemControl.getFunctionManager().getFunctionMap()
						.keySet(), traceSetting.getFunctionName(), SWT.READ_ONLY);
		
		GridData functionsGD = new GridData(GridData.FILL_BOTH);
		// Spans three columns so the combo fills the rest of its row after the label.
		functionsGD.horizontalSpan = 3;
		functions.setLayoutData(functionsGD);
		
		traceViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent event) {
				IStructuredSelection selection = (IStructuredSelection)traceViewer.getSelection();
				traceSelectionChanged((TraceSettings)selection.getFirstElement());
			}
		});
		
		return area;
	}
	
	/**
	 * Switching settings reloads both fields from the newly selected one without writing the edits
	 * made to the previous one.
	 */
	private void traceSelectionChanged(TraceSettings traceSetting){
		this.traceSetting = traceSetting;
		caption.setText(traceSetting.getCaption());
		functions.setText(traceSetting.getFunctionName());
	}
	
	private void saveTraceConfiguration(){
		traceSetting.setCaption(caption.getText());
		traceSetting.setFunctionName(functions.getText());
	}

	@Override
	protected void buttonPressed(int buttonId) {
		if (IDialogConstants.OK_ID == buttonId) {
			// The old name is read before saveTraceConfiguration overwrites it, so
			// updateFunctionBinding receives both the previous and the new function name.
			String oldFunctionName = traceSetting.getFunctionName();
			String newFunctionName = functions.getText();
			
			saveTraceConfiguration();
			mainTabItemControl.updateFunctionBinding(oldFunctionName, newFunctionName, traceSetting, true);
			mainTabItemControl.refreshUI(traceSetting);
			okPressed();
		} else if (IDialogConstants.CANCEL_ID == buttonId) {
			cancelPressed();
		} else if (UNINSTALL_ID == buttonId) {
			// Uninstall also closes through okPressed, so callers see the OK return code for it
			// too.
			mainTabItemControl.uninstallTrace(traceSetting);
			okPressed();
		}
	}
}
