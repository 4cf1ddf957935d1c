/*
 * Tests UsbConfigurationManager against a real file under the platform install location.
 * saveShippedFile and restoreShippedFile bracket every test: the file's bytes, or the fact that it
 * is absent, are captured first and then written back, or the file deleted, afterwards. Each test
 * writes "device=vendor:product" lines and queries the manager, which picks the line for the
 * device name that the Activator's device manager reports.
 */
package com.obvelin.huawei.tests.libusb;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.eclipse.core.runtime.Platform;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.obvelin.connector.api.libusb.Activator;
import org.obvelin.connector.api.libusb.UsbConfigurationManager;

/**
 * UsbConfigurationManager reads <code>Resources/usb-config.txt</code> of the install folder for the current device
 * (the tests run with <code>-Dhitool.device=DemoChip</code>). Each test writes its own file there; the shipped one is
 * put back afterwards.
 */
public class UsbConfigurationManagerTest {

	private File configFile;
	private byte[] shipped;

	@BeforeEach
	public void saveShippedFile() throws IOException {
		// getFile() returns the install URL's path part, which is used here as a local folder.
		File install = new File(Platform.getInstallLocation().getURL().getFile());
		configFile = new File(install, "Resources" + File.separator + "usb-config.txt");
		// A null value records that no file existed, so the restore deletes the test's file
		// instead of writing one.
		shipped = configFile.exists() ? Files.readAllBytes(configFile.toPath()) : null;
	}

	@AfterEach
	public void restoreShippedFile() throws IOException {
		if (shipped != null) {
			Files.write(configFile.toPath(), shipped);
		} else {
			Files.deleteIfExists(configFile.toPath());
		}
	}

	@Test
	public void twoDevicesGiveTheIdsOfTheCurrentOne() throws IOException {
		String device = currentDevice();
		// The current device's line comes second, so the lookup must match by name and not take
		// the first line.
		write("OtherChip=0x1111:0x2222\n" + device + "=0x0BDA:0x8153\n");
		Short[] ids = UsbConfigurationManager.getUsbConfigForCurrentChip(false);
		// 0x8153 is above Short.MAX_VALUE, so the (short) cast gives -32429; the manager's values
		// have to wrap the same way to compare equal.
		assertArrayEquals(new Short[] { (short) 0x0BDA, (short) 0x8153 }, ids);
		assertEquals(Short.valueOf((short) 0x0BDA), UsbConfigurationManager.getVendorIDForCurrentChip(false));
		assertEquals(Short.valueOf((short) 0x8153), UsbConfigurationManager.getProductIDForCurrentChip(false));
	}

	@Test
	public void deviceWithoutEntryGivesDefaultsOnlyWhenAsked() throws IOException {
		currentDevice();
		write("OtherChip=0x1111:0x2222\nThirdChip=0x3333:0x4444\n");
		System.out.println("UsbConfigurationManagerTest: a device without an entry; UsbConfigurationManager catches and prints"
				+ " its own NullPointerException for it (twice below)");
		// With no entry, the call returns null when defaults are not asked for, and returns the
		// fixed pair 0x12D1:0xD001 when they are.
		assertNull(UsbConfigurationManager.getUsbConfigForCurrentChip(false));
		assertArrayEquals(new Short[] { (short) 0x12D1, (short) 0xD001 },
				UsbConfigurationManager.getUsbConfigForCurrentChip(true));
	}

	private static String currentDevice() {
		String device = Activator.getDefault().getDeviceManager().getCurrentDevice();
		assertNotNull(device, "no current device: -Dhitool.device is not set");
		return device;
	}

	private void write(String text) throws IOException {
		configFile.getParentFile().mkdirs();
		// ISO_8859_1 writes one byte per character, so the ASCII lines reach the file unchanged.
		Files.write(configFile.toPath(), text.getBytes(StandardCharsets.ISO_8859_1));
	}
}
