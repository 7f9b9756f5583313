// Stand-in for the fftpack RealDoubleFFT class: hands the transform on to JTransforms.
package ca.uol.aig.fftpack;

import org.jtransforms.fft.DoubleFFT_1D;

/**
 * Forward FFT of real data of a fixed length.
 */
public class RealDoubleFFT {

	private final DoubleFFT_1D fft;

	public RealDoubleFFT(int n) {
		fft = new DoubleFFT_1D(n);
	}

	/**
	 * Transforms x in place into its spectrum, in the layout of DoubleFFT_1D.realForward:
	 * x[0] = Re[0], x[1] = Re[n/2] (n even), then Re[k], Im[k] pairs.
	 */
	public void ft(double[] x) {
		fft.realForward(x);
	}
}
