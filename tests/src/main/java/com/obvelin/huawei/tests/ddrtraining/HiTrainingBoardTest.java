/*
 * Runs the training views' jobs against a board script started with python3, then checks the
 * files, console text and board log they leave. startBoard copies the chip folder into a temporary
 * directory, starts the board and points the connection manager and TFTPService at it through
 * system properties; stopBoard closes the connection, clears the properties, stops the board and
 * deletes the copies. Views are driven on the UI thread through UIThread and reflection on their
 * non-public fields, while waiting for console text or a dialog happens on the test thread.
 */
package com.obvelin.huawei.tests.ddrtraining;

import static com.obvelin.huawei.tests.TestSupport.get;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.InvocationTargetException;
import java.net.DatagramSocket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.TextConsole;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.obvelin.connector.api.IConnection;
import org.obvelin.connector.manager.ConnectionManager;
import org.obvelin.tftp.hitool.TFTPService;
import org.osgi.framework.Bundle;

import com.obvelin.huawei.tests.UIThread;

/**
 * HiTraining's jobs against the stand-in board (stubs/board/standin_board.py, started here with python3 on a
 * pseudo-terminal): kernel training with the TFTP download through the board's reboots, the command view, U-Boot
 * training. The training works on a copy of the DemoChip folder, so the install's reg_info.bin stays as shipped.
 */
public class HiTrainingBoardTest {
	/**
	 * Extension ids of the perspective and of the three views the tests open.
	 */
	static final String PERSPECTIVE = "com.obvelin.huawei.ddrtraining.Perspective";
	static final String TRAINING_VIEW = "com.obvelin.huawei.ddrtraining.ui.TrainingSettingView";
	static final String COMMAND_VIEW = "com.obvelin.huawei.ddrtraining.ui.ExecuteCommandView";
	static final String UBOOT_VIEW = "com.obvelin.huawei.ddrtraining.ui.CopyOfTrainingSettingView";

	static File dir;
	static Process board;
	/**
	 * Read when the class loads, before any test runs, so stopBoard deletes SerialData.txt only if
	 * the tests created it.
	 */
	static boolean serialDataExisted = new File("SerialData.txt").exists();

	@BeforeAll
	static void startBoard() throws Exception {
		dir = Files.createTempDirectory("hitraining").toFile();
		for (String name : new String[] { "config.xml", "reg_info.bin", "watchdog.bin" }) {
			Files.copy(new File("Resources/HiTraining/DemoChip", name).toPath(), new File(dir, name).toPath());
		}
		int tftpPort;
		// Binding a DatagramSocket with no port takes a free UDP port; once the socket is closed,
		// that number goes to both the board and TFTPService.
		try (DatagramSocket socket = new DatagramSocket()) {
			tftpPort = socket.getLocalPort();
		}
		// the working directory is the install folder dist/target/hitool
		File script = new File("../../../stubs/board/standin_board.py").getCanonicalFile();
		File link = new File(dir, "board");
		board = new ProcessBuilder("python3", script.getPath(), "--link", link.getPath(), "--tftp-port", "" + tftpPort,
				"-t", "0.2", "--no-watchdog").redirectErrorStream(true).redirectOutput(new File(dir, "board.log")).start();
		// Waits up to 10 s, in 100 ms steps, for the board to create its link.
		for (int i = 0; i < 100 && !link.exists(); i++) {
			Thread.sleep(100);
		}
		assertTrue(link.exists(), "the board did not start");
		// the manager reads the port whenever it opens the connection
		System.setProperty(ConnectionManager.PORT, link.getPath());
		// Read by TFTPService when it starts, so it is set before any training runs.
		System.setProperty(TFTPService.PORT, "" + tftpPort);
	}

	@AfterAll
	static void stopBoard() throws Exception {
		IConnection<?> connection = ConnectionManager.INSTANCE.getActiveConnection();
		if (connection != null) {
			connection.close();
		}
		System.clearProperty(ConnectionManager.PORT);
		System.clearProperty(TFTPService.PORT);
		// Asked again with no port set, which ConnectionManagerTest shows gives no connection.
		ConnectionManager.INSTANCE.getActiveConnection();
		if (board != null) {
			board.destroy();
			// Killed outright if it has not exited within 5 s.
			if (!board.waitFor(5, TimeUnit.SECONDS)) {
				board.destroyForcibly();
			}
		}
		if (!serialDataExisted) {
			new File("SerialData.txt").delete();
		}
		// The files go first, since a directory must be empty to be deleted.
		for (File file : dir.listFiles()) {
			file.delete();
		}
		dir.delete();
	}

