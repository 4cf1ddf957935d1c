package org.obvelin.s2.ui.controls;

import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.obvelin.s2.ide.ImageFactory;
import org.obvelin.s2.ide.Messages;
import org.obvelin.s2.log.ILogWorker;
import org.obvelin.s2.model.ButtonSetting;
import org.obvelin.s2.model.DataModel;
import org.obvelin.s2.model.IndicatorSettings;
import org.obvelin.s2.model.MonitorSettings;
import org.obvelin.s2.privilege.PrivilegeManager;
import org.obvelin.s2.runtime.FunctionManager;
import org.obvelin.s2.runtime.FunctionManualInvocationTask;
import org.obvelin.s2.ui.dialog.ButtonEventSetDialog;
import org.obvelin.s2.ui.dialog.FunctionParamSettingDialog;
import org.obvelin.s2.ui.dialog.FunctionSetDialog;
import org.obvelin.s2.ui.dialog.IndicatorSetDialog;
import org.obvelin.s2.util.ControlFactory;
import org.obvelin.s2.util.Util;

/**
 * Builds the indicator, button and monitor widgets and attaches their mouse and
 * paint handling.
 */
public class MainTabItemControl extends Composite implements PropertyChangeListener, ControlListener, ILogWorker, ISegmentProvider {

	// Button grid of the MainTabItemControl
	private java.util.List<Button> buttons =
		new java.util.ArrayList<Button>();

	// Indicator grid of the MainTabItemControl
	private Label indicatorLabels[][] = new Label[0][2];
	private Group buttonGroup;
	private Group indicatorGroup;

	/**
	 * The data model object bound to the MainTabItemControl
	 */
	private DataModel datamodel = null;

	private FunctionManager functionManager = null;

	// Mappings between DataModel and UI table
	// SettingsModel --> Control
	// Allow multiple Controls per setting object
	private Map<Object, Control[]> settingsUIMap = new HashMap<Object, Control[]>();
	// Map monitor key to UI element
	private Map<String, Control> monitorKeyUIMap =
			new HashMap<String, Control>();

	private Label msLabel;
	private Label cnValueLabel;
	private ProgressBar progressBar;
	private ProgressBar progressBar_1;
	private Label ppmLabel;
	private Label signalQualityLabel;
	private Label errorRateValueLabel;

	
	/**
	 * Logger
	 */
	static Logger logger = Logger
			.getLogger(MainTabItemControl.class);
	/**
	 * Update status indicators part
	 */
	private void updateIndicators() {
		if (datamodel == null) {
			return;
		}

		java.util.List<IndicatorSettings> indicatorSettings = datamodel
				.getIndicatorSettings();

		indicatorLabels = new Label[indicatorSettings.size()][2];
		for (int i = 0; i < indicatorSettings.size(); i++) {
			final IndicatorSettings indicatorSetting =
				indicatorSettings.get(i);
			indicatorLabels[i][0] = new Label(indicatorGroup, SWT.NONE);
			indicatorLabels[i][1] = new Label(indicatorGroup, SWT.NONE);

			indicatorLabels[i][0].setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));
			indicatorLabels[i][0].setImage(ImageFactory.getImage(ImageFactory.BUTTON_NONE));
			indicatorLabels[i][0].setData(indicatorSetting);
			addToFunctionUIMap(indicatorSetting.getFunctionName(), indicatorLabels[i][0]);
			settingsUIMap.put(indicatorSetting, new Control[]{indicatorLabels[i][0], indicatorLabels[i][1]});

