/*
 * Each test builds its state through S2Fixture: a chip address reached over the DUT network, a
 * temporary register config loaded into the S2 view, and then commands, dialogs or view methods
 * driven as their buttons and menus would. Each test uses its own chip address, from 0x61 to 0x64,
 * so that register values written by one test are not read by another. Warnings shown in modal
 * dialogs are collected by warningsShown, which closes each of them and returns their messages for
 * the assertions.
 */
package com.obvelin.huawei.tests.s2;

import static com.obvelin.huawei.tests.TestSupport.get;
import static com.obvelin.huawei.tests.TestSupport.until;
import static com.obvelin.huawei.tests.s2.S2Fixture.chip;
import static com.obvelin.huawei.tests.s2.S2Fixture.config;
import static com.obvelin.huawei.tests.s2.S2Fixture.command;
import static com.obvelin.huawei.tests.s2.S2Fixture.edit;
import static com.obvelin.huawei.tests.s2.S2Fixture.load;
import static com.obvelin.huawei.tests.s2.S2Fixture.register;
import static com.obvelin.huawei.tests.s2.S2Fixture.view;
import static com.obvelin.huawei.tests.s2.S2Fixture.warningsShown;
import static com.obvelin.huawei.tests.s2.S2Fixture.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;
import org.obvelin.s2.ide.Messages;
import org.obvelin.s2.model.BitRegister;
import org.obvelin.s2.model.ButtonSetting;
import org.obvelin.s2.model.DataModel;
import org.obvelin.s2.ui.controls.MainTabItemControl;
import org.obvelin.s2.ui.dialog.ButtonEventSetDialog;
import org.obvelin.s2.ui.views.S2MainViewPart;

import com.obvelin.huawei.tests.TestSupport;
import com.obvelin.huawei.tests.UIThread;

/**
 * Save Config and loading the saved file (with a Timer Period set before, through its command), a save that cannot
 * write its file, values refused by a button's dialog, and Synchronize, over the DUT network.
 */
public class S2ConfigFileTest {

	@Test
	public void savedConfigLoadsBackAndItsTableReadsTheWrittenValues() throws Exception {
		// Register 00 is seeded with 0x05, so MODE in bits 3..0 holds 5 and must survive the GAIN
		// edit; the last assertion checks it.
		chip(0x61, 0x00, 0x05);
		MainTabItemControl control = load(0x61);
		edit(control, register(control, "GAIN"), "c");
		edit(control, register(control, "FREQ"), "42");
		// Timer Period: 250 typed into its input dialog
		command("org.obvelin.s2.ide.command.timerPeriod", Messages.TimerPeriodHandler_changeTimePeriod,
				dialog -> ((Text) get(dialog, "text")).setText("250"));
		final S2MainViewPart view = view();
		// The created temp file is used only to get a fresh name; adding ".conf" gives a different
		// path that does not exist yet, and that path is the save target.
		final File saved = new File(File.createTempFile("s2saved", "").getPath() + ".conf");
		saved.deleteOnExit();
		UIThread.call(new Callable<Void>() {
			public Void call() throws Exception {
				view.save(saved); // Save Config, after its file dialog
				return null;
			}
		});

		// The saved file is reloaded through a new network connection and a new load, so the
		// assertions see what the file holds and not the earlier in-memory model.
		final MainTabItemControl reloaded = load(saved, 0x61);
		assertEquals(250, reloaded.getDataModel().getAdvanceSettings().getTimerPeriod());
		assertEquals(saved, reloaded.getDataModel().getPath());
		// The read runs asynchronously, so until polls for up to 10000 ms for FREQ to show 42
		// before the other values are checked.
		S2Fixture.call(reloaded, "handleUpdateAllRegisterItem");
		until("registers read", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return "42".equals(register(reloaded, "FREQ").getValue());
			}
		}, 10000);
		assertEquals("12", register(reloaded, "GAIN").getValue());
		// c in GAIN's upper nibble gives 0xC0; OR-ing MODE's 0x05 gives 0xC5 as the byte on the
		// chip.
		assertEquals(0xC0 | 0x05, chip(0x61, 0x00), "GAIN (bits 7..4) = c, MODE kept at its chip value");
	}

	@Test
	public void saveToAFolderThatIsGoneTellsTheUser() throws Exception {
		load(0x63);
		final S2MainViewPart view = view();
		// The "removed" subfolder is never created, so the save cannot open its file.
		final File gone = new File(Files.createTempDirectory("s2gone").toFile(), "removed/saved.conf");
		// warningsShown uses Display.getCurrent(), so it has to run inside UIThread.call.
		List<String> warnings = UIThread.call(() -> warningsShown(() -> {
			view.save(gone); // Save Config, after its file dialog
			return null;
		}));
		assertEquals(1, warnings.size(), warnings.toString());
		assertTrue(warnings.get(0).startsWith(Messages.FailedToSaveConfigFile), warnings.get(0));
	}

	/** Two parameters chosen in the button's dialog, but only one default value typed: OK warns and keeps the button. */
	@Test
	public void buttonDialogRefusingItsValuesLeavesTheButtonUnchanged() throws Exception {
		// One button line is inserted right after the [Button] header, giving the dialog a button
		// with zero parameters.
		final MainTabItemControl control = load(write(config(0x64).replace("[Button]",
				"[Button]\nButton 1=read_status|Read|0||No parameter|true")), 0x64);
		final ButtonSetting button = control.getDataModel().getButtonSettings().get(0);
		List<String> warnings = UIThread.call(() -> {
			ButtonEventSetDialog dialog = new ButtonEventSetDialog(control.getShell(),
					control.getDataModel().getButtonSettings(), button, control);
			dialog.setBlockOnOpen(false);
			dialog.open();
			try {
				Combo paramNum = get(dialog, "paramNum");
				// select() does not send a Selection event, so the event is fired by hand to make
				// the dialog react to the count of 2.
				paramNum.select(paramNum.indexOf("2"));
				paramNum.notifyListeners(SWT.Selection, new Event());
				((Text) get(dialog, "defaultText")).setText("10");
				return warningsShown(() -> {
					// Pressing OK through buttonPressed goes through the dialog's own validation,
					// which issues the warning checked below.
					TestSupport.call(dialog, "buttonPressed", IDialogConstants.OK_ID);
					return null;
				});
			} finally {
				// The dialog is closed in finally whether or not OK closed it, so it does not stay
				// open if a step throws.
				dialog.close();
			}
		});
		// Exactly one warning must have been shown, the parameter-number message for 2.
		assertEquals("[" + Messages.ButtonEventSetDialog_paramerNumber + "2]", warnings.toString());
		assertEquals(0, button.getParamNum());
		assertEquals("", button.getParams());
	}

	@Test
	public void synchronizeReloadsTheConfigFile() throws Exception {
		MainTabItemControl control = load(0x62);
		DataModel before = control.getDataModel();
		BitRegister freq = register(control, "FREQ");
		// FREQ is removed only from the in-memory model, so finding it again after Synchronize
		// shows that the model was rebuilt from the file.
		before.getSegments().get(0).getBitRegisters().remove(freq);
		command("org.obvelin.s2.ide.command.synchronize");
		DataModel after = control.getDataModel();
		assertNotSame(before, after);
		assertEquals(before.getPath(), after.getPath());
		assertEquals("FREQ", register(control, "FREQ").getName());
	}
}
