/*
 * Edits the comma-separated parameter string of a ButtonSetting and checks it before the dialog
 * closes. The text field starts with the setting's current params. A verify listener blocks edits
 * that would leave characters other than letters, digits, underscore, dot or comma. A modify
 * listener copies every change into params. When OK is pressed, buttonPressed checks that string
 * and only then calls okPressed, so getParams gives the accepted value. A read-only field beside
 * it shows the setting's getRemind text.
 */
package org.obvelin.s2.ui.dialog;

import java.util.regex.Pattern;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.obvelin.s2.ide.Messages;
import org.obvelin.s2.model.ButtonSetting;
import org.obvelin.s2.util.ControlFactory;

public class FunctionParamSettingDialog extends Dialog {

	private ButtonSetting buttonSetting;
	private Text parameters;
	private Text reference;

	/**
	 * Matches any run of letters, digits, underscore, dot and comma, including the empty string.
	 */
	final Pattern defalutPattern = Pattern.compile("[0-9a-z_A-Z.,]{0,}");
	/**
	 * Current field text, kept in sync by the modify listener and read by buttonPressed and
	 * getParams.
	 */
	private String params = "";

	public final String SPIT = ",";

	public FunctionParamSettingDialog(Shell shell, ButtonSetting buttonSetting) {
		super(shell);
		this.buttonSetting = buttonSetting;
	}

	@Override
	protected void configureShell(Shell newShell) {
		newShell.setText(Messages.FunctionParamSettingDialog_parametersSet); //$NON-NLS-1$
		super.configureShell(newShell);
	}

	@Override
	protected void setShellStyle(int newShellStyle) {
		super.setShellStyle(newShellStyle);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.dialogs.Dialog#createDialogArea(org.eclipse.swt.widgets.Composite)
	 */
	@Override
	protected Composite createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		Composite comp = new Composite(area, SWT.NONE);
		comp.setLayoutData(new GridData(GridData.FILL_BOTH));
		GridLayout gd = new GridLayout(2, false);
		comp.setLayout(gd);

		ControlFactory.createLabel(comp, Messages.FunctionParamSettingDialog_Parameters, 1);
		parameters = ControlFactory.createTextField(comp, SWT.BORDER);
		parameters.setText(buttonSetting.getParams());
		params = buttonSetting.getParams();
		parameters.addModifyListener(new ModifyListener() {

			public void modifyText(ModifyEvent e) {
				params = parameters.getText();
			}
		});
		parameters.addListener(SWT.Verify, new Listener() {

			@Override
			public void handleEvent(Event event) {
				// Builds the text the field would hold after the edit: the replaced range is
				// removed, then the typed text is put in its place. For example, "a,b" with
				// start=end=3 and text "#" gives "a,b#", which the pattern rejects.
				StringBuilder sb = new StringBuilder(parameters.getText());
				sb.delete(event.start, event.end);
				sb.insert(event.start, event.text);
				String value = sb.toString();
				// An edit that empties the field is let through before the pattern check.
				if (value.length() == 0) {
					return;
				}
				event.doit = defalutPattern.matcher(value).matches();

			}
		});

		ControlFactory.createLabel(comp, Messages.FunctionParamSettingDialog_Reference, 1);
		reference = ControlFactory.createTextField(comp, SWT.BORDER | SWT.READ_ONLY);
		reference.setText(buttonSetting.getRemind());

		return parent;
	}

	@Override
	protected void buttonPressed(int buttonId) {
		if (buttonId == IDialogConstants.OK_ID) {
			int realLength = 0;
			if (null != params) {
				if (params.length() == 0) {
					realLength = 0;
				} else {
					// Text without a comma counts as exactly one parameter.
					if (params.indexOf(SPIT) == -1) { // not contains,
						realLength = 1;
					} else {
						// String.split drops trailing empty pieces, so "a,b," counts 2. The
						// leading- and trailing-comma checks below catch such input separately.
						realLength = params.split(SPIT).length;
						if (params.indexOf(SPIT) == 0) {
							MessageDialog.openWarning(getParentShell(), Messages.Warning,
									Messages.ButtonEventSetDialog_invalidDefaultValue);
							return;
						}
						// Takes the last character to detect a trailing comma, e.g. "a,b," ends
						// with "," and is rejected.
						String endString = params.trim().substring(params.length() - 1);
						if (endString.equals(SPIT)) {
							MessageDialog.openWarning(getParentShell(), Messages.Warning,
									Messages.ButtonEventSetDialog_invalidDefaultValueEnd);
							return;
						}
					}
				}

				// The count must equal the setting's expected number. For example, "x,y" counts 2,
				// so a setting expecting 3 shows the warning and keeps the dialog open.
				if (buttonSetting.getParamNum() != realLength) {
					MessageDialog.openWarning(getShell(), Messages.Warning, Messages.ButtonEventSetDialog_paramerNumber
							+ buttonSetting.getParamNum());
					return;
				}

				// Rejects empty items between commas. "a,,b" splits into ["a", "", "b"], so the
				// warning reports position 2 (i + 1).
				if (!(params.trim().length() <= 0 || params.trim().equals(""))) {
					String[] list = params.split(SPIT);
					for (int i = 0; i < list.length; i++) {
						String string = list[i];
						if (null == string || string.equals("")) {
							MessageDialog.openWarning(getShell(), Messages.Warning, NLS.bind(Messages.Text, i + 1));
							return;
						}
					}
				}
			}
			// Reached only when params is null or every check above passed.
			okPressed();

		} else if (IDialogConstants.CANCEL_ID == buttonId) {
			cancelPressed();
		}
	}

	public String getParams() {
		return params;
	}

}
