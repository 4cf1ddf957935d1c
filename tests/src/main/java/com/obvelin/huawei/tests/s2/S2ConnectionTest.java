package com.obvelin.huawei.tests.s2;

import static com.obvelin.huawei.tests.s2.S2Fixture.edit;
import static com.obvelin.huawei.tests.s2.S2Fixture.load;
import static com.obvelin.huawei.tests.s2.S2Fixture.register;
import static com.obvelin.huawei.tests.s2.S2Fixture.until;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.Callable;

import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;
import org.obvelin.s2.cmm.COMM;
import org.obvelin.s2.cmm.I2CDLL;
import org.obvelin.s2.cmm.I2CUsbDLL;
import org.obvelin.s2.ide.Preferences;
import org.obvelin.s2.model.BitRegister;
import org.obvelin.s2.ui.controls.MainTabItemControl;
import org.obvelin.s2.ui.dialog.UsbDialog;

import com.obvelin.huawei.tests.UIThread;

/**
 * The connection settings, each as its handler does it after its dialog: DUT network (127.0.0.1, I2C port, device
 * address, speed) and I2C speed, stored and used for register access; USB setting (speed, device address), then
 * register values edited and updated through the USB adapter.
 */
public class S2ConnectionTest {

	@Test
	public void dutNetworkAndI2cSpeedAreStoredAndUsed() throws Exception {
		UIThread.call(new Callable<Void>() {
			public Void call() throws Exception {
				COMM.INSTANCE.setUsb(false);
				COMM.INSTANCE.closeUsbDevice();
				COMM.INSTANCE.setupNetwork("127.0.0.1", 5, 0x71, 200, null);
				return null;
			}
		});
		assertEquals("127.0.0.1 5 113 200", Preferences.getValue(Preferences.IP) + " " + Preferences.getI2cPort() + " "
				+ Preferences.getDevAddress() + " " + Preferences.getI2cSpeed());
		I2CDLL dll = I2CDLL.INSTANCE;
		assertTrue(dll.isOpen());
		assertEquals("127.0.0.1 5 113 200",
				dll.getIp() + " " + dll.getI2cport() + " " + dll.getDevAddress() + " " + dll.getI2cSpeed());
		assertTrue(dll.writeReg(true, dll.getI2cport(), dll.getDevAddress(), 0x10, 1, 0x44, 1));
		assertEquals(0x44, dll.readReg(true, dll.getI2cport(), dll.getDevAddress(), 0x10, 1, 1));

		// I2C Speed, after its dialog (I2CSpeedHandler): 400 kHz on the stored port
		Preferences.setI2cSpeed(400);
		assertTrue(dll.initSock());
		assertTrue(dll.setI2cSpeed(Preferences.getI2cPort(), 400));
		assertTrue(dll.deinitSock());
		assertEquals(400, dll.getI2cSpeed());
		assertEquals(5, dll.getI2cport());
	}

	@Test
	public void usbSettingOpensAdapterAndTableGoesThroughIt() throws Exception {
		// the dialog without a loaded config shows the adapter's unset address (-1: ffffffff); OK takes it
		assertEquals(-1, usbDialog(-1, null).getDevAddress());
		final MainTabItemControl control = load(0x72);
		final UsbDialog dialog = usbDialog(0x72, "73");
		assertEquals(0x73, dialog.getDevAddress());
		try {
			UIThread.call(new Callable<Void>() {
				public Void call() throws Exception {
					// USB Setting, after its dialog (USBActionHandler): 400 kHz (index 2), device 0x73
					COMM.INSTANCE.setUsb(true);
					COMM.INSTANCE.closeI2c();
					assertTrue(COMM.INSTANCE.openUsbDevice());
					assertTrue(COMM.INSTANCE.setUsbSpeed(dialog.getValueIndex()));
					COMM.INSTANCE.setUsbDevAddress(dialog.getDevAddress());
					control.getDataModel().setDevAddress(dialog.getDevAddress());
					return null;
				}
			});
			assertEquals(2, I2CUsbDLL.INSTANCE.getUsbSpeed());
			assertTrue(!I2CDLL.INSTANCE.isOpen() && I2CUsbDLL.INSTANCE.isOpen());

			assertTrue(COMM.INSTANCE.writeUsbI2C(0x73, 0x00, 1, 0x5A));
			BitRegister freq = register(control, "FREQ");
			freq.setValue("0");
			edit(control, freq, "66");
			assertEquals(66, COMM.INSTANCE.readRegister(0x73, 0x01, 1, 1));

			final BitRegister mode = register(control, "MODE");
			S2Fixture.call(control, "handleUpdateAllRegisterItemByUsb");
			until("registers read over USB", new Callable<Boolean>() {
				public Boolean call() throws Exception {
					return "10".equals(mode.getValue());
				}
			});
			assertEquals("5", register(control, "GAIN").getValue());
		} finally {
			COMM.INSTANCE.setUsb(false);
			COMM.INSTANCE.closeUsbDevice();
		}
	}

	/** The USB dialog as USBActionHandler makes it, created (not opened), 400 kHz chosen, the address typed, OK. */
	private static UsbDialog usbDialog(final int devAddress, final String typed) throws Exception {
		return UIThread.call(new Callable<UsbDialog>() {
			public UsbDialog call() throws Exception {
				UsbDialog dialog = new UsbDialog(Display.getDefault().getActiveShell(), 1, devAddress);
				dialog.create();
				((Combo) S2Fixture.field(dialog, "speedCombo")).select(2);
				if (typed != null) {
					((Text) S2Fixture.field(dialog, "devAddressText")).setText(typed);
				}
				S2Fixture.call(dialog, "okPressed");
				return dialog;
			}
		});
	}
}
