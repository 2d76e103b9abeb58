/*
 * Links spectra that are indexed by scan number. assignPrecursors gives each MS2 or MS3 scan
 * without a parent the nearest earlier scan one level up with the same compensation voltage that
 * has a nonzero peak near one of its isolated m/z values. assignChildScans gives each MS2 without
 * a child the first later MS3 that names it as parent. Because assignChildScans reads parentScan,
 * it sees parents filled in by assignPrecursors only if it runs after it.
 */
package unnamed;

import welvivan.WelviVan;

import java.util.Arrays;

public class ScanLinker {

    public static void assignPrecursors(Spectrum[] spectra) {
        for (Spectrum spectrum : spectra) {
            // MS2 without a parent scan: take the nearest preceding MS1 that contains one of its precursors
            if (spectrum != null && spectrum.msLevel == 2 && spectrum.parentScan <= 0 && spectrum.isolatedMz.length > 0) {
                // The search walks backwards, never checks index 0, stops at the first match, and
                // leaves parentScan unchanged when nothing matches.
                for (int j = spectrum.scanNum - 1; j > 0; j--) {
                    Spectrum tmpMs1 = spectra[j];
                    // The MS1 tolerance is the ppm tolerance taken at m/z 2000, the same for every
                    // peak; 10 ppm gives 0.02.
                    if (tmpMs1 != null && tmpMs1.msLevel == 1
                            && spectrum.compensationVoltage == tmpMs1.compensationVoltage
                            && hasMatchingFragment(spectrum.isolatedMz, tmpMs1.peakMz, tmpMs1.peakIntensity, (float) (WelviVan.mzTol * 1e-6 * 2000))
                    ) {
                        spectrum.parentScan = j;
                        break;
                    }
                }
            } else if (spectrum != null && spectrum.msLevel == 3 && spectrum.parentScan <= 0 && spectrum.isolatedMz.length > 0) {
                // MS3 without a parent scan: take the nearest preceding MS2 that contains one of its precursors
                for (int j = spectrum.scanNum - 1; j > 0; j--) {
                    Spectrum tmpMs2 = spectra[j];
                    // An MS3's precursors are matched against MS2 fragment peaks with a fixed
                    // tolerance of 0.6.
                    if (tmpMs2 != null && tmpMs2.msLevel == 2
                            && spectrum.compensationVoltage == tmpMs2.compensationVoltage
                            && hasMatchingFragment(spectrum.isolatedMz, tmpMs2.peakMz, tmpMs2.peakIntensity, 0.6f)
                    ) {
                        spectrum.parentScan = j;
                        break;
                    }
                }
            }
        }
    }

    public static void assignChildScans(Spectrum[] spectra) {
        for (Spectrum spectrum : spectra) {
            if (spectrum != null && spectrum.msLevel == 2 && spectrum.childScan <= 0) {
                // The forward search runs to the end of the array and keeps only the first MS3
                // that names this scan as parent.
                for (int j = spectrum.scanNum + 1; j < spectra.length; j++) {
                    Spectrum tmpMs3 = spectra[j];
                    if (tmpMs3 != null && tmpMs3.msLevel == 3
                            && tmpMs3.compensationVoltage == spectrum.compensationVoltage
                            && tmpMs3.parentScan == spectrum.scanNum
                    ) {
                        spectrum.childScan = j;
                        break;
                    }
                }
            }
        }
    }

    private static boolean hasMatchingFragment(float[] queryMzs, float[] referenceMzs, float[] intensities, float tolerance) {

        // Reference m/z values must be sorted ascending for the binary search; query values are
        // tried in order, and the first hit returns true.
        for (float mz : queryMzs) {
            // Find the reference peaks within the tolerance
            int low = Arrays.binarySearch(referenceMzs, mz - tolerance);
            int high = Arrays.binarySearch(referenceMzs, mz + tolerance);
            if (low < 0) {
                low = -low - 1;
            }
            if (high < 0) {
                // high is capped at the last index because the insertion point can equal the array
                // length.
                high = Math.min(referenceMzs.length - 1, -high - 1);
            }
            for (int i = low; i <= high; i++) {
                if (intensities[i] > 0 && Math.abs(referenceMzs[i] - mz) < tolerance) {    // peaks with 0 intensity are skipped
                    return true;
                }
            }
        }
        return false;
    }
}
