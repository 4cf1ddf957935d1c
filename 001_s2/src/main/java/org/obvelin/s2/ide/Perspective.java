/*
 * Sets up the workbench perspective so the main S2 view fills the window on its own, with no
 * editor area and no way to close it.
 */
package org.obvelin.s2.ide;

import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;
import org.obvelin.s2.ui.views.S2MainViewPart;

public class Perspective implements IPerspectiveFactory {

	@Override
	public void createInitialLayout(IPageLayout layout) {
		layout.setEditorAreaVisible(false);
		// The false argument hides the view's title bar.
		layout.addStandaloneView(S2MainViewPart.class.getName(),
					false, IPageLayout.RIGHT, 0.1f, layout.getEditorArea());

		layout.getViewLayout(S2MainViewPart.class.getName())
					.setCloseable(false);
	}
	
}
