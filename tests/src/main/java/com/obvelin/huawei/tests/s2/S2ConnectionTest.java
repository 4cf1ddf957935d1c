package com.obvelin.huawei.tests.s2;

import static com.obvelin.huawei.tests.TestSupport.get;
import static com.obvelin.huawei.tests.TestSupport.until;
import static com.obvelin.huawei.tests.s2.S2Fixture.command;
import static com.obvelin.huawei.tests.s2.S2Fixture.edit;
import static com.obvelin.huawei.tests.s2.S2Fixture.load;
import static com.obvelin.huawei.tests.s2.S2Fixture.register;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.concurrent.Callable;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;
import org.obvelin.s2.cmm.COMM;
import org.obvelin.s2.cmm.I2CDLL;
import org.obvelin.s2.cmm.I2CUsbDLL;
import org.obvelin.s2.ide.Messages;
import org.obvelin.s2.ide.Preferences;
import org.obvelin.s2.model.BitRegister;
import org.obvelin.s2.ui.controls.MainTabItemControl;
import org.obvelin.s2.ui.dialog.IPAddressEditor;
import org.obvelin.s2.ui.dialog.UsbDialog;

import com.obvelin.huawei.tests.UIThread;

/**
 * The connection settings, each through its command and dialog: DUT network (127.0.0.1, I2C port, device address,
 * speed) and I2C speed, stored and used for register access; USB setting (speed, device address), then register
 * values edited and updated through the USB adapter, and a failed read through it giving no value.
 */
public class S2ConnectionTest {

	@Test
	public void dutNetworkAndI2cSpeedAreStoredAndUsed() throws Exception {
		// DUT Network: 127.0.0.1, I2C port 5, device 71, 200K set in its dialog
		command("org.obvelin.s2.ide.command.dutnetwork", Messages.DUTNetworkSetDialog, dialog -> {
			((IPAddressEditor) get(dialog, "editor")).setAddress("127.0.0.1");
			((Text) get(dialog, "i2CPortText")).setText("5");
			((Text) get(dialog, "devAddressText")).setText("71");
			Combo speed = get(dialog, "i2CSpeedCombo");
			speed.select(speed.indexOf("200K"));
		});
		// "71" typed into the address field is taken as hexadecimal: 0x71 = 113.
		assertEquals("127.0.0.1 5 113 200", Preferences.getValue(Preferences.IP) + " " + Preferences.getI2cPort() + " "
				+ Preferences.getDevAddress() + " " + Preferences.getI2cSpeed());
		I2CDLL dll = I2CDLL.INSTANCE;
		assertTrue(dll.isOpen());
		assertEquals("127.0.0.1 5 113 200",
				dll.getIp() + " " + dll.getI2cport() + " " + dll.getDevAddress() + " " + dll.getI2cSpeed());
		// A write and read-back at register 0x10 through the stored port and address shows the
		// connection is in use.
		assertTrue(dll.writeReg(true, dll.getI2cport(), dll.getDevAddress(), 0x10, 1, 0x44, 1));
		assertEquals(0x44, dll.readReg(true, dll.getI2cport(), dll.getDevAddress(), 0x10, 1, 1));

		// I2C Speed: 400K chosen in its dialog, set on the stored port
		command("org.obvelin.s2.ide.command.i2cSpeed", Messages.I2CSpeedSetDialog, dialog -> {
			Combo speed = get(dialog, "i2CSpeedCombo");
			speed.select(speed.indexOf("400K"));
			// select() alone sends no Selection event, so one is sent for the dialog's listener.
			speed.notifyListeners(SWT.Selection, new Event());
		});
		assertEquals(400, Preferences.getI2cSpeed());
		assertEquals(400, dll.getI2cSpeed());
		// The I2C speed command keeps port 5, stored by the network step.
		assertEquals(5, dll.getI2cport());
	}

	@Test
	public void usbSettingOpensAdapterAndTableGoesThroughIt() throws Exception {
		// the dialog without a loaded config shows the adapter's unset address (-1: ffffffff); OK takes it
		assertEquals(-1, usbDialog(-1).getDevAddress());
		final MainTabItemControl control = load(0x72);
		try {
			// USB Setting: 400 kHz (index 2) and device 73 set in its dialog
			command("org.obvelin.s2.ide.command.usbcommand", "USB Setting Dialog", dialog -> {
				((Combo) get(dialog, "speedCombo")).select(2);
				((Text) get(dialog, "devAddressText")).setText("73");
			});
			// "73" is hexadecimal here too: device address 0x73.
			assertEquals(0x73, control.getDataModel().getDevAddress());
			assertEquals(2, I2CUsbDLL.INSTANCE.getUsbSpeed());
			// Choosing USB closes the network DLL and opens the USB adapter; COMM then routes
			// register access over USB.
			assertTrue(COMM.INSTANCE.isUsb() && !I2CDLL.INSTANCE.isOpen() && I2CUsbDLL.INSTANCE.isOpen());

			// 0x5A in register 00 splits into GAIN (bits 7..4) = 5 and MODE (bits 3..0) = 0xA =
			// 10, as checked below.
			assertTrue(COMM.INSTANCE.writeUsbI2C(0x73, 0x00, 1, 0x5A));
			BitRegister freq = register(control, "FREQ");
			freq.setValue("0");
			edit(control, freq, "66");
			// FREQ is register 01; the table edit must reach the chip through the adapter.
			assertEquals(66, COMM.INSTANCE.readRegister(0x73, 0x01, 1, 1));

			final BitRegister mode = register(control, "MODE");
			S2Fixture.call(control, "handleUpdateAllRegisterItemByUsb");
			until("registers read over USB", new Callable<Boolean>() {
				public Boolean call() throws Exception {
					return "10".equals(mode.getValue());
				}
			}, 10000);
			assertEquals("5", register(control, "GAIN").getValue());
		} finally {
			// Back to the network for later tests, whatever the outcome here.
			COMM.INSTANCE.setUsb(false);
			COMM.INSTANCE.closeUsbDevice();
		}
	}

	@Test
	public void failedUsbReadGivesNoValue() throws Exception {
		// Written and read back first, so the -1 below comes from the failed read, not from an
		// unwritten register.
		assertTrue(COMM.INSTANCE.writeUsbI2C(0x73, 0x02, 1, 0x5A));
		assertEquals(0x5A, COMM.INSTANCE.readRegister(0x73, 0x02, 1, 1));
		// the adapter's read fails: the chip stand-in cannot open its register file, a folder now
		File chip = new File(System.getenv("HITOOL_CHIP_FILE"));
		File saved = new File(chip.getPath() + ".saved");
		// Both steps must succeed, or the read below would not fail for this reason.
		assertTrue(chip.renameTo(saved) && chip.mkdir());
		try {
			assertEquals(-1, COMM.INSTANCE.readRegister(0x73, 0x02, 1, 1));
		} finally {
			// The folder goes and the file returns under its name for later tests.
			chip.delete();
			saved.renameTo(chip);
		}
	}

	/** The USB dialog as USBActionHandler makes it, created (not opened), OK pressed. */
	private static UsbDialog usbDialog(final int devAddress) throws Exception {
		return UIThread.call(new Callable<UsbDialog>() {
			public UsbDialog call() throws Exception {
				// create() builds the widgets okPressed reads, without showing the dialog.
				UsbDialog dialog = new UsbDialog(Display.getDefault().getActiveShell(), 1, devAddress);
				dialog.create();
				S2Fixture.call(dialog, "okPressed");
				return dialog;
			}
		});
	}
}
