package org.obvelin.s2.ui.controls;
import java.beans.PropertyChangeListener;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.obvelin.s2.cmm.COMM;
import org.obvelin.s2.cmm.I2CDLL;
import org.obvelin.s2.ide.Messages;
import org.obvelin.s2.log.ILogWorker;
import org.obvelin.s2.model.BaseType;
import org.obvelin.s2.model.DataModel;
import org.obvelin.s2.util.ControlFactory;
import org.obvelin.s2.util.Util;
import org.xvolks.jnative.exceptions.NativeException;

public class MainTabItemControl extends Composite implements
		PropertyChangeListener, ControlListener, ILogWorker,
		ISegmentProvider {

	private Text logContentText;

	private Text universalAddressText;
	private Text universalValueText;
	private DataModel datamodel = null;

	int textWidth = 85;

	private Combo universalBaseCombo;

	private BaseType lastType = BaseType.HEX;
	private Button universalReadButton;

	private String writeValue;

	static Logger logger = Logger.getLogger(MainTabItemControl.class);

	private Group createLogGroup(Composite parent) {
		Group logGroup = ControlFactory.createBoldGroup(parent,
				Messages.MainTabItemControl_log);
		logGroup.setLayout(new GridLayout(2, false));

		Button clearLogButton = new Button(logGroup, SWT.NONE);
		GridData layoutData = new GridData();
		layoutData.widthHint = 100;
		clearLogButton.setLayoutData(layoutData);
		clearLogButton.setText(Messages.MainTabItemControl_clearLog);

		Button saveLogButton = new Button(logGroup, SWT.NONE);
		layoutData = new GridData();
		layoutData.widthHint = 100;
		saveLogButton.setLayoutData(layoutData);
		saveLogButton.setText(Messages.MainTabItemControl_saveLog);

		logContentText = new Text(logGroup, SWT.READ_ONLY | SWT.BORDER
				| SWT.MULTI | SWT.V_SCROLL | SWT.WRAP);
		logContentText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true,
				true, 2, 1));

		clearLogButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				if (Util.isDialogOpenning()) {
					return;
				}
				logContentText.setText("");
			}
		});
		saveLogButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				if (Util.isDialogOpenning()) {
					return;
				}
				String log = logContentText.getText();
				if (log.length() > 0) {
					FileDialog fd = new FileDialog(getShell(), SWT.SAVE);
					String path = fd.open();
					if (path != null && path.length() > 0) {
						try {
							BufferedWriter bw = new BufferedWriter(
									new FileWriter(path));
							bw.write(log);
							bw.close();
							MessageDialog
									.openInformation(
											getShell(),
											Messages.MainTabItemControl_success,
											Messages.MainTabItemControl_saveSuccess);
						} catch (IOException e1) {
							e1.printStackTrace();
						}
					}
				} else {
					MessageDialog
							.openWarning(
									getShell(),
									Messages.MainTabItemControl_emptyLog,
									Messages.MainTabItemControl_noLogMesages);

				}
			}
		});
		return logGroup;
	}

	private Group createTraceGroup(Composite parent) {
		Group traceGroup = ControlFactory.createBoldGroup(parent,
				Messages.MainTabItemControl_trace);
		traceGroup.setLayout(new GridLayout(2, false));

		return traceGroup;
	}

	private Group createUniversalReadWrite(Composite parent) {
		Group universalGroup = ControlFactory.createBoldGroup(parent,
				Messages.MainTabItemControl_universal);
		universalGroup.setLayout(new GridLayout(4, false));

		Label addressLabel = new Label(universalGroup, SWT.NONE);
		addressLabel.setText(Messages.MainTabItemControl_address);

		Label hexprefixLabel = new Label(universalGroup, SWT.NONE);
		hexprefixLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false,
				false, 1, 1));
		hexprefixLabel.setText("0x");

		universalAddressText = new Text(universalGroup, SWT.BORDER);
		GridData layoutData = new GridData();
		layoutData.horizontalSpan = 2;
		layoutData.widthHint = textWidth;

		universalAddressText.setLayoutData(layoutData);
		universalAddressText.addVerifyListener(new VerifyListener() {
			@Override
			public void verifyText(VerifyEvent e) {
				if (e.character == '\b') {
					return;
				}

				if (datamodel == null) {
					return;
				}

				StringBuilder sb = new StringBuilder(
						universalAddressText.getText());

				sb.delete(e.start, e.end);
				sb.insert(e.start, e.text);
				// accept only hex digits, two per address byte
				int addressBytes = datamodel.getGlobalSettings()
						.getAddressBytes();
				String patternString = "[0-9a-fA-F]{1,%d}".replace("%d", "" + 2
						* addressBytes);

				e.doit = Pattern.compile(patternString).matcher(sb).matches();
			}
		});

		Label lblValue = new Label(universalGroup, SWT.NONE);
		lblValue.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false,
				false, 1, 1));
		lblValue.setText(Messages.MainTabItemControl_value);

		universalValueText = new Text(universalGroup, SWT.BORDER);
		layoutData = new GridData();
		layoutData.horizontalSpan = 3;

		GC gc = new GC(universalValueText);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 35; i++) {
			sb.append("0");
		}
		layoutData.widthHint = gc.textExtent(sb.toString()).x;
		gc.dispose();
		universalValueText.setLayoutData(layoutData);

		Label lblBase = new Label(universalGroup, SWT.NONE);
		lblBase.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false,
				1, 1));
		lblBase.setText(Messages.MainTabItemControl_base);

		universalBaseCombo = new Combo(universalGroup, SWT.READ_ONLY);
		universalBaseCombo.setItems(new String[] { BaseType.DEC.getName(),
				BaseType.HEX.getName(), BaseType.BIN.getName() });

		layoutData = new GridData();
		layoutData.horizontalSpan = 3;
		layoutData.widthHint = textWidth;
		universalBaseCombo.setLayoutData(layoutData);

		updateUniversalBaseCombo();
		universalBaseCombo.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (datamodel == null) {
					return;
				}
				String value = universalValueText.getText().trim();
				int registerBytes = DataLoadHelper.getRegisterByte(datamodel);
				if (lastType.getName().equals(BaseType.BIN.getName())) {
					if (value.length() > 8 * registerBytes) {
						MessageDialog.openWarning(getShell(),
								Messages.Warning, NLS.bind(
										Messages.InvalidInputValue,
										8 * registerBytes));
						universalBaseCombo.select(universalBaseCombo
								.indexOf(lastType.getName()));
						return;
					}
				} else if (lastType.getName().equals(BaseType.HEX.getName())) {
					if (value.length() > 2 * registerBytes) {
						MessageDialog.openWarning(getShell(),
								Messages.Warning, NLS.bind(
										Messages.InvalidInputValue, 2
												* registerBytes));
						universalBaseCombo.select(universalBaseCombo
								.indexOf(lastType.getName()));
						return;
					}
				}
				updateUniversalValueText(value);
			}
		});

		Composite buttonComposite = new Composite(universalGroup, SWT.NONE);
		buttonComposite.setLayout(new GridLayout(2, true));
		buttonComposite.setLayoutData(createGridData(GridData.FILL_BOTH, 4));
		universalReadButton = new Button(buttonComposite, SWT.NONE);
		layoutData = new GridData();
		layoutData.horizontalSpan = 1;
		layoutData.widthHint = textWidth;

		universalReadButton.setLayoutData(layoutData);
		universalReadButton.setText(Messages.MainTabItemControl_read);
		universalReadButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (Util.isDialogOpenning()) {
					return;
				}
				if (isUsb()) {
					handleUniversalReadValueByUsb();
				} else {
					handleUniversalReadValue();
				}
			}
		});

		Button universalWriteButton = new Button(buttonComposite, SWT.NONE);
		layoutData = new GridData();
		layoutData.horizontalSpan = 1;
		layoutData.widthHint = textWidth;
		universalWriteButton.setLayoutData(layoutData);
		universalWriteButton.setText(Messages.MainTabItemControl_write);
		universalWriteButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (Util.isDialogOpenning()) {
					return;
				}
				String text = universalBaseCombo.getText();
				String value = universalValueText.getText().trim();
				int registerBytes = DataLoadHelper.getRegisterByte(datamodel);
				if (text.equals(BaseType.BIN.getName())) {
					if (value.length() > 8 * registerBytes) {
						MessageDialog.openWarning(getShell(),
								Messages.Warning, NLS.bind(
										Messages.InvalidInputValue,
										8 * registerBytes));
						return;
					}
				} else if (text.equals(BaseType.HEX.getName())) {
					if (value.length() > 2 * registerBytes) {
						MessageDialog.openWarning(getShell(),
								Messages.Warning, NLS.bind(
										Messages.InvalidInputValue, 2
												* registerBytes));
						return;
					}
				}
				if (isUsb()) {
					handleUniversalWriteValueByUsb();
				} else {
					handleUniversalWriteValue();
				}
			}
		});

		return universalGroup;
	}

	protected void handleUniversalWriteValue() {
		if (datamodel == null) {
			return;
		}
		final String address = universalAddressText.getText();
		if (address.trim().length() == 0) {
			displayWarningMessageDialog(Messages.MainTabItemControl_addressIsNull);
			return;
		}

		writeValue = universalValueText.getText();
		String text = universalBaseCombo.getText();
		if (text.equals(BaseType.DEC.getName())) {
			lastType = BaseType.DEC;
		} else if (text.equals(BaseType.HEX.getName())) {
			lastType = BaseType.HEX;
		} else if (text.equals(BaseType.BIN.getName())) {
			lastType = BaseType.BIN;
		}

		final int registerBytes = DataLoadHelper.getRegisterByte(datamodel);

		Job job = new Job(Messages.MainTabItemControl_writeValue) {
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				boolean b;
				try {
					writeValue = BaseType.DEC.convert(writeValue, lastType,
							registerBytes);

					b = I2CDLL.INSTANCE.writeReg(true,
							I2CDLL.INSTANCE.getI2cport(),
							Util.getDevAddress(datamodel),
							Integer.parseInt(address.trim(), 16), datamodel
									.getGlobalSettings().getAddressBytes(),
							Integer.parseInt(writeValue), datamodel
									.getGlobalSettings().getRegisterBytes());
					if (b) {
						writeLog(Messages.MainTabItemControl_writeValueSuccess);
						logger.info("write register\t" + address
								+ "\t value\t" + writeValue + "\tsuccess");
					} else {
						writeLog(Messages.MainTabItemControl_writeValueFaild);
						logger.info("write register\t" + address
								+ "\t value\t" + writeValue + "\tfailed");
					}
				} catch (NumberFormatException e) {
					writeLog(Messages.MainTabItemControl_invalidValue);
				} catch (IllegalAccessException e) {
					e.printStackTrace();
					logger.error("Write Value failed", e);
				} catch (NativeException e) {
					e.printStackTrace();
					logger.error("Write Value failed", e);
				} catch (Exception e) {
					e.printStackTrace();
					logger.error("Write Value failed", e);
				}
				return Status.OK_STATUS;
			}
		};
		job.setUser(false);
		job.schedule();
	}
	protected void handleUniversalWriteValueByUsb() {
		if (datamodel == null) {
			return;
		}
		final String address = universalAddressText.getText();
		if (address.trim().length() == 0) {
			displayWarningMessageDialog(Messages.MainTabItemControl_addressIsNull);
			return;
		}
		
		writeValue = universalValueText.getText();
		String text = universalBaseCombo.getText();
		if (text.equals(BaseType.DEC.getName())) {
			lastType = BaseType.DEC;
		} else if (text.equals(BaseType.HEX.getName())) {
			lastType = BaseType.HEX;
		} else if (text.equals(BaseType.BIN.getName())) {
			lastType = BaseType.BIN;
		}
		
		final int registerBytes = DataLoadHelper.getRegisterByte(datamodel);
		
		Job job = new Job(Messages.MainTabItemControl_writeValue) {
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				boolean b;
				try {
					writeValue = BaseType.DEC.convert(writeValue, lastType,
							registerBytes);
					
					b = COMM.INSTANCE.writeUsbI2C(
							Util.getDevAddress(datamodel),
							Integer.parseInt(address.trim(), 16), registerBytes,
							Integer.parseInt(writeValue));
					if (b) {
						writeLog(Messages.MainTabItemControl_writeValueSuccess);
						logger.info("write register\t" + address
								+ "\t value\t" + writeValue + "\tsuccess");
					} else {
						writeLog(Messages.MainTabItemControl_writeValueFaild);
						logger.info("write register\t" + address
								+ "\t value\t" + writeValue + "\tfailed");
					}
				} catch (NumberFormatException e) {
					writeLog(Messages.MainTabItemControl_invalidValue);
				} catch (IllegalAccessException e) {
					e.printStackTrace();
					logger.error("Write Value failed", e);
				} catch (NativeException e) {
					e.printStackTrace();
					logger.error("Write Value failed", e);
				} catch (Exception e) {
					e.printStackTrace();
					logger.error("Write Value failed", e);
				}
				return Status.OK_STATUS;
			}
		};
		job.setUser(false);
		job.schedule();
	}

	protected void handleUniversalReadValue() {
		if (datamodel == null) {
			return;
		}
		final String address = universalAddressText.getText();
		if (address.trim().length() == 0) {
			displayWarningMessageDialog(Messages.MainTabItemControl_addressIsNull);
			return;
		}
		Job job = new Job(Messages.MainTabItemControl_reading) {
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				try {

					final int readReg = I2CDLL.INSTANCE.readReg(true,
							I2CDLL.INSTANCE.getI2cport(),
							Util.getDevAddress(datamodel),
							Integer.parseInt(address, 16), datamodel
									.getGlobalSettings().getAddressBytes(),
							datamodel.getGlobalSettings().getRegisterBytes());
					Display.getDefault().asyncExec(new Runnable() {
						@Override
						public void run() {
							if (readReg != -1) {
								lastType = BaseType.DEC;
								updateUniversalValueText(readReg + "");
								writeLog(Messages.MainTabItemControl_readValueSuccess);
								logger.info("read register\t" + address + "\t value\t" + readReg + "\tsuccess");
								
							} else {
								universalValueText.setText("");
								writeLog(Messages.MainTabItemControl_readValueFaild);
								logger.info("read register\t" + address + "\t failed");
							}
						}
					});
				} catch (Exception e) {
					writeLog(Messages.MainTabItemControl_addressIsToLong);
					logger.error(
							"read register value is failed, address must small than 80000000",
							e);
				}
				return Status.OK_STATUS;
			}
		};
		job.setUser(false);
		job.schedule();
	}
	protected void handleUniversalReadValueByUsb() {
		if (datamodel == null) {
			return;
		}
		final String address = universalAddressText.getText();
		if (address.trim().length() == 0) {
			displayWarningMessageDialog(Messages.MainTabItemControl_addressIsNull);
			return;
		}
		Job job = new Job(Messages.MainTabItemControl_reading) {
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				try {
					
					final int readReg = COMM.INSTANCE.readRegister(
							Util.getDevAddress(datamodel),
							Integer.parseInt(address, 16), datamodel
							.getGlobalSettings().getAddressBytes(),
							datamodel.getGlobalSettings().getRegisterBytes());
					Display.getDefault().asyncExec(new Runnable() {
						@Override
						public void run() {
							if (readReg != -1) {
								lastType = BaseType.DEC;
								updateUniversalValueText(readReg + "");
								writeLog(Messages.MainTabItemControl_readValueSuccess);
								logger.info("read register\t" + address + "\t value\t" + readReg + "\tsuccess");
								
							} else {
								universalValueText.setText("");
								writeLog(Messages.MainTabItemControl_readValueFaild);
								logger.info("read register\t" + address + "\t failed");
							}
						}
					});
				} catch (Exception e) {
					writeLog(Messages.MainTabItemControl_addressIsToLong);
					logger.error(
							"read register value is failed, address must small than 80000000",
							e);
				}
				return Status.OK_STATUS;
			}
		};
		job.setUser(false);
		job.schedule();
	}

}
