/*
 * Loads the S2Functions config and writes the needed register values through the register table.
 * It then turns auto update on with the HiChannel command on the UI thread. It waits for the
 * scheduled functions' results to show in bound labels, in the DataFactory's monitor lists or in
 * the model's process list. The values are written before the command so the first scheduled run
 * already sees them. Each test keeps its control in a field so the AfterEach hook closes it
 * however the test ends.
 */
package com.obvelin.huawei.tests.s2.functions;

import static com.obvelin.huawei.tests.TestSupport.until;
import static com.obvelin.huawei.tests.s2.functions.S2Functions.AUTO_UPDATE;
import static com.obvelin.huawei.tests.s2.functions.S2Functions.STOP_AUTO_UPDATE;
import static com.obvelin.huawei.tests.s2.functions.S2Functions.bound;
import static com.obvelin.huawei.tests.s2.functions.S2Functions.command;
import static com.obvelin.huawei.tests.s2.functions.S2Functions.writeThroughTable;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.TimeUnit;

import org.eclipse.swt.widgets.Label;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.obvelin.s2.advance.DataFactory;
import org.obvelin.s2.advance.ViewData;
import org.obvelin.s2.ide.ImageFactory;
import org.obvelin.s2.model.DataModel;
import org.obvelin.s2.ui.controls.MainTabItemControl;

import com.obvelin.huawei.tests.UIThread;

/**
 * Auto update (the HiChannel Auto update / Stop auto update commands): the scheduled functions refresh the lamp,
 * the trace and the function-fed monitors at the config's timer period (300 ms).
 */
public class AutoUpdateTest {

	/**
	 * Set by each test's load and closed after every test by close().
	 */
	private MainTabItemControl control;

	@AfterEach
	public void close() throws Exception {
		S2Functions.close(control);
	}

	@Test
	public void lampAndTraceFollowTheirRegisters() throws Exception {
		control = S2Functions.load(null);
		final Label lamp = bound(control, "regs#lamp");
		final Label trace = bound(control, "regs#level");
		UIThread.call(() -> {
			writeThroughTable(control, "LAMP", "2");
			// 0x2A is 42, the text the trace label is expected to show; 0x2B later gives 43.
			writeThroughTable(control, "LEVEL", "2A");
			command(AUTO_UPDATE);
			return null;
		});
		assertEquals(300, control.getScheduledExecutorManager().getSchedulePeriod());
		until("lamp on, trace 42",
				() -> lamp.getImage() == ImageFactory.getImage(ImageFactory.BUTTON_STOP) && "42".equals(trace.getText()), 5000);
		UIThread.call(() -> {
			writeThroughTable(control, "LAMP", "1");
			writeThroughTable(control, "LEVEL", "2B");
			return null;
		});
		// The second wait is shorter because the schedule is already running at its 300 ms period.
		until("lamp off, trace 43",
				() -> lamp.getImage() == ImageFactory.getImage(ImageFactory.BUTTON_RUN) && "43".equals(trace.getText()), 2000);
	}

	/** C/N and error rate reach the monitors' lists (DataFactory picks their function names up after 3 s) */
	@Test
	public void monitorsAreFilledThroughTheDataFactory() throws Exception {
		control = S2Functions.load(null);
		UIThread.call(() -> {
			writeThroughTable(control, "CN", "7D");
			writeThroughTable(control, "BER", "3");
			command(AUTO_UPDATE);
			return null;
		});
		final DataFactory data = control.getDataFactory();
		until("the monitors' data", () -> data.getCnValueDataList().length > 0 && data.getErrorRateDataList().length > 0,
				10000);
		ViewData[] cn = data.getCnValueDataList();
		ViewData[] errorRate = data.getErrorRateDataList();
		// 0x7D = 125 is expected as C/N 12.5, and BER 3 as an error rate of 3e-6. Only the newest
		// sample, the last in each list, is checked.
		assertEquals(12.5, cn[cn.length - 1].getData());
		assertEquals(3e-6, errorRate[errorRate.length - 1].getData());
	}

	/** the trace's function takes 30 s: stopping ends its app, and the schedule starts no other */
	@Test
	public void stopAutoUpdateEndsTheRunningApps() throws Exception {
		// The trace is rebound to regs#slow before loading so that an app is still running when
		// auto update stops.
		control = S2Functions.load(model -> model.getTraceSettings().get(0).setFunctionName("regs#slow"));
		final DataModel model = control.getDataModel();
		UIThread.call(() -> {
			command(AUTO_UPDATE);
			return null;
		});
		until("a running app", () -> !model.getProcesses().isEmpty(), 5000);
		// The running processes are copied out first, since the model's list is expected to be
		// empty once they end.
		Process[] running = model.getProcesses().toArray(new Process[0]);
		UIThread.call(() -> {
			command(STOP_AUTO_UPDATE);
			return null;
		});
		assertFalse(model.getAdvanceSettings().isAutoUpdate());
		assertFalse(control.getScheduledExecutorManager().isStarted());
		for (Process process : running) {
			assertTrue(process == null || process.waitFor(5, TimeUnit.SECONDS)); // the list is not synchronized
		}
		// One more second lets any new app a schedule tick would start show up before the list is
		// checked.
		Thread.sleep(1000);
		assertTrue(model.getProcesses().isEmpty());
	}
}
