/*
 * Switches the connection to USB and applies the speed and device address picked in a dialog. The
 * dialog is seeded with the current speed index and the model's device address, or the USB
 * library's address when no model is open. After confirmation the handler flips toggle states,
 * closes the I2C link, restarts auto-update through the base class if a model exists, and reopens
 * the USB device. It then sets the speed and finally the address. A failed open or speed change
 * shows a warning and returns before the address is applied.
 */
package org.obvelin.s2.ui.handles;

import org.apache.log4j.Logger;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Display;
import org.obvelin.s2.cmm.COMM;
import org.obvelin.s2.cmm.I2CDLL;
import org.obvelin.s2.cmm.I2CUsbDLL;
import org.obvelin.s2.model.DataModel;
import org.obvelin.s2.runtime.commands.DefineCommands;
import org.obvelin.s2.ui.dialog.UsbDialog;
import org.obvelin.s2.util.HiChannelHelper;
import org.xvolks.jnative.exceptions.NativeException;

public class USBActionHandler extends S2AbstractHandler {
	static Logger logger = Logger.getLogger(USBActionHandler.class);

	public Object execute(ExecutionEvent event) throws ExecutionException {
		DataModel currentDataModel = this.getCurrentDataModel();

		int dev = -1;
		// Without a model, the address shown comes from the USB library instead.
		if (currentDataModel == null) {
			dev = I2CUsbDLL.INSTANCE.getDevAddress();
		} else {
			dev = currentDataModel.getDevAddress();
		}
		boolean usb = COMM.INSTANCE.isUsb();
		UsbDialog dialog = new UsbDialog(Display.getDefault().getActiveShell(),
				I2CUsbDLL.INSTANCE
						.getSpeedIndex(I2CUsbDLL.INSTANCE.getUsbSpeed()), dev);

		// canceled
		if (Window.CANCEL == dialog.open()) {
			// Cancelling still toggles this command's state together with the USB setting
			// command's, but leaves the connection untouched.
			updateToogleState(event.getCommand(),
					DefineCommands.USB_SETTING);
			return null;
		}
		if (!usb) {
			// change connection mode from dut network to usb dev
			COMM.INSTANCE.setUsb(true);
			this.updateToogleState(event.getCommand(),
					DefineCommands.NETWORK_SETTING);
		} else {
			this.updateToogleState(event.getCommand(),
					DefineCommands.USB_SETTING);
		}

		boolean isClose = false;
		try {
			// A close that fails or throws is only logged; the handler still goes on to reopen the
			// USB device.
			isClose = COMM.INSTANCE.closeI2c();
		} catch (Exception e2) {
			e2.printStackTrace();
		}
		logger.info("I2C Status:" + (I2CDLL.INSTANCE.isOpen() ? "Open" : "Close"));
		if (currentDataModel != null) {
			this.RestartService(event);
		}

		boolean isOpen = false;
		try {
			isOpen = COMM.INSTANCE.openUsbDevice();
		} catch (NativeException e1) {
			e1.printStackTrace();
		} catch (IllegalAccessException e1) {
			e1.printStackTrace();
		}
		if (!isOpen) {
			HiChannelHelper.displayWarningMessageDialog("Failed to open usb device");
			return null;
		}
		boolean success = false;
		// The same dialog index picks the printed speed label and is passed to setUsbSpeed.
		int index = dialog.getValueIndex();
		System.out.println(I2CUsbDLL.SPEED_STRINGS[index]);
		try {
			success = COMM.INSTANCE.setUsbSpeed(index);
		} catch (NativeException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		if (!success) {
			HiChannelHelper.displayWarningMessageDialog("Failed to set usb speed");
			return null;
		}
		System.out.println("USB dev address:" + dialog.getDevAddress());
		COMM.INSTANCE.setUsbDevAddress(dialog.getDevAddress());

		// The model's address is updated only after COMM accepted the speed and address.
		if (currentDataModel != null) {
			currentDataModel.setDevAddress(dialog.getDevAddress());
		}

		return null;
	}
}
