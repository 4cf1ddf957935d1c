package org.obvelin.s2.ui.controls;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.obvelin.s2.advance.DataFactory;
import org.obvelin.s2.cmm.COMM;
import org.obvelin.s2.ide.Messages;
import org.obvelin.s2.log.ILogWorker;
import org.obvelin.s2.model.AdvanceSettings;
import org.obvelin.s2.model.ButtonSetting;
import org.obvelin.s2.model.DataModel;
import org.obvelin.s2.model.I2CSettings;
import org.obvelin.s2.model.IndicatorSettings;
import org.obvelin.s2.model.MonitorSettings;
import org.obvelin.s2.model.TraceSettings;
import org.obvelin.s2.runtime.FunctionManager;
import org.obvelin.s2.runtime.ScheduledExecutorManager;
import org.obvelin.s2.ui.register.tableView.RegisterContentProvider;
import org.obvelin.s2.util.DataHelper;
import org.obvelin.s2.util.HiChannelHelper;
import org.obvelin.s2.util.ResultProcesser;

public class MainTabItemControl extends Composite implements
		PropertyChangeListener, ControlListener,
		ILogWorker, ISegmentProvider {

	private DataFactory dataFactory;

	private Combo segmentCombo;

	private TableViewer registerTableViewer;

	private Text logContentText;

	private Label communication;

	private DataModel datamodel = null;

	private FunctionManager functionManager = null;

	private Map<String, List<Control>> functionUIMap = new HashMap<String, List<Control>>();

	private Map<Object, Control[]> settingsUIMap = new HashMap<Object, Control[]>();

	private Map<String, Control> monitorKeyUIMap = new HashMap<String, Control>();

	private RegisterContentProvider registerContentProvider;

	private ScheduledExecutorManager scheduledExecutorManager;
	private ScrolledComposite scrolledComposite;
	private Composite control;

	static Logger logger = Logger.getLogger(MainTabItemControl.class);

	public boolean startAutoScheduleTask() {

		if (this.datamodel != null && this.functionManager != null) {

			AdvanceSettings advanceSettings = datamodel.getAdvanceSettings();
			if (advanceSettings.isAutoUpdate()) {
				logger.info("Status:\tAutoUpdate");
				int timerPeriod = advanceSettings.getTimerPeriod();
				logger.info("TimerPeriod:\t" + timerPeriod);
				if (timerPeriod > 0) {
					this.functionManager.updateScheduleFunctionParamMap();
					scheduledExecutorManager = new ScheduledExecutorManager(
							this.functionManager, timerPeriod, this.datamodel);
					scheduledExecutorManager.start();
				}
			}
			return true;
		}

		return false;
	}

	public boolean stopAutoScheduleTask() {
		if (scheduledExecutorManager != null
				&& scheduledExecutorManager.isStarted()) {
			scheduledExecutorManager.stop();

			return true;
		}
		return false;
	}

	
	public DataModel getDataModel() {
		return datamodel;
	}

	public FunctionManager getFunctionManager() {
		return functionManager;
	}

	public void setFunctionManager(final FunctionManager functionManager) {
		this.functionManager = functionManager;

		functionManager.getRuntimeDataMap().addPropertyChangeListener(this);
	}

	/**
	 * Update the function UI map.
	 * 
	 * @param setting
	 * @param oldFunctionName
	 * @param newFunctionName
	 */
	public void updateFunctionUIMap(Object setting, String oldFunctionName,
			String newFunctionName) {

		removeFromFunctionUIMap(oldFunctionName, setting);
		addToFunctionUIMap(newFunctionName, setting);
	}

	private Control[] findMonitorUIItemByKey(Object setting,
			Control[] uiItems) {

		if (setting instanceof MonitorSettings) {
			uiItems = (Control[]) null;

			MonitorSettings monitorSetting = (MonitorSettings) setting;

			String key = (String) monitorSetting.getMappings().get(
					"monitor-item-key");

			if (key != null) {
				Control control = this.monitorKeyUIMap.get(key);

				if (control != null) {
					uiItems = new Control[] { control };
				}
			}
		}

		return uiItems;
	}

	/**
	 * Find the UI item of a setting (the monitor UI item bound by key, or the
	 * communication label for I2C settings).
	 * 
	 * @param setting
	 * @param uiItems
	 * @return
	 */
	private Control[] findUIItem(Object setting, Control[] uiItems) {

		if (setting instanceof MonitorSettings) {
			MonitorSettings monitorSetting = (MonitorSettings) setting;

			String key = (String) monitorSetting.getMappings().get(
					"monitor-item-key");

			if (key != null) {
				Control control = this.monitorKeyUIMap.get(key);

				if (control != null) {
					uiItems = new Control[] { control };
				}
			}
		} else if (setting instanceof I2CSettings) {

			Control control = this.communication;

			if (control != null) {
				uiItems = new Control[] { control };
			}
		}

		return uiItems;
	}

	private void removeFromFunctionUIMap(String functionName, Object setting) {
		if (functionName == null)
			return;

		Control[] uiItems = this.settingsUIMap.get(setting);

		uiItems = findMonitorUIItemByKey(setting, uiItems);

		if (uiItems == null || uiItems.length <= 0)
			return;

		List<Control> list = functionUIMap.get(functionName);

		if (list == null)
			return;

		for (Control uiItem : uiItems) {
			if (list.contains(uiItem))
				list.remove(uiItem);
		}
	}

	private void addToFunctionUIMap(String functionName, Object setting) {
		if (functionName == null)
			return;

		Control[] uiItems = this.settingsUIMap.get(setting);

		uiItems = findMonitorUIItemByKey(setting, uiItems);

		if (uiItems == null || uiItems.length <= 0)
			return;
		addToFunctionUIMap(functionName, uiItems[0]);
	}

	private void addToFunctionUIMap(String functionName, Control uiItem) {

		List<Control> list = functionUIMap.get(functionName);

		if (list != null) {
			if (!list.contains(uiItem)) {
				list.add(uiItem);
			}
		} else {
			list = new ArrayList<Control>();
			list.add(uiItem);

			functionUIMap.put(functionName, list);
		}
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {

		String functionName = evt.getPropertyName();
		if (functionName == null)
			return;

		Object value = evt.getNewValue();

		if (value == null) {
			writeLog("No data can be returnd when called " + functionName);
			return;
		}

		String newValue = null;

		if (value instanceof String) {
			newValue = (String) value;
		} else {
			newValue = "";
		}

		String[] result = checkResultFromFunction(newValue, functionName);

		if (result == null || result[0] == null || result[1] == null) {
			return;
		}

		final List<Control> list = functionUIMap.get(functionName);
		if (list != null && !list.isEmpty()) {
			Display.getDefault().asyncExec(new Runnable() {
				public void run() {
					ResultProcesser.showFunctionAutoScheduleResult(result[1],
							list);
				}
			});
		}
	}

	private String[] checkResultFromFunction(String newValue,
			String functionName) {

		String error = this.processErrorResult(newValue);

		if (error != null) {
			writeLog(error);
			return null;
		}

		String[] result = DataHelper.parseExcuteResult(newValue);

		if (result == null || result[0] == null || result[1] == null) {
			writeLog("Recevied data format error when calling " + functionName);
			return null;
		}

		if (DataHelper.isFailed(result[0])) {
			writeLog("The " + functionName + " executes failed, error:"
					+ result[0]);

			return null;
		}

		return result;
	}

	private void processPopupResult(final String functionName,
			String buttonName, String newValue) {

		if (newValue.startsWith("POPUP.RESULT.KEY.")) {// POPUP result
			// strip the popup prefix, then check the remaining result

			newValue = newValue.substring("POPUP.RESULT.KEY.".length());

			final String[] result = this.checkResultFromFunction(newValue,
					functionName);

			if (result == null || result[0] == null || result[1] == null) {
				writeLog("Butoon push:" + buttonName + ", failed.");
				return;
			}

			writeLog(NLS.bind(Messages.MainTabItemControl_buttonPushOK, buttonName));

			Display.getDefault().asyncExec(new Runnable() {

				@Override
				public void run() {

					MessageDialog.openInformation(
							getShell(),
							Messages.MainTabItemControl_functionExecuteResult,
							NLS.bind(
									Messages.MainTabItemControl_executeFunctionFaild,
									new Object[] { functionName,
											result[1] }));

				}
			});

		} else {// plain result without popup

			final String[] result = this.checkResultFromFunction(newValue,
					functionName);

			if (result == null || result[0] == null || result[1] == null) {
				writeLog("Butoon push:" + buttonName + ", failed.");
				return;
			}

			writeLog(NLS.bind(Messages.MainTabItemControl_buttonPushOK, buttonName));
		}

	}

	private String processErrorResult(String newValue) {
		if (newValue.startsWith("ERROR.KEY.")) {
			newValue = newValue.substring("ERROR.KEY.".length());

			return newValue;
		}

		return null;
	}

	public void clearUIMap() {
		functionUIMap.clear();
		settingsUIMap.clear();

	}

	public Map<String, List<Control>> getFunctionUIMap() {
		return functionUIMap;
	}

	public void refreshUI(Object setting) {
		Control[] uiItems = this.settingsUIMap.get(setting);

		if (setting instanceof IndicatorSettings) {
			IndicatorSettings indicatorSetting = (IndicatorSettings) setting;
			Label caption = (Label) uiItems[1];
			caption.setText(indicatorSetting.getCaption());
			caption.getParent().layout();
		} else if (setting instanceof ButtonSetting) {
			ButtonSetting buttonSetting = (ButtonSetting) setting;
			Button btn = (Button) uiItems[0];
			btn.setText(buttonSetting.getCaption());
		} else if (setting instanceof TraceSettings) {
			TraceSettings traceSetting = (TraceSettings) setting;
			Label caption = (Label) uiItems[1];
			caption.setText(traceSetting.getCaption());
			caption.getParent().layout();
		}
	}

	public void updateFunctionBinding(String oldFunctionName,
			String newFunctionName, Object setting, boolean autoScheduleFunction) {

		if (autoScheduleFunction
				&& datamodel.getAdvanceSettings().isAutoUpdate()) {
			this.functionManager.updateAutoScheduleFunction(oldFunctionName,
					newFunctionName);
		}

		this.updateFunctionUIMap(setting, oldFunctionName, newFunctionName);
	}

	public void uninstallIndicator(IndicatorSettings indicatorSetting) {
		String needRemoveFunctionName = indicatorSetting.getFunctionName();

		indicatorSetting.setFunctionName("");

		updateFunctionBinding(needRemoveFunctionName, null, indicatorSetting,
				true);

		Control[] uiItems = this.settingsUIMap.get(indicatorSetting);

		Composite parent = uiItems[0].getParent();

		uiItems[0].dispose();
		uiItems[1].dispose();

		parent.layout();

		this.datamodel.getIndicatorSettings().remove(indicatorSetting);
	}

	public void uninstallButton(ButtonSetting buttonSetting) {
		String needRemoveFunctionName = buttonSetting.getFunctionName();

		buttonSetting.setFunctionName("");

		updateFunctionBinding(needRemoveFunctionName, null, buttonSetting,
				false);

		Control[] uiItems = this.settingsUIMap.get(buttonSetting);

		Composite parent = uiItems[0].getParent();

		uiItems[0].dispose();

		parent.layout();

		this.datamodel.getButtonSettings().remove(buttonSetting);
	}

	public void uninstallTrace(TraceSettings traceSetting) {
		String needRemoveFunctionName = traceSetting.getFunctionName();

		traceSetting.setFunctionName("");

		updateFunctionBinding(needRemoveFunctionName, null, traceSetting, true);

		Control[] uiItems = this.settingsUIMap.get(traceSetting);

		Composite parent = uiItems[0].getParent();

		uiItems[0].dispose();
		uiItems[1].dispose();

		parent.layout();

		this.datamodel.getTraceSettings().remove(traceSetting);
	}

	public RegisterContentProvider getRegisterContentProvider() {
		return registerContentProvider;
	}

	@Override
	public void writeLog(final String message) {
		Display.getDefault().asyncExec(new Runnable() {
			@Override
			public void run() {

				if (logContentText == null || logContentText.isDisposed()) {
					return;
				}

				logContentText.append("\r\n" + message);
			}
		});
	}

	public void updateNoFunctionBiding(String oldFunctionName,
			String newFunctionName, Object setting, boolean autoScheduleFunction) {

		if (autoScheduleFunction
				&& datamodel.getAdvanceSettings().isAutoUpdate()) {
			this.functionManager.updateAutoScheduleFunction(oldFunctionName,
					newFunctionName);
		}

		this.updateNoFunctionUI(oldFunctionName, setting);
	}

	/**
	 * update no bind function UI.
	 * 
	 * @param oldFunctionName
	 * @param oldSetting
	 */
	public void updateNoFunctionUI(String oldFunctionName, Object oldSetting) {
		removeNoFunctionFromFunctionUIMap(oldFunctionName, oldSetting);
	}

	/**
	 * Remove no bind function UI.
	 * 
	 * @param functionName
	 * @param setting
	 */
	private void removeNoFunctionFromFunctionUIMap(String functionName,
			Object setting) {
		// no Bind to function.
		if (functionName == null || functionName.trim().equals(""))
			return;

		Control[] uiItems = this.settingsUIMap.get(setting);

		uiItems = findUIItem(setting, uiItems);

		// no UI item found
		if (uiItems == null || uiItems.length == 0)
			return;

		List<Control> controlList = Arrays.asList(uiItems);

		String[] newValue = { "" };

		ResultProcesser.showFunctionAutoScheduleResult(newValue[0], controlList);

		// remove the UI items from the functionUIMap
		List<Control> list = functionUIMap.get(functionName);

		if (list == null || list.size() == 0)
			return;

		for (Control uiItem : uiItems) {
			if (list.contains(uiItem))
				list.remove(uiItem);
		}
	}

	/**
	 * Register BitType Change
	 */
	public void registerBitTypeChange() {
		AdvanceSettings advanceSettings = datamodel.getAdvanceSettings();

		boolean wordRegister = advanceSettings.isWordRegister();

		getRegisterContentProvider().setWordRegister(wordRegister);

		this.updateSegmentData();

		this.registerTableViewer.refresh();
	}

	public DataFactory getDataFactory() {
		return dataFactory;
	}

	public void setDataFactory(DataFactory dataFactory) {
		this.dataFactory = dataFactory;
	}

	public ScheduledExecutorManager getScheduledExecutorManager() {
		return scheduledExecutorManager;
	}

	@Override
	public boolean isAllSegment() {
		if (segmentCombo == null || segmentCombo.isDisposed())
			return false;

		return segmentCombo.getText().toLowerCase().equals("all");
	}

	@Override
	public DataModel getCurrentModel() {
		return getDataModel();
	}

	public GridData createGridData(int style, int horizontalSpan) {
		GridData layoutData = new GridData(style);
		layoutData.horizontalSpan = horizontalSpan;

		return layoutData;
	}

	public void refreshScollBar() {
		if (control == null || control.isDisposed())
			return;

		Point point = control.computeSize(SWT.DEFAULT, SWT.DEFAULT);

		Point containerSize = scrolledComposite.getSize();

		Rectangle client = control.getDisplay().getClientArea();

		point.x = Math.max(point.x, containerSize.x);
		point.x = Math.min(point.x, control.getBounds().width);
		point.x = Math.min(point.x, client.width - 80);
		point.y = Math.max(point.y, containerSize.y);
		point.y = Math.min(point.y, control.getBounds().height);
		point.y = Math.min(point.y, client.height - 80);

		scrolledComposite.setMinSize(point);

		control.redraw();
	}

	@Override
	public void controlMoved(ControlEvent e) {
	}

	@Override
	public void controlResized(ControlEvent e) {
		Display.getDefault().asyncExec(new Runnable() {

			@Override
			public void run() {
				refreshScollBar();

			}
		});
	}

	private boolean isUsb() {
		return COMM.INSTANCE.isUsb();
	}

	private boolean checkError(DataModel datamodel) {
		if (datamodel == null) {
			return true;
		}
		if (datamodel.isHaveError()) {
			HiChannelHelper
					.displayWarningMessageDialog("Load configuration failed, app is not created");
			writeLog("Execution is interrupted, please fix c script error then try to it");
			return true;
		}
		return false;
	}

}
