package com.obvelin.huawei.tests.s2;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;
import org.obvelin.s2.cmm.COMM;
import org.obvelin.s2.cmm.I2CDLL;
import org.obvelin.s2.ide.Messages;
import org.obvelin.s2.model.BitRegister;
import org.obvelin.s2.model.Segment;
import org.obvelin.s2.ui.controls.MainTabItemControl;
import org.obvelin.s2.ui.views.S2MainViewPart;

import com.obvelin.huawei.tests.TestSupport;
import com.obvelin.huawei.tests.UIThread;

/**
 * Steps the S2 tests share: the S2 view, a register config of the tests' own (written to a temporary file), the DUT
 * network on 127.0.0.1, the chip's registers through I2CDLL, and the members the view's buttons, menus and dialogs
 * hand on to (several are not public, so they are reached by reflection).
 */
final class S2Fixture {

	/** The I2C port of the network tests. */
	static final int PORT = 4;

	private S2Fixture() {
	}

	/** A chip with segments 00 (bit registers GAIN, MODE, FREQ; word registers W0, W1) and 40 (CTRL). */
	static String config(int chipAddress) throws Exception {
		// Each config names a fresh empty folder in CSRun.
		File scripts = Files.createTempDirectory("s2c").toFile();
		// GAIN (bits 7..4) and MODE (bits 3..0) share register 00 and FREQ is 01; the tests' chip
		// values rely on this layout. Large FPGA is the chip address plus 1, e.g. 0x62 for 0x61.
		return String.join("\n", "[Global]", "Chip=TestChip", "Version=1.0", "AddrBytes=1", "OffsetBits=4",
				"RegisterBytes=1", "CSRun=" + scripts + "|s2test#", "CSIncludes=|", "[Button]", "[Indicator]", "[Trace]",
				"[Monitor]", "[I2C Set]", "Chip Address=0x" + Integer.toHexString(chipAddress),
				"Large FPGA=0x" + Integer.toHexString(chipAddress + 1), "Middle FPGA=0x20", "Small FPGA=0x30",
				"I2C Communication=", "Selection Item=Chip Address", "[Advance]", "Timer Period=1000", "I2C Speed=100",
				"Auto Update=No", "Bit Register=Yes", "Word Register=No", "[Segment]", "Number=2", "00=Tuner",
				"40=Demod", "[Bit Register]", "[00]", "Number=3", "00[7:4]=4'h3|GAIN", "00[3:0]=4'b0101|MODE",
				"01[7:0]=8'd200|FREQ", "[40]", "Number=1", "02[7:0]=8'h11|CTRL", "[Word Register]", "[00]", "Number=2",
				"00[7:0]=8'h35|W0", "01[7:0]=8'd200|W1", "");
	}

	static File write(String text) throws Exception {
		File file = File.createTempFile("s2test", ".conf");
		Files.write(file.toPath(), text.getBytes());
		return file;
	}

	static S2MainViewPart view() throws Exception {
		return UIThread.call(new Callable<S2MainViewPart>() {
			public S2MainViewPart call() throws Exception {
				IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
				// The S2 perspective is shown first so the view exists; findView gives null if it
				// is not there.
				PlatformUI.getWorkbench().showPerspective("org.obvelin.s2.ide.perspective", window);
				return (S2MainViewPart) window.getActivePage().findView(S2MainViewPart.class.getName());
			}
		});
	}

	/** What the DUT network handler does after its dialog: USB closed, then 127.0.0.1 with the port and device. */
	static void network(final int devAddress) throws Exception {
		UIThread.call(new Callable<Void>() {
			public Void call() throws Exception {
				COMM.INSTANCE.setUsb(false);
				COMM.INSTANCE.closeUsbDevice();
				// Speed 100 matches I2C Speed=100 in the config's [Advance] section.
				COMM.INSTANCE.setupNetwork("127.0.0.1", PORT, devAddress, 100, null);
				return null;
			}
		});
	}

	/** Connects over the network, then loads the file as Load Config does after its file dialog. */
	static MainTabItemControl load(final File file, int chipAddress) throws Exception {
		// The network comes first, so the load's register reads go to that chip address.
		network(chipAddress);
		final S2MainViewPart view = view();
		return UIThread.call(new Callable<MainTabItemControl>() {
			public MainTabItemControl call() throws Exception {
				view.clearForSynchronize();
				closingAppFilesWarning(new Callable<Void>() {
					public Void call() throws Exception {
						view.reload(file);
						return null;
					}
				});
				return view.getCurrentControl();
			}
		});
	}

	/**
	 * Runs a config load on the UI thread. Without a developer licence and without prebuilt apps in the bundle,
	 * every load warns "The application files were not found." (BinaryFileParser) in a modal dialog: that warning is
	 * closed; any other warning fails the test.
	 */
	static void closingAppFilesWarning(Callable<Void> load) throws Exception {
		List<String> warnings = warningsShown(load);
		// Every copy of the app-files warning is removed, so loads that show it several times or
		// never both pass.
		warnings.removeAll(Collections.singleton(Messages.BinaryFileParser_appFileIsNotFind));
		if (!warnings.isEmpty()) {
			throw new AssertionError("warning shown: " + warnings);
		}
	}

