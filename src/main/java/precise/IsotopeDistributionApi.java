/*
 * Turns theoretical isotope peaks into intensity arrays that sum to one, and trims experimental
 * isotope envelopes in place. The mass-based getter truncates the mass into a half-dalton bucket
 * and computes the distribution once per bucket, storing it in a per-instance HashMap. The
 * element-map getter always recomputes. Both pass the calculator's peaks through
 * toNormalizedIntensities.
 */
package precise;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IsotopeDistributionApi {

  private final IsotopeDistribution calculator;
  private final Map<Integer, double[]> distributionCache;

  public IsotopeDistributionApi() {
    this.calculator = new IsotopeDistribution(1e-32);
    this.distributionCache = new HashMap<>(1024);
  }

  /** get theo isotope distribution from cache, or calculate and add to cache */
  public double[] getTheoIsotopeDistribution(double mass) {
    // Truncating mass*2 toward zero groups masses by half dalton, e.g. 1000.3 gives key 2000 and
    // is computed at 1000.0, so every mass in a bucket gets the same cached array.
    int key = (int) (mass * 2.0);
    double[] intensities = distributionCache.get(key);
    if (intensities == null) {
      List<IsotopeDistribution.Peak> peakList = calculator.calculateIsotopePeaks(calculator.getElementMapFromMonoMass(key * 0.5));
      intensities = toNormalizedIntensities(peakList);
      // Later hits return this same array instance, so callers must not modify it.
      distributionCache.put(key, intensities);
    }
    return intensities;
  }

  /** force to generate new theo isotope distribution */
  public double[] getTheoIsotopeDistribution(Map<String, Integer> elementMap) {
    List<IsotopeDistribution.Peak> peakList = calculator.calculateIsotopePeaks(elementMap);
    return toNormalizedIntensities(peakList);
  }

  /**
   * Index 2 is the anchor and needs at least four entries. Going right, a drop of more than 5%
   * followed by a rise of more than 5% zeroes the rest, e.g. 1, 0.8, 0.5, 0.7 zeroes the 0.7.
   * Going left, a value over 5% higher than its right neighbour, after a left-falling step, zeroes
   * it and everything before it.
   */
  public void cutExpDistribution(double[] intensities) {
    boolean expectedUp = false;
    for (int i = 2; i < intensities.length; i++) {
      if (intensities[i] <= 0) {
        Arrays.fill(intensities, i, intensities.length, 0);
        break;
      }
      if (i > 2) {
        if (intensities[i - 1] > intensities[i] * 1.05)
          expectedUp = true;
        else if (intensities[i - 1] < intensities[i] * .95) {
          if (expectedUp) {
            Arrays.fill(intensities, i, intensities.length, 0);
            break;
          }
          expectedUp = false;
        }
      }
    }

    if (intensities[2] > 0) {
      boolean expectedDown;
      if (intensities[2] > intensities[3] * 1.05)
        expectedDown = false;
      else if (intensities[2] < intensities[3] * .95)
        expectedDown = true;
      else
        expectedDown = false;
      for (int i = 1; i >= 0; i--) {
        if (intensities[i] <= 0) {
          Arrays.fill(intensities, 0, i + 1, 0);
          break;
        }
        if (intensities[i] > intensities[i + 1] * 1.05) {
          if (expectedDown) {
            Arrays.fill(intensities, 0, i + 1, 0);
            break;
          }
          expectedDown = false;
        } else if (intensities[i] < intensities[i + 1] * .95) {
          expectedDown = true;
        }
      }
    }
  }

  /**
   * Non-positive abundances are dropped before dividing by their sum, so an empty or all-zero list
   * yields an empty array.
   */
  private static double[] toNormalizedIntensities(List<IsotopeDistribution.Peak> peakList) {
    double totalIntensity = 0;
    List<Double> intensityList = new ArrayList<>();
    for (IsotopeDistribution.Peak peak : peakList) {
      if (peak.abundance > 0) {
        intensityList.add(peak.abundance);
        totalIntensity += peak.abundance;
      }
    }
    double[] intensities = new double[intensityList.size()];
    for (int i = 0; i < intensities.length; i++) {
      intensities[i] = intensityList.get(i) / totalIntensity;
    }
    return intensities;
  }
}
