/*
 * Command handler that shows a dialog preloaded with the stored I2C speed and, if the user
 * confirms, saves the new speed and applies it through the native I2C library. It initialises the
 * socket, sets the speed on the configured port, then deinitialises the socket in a finally block.
 * Each failure is reported in a dialog, and later steps still run.
 */
package org.obvelin.s2.ui.handles;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Display;
import org.obvelin.s2.cmm.I2CDLL;
import org.obvelin.s2.ide.Messages;
import org.obvelin.s2.ide.Preferences;
import org.obvelin.s2.ui.dialog.I2CSpeedSetDialog;
import org.xvolks.jnative.exceptions.NativeException;

public class I2CSpeedHandler extends S2AbstractHandler {

	public Object execute(ExecutionEvent event) throws ExecutionException {
		
		int i2cSpeed = Preferences.getI2cSpeed();
		I2CSpeedSetDialog dialog = new I2CSpeedSetDialog(Display.getDefault().getActiveShell(), i2cSpeed);
		int open = dialog.open();
		boolean ok = true;
		if(open == Window.OK){

			int speed = dialog.getSpeed();
			
			try {
				// Save i2c speed.
				Preferences.setI2cSpeed(speed);
				
				ok = I2CDLL.INSTANCE.initSock();
				
				// A failed init only warns; the speed is still sent to the port.
				if(!ok){
					MessageDialog.openWarning(Display.getDefault().getActiveShell(), Messages.Warning, Messages.MainTabItemControl_faildInitSocket);
				}
				
				int i2cPort = Preferences.getI2cPort();
				ok = I2CDLL.INSTANCE.setI2cSpeed(i2cPort,speed);
				
				if(!ok){
					MessageDialog.openWarning(Display.getDefault().getActiveShell(), Messages.Warning, 
							Messages.I2CSpeedHandler_faliedSetI2cSpeed);
				}
			} catch (NativeException e) {
				// Native failures and reflective access failures get the same error dialog with
				// the exception message.
				MessageDialog.openError(Display.getDefault().getActiveShell(), 
						Messages.I2CSpeedHandler_error, Messages.I2CSpeedHandler_faildCallDll + e.getMessage());
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
				MessageDialog.openError(Display.getDefault().getActiveShell(), 
						Messages.I2CSpeedHandler_error, Messages.I2CSpeedHandler_faildCallDll + e.getMessage());
			} finally{
				
				// Deinit runs in finally, so the socket is released after success, a false result
				// or a caught exception.
				try {
					ok = I2CDLL.INSTANCE.deinitSock();
					if(!ok){
						MessageDialog.openWarning(Display.getDefault().getActiveShell(), Messages.Warning, Messages.MainTabItemControl_faildDeinitSocket);
					}
				} catch (NativeException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}

}
