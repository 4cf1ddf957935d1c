package org.obvelin.s2.ui.controls;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.obvelin.s2.advance.DataFactory;
import org.obvelin.s2.cmm.COMM;
import org.obvelin.s2.cmm.I2CDLL;
import org.obvelin.s2.cmm.I2CUsbDLL;
import org.obvelin.s2.ide.Messages;
import org.obvelin.s2.log.ILogWorker;
import org.obvelin.s2.model.AdvanceSettings;
import org.obvelin.s2.model.BitRegister;
import org.obvelin.s2.model.ButtonSetting;
import org.obvelin.s2.model.DataModel;
import org.obvelin.s2.model.FunctionSetting;
import org.obvelin.s2.model.GlobalSettings;
import org.obvelin.s2.model.I2CSettings;
import org.obvelin.s2.model.IndicatorSettings;
import org.obvelin.s2.model.MonitorSettings;
import org.obvelin.s2.model.Segment;
import org.obvelin.s2.model.TraceSettings;
import org.obvelin.s2.privilege.PrivilegeManager;
import org.obvelin.s2.runtime.FunctionManager;
import org.obvelin.s2.runtime.commands.DefineCommands;
import org.obvelin.s2.util.ControlFactory;
import org.obvelin.s2.util.RegisterUtil;
import org.obvelin.s2.util.TccPathUtil;
import org.obvelin.s2.util.Util;

public class MainTabItemControl extends Composite implements PropertyChangeListener, ControlListener, ILogWorker, ISegmentProvider {
	private Group buttonGroup;
	private Combo segmentCombo;
	private TableViewer registerTableViewer;
	private DataModel datamodel = null;
	private FunctionManager functionManager = null;
	/** 分割符 */
	public static String SPIT = "/";
	public static String SPIT_2 = ":";
	private ScrolledComposite scrolledComposite;
	private Composite control;
	static Logger logger = Logger.getLogger(MainTabItemControl.class);
	
	private void fetchRegisterValue(boolean manageSock, BitRegister br, int numAddr, int regData) {
		try {
			int data = I2CDLL.INSTANCE.readReg(manageSock, I2CDLL.INSTANCE.getI2cport(), Util.getDevAddress(datamodel), computeRegisterAbsoluteAddress(br), numAddr, regData);
			if (data != -1) {
				int initvalue = RegisterUtil.getValueFromInt(data,
						br.getStart(), br.getEnd());
				if (initvalue != -1) {
					br.setValue(String.valueOf(initvalue));
					Display.getDefault().asyncExec(new Runnable() {
						@Override
						public void run() {
							registerTableViewer.refresh();
						}
					});
					writeLog(br.getName() + Messages.MainTabItemControl_readOK);
					logger.info(br.getName() + " read, OK");
				}
			} else {
				writeLog(br.getName() + Messages.MainTabItemControl_readFaild);
				logger.info(br.getName() + " read, failed");
			}
		} catch (Exception e) {
			writeLog(br.getName() + Messages.MainTabItemControl_readFaild);
			logger.error(br.getName() + " read, failed", e);
		}
	}
	
	private void fetchThreadRegisterValue(BitRegister br) {
		try {
			GlobalSettings globalSettings = datamodel.getGlobalSettings();
			int numAddr = globalSettings.getAddressBytes();
			int regData = globalSettings.getRegisterBytes();
			int data = I2CDLL.INSTANCE.readReg(true, I2CDLL.INSTANCE.getI2cport(), Util.getDevAddress(datamodel), computeRegisterAbsoluteAddress(br), numAddr, regData);
			if (data != -1) {
				int initvalue = RegisterUtil.getValueFromInt(data,
						br.getStart(), br.getEnd());
				if (initvalue != -1) {
					br.setValue(String.valueOf(initvalue));
					Display.getDefault().asyncExec(new Runnable() {
						@Override
						public void run() {
							registerTableViewer.refresh();
						}
					});
					writeLog(br.getName() + Messages.MainTabItemControl_readOK);
					logger.info(br.getName() + " read, OK");
				}
			} else {
				writeLog(br.getName() + Messages.MainTabItemControl_readFaild);
				logger.info(br.getName() + " read, failed");
			}
		} catch (Exception e) {
			writeLog(br.getName() + Messages.MainTabItemControl_readFaild);
			logger.info(br.getName() + " read, failed", e);
		}
	}
	
