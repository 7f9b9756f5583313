// Stand-in for the fftpack RealDoubleFFT class: hands the transform on to JTransforms.
package ca.uol.aig.fftpack;

import org.jtransforms.fft.DoubleFFT_1D;

/**
 * Forward FFT of real data of a fixed length.
 */
public class RealDoubleFFT {

	private final int n;
	private final DoubleFFT_1D fft;

	public RealDoubleFFT(int n) {
		this.n = n;
		fft = new DoubleFFT_1D(n);
	}

	/**
	 * Transforms x in place into its spectrum, in fftpack's layout: x[0] = Re[0], then Re[k], Im[k]
	 * pairs from x[1], and for even n Re[n/2] last. DoubleFFT_1D.realForward keeps in x[1] what
	 * belongs last (Re[n/2], or for odd n the last Im) and starts the pairs at x[2].
	 */
	public void ft(double[] x) {
		fft.realForward(x);
		double last = x[1];
		System.arraycopy(x, 2, x, 1, n - 2);
		x[n - 1] = last;
	}
}
