/*
 * Drives the HiTraining perspective in the running workbench. Each test switches to the
 * perspective itself inside UIThread.call, so no test relies on another having run first, and then
 * checks views, menus, consoles or timeout fields. Private widget and timeout fields are read by
 * reflection, through text or TestSupport.get, so names such as "fileText" or "timeoutRebootCheck"
 * must match fields the views declare. The backspace helper imitates a key deletion by firing a
 * Verify event, reads the view's timeout, and then puts the field's text back.
 */
package com.obvelin.huawei.tests.ddrtraining;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.IConsoleConstants;
import org.eclipse.ui.handlers.IHandlerService;
import org.junit.jupiter.api.Test;

import com.obvelin.huawei.tests.TestSupport;
import com.obvelin.huawei.tests.UIThread;

/**
 * The HiTraining perspective opens with the training view, its file fields filled from the current device's folder
 * (DemoChip, Resources/HiTraining/DemoChip of the install folder), and the Console view with the HiTraining console;
 * the command view opens through its command, and the U-Boot view through Show View. Backspace in a timeout field
 * changes the timeout the view uses, as any other edit does.
 */
public class HiTrainingPerspectiveTest {
	static final String PERSPECTIVE = "com.obvelin.huawei.ddrtraining.Perspective";
	static final String TRAINING_VIEW = "com.obvelin.huawei.ddrtraining.ui.TrainingSettingView";
	static final String COMMAND_VIEW = "com.obvelin.huawei.ddrtraining.ui.ExecuteCommandView";
	/**
	 * The view opened through Show View is registered under this id, and the second test expects
	 * its title to be "U-Boot Training".
	 */
	static final String UBOOT_VIEW = "com.obvelin.huawei.ddrtraining.ui.CopyOfTrainingSettingView";

	@Test
	public void perspectiveOpensWithTheFilledTrainingViewAndTheConsole() throws Exception {
		// Workbench and widget calls stay inside UIThread.call; the console list below is read
		// only after it returns.
		UIThread.call(new Callable<Void>() {
			public Void call() throws Exception {
				IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
				PlatformUI.getWorkbench().showPerspective(PERSPECTIVE, window);
				IWorkbenchPage page = window.getActivePage();
				assertEquals(PERSPECTIVE, page.getPerspective().getId());
				IViewPart view = page.findView(TRAINING_VIEW);
				assertNotNull(view);
				assertNotNull(page.findView(IConsoleConstants.ID_CONSOLE_VIEW));

				// A relative File resolves against the process's working directory, so these
				// absolute paths match only when the tests run from the folder holding
				// Resources/HiTraining/DemoChip.
				File device = new File("Resources/HiTraining/DemoChip");
				assertEquals(new File(device, "config.xml").getAbsolutePath(), text(view, "fileText"));
				assertEquals(new File(device, "reg_info.bin").getAbsolutePath(), text(view, "regFileText"));
				assertEquals(new File(device, "config_write7.xml").getAbsolutePath(), text(view, "defaultFileName"));
				return null;
			}
		});
		// All console names are gathered so that a failed check prints every console that was
		// present.
		List<String> consoles = new ArrayList<String>();
		for (IConsole console : ConsolePlugin.getDefault().getConsoleManager().getConsoles()) {
			consoles.add(console.getName());
		}
		assertTrue(consoles.contains("HiTraining"), consoles.toString());
	}

