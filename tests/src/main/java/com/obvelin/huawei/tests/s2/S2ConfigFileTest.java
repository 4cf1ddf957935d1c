package com.obvelin.huawei.tests.s2;

import static com.obvelin.huawei.tests.TestSupport.get;
import static com.obvelin.huawei.tests.TestSupport.until;
import static com.obvelin.huawei.tests.s2.S2Fixture.chip;
import static com.obvelin.huawei.tests.s2.S2Fixture.command;
import static com.obvelin.huawei.tests.s2.S2Fixture.edit;
import static com.obvelin.huawei.tests.s2.S2Fixture.load;
import static com.obvelin.huawei.tests.s2.S2Fixture.register;
import static com.obvelin.huawei.tests.s2.S2Fixture.view;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;

import java.io.File;
import java.util.concurrent.Callable;

import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;
import org.obvelin.s2.ide.Messages;
import org.obvelin.s2.model.BitRegister;
import org.obvelin.s2.model.DataModel;
import org.obvelin.s2.ui.controls.MainTabItemControl;
import org.obvelin.s2.ui.views.S2MainViewPart;

import com.obvelin.huawei.tests.UIThread;

/**
 * Save Config and loading the saved file (with a Timer Period set before, through its command), and Synchronize,
 * over the DUT network.
 */
public class S2ConfigFileTest {

	@Test
	public void savedConfigLoadsBackAndItsTableReadsTheWrittenValues() throws Exception {
		chip(0x61, 0x00, 0x05);
		MainTabItemControl control = load(0x61);
		edit(control, register(control, "GAIN"), "c");
		edit(control, register(control, "FREQ"), "42");
		// Timer Period: 250 typed into its input dialog
		command("org.obvelin.s2.ide.command.timerPeriod", Messages.TimerPeriodHandler_changeTimePeriod,
				dialog -> ((Text) get(dialog, "text")).setText("250"));
		final S2MainViewPart view = view();
		final File saved = new File(File.createTempFile("s2saved", "").getPath() + ".conf");
		saved.deleteOnExit();
		UIThread.call(new Callable<Void>() {
			public Void call() throws Exception {
				view.save(saved); // Save Config, after its file dialog
				return null;
			}
		});

		final MainTabItemControl reloaded = load(saved, 0x61);
		assertEquals(250, reloaded.getDataModel().getAdvanceSettings().getTimerPeriod());
		assertEquals(saved, reloaded.getDataModel().getPath());
		S2Fixture.call(reloaded, "handleUpdateAllRegisterItem");
		until("registers read", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return "42".equals(register(reloaded, "FREQ").getValue());
			}
		}, 10000);
		assertEquals("12", register(reloaded, "GAIN").getValue());
		assertEquals(0xC0 | 0x05, chip(0x61, 0x00), "GAIN (bits 7..4) = c, MODE kept at its chip value");
	}

	@Test
	public void synchronizeReloadsTheConfigFile() throws Exception {
		MainTabItemControl control = load(0x62);
		DataModel before = control.getDataModel();
		BitRegister freq = register(control, "FREQ");
		before.getSegments().get(0).getBitRegisters().remove(freq);
		command("org.obvelin.s2.ide.command.synchronize");
		DataModel after = control.getDataModel();
		assertNotSame(before, after);
		assertEquals(before.getPath(), after.getPath());
		assertEquals("FREQ", register(control, "FREQ").getName());
	}
}
