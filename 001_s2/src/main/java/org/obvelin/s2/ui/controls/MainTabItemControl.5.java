package org.obvelin.s2.ui.controls;

import java.beans.PropertyChangeListener;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Table;
import org.obvelin.s2.cmm.COMM;
import org.obvelin.s2.cmm.I2CDLL;
import org.obvelin.s2.ide.Messages;
import org.obvelin.s2.log.ILogWorker;
import org.obvelin.s2.model.AdvanceSettings;
import org.obvelin.s2.model.BitRegister;
import org.obvelin.s2.model.DataModel;
import org.obvelin.s2.model.Segment;
import org.obvelin.s2.model.WordRegister;
import org.obvelin.s2.model.exceptions.InvalidLineException;
import org.obvelin.s2.util.RegisterUtil;
import org.obvelin.s2.util.Util;
import org.xvolks.jnative.exceptions.NativeException;

public class MainTabItemControl extends Composite implements PropertyChangeListener,
		ControlListener, ILogWorker, ISegmentProvider {

	private Table table;

	private TableViewer registerTableViewer;

	private DataModel datamodel = null;

	private MenuItem addItem;

	private MenuItem modifyItem;

	private MenuItem deleteItem;

	static Logger logger = Logger.getLogger(MainTabItemControl.class);

	private void writeRegisterValue(BitRegister br, String newValue,
			int addressBytes, int registerBytes) {
		if (br.getValue().equals("")) {
			return;
		}

		try {
			int data = Integer.parseInt(br.getValue());
			int result = I2CDLL.INSTANCE.readReg(true, I2CDLL.INSTANCE
					.getI2cport(), Util.getDevAddress(datamodel),
					computeRegisterAbsoluteAddress(br), addressBytes,
					registerBytes);

			// merge the new bits into the current register value
			if (result != -1) {
				int newResult = RegisterUtil.updateValueByBits(result, br
						.getStart(), br.getEnd(), data);
				boolean b = I2CDLL.INSTANCE.writeReg(true, I2CDLL.INSTANCE
						.getI2cport(), Util.getDevAddress(datamodel),
						computeRegisterAbsoluteAddress(br), addressBytes,
						newResult, registerBytes);
				if (b) {
					writeLog(NLS.bind(Messages.MainTabItemControl_writeNewValueOK, new Object[] { br.getName(), br.getRadix(), newValue }));
					logger.info(br.getName() + " write " + br.getRadix() + newValue + ", OK");
				} else {
					writeLog(NLS.bind(Messages.MainTabItemControl_writeNewValueFalid,new Object[] { br.getName(), br.getRadix(), newValue }));
					logger.info(br.getName() + " write " + br.getRadix() + newValue + ", failed");
				}
			} else {
				writeLog(NLS.bind(Messages.MainTabItemControl_writeNewValueFalid,new Object[] { br.getName(), br.getRadix(), newValue }));
				logger.info(br.getName() + " write " + br.getRadix() + newValue + ", failed,please check your device and network");
			}
		} catch (IllegalAccessException e) {
			e.printStackTrace();
			logger.error("write failed", e);
		} catch (NativeException e) {
			e.printStackTrace();
			logger.error("write failed", e);
		} catch (NumberFormatException e) {
			writeLog(Messages.MainTabItemControl_invalidInputValue);
		} catch(Exception e) {
			writeLog(Messages.MainTabItemControl_writeFaild);
		}
	}

	private void writeRegisterValueByUsb(BitRegister br, String newValue,
			int addressBytes, int registerBytes) {
		if (br.getValue().equals("")) {
			return;
		}

		try {
			int data = Integer.parseInt(br.getValue());
			int result = COMM.INSTANCE.readRegister(Util.getDevAddress(datamodel), 
					computeRegisterAbsoluteAddress(br), addressBytes,
					registerBytes);

			// merge the new bits into the current register value
			if (result != -1) {
				int newResult = RegisterUtil.updateValueByBits(result, br
						.getStart(), br.getEnd(), data);
				boolean b = COMM.INSTANCE.writeUsbI2C(Util.getDevAddress(datamodel),
						computeRegisterAbsoluteAddress(br), registerBytes, newResult);
				if (b) {
					writeLog(NLS.bind(Messages.MainTabItemControl_writeNewValueOK,
							new Object[] { br.getName(), br.getRadix(), newValue }));
					logger.info(br.getName() + " write " + br.getRadix()
							+ newValue + ", OK");
				} else {
					writeLog(NLS.bind(
							Messages.MainTabItemControl_writeNewValueFalid,
							new Object[] { br.getName(), br.getRadix(), newValue }));
					logger.info(br.getName() + " write " + br.getRadix()
							+ newValue + ", failed");
				}
			} else {
				writeLog(NLS.bind(
						Messages.MainTabItemControl_writeNewValueFalid,
						new Object[] { br.getName(), br.getRadix(), newValue }));
				logger.info(br.getName() + " write " + br.getRadix() + newValue
						+ ", failed, please check your device and network");
			}
		} catch (IllegalAccessException e) {
			e.printStackTrace();
			logger.error("write failed", e);
		} catch (NativeException e) {
			e.printStackTrace();
			logger.error("write failed", e);
		} catch (NumberFormatException e) {
			writeLog(Messages.MainTabItemControl_invalidInputValue);
		} catch(Exception e) {
			writeLog(Messages.MainTabItemControl_writeFaild);
		}
	}

	private MenuItem updateAllItem;

	private MenuItem updateItem;

	private Combo segmentCombo;

	/**
	 * Creates the context menu of the register table.
	 */
	private void createRegisterTableContextMenu(Table table) {
		Menu maneu = new Menu(table);
		table.setMenu(maneu);
		maneu.addListener(SWT.Show, new Listener() {
			public void handleEvent(Event event) {
				changeContextMenuItemEnable();
			}
		});

		// Update
		updateItem = new MenuItem(maneu, SWT.NONE);
		updateItem.setText(Messages.MainTabItemControl_update);
		updateItem.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				if (isUsb()) {
					handleUpdateRegisterItemByUsb();
				} else {
					handleUpdateRegisterItem();
				}
				registerTableViewer.refresh();
			}
		});

		// Update All
		updateAllItem = new MenuItem(maneu, SWT.NONE);
		updateAllItem.setText(Messages.MainTabItemControl_updateAll);
		updateAllItem.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				if (isUsb()) {
					handleUpdateAllRegisterItemByUsb();
				} else {
					handleUpdateAllRegisterItem();
				}
			}
		});

		new MenuItem(maneu, SWT.SEPARATOR);

		// Add
		addItem = new MenuItem(maneu, SWT.NONE);
		addItem.setText(Messages.MainTabItemControl_add);
		addItem.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				handleAddRegisterItem();
			}
		});

		// Modify
		modifyItem = new MenuItem(maneu, SWT.NONE);
		modifyItem.setText(Messages.MainTabItemControl_modify);
		modifyItem.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				handleModifyRegisterItem();
			}
		});

		// Delete
		deleteItem = new MenuItem(maneu, SWT.NONE);
		deleteItem.setText(Messages.MainTabItemControl_delete);
		deleteItem.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				handleDeleteRegisterItem();
			}
		});

		new MenuItem(maneu, SWT.SEPARATOR);

		MenuItem writeByFileItem = new MenuItem(maneu, SWT.NONE);
		writeByFileItem.setText(Messages.MainTabItemControl_writeByFile);
		writeByFileItem.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				handleWriteByFileItem();
			}
		});

		MenuItem saveAsFile = new MenuItem(maneu, SWT.NONE);
		saveAsFile.setText(Messages.MainTabItemControl_saveAsFile);
		saveAsFile.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				handleSaveAsFileItem();
			}
		});
	}

	protected void changeContextMenuItemEnable() {
		if (!isValidToEditRegister(getRegisterSegments(), segmentCombo
				.getSelectionIndex())) {
			addItem.setEnabled(false);
			modifyItem.setEnabled(false);
			deleteItem.setEnabled(false);
		} else {
			addItem.setEnabled(true);
			if (table.getSelectionCount() != 0) {
				modifyItem.setEnabled(true);
				deleteItem.setEnabled(true);
			} else {
				modifyItem.setEnabled(false);
				deleteItem.setEnabled(false);
			}
		}
	}

	/**
	 * Save register item
	 */
	protected void handleSaveAsFileItem() {
		FileDialog fd = new FileDialog(getShell(), SWT.SAVE);
		String path = fd.open();
		if (path == null)
			return;
		if (handleSaveRegisterItem(path)) {
			MessageDialog.openInformation(getShell(), Messages.MainTabItemControl_success, Messages.MainTabItemControl_registerDataSaveSuccess);
		} else {
			MessageDialog.openInformation(getShell(), Messages.MainTabItemControl_faild, Messages.MainTabItemControl_registerDataSaveFaild);
		}
	}

	/**
	 * 
	 * Write register items to file.
	 * 
	 * @param path
	 * @return true if write successfully, otherwise false.
	 */
	protected boolean handleSaveRegisterItem(String path) {
		if (datamodel == null)
			return false;

		BufferedWriter bw = null;
		FileWriter out = null;
		boolean success = false;
		try {

			Object input = registerTableViewer.getInput();
			boolean all = false;
			if (input instanceof List) {
				all = true;
			}
			out = new FileWriter(path);
			bw = new BufferedWriter(out);

			if (datamodel.getAdvanceSettings().isBitRegister()) {
				bw.write("BitRegister|" + (all ? "ALL" : "NOTALL"));
			} else {
				bw.write("WordRegister|" + (all ? "ALL" : "NOTALL"));
			}
			bw.write("\r\n");
			if (all) {
				List<Segment> list = (List<Segment>) input;
				Segment segment = null;
				for (int i = 0; i < list.size(); i++) {
					segment = list.get(i);
					if (writeSegmentToFile(segment, bw, true)) {
						bw.write("\r\n");
					}
				}
				success = true;
			} else {
				if (input instanceof Segment) {
					Segment segment = (Segment) input;
					success = writeSegmentToFile(segment, bw, false);
				}
			}

		} catch (IOException e) {
			e.printStackTrace();
			success = false;
		} finally {
			if (bw != null) {
				try {
					bw.flush();
					bw.close();
				} catch (IOException e) {
					success = false;
					e.printStackTrace();
				}
			}
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					success = false;
					e.printStackTrace();
				}
			}
		}
		return success;
	}

	private boolean writeSegmentToFile(Segment segment, BufferedWriter bw,
			boolean readAll) throws IOException {
		if (segment == null)
			return false;
		if (datamodel == null)
			return false;

		AdvanceSettings advanceSettings = datamodel.getAdvanceSettings();
		if (advanceSettings == null)
			return false;

		List<BitRegister> all = new ArrayList<BitRegister>();

		if (advanceSettings.isBitRegister()) {
			List<BitRegister> bitRegisters = segment.getBitRegisters();
			all.addAll(bitRegisters);
		} else {
			List<WordRegister> wordRegisters = segment.getWordRegisters();
			all.addAll(wordRegisters);
		}

		StringBuilder absoluteAddress;
		if (readAll) {
			// segment start line
			bw.write("Segment=" + segment.getName());
			bw.write("\r\n");

			// write registers
			for (int i = 0; i < all.size(); i++) {
				BitRegister br = all.get(i);
				absoluteAddress = new StringBuilder(RegisterUtil
						.getRegisterAbsoluteAddress(br, segment, datamodel));
				if (absoluteAddress.length() < 2) {
					absoluteAddress.insert(0, '0');
				}
				String line = absoluteAddress.toString() + "[" + br.getEnd()
						+ ": " + br.getStart() + "]=" + (br.getEnd() - br.getStart()	+ 1) + "'"
						+ br.getRadix().toLowerCase() + br.getDefaultValue()
						+ Util.createWhiteSpace(10) + br.getValue()
						+ Util.createWhiteSpace(10) + "|" + br.getName();

				bw.write(line); // abs address[end: start], default, value,
								// registerName
				bw.write("\r\n");
			}
		} else {
			bw.write("Segment=" + segment.getName() + Util.createWhiteSpace(5)
					+ "[" + segment.getBaseAddress() + "]");
			bw.write("\r\n");

			for (int i = 0; i < all.size(); i++) {
				BitRegister br = all.get(i);
				StringBuilder offset = new StringBuilder(Integer.toHexString(br
						.getOffset()));
				if (offset.length() < 2) {
					offset.insert(0, '0');
				}
				String line = offset.toString() + "[" + br.getEnd() + ": "
						+ br.getStart() + "]=" + (br.getEnd() - br.getStart() + 1) + "'"
						+ br.getRadix().toLowerCase() + br.getDefaultValue()
						+ Util.createWhiteSpace(10) + br.getValue()
						+ Util.createWhiteSpace(10) + "|" + br.getName();

				bw.write(line); // offset[end: start], default, value,
								// registerName
				bw.write("\r\n");
			}
		}
		return true;
	}

	/**
	 * open dialog to select the file which to be loaded
	 */
	private void handleWriteByFileItem() {
		FileDialog fd = new FileDialog(getShell(), SWT.OPEN);
		String path = fd.open();
		if (path == null)
			return;
		try {
			handleReadRegisterItem(path);
		} catch (Exception e) {
			MessageDialog.openWarning(getShell(), Messages.Warning, e
					.getMessage());
		}
	}

	/**
	 * Load data from file and update value of register item.
	 * 
	 * @param path
	 * @throws InvalidLineException
	 * @throws IOException
	 */
	private void handleReadRegisterItem(String path) throws InvalidLineException,
			IOException {
		if (datamodel == null)
			return;

		BufferedReader br = null;

		try {
			boolean all = false; // true: the file was saved with all segments
			br = new BufferedReader(new FileReader(path));
			String registerTypeFlag = br.readLine(); // line 1
			
			String line = "";
			boolean doit = false;
			String[] header = registerTypeFlag.split("\\|");
			if (header.length != 2) {
				throw new InvalidLineException(
						Messages.Loader_InvalidContent + 1);
			}
			if (header[0].equals("WordRegister")
					&& datamodel.getAdvanceSettings().isWordRegister()) {
				doit = true;
			} else if (header[0].equals("BitRegister")
					&& datamodel.getAdvanceSettings().isBitRegister()) {
				doit = true;
			}

			if (header[1].equals("ALL")) {
				all = true;
			}

			if (!doit) {
				throw new InvalidLineException(Messages.MainTabItemControl_CheckFile);
			}

			Segment currentSegment = null;

			List<Segment> segments = getRegisterSegments();

			if (segments == null || segments.size() == 0)
				throw new InvalidLineException(Messages.MainTabItemControl_SegmentsIsNull);
			
			// read segment name
			String segmentLine = br.readLine(); // line2
			if (!segmentLine.startsWith("Segment=")) {
				throw new InvalidLineException(Messages.MainTabItemControl_InvalidSegment);
			}
			String[] segmentSplit = segmentLine.split(" ");
			
			if(segmentSplit.length<2) {
				throw new InvalidLineException(Messages.Loader_InvalidContent + 2);
			}
			String segmentName = segmentSplit[0].trim();
			String baseAddress = segmentSplit[5].trim();
			baseAddress = baseAddress .substring(1, baseAddress.length() - 1); // cut								
								// the "["
			// and "]", so we
			// can
			// get the single text of baseAddress
			int addressBytes = datamodel.getGlobalSettings().getAddressBytes();		
			if (baseAddress.length() > 2 * addressBytes) {
				throw new InvalidLineException(NLS.bind(Messages.InvalidBaseAddress2,
						new String(new StringBuilder()
								.append(2 * addressBytes).toString())));
			}
			
			segmentName = segmentName.substring("Segment=".length());
			
			currentSegment = findSegment(segmentName, baseAddress, segments);
			if (currentSegment == null) {
				throw new InvalidLineException(Messages.MainTabItemControl_InvalidSegmentName);
			}
			
			if (datamodel.getAdvanceSettings().isBitRegister())
				currentSegment.getBitRegisters().clear();
			else if (datamodel.getAdvanceSettings().isWordRegister())
				currentSegment.getWordRegisters().clear();

			int index = 2;
			String[] split = null;
			while ((line = br.readLine()) != null) { // read line
				index++;
				split = line.split(" ");
				if (split.length != 22)
					continue;

				String addressAndDefault = split[0].trim();
				String readDefaultValue = split[1].trim();
				String value = split[11].trim();
				if (value.equals("null"))
					value = "";
				String name = split[21].trim();
												
				String offset = addressAndDefault.substring(0, addressAndDefault.indexOf("[")); // cut
																				// the
																				// string
				String start = addressAndDefault.substring(addressAndDefault
								.indexOf("[") + 1, addressAndDefault
								.indexOf(":")); // cut the string
				String end = readDefaultValue.substring(0, readDefaultValue
						.indexOf("]")); // cut the string
				String defaultValueStr = readDefaultValue.substring(readDefaultValue
						.indexOf("=") + 1); // cut the string
				String[] split2 = defaultValueStr.split("'");
				String radix = split2[1].substring(0, 1);
				String defaultValue = split2[1].substring(1).trim();

				if (datamodel.getAdvanceSettings().isBitRegister()) {
					BitRegister bitRegister = new BitRegister();
					fillBitRegister(currentSegment, name, offset, start, end,
							radix, defaultValue, value, all, bitRegister, false, index);
					currentSegment.getBitRegisters().add(bitRegister);
				} else if (datamodel.getAdvanceSettings().isWordRegister()) {
					WordRegister wordRegister = new WordRegister();
					boolean b = fillBitRegister(currentSegment, name, offset, start,
							end, radix, defaultValue, value, all, wordRegister, true, index);
					if (!b) {
						continue;
					}
					currentSegment.getWordRegisters().add(wordRegister);
				}
			}
			registerTableViewer.refresh();

		} finally {
			if (br != null)
				br.close();
		}
	}

}
