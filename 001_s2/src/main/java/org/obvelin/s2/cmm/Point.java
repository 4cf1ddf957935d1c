package org.obvelin.s2.cmm;

import java.awt.geom.Point2D;

/**
 * One I/Q sample (x, y), as java.awt.geom.Point2D.Double.
 */
public class Point extends Point2D.Double {
	private static final long serialVersionUID = 4381870532601413617L;

	public Point(double x, double y) {
		super(x, y);
	}
}
