/*
 * Paints a connected line in one colour through a list of points, joining each point to the one
 * before it in list order.
 */
package org.obvelin.s2.ui.figure;

import java.util.List;

import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.swt.graphics.Color;

/**
 * Line figure for time domain diagram<br>
 * Simplest way to paint figures with graphics 
 * 
 */
public class LineFigure extends Figure {
	List<Point> points;
	Color color;
	
	public LineFigure(List<Point> points,Color color) {
		super();
		this.points = points;
		this.color = color;
	}
	
	@Override
	public void paintFigure(Graphics gc) {
		Point point = null;
		Point oldPoint = null;
		for (int i = 0; i < points.size(); i++) {
			point = points.get(i);
			gc.setForegroundColor(color);
			// The first point has no predecessor, so it is drawn as a zero-length line at its own
			// position; an empty list paints nothing.
			if(oldPoint == null){
				gc.drawLine(point.x, point.y, point.x, point.y);
			}else{
				gc.drawLine(oldPoint.x,oldPoint.y,point.x,point.y);
			}
			oldPoint = point;
		}
	}

}
