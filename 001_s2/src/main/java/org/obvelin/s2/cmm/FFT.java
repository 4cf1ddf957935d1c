package org.obvelin.s2.cmm;

/**
 * Forward discrete Fourier transform, recursive radix-2, without scaling:
 * y[k] = sum x[n] e^(-2 pi i k n / N).
 */
public class FFT {

	/**
	 * @param x the samples; their number must be a power of 2
	 */
	public static Complex[] fft(Complex[] x) {
		int n = x.length;
		if (n == 1) {
			return new Complex[] { x[0] };
		}
		if (n == 0 || n % 2 != 0) {
			throw new IllegalArgumentException("FFT size is not a power of 2: " + n);
		}
		Complex[] half = new Complex[n / 2];
		for (int k = 0; k < n / 2; k++) {
			half[k] = x[2 * k];
		}
		Complex[] even = fft(half);
		for (int k = 0; k < n / 2; k++) {
			half[k] = x[2 * k + 1];
		}
		Complex[] odd = fft(half);

		Complex[] y = new Complex[n];
		for (int k = 0; k < n / 2; k++) {
			double angle = -2 * Math.PI * k / n;
			Complex t = new Complex(Math.cos(angle), Math.sin(angle)).times(odd[k]);
			y[k] = even[k].plus(t);
			y[k + n / 2] = even[k].minus(t);
		}
		return y;
	}
}
