/*
 * Opens the DUT network dialog prefilled from preferences and, on OK, moves communication to the
 * network: it clears the USB flag if set, closes any USB device, restarts the service when a data
 * model is current, then sets up the network with the dialog's IP, port, device address and I2C
 * speed. Cancelling only resets the command toggle.
 */
package org.obvelin.s2.ui.handles;

import org.apache.log4j.Logger;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Display;
import org.obvelin.s2.cmm.COMM;
import org.obvelin.s2.cmm.I2CUsbDLL;
import org.obvelin.s2.ide.Preferences;
import org.obvelin.s2.model.DataModel;
import org.obvelin.s2.runtime.commands.DefineCommands;
import org.obvelin.s2.ui.dialog.DUTNetworkSetDialog;
import org.xvolks.jnative.exceptions.NativeException;

/**
 * Open the dialog to set up DUT network,IP address and port etc.<br>
 * If any USB device is open, it will be closed. <br>
 * 
 */
public class DUTNetworkActionHandler extends S2AbstractHandler {
	static Logger logger = Logger.getLogger(DUTNetworkActionHandler.class);
	
	public Object execute(ExecutionEvent event) throws ExecutionException {
		
		DataModel current = getCurrentDataModel();
		// The device address comes from preferences when no data model is current, otherwise from
		// that model.
		int dev = -1;
		if(current == null){
			dev = Preferences.getDevAddress();
		}else{
			dev = current.getDevAddress();
		}
		
		// The USB flag is read before the dialog opens, so the toggle is chosen from the mode in
		// effect beforehand.
		boolean isUsb = COMM.INSTANCE.isUsb();
		
		DUTNetworkSetDialog dialog = new DUTNetworkSetDialog(Display.getDefault().getActiveShell(), 
				Preferences.getValue(Preferences.IP), 
				Preferences.getI2cPort(), 
				dev,
				Preferences.getI2cSpeed());

		int result = dialog.open();
		
		if(result == Window.CANCEL){
			updateToogleState(event.getCommand(), DefineCommands.NETWORK_SETTING);
			return null;
		}
		
		// switch from usb to network
		if(isUsb){
			COMM.INSTANCE.setUsb(false);
			updateToogleState(event.getCommand(), DefineCommands.USB_SETTING);
		}else{
			updateToogleState(event.getCommand(), DefineCommands.NETWORK_SETTING);
		}
		
		// Close errors are only logged, so the switch to the network goes on.
		try {
			COMM.INSTANCE.closeUsbDevice();
		} catch (NativeException e) {
			e.printStackTrace();
			logger.warn("close usb device error",e);
		} catch (IllegalAccessException e) {
			e.printStackTrace();
			logger.warn("close usb device error",e);
		}
		logger.info("USB Status:" + (I2CUsbDLL.INSTANCE.isOpen() ? "Open" : "Close" ));
		
		if(current != null){
			RestartService(event);
		}
		
		System.out.println("ip:" + dialog.getIp() + "\n port:" + dialog.getPort() + 
				"\n devAddress:" + dialog.getDevAddress() + "\n speed:" + dialog.getI2cSpeed());
		COMM.INSTANCE.setupNetwork(dialog.getIp(), dialog.getPort(), dialog.getDevAddress(), dialog.getI2cSpeed(),current);
		
		return null;
	}

}
