/*
 * Sets up the RCP workbench: each window opens at 1200 by 800 with menu bar, cool bar and status
 * line and the title HiTool, and its menus come from the nested ApplicationActionBarAdvisor. The
 * workbench calls makeActions before fillMenuBar, so the quit action and the window are stored in
 * fields in the first call for use in the second. The menu bar holds File, then the additions
 * marker, then Window with the perspective and view shortlists.
 */
package com.obvelin.huawei.platform;

import org.eclipse.jface.action.GroupMarker;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.swt.graphics.Point;
import org.eclipse.ui.IWorkbenchActionConstants;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.actions.ActionFactory.IWorkbenchAction;
import org.eclipse.ui.actions.ContributionItemFactory;
import org.eclipse.ui.application.ActionBarAdvisor;
import org.eclipse.ui.application.IActionBarConfigurer;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;

/**
 * HiTool's workbench: one window with File &gt; Exit, Window &gt; Open Perspective and Show View,
 * and the additions group that the plug-ins' menu contributions go into.
 */
public class ApplicationWorkbenchAdvisor extends WorkbenchAdvisor {

	/**
	 * No perspective id is given here, so this advisor chooses no perspective for the first
	 * window.
	 */
	public String getInitialWindowPerspectiveId() {
		return null;
	}

	public WorkbenchWindowAdvisor createWorkbenchWindowAdvisor(IWorkbenchWindowConfigurer configurer) {
		return new WorkbenchWindowAdvisor(configurer) {
			public ActionBarAdvisor createActionBarAdvisor(IActionBarConfigurer actionBarConfigurer) {
				return new ApplicationActionBarAdvisor(actionBarConfigurer);
			}

			public void preWindowOpen() {
				IWorkbenchWindowConfigurer windowConfigurer = getWindowConfigurer();
				windowConfigurer.setInitialSize(new Point(1200, 800));
				windowConfigurer.setShowMenuBar(true);
				windowConfigurer.setShowCoolBar(true);
				windowConfigurer.setShowStatusLine(true);
				windowConfigurer.setTitle("HiTool");
			}
		};
	}

	static class ApplicationActionBarAdvisor extends ActionBarAdvisor {
		private IWorkbenchAction exitAction;
		private IWorkbenchWindow window;

		ApplicationActionBarAdvisor(IActionBarConfigurer configurer) {
			super(configurer);
		}

		/**
		 * Keeps the window for fillMenuBar, which builds the shortlists for it; register hands the
		 * quit action to the action bars so it is disposed with them.
		 */
		protected void makeActions(IWorkbenchWindow window) {
			this.window = window;
			exitAction = ActionFactory.QUIT.create(window);
			register(exitAction);
		}

		protected void fillMenuBar(IMenuManager menuBar) {
			MenuManager fileMenu = new MenuManager("&File", IWorkbenchActionConstants.M_FILE);
			fileMenu.add(exitAction);
			menuBar.add(fileMenu);
			// The marker sits between File and Window, so plug-in menus contributed to the
			// additions group appear between those two menus.
			menuBar.add(new GroupMarker(IWorkbenchActionConstants.MB_ADDITIONS));
			MenuManager windowMenu = new MenuManager("&Window", IWorkbenchActionConstants.M_WINDOW);
			MenuManager perspectiveMenu = new MenuManager("Open Perspective");
			perspectiveMenu.add(ContributionItemFactory.PERSPECTIVES_SHORTLIST.create(window));
			windowMenu.add(perspectiveMenu);
			MenuManager viewMenu = new MenuManager("Show View");
			viewMenu.add(ContributionItemFactory.VIEWS_SHORTLIST.create(window));
			windowMenu.add(viewMenu);
			menuBar.add(windowMenu);
		}
	}
}
