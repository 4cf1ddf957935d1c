/*
 * Edits one button's settings: caption, bound function, parameter count, whether the return value
 * is shown, comma-separated default parameters and a remind text. The dialog area is filled from
 * the ButtonSetting passed in. Picking another entry in the button combo reloads every field from
 * that entry and makes it the setting being edited. OK checks the default-parameter text against
 * the chosen parameter count, writes the fields back into the setting, then asks
 * MainTabItemControl to update the function binding and refresh. The extra Uninstall button hands
 * the setting to MainTabItemControl for removal instead.
 */
package org.obvelin.s2.ui.dialog;

import java.util.List;
import java.util.regex.Pattern;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.obvelin.s2.ide.Messages;
import org.obvelin.s2.model.ButtonSetting;
import org.obvelin.s2.provider.CommonContentProvider;
import org.obvelin.s2.provider.CommonLabelProvider;
import org.obvelin.s2.ui.controls.MainTabItemControl;
import org.obvelin.s2.util.ControlFactory;

/**
 * Settings of a Button.
 */
public class ButtonEventSetDialog extends Dialog {

	/**
	 * Id of the extra Uninstall button; buttonPressed compares incoming ids against it as well as
	 * OK and CANCEL.
	 */
	private final int UNINSTALL_ID = -1;
	/**
	 * The setting being edited; buttonSelectionChanged replaces it, so OK saves into whichever
	 * entry is selected at that moment.
	 */
	private ButtonSetting buttonSetting;
	private List<ButtonSetting> buttonSettings;
	/**
	 * Any run of ASCII letters, digits, underscore, period and comma, including the empty string;
	 * the verify listener tests every prospective default-parameter text against it.
	 */
	final Pattern defalutPattern = Pattern.compile("[0-9a-z_A-Z.,]{0,}");
	
	private MainTabItemControl mainTabItemControl;

	private Combo paramNum;
	private Text defaultText;
	private Text remindText;
	private ComboViewer buttonViewer;
	private Text caption;
	private Combo functions;
	private Button showReturnValue;
	
	/**
	 * Separator for default parameter values, used both to count them and to split them.
	 */
	public final String SPIT = ",";
	
	public ButtonEventSetDialog(Shell parentShell, List<ButtonSetting> buttonSettings, ButtonSetting buttonSetting,
			MainTabItemControl mainTabItemControl) {
		super(parentShell);
		this.buttonSettings = buttonSettings;
		this.buttonSetting = buttonSetting;
		this.mainTabItemControl = mainTabItemControl;
	}

	
	@Override protected void configureShell(Shell newShell) {
		newShell.setText(Messages.ButtonEventSetDialog_Title);
		super.configureShell(newShell);
	}
	