	@Test
	public void kernelTrainingWithDownloadSavesTheBestValueAndTheResult() throws Exception {
		// the trained register 0x20110100 as the LAST record of the register table
		byte[] table = Files.readAllBytes(new File(dir, "reg_info.bin").toPath());
		// Moves the first 16 bytes to the end: with a 48-byte table, bytes 16..47 become 0..31 and
		// bytes 0..15 become 32..47.
		byte[] rotated = new byte[table.length];
		System.arraycopy(table, 16, rotated, 0, table.length - 16);
		System.arraycopy(table, 0, rotated, table.length - 16, 16);
		final File reg = new File(dir, "reg_info.bin");
		Files.write(reg.toPath(), rotated);
		final File result = new File(dir, "result.txt");

		// The four fields' texts before the test, put back in the finally block.
		final String[] before = new String[4];
		final IViewPart view = UIThread.call(new Callable<IViewPart>() {
			public IViewPart call() throws Exception {
				IViewPart view = showPerspective().findView(TRAINING_VIEW);
				String[] fields = { "fileText", "regFileText", "resultFileText", "kernelRebootTimeoutText" };
				String[] values = { new File(dir, "config.xml").getPath(), reg.getPath(), result.getPath(), "1" };
				for (int i = 0; i < fields.length; i++) {
					before[i] = ((Text) get(view, fields[i])).getText();
					((Text) get(view, fields[i])).setText(values[i]);
				}
				((Button) get(view, "isDownLoadButton")).setSelection(true);
				((Button) get(view, "startButton")).notifyListeners(SWT.Selection, new Event());
				return view;
			}
		});
		try {
			// the job's end opens the dialog that names the result file
			closeShell("Result", 180);
			byte[] saved = Files.readAllBytes(reg.toPath());
			// The little-endian int 4 bytes into the last 16-byte record, which starts at length -
			// 16, hence length - 12.
			int last = ByteBuffer.wrap(saved, saved.length - 12, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
			assertEquals(0x00000A08, last, "the best value 8 in bits 3..0 of 0x20110100");
			// Only the first 32 bytes, the two 16-byte records before it, are compared.
			assertTrue(Arrays.equals(Arrays.copyOf(rotated, 32), Arrays.copyOf(saved, 32)), "the other records stay");
			// ISO-8859-1 maps every byte to one char, so no byte fails to decode.
			String text = new String(Files.readAllBytes(result.toPath()), StandardCharsets.ISO_8859_1);
			// both ends of the sweep made the board reboot, and the sweep went on after the first one
			for (String row : new String[] { "3\\s+Fail", "13\\s+OK", "14\\s+Fail", "Best\\s+8" }) {
				// (?s) lets .* cross lines; each row must start a line and be followed by
				// whitespace, so "13\\s+OK" does not match a line "113 OK".
				assertTrue(text.matches("(?s).*\\n" + row + "\\s.*"), row + " in " + text);
			}
			assertTrue(console().contains("himm 0x20110100 0x00000A0D"), "the sweep in the console");
			String log = new String(Files.readAllBytes(new File(dir, "board.log").toPath()), StandardCharsets.UTF_8);
			assertTrue(log.contains("tftp: got watchdog.bin"), log);
		} finally {
			// Restores the fields and clears the download box even when the job failed.
			UIThread.call(new Callable<Void>() {
				public Void call() throws Exception {
					String[] fields = { "fileText", "regFileText", "resultFileText", "kernelRebootTimeoutText" };
					for (int i = 0; i < fields.length; i++) {
						((Text) get(view, fields[i])).setText(before[i]);
					}
					((Button) get(view, "isDownLoadButton")).setSelection(false);
					return null;
				}
			});
		}
	}

	/**
	 * Drives the bundle's classes by reflection: DataLoader.loadScript builds a training from the
	 * config copy, a DDRBusinessModel holds it, and DataHelper.saveReg is asked to write into a
	 * file that does not exist, which must end in a FileNotFoundException.
	 */
	@Test
	public void savingTheBestValuesIntoAMissingRegFileFailsOnTheRead() throws Exception {
		// the classes of the bundle, which exports no package
		Bundle bundle = Platform.getBundle("com.obvelin.huawei.ddrtraining");
		Object training = bundle.loadClass("com.obvelin.huawei.ddrtraining.parser.DataLoader")
				.getMethod("loadScript", File.class).invoke(null, new File(dir, "config.xml"));
		Class<?> model = bundle.loadClass("com.obvelin.huawei.ddrtraining.model.DDRBusinessModel");
		Object business = model.getConstructor().newInstance();
		// The parameter type is taken from the loaded object's class, so no compile-time type from
		// the bundle is needed.
		model.getMethod("setTraining", training.getClass()).invoke(business, training);
		try {
			bundle.loadClass("com.obvelin.huawei.ddrtraining.comm.DataHelper").getMethod("saveReg", String.class, model)
					.invoke(null, new File(dir, "missing.bin").getPath(), business);
			fail("saved into a missing reg file");
		} catch (InvocationTargetException e) {
			// Reflection wraps what saveReg throws; its cause is what is checked.
			assertTrue(e.getCause() instanceof FileNotFoundException, e.getCause().toString());
		}
	}

	@Test
	public void commandViewSendsTheTypedCommandAndShowsTheReply() throws Exception {
		UIThread.call(new Callable<Void>() {
			public Void call() throws Exception {
				IViewPart view = showPerspective().showView(COMMAND_VIEW);
				Text command = (Text) get(view, "commandText");
				command.setText("himd.l 0x20110200 0x10");
				// A KeyUp event carrying CR, sent straight to the listeners, stands for pressing
				// Enter in the command field.
				Event enter = new Event();
				enter.character = SWT.CR;
				enter.keyCode = SWT.CR;
				command.notifyListeners(SWT.KeyUp, enter);
				List history = (List) get(view, "historyList");
				assertEquals("himd.l 0x20110200 0x10", history.getItem(history.getItemCount() - 1));
				return null;
			}
		});
		// The reply line has to appear at least once within 10 s.
		waitForConsole("0000: 00000305 00000000 00000000 00000000", 1, 10);
	}

	@Test
	public void uBootTrainingRunsAfterThePowerCycle() throws Exception {
		final IViewPart view = UIThread.call(new Callable<IViewPart>() {
			public IViewPart call() throws Exception {
				IViewPart view = showPerspective().showView(UBOOT_VIEW);
				((Button) get(view, "ubootButton")).setSelection(true);
				((Text) get(view, "commandTimeoutText")).setText("3");
				((Button) get(view, "startButton")).notifyListeners(SWT.Selection, new Event());
				return view;
			}
		});
		try {
			// Waits for the job's restart prompt before the board is signalled.
			waitForConsole("Please restart the device", 1, 10);
			// Sends SIGUSR1 to the board process through the kill command and waits for kill to
			// finish.
			new ProcessBuilder("kill", "-USR1", "" + board.pid()).start().waitFor();
			// the board's lines as they come, then the job's own display of the text from "DDR Training:"
			waitForConsole("0x20110100 [3:0]: pass 4..13", 2, 30);
		} finally {
			UIThread.call(new Callable<Void>() {
				public Void call() throws Exception {
					((Button) get(view, "ubootButton")).setSelection(false);
					view.getSite().getPage().hideView(view);
					return null;
				}
			});
		}
	}

	/**
	 * Switches the active window to the training perspective and returns its page; UI thread only.
	 */
	private static IWorkbenchPage showPerspective() throws Exception {
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		PlatformUI.getWorkbench().showPerspective(PERSPECTIVE, window);
		return window.getActivePage();
	}

	/**
	 * The text of the console named HiTraining with carriage returns removed, or "" when there is
	 * none.
	 */
	private static String console() throws Exception {
		return UIThread.call(new Callable<String>() {
			public String call() throws Exception {
				for (IConsole console : ConsolePlugin.getDefault().getConsoleManager().getConsoles()) {
					if (console.getName().equals("HiTraining")) {
						return ((TextConsole) console).getDocument().get().replace("\r", "");
					}
				}
				return "";
			}
		});
	}

	private static void waitForConsole(String text, int times, int seconds) throws Exception {
		for (long end = System.currentTimeMillis() + seconds * 1000L; System.currentTimeMillis() < end;) {
			// split with limit -1 keeps trailing empty pieces, so n occurrences always give n + 1
			// pieces: text found twice, even at the very end, gives 3 > 2 for times 2.
			if (console().split(Pattern.quote(text), -1).length > times) {
				return;
			}
			Thread.sleep(200);
		}
		fail(times + " times not in the HiTraining console: " + text);
	}

	/**
	 * Polls every 500 ms until a shell with exactly that title exists, closes the first one found
	 * and returns; it fails after the given seconds.
	 */
	private static void closeShell(final String title, int seconds) throws Exception {
		for (long end = System.currentTimeMillis() + seconds * 1000L; System.currentTimeMillis() < end;) {
			boolean closed = UIThread.call(new Callable<Boolean>() {
				public Boolean call() throws Exception {
					for (Shell shell : Display.getDefault().getShells()) {
						if (title.equals(shell.getText())) {
							shell.close();
							return true;
						}
					}
					return false;
				}
			});
			if (closed) {
				return;
			}
			Thread.sleep(500);
		}
		fail("no dialog " + title);
	}
}
