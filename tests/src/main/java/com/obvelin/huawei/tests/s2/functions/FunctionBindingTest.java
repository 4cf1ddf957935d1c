/*
 * Changes function bindings on a loaded config the way the set dialogs' OK and Uninstall buttons
 * do, with auto update already running. Each step first updates the settings object in the model,
 * then calls updateFunctionBinding, updateNoFunctionBiding or an uninstall method on the control.
 * Effects are checked in the schedule's function-to-parameter map, in the bound widgets (disposed,
 * cleared or showing new values) and in the model's settings lists. Values the functions read are
 * written through the register table beforehand.
 */
package com.obvelin.huawei.tests.s2.functions;

import static com.obvelin.huawei.tests.TestSupport.until;
import static com.obvelin.huawei.tests.s2.functions.S2Functions.AUTO_UPDATE;
import static com.obvelin.huawei.tests.s2.functions.S2Functions.answerParameters;
import static com.obvelin.huawei.tests.s2.functions.S2Functions.bound;
import static com.obvelin.huawei.tests.s2.functions.S2Functions.button;
import static com.obvelin.huawei.tests.s2.functions.S2Functions.chip;
import static com.obvelin.huawei.tests.s2.functions.S2Functions.click;
import static com.obvelin.huawei.tests.s2.functions.S2Functions.command;
import static com.obvelin.huawei.tests.s2.functions.S2Functions.monitor;
import static com.obvelin.huawei.tests.s2.functions.S2Functions.waitForLog;
import static com.obvelin.huawei.tests.s2.functions.S2Functions.writeThroughTable;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Label;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.obvelin.s2.cmm.I2CDLL;
import org.obvelin.s2.ide.ImageFactory;
import org.obvelin.s2.model.ButtonSetting;
import org.obvelin.s2.model.DataModel;
import org.obvelin.s2.model.I2CSettings;
import org.obvelin.s2.model.IndicatorSettings;
import org.obvelin.s2.model.MonitorSettings;
import org.obvelin.s2.model.TraceSettings;
import org.obvelin.s2.ui.controls.MainTabItemControl;

import com.obvelin.huawei.tests.UIThread;

/**
 * Binding and unbinding functions as the set dialogs do it (their OK and Uninstall call
 * MainTabItemControl.updateFunctionBinding, updateNoFunctionBiding and uninstall*), with auto update on.
 */
public class FunctionBindingTest {

	private MainTabItemControl control;

	@AfterEach
	public void close() throws Exception {
		S2Functions.close(control);
	}

	/** the trace moves to conv#scaled and the lamp is uninstalled: the schedule follows, then the trace goes too */
	@Test
	public void traceAndIndicatorBindingsMoveTheSchedule() throws Exception {
		control = S2Functions.load(null);
		final DataModel model = control.getDataModel();
		// The calls below move this trace away from regs#level and remove this indicator, whose
		// lamp is bound to regs#lamp.
		final TraceSettings trace = model.getTraceSettings().get(0);
		final IndicatorSettings indicator = model.getIndicatorSettings().get(0);
		final Label traceLabel = bound(control, "regs#level");
		final Label lamp = bound(control, "regs#lamp");
		UIThread.call(() -> {
			writeThroughTable(control, "SCALE", "E");
			command(AUTO_UPDATE);
			trace.setFunctionName("conv#scaled"); // TraceSetDialog's OK
			// The arguments are the old name, the new name, the settings object and true. The
			// schedule is expected to swap regs#level for conv#scaled.
			control.updateFunctionBinding("regs#level", "conv#scaled", trace, true);
			// After refreshUI, the label found for regs#level stays in place and is expected to
			// show conv#scaled's result.
			control.refreshUI(trace);
			control.uninstallIndicator(indicator); // IndicatorSetDialog's Uninstall
			return null;
		});
		// Checked without waiting, so the schedule must already reflect the calls made on the UI
		// thread above.
		Map<String, String> scheduled = control.getScheduledExecutorManager().getScheduleFunctionParamMap();
		assertTrue(scheduled.containsKey("conv#scaled"));
		assertFalse(scheduled.containsKey("regs#level"));
		assertFalse(scheduled.containsKey("regs#lamp"));
		assertTrue(lamp.isDisposed());
		assertTrue(model.getIndicatorSettings().isEmpty());
		// With SCALE set to 0xE (14), conv#scaled is expected to give 42.
		until("trace 42", () -> "42".equals(traceLabel.getText()), 5000);

		UIThread.call(() -> {
			control.uninstallTrace(trace); // TraceSetDialog's Uninstall
			return null;
		});
		assertFalse(scheduled.containsKey("conv#scaled"));
		assertTrue(traceLabel.isDisposed());
		assertTrue(model.getTraceSettings().isEmpty());
	}

