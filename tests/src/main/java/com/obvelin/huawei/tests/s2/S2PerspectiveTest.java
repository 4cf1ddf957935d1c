/*
 * Opens the S2 perspective in the active workbench window and checks what it shows and what it
 * registers. The first test reads the first tab folder in the window for its tab labels. It then
 * walks the extension registry's command elements contributed by org.obvelin.s2.ide and requires
 * each one to have a handler in the window's command service. The second test builds another
 * DefineCommands factory and refreshes toggle state. Both tests expect the static
 * DefineCommands.map to hold six entries.
 */
package com.obvelin.huawei.tests.s2;

import static com.obvelin.huawei.tests.TestSupport.find;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.eclipse.core.commands.Command;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;
import org.junit.jupiter.api.Test;
import org.obvelin.s2.model.DataModel;
import org.obvelin.s2.runtime.commands.DefineCommands;
import org.obvelin.s2.ui.views.S2MainViewPart;

import com.obvelin.huawei.tests.UIThread;

/**
 * The S2 perspective opens with the S2 view (Main and Slave tabs), every HiChannel command reaches its handler, and
 * the settings menu's toggle commands stay known to DefineCommands.
 */
public class S2PerspectiveTest {

	@Test
	public void perspectiveOpensViewWithTabsAndEveryCommandIsHandled() throws Exception {
		// Workbench and SWT widget calls must run on the UI thread, so the whole test body runs
		// inside UIThread.call.
		UIThread.call(new Callable<Void>() {
			public Void call() throws Exception {
					IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
				PlatformUI.getWorkbench().showPerspective("org.obvelin.s2.ide.perspective", window);
				assertNotNull(window.getActivePage().findView(S2MainViewPart.class.getName()));
				List<String> tabs = new ArrayList<String>();
				// Only the first TabFolder found in the shell is read, and the expected labels
				// assume it belongs to the S2 view.
				for (TabItem item : find(window.getShell(), TabFolder.class).get(0).getItems()) {
					tabs.add(item.getText());
				}
				assertEquals("[Main, Slave]", tabs.toString());

				ICommandService commands = (ICommandService) window.getService(ICommandService.class);
				int count = 0;
				for (IConfigurationElement element : Platform.getExtensionRegistry().getConfigurationElementsFor("org.eclipse.ui.commands")) {
					if ("command".equals(element.getName()) && "org.obvelin.s2.ide".equals(element.getContributor().getName())) {
						Command command = commands.getCommand(element.getAttribute("id"));
						// The command id is the failure message, so a command without a handler
						// names itself in the report.
						assertTrue(command.isHandled(), command.getId());
						count++;
					}
				}
				// Only elements named "command" from this contributor are counted, and the plugin
				// is expected to declare 17 of them.
				assertEquals(17, count);
				assertEquals(6, DefineCommands.map.size());
				return null;
			}
		});
	}

	/** A new instance of the menu's factory, while the HiChannel settings menu is there, adds no items. */
	@Test
	public void aSecondMenuFactoryKeepsTheToggleCommands() throws Exception {
		UIThread.call(new Callable<Void>() {
			public Void call() throws Exception {
				IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
				PlatformUI.getWorkbench().showPerspective("org.obvelin.s2.ide.perspective", window);
				new DefineCommands().createContributionItems(window, null);
				DefineCommands.updateToggleState(new DataModel()); // as a tab selection or a config load does
				// The map is static, so a second factory plus a toggle refresh must leave the same
				// six entries rather than adding more.
				assertEquals(6, DefineCommands.map.size());
				return null;
			}
		});
	}
}