	private void fetchThreadRegisterValueByUsb(BitRegister br) {
		try {
			GlobalSettings globalSettings = datamodel.getGlobalSettings();
			int numAddr = globalSettings.getAddressBytes();
			int regData = globalSettings.getRegisterBytes();
			int data = COMM.INSTANCE.readRegister(Util.getDevAddress(datamodel), computeRegisterAbsoluteAddress(br), numAddr, regData);
			if (data != -1) {
				int initvalue = RegisterUtil.getValueFromInt(data,
						br.getStart(), br.getEnd());
				if (initvalue != -1) {
					br.setValue(String.valueOf(initvalue));
					Display.getDefault().asyncExec(new Runnable() {
						@Override
						public void run() {
							registerTableViewer.refresh();
						}
					});
					writeLog(br.getName() + Messages.MainTabItemControl_readOK);
					logger.info(br.getName() + " read, OK");
				}
			} else {
				writeLog(br.getName() + Messages.MainTabItemControl_readFaild);
				logger.info(br.getName() + " read, failed");
			}
		} catch (Exception e) {
			writeLog(br.getName() + Messages.MainTabItemControl_readFaild);
			logger.info(br.getName() + " read, failed", e);
		}
	}
	
	public int computeRegisterAbsoluteAddress(BitRegister br) {
		return br.getBaseAddress() + br.getOffset();
	}

	private void updateSegmentData() {
		List<Segment> segList = getRegisterSegments();
		if (null == segList) {
			return;
		}
		String[] segmentStrings = new String[segList.size()+1];

		for (int i = 0; i < segList.size(); i++) {
			Segment seg = segList.get(i);
			StringBuilder stringBuilder = new StringBuilder();
			stringBuilder.append("0x");//$NON-NLS-1$
			stringBuilder.append(seg.getBaseAddress());
			stringBuilder.append(" [");//$NON-NLS-1$
			stringBuilder.append(seg.getName());
			stringBuilder.append("]");//$NON-NLS-1$
			segmentStrings[i] = stringBuilder.toString();
		}
		segmentStrings[segmentStrings.length-1] = "ALL";//$NON-NLS-1$
		segmentCombo.setItems(segmentStrings);
		if (segmentStrings.length > 0) {
			segmentCombo.select(0);
		}
		updateTableContent();
	}

	private void updateTableContent() {
		List<Segment> segList = getRegisterSegments();
		int index = segmentCombo.getSelectionIndex();
		if (segmentCombo.getItemCount() > 1) {
			if (segmentCombo.getText().equalsIgnoreCase("all")) {//$NON-NLS-1$
				registerTableViewer.setInput(segList);
			} else {
				Segment segment = segList.get(index);
				registerTableViewer.setInput(segment);
			}
		} else {
			registerTableViewer.setInput(null);
		}
	}	