	@Test
	public void commandViewOpensFromItsMenuItemAndUBootViewFromShowView() throws Exception {
		UIThread.call(new Callable<Void>() {
			public Void call() throws Exception {
				IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
				PlatformUI.getWorkbench().showPerspective(PERSPECTIVE, window);
				IWorkbenchPage page = window.getActivePage();
				List<String> menus = new ArrayList<String>();
				for (MenuItem item : window.getShell().getMenuBar().getItems()) {
					// Mnemonic ampersands are stripped, so a label such as "&HiTraining" still
					// matches.
					menus.add(item.getText().replace("&", ""));
				}
				assertTrue(menus.contains("HiTraining"), menus.toString());

				IHandlerService handlers = window.getService(IHandlerService.class);
				// The command runs through the handler service, the same path its menu item takes,
				// with no triggering event.
				handlers.executeCommand("com.obvelin.huawei.ddrtraining.openCommandView", null);
				assertNotNull(page.findView(COMMAND_VIEW));

				// The view must be listed among the perspective's Show View shortcuts before
				// showView opens it.
				assertTrue(List.of(page.getShowViewShortcuts()).contains(UBOOT_VIEW));
				IViewPart uboot = page.showView(UBOOT_VIEW);
				assertEquals("U-Boot Training", uboot.getTitle());
				// it opens with both trainings unchecked: only the default script is shown
				assertTrue(text(uboot, "defaultFileName").endsWith("config_write7.xml"), text(uboot, "defaultFileName"));
				// Closing the view here means the fourth test's showView creates a new instance
				// rather than getting this one back.
				page.hideView(uboot);
				return null;
			}
		});
	}

	@Test
	public void backspaceChangesTheRebootTimeoutOfTheTrainingView() throws Exception {
		UIThread.call(new Callable<Void>() {
			public Void call() throws Exception {
				IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
				PlatformUI.getWorkbench().showPerspective(PERSPECTIVE, window);
				IViewPart view = window.getActivePage().findView(TRAINING_VIEW);
				// Worked case: "120" loses its last character and becomes "12", so the timeout is
				// 12. In the next call "1" becomes empty, which the view maps to its default.
				assertEquals(12, backspace(view, "kernelRebootTimeoutText", "120", "timeoutRebootCheck"));
				// an emptied field stands for 25 s
				assertEquals(25, backspace(view, "kernelRebootTimeoutText", "1", "timeoutRebootCheck"));
				return null;
			}
		});
	}

	@Test
	public void backspaceChangesTheTimeoutsOfTheUBootView() throws Exception {
		UIThread.call(new Callable<Void>() {
			public Void call() throws Exception {
				IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
				PlatformUI.getWorkbench().showPerspective(PERSPECTIVE, window);
				IViewPart uboot = window.getActivePage().showView(UBOOT_VIEW);
				assertEquals(12, backspace(uboot, "kernelRebootTimeoutText", "120", "timeoutRebootCheck"));
				// "40" becomes "4" after the deletion, and the command timeout field follows it.
				assertEquals(4, backspace(uboot, "commandTimeoutText", "40", "timeoutCommand"));
				window.getActivePage().hideView(uboot);
				return null;
			}
		});
	}

	/**
	 * Sets the field's text, deletes its last character as Backspace does (GTK's Verify event carries the key), and
	 * returns the view's timeout then; the field gets its text back.
	 */
	private static int backspace(Object view, String field, String value, String timeout) throws Exception {
		// The current text is kept so that the field can be restored after the timeout has been
		// read.
		Text text = TestSupport.get(view, field);
		String before = text.getText();
		text.setText(value);
		Event event = new Event();
		event.keyCode = SWT.BS;
		// The range [length-1, length) with empty replacement text is what Backspace at the end of
		// the field produces; a Verify listener that applies it to "120" gets "12".
		event.start = value.length() - 1;
		event.end = value.length();
		event.text = "";
		event.doit = true;
		// notifyListeners only delivers the event to the registered listeners and does not edit
		// the widget, so the timeout read next reflects what the listener computed.
		text.notifyListeners(SWT.Verify, event);
		// The timeout is read before the text is restored, so it is the value from the backspace
		// and not from the restore.
		int used = TestSupport.<Integer>get(view, timeout);
		text.setText(before);
		return used;
	}

	private static String text(Object view, String field) throws Exception {
		// getDeclaredField searches only the view's own class, not its superclasses, so the field
		// must be declared directly on the view.
		Field f = view.getClass().getDeclaredField(field);
		f.setAccessible(true);
		return ((Text) f.get(view)).getText();
	}
}
