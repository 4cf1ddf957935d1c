/*
 * Mutable holder pairing a JFreeChart Millisecond time point with a double value, read and
 * replaced through plain getters and setters.
 */
package org.obvelin.s2.advance;

import org.jfree.data.time.Millisecond;

public class ViewData {

	private Millisecond millisecond;
	
	private double data;

	/**
	 * Neither argument is checked, so a null Millisecond is stored as given.
	 */
	public ViewData(Millisecond millisecond, double data) {
		this.millisecond = millisecond;
		this.data        = data;
	}
	public Millisecond getMillisecond() {
		return millisecond;
	}

	public void setMillisecond(Millisecond millisecond) {
		this.millisecond = millisecond;
	}

	public double getData() {
		return data;
	}

	public void setData(double data) {
		this.data = data;
	}
	
}
