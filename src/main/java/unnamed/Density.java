/*
 * Gets a theoretical isotope distribution and scores an observed intensity run against it. The
 * distribution comes from element counts when a map is given and from a mass otherwise. evaluate
 * stops the comparison at peakCount's index and at the theoretical length, and klDivergence
 * normalizes both series before it returns their divergence.
 */
package unnamed;

import java.util.Map;

import precise.IsotopeDistributionApi;

public class Density {

	public final static IsotopeDistributionApi api = new IsotopeDistributionApi();

	public static double[] isotopeDistribution(double mass, Map<String, Integer> element_map) {
		double[] distribution;
		if (element_map != null && !element_map.isEmpty()) {
			distribution = api.getTheoIsotopeDistribution(element_map);
			if (distribution == null || distribution.length == 0) {
				Utils.log("Something was wrong when calculating the isotope distribution for " + element_map, "ERROR");
				System.exit(1);
			}
		} else {
			// Lookups by mass on the shared api are serialized by locking it; the element-map call
			// above takes no lock.
			synchronized (api) {
				distribution = api.getTheoIsotopeDistribution(mass);
			}
		}
		return distribution;
	}

	/**
	 * Using KL divergence to determine the similarity of the theoretical and the observed intensity distribution
	 */
	public static double evaluate(double[] theoretical, float[] observed) {
		if (theoretical.length == 0 || observed.length == 0) {
			Utils.log("The length of the theoretical or observed array is 0", "ERROR");
			System.exit(1);
		}
		int scan_peaks = peakCount(observed);
		return klDivergence(theoretical, 0, Math.min(theoretical.length, scan_peaks), observed);
	}

	// Index at which the intensities rise again after a decrease; the array length if they never do
	private static int peakCount(float[] observed) {
		if (observed == null || observed.length == 0) {
			return 0;
		}
		int i;
		boolean in_peak = false, p_inc = false;
		// Equal neighbours change nothing. For 1,5,3,4 the rise to 5 starts a peak, the drop to 3
		// clears p_inc, and the rise to 4 returns 3.
		for (i = 1; i < observed.length; i++) {
			if (observed[i] > observed[i - 1]) {
				if (in_peak) {
					if (!p_inc) {
						return i;
					}
				} else {
					in_peak = true;
					p_inc = true;
				}
			} else if (observed[i] < observed[i - 1]) {
				p_inc = false;
				if (!in_peak) {
					in_peak = true;
				}
			}
		}
		return observed.length;
	}

	private static double klDivergence(double[] theoretical, int start, int end, float[] observed) {
		int stop = Math.min(Math.min(end, observed.length), theoretical.length), index;
		if (start >= stop) {
			return 1.0;
		}
		double aSum = 0, eSum = 0, div = 0, a, e;
		// The pairs are kept interleaved so the second pass can divide each value by its own
		// series sum.
		double[] values = new double[(stop - start) * 2];

		for (index = 0; index < stop - start; index++) {
			a = theoretical[index + start];
			e = observed[index + start];
			values[index * 2] = a;
			values[(index * 2) + 1] = e;
			aSum += a;
			eSum += e;
		}
		for (index = 0; index < stop - start; index++) {
			a = values[index * 2] / aSum;
			e = values[(index * 2) + 1] / eSum;

			// For theoretical 0.6,0.4 and observed 3,1 the terms are 0.75·log10(1.25)≈0.0727 and
			// 0.25·log10(0.625)≈−0.0510, giving about 0.0217.
			div += e * Math.log10(e / a);
		}
		// A zero observed point gives 0 times negative infinity, which is NaN, so the score
		// becomes 1.0; sums at or below zero are floored at 0.01.
		if (Double.isNaN(div) || Double.isInfinite(div)) {
			return 1.0;
		} else if (div <= 0.0d) {
			return 0.01;
		}
		return div;
	}
}
