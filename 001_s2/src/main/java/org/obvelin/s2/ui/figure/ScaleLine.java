/*
 * Configures a draw2d polyline to be drawn dotted, one pixel wide.
 */
package org.obvelin.s2.ui.figure;

import org.eclipse.draw2d.Polyline;
import org.eclipse.swt.SWT;

public class ScaleLine extends Polyline {
	
	public ScaleLine() {
		super();
		setLineStyle(SWT.LINE_DOT);
		setLineWidth(1);
	}
}
