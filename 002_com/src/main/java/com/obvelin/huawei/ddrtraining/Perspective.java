/*
 * Builds the initial layout of an Eclipse perspective. The editor area is hidden, the training
 * settings view is docked left, the console is docked right, and a placeholder for the command
 * view is reserved below the console folder. The settings view is then made non-closable.
 */
package com.obvelin.huawei.ddrtraining;

import org.eclipse.ui.IFolderLayout;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;
import org.eclipse.ui.IPlaceholderFolderLayout;
import org.eclipse.ui.console.IConsoleConstants;

public class Perspective implements IPerspectiveFactory {

	public String TRAININGSETTINGVIEW_ID = "com.obvelin.huawei.ddrtraining.ui.TrainingSettingView";
	public String COMMANDVIEW_ID = "com.obvelin.huawei.ddrtraining.ui.ExecuteCommandView";
	/**
	 * Null until createInitialLayout stores the editor area id, which addViews uses as the
	 * reference part for its folders.
	 */
	String editorArea = null;

	public void createInitialLayout(IPageLayout layout) {
		editorArea = layout.getEditorArea();

		layout.setEditorAreaVisible(false);

		try {
			addViews(layout);
			updateCloseAble(layout);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	private void addViews(IPageLayout layout) {

		IFolderLayout leftFolder = layout.createFolder("leftFolder",
				IPageLayout.LEFT, 0.3f, editorArea);
		leftFolder.addView(TRAININGSETTINGVIEW_ID);

		IFolderLayout rightFolder = layout.createFolder("rightFolder",
				IPageLayout.RIGHT, 0.4f, editorArea);
		rightFolder.addView(IConsoleConstants.ID_CONSOLE_VIEW);
		
		// Placed relative to "rightFolder" by id, so that folder must already exist; the command
		// view shows up here only once it is opened.
		IPlaceholderFolderLayout buttomFolder = layout.createPlaceholderFolder("buttomFolder",
				IPageLayout.BOTTOM, 0.7f,"rightFolder");
		buttomFolder.addPlaceholder(COMMANDVIEW_ID);
	}

	private void updateCloseAble(IPageLayout layout) {
		// Needs the view added in addViews first, which is why it runs after that call.
		layout.getViewLayout(TRAININGSETTINGVIEW_ID).setCloseable(false);
	}
}
