/*
 * Paints each given point as a small filled dot in one color; the list and color set at
 * construction are read on every repaint.
 */
package org.obvelin.s2.ui.figure;

import java.util.List;

import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.swt.graphics.Color;

/**
 * Point figure for time domain diagram<br>
 * Simplest way to paint figures with graphics 
 * 
 */
public class PointFigure extends Figure {
	List<Point> points;
	Color color;
	
	public PointFigure(List<Point> points,Color color) {
		super();
		this.points = points;
		this.color = color;
	}
	
	@Override
	public void paintFigure(Graphics gc) {
		Point point = null;
		for (int i = 0; i < points.size(); i++) {
			point = points.get(i);
			gc.setBackgroundColor(color);
			// The point is the dot's top-left corner, not its center.
			gc.fillOval(point.x, point.y, 3, 3);
		}
	}

}