	/** Runs the code (UI thread), closing each warning it shows in a modal dialog; returns their messages. */
	static List<String> warningsShown(Callable<Void> code) throws Exception {
		// Display.getCurrent() is null off the UI thread, so this must be called there.
		final Display display = Display.getCurrent();
		final List<String> warnings = new ArrayList<String>();
		// One-element arrays let the anonymous timer see the flag the caller sets after it.
		final boolean[] done = new boolean[1];
		// The timer runs inside the event loop of any modal dialog the code opens; every 100 ms it
		// closes open MessageDialogs and re-arms itself.
		display.timerExec(100, new Runnable() {
			public void run() {
				if (done[0]) {
					return; // a later step's warnings are its own
				}
				for (Shell shell : display.getShells()) {
					// A JFace Window keeps itself as its shell's data, which tells MessageDialogs
					// apart from other shells.
					if (shell.getData() instanceof MessageDialog && !shell.isDisposed()) {
						try {
							// A message that cannot be read is recorded as the exception text, so
							// the dialog is still closed and counted.
							warnings.add((String) TestSupport.get(shell.getData(), "message"));
						} catch (Exception e) {
							warnings.add(e.toString());
						}
						((MessageDialog) shell.getData()).close();
					}
				}
				display.timerExec(100, this);
			}
		});
		try {
			code.call();
		} finally {
			// Set even when the code throws, so the timer stops at its next run.
			done[0] = true;
		}
		return warnings;
	}

	static MainTabItemControl load(int chipAddress) throws Exception {
		return load(write(config(chipAddress)), chipAddress);
	}

	static int chip(int devAddress, int register) throws Exception {
		// Always through PORT with the network DLL, whatever port the preferences hold.
		return I2CDLL.INSTANCE.readReg(true, PORT, devAddress, register, 1, 1);
	}

	static void chip(int devAddress, int register, int value) throws Exception {
		// A failed write throws rather than going unnoticed.
		if (!I2CDLL.INSTANCE.writeReg(true, PORT, devAddress, register, 1, value, 1)) {
			throw new IllegalStateException("chip write failed");
		}
	}

	/** The register of that name in the loaded model (bit or word). */
	static BitRegister register(MainTabItemControl control, String name) {
		// Within a segment, bit registers are searched before word registers; the first matching
		// name wins.
		for (Segment segment : control.getDataModel().getSegments()) {
			for (BitRegister register : segment.getBitRegisters()) {
				if (register.getName().equals(name)) {
					return register;
				}
			}
			for (BitRegister register : segment.getWordRegisters()) {
				if (register.getName().equals(name)) {
					return register;
				}
			}
		}
		throw new AssertionError("no register " + name);
	}

	/** A value typed into the Value cell of the register's row (the table's cell modifier). */
	static void edit(final MainTabItemControl control, final BitRegister register, final String value) throws Exception {
		UIThread.call(new Callable<Void>() {
			public Void call() throws Exception {
				TableViewer viewer = TestSupport.get(control, "registerTableViewer");
				// Selecting the register makes its row the table's selected item, which the cell
				// modifier is handed with the Value column's name.
				viewer.setSelection(new StructuredSelection(register));
				viewer.getCellModifier().modify(viewer.getTable().getSelection()[0], Messages.MainTabItemControl_value,
						value);
				return null;
			}
		});
	}

	static void command(final String id) throws Exception {
		UIThread.call(new Callable<Void>() {
			public Void call() throws Exception {
				final IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
				// Any warning other than the app-files one fails the command.
				closingAppFilesWarning(new Callable<Void>() {
					public Void call() throws Exception {
						((IHandlerService) window.getService(IHandlerService.class)).executeCommand(id, null);
						return null;
					}
				});
				return null;
			}
		});
	}

	/** What a test types or chooses in a command's dialog before OK is pressed (UI thread). */
	interface DialogAnswer {
		void fill(Object dialog) throws Exception;
	}

	/** Runs the command as its menu item does, and answers the dialog titled title that it opens, then presses OK. */
	static void command(final String id, final String title, final DialogAnswer answer) throws Exception {
		final Display display = Display.getDefault();
		final Exception[] failed = new Exception[1];
		final boolean[] answered = new boolean[1];
		final Runnable poll = new Runnable() {
			public void run() {
				for (Shell shell : display.getShells()) {
					if (!shell.isDisposed() && shell.isVisible() && title.equals(shell.getText())) {
						// Set before fill, so a failing answer is reported as its own exception
						// rather than as no dialog.
						answered[0] = true;
						try {
							answer.fill(shell.getData());
							call(shell.getData(), "buttonPressed", IDialogConstants.OK_ID);
						} catch (Exception e) {
							// The dialog is closed so the command's modal loop ends and
							// command(id) returns.
							failed[0] = e;
							((Window) shell.getData()).close();
						}
						// Returning without re-arming stops the polling once the dialog is
						// answered.
						return;
					}
				}
				display.timerExec(100, this);
			}
		};
		// Armed before the command runs, because the command blocks in its dialog's modal loop and
		// the timer fires within that loop.
		UIThread.call(new Callable<Void>() {
			public Void call() throws Exception {
				display.timerExec(100, poll);
				return null;
			}
		});
		try {
			command(id);
		} finally {
			UIThread.call(new Callable<Void>() {
				public Void call() throws Exception {
					// A negative delay cancels the timer, so a poll still waiting when no dialog
					// opened does not run into later steps.
					display.timerExec(-1, poll);
					return null;
				}
			});
		}
		if (failed[0] != null) {
			throw failed[0];
		}
		// Checked after the failure, so an exception from the answer is reported first.
		if (!answered[0]) {
			throw new AssertionError(id + " opened no \"" + title + "\" dialog");
		}
	}

	/** Calls the (possibly non-public) method of that name on the UI thread; what it throws is thrown as it is. */
	static Object call(final Object target, final String name, final Object... args) throws Exception {
		return UIThread.call(new Callable<Object>() {
			public Object call() throws Exception {
				return TestSupport.call(target, name, args);
			}
		});
	}
}
