package org.obvelin.s2.ui.figure;

import java.util.List;

import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.Graphics;
import org.eclipse.swt.graphics.Color;
import org.obvelin.s2.advance.TimeDomainViewUpdate;

/**
 * This custom figure be supposed to draw bus value as String, like "FF0030CE"
 *
 */
public class BusFigure extends Figure {
	List<Double> points;
	float span;
	Color color;
	int radix;     // The radix should display
	double top;    // The top position of this figure
	
	/**
	 * Constructor 
	 * @param points - values to draw, one per span
	 * @param span - horizontal distance between two values
	 * @param color
	 */
	public BusFigure(List<Double> points,float span,Color color, int radix, double top) {
		super();
		this.points = points;
		this.span = span;
		this.color = color;
		this.radix = radix;
		this.top = top;
	}
	
	/**
	 * Override the default figure rendering method<br>
	 * Draw the values as text, re-encoded into the display radix
	 */
	@Override
	public void paintFigure(Graphics gc) {
		for (int i = 0; i < points.size(); i++) {
			double  point = points.get(i);
			
			// draw string, the font should be consistent
			gc.setForegroundColor(color);
			gc.drawString(Integer.toString(
					Integer.parseInt(new Integer((int)Math.round(point)).toString(), 
							TimeDomainViewUpdate.file_default_radix), radix),
					(int)(span* i) + 2, (int)top);
		}
	}

}
