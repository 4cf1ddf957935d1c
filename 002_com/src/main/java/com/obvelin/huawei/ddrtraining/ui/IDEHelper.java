package com.obvelin.huawei.ddrtraining.ui;

import com.obvelin.huawei.ddrtraining.Perspective;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import org.apache.log4j.Logger;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PerspectiveAdapter;
import org.eclipse.ui.PlatformUI;

/**
 * Workbench helpers of HiTraining: whether its perspective is the active one (answered on any thread, from the
 * state last seen on the UI thread) and opening the command view.
 */
public class IDEHelper {
	static Logger logger = Logger.getLogger(IDEHelper.class);

	/**
	 * volatile: written on the UI thread, read from any thread.
	 */
	private static volatile boolean hiTrainingTool;
	/**
	 * Weak keys let closed windows be collected; add returning false stops a second listener on
	 * the same window.
	 */
	private static final Set<IWorkbenchWindow> listenedWindows = Collections
			.newSetFromMap(new WeakHashMap<IWorkbenchWindow, Boolean>());

	/**
	 * @return whether the active perspective is the HiTraining one
	 */
	public static boolean isHiTrainingTool() {
		// Workbench state is read only on a UI thread; other threads get the value last stored.
		if (Display.getCurrent() != null && PlatformUI.isWorkbenchRunning()) {
			IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
			IWorkbenchPage page = window == null ? null : window.getActivePage();
			IPerspectiveDescriptor perspective = page == null ? null : page.getPerspective();
			hiTrainingTool = perspective != null && Perspective.class.getName().equals(perspective.getId());
			if (window != null && listenedWindows.add(window)) {
				window.addPerspectiveListener(new PerspectiveAdapter() {
					public void perspectiveActivated(IWorkbenchPage page, IPerspectiveDescriptor perspective) {
						// Perspective changes in a window that isn't the active one leave the flag
						// alone.
						if (page.getWorkbenchWindow() == PlatformUI.getWorkbench().getActiveWorkbenchWindow()) {
							hiTrainingTool = Perspective.class.getName().equals(perspective.getId());
						}
					}
				});
			}
		}
		return hiTrainingTool;
	}

	/**
	 * Shows the command view in the active page.
	 */
	public static void openCommandView() {
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		// No active window or page: there is nothing to show the view in.
		if (window == null || window.getActivePage() == null) {
			return;
		}
		try {
			window.getActivePage().showView(ExecuteCommandView.ID);
		} catch (PartInitException e) {
			logger.warn("Cannot open the command view", e);
		}
	}
}