			indicatorLabels[i][1].setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1));
			indicatorLabels[i][1].setText(indicatorSetting.getCaption());

			indicatorLabels[i][1].addMouseListener(new MouseAdapter() {
				@Override
				public void mouseUp(MouseEvent e) {
					if (e.button == 3 && PrivilegeManager.isDeveloper()) { // right click
						// show property dialog
						IndicatorSetDialog dialog = new IndicatorSetDialog(
								getShell(), indicatorSettings, indicatorSetting, MainTabItemControl.this);
						dialog.open();
					}
				}
			});
		}
	}

	/**
	 * Update buttons
	 */
	private void updateButtons() {
		if (datamodel == null) {
			return;
		}
		final java.util.List<ButtonSetting> buttonSettings =
			datamodel.getButtonSettings();
		for (int i = 0; i < buttonSettings.size(); i++) {
			final ButtonSetting buttonSetting =
				buttonSettings.get(i);
			Button button = new Button(buttonGroup, SWT.NONE);
			buttons.add(button);
			button.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			button.setText(buttonSetting.getCaption());
			settingsUIMap.put(buttonSetting, new Control[]{button});

			button.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseUp(MouseEvent e) {
					if(Util.isDialogOpenning()){
						logger.info("Button click is interrupted, some dialog status is openning");
						return;
					}
					
					if (e.button == 1){
						String params = "";
						if (buttonSetting.getParamNum() > 0) {
							// If button has parameters
							FunctionParamSettingDialog dialog = new FunctionParamSettingDialog(
									getShell(), buttonSetting);
							if (dialog.open() == Dialog.CANCEL) {
								return;
							}
							params = dialog.getParams();
						}

						// handle execute the button function
						if(buttonSetting.getFunctionName() == null || buttonSetting.getFunctionName().isEmpty()){
							writeLog("No function bound of Button " + buttonSetting.getCaption());
							return;
						}
						
						if(functionManager.getFunctionMap().get(buttonSetting.getFunctionName()) != null){
							// Create a task to handle the execute of the function
							FunctionManualInvocationTask invocationTask =  new FunctionManualInvocationTask(buttonSetting.getFunctionName(), params, functionManager, buttonSetting.isShowReturnValue(), datamodel);
							FutureTask<String> futureTask = new FutureTask<String>(invocationTask);
							Thread newThread = new Thread(futureTask);
							newThread.start();

							try{
								String result = null;
								try{
									result = futureTask.get(5000, TimeUnit.MILLISECONDS);
								}
								catch(Exception e1){
									writeLog(NLS.bind(Messages.ShowResultError, buttonSetting.getCaption()));
									logger.error(NLS.bind(Messages.ShowResultError, buttonSetting.getCaption()), e1);
									return;
								}

								if(result == null){
									writeLog("Button push:" + buttonSetting.getCaption() + 
											" failed, No data can be returnd when calling " + buttonSetting.getFunctionName());
									return;
								}
								String errorMsg = processErrorResult(result);
								
								if(errorMsg == null){
									processPopupResult(buttonSetting.getFunctionName(), buttonSetting.getCaption(), result);
								} else{
									writeLog(NLS.bind(
											Messages.MainTabItemControl_functionExecuteError,
											buttonSetting.getCaption(), errorMsg));
									return;
								}
							}
							catch(Exception e1){
								// the result could not be processed
								writeLog(NLS.bind(
										Messages.MainTabItemControl_functionExecuteError,
										buttonSetting.getCaption()));
							}
						}else {
							writeLog(NLS.bind(Messages.InvalidFunction,
									buttonSetting.getCaption()));
						}
					} else if (e.button == 3 && PrivilegeManager.isDeveloper()) { // right click
						
						
						if(getFunctionManager() == null){
							handleNoFunctionManagerFound();
							return;
						}
						// show property dialog
						ButtonEventSetDialog dialog = new ButtonEventSetDialog(
								getShell(), buttonSettings, buttonSetting, MainTabItemControl.this);
						dialog.open();
					}
				}
			});
		}
	}

	/**
	 * Creates the monitor group
	 *
	 * @param parent the parent composite
	 * @return the monitor group
	 */
	private Group createMonitorGroup(Composite parent) {
		Group monitorGroup =
				ControlFactory.createBoldGroup(parent, Messages.MainTabItemControl_monitor);
		monitorGroup.setLayout(new GridLayout(7, false));
		if (datamodel == null) {
			return monitorGroup;
		}

		final MonitorSettings monitorSettings =
			datamodel.getMonitorSettings();

		//Initialize monitor data row 1
		
		Label lockTimeLabel = new Label(monitorGroup, SWT.NONE);
		lockTimeLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));
		lockTimeLabel.setText(Messages.MainTabItemControl_lockTime);
		msLabel = new Label(monitorGroup, SWT.RIGHT | SWT.BORDER);
		GridData labelData = new GridData();
		labelData.widthHint = 80;
		msLabel.setLayoutData(labelData);
		msLabel.addMouseListener(new MouseAdapter(){
			public void mouseUp(MouseEvent e) {
				if (e.button==3 && PrivilegeManager.isDeveloper()) { // right click
					if(getFunctionManager() == null){
						handleNoFunctionManagerFound();
						return;
					}
					// show property dialog
					FunctionSetDialog dialog = new FunctionSetDialog(getShell(),
							monitorSettings, "Lock Time", MainTabItemControl.this, true, true);
					dialog.open();
				}
			}

		});
		msLabel.setData(new Object[]{monitorSettings, "Lock Time"});
		addToFunctionUIMap((String) monitorSettings.getMappings().get("Lock Time"), msLabel);
		monitorKeyUIMap.put("Lock Time", msLabel);
		new Label(monitorGroup, SWT.NONE).setText(Messages.MainTabItemControl_ms);
		Label lblSignalInsensity = new Label(monitorGroup, SWT.NONE);
		lblSignalInsensity.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));
		lblSignalInsensity.setText(Messages.MainTabItemControl_signalIntensity);
		progressBar = new ProgressBar(monitorGroup, SWT.SMOOTH | SWT.BORDER);
		progressBar.addMouseListener(new MouseAdapter(){
			public void mouseUp(MouseEvent e) {
				if (e.button==3 && PrivilegeManager.isDeveloper()) { // right click
					if(getFunctionManager() == null){
						handleNoFunctionManagerFound();
						return;
					}
					// show property dialog
					FunctionSetDialog dialog = new FunctionSetDialog(getShell(),
							monitorSettings, "Signal Intensity",  MainTabItemControl.this, true, true);
					dialog.open();
				}
			}

		});
		progressBar.setData(new Object[]{monitorSettings, "Signal Intensity"});
		addToFunctionUIMap((String) monitorSettings.getMappings().get("Signal Intensity"), progressBar);
		monitorKeyUIMap.put("Signal Intensity", progressBar);
		progressBar.setMinimum(0);
		progressBar.setMaximum(100);
		GridData gd_progressBar = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_progressBar.widthHint = 117;
		progressBar.setLayoutData(gd_progressBar);
		progressBar.addPaintListener(new PaintListener() {
			public void paintControl(final PaintEvent e) {
				final int selection = progressBar.getSelection();
	            final String string = String.valueOf(selection) + "% "; //$NON-NLS-1$
	            final Point point = progressBar.getSize();
				final Font font = new Font(progressBar.getDisplay(), Messages.MainTabItemControl_calibri, 10, SWT.BOLD);
	            e.gc.setFont(font);
	            e.gc.setForeground(progressBar.getDisplay()
	                    .getSystemColor(SWT.COLOR_BLACK));
	            final FontMetrics fontMetrics = e.gc.getFontMetrics();
	            final int stringWidth = fontMetrics.getAverageCharWidth() * string.length();
	            final int stringHeight = fontMetrics.getHeight();
	            e.gc
	                    .drawString(string, (point.x - stringWidth) / 2, (point.y - stringHeight) / 2, true);
	            font.dispose();
			}
		});
		
		Label cnLabel = new Label(monitorGroup, SWT.NONE);
		GridData gridData = new GridData();
		cnLabel.setLayoutData(gridData);
		cnLabel.setText(Messages.MainTabItemControl_cn);
				
		//cn value
		cnValueLabel = new Label(monitorGroup, SWT.BORDER);
		cnValueLabel.addMouseListener(new MouseAdapter(){

			public void mouseUp(MouseEvent e) {
				if (e.button==3 && PrivilegeManager.isDeveloper()) { // right click
					if(getFunctionManager() == null){
						handleNoFunctionManagerFound();
						return;
					}
					// show property dialog
					FunctionSetDialog dialog = new FunctionSetDialog(getShell(),
							monitorSettings, "C/N", MainTabItemControl.this, true, true);
					dialog.open();
				}
			}
		});
		gridData = new GridData(GridData.FILL_HORIZONTAL);
		cnValueLabel.setLayoutData(gridData);
		cnValueLabel.setData(new Object[]{monitorSettings, "C/N"});
		addToFunctionUIMap(
				(String) monitorSettings.getMappings().get("C/N"),
				cnValueLabel);
		monitorKeyUIMap.put("C/N", cnValueLabel);

		// symbol error
		Label symbolErrorLabel = new Label(monitorGroup, SWT.NONE);
		symbolErrorLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));
		symbolErrorLabel.setText(Messages.MainTabItemControl_symbolError);
		ppmLabel = new Label(monitorGroup, SWT.RIGHT | SWT.BORDER);
		ppmLabel.addMouseListener(new MouseAdapter(){
			public void mouseUp(MouseEvent e) {
				if (e.button==3 && PrivilegeManager.isDeveloper()) { // right click
					if(getFunctionManager() == null){
						handleNoFunctionManagerFound();
						return;
					}
					// show property dialog
					FunctionSetDialog dialog = new FunctionSetDialog(getShell(),
							monitorSettings, "Symbol Error", MainTabItemControl.this, true, true);
					dialog.open();
				}
			}

		});
		ppmLabel.setData(new Object[]{monitorSettings, "Symbol Error"});
		addToFunctionUIMap((String) monitorSettings.getMappings().get("Symbol Error"), ppmLabel);
		monitorKeyUIMap.put("Symbol Error", ppmLabel);
		ppmLabel.setLayoutData(labelData);
		new Label(monitorGroup, SWT.NONE).setText(Messages.MainTabItemControl_khz);
		new Label(monitorGroup, SWT.NONE);
		new Label(monitorGroup, SWT.NONE);
		new Label(monitorGroup, SWT.NONE);
		new Label(monitorGroup, SWT.NONE);
		
		Label carrierErrorLabel = new Label(monitorGroup, SWT.NONE);
		carrierErrorLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));
		carrierErrorLabel.setText(Messages.MainTabItemControl_carrierError);
		signalQualityLabel = new Label(monitorGroup, SWT.RIGHT | SWT.BORDER);
		signalQualityLabel.addMouseListener(new MouseAdapter(){
			public void mouseUp(MouseEvent e) {
				if (e.button==3 && PrivilegeManager.isDeveloper()) { // right click
					if(getFunctionManager() == null){
						handleNoFunctionManagerFound();
						return;
					}
					// show property dialog
					FunctionSetDialog dialog = new FunctionSetDialog(getShell(),
							monitorSettings, "Carrier Error", MainTabItemControl.this, true, true);
					dialog.open();
				}
			}

		});
		signalQualityLabel.setLayoutData(labelData);
		signalQualityLabel.setData(new Object[]{monitorSettings, "Carrier Error"});
		addToFunctionUIMap((String) monitorSettings.getMappings().get("Carrier Error"), signalQualityLabel);
		monitorKeyUIMap.put("Carrier Error", signalQualityLabel);
		new Label(monitorGroup, SWT.NONE).setText(Messages.MainTabItemControl_khz);

		Label lblSignalQuality = new Label(monitorGroup, SWT.NONE);
		lblSignalQuality.setText(Messages.MainTabItemControl_signalQuality);
		progressBar_1 = new ProgressBar(monitorGroup, SWT.NONE);
		progressBar_1.addMouseListener(new MouseAdapter(){
			public void mouseUp(MouseEvent e) {
				if (e.button==3 && PrivilegeManager.isDeveloper()) { // right click
					if(getFunctionManager() == null){
						handleNoFunctionManagerFound();
						return;
					}
					// show property dialog
					FunctionSetDialog dialog = new FunctionSetDialog(getShell(),
							monitorSettings, "Signal Quality", MainTabItemControl.this, true, true);
					dialog.open();
				}
			}

		});
		progressBar_1.setData(new Object[]{monitorSettings, "Signal Quality"});
		addToFunctionUIMap((String) monitorSettings.getMappings().get("Signal Quality"), progressBar_1);
		monitorKeyUIMap.put("Signal Quality", progressBar_1);
		progressBar_1.setMinimum(0);
		progressBar_1.setMaximum(100);
		GridData gd_progressBar_1 = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_progressBar_1.widthHint = 114;
		progressBar_1.setLayoutData(gd_progressBar_1);
		progressBar_1.addPaintListener(new PaintListener() {
			public void paintControl(final PaintEvent e) {
				final int selection = progressBar_1.getSelection();
	            final String string = String.valueOf(selection) + "% "; //$NON-NLS-1$
	            final Point point = progressBar_1.getSize();
				final Font font = new Font(progressBar.getDisplay(), Messages.MainTabItemControl_calibri, 10, SWT.BOLD);
	            e.gc.setFont(font);
	            e.gc.setForeground(progressBar_1.getDisplay()
	                    .getSystemColor(SWT.COLOR_BLACK));
	            final FontMetrics fontMetrics = e.gc.getFontMetrics();
	            final int stringWidth = fontMetrics.getAverageCharWidth() * string.length();
	            final int stringHeight = fontMetrics.getHeight();
	            e.gc
	                    .drawString(string, (point.x - stringWidth) / 2, (point.y - stringHeight) / 2, true);
	            font.dispose();
			}
		});
		
		Label errorRateLabel = new Label(monitorGroup, SWT.NONE);
		errorRateLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));
		errorRateLabel.setText(Messages.MainTabItemControl_errorRate);
		//error value
		errorRateValueLabel = new Label(monitorGroup, SWT.BORDER);
		errorRateValueLabel.addMouseListener(new MouseAdapter(){

			public void mouseUp(MouseEvent e) {
				if (e.button == 3 && PrivilegeManager.isDeveloper()) { // right click
					if(getFunctionManager() == null){
						handleNoFunctionManagerFound();
						return;
					}
					// show property dialog
					FunctionSetDialog dialog = new FunctionSetDialog(getShell(), monitorSettings, "Error Rate", MainTabItemControl.this, true, true);
					dialog.open();
				}
			}
		});
		gridData = new GridData(GridData.FILL_HORIZONTAL);
		errorRateValueLabel.setLayoutData(gridData);
		errorRateValueLabel.setData(new Object[]{monitorSettings, "Error Rate"});
		addToFunctionUIMap((String) monitorSettings.getMappings().get("Error Rate"), errorRateValueLabel);
		monitorKeyUIMap.put("Error Rate", errorRateValueLabel);

		settingsUIMap.put(monitorSettings,
				new Control[]{msLabel, cnValueLabel, progressBar, progressBar_1, 
				ppmLabel, signalQualityLabel, errorRateValueLabel});

		return monitorGroup;
	}
}