	private void createButtonGroup(Composite composite) {
		buttonGroup = ControlFactory.createBoldGroup(composite, Messages.MainTabItemControl_button);
		GridLayout gridLayout = new GridLayout(3, true);
		gridLayout.horizontalSpacing = 15;
		buttonGroup.setLayout(gridLayout);
		GridData createGridData = createGridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.FILL_BOTH, 2);
		buttonGroup.setLayoutData(createGridData);
	}

	private Group createIndicatorGroup(Composite composite) {
		Group indicatorGroup = ControlFactory.createBoldGroup(composite, Messages.MainTabItemControl_indicator);
		indicatorGroup.setLayout(new GridLayout(2, false));
		return indicatorGroup;
	}

	public void setDataModel(DataModel load) {
		final int minWidth = scrolledComposite.getMinWidth();
		final int minHeight = scrolledComposite.getMinHeight();
		
		this.datamodel = load;
		// 设置load的输出接口
		load.setLogWorker(this);
		try {
			initModelDevAddress(datamodel);
			datamodel.setHaveError(false);
			updateUI();
			DefineCommands.updateToggleState(datamodel);
			
			if (PrivilegeManager.isDeveloper()) {
				logger.info("Clear current tab c source folder and clear c app folder(Developer)");
				if (TccPathUtil.clear(this.isMainTab())) {
					logger.info("Clear success");
				} else {
					logger.info("Clear failed");
				}
			}
			functionManager = new FunctionManager(datamodel, isMainTab());
			setFunctionManager(functionManager);
			if (PrivilegeManager.isDeveloper()) {
				Job job = functionManager.compileAllFunctionsJob(datamodel.getGlobalSettings());
				if (job == null) {
					return;
				}
				job.addJobChangeListener(new JobChangeAdapter() {
					@Override
					public void done(IJobChangeEvent event) {
						if (checkError(datamodel)) return;
						refreshModel();
					}
				});
				job.setUser(true);
				job.schedule();			
			} else {
				refreshModel();
			}		
		} catch (Exception e) {
			logger.info("load config file error " + e);
			return;
		} finally {
			Display.getDefault().asyncExec(new Runnable() {
				@Override
				public void run() {
					scrolledComposite.setMinSize(minWidth, minHeight);
					control.redraw();
				}
			});
		}
	}
	
	private void initModelDevAddress(DataModel model) {
		if (COMM.INSTANCE.isUsb() && I2CUsbDLL.INSTANCE.isOpen()) {
			model.setDevAddress(I2CUsbDLL.INSTANCE.getDevAddress());
		} else if (I2CDLL.INSTANCE.isOpen()) {
			model.setDevAddress(I2CDLL.INSTANCE.getDevAddress());
		}
	}
	
	private void refreshModel() {
		if (datamodel == null) return;
		if (PrivilegeManager.isDeveloper()) {
			checkScriptError(datamodel);
			checkFunctionError(datamodel);
		}	
		startAutoScheduleTask();
		setDataFactory(new DataFactory(datamodel, functionManager));
		getDataFactory().clear();
	}
	
	/**
	 * 检查C脚本语法错误
	 */
	private void checkScriptError(DataModel model) {
		List<String> list = model.getScriptErrorList();
		if (list.size() == 0)
			return;
		HashMap<String, File> scriptMap  = model.getScriptMap();
		if (scriptMap.size() == 0)
			return;	
		// 解析数据
		for (String str : list) {
			parseString(str, scriptMap);
		}
	}
	
	/**
	 * 解析字符串得到错误信息
	 * 
	 * @param str
	 *            包含错误信息的字符串
	 */
	private void parseString(String str, HashMap<String, File> scriptMap) {
		logger.info("Start check c script on");

		int index = 0;
		// 获取文件名
		if ((index = str.lastIndexOf(SPIT)) != -1) {
			str = str.substring(index + 1);
			// 数组有3个元素生成Message，否则不生存Message
			String strs[] = str.split(SPIT_2);
			String functionName = "";
			String line = "";
			String errorStr = "";
			if (3 == strs.length) {
				functionName = strs[0];
				line = strs[1];
				errorStr = strs[2];

				File file = null;
				if ((file = scriptMap.get(functionName)) != null) {
					writeLog(NLS.bind(Messages.MainTabItemControl_cScriptGrammarError, new Object[] { file.getAbsolutePath(),
							functionName, line, errorStr }));
					logger.info("C in the script( " + file.getAbsolutePath() + " ) have grammar error\r\n"
							+ "Details( the function :" + functionName + "  line: " + line + " have error: "
							+ errorStr + ")\r\n");
				} else {
					writeLog(NLS.bind(Messages.MainTabItemControl_cScriptGrammarError2,
							new Object[] { functionName, line, errorStr }));
					logger.info("C in the script function grammar error,the function: " + functionName + "  line: "
							+ line + " have error,\r\n" + "Details:" + errorStr + "\r\n");
				}
			}
		}
	}
	
	/**
	 * 检查function错误
	 */
	private void checkFunctionError(DataModel model) {
		HashMap<String, File> scriptMap  = model.getScriptMap();
		if (scriptMap.size() == 0)
			return;	
		
		String functionName = null;
		List<ButtonSetting> listButton = model.getButtonSettings();
		ButtonSetting bs = null;

		for (int i = 0; i < listButton.size(); i++) {
			bs = listButton.get(i);
			functionName = bs.getFunctionName();
			if (functionName == null) {
				bs.setFunctionName("");
			}

			else if (functionName.isEmpty()) {
				continue;
			}

			else if (scriptMap.get(functionName) == null) {
				bs.setFunctionName("");
				writeLog(NLS.bind(Messages.MainTabItemControl_InvalidFunctionBind, functionName,
						"Button " + (i + 1) + " of the Button settings"));
				logger.info(NLS.bind(Messages.MainTabItemControl_InvalidFunctionBind, functionName,
						"Button " + (i + 1) + " of the Button settings"));
			}
		}

		List<IndicatorSettings> listIndicator = model.getIndicatorSettings();
		IndicatorSettings is = null;

		for (int i = 0; i < listIndicator.size(); i++) {
			is = listIndicator.get(i);
			functionName = is.getFunctionName();
			if (functionName == null) {
				is.setFunctionName("");
			}

			else if (functionName.isEmpty()) {
				continue;
			}

			else if (scriptMap.get(functionName) == null) {
				is.setFunctionName("");
				writeLog(NLS.bind(Messages.MainTabItemControl_InvalidFunctionBind, functionName,
						"Indicator " + (i + 1) + " of the Indicator settings"));
				logger.info(NLS.bind(Messages.MainTabItemControl_InvalidFunctionBind, functionName,
						"Indicator " + (i + 1) + " of the Indicator settings"));
			}
		}

		List<TraceSettings> listTrace = model.getTraceSettings();
		TraceSettings ts = null;

		for (int i = 0; i < listTrace.size(); i++) {
			ts = listTrace.get(i);
			functionName = ts.getFunctionName();
			if (functionName == null) {
				ts.setFunctionName("");
			}

			else if (functionName.isEmpty()) {
				continue;
			}

			else if (scriptMap.get(functionName) == null) {
				ts.setFunctionName("");
				writeLog(NLS.bind(Messages.MainTabItemControl_InvalidFunctionBind, functionName,
						"Trace " + (i + 1) + " of the Trace settings"));
				logger.info(NLS.bind(Messages.MainTabItemControl_InvalidFunctionBind, functionName,
						"Trace " + (i + 1) + " of the Trace settings"));
			}
		}

		MonitorSettings ms = model.getMonitorSettings();
		HashMap<String, String> map = ms.getMappings();
		functionName = map.get("Lock Time");
		if (functionName == null) {
			map.put("Lock Time", "");
		}

		else if (functionName.isEmpty()) {
		} else if (scriptMap.get(functionName) == null) {
			map.put("Lock Time", "");
			writeLog(NLS.bind(Messages.MainTabItemControl_InvalidFunctionBind, functionName,
					"Lock Time of the Monitor settings"));
			logger.info(NLS.bind(Messages.MainTabItemControl_InvalidFunctionBind, functionName,
					"Lock Time of the Monitor settings"));
		}

		functionName = map.get("Symbol Error");
		if (functionName == null) {
			map.put("Symbol Error", "");
		}

		else if (functionName.isEmpty()) {
		} else if (scriptMap.get(functionName) == null) {
			map.put("Symbol Error", "");
			writeLog(NLS.bind(Messages.MainTabItemControl_InvalidFunctionBind, functionName,
					"Symbol Error of the Monitor settings"));
			logger.info(NLS.bind(Messages.MainTabItemControl_InvalidFunctionBind, functionName,
					"Symbol Error of the Monitor settings"));
		}

		functionName = map.get("Carrier Error");
		if (functionName == null) {
			map.put("Carrier Error", "");
		}

		else if (functionName.isEmpty()) {
		} else if (scriptMap.get(functionName) == null) {
			map.put("Carrier Error", "");
			writeLog(NLS.bind(Messages.MainTabItemControl_InvalidFunctionBind, functionName,
					"Carrier Error of the Monitor settings"));
			logger.info(NLS.bind(Messages.MainTabItemControl_InvalidFunctionBind, functionName,
					"Carrier Error of the Monitor settings"));
		}

		functionName = map.get("Signal Intensity");
		if (functionName == null) {
			map.put("Signal Intensity", "");
		}

		else if (functionName.isEmpty()) {
		} else if (scriptMap.get(functionName) == null) {
			map.put("Signal Intensity", "");
			writeLog(NLS.bind(Messages.MainTabItemControl_InvalidFunctionBind, functionName,
					"Signal Intensity of the Monitor settings"));
			logger.info(NLS.bind(Messages.MainTabItemControl_InvalidFunctionBind, functionName,
					"Signal Intensity of the Monitor settings"));
		}

		functionName = map.get("Signal Quality");
		if (functionName == null) {
			map.put("Signal Quality", "");
		}

		else if (functionName.isEmpty()) {
		} else if (scriptMap.get(functionName) == null) {
			map.put("Signal Quality", "");
			writeLog(NLS.bind(Messages.MainTabItemControl_InvalidFunctionBind, functionName,
					"Signal Quality of the Monitor settings"));
			logger.info(NLS.bind(Messages.MainTabItemControl_InvalidFunctionBind, functionName,
					"Signal Quality of the Monitor settings"));
		}

		functionName = map.get("C/N");
		if (functionName == null) {
			map.put("C/N", "");
		}

		else if (functionName.isEmpty()) {
		} else if (scriptMap.get(functionName) == null) {
			map.put("C/N", "");
			writeLog(NLS.bind(Messages.MainTabItemControl_InvalidFunctionBind, functionName,
					"C/N of the Monitor settings"));
			logger.info(NLS.bind(Messages.MainTabItemControl_InvalidFunctionBind, functionName,
					"C/N of the Monitor settings"));
		}

		functionName = map.get("Error Rate");
		if (functionName == null) {
			map.put("Error Rate", "");
		}

		else if (functionName.isEmpty()) {
		} else if (scriptMap.get(functionName) == null) {
			map.put("Error Rate", "");
			writeLog(NLS.bind(Messages.MainTabItemControl_InvalidFunctionBind, functionName,
					"Error Rate of the Monitor settings"));
			logger.info(NLS.bind(Messages.MainTabItemControl_InvalidFunctionBind, functionName,
					"Error Rate of the Monitor settings"));
		}

		I2CSettings is2 = model.getI2cSettings();
		functionName = is2.getCommunicationFunction();
		if (functionName == null) {
			is2.setCommunicationFunction("");
		}

		else if (functionName.isEmpty()) {
		} else if (scriptMap.get(functionName) == null) {
			is2.setCommunicationFunction("");
			writeLog(NLS.bind(Messages.MainTabItemControl_InvalidFunctionBind, functionName,
					"I2C Communication of the I2C settings"));
			logger.info(NLS.bind(Messages.MainTabItemControl_InvalidFunctionBind, functionName,
					"I2C Communication of the I2C settings"));
		}
		
		AdvanceSettings advanceSettings = model.getAdvanceSettings();
		FunctionSetting spectrum = advanceSettings.getSpectrumFunction();
		if (spectrum != null) {
			functionName = spectrum.getName();
			if (functionName == null) {
				spectrum.setName("");
			} else if (functionName.isEmpty()) {
			} else if (scriptMap.get(functionName) == null) {
				spectrum.setName("");
				writeLog(NLS.bind(Messages.MainTabItemControl_InvalidFunctionBind, functionName,
						" Spectrum Function of the Advance settings "));
				logger.info(NLS.bind(Messages.MainTabItemControl_InvalidFunctionBind, functionName,
						" Spectrum Function of the Advance settings"));
			}
		}
	}
	
	boolean isMainTab() {
		return !(this instanceof SlaveTabItemControl);
	}
}
