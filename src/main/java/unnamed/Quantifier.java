/*
 * Quantifies isobaric reporter ions for one sample. It loads the sample's spectra indexed by scan
 * number, selects that sample's PSMs from psm.bin, and records reporter intensities, resolutions,
 * SNRs and precursor purity for each PSM, keyed by scan number. The PSMs are split into contiguous
 * chunks run on a fixed thread pool; each chunk fills a private map, and the constructor merges
 * the maps before returning, so getResults is complete after construction. The constructor also
 * changes the static resolution, SNR and purity flags according to the input format, and
 * PsmTsvUpdater reads the same flags when writing columns.
 */
package unnamed;

import welvivan.WelviVan;
import lombok.SneakyThrows;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Quantifier {

    private static final Pattern bracketValuePattern = Pattern.compile("\\[([\\d.+-]+)\\]");
    /**
     * Replaces a trailing .d in any case to locate the companion mzBIN file, so run.D becomes
     * run.mzBIN.
     */
    private static final Pattern dSuffixPattern = Pattern.compile("\\.d$", Pattern.CASE_INSENSITIVE);

    /**
     * These flags are static and shared across instances. A .d input turns all three off; an .mzML
     * or .mzXML input turns resolution and SNR off. The mz branch only ANDs these two, so once off
     * they stay off for later samples, while it sets purityEnabled back to true.
     */
    public static boolean resolutionEnabled = true;
    public static boolean snrEnabled = true;
    public static boolean purityEnabled = true;

    private Map<Integer, IsobaricValue> results = new HashMap<>();
    /**
     * Labels of the current isotype, matched as substrings of peptide names to decide whether a
     * PSM carries a label.
     */
    private final Set<String> labels = WelviVan.isobaricMassShifts.get(WelviVan.isoType);
    /**
     * Peptide table indexed by each PSM's peptideIndex.
     */
    private final ItemGroup[] peptides = SpectraIndex.getPeptides();

    @SneakyThrows
    public Quantifier(QuantSample sample) {

        // Initialize a thread pool with multiple threads
        ExecutorService executor = Executors.newFixedThreadPool(WelviVan.threadCount);

        // One m/z per channel; its length sets the size of every result's arrays.
        float[] isobaricMasses = WelviVan.isobaricMasses.get(WelviVan.isoType);

        Utils.log("Loading and quantifying " + sample.lcmsPath + "...", "INFO");
        Spectrum[] spectra;
        if (sample.lcmsPath.toLowerCase().endsWith(".d")) {
            String mzBinFile = dSuffixPattern.matcher(sample.lcmsPath).replaceFirst(".mzBIN");
            if (!Files.exists(Paths.get(mzBinFile))) {
                Utils.log("Could not file " + mzBinFile + " for the timsTOF file " + sample.lcmsPath + ". Please re-run MSFragger to geneate the mzBIN file.", "ERROR");
                System.exit(1);
            }
            // Spectra for .d input come from the mzBIN file and are quantified without resolution,
            // SNR or purity.
            resolutionEnabled = false;
            snrEnabled = false;
            purityEnabled = false;

            MzBinReader reader = new MzBinReader(mzBinFile);
            spectra = reader.scansByNumber;
        } else if (sample.lcmsPath.toLowerCase().endsWith(".mzxml") || sample.lcmsPath.toLowerCase().endsWith(".mzml") || sample.lcmsPath.toLowerCase().endsWith(".raw")) {
            // Resolution and SNR stay on only for .raw input, and only if they were already on.
            resolutionEnabled = resolutionEnabled && sample.lcmsPath.toLowerCase().endsWith(".raw");
            snrEnabled = snrEnabled && sample.lcmsPath.toLowerCase().endsWith(".raw");
            purityEnabled = true;

            MzReader reader = new MzReader(sample.lcmsPath);
            spectra = reader.scansByNumber;
        } else {
            // The assignment only satisfies definite assignment; the exit below ends the process.
            spectra = null;
            Utils.log("Don't support file " + sample.lcmsPath + ". Only support .d, .mzML, .mzXML, and .raw.", "ERROR");
            System.exit(1);
        }

        // psm.bin is read from the parent directory of the sample's PSM path, and only PSMs whose
        // name equals the sample name are kept.
        UnitData[] psms = Arrays.stream(SpectraIndex.loadPsms(sample.getPsmPath().getParent().resolve("psm.bin"))).filter(psm -> psm.name.equals(sample.sampleName)).toArray(UnitData[]::new);

        // Split the PSMs into up to eight chunks per thread
        int chunks = Math.min(WelviVan.threadCount * 8, psms.length);
        List<Future<Map<Integer, IsobaricValue>>> futures = new ArrayList<>(chunks);

        // With no PSMs, chunks is 0 and no task is submitted, so results stays empty.
        for (int t = 0; t < chunks; t++) {
            final int threadId = t;
            Callable<Map<Integer, IsobaricValue>> callable = () -> {
                // Each task fills its own map; the maps are merged after all tasks finish
                Map<Integer, IsobaricValue> localResults = new HashMap<>();

                // Example: 10 PSMs in 3 chunks gives the ranges 0 to 3, 3 to 6 and 6 to 10,
                // covering every index exactly once. The long multiplication keeps the product
                // from overflowing int.
                int start = (int) (((long) psms.length * threadId) / chunks);
                int end = (int) (((long) psms.length * (threadId + 1)) / chunks);

                for (int i = start; i < end; i++) {
                    UnitData psm = psms[i];
                    int scanNum = psm.scanNumber;
                    // The spectrum array is indexed directly by scan number.
                    Spectrum spectrum = spectra[scanNum];

                    if (spectrum == null) {
                        Utils.log("Cannot find scan " + scanNum + ". Ignore it.", "ERROR");
                        continue;
                    }

                    if (spectrum.msLevel != 2) {
                        Utils.log("Scan " + scanNum + " from " + sample + " psm.tsv is not MS2. Ignore it.", "ERROR");
                        continue;
                    }

                    // Purity stays 0 when there is no parent scan, the parent has no peaks, or no
                    // precursor signal is matched; formats without purity get 1.
                    float purity = 0f;
                    if (purityEnabled) {
                        if (spectrum.parentScan > 0) {
                            Spectrum parentSpectrum = spectra[spectrum.parentScan];
                            if (parentSpectrum != null && parentSpectrum.peakMz != null && parentSpectrum.peakIntensity != null) {
                                float[] intensities = sumMatchedIntensities(
                                        parentSpectrum.peakMz, parentSpectrum.peakIntensity,
                                        spectrum.isolatedMz != null && spectrum.isolatedMz.length > 0 ? spectrum.isolatedMz[0] : 0,
                                        spectrum.charge, spectrum.isolationLow, spectrum.isolationHigh
                                );
                                // The first value is the intensity matched to the precursor's
                                // isotopes in the isolation window, and the second is the window's
                                // total. For example, 800 of 1000 gives a purity of 0.8. A matched
                                // sum at or below 0.0001 leaves 0, which also avoids dividing by a
                                // zero total.
                                if (intensities[0] > 0.0001f) {
                                    purity = intensities[0] / intensities[1];
                                }
                            }
                        }
                    } else {
                        purity = 1;
                    }

                    float[] isotopeIntensities = new float[isobaricMasses.length];
                    int[] isotopeResolutions = new int[isobaricMasses.length];
                    float[] isotopeSnr = new float[isobaricMasses.length];
                    // For dileu isotypes, a peptide counts as labelled when any bracketed
                    // modification mass in its name exceeds 100; for other isotypes, one of the
                    // label names must appear in the peptide name.
                    if (hasMatchingModification(psm, WelviVan.isoType.startsWith("dileu") ? 100f : null)) { // Only quantify PSMs whose peptide carries the label
                        // At level 2 the reporters are read from the MS2 itself, and at level 3
                        // from the linked MS3. Without a child scan the values stay zero.
                        if (WelviVan.isoLevel == 2) {
                            assignPeakIntensities(spectrum.peakMz, spectrum.peakIntensity, spectrum.peakResolutions, spectrum.peakNoises, isobaricMasses, isotopeIntensities, isotopeResolutions, isotopeSnr);
                        } else if (WelviVan.isoLevel == 3) {
                            if (spectrum.childScan > 0) {
                                Spectrum childSpectrum = spectra[spectrum.childScan];
                                assignPeakIntensities(childSpectrum.peakMz, childSpectrum.peakIntensity, childSpectrum.peakResolutions, childSpectrum.peakNoises, isobaricMasses, isotopeIntensities, isotopeResolutions, isotopeSnr);
                            }
                        }
                    }
                    // An entry is stored even for an unlabelled peptide, with zero reporter values
                    // but its computed purity.
                    localResults.put(scanNum, new IsobaricValue(
                            isotopeIntensities,
                            isotopeResolutions,
                            isotopeSnr,
                            purity
                    ));
                }
                return localResults;
            };
            futures.add(executor.submit(callable));
        }

        for (Future<Map<Integer, IsobaricValue>> future : futures) {
            // future.get waits for each task in submission order, and an exception thrown inside a
            // task surfaces here wrapped in an ExecutionException.
            results.putAll(future.get());
        }
        executor.shutdown();
        // All tasks have finished by this point, so these waits cover only the pool's shutdown.
        if (!executor.awaitTermination(10, TimeUnit.SECONDS)) {
            executor.shutdownNow();
            if (!executor.awaitTermination(10, TimeUnit.SECONDS)) {
                throw new InterruptedException("Thread pool did not terminate normally.");
            }
        }
    }

    public Map<Integer, IsobaricValue> getResults() {
        return results;
    }

    /**
     * Checks whether the PSM's peptide carries a label modification.
     */
    private boolean hasMatchingModification(UnitData psm, Float minModValue) {
        // A null minimum selects substring matching on label names. Otherwise each bracketed
        // number in the peptide name is parsed and compared, and the first one above the minimum
        // returns true.
        if (minModValue == null) {
            for (String label : labels) {
                if (peptides[psm.peptideIndex].name.contains(label)) {
                    return true;
                }
            }
        } else {
            Matcher matcher = bracketValuePattern.matcher(peptides[psm.peptideIndex].name);
            while (matcher.find()) {
                if (Float.parseFloat(matcher.group(1)) > minModValue) {
                    return true;
                }
            }
        }
        return false;
    }

    private static float[] sumMatchedIntensities(float[] mzs, float[] intensities, float targetMz, int charge, float lowMz, float highMz) {
        // A target below 1 means no isolated m/z was recorded, so both sums are returned as 0.
        if (targetMz < 1) {
            return new float[2];
        }

        // binarySearch requires mzs sorted ascending. When a bound is absent its insertion point
        // is used, and high is capped at the last index.
        int low = Arrays.binarySearch(mzs, lowMz);
        if (low < 0) {
            low = -low - 1;
        }
        int high = Arrays.binarySearch(mzs, highMz);
        if (high < 0) {
            high = Math.min(mzs.length - 1, -high - 1);
        }

        float[] offsets;
        final float interval = 1.0033548f; // mass difference between 13C and 12C
        // The offsets are the first seven isotope spacings for the charge; charge 2 gives 0,
        // 0.5017, 1.0034 and so on. An unknown charge leaves the single offset 0.
        if (charge > 0) {
            offsets = new float[7];
            for (int i = 0; i < offsets.length; i++) {
                offsets[i] = i * interval / charge;
            }
        } else {
            offsets = new float[1];
        }

        float matchedSum = 0;
        float totalSum = 0;

        for (int i = low; i <= high; i++) {
            float currentMz = mzs[i];
            // The capped upper index can lie outside the window, so each peak's m/z is checked
            // again.
            if (currentMz < lowMz || currentMz > highMz) {
                continue;
            }

            for (float offset : offsets) {
                // A peak is matched when its distance from the target, on either side, is within
                // 0.025 of some isotope offset; every peak in the window adds to the total whether
                // matched or not.
                if (Math.abs(Math.abs(currentMz - targetMz) - offset) < 0.025) {
                    matchedSum += intensities[i];
                    break;
                }
            }
            totalSum += intensities[i];
        }

        return new float[]{matchedSum, totalSum};
    }

    /**
     * Assign peak intensities, resolutions and SNR values to target m/z values
     */
    private static void assignPeakIntensities(float[] peakMzs, float[] peakIntensities, int[] peakResolutions, float[] peakNoises, float[] targetMzs, float[] targetIntensities, int[] targetResolutions, float[] targetSnrs) {
        // Iterate over all target m/z values
        for (int i = 0; i < targetMzs.length; i++) {
            // The half-width is a ppm tolerance of the target; 20 ppm at m/z 126 gives 0.00252.
            float targetMz = targetMzs[i];

            // Calculate search window (ppm tolerance)
            double toleranceVal = targetMz * WelviVan.isoTol * 1e-6;

            // Find range of peaks within the window
            int foundLowIdx = Arrays.binarySearch(peakMzs, (float) (targetMz - toleranceVal));
            int foundHighIdx = Arrays.binarySearch(peakMzs, (float) (targetMz + toleranceVal));

            // Adjust indices if no exact match was found in the array
            int lowIdx = foundLowIdx < 0 ? -foundLowIdx - 1 : foundLowIdx;
            int highIdx = foundHighIdx < 0 ? Math.min(peakMzs.length - 1, -foundHighIdx - 1) : foundHighIdx;

            // Find peak with max intensity within the window
            int bestPeakIndex = -1;
            float maxIntensity = 0f;

            // Among peaks strictly inside the window the most intense wins; a tie keeps the lower
            // m/z, and a zero-intensity peak never wins.
            for (int idx = lowIdx; idx <= highIdx; idx++) {
                // Double-check strict tolerance
                if (Math.abs(peakMzs[idx] - targetMz) < toleranceVal) {
                    if (peakIntensities[idx] > maxIntensity) {
                        maxIntensity = peakIntensities[idx];
                        bestPeakIndex = idx;
                    }
                }
            }

            // Assign values if a valid peak was found
            if (bestPeakIndex >= 0) {
                // Without a peak, this target's entries keep the zeros they were created with.
                targetIntensities[i] = maxIntensity;
                // The resolution and noise arrays may be null, in which case those outputs stay 0.
                if (peakResolutions != null) {
                    targetResolutions[i] = peakResolutions[bestPeakIndex];
                }
                if (peakNoises != null) {
                    if (peakNoises[bestPeakIndex] > 0f) {
                        // Intensity divided by the per-peak noise stored in peakNoises.
                        targetSnrs[i] = targetIntensities[i] / peakNoises[bestPeakIndex];
                    } else {
                        // Without a positive reference value, only mark whether the peak was seen
                        targetSnrs[i] = targetIntensities[i] > 0f ? 1f : 0f;
                    }
                }
            }
        }
    }
}