	@Override protected void setShellStyle(int newShellStyle) {
		super.setShellStyle(newShellStyle);
	}
	
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, OK, IDialogConstants.OK_LABEL, true);
		createButton(parent, UNINSTALL_ID, Messages.Uninstall, false);
		createButton(parent, CANCEL, IDialogConstants.CANCEL_LABEL, false);
	}
	
	@Override protected Composite createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		GridLayout layout = (GridLayout) area.getLayout();
		layout.marginWidth = 0;
		layout.marginHeight = 0;

		Composite comp = new Composite(area, SWT.NONE);
		comp.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		GridLayout gd = new GridLayout(4, false);
		comp.setLayout(gd);

		//button
		ControlFactory.createLabel(comp, Messages.ButtonEventSetDialog_Button, 1);
		// Filled with all settings from the list; the initial selection is set before the change
		// listener is added, so it does not trigger buttonSelectionChanged.
		buttonViewer = new ComboViewer(comp);
		buttonViewer.setContentProvider(new CommonContentProvider());
		buttonViewer.setLabelProvider(new CommonLabelProvider());
		buttonViewer.setInput(buttonSettings);
		buttonViewer.setSelection(new StructuredSelection(buttonSetting));

		//caption
		ControlFactory.createLabel(comp, Messages.Caption, 1);
		caption = ControlFactory.createTextField(comp);
		caption.setText(buttonSetting.getCaption());
		
		//function
		ControlFactory.createLabel(comp, Messages.Function, 1);
		functions = ControlFactory.createSelectComboWithNotExist(comp, 
				mainTabItemControl.getFunctionManager().getFunctionMap().keySet(), buttonSetting.getFunctionName(), SWT.READ_ONLY);
		GridData functionsGD = new GridData(GridData.FILL_BOTH);
		functionsGD.horizontalSpan = 3;
		functions.setLayoutData(functionsGD);

		//param num
		ControlFactory.createLabel(comp, Messages.ButtonEventSetDialog_ParamNum, 1);
		
		// Offers the strings "0" through "16"; the initial text is empty until the current count
		// is selected further down.
		paramNum = ControlFactory.createSelectCombo(comp, createNumArray(0,16), "", SWT.READ_ONLY);
		
		//return value
		showReturnValue = ControlFactory.createCheckBox(comp, Messages.ButtonEventSetDialog_Show_Return_Value);
		GridData showReturnValueGD = new GridData(GridData.FILL_BOTH);
		showReturnValueGD.horizontalSpan = 2;
		showReturnValue.setLayoutData(showReturnValueGD);
		showReturnValue.setSelection(buttonSetting.isShowReturnValue());

		//default
		defaultText = ControlFactory.createLabeledText(comp, Messages.ButtonEventSetDialog_Default, SWT.NONE, null);
		GridData defaultTextGD = new GridData(GridData.FILL_BOTH);
		defaultTextGD.horizontalSpan = 3;
		defaultText.setLayoutData(defaultTextGD);
		defaultText.setText(buttonSetting.getParams());
		// Builds the text as it would look after the edit and vetoes the edit if that result
		// breaks the pattern. For example, "a,b" plus a typed "c" gives "a,bc", which is accepted,
		// while a typed space is rejected. An edit that empties the field is always allowed.
		defaultText.addListener(SWT.Verify, new Listener() {
			public void handleEvent(Event event) {
				StringBuilder sb = new StringBuilder(defaultText.getText());
				sb.delete(event.start, event.end);
				sb.insert(event.start, event.text);
				String value = sb.toString();
				if(value.length() == 0){//Empty input
					return;
				}else{
					event.doit = defalutPattern.matcher(value).matches();
				}
			}
		});		

		//remind
		remindText = ControlFactory.createLabeledText(comp, Messages.ButtonEventSetDialog_Remind, SWT.NONE, null);
		GridData remindTextGD = new GridData(GridData.FILL_BOTH);
		remindTextGD.horizontalSpan = 3;
		remindText.setLayoutData(remindTextGD);
		remindText.setText(buttonSetting.getRemind());
		
		// A parameter count of 0 makes the default and remind fields read-only; any other count
		// makes them editable again.
		paramNum.addSelectionListener(new SelectionAdapter() {

			public void widgetSelected(SelectionEvent e) {
				if(paramNum.getText().equals("0")){//Disable to enter when param num is zero. 
					defaultText.setEditable(false);
					remindText.setEditable(false);
				}else{//Able to enter when param num not is zero. 
					defaultText.setEditable(true);
					remindText.setEditable(true);
				}
			}
		});
		
		// Programmatic select does not send a Selection event, so the listener is fired by hand to
		// apply the editable state for the loaded count.
		paramNum.select(paramNum.indexOf(String.valueOf(buttonSetting.getParamNum())));
		paramNum.notifyListeners(SWT.Selection, new Event());
		
		buttonViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent event) {
				IStructuredSelection selection = (IStructuredSelection) buttonViewer.getSelection();
				buttonSelectionChanged((ButtonSetting) selection.getFirstElement());
			}
		});

		return area;
	}
	
	/**
	 * Returns the inclusive range as strings, for example (0,16) gives 17 entries, "0" to "16".
	 */
	private String[] createNumArray(int min, int max){
		String[] num = new String[max - min + 1];
		int index = 0;
		for(int i = min; i <= max; i++){
			num[index] = String.valueOf(i);
			index++;
		}		
		return num;
	}
	
	/**
	 * On OK the default-parameter text is counted as 0 if empty, 1 if it has no comma, otherwise
	 * the number of comma-split pieces. A leading or trailing comma is refused first. The count
	 * must then equal the selected parameter count. Any empty piece is reported by its 1-based
	 * position, for example "a,,b" fails at piece 2. Every failure shows a warning and leaves the
	 * dialog open.
	 */
	@Override protected void buttonPressed(int buttonId) {
		if (OK == buttonId) {
			// Read before saving, so updateFunctionBinding receives the binding as it was before
			// this edit.
			String oldFunctionName = buttonSetting.getFunctionName();
			String newFunctionName = functions.getText();

			String trim = paramNum.getText().trim();
			int defaultNum = Integer.parseInt(trim);

			int realLength = 0;
			if (defaultText != null) {
				String text = defaultText.getText().trim();
				if (text.trim().length() == 0) {
					realLength = 0;
				} else if (text.indexOf(SPIT) == -1) {
					realLength = 1;
				} else {
					realLength = text.split(SPIT).length;
					if (text.indexOf(SPIT) == 0) {
						MessageDialog.openWarning(getParentShell(), Messages.Warning, Messages.ButtonEventSetDialog_invalidDefaultValue);
						return;
					}

					String endString = text.trim().substring(text.length() - 1);
					if (endString.equals(SPIT)) {
						MessageDialog.openWarning(getParentShell(), Messages.Warning, Messages.ButtonEventSetDialog_invalidDefaultValueEnd);
						return;
					}
				}
				if (defaultNum != realLength) {
					MessageDialog.openWarning(getShell(), Messages.Warning, Messages.ButtonEventSetDialog_paramerNumber + defaultNum);
					return;
				}
				if (text.trim().length() > 0 && !text.trim().equals("")) {
					String[] list = text.split(SPIT);
					for (int i = 0; i < list.length; i++) {
						String string = list[i];
						if (string == null || string.equals("")) {
							MessageDialog.openWarning(getShell(), Messages.Warning, NLS.bind(Messages.Text, i + 1));
							return;
						}
					}
				}
			}
			// The setting is written before the binding update and refresh, so both see the new
			// values.
			saveButtonConfiguration();
			mainTabItemControl.updateFunctionBinding(oldFunctionName, newFunctionName, buttonSetting, false);
			mainTabItemControl.refreshUI(buttonSetting);
			okPressed();
		} else if (CANCEL == buttonId) {
			cancelPressed();
		} else if (UNINSTALL_ID == buttonId) {
			// Uninstall skips all validation and closes through okPressed.
			mainTabItemControl.uninstallButton(buttonSetting);
			okPressed();
		}
	}
	

	/**
	 * Makes the chosen entry the one being edited and overwrites every field with its stored
	 * values. Unsaved edits to the previous entry are not kept.
	 */
	private void buttonSelectionChanged(ButtonSetting buttonSetting) {
		this.buttonSetting = buttonSetting;
		caption.setText(buttonSetting.getCaption());
		functions.setText(buttonSetting.getFunctionName());
		paramNum.select(paramNum.indexOf(String.valueOf(buttonSetting.getParamNum())));
		// Fired by hand so the editable state follows the new entry's parameter count.
		paramNum.notifyListeners(SWT.Selection, new Event());
		showReturnValue.setSelection(buttonSetting.isShowReturnValue());
		defaultText.setText(buttonSetting.getParams());
		remindText.setText(buttonSetting.getRemind());
	}
	
	/**
	 * Copies every widget value into the current setting; the parameter count is parsed from the
	 * combo text.
	 */
	private void saveButtonConfiguration() {
		buttonSetting.setCaption(caption.getText());
		buttonSetting.setFunctionName(functions.getText());
		buttonSetting.setParamNum(Integer.parseInt(paramNum.getText()));
		buttonSetting.setShowReturnValue(showReturnValue.getSelection());
		buttonSetting.setParams(defaultText.getText());
		buttonSetting.setRemind(remindText.getText());
	
	}
}
