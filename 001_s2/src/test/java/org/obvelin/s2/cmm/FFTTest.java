package org.obvelin.s2.cmm;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * A pure tone of bin k, e^(2 pi i k n / N), puts all its energy in bin k.
 */
class FFTTest {

	@Test
	void pureTonePeaksInItsBin() {
		int n = 64;
		int k = 5;
		Complex[] x = new Complex[n];
		for (int i = 0; i < n; i++) {
			double angle = 2 * Math.PI * k * i / n;
			x[i] = new Complex(Math.cos(angle), Math.sin(angle));
		}
		Complex[] y = FFT.fft(x);
		for (int bin = 0; bin < n; bin++) {
			double magnitude = Math.hypot(y[bin].re(), y[bin].im());
			assertEquals(bin == k ? n : 0, magnitude, 1e-9, "bin " + bin);
		}
	}
}
