/*
 * Entry point for reaching a device over I2C through two native back ends: a socket-based one
 * (I2CDLL) and a USB one (I2CUsbDLL), each a singleton. The open and close methods check the back
 * end's open flag before calling native code and store the outcome in it, so repeated opens do
 * nothing. setupNetwork saves the settings, then initializes the socket, opens I2C, sets the
 * device address and sets the speed. It stops with a warning at the first failure and always
 * deinitializes the socket at the end. USB reads and writes convert between ints and byte arrays
 * with DataHelper and always use device index 0.
 */
package org.obvelin.s2.cmm;

import org.apache.log4j.Logger;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.obvelin.s2.ide.Messages;
import org.obvelin.s2.ide.Preferences;
import org.obvelin.s2.model.DataModel;
import org.obvelin.s2.util.DataHelper;
import org.xvolks.jnative.exceptions.NativeException;

public class COMM {

	static Logger logger = Logger.getLogger(COMM.class);
	
	/**
	 * Shared instance; the private constructor prevents any other instance.
	 */
	public static COMM INSTANCE = new COMM();
	
	/**
	 * Only stored and returned here.
	 */
	boolean usb = false;

	private COMM() {
	}

	public boolean isUsb() {
		return usb;
	}

	public void setUsb(boolean usb) {
		this.usb = usb;
	}

	/**
	 * The preferences are saved first, so they persist even if a later step fails. The finally
	 * block runs deinitSock on every path, including the early returns and caught exceptions, so
	 * the socket is not left initialized after this call.
	 */
	public void setupNetwork(String ip, int i2cPort, int devAddress, int i2cSpeed, DataModel currentDataModel) {
		try {
			Preferences.setIP(ip);
			Preferences.setI2cPort(i2cPort);
			Preferences.setDevAddress(devAddress);
			Preferences.setI2cSpeed(i2cSpeed);
			logger.info("Setting DUT network");
			
			boolean success = I2CDLL.INSTANCE.initSock(ip);
			if(!success) {
				MessageDialog.openWarning(Display.getDefault().getActiveShell(), 
					Messages.Warning, Messages.MainTabItemControl_faildInitSocket);
				return;
			}
			
			success = openI2C();
			if(!success) {
				MessageDialog.openWarning(Display.getDefault().getActiveShell(), 
						Messages.Warning, Messages.MainTabItemControl_faildOpenI2c);
				return;
			}
			
			// The address goes both to the native layer and, when given, to the model, so the two
			// agree.
			I2CDLL.INSTANCE.setDevAddress(devAddress);
			if(currentDataModel != null) {
				currentDataModel.setDevAddress(devAddress);
			}
			
			success = I2CDLL.INSTANCE.setI2cSpeed(i2cPort, i2cSpeed);
			if(!success) {
				MessageDialog.openWarning(Display.getDefault().getActiveShell(), Messages.Warning, 
						Messages.I2CSpeedHandler_faliedSetI2cSpeed);
				return;
			}

		} catch (NativeException e) {
			MessageDialog.openError(Display.getDefault().getActiveShell(), 
					Messages.I2CSpeedHandler_error, Messages.I2CSpeedHandler_faildCallDll + e.getMessage());
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
			MessageDialog.openError(Display.getDefault().getActiveShell(), 
					Messages.I2CSpeedHandler_error, Messages.I2CSpeedHandler_faildCallDll + e.getMessage());
		} finally {
			 try {
				boolean success = I2CDLL.INSTANCE.deinitSock();
				if(!success) {
					MessageDialog.openWarning(Display.getDefault().getActiveShell(), 
						Messages.Warning, Messages.MainTabItemControl_faildDeinitSocket);
				}
			} catch (NativeException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * If the device is already open, returns true with no native call. Otherwise the open result
	 * becomes the flag, so a failed open leaves the flag false and the next call tries again.
	 */
	public boolean openUsbDevice() throws NativeException, IllegalAccessException {
		if (I2CUsbDLL.INSTANCE.isOpen()) {
			return true;
		}
		boolean isOpen = false;
		isOpen = I2CUsbDLL.INSTANCE.USBIO_OpenDevice(0);
		// If the device has been opened, just ignore new open request. 
		I2CUsbDLL.INSTANCE.setOpen(isOpen);
		return isOpen;
	}

	public void closeUsbDevice() throws NativeException, IllegalAccessException {
		if (I2CUsbDLL.INSTANCE.isOpen()) {
			I2CUsbDLL.INSTANCE.USBIO_CloseDevice(0);
			I2CUsbDLL.INSTANCE.setOpen(false);
		}
	}
	
	/**
	 * Exceptions are logged and then rethrown, so callers still see each failure.
	 */
	public boolean writeUsbI2C(int devAddress,int address, int registerBytes, int value) throws NativeException, IllegalAccessException {
	    try {
	        // The value is split into registerBytes bytes for the native stream write.
	        byte[] writeBytes = DataHelper.toBytes(value, registerBytes);
	        return I2CUsbDLL.INSTANCE.USBIO_StreamWriteI2C(0, devAddress, address, writeBytes);
		} catch (NativeException e) {
			logger.warn("Write Register: error",e);
			throw e;
		} catch (IllegalAccessException e) {
			logger.warn("Write Register: error",e);
			throw e;
		}
	}
	
	/**
	 * The read buffer is registerBytes long, and its bytes are combined into an int; -1 is
	 * returned when the native read reports failure.
	 */
	public int readRegister(int devAddress, int registerAddress,
			int addressBytes, int registerBytes) throws NativeException,
			IllegalAccessException {
		byte[] readBytes = new byte[registerBytes];
		if (!I2CUsbDLL.INSTANCE.USBIO_StreamReadI2C(0, devAddress, registerAddress, readBytes)) {
			return -1;
		}
		return DataHelper.toInt(readBytes);
	}
	
	public boolean setUsbSpeed(int index) throws NativeException, IllegalAccessException {
			// An index outside SPEED_VALUES throws ArrayIndexOutOfBoundsException before any
			// native call. The stored speed changes only when the device accepts the new value.
			int speedValue = I2CUsbDLL.SPEED_VALUES[index];
			boolean success = I2CUsbDLL.INSTANCE.USBIO_SetStream(0, speedValue);
			if(success) {
				I2CUsbDLL.INSTANCE.setUsbSpeed(speedValue);
			}
			return success;
	}

	public void setUsbDevAddress(int devAddress) {
		I2CUsbDLL.INSTANCE.setDevAddress(devAddress);
	}
	
	public boolean openI2C() throws NativeException, IllegalAccessException {
		if(I2CDLL.INSTANCE.isOpen()) {
			return true;
		}
		
		boolean isOpen = false;
		isOpen = I2CDLL.INSTANCE.openI2c();
		//If have opened I2C device, just ignore new open request. 
		I2CDLL.INSTANCE.setOpen(isOpen);
		return isOpen;
	}
	
	/**
	 * Returns true when the bus is already closed. Afterward the open flag is set to the opposite
	 * of the close result, so a failed close leaves the bus marked open.
	 */
	public boolean closeI2c() throws Exception {
		
		if(!I2CDLL.INSTANCE.isOpen()) {
			return true;
		}
		
		boolean isClose = false;
		isClose         = I2CDLL.INSTANCE.closeI2C();
		I2CDLL.INSTANCE.setOpen(!isClose);
		return isClose;
	}
}
