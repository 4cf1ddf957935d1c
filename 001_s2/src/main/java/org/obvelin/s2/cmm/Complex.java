/*
 * Holds an immutable complex number with package-only plus, minus and times, each returning a new
 * instance; toString leaves out a zero part.
 */
package org.obvelin.s2.cmm;

/**
 * An immutable complex number re + im i.
 */
public class Complex {
	private final double re;
	private final double im;

	public Complex(double re, double im) {
		this.re = re;
		this.im = im;
	}

	public double re() {
		return re;
	}

	public double im() {
		return im;
	}

	Complex plus(Complex b) {
		return new Complex(re + b.re, im + b.im);
	}

	Complex minus(Complex b) {
		return new Complex(re - b.re, im - b.im);
	}

	Complex times(Complex b) {
		// (a+bi)(c+di) = (ac−bd) + (ad+bc)i; for example (1+2i)(3+4i) gives 3−8 = −5 and 4+6 = 10,
		// so −5 + 10i.
		return new Complex(re * b.re - im * b.im, re * b.im + im * b.re);
	}

	@Override
	public String toString() {
		if (im == 0) {
			return re + "";
		}
		if (re == 0) {
			return im + "i";
		}
		if (im < 0) {
			return re + " - " + (-im) + "i";
		}
		return re + " + " + im + "i";
	}
}
