/*
 * Calls USB.init when the Eclipse workbench runs its early-startup extensions.
 */
package org.obvelin.connector.api.libusb;

import ch.ntb.usb.USB;

import org.eclipse.ui.IStartup;

public class Startup implements IStartup {

	public Startup() {
		super();
	}

	public void earlyStartup(){
		USB.init();
	}	
}
