/*
 * Checks the log area's Save Log and Clear Log buttons end to end, using the Main tab that
 * S2Functions.load builds. The test writes a line to the cleared log, waits until it shows and
 * keeps that text. It then presses Save Log without waiting, because the save opens a blocking GTK
 * file chooser that is no SWT shell. That chooser is answered through JNA calls into GTK 3, and
 * the saved file must equal the kept text. Clear Log must then leave the log empty.
 */
package com.obvelin.huawei.tests.s2.functions;

import static com.obvelin.huawei.tests.TestSupport.until;
import static com.obvelin.huawei.tests.s2.functions.S2Functions.button;
import static com.obvelin.huawei.tests.s2.functions.S2Functions.closeShell;
import static com.obvelin.huawei.tests.s2.functions.S2Functions.log;
import static com.obvelin.huawei.tests.s2.functions.S2Functions.select;
import static com.obvelin.huawei.tests.s2.functions.S2Functions.waitForLog;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.eclipse.swt.widgets.Display;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.obvelin.s2.ide.Messages;
import org.obvelin.s2.ui.controls.MainTabItemControl;

import com.obvelin.huawei.tests.UIThread;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

/**
 * The log area: Save Log writes the log to the file chosen in the file dialog, Clear Log empties it.
 */
public class LogAreaTest {

	/**
	 * Set by the test and read by close; it stays null when load throws, and S2Functions.close
	 * returns at once on null.
	 */
	private MainTabItemControl control;

	@AfterEach
	public void close() throws Exception {
		// Ends auto update and the DataFactory's thread even when the test failed.
		S2Functions.close(control);
	}

	@Test
	public void saveWritesTheLogToTheChosenFileAndClearEmptiesIt() throws Exception {
		control = S2Functions.load(null);
		// A fresh temporary directory, so the name log.txt is not already taken.
		final File file = new File(Files.createTempDirectory("s2log").toFile(), "log.txt");
		UIThread.call(() -> {
			select(button(control, Messages.MainTabItemControl_clearLog));
			control.writeLog("function log line");
			return null;
		});
		// Polls for up to 5 s, so the text read next already holds the line.
		waitForLog(control, "function log line");
		final String text = UIThread.call(() -> log(control).getText());
		// asyncExec rather than UIThread.call, since the Selection handler blocks in the file
		// dialog until it is answered below.
		Display.getDefault().asyncExec(() -> select(button(control, Messages.MainTabItemControl_saveLog)));
		// answerFileDialog returns false until a visible chooser exists, so until keeps retrying
		// it for up to 5 s.
		until("the file dialog", () -> answerFileDialog(file.getAbsolutePath()), 5000);
		// The save's success message must be closed before the file is read.
		closeShell(Messages.MainTabItemControl_success);
		assertEquals(text, new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));

		UIThread.call(() -> {
			select(button(control, Messages.MainTabItemControl_clearLog));
			return null;
		});
		assertEquals("", UIThread.call(() -> log(control).getText()));
	}

	/** the GTK calls that answer SWT's file dialog, a GTK file chooser and no SWT shell */
	interface Gtk extends Library {
		/**
		 * JNA binds libgtk-3 the first time Gtk is used; without that library Native.load throws.
		 */
		Gtk INSTANCE = Native.load("gtk-3", Gtk.class);

		Pointer gtk_window_list_toplevels();

		long gtk_file_chooser_dialog_get_type();

		int g_type_check_instance_is_a(Pointer instance, long type);

		int gtk_widget_get_visible(Pointer widget);

		void gtk_file_chooser_set_current_name(Pointer chooser, String name);

		void gtk_dialog_response(Pointer dialog, int response);

		void g_list_free(Pointer list);
	}

	/** accepts the shown file dialog with path typed as the name (UI thread); false while none shows */
	private static boolean answerFileDialog(String path) {
		Gtk gtk = Gtk.INSTANCE;
		// A new GList that this method must free; the windows in it are not freed with it.
		Pointer list = gtk.gtk_window_list_toplevels();
		try {
			// A GList node holds its data pointer at offset 0 and its next pointer one pointer
			// further on; a null list means there are no windows, and the loop does not run.
			for (Pointer node = list; node != null; node = node.getPointer(Native.POINTER_SIZE)) {
				Pointer window = node.getPointer(0);
				// Both checks matter: a chooser that is only hidden must not be answered.
				if (gtk.g_type_check_instance_is_a(window, gtk.gtk_file_chooser_dialog_get_type()) != 0
						&& gtk.gtk_widget_get_visible(window) != 0) {
					gtk.gtk_file_chooser_set_current_name(window, path);
					gtk.gtk_dialog_response(window, -3); // GTK_RESPONSE_ACCEPT
					return true;
				}
			}
			return false;
		} finally {
			// The list is freed on both the found and the not-found paths.
			gtk.g_list_free(list);
		}
	}
}