	/** Read becomes Store (write_reg with two parameters): a click writes the chip; Uninstall removes the button */
	@Test
	public void buttonBoundToAnotherFunctionRunsItAndUninstallRemovesIt() throws Exception {
		control = S2Functions.load(null);
		final ButtonSetting read = control.getDataModel().getButtonSettings().get(0);
		// Puts register 0x21 of the test device in a known state through the I2C library, so
		// reading 0x5A afterwards shows that the Store click wrote it.
		I2CDLL.INSTANCE.writeReg(true, S2Functions.PORT, S2Functions.DEV, 0x21, 1, 0, 1);
		UIThread.call(() -> {
			read.setCaption("Store"); // ButtonEventSetDialog's OK
			read.setFunctionName("regs#write_reg");
			// Two parameters match the register,value pair that write_reg takes.
			read.setParamNum(2);
			read.setParams("0x21,0x5A");
			read.setShowReturnValue(false);
			control.updateFunctionBinding("regs#read_reg", "regs#write_reg", read, false);
			control.refreshUI(read);
			// The dialog's answer matches the stored params, 0x21 and 0x5A.
			answerParameters("0x21,0x5A");
			click(button(control, "Store"));
			return null;
		});
		assertEquals(0x5A, chip(0x21));
		waitForLog(control, "Button push: Store OK");
		UIThread.call(() -> {
			// Looked up before uninstalling, since afterwards no button has that caption to find.
			Button store = button(control, "Store");
			control.uninstallButton(read); // ButtonEventSetDialog's Uninstall
			assertTrue(store.isDisposed());
			return null;
		});
		assertFalse(control.getDataModel().getButtonSettings().contains(read));
	}

	/** FunctionSetDialog: Lock Time bound to level, C/N and the I2C communication check unbound, then the check again */
	@Test
	public void monitorItemAndI2cCheckBindAndUnbind() throws Exception {
		control = S2Functions.load(null);
		final MonitorSettings monitors = control.getDataModel().getMonitorSettings();
		final I2CSettings i2c = control.getDataModel().getI2cSettings();
		final Label lockTime = (Label) monitor(control, "Lock Time");
		final Label cn = (Label) monitor(control, "C/N");
		final Label communication = bound(control, "regs#check_i2c");
		UIThread.call(() -> {
			writeThroughTable(control, "LEVEL", "2A");
			writeThroughTable(control, "CN", "7D");
			command(AUTO_UPDATE);
			return null;
		});
		until("online, C/N 12.5",
				() -> communication.getImage() == ImageFactory.getImage(ImageFactory.ONLINE) && "12.5".equals(cn.getText()), 5000);
		UIThread.call(() -> {
			// MONITOR_ITEM_KEY names the monitor item the next update applies to, so the mapping
			// and the key are both set before each call.
			monitors.getMappings().put("Lock Time", "regs#level"); // OK on Lock Time
			monitors.getMappings().put(MainTabItemControl.MONITOR_ITEM_KEY, "Lock Time");
			// The old name is empty because Lock Time had no function before.
			control.updateFunctionBinding("", "regs#level", monitors, true);
			monitors.getMappings().put("C/N", ""); // Uninstall on C/N
			monitors.getMappings().put(MainTabItemControl.MONITOR_ITEM_KEY, "C/N");
			// Unbinding passes the old function and an empty new one, and C/N is expected to clear
			// at once.
			control.updateNoFunctionBiding("regs#get_cn", "", monitors, true);
			// The setting is cleared first, then the control drops regs#check_i2c and is expected
			// to show the offline image.
			i2c.setCommunicationFunction(""); // Uninstall on the I2C communication check
			control.updateNoFunctionBiding("regs#check_i2c", "", i2c, true);
			assertEquals("", cn.getText());
			assertSame(ImageFactory.getImage(ImageFactory.OFFLINE), communication.getImage());
			return null;
		});
		Map<String, String> scheduled = control.getScheduledExecutorManager().getScheduleFunctionParamMap();
		assertFalse(scheduled.containsKey("regs#get_cn"));
		assertFalse(scheduled.containsKey("regs#check_i2c"));
		// Lock Time now shows regs#level's output: 0x2A = 42.
		until("Lock Time 42", () -> "42".equals(lockTime.getText()), 5000);
		// C/N is read again on the UI thread after the wait, to confirm that no scheduled run
		// refilled it.
		assertEquals("", UIThread.call(() -> cn.getText()));

		UIThread.call(() -> {
			i2c.setCommunicationFunction("regs#check_i2c"); // OK on the I2C communication check
			// Rebinding with an empty old name schedules regs#check_i2c again, so the lamp is
			// expected to go back online.
			control.updateFunctionBinding("", "regs#check_i2c", i2c, true);
			return null;
		});
		until("online", () -> communication.getImage() == ImageFactory.getImage(ImageFactory.ONLINE), 5000);
	}
}
