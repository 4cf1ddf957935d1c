/*
 * Checks that the C/N and error-rate monitor commands depend on the S2 view's DataFactory. The
 * test swaps that factory on the view's current control: with null, each command must show a
 * Warning with the no-data-factory text. With a factory over an empty DataModel, both chart
 * windows must open, and typing 40 into the C/N window's Max field must set the chart's upper
 * range bound. Commands run from the event loop because their dialogs block, and open polls for
 * the resulting shell. The original factory is put back in the outer finally, so later tests find
 * the view as before.
 */
package com.obvelin.huawei.tests.s2.views;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;
import org.junit.jupiter.api.Test;
import org.obvelin.s2.advance.DataFactory;
import org.obvelin.s2.ide.Messages;
import org.obvelin.s2.model.DataModel;
import org.obvelin.s2.ui.controls.MainTabItemControl;
import org.obvelin.s2.ui.views.S2MainViewPart;

import com.obvelin.huawei.tests.TestSupport;
import com.obvelin.huawei.tests.UIThread;

/**
 * The C/N and error-rate monitor commands warn when the S2 view has no data factory (no configuration loaded), and
 * otherwise open their chart windows; the C/N window's Max field sets the chart's range.
 */
public class MonitorWindowsTest {

	/**
	 * Command ids, run through IHandlerService the way the menu runs them.
	 */
	private static final String CN = "org.obvelin.s2.ide.command.cnMonitor";
	private static final String ERROR_RATE = "org.obvelin.s2.ide.command.errorRateMonitor";

	@Test
	public void monitorsWarnWithoutDataFactoryAndOpenWithOne() throws Exception {
		// showPerspective makes sure the S2 view is open, so findView finds it.
		final MainTabItemControl control = UIThread.call(() -> {
			IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
			PlatformUI.getWorkbench().showPerspective("org.obvelin.s2.ide.perspective", window);
			return ((S2MainViewPart) window.getActivePage().findView(S2MainViewPart.class.getName())).getCurrentControl();
		});
		// Kept so the finally block can restore it whatever fails.
		final DataFactory saved = control.getDataFactory();
		try {
			UIThread.call(() -> {
				// A null factory stands for "no configuration loaded", the case the handlers warn
				// of.
				control.setDataFactory(null);
				return null;
			});
			// Both commands must show the same warning text.
			for (String command : new String[] { CN, ERROR_RATE }) {
				Shell warning = open(command, Messages.Warning);
				assertTrue(UIThread.call(() -> Fields.labels(warning)).contains(Messages.CNMonitorHandler_noDataFactory), command);
				// Closing the modal warning lets the blocked asyncExec runnable return before the
				// next command runs.
				close(warning);
			}

			UIThread.call(() -> {
				// A null FunctionManager is enough for the windows to open.
				control.setDataFactory(new DataFactory(new DataModel(), null));
				return null;
			});
			close(open(ERROR_RATE, Messages.ErrorRateMonitor_error_monitor));
			final Shell cn = open(CN, Messages.CnMonitor_monitor);
			try {
				// The C/N window object is the shell's data; setText and the axis read run in one
				// UI call, so the range must already follow the Max text.
				Object upper = UIThread.call(() -> {
					((Text) TestSupport.get(cn.getData(), "maxText")).setText("40");
					Object plot = TestSupport.call(TestSupport.get(cn.getData(), "chart"), "getXYPlot");
					return TestSupport.call(TestSupport.call(plot, "getRangeAxis"), "getUpperBound");
				});
				assertEquals(40.0, upper);
			} finally {
				close(cn);
			}
		} finally {
			UIThread.call(() -> {
				control.setDataFactory(saved);
				return null;
			});
		}
	}

	/** Runs the command as the menu does (its dialog blocks, so from the event loop) and waits for the shell it opens. */
	private static Shell open(final String command, final String title) throws Exception {
		Display.getDefault().asyncExec(() -> {
			try {
				IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
				window.getService(IHandlerService.class).executeCommand(command, null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		// Up to 100 polls 100 ms apart, about 10 s.
		for (int i = 0; i < 100; i++) {
			Shell shell = UIThread.call(() -> Fields.shell(title));
			if (shell != null) {
				return shell;
			}
			Thread.sleep(100);
		}
		// fail always throws; returning it only satisfies the compiler.
		return fail(command + " opened no \"" + title + "\" window");
	}

	private static void close(final Shell shell) throws Exception {
		UIThread.call(() -> {
			shell.close();
			return null;
		});
	}
}
