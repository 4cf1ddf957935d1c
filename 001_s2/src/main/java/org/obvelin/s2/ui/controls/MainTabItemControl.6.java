package org.obvelin.s2.ui.controls;
import java.beans.PropertyChangeListener;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MenuItem;
import org.obvelin.s2.cmm.COMM;
import org.obvelin.s2.cmm.I2CDLL;
import org.obvelin.s2.ide.Messages;
import org.obvelin.s2.log.ILogWorker;
import org.obvelin.s2.model.AdvanceSettings;
import org.obvelin.s2.model.BitRegister;
import org.obvelin.s2.model.DataModel;
import org.obvelin.s2.model.GlobalSettings;
import org.obvelin.s2.model.Segment;
import org.obvelin.s2.model.WordRegister;
import org.obvelin.s2.ui.dialog.RegisterAddDialog;
import org.obvelin.s2.ui.dialog.RegisterModifyDialog;
import org.obvelin.s2.util.HiChannelHelper;
import org.obvelin.s2.util.RegisterUtil;
import org.obvelin.s2.util.Util;

public class MainTabItemControl extends Composite implements PropertyChangeListener,
		ControlListener, ILogWorker,ISegmentProvider {

	private Combo segmentCombo;
	private TableViewer registerTableViewer;
	private DataModel datamodel = null;
	private MenuItem updateAllItem;
	private MenuItem updateItem;
	
	static Logger logger = Logger.getLogger(MainTabItemControl.class);
	
	/**
	 * to fill a bit register with parameters from file 
	 * @param isWriteByFile whether the offset is an absolute address read from a file
	 * @param bitRegister the input target bit register which will be filled with parameters
	 * @param isWrodRegister the current register is whether word register or not
	 * @param index the line index reported in the log
	 * @return true if the register was filled, false if the line is filtered or malformed
	 */
	private boolean fillBitRegister(Segment currentSegment, String name,
			String offsetStr, String startStr, String endStr, String radixStr,
			String defaultValueStr, String valueStr, boolean isWriteByFile,
			BitRegister bitRegister, boolean isWrodRegister, int index){
		int offset = 0;
		int bitStart = 0;
		int bitEnd = 0;
		int defaultValue = 0;
		try{
			//in order to get the  absolute address
			bitRegister.setBaseAddress(Integer.parseInt(currentSegment
					.getBaseAddress(), 16));
			if(isWriteByFile){
				String baseAddrStr = currentSegment.getBaseAddress();
				
				//if write register value by file, the offset need only be a bias  relative to current segment
				//the bias value pick current absolute value,divide the register byte,substract segment value
				int regByte = datamodel.getGlobalSettings().getRegisterBytes();
				int pickOffsetFromFile = Integer.parseInt(offsetStr, 16);
				offset = pickOffsetFromFile/regByte
				- Integer.parseInt(baseAddrStr, 16);
			} else {
				offset = Integer.parseInt(offsetStr, 16);
			}
			bitRegister.setOffset(offset);

			bitStart = Integer.parseInt(endStr.trim());
			bitRegister.setStart(bitStart);
			int tmpEnd = Integer.parseInt(startStr.trim());
			
			//if write by file is word register,the end bit pos should be the top of register byte
			if(isWrodRegister){
				int highestPos = DataLoadHelper.getRegisterByte(datamodel);
				int topBit = DataLoadHelper.getBitWidth(highestPos);
				if(tmpEnd + 1 != topBit){
					logger.warn("Write by File: " +
							"WordRegister bit area start must be " + (topBit-1) +
							",this line will be  filtered");
					writeLog(NLS.bind(Messages.InvalidBitAreaInFile, index, topBit - 1));
					return false;
				}
			}
			bitEnd = tmpEnd;
			bitRegister.setEnd(bitEnd);

			defaultValue = Integer.parseInt(defaultValueStr);
			bitRegister.setDefaultValue(defaultValue);

			bitRegister.setValue(valueStr);

			bitRegister.setRadix(radixStr);

			bitRegister.setName(name.trim().substring(1));

		}catch(NumberFormatException e){
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	private Segment findSegment(String segName,String baseAddrStr,List<Segment> segList){
		Segment neededSeg = null;
		for (int i = 0; i < segList.size(); i++) {
			Segment segment = segList.get(i);
			if(segment.getName().equals(segName) && segment.getBaseAddress().equals(baseAddrStr)){
				neededSeg = segment;
				break;
			}
		}
		return neededSeg;
	}

	protected void handleDeleteRegisterItem(){
		List<Segment> segList = getRegisterSegments();
		
		int selectedIndex = segmentCombo.getSelectionIndex();
		
		if(!isValidToEditRegister(segList, selectedIndex)) return;
		Segment segment = segList.get(selectedIndex);
		
		IStructuredSelection selection = (IStructuredSelection) registerTableViewer.getSelection();
		if(null != selection) {
			BitRegister selReg = (BitRegister)selection.getFirstElement();
			if(selReg instanceof WordRegister){
				WordRegister wRegister = ((WordRegister)selReg);
				segment.getWordRegisters().remove(wRegister);
			} else {
				segment.getBitRegisters().remove(selReg);
			}
			registerTableViewer.refresh();
		}
	}
	
	private boolean isValidToEditRegister(List<Segment> segList, int selectedIndex) {
		if(segList == null || selectedIndex < 0 || selectedIndex >= segList.size()) return false;
		else return true;
	}

	protected void handleModifyRegisterItem(){
		List<Segment> segList =  getRegisterSegments();
		
		int selectedIndex = segmentCombo.getSelectionIndex();
		
		if(!isValidToEditRegister(segList, selectedIndex)) return;
		
		AdvanceSettings advSetting = datamodel.getAdvanceSettings();
		boolean wordReg = advSetting.isWordRegister();
		Segment segment = segList.get(selectedIndex);
		int topBit = DataLoadHelper.getRegisterByte(datamodel);
		
		IStructuredSelection selection = (IStructuredSelection) registerTableViewer.getSelection();
		if(null != selection) {
			BitRegister selReg = (BitRegister)selection.getFirstElement();
			if(selReg instanceof WordRegister)
				selReg = (WordRegister)selReg;
			RegisterModifyDialog dialog = new RegisterModifyDialog(Display
					.getDefault().getActiveShell(), segment, selReg, wordReg, topBit);
			if(dialog.open() == IDialogConstants.OK_ID){
				selReg.setName(dialog.getSegName());
				selReg.setOffset(dialog.getOffset());
				selReg.setStart(dialog.getEndRange());
				selReg.setEnd(dialog.getStartRange());
				selReg.setDefaultValue(dialog.getDefoult());
				char radix = dialog.getRadix().toLowerCase().charAt(0);
				selReg.setRadix(radix + "");
				registerTableViewer.refresh();
			}
		}		
	}
	
	protected void handleAddRegisterItem(){
		List<Segment> segList = getRegisterSegments();
		int selectedIndex =  segmentCombo.getSelectionIndex();
		if(!isValidToEditRegister(segList, selectedIndex)) return;
		AdvanceSettings advSetting = datamodel.getAdvanceSettings();
		boolean wordReg = advSetting.isWordRegister();
		Segment segment = segList.get(selectedIndex);
		int topBit = DataLoadHelper.getRegisterByte(datamodel);
		RegisterAddDialog dialog = new RegisterAddDialog(Display
				.getDefault().getActiveShell(), segment, wordReg, topBit);
		if(dialog.open() == IDialogConstants.OK_ID){
			boolean isWordRegister = false;
			BitRegister bitReg = new BitRegister();
			if(wordReg){
				bitReg = new WordRegister();
				isWordRegister = true;
			}
			int baseAddr = Integer.parseInt(segment.getBaseAddress(),16);
			bitReg.setBaseAddress(baseAddr);
			bitReg.setName(dialog.getSegName());
			bitReg.setOffset(dialog.getOffset());
			bitReg.setStart(dialog.getEndRange());
			bitReg.setEnd(dialog.getStartRange());
			bitReg.setDefaultValue(dialog.getDefoult());
			char radix = dialog.getRadix().toLowerCase().charAt(0);
			bitReg.setRadix(radix + "");
			if(isWordRegister){
				segment.getWordRegisters().add((WordRegister)bitReg);
			} else {
				segment.getBitRegisters().add(bitReg);
			}
			registerTableViewer.refresh();
		}	
	}
	
	protected void handleUpdateAllRegisterItemByUsb() {
		Object inputData = registerTableViewer.getInput();
		if(inputData instanceof List){
			List<Segment> segments = (List<Segment>) inputData;
			for (int i = 0; i < segments.size(); i++) {
				Segment segment = segments.get(i);
				fetchRegisterValueByUsb(segment);
			}
		}else if(inputData instanceof Segment){
			final Segment segment = (Segment) inputData;
			Job readJob = new Job(Messages.MainTabItemControl_updateAll) {
				@Override
				protected IStatus run(IProgressMonitor arg0) {
					fetchRegisterValueByUsb(segment);
					return Status.OK_STATUS;
				}

			};
			readJob.setUser(false);
			readJob.addJobChangeListener(new JobChangeAdapter() {
				public void done(IJobChangeEvent event) {
					writeLog(Messages.MainTabItemControl_updateAllEnd);
					logger.info("update all register end of the segment");
					if(null != registerTableViewer && !registerTableViewer.getControl().isDisposed()){
						Display.getDefault().asyncExec(new Runnable() {
							
							@Override
							public void run() {
								if(null != registerTableViewer && !registerTableViewer.getControl().isDisposed()){
									updateAllEnd();
									registerTableViewer.refresh();
								}
							}
						});
					}
				}
				
				@Override
				public void aboutToRun(IJobChangeEvent event) {
					writeLog(Messages.MainTabItemControl_updateAllStart);
					logger.info("update all register start of the segment");
					updateAllStart();
				}
			});
			readJob.schedule();
		}
	}

	protected void handleUpdateAllRegisterItem() {
		Object inputData = registerTableViewer.getInput();
		if(inputData instanceof List){
			List<Segment> segments = (List<Segment>) inputData;
			try {
				boolean initRet = I2CDLL.INSTANCE.initSock();
				if(!initRet){
					displayWarningMessageDialog(Messages.MainTabItemControl_faildInitSocket);
					return;
				}
				for (int i = 0; i < segments.size(); i++) {
					Segment segment = segments.get(i);
					fetchRegisterValue(false,segment);
				}
			} catch (Exception e) {
				displayWarningMessageDialog(Messages.MainTabItemControl_faildInitSocket);
			}finally{
				try {
					boolean deinitRet = I2CDLL.INSTANCE.deinitSock();
					if(!deinitRet){
						displayWarningMessageDialog(Messages.MainTabItemControl_faildDeinitSocket);
						return;
					}
				} catch (Exception e) {
					displayWarningMessageDialog(Messages.MainTabItemControl_faildDeinitSocket);
					return;
				}
			}
		}else if(inputData instanceof Segment){
			final Segment segment = (Segment) inputData;
			Job readJob = new Job(Messages.MainTabItemControl_updateAll) {
				@Override
				protected IStatus run(IProgressMonitor arg0) {
					try {
						boolean initRet = I2CDLL.INSTANCE.initSock();
						if(!initRet){
							displayWarningMessageDialog(Messages.MainTabItemControl_faildInitSocket);
							return  Status.OK_STATUS;
						}
						fetchRegisterValue(false,segment);
					} catch (Exception e) {
						displayWarningMessageDialog(Messages.MainTabItemControl_faildInitSocket);
					}finally{
						try {
							boolean deinitRet = I2CDLL.INSTANCE.deinitSock();
							if(!deinitRet){
								displayWarningMessageDialog(Messages.MainTabItemControl_faildDeinitSocket);
								return  Status.OK_STATUS;
							}
						} catch (Exception e) {
							displayWarningMessageDialog(Messages.MainTabItemControl_faildDeinitSocket);
							return  Status.OK_STATUS;
						}
					}
					return Status.OK_STATUS;
				}

			};
			readJob.setUser(false);
			readJob.addJobChangeListener(new JobChangeAdapter() {
				public void done(IJobChangeEvent event) {
					writeLog(Messages.MainTabItemControl_updateAllEnd);
					logger.info("update all register end of the segment");
					if(null != registerTableViewer && !registerTableViewer.getControl().isDisposed()){
						Display.getDefault().asyncExec(new Runnable() {
							
							@Override
							public void run() {
								if(null != registerTableViewer && !registerTableViewer.getControl().isDisposed()){
									updateAllEnd();
									registerTableViewer.refresh();
								}
							}
						});
					}
				}
				
				@Override
				public void aboutToRun(IJobChangeEvent event) {
					writeLog(Messages.MainTabItemControl_updateAllStart);
					logger.info("update all register start of the segment");
					updateAllStart();
				}
			});
			readJob.schedule();
		}
	}
	
	public void displayWarningMessageDialog(String message) {
		HiChannelHelper.displayWarningMessageDialog(message);
	}
	
	private void updateAllStart(){
		Display.getDefault().asyncExec(new Runnable() {
			@Override
			public void run() {
				updateAllItem.setEnabled(false);
				updateItem.setEnabled(false);
			}
		});
		
	}
	
	private void updateAllEnd(){
		Display.getDefault().asyncExec(new Runnable() {
			@Override
			public void run() {
				updateAllItem.setEnabled(true);
				updateItem.setEnabled(true);
			}
		});
	}

	protected void handleUpdateRegisterItem(){
		ISelection selection = registerTableViewer.getSelection();
		if(selection != null){
			IStructuredSelection ss = (IStructuredSelection) selection;
			final BitRegister br = (BitRegister) ss.getFirstElement();
			if(br == null){
				MessageDialog.openWarning(getShell(), Messages.Warning, "Please select the one item which you want to update");
				return;
			}
			Job readJob = new Job(Messages.MainTabItemControl_update) {
				@Override
				protected IStatus run(IProgressMonitor arg0) {
					fetchThreadRegisterValue(br);
					return Status.OK_STATUS;
				}
			};
			readJob.setUser(false);
			readJob.schedule();
		}
	}

	protected void handleUpdateRegisterItemByUsb(){
		ISelection selection = registerTableViewer.getSelection();
		if(selection != null){
			IStructuredSelection ss = (IStructuredSelection) selection;
			final BitRegister br = (BitRegister) ss.getFirstElement();
			if(br == null){
				displayWarningMessageDialog("Please select the one item which you want to update");
				return;
			}
			Job readJob = new Job(Messages.MainTabItemControl_update) {
				@Override
				protected IStatus run(IProgressMonitor arg0) {
					fetchThreadRegisterValueByUsb(br);
					return Status.OK_STATUS;
				}
			};
			readJob.setUser(false);
			readJob.schedule();
		}
	}
	
	private void fetchRegisterValueByUsb(Segment segment) {
		if (datamodel == null)
			return;
		if(null == segment)
			return;

		GlobalSettings globalSettings = datamodel.getGlobalSettings();
		int addressBytes = globalSettings.getAddressBytes();
		int registerBytes = globalSettings.getRegisterBytes();

		AdvanceSettings advanceSetting = datamodel.getAdvanceSettings();
		if (advanceSetting.isBitRegister()) {
			List<BitRegister> bitRegisters = segment.getBitRegisters();
			for (int i = 0; i < bitRegisters.size(); i++) {
				BitRegister bitRegister = bitRegisters.get(i);
				fetchRegisterValueByUsb(bitRegister, addressBytes, registerBytes);
			}
		} else {
			List<WordRegister> wordRegisters = segment.getWordRegisters();
			for (int i = 0; i < wordRegisters.size(); i++) {
				WordRegister wordRegister = wordRegisters.get(i);
				fetchRegisterValueByUsb(wordRegister, addressBytes, registerBytes);
			}
		}
	}

	private void fetchRegisterValue(boolean manageSock,Segment segment) {
		if (datamodel == null) {
			return;
		}
		if(null == segment)
			return;

		GlobalSettings globalSettings = datamodel.getGlobalSettings();
		int addressBytes = globalSettings.getAddressBytes();
		int registerBytes = globalSettings.getRegisterBytes();

		AdvanceSettings advanceSetting = datamodel.getAdvanceSettings();
		if (advanceSetting.isBitRegister()) {
			List<BitRegister> bitRegisters = segment.getBitRegisters();
			for (int i = 0; i < bitRegisters.size(); i++) {
				BitRegister bitRegister = bitRegisters.get(i);
				fetchRegisterValue(manageSock,bitRegister, addressBytes, registerBytes);
			}
		} else {
			List<WordRegister> wordRegisters = segment.getWordRegisters();
			for (int i = 0; i < wordRegisters.size(); i++) {
				WordRegister wordRegister = wordRegisters.get(i);
				fetchRegisterValue(manageSock,wordRegister, addressBytes, registerBytes);
			}
		}
	}
	
	private void fetchRegisterValueByUsb(BitRegister br, int addressBytes, int registerBytes) {
		try {
			int value = COMM.INSTANCE.readRegister(Util.getDevAddress(datamodel),
					computeRegisterAbsoluteAddress(br),
					addressBytes,
					registerBytes);
			if(value != -1){
				int currentValue = RegisterUtil.getValueFromInt(value, br.getStart(), br.getEnd());
				if(currentValue != -1){
					br.setValue(String.valueOf(currentValue));
					Display.getDefault().asyncExec(new Runnable() {
						public void run() {
							registerTableViewer.refresh();
						}
					});
					writeLog(br.getName()+ Messages.MainTabItemControl_readOK);
					logger.info(br.getName()+" read, OK");
				}
			} else {
				writeLog(br.getName()+ Messages.MainTabItemControl_readFaild);
				logger.info(br.getName()+" read, usb failed");
			}
		} catch (Exception e) {
			writeLog(br.getName()+ Messages.MainTabItemControl_readFaild);
			logger.error(br.getName()+" read, usb failed", e);
		}
	}
}
