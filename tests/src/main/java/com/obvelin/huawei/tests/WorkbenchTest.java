/*
 * Checks that the running platform's product has the expected name and that the active workbench
 * window is shown with File and Window among its menu bar entries.
 */
package com.obvelin.huawei.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.Test;

/**
 * The program starts with its product and opens its workbench window with its menu bar.
 */
public class WorkbenchTest {

	@Test
	public void startsWithProductAndOpensWindowWithMenus() {
		assertNotNull(Platform.getProduct());
		assertEquals("HiTool", Platform.getProduct().getName());
		final List<String> menus = new ArrayList<String>();
		// Widgets may be read only on the UI thread; syncExec returns once the run has finished,
		// so menus is filled before the asserts.
		Display.getDefault().syncExec(new Runnable() {
			public void run() {
				IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
				Shell shell = window.getShell();
				assertTrue(shell.isVisible());
				for (MenuItem item : shell.getMenuBar().getItems()) {
					// Drops mnemonic markers: "&File" becomes "File".
					menus.add(item.getText().replace("&", ""));
				}
			}
		});
		// The message lists every menu found.
		assertTrue(menus.contains("File"), menus.toString());
		assertTrue(menus.contains("Window"), menus.toString());
	}
}
