/*
 * Paints plotSize vertical lines in one colour, spaced span apart starting at x = 0, each running
 * from bottom to top.
 */
package org.obvelin.s2.ui.figure;

import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.Graphics;
import org.eclipse.swt.graphics.Color;

public class VerticalLine extends Figure {
	float span;
	double top;
	double bottom;
	Color color;
	int plotSize;

	public VerticalLine(float span, Color color,double top,double bottom,int plotSize) {
		super();
		this.span = span;
		this.color = color;
		this.top = top;
		this.bottom = bottom;
		this.plotSize = plotSize;
	}

	@Override
	public void paintFigure(Graphics gc) {
		for (int i = 0; i < plotSize; i++) {
			gc.setForegroundColor(color);
			// Positions are truncated to int, so with span 2.5 the lines sit at x = 0, 2, 5, 7.
			gc.drawLine((int)(span * i), (int)bottom,  (int)(span * i), (int)top);
		}
	}

}
