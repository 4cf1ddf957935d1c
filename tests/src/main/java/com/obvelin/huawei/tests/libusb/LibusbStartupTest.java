/*
 * Checks the libusb plug-in inside a running platform: the extension registry names its Startup
 * class under org.eclipse.ui.startup, its bundle is ACTIVE with a default Activator that holds a
 * device manager and a log manager, and earlyStartup returns without throwing.
 */
package com.obvelin.huawei.tests.libusb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.junit.jupiter.api.Test;
import org.obvelin.connector.api.libusb.Activator;
import org.obvelin.connector.api.libusb.Startup;
import org.osgi.framework.Bundle;

/**
 * The libusb plug-in declares its Startup, is active with both platform services, and USB.init() runs here.
 */
public class LibusbStartupTest {

	@Test
	public void startupIsDeclaredAndActivatorHoldsBothServices() {
		boolean declared = false;
		for (IConfigurationElement element : Platform.getExtensionRegistry().getConfigurationElementsFor("org.eclipse.ui.startup")) {
			// The |= keeps the result true once any element names Startup, whatever position it
			// has among the elements.
			declared |= Startup.class.getName().equals(element.getAttribute("class"));
		}
		assertTrue(declared, "org.eclipse.ui.startup does not name " + Startup.class.getName());

		assertNotNull(Activator.getDefault());
		assertEquals(Bundle.ACTIVE, Platform.getBundle("org.obvelin.connector.api.libusb").getState());
		assertNotNull(Activator.getDefault().getDeviceManager());
		assertNotNull(Activator.getDefault().getLogManager());
	}

	@Test
	public void usbInitRuns() {
		// There is no assertion: the test passes when earlyStartup completes without an exception.
		new Startup().earlyStartup();
	}
}
