/*
 * Binds a function name to an I2CSettings object or to one keyed entry of a MonitorSettings
 * mapping. The combo lists the names in the function map of the MainTabItemControl, and the name
 * currently stored in the settings is passed in as well. On OK the chosen name is written into the
 * settings, the control is told to move the binding from the old name to the new one, and its UI
 * is refreshed. Uninstall writes an empty name and calls the control's no-function update instead.
 * In both cases the settings object is changed in place before the control is notified.
 */
package org.obvelin.s2.ui.dialog;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.obvelin.s2.ide.Messages;
import org.obvelin.s2.model.I2CSettings;
import org.obvelin.s2.model.MonitorSettings;
import org.obvelin.s2.ui.controls.MainTabItemControl;
import org.obvelin.s2.util.ControlFactory;
import org.obvelin.s2.util.FunctionUtil;

public class FunctionSetDialog extends Dialog {
	/**
	 * Custom button id for Uninstall, handled in buttonPressed next to the standard OK and Cancel
	 * ids.
	 */
	private final int UNINSTALL_ID = -1;

	/**
	 * Only I2CSettings and MonitorSettings are handled. For any other type no name is written, and
	 * the original name reads as "".
	 */
	private Object settings;
	private MainTabItemControl mainTabItemControl;
	private Combo functions;
	private String key;
	private boolean autoSchedule;
	private boolean haveUninstallBtn = true;

	public FunctionSetDialog(Shell parentShell, Object settings, String key, MainTabItemControl mainTabItemControl,
			boolean autoSchedule, boolean haveUninstallBtn) {
		super(parentShell);
		this.settings = settings;
		this.key = key;
		this.mainTabItemControl = mainTabItemControl;
		this.autoSchedule = autoSchedule;
		this.haveUninstallBtn = haveUninstallBtn;
	}

	@Override
	protected void configureShell(Shell newShell) {
		newShell.setText(Messages.FunctionSetDialog_selectFunction); //$NON-NLS-1$
		super.configureShell(newShell);
	}

	@Override
	protected void setShellStyle(int newShellStyle) {
		super.setShellStyle(newShellStyle);
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		// The Uninstall button is only added when the constructor flag asks for it.
		if (haveUninstallBtn) {
			createButton(parent, UNINSTALL_ID, Messages.Uninstall, false);
		}
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.dialogs.Dialog#createDialogArea(org.eclipse.swt.widgets.Composite)
	 */
	@Override
	protected Composite createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		// The area from JFace Dialog uses a GridLayout. Clearing its margins lets the inner
		// composite fill it.
		GridLayout layout = (GridLayout) area.getLayout();
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		Composite comp = new Composite(area, SWT.NONE);
		comp.setLayoutData(new GridData(GridData.FILL_BOTH));
		GridLayout gd = new GridLayout(4, false);
		comp.setLayout(gd);

		Label function = ControlFactory.createLabel(comp, Messages.Function, 1);
		function.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false, 1, 1));
		// Offers the keys of the function map, with the name found in the settings as the current
		// value.
		functions = ControlFactory.createSelectComboWithNotExist(comp, mainTabItemControl.getFunctionManager()
				.getFunctionMap().keySet(), getOriginalFunctionName(), SWT.READ_ONLY);
		GridData functionsGD = new GridData(GridData.FILL_BOTH);
		functionsGD.horizontalSpan = 3;
		functions.setLayoutData(functionsGD);
		return area;
	}

	/**
	 * Writes the name into the settings. For MonitorSettings it also stores the edited key under
	 * the fixed "monitor-item-key" mapping entry.
	 */
	private void saveFunctionConfiguration(String newFunctionName) {
		setNewFunctionName(newFunctionName);
		if (settings instanceof MonitorSettings) {
			MonitorSettings monitorSettings = (MonitorSettings) settings;
			monitorSettings.getMappings().put("monitor-item-key", key); //$NON-NLS-1$
		}
	}

	@Override
	protected void buttonPressed(int buttonId) {
		if (buttonId == IDialogConstants.OK_ID) {
			// The old name must be read before saveFunctionConfiguration overwrites it. Otherwise
			// the new name would be passed as the old one.
			String oldFunctionName = getOriginalFunctionName();
			String newFunctionName = functions.getText();
			saveFunctionConfiguration(newFunctionName);
			mainTabItemControl.updateFunctionBinding(oldFunctionName, newFunctionName, settings, autoSchedule);
			mainTabItemControl.refreshUI(settings);
			okPressed();

		} else if (IDialogConstants.CANCEL_ID == buttonId) {
			cancelPressed();
		} else if (UNINSTALL_ID == buttonId) {
			String oldFunctionName = getOriginalFunctionName();
			String newFunctionName = ""; //$NON-NLS-1$
			saveFunctionConfiguration(newFunctionName);
			// Unlike the OK path, this does not call refreshUI.
			mainTabItemControl.updateNoFunctionBiding(oldFunctionName, newFunctionName, settings, autoSchedule);

			okPressed();
		}
	}

	private String getOriginalFunctionName() {
		if (settings instanceof I2CSettings) {
			I2CSettings i2cSettings = (I2CSettings) settings;
			return i2cSettings.getCommunicationFunction();
		} else if (settings instanceof MonitorSettings) {
			MonitorSettings monitorSettings = (MonitorSettings) settings;
			// The stored mapping value is split by FunctionUtil, and element 0 is taken as the
			// function name. If the key has no entry, the method falls through to "".
			if (monitorSettings.getMappings().get(key) != null) {
				String[] functionNameAndParams = FunctionUtil.findFunctionNameAndParams(monitorSettings
						.getMappings().get(key));
				return functionNameAndParams[0];
			}
		}
		return ""; //$NON-NLS-1$
	}

	private void setNewFunctionName(String functionName) {
		if (functionName.equals("")) { //$NON-NLS-1$
			functionName = ""; //$NON-NLS-1$
		}
		// For I2C the name goes into the communication function. For Monitor it replaces the
		// mapping value under key.
		if (settings instanceof I2CSettings) {
			I2CSettings i2cSettings = (I2CSettings) settings;
			i2cSettings.setCommunicationFunction(functionName);
		} else if (settings instanceof MonitorSettings) {
			MonitorSettings monitorSettings = (MonitorSettings) settings;
			monitorSettings.getMappings().put(key, functionName);
		}
	}

}
