/*
 * Indexes spectrum peaks into fixed-width m/z bins so that a precursor's intensity trace over
 * retention time, and across ion-mobility bins, can be read back quickly, and scores isotope
 * patterns from those traces. The index is either built from in-memory spectra, one frame or one
 * mobility key at a time, or loaded from a file that save wrote, guarded by a settings hash and
 * marker ints. A query runs from queryIsotopePattern through queryPeak or queryPeakInWindow into
 * extractWindow, matchPeaks and findPeakBounds, and in mobility mode buildMatch. The static
 * WelviVan.noIonMobility flag picks the layout for building, saving, loading and querying, and it
 * is part of the file's settings hash.
 */
package unnamed;

import com.google.common.primitives.Shorts;

import welvivan.WelviVan;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.eclipse.collections.api.tuple.primitive.IntFloatPair;
import org.eclipse.collections.impl.map.mutable.primitive.IntFloatHashMap;
import org.eclipse.collections.impl.map.mutable.primitive.IntIntHashMap;
import org.eclipse.collections.impl.map.mutable.primitive.IntShortHashMap;

public class IndexBuilder {
    private final float maxMz;
    /**
     * Outer index is a frame (noIonMobility) or a mobility key, middle index an m/z bin, and inner
     * arrays hold one long per peak: the top byte is the signed position inside the bin in
     * 1/256-bin steps minus 128, bits 32-55 the spectrum index, and the low 32 bits the intensity.
     * Inner arrays ascend by spectrum index, which lowerBoundPeak relies on. Null marks a frame,
     * key or bin with no peaks.
     */
    public final long[][][] binnedPeaks;
    /**
     * Spectra of the whole run in mobility mode, searched by retention time with
     * findSpectrumIndex, so they must ascend by retentionMs; null after loading a noIonMobility
     * index.
     */
    public final Spectrum[] spectra;
    /**
     * Per-frame spectra for noIonMobility mode, sharing the frame index with binnedPeaks and
     * compensationVoltages; each row must ascend by retentionMs for findSpectrumIndexInBin. Null
     * after loading a mobility index.
     */
    public final Spectrum[][] spectraByBin;

    /**
     * Bins per m/z unit. One bin is the m/z tolerance at maxMz widened by 0.1%; e.g. mzTol 10 and
     * maxMz 2000 give a width of 0.02002 and about 49.95 bins per unit.
     */
    private final float invBinWidth;
    /**
     * Enough bins that any m/z up to maxMz maps to an index below binCount; with the numbers
     * above, (int) (2000 * 49.95) + 1 = 99901.
     */
    private final int binCount;
    /**
     * Stored in the index file; in buildMatch, with strictMode off, it lets the apex move up to 20
     * mobility bins away from the requested one.
     */
    private final boolean mobilityAware;
    /**
     * Compensation voltage per frame, read at the same index as binnedPeaks in queryPeakInWindow;
     * after loading a mobility index it is the single value 0.
     */
    public final short[] compensationVoltages;
    /**
     * This map and parentScanByScan are saved and loaded only in noIonMobility mode; after loading
     * a mobility index both are empty.
     */
    public final IntShortHashMap compensationVoltageByScan;
    public final IntIntHashMap parentScanByScan;

    /**
     * Ends the settings string whose hash opens the index file, so an index only loads back under
     * the same run name.
     */
    private final String runName;
    /**
     * When set, buildMatch keeps the requested mobility bin as the apex instead of searching the
     * bins around it.
     */
    private final boolean strictMode;

    /**
     * Takes the arrays as given and bins their peaks on a pool of WelviVan.threadCount threads. In
     * noIonMobility mode each non-null frame is binned by binSpectra; otherwise each mobility key
     * from 0 to maxBin is binned on its own by binMobilityRange, which needs every spectrum's
     * packedPeaks sorted by key. Any exception leaves through sneakyThrow unchanged.
     */
    public IndexBuilder(Spectrum[] spectra, Spectrum[][] spectraByBin, short[] compensationVoltages, IntShortHashMap compensationVoltageByScan,
                        IntIntHashMap parentScanByScan, float maxMz, int maxBin, String runName, boolean mobilityAware, boolean strictMode) {
        try {
            this.maxMz = maxMz;
            this.spectra = spectra;
            this.spectraByBin = spectraByBin;
            this.compensationVoltages = compensationVoltages;
            this.compensationVoltageByScan = compensationVoltageByScan;
            this.parentScanByScan = parentScanByScan;
            // invBinWidth and binCount are set before any binning, since binSpectra and
            // binMobilityRange read both.
            this.invBinWidth = (float) (1 / (WelviVan.mzTol * maxMz * 1e-6 * 1.001));
            this.binCount = (int) (maxMz * invBinWidth) + 1;
            this.runName = runName;
            this.mobilityAware = mobilityAware;
            this.strictMode = strictMode;
            // One pool serves every binning pass and the peak release below; it is shut down only
            // after all passes end.
            ExecutorService pool = Executors.newFixedThreadPool(WelviVan.threadCount);
            if (WelviVan.noIonMobility) {
                // Frames and spectraByBin share index i, so spectraByBin must not be longer than
                // compensationVoltages.
                binnedPeaks = new long[compensationVoltages.length][][];
                for (int i = 0; i < spectraByBin.length; i++) {
                    // A frame whose spectraByBin row is null, or whose spectra hold no peaks,
                    // keeps a null binnedPeaks entry.
                    if (spectraByBin[i] != null) {
                        long[][] binned = binSpectra(spectraByBin[i], pool);
                        if (binned != null) {
                            binnedPeaks[i] = binned;
                        }
                    }
                }
            } else {
                // One slot per mobility key 0..maxBin; binMobilityRange(i, i + 1) fills slot i
                // with only the peaks whose key is exactly i.
                binnedPeaks = new long[maxBin+1][][];

                int start = -1;
                // Same split as the binning passes: at most eight tasks per thread, each taking a
                // contiguous slice of spectra.
                int taskCount = Math.min((WelviVan.threadCount * 8), spectra.length);
                for (int i = 0; i < binnedPeaks.length; i ++) {
                    long[][] result = binMobilityRange(i, i + 1, pool);
                    if (result != null) {
                        binnedPeaks[i] = result;
                    }

                    // start remembers the first key binned since the last release, so a release
                    // removes every key binned in between, not just the current one.
                    if (start == -1) {
                        start = i;
                    }
                    Runtime runtime = Runtime.getRuntime();
                    // Memory the JVM can still obtain: the headroom up to maxMemory plus what is
                    // free in the current heap.
                    long runtimeFreeMemory = runtime.maxMemory() - runtime.totalMemory() + runtime.freeMemory();
                    // Copied into effectively final locals so the lambdas below can capture them.
                    int releaseStart = start;
                    int releaseEnd = i + 1;
                    // Below 5 GiB of headroom, peaks already binned are dropped from the spectra;
                    // later calls of binMobilityRange only read keys above i, so dropping them
                    // changes no later result.
                    if (runtimeFreeMemory < 5L * 1024L * 1024L * 1024L) { // free up massive scans
                        List<Future<?>> futures = new ArrayList<>(taskCount);
                        // delete from spectra
                        for (int t = 0; t < taskCount; t++) {
                            final int task = t;
                            futures.add(
                                    pool.submit(
                                            () -> {
                                                // Splits spectra into taskCount nearly equal
                                                // contiguous slices; the long cast keeps task *
                                                // length from overflowing int. E.g. 10 spectra over
                                                // 4 tasks give [0,2), [2,5), [5,7) and [7,10).
                                                int startSpec = (int)((long)task * spectra.length / taskCount);
                                                int endSpec = (int)((long)(task + 1) * spectra.length / taskCount);

                                                for (int j = startSpec; j < endSpec; j ++) {
                                                    if (spectra[j].packedPeaks != null) {
                                                        // This needs packedPeaks sorted by the top-12-bit
                                                        // key. The removed keys are [releaseStart,
                                                        // releaseEnd), the bins since the last release.
                                                        int[] range = findRangeBounds(spectra[j].packedPeaks, releaseStart, releaseEnd);
                                                        if (range[0] < range[1]) {
                                                            // removeRange returns null when every peak of the
                                                            // spectrum falls in the range, and the null check
                                                            // above then skips this spectrum in later passes.
                                                            spectra[j].packedPeaks = removeRange(spectra[j].packedPeaks, range[0], range[1]);
                                                        }
                                                    }
                                                }
                                            }
                                    )
                            );
                        }
                        // All removals must finish before the next binMobilityRange call reads
                        // packedPeaks.
                        for (Future<?> future : futures) {
                            future.get();
                        }
                        // Resetting start makes the next key the first one of the next release
                        // range.
                        start = -1;
                    }
                }
            }

            // Waits 10 seconds for the pool, then interrupts its tasks and waits 10 more before
            // failing.
            pool.shutdown();
            if (!pool.awaitTermination(10, TimeUnit.SECONDS)) {
                pool.shutdownNow();
                if (!pool.awaitTermination(10, TimeUnit.SECONDS)) {
                    throw new InterruptedException("Thread pool did not terminate normally.");
                }
            }
        } catch (Throwable t) {
            // sneakyThrow rethrows the original Throwable, checked ones included, without wrapping
            // it.
            throw sneakyThrow(t);
        }
    }

    /**
     * Loads an index written by save: a settings hash and the settings text, then maxMz and
     * mobilityAware, then sections separated by the marker ints 111, 222, 333 and 444, and last
     * the negated hash. Every read follows the order and widths of the writes in save, and any
     * hash or marker mismatch throws. invBinWidth and binCount are recomputed from the stored
     * maxMz.
     */
    public IndexBuilder(String file, String runName, boolean strictMode) {
        try {
            this.runName = runName;
            this.strictMode = strictMode;
            StringBuilder sb = new StringBuilder();
            sb.append("1.3.0").append(" ");
            sb.append("--imBinWidth ").append(0.002).append(" ");
            sb.append("--inverseMzFactor ").append(1e-5).append(" ");
            sb.append("--mztol ").append(WelviVan.mzTol).append(" ");
            sb.append("--ionmobility ").append(!WelviVan.noIonMobility).append(" ");
            sb.append(runName);
            // This string must be built exactly as in save(). Any difference in version,
            // parameters, mzTol, mobility mode or run name changes the hash and rejects the file.
            int settingsChecksum = sb.toString().hashCode();

            Path path = Paths.get(file);
            if (!Files.exists(path) || !Files.isRegularFile(path)) {
                throw new FileNotFoundException("Cannot find index file: " + file);
            }
            // DataInputStream reads big-endian, the default order of the ByteBuffer that save
            // writes through.
            DataInputStream in = new DataInputStream(
                    new BufferedInputStream(Files.newInputStream(path), (int) (16L * 1024 * 1024)));
            int checksum = in.readInt();
            if (checksum != settingsChecksum) { // compare checksum
                in.close();
                throw new Exception("Invalid index file: " + file + ". The hash doesn't match.");
            }
            // Moves past the settings text that save writes after its length; the hash check above
            // already covers its content.
            int count = in.readInt();
            byte[] buffer = new byte[count];
            in.readFully(buffer);

            maxMz = in.readFloat(); // maxMz
            // readBoolean takes the one byte save writes for mobilityAware; any nonzero byte reads
            // as true.
            mobilityAware = in.readBoolean();

            if (in.readInt() != 111) {
                throw new Exception("The index was corrupted. Abort.");
            }
            // A count of 0, which save writes for a null array, loads back as null; a saved empty
            // array also comes back as null.
            int bins = in.readInt(); // binnedPeaks
            if (bins == 0) {
                binnedPeaks = null;
            } else {
                binnedPeaks = new long[bins][][];
                for (int i = 0; i < binnedPeaks.length; i++) {
                    int spectraCount = in.readInt();
                    if (spectraCount == 0) {
                        binnedPeaks[i] = null;
                    } else {
                        binnedPeaks[i] = new long[spectraCount][];
                        for (int j = 0; j < binnedPeaks[i].length; j++) {
                            int copyLen = in.readInt();
                            if (copyLen == 0) {
                                binnedPeaks[i][j] = null;
                            } else {
                                binnedPeaks[i][j] = new long[copyLen];
                                // Reads a bin's longs as one block of 8 * copyLen bytes; the
                                // wrapping ByteBuffer is big-endian, matching the writes.
                                byte[] copyBuffer = new byte[8 * copyLen];
                                in.readFully(copyBuffer);
                                ByteBuffer.wrap(copyBuffer).asLongBuffer().get(binnedPeaks[i][j]);
                            }
                        }
                    }
                }
            }
            if (in.readInt() != 222) {
                throw new Exception("The index was corrupted. Abort.");
            }
            if (WelviVan.noIonMobility) {
                // The set is sorted and drops duplicate compensation voltages, so compensationVoltages comes
                // out ascending and unique.
                TreeSet<Short> voltageSet = new TreeSet<>(); // for filled compensationVoltages
                // spectra stays null here; the frame path of queryPeakInWindow and extractWindow
                // reads spectraByBin instead.
                spectra = null;
                spectraByBin = new Spectrum[in.readInt()][];
                for (int i = 0; i < spectraByBin.length; i++) {
                    int count2 = in.readInt();
                    if (count2 > 0) {
                        spectraByBin[i] = new Spectrum[count2];
                        for (int j = 0; j < spectraByBin[i].length; j++) {
                            // Arguments are evaluated left to right, so the reads follow save's
                            // order of scanNum, retentionMs and compensationVoltage. A stored
                            // count of 0 leaves the row null.
                            spectraByBin[i][j] = new Spectrum(
                                    in.readInt(), (byte) 1, in.readInt(), in.readShort(), null);
                            voltageSet.add(spectraByBin[i][j].compensationVoltage);
                        }
                    }
                }
                compensationVoltages = Shorts.toArray(voltageSet);
                if (in.readInt() != 333) {
                    throw new Exception("The index was corrupted. Abort.");
                }
                int voltageCount = in.readInt();
                // Maps are sized to their stored counts; a repeated key keeps the later value,
                // since put overwrites.
                compensationVoltageByScan = new IntShortHashMap(voltageCount);
                for (int i = 0; i < voltageCount; i ++) {
                    compensationVoltageByScan.put(in.readInt(), in.readShort());
                }

                if (in.readInt() != 444) {
                    throw new Exception("The index was corrupted. Abort.");
                }
                int parentCount = in.readInt();
                parentScanByScan = new IntIntHashMap(parentCount);
                for (int i = 0; i < parentCount; i ++) {
                    parentScanByScan.put(in.readInt(), in.readInt());
                }
            } else {
                spectra = new Spectrum[in.readInt()];
                for (int i = 0; i < spectra.length; i++) {
                    // Same field order as the frame rows above; the peaks are not stored, so none
                    // are passed in.
                    spectra[i] = new Spectrum(in.readInt(), (byte) 1, in.readInt(), in.readShort(), null);
                }
                spectraByBin = null;
                // A mobility index has no frames, so it gets the single voltage 0 and empty maps.
                compensationVoltages = new short[]{0};
                compensationVoltageByScan = new IntShortHashMap();
                parentScanByScan = new IntIntHashMap();
            }
            // save ends with the negated hash, so a complete file sums to zero here; a shorter
            // file fails earlier with an EOFException from the stream.
            if (in.readInt() + checksum != 0) {
                throw new Exception("The index was corrupted. Abort.");
            }
            in.close();

            // mzTol is part of the hash, so recomputing with the current mzTol gives the same bin
            // width the index was built with.
            this.invBinWidth = (float) (1 / (WelviVan.mzTol * this.maxMz * 1e-6 * 1.001));
            this.binCount = (int) (this.maxMz * this.invBinWidth) + 1;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Unrestricted query: the four -1 arguments turn off both the scan window and the mobility-bin
     * window in queryPeakInWindow.
     */
    public PrecursorFeature queryPeak(float mz, int isotopeIndex, int retentionMs, int bin, float calculatedMz, final int binIndex,
                                      byte targetCharge, byte sourceCode, int ionIndex, int runIndex) {
        return queryPeakInWindow(mz, isotopeIndex, retentionMs, bin, calculatedMz, binIndex, targetCharge, sourceCode,
                ionIndex, runIndex, -1, -1, -1, -1);
    }

    /**
     * Looks for the chromatographic peak of mz near retentionMs and returns it as a
     * PrecursorFeature, or null. The scan window [scanWindowStart, scanWindowEnd) applies when
     * both ends are non-negative; in mobility mode the bin window [binWindowStart, binWindowEnd)
     * applies only when all four are.
     */
    public PrecursorFeature queryPeakInWindow(float mz, int isotopeIndex, int retentionMs, int bin, float calculatedMz, final int binIndex,
                                              byte targetCharge, byte sourceCode, int ionIndex, int runIndex,
                                              int scanWindowStart, int scanWindowEnd, int binWindowStart, int binWindowEnd) {
        PrecursorFeature candidate;

        // Here binIndex picks a frame.
        if (WelviVan.noIonMobility) {
            // without mobility
            PeakWindow window = extractWindow(binnedPeaks[binIndex], 8, mz, retentionMs, binIndex);
            if (window == null) {
                return null;
            }
            // trimRange fails when nothing is left or the apex is cut off, and the whole query
            // then gives null.
            if (scanWindowStart >= 0 && scanWindowEnd >= 0 && !window.trimRange(scanWindowStart, scanWindowEnd)) {
                return null;
            }
            float[][] extracted = new float[1][];
            extracted[0] = window.intensities;
            double weightedError = 0;
            double totalIntensity = 0;
            for (int i = 0; i < window.intensities.length; i++) {
                weightedError += window.massErrors[i] * window.intensities[i]; // weighted by intensity
                totalIntensity += window.intensities[i];
            }
            // massErrors are in 1/256 of a bin: dividing by 256 gives bins, by invBinWidth m/z
            // units and by mz * 1e-6 ppm. E.g. a weighted mean of 10 units at mz 1000 with
            // invBinWidth 49.95 gives 10 / (256 * 49.95 * 0.001), about 0.78 ppm.
            double ppmError;
            if (totalIntensity > 0) {
                ppmError = weightedError / (totalIntensity * 256 * invBinWidth * mz * 1e-6); // weigthed by intensitiy
            } else {
                ppmError = 0;
            }

            // The feature covers one frame, so its mobility range is 0 to 1; the reference scan is
            // the frame's first spectrum at or after retentionMs, clamped to the last, and
            // window.indices gives the scan range with an exclusive end.
            candidate = new PrecursorFeature(
                    extracted, new int[]{window.shift}, spectraByBin[binIndex], mz,
                    isotopeIndex, (float) ppmError, Math.min(spectraByBin[binIndex].length - 1,
                    findSpectrumIndexInBin(retentionMs, binIndex)),
                    window.indices[0], window.indices[window.indices.length - 1] + 1, 0, 1,
                    calculatedMz, compensationVoltages[binIndex], targetCharge, sourceCode, ionIndex, runIndex, -1, -1
            );
            if (candidate.area > 0) {
                return candidate;
            } else {
                return null;
            }
        }

        // Slots are indexed by mobility key across the whole index, but only [binStart, binEnd) is
        // filled below.
        PeakWindow[] ionMobilityWindow = new PeakWindow[binnedPeaks.length];
        Arrays.fill(ionMobilityWindow, null);

        // A negative bin can't index binnedPeaks, so it is reported with its mobility value.
        if (bin < 0) {
            throw new RuntimeException("The ion mobility is negative: " + Utils.binToIm(bin));
        }

        // E.g. bin 3 with imTolBins 5 gives the range [0, 9), cut at binnedPeaks.length at the
        // top.
        int binStart = Math.max(0, bin - WelviVan.imTolBins);
        int binEnd = Math.min(binnedPeaks.length, bin + WelviVan.imTolBins + 1);
        // Needs at least two bins in range and at least minPopulatedBins populated bins.
        if (binStart < binEnd - 1 && countNonNullBins(binnedPeaks, binStart, binEnd) >= WelviVan.minPopulatedBins) {
            for (int i = binStart; i < binEnd; i++) {
                if (binnedPeaks[i] != null) {
                    // The last argument only selects a frame in noIonMobility mode, so 0 is passed
                    // here.
                    ionMobilityWindow[i] = extractWindow(binnedPeaks[i], 8, mz, retentionMs,0);
                }
            }
            // With all four window bounds set, bins outside the bin window are dropped and the
            // rest are trimmed to the scan window; a bin whose trim fails is dropped too.
            if (scanWindowStart >= 0 && scanWindowEnd >= 0 && binWindowStart >= 0 && binWindowEnd >= 0) {
                for (int j = binStart; j < binEnd; j++) {
                    if (j < binWindowStart || j >= binWindowEnd) {
                        ionMobilityWindow[j] = null; // outside the allowed bin window
                    } else {
                        if (ionMobilityWindow[j] != null && !ionMobilityWindow[j].trimRange(scanWindowStart, scanWindowEnd)) {
                            ionMobilityWindow[j] = null;
                        }
                    }
                }
            }
            // Means fewer than minPopulatedBins bins survived.
            if (countNonNullPeaks(ionMobilityWindow, binStart, binEnd) <= WelviVan.minPopulatedBins - 1) {
                return null;
            } else {
                // The reference scan is the first spectrum at or after retentionMs, clamped to the
                // last one; the compensation voltage is 0 in mobility mode.
                candidate = buildMatch(ionMobilityWindow, Math.min(spectra.length - 1, findSpectrumIndex(retentionMs)),
                        bin, binStart, binEnd, mz, isotopeIndex, calculatedMz, (short) 0,
                        targetCharge, sourceCode, ionIndex, runIndex);
            }
        } else {
            return null;
        }
        return candidate;
    }

    /**
     * Scores an isotope envelope: finds the most abundant expected isotope first, then the others
     * inside its scan and mobility range, and returns the anchor's feature with the envelope's
     * areas, ppm errors, count and divergence attached, or null when any check fails.
     */
    public PrecursorFeature queryIsotopePattern(float mz, Map<String, Integer> attributes, int retentionMs,
                                                int bin, float calculatedMz, int charge,
                                                int binIndex, byte sourceCode, int ionIndex, int runIndex, int scanNum) {
        double[] isotopeDistribution = Density.isotopeDistribution((mz - 1.0072764F) * charge, attributes);
        // The isotope with the highest expected density, the first one on ties, becomes the anchor
        // that the others are searched around.
        double maxDensity = 0;
        int maxIsotopeIndex = 0;
        for (int i = 0; i < isotopeDistribution.length; i++) {
            if (isotopeDistribution[i] > maxDensity) {
                maxDensity = isotopeDistribution[i];
                maxIsotopeIndex = i;
            }
        }

        PrecursorFeature[] result = new PrecursorFeature[isotopeDistribution.length];
        float[] massArray = new float[isotopeDistribution.length];
        for (int i = 0; i < massArray.length; i++) {
            // Isotope i is expected 1.0033548 / charge above mz; for charge 2 that is about 0.5017
            // per step.
            massArray[i] = mz + i * 1.0033548F / charge;
        }

        PrecursorFeature isotope0 = queryPeak(massArray[maxIsotopeIndex], maxIsotopeIndex, retentionMs, bin, calculatedMz,
                binIndex, (byte) charge, sourceCode, ionIndex, runIndex);
        // Without the anchor isotope the pattern fails at once.
        if (isotope0 == null) {
            return null;
        }
        result[maxIsotopeIndex] = isotope0;
        for (int i = 0; i < massArray.length; i++) {
            if (i != maxIsotopeIndex) {
                // other isotopes are searched within the window of the most abundant one
                result[i] = queryPeakInWindow(massArray[i], i, isotope0.bestRt, bin, calculatedMz,
                        binIndex, (byte) charge, sourceCode, ionIndex, runIndex,
                        isotope0.startIndex, isotope0.endIndex, isotope0.imBinStart, isotope0.imBinEnd);
            }
        }
        // cut off the distribution at the last zero area
        int k = maxIsotopeIndex + 1;
        // E.g. with the anchor at 1 and areas a0, a1, a2, 0, a4, k stops at 3 and isotopes 0 to 2
        // are kept; isotopes below the anchor are never cut here.
        while (k < result.length && result[k] != null && result[k].area > 0) {
            k++;
        }
        float[] areaArray = new float[k];
        int[] scanArray = new int[k];
        float[] ppmArray = new float[k];
        PrecursorFeature[] usedResult = Arrays.copyOf(result, k);

        // In mobility mode isotopes traced over fewer than minScans scans are dropped and count as
        // area 0 below.
        if (!WelviVan.noIonMobility) {
            for (int i = 0; i < usedResult.length; i++) {
                if (usedResult[i] != null && usedResult[i].tracedScans < WelviVan.minScans) {
                    usedResult[i] = null;
                }
            }
        }
        for (int i = 0; i < usedResult.length; i++) {
            if (usedResult[i] != null) {
                areaArray[i] = usedResult[i].area;
                scanArray[i] = usedResult[i].tracedScans;
                ppmArray[i] = usedResult[i].ppmError;
            }
        }

        // if there is no feature found, just skip
        if (areaArray[maxIsotopeIndex] <= 0 || scanArray[maxIsotopeIndex] < WelviVan.minScans) {
            return null;
        }

        byte status = 0;
        for (float v : areaArray) {
            if (v > 0) {
                status += 1;
            }
        }

        // E.g. with minIsotopes 2, an anchor with no other positive isotope fails here.
        if (status < WelviVan.minIsotopes) {
            return null;
        }

        // error compares the expected distribution with the measured areas; the bar is 0.2, or 0.1
        // when any label set is configured. The negated test also rejects NaN, and minIsotopes 1
        // skips the check.
        double error = Density.evaluate(isotopeDistribution, areaArray);
        double thres = 0.2;
        if (WelviVan.lightLabels != null || WelviVan.mediumLabels != null || WelviVan.heavyLabels != null) {
            thres = 0.1;
        }
        if (!(error < thres) && WelviVan.minIsotopes != 1) {
            return null;
        }

        // Only the anchor feature carries the envelope results; the other isotopes' features are
        // not returned.
        usedResult[maxIsotopeIndex].isotopeAreas = Arrays.copyOf(areaArray, areaArray.length);
        usedResult[maxIsotopeIndex].isotopePpmErrors = Arrays.copyOf(ppmArray, ppmArray.length);
        usedResult[maxIsotopeIndex].status = status; // status indicates number of isotopes matched
        usedResult[maxIsotopeIndex].attributes = attributes;
        usedResult[maxIsotopeIndex].klDivergence = error;
        usedResult[maxIsotopeIndex].maxDensity = maxDensity;
        usedResult[maxIsotopeIndex].maxIsotopeIndex = maxIsotopeIndex;

        return usedResult[maxIsotopeIndex];
    }

    /**
     * For the peak at mz, writes into buf the highest intensity per spectrum index in [lo, hi),
     * taken across all bins within the m/z tolerance. buf must hold hi - lo slots, and a value is
     * written only when it beats what buf already holds, so the caller sets the starting values.
     */
    public void fillBin(long[][] entries, float mz, int lo, int hi, float[] buf) {
        int bin1 = (int) (mz * (1 - WelviVan.mzTol * 1e-6) * invBinWidth);
        int bin2 = (int) (mz * (1 + WelviVan.mzTol * 1e-6) * invBinWidth);
        // Tolerance in 1/256-bin units, the scale of the stored offsets; at mz equal to maxMz it
        // is ceil(256 / 1.001) = 256.
        int ppmTolerance = (int) Math.ceil(mz * WelviVan.mzTol * 256 * 1e-6 * invBinWidth);

        for (int bin = bin1; bin <= bin2; bin++) {
            if (bin < entries.length && entries[bin] != null) {
                // Position of mz inside this bin in 1/256 steps; for bins below mz's own bin it
                // exceeds 255, so only offsets near the top of those bins pass the test, and the
                // reverse for bins above.
                int targetMz = (int) (256 * (mz * invBinWidth - bin));

                // Entries ascend by spectrum index, so two lower bounds give the slice for [lo,
                // hi).
                int l = lowerBoundPeak(entries[bin], lo);
                int r = lowerBoundPeak(entries[bin], hi);

                for (int j = l; j < r; j++) {
                    int index = (int) (entries[bin][j] >> 32) & 0x00ffffff;
                    // The arithmetic shift keeps the offset's sign, and adding 128 brings it back
                    // to 0..255.
                    int d1 = (int) (entries[bin][j] >> 56) + 128;
                    if (Math.abs(d1 - targetMz) <= ppmTolerance && ((int) entries[bin][j]) > buf[index - lo]) {
                        buf[index - lo] = (int) entries[bin][j];
                    }
                }
            }
        }
    }

    /**
     * Writes the index in the layout the file constructor reads, through a 16 MiB direct buffer
     * that is flushed whenever the next value doesn't fit and once at the end. The settings hash
     * opens the file and its negation closes it; an existing file is truncated and missing parent
     * directories are created.
     */
    public void save(String file) {
        StringBuilder sb = new StringBuilder();
        sb.append("1.3.0").append(" ");
        sb.append("--imBinWidth ").append(0.002).append(" ");
        sb.append("--inverseMzFactor ").append(1e-5).append(" ");
        sb.append("--mztol ").append(WelviVan.mzTol).append(" ");
        sb.append("--ionmobility ").append(!WelviVan.noIonMobility).append(" ");
        sb.append(this.runName);
        int settingsChecksum = sb.toString().hashCode();

        Path path = Paths.get(file);
        Path parent = path.toAbsolutePath().getParent().normalize();
        try { Files.createDirectories(parent); } catch (IOException e) { throw sneakyThrow(e); }
        try (FileChannel channel = FileChannel.open(path, StandardOpenOption.CREATE,
                StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE)) {
            ByteBuffer buf = ByteBuffer.allocateDirect(16777216);
            writeInt(buf, channel, settingsChecksum);
            // The reader skips this many bytes after the length.
            writeInt(buf, channel, sb.toString().length());
            writeBytes(buf, channel, sb.toString().getBytes(StandardCharsets.US_ASCII));
            writeFloat(buf, channel, this.maxMz);
            // Written as one byte, which readBoolean reads back.
            writeByte(buf, channel, (byte) (this.mobilityAware ? 1 : 0));
            writeInt(buf, channel, 111); // binnedPeaks
            // A null array at any level is written as a count of 0, which the reader turns back
            // into null.
            if (binnedPeaks == null) {
                writeInt(buf, channel, 0);
            } else {
                writeInt(buf, channel, binnedPeaks.length);

                for (long[][] array : binnedPeaks) {
                    if (array == null) {
                        writeInt(buf, channel, 0);
                    } else {
                        writeInt(buf, channel, array.length);
                        for (long[] entries : array) {
                            if (entries == null) {
                                writeInt(buf, channel, 0);
                            } else {
                                writeInt(buf, channel, entries.length);
                                for (long entry : entries) {
                                    writeLong(buf, channel, entry);
                                }
                            }
                        }
                    }
                }
            }
            writeInt(buf, channel, 222);
            // Spectrum rows carry only scanNum, retentionMs and compensationVoltage; their peaks
            // are not written.
            if (WelviVan.noIonMobility) {
                writeInt(buf, channel, spectraByBin.length); // spectraByBin
                for (Spectrum[] value : spectraByBin) {
                    if (value == null) {
                        writeInt(buf, channel, 0);
                    } else {
                        writeInt(buf, channel, value.length);
                        for (Spectrum spectrum : value) {
                            writeInt(buf, channel, spectrum.scanNum);
                            writeInt(buf, channel, spectrum.retentionMs);
                            writeShort(buf, channel, spectrum.compensationVoltage);
                        }
                    }
                }
                writeInt(buf, channel, 333);
                writeInt(buf, channel, compensationVoltageByScan.size());
                // The lambda can't throw IOException, so a write failure is logged and ends the
                // process; the reader doesn't depend on the map's iteration order.
                compensationVoltageByScan.forEachKeyValue((k, v) -> {
                    try {
                        writeInt(buf, channel, k);
                        writeShort(buf, channel, v);
                    } catch (IOException e) {
                        Utils.log(e.getMessage(), "ERROR");
                        System.exit(1);
                    }
                });

                writeInt(buf, channel, 444);
                writeInt(buf, channel, parentScanByScan.size());
                parentScanByScan.forEachKeyValue((k, v) -> {
                    try {
                        writeInt(buf, channel, k);
                        writeInt(buf, channel, v);
                    } catch (IOException e) {
                        Utils.log(e.getMessage(), "ERROR");
                        System.exit(1);
                    }
                });
            } else {
                writeInt(buf, channel, spectra.length); // spectra
                for (Spectrum spectrum : spectra) {
                    writeInt(buf, channel, spectrum.scanNum);
                    writeInt(buf, channel, spectrum.retentionMs);
                    writeShort(buf, channel, spectrum.compensationVoltage);
                }
            }
            // The reader adds this to the opening hash and expects zero.
            writeInt(buf, channel, -settingsChecksum);
            // Writes what is left in the buffer; without it the file would lack its tail.
            flushBuffer(buf, channel);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Flushes only when the value would not fit, so each value lands whole in the buffer;
     * writeShort, writeLong, writeFloat and writeByte below follow the same rule with their own
     * widths.
     */
    private void writeInt(ByteBuffer buf, FileChannel channel, int value) throws IOException {
        if (buf.remaining() < 4) {
            flushBuffer(buf, channel);
        }
        buf.putInt(value);
    }

    private void writeShort(ByteBuffer buf, FileChannel channel, short value) throws IOException {
        if (buf.remaining() < 2) {
            flushBuffer(buf, channel);
        }
        buf.putShort(value);
    }

    private void writeLong(ByteBuffer buf, FileChannel channel, long value) throws IOException {
        if (buf.remaining() < 8) {
            flushBuffer(buf, channel);
        }
        buf.putLong(value);
    }

    private void writeFloat(ByteBuffer buf, FileChannel channel, float value) throws IOException {
        if (buf.remaining() < 4) {
            flushBuffer(buf, channel);
        }
        buf.putFloat(value);
    }

    private void writeByte(ByteBuffer buf, FileChannel channel, byte value) throws IOException {
        if (buf.remaining() < 1) {
            flushBuffer(buf, channel);
        }
        buf.put(value);
    }

    /**
     * Copies in chunks of whatever room is left and flushes when the buffer is full, so arrays
     * larger than the buffer are written too.
     */
    private void writeBytes(ByteBuffer buf, FileChannel channel, byte[] bytes) throws IOException {
        int offset = 0;
        while (offset < bytes.length) {
            if (buf.remaining() == 0) {
                flushBuffer(buf, channel);
            }
            int n = Math.min(buf.remaining(), bytes.length - offset);
            buf.put(bytes, offset, n);
            offset += n;
        }
    }

    /**
     * flip switches the buffer from filling to draining; write may take only part of it, hence the
     * loop, and clear makes it ready to fill again.
     */
    private void flushBuffer(ByteBuffer buf, FileChannel channel) {
        try {
            buf.flip();
            while (buf.hasRemaining()) {
                channel.write(buf);
            }
            buf.clear();
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Combines per-bin windows into one feature: finds a peak in the area-by-mobility profile
     * around the apex bin, takes the union scan range of the bins under that peak, and lays every
     * bin's intensities into a matrix on that range. Returns null when too few bins or scans
     * remain or the reference scan lies outside the range.
     */
    private PrecursorFeature buildMatch(PeakWindow[] ionMobilityWindow, int scan, int bin,
                                        int binStart, int binEnd, float mz, int isotopeIndex, float calculatedMz, short compensationVoltage,
                                        byte targetCharge, byte sourceCode, int ionIndex, int runIndex) {
        // Bins without a window keep area 0.
        float[] areaArray = new float[ionMobilityWindow.length];
        for (int i = 0; i < ionMobilityWindow.length; i++) {
            if (ionMobilityWindow[i] != null) {
                float area = 0;
                for (float intensity : ionMobilityWindow[i].intensities) {
                    area += intensity;
                }
                areaArray[i] = area;
            }
        }

        int k = bin;
        // E.g. bin 30 with the largest area at bin 42 moves k to 42; ties keep the earlier bin,
        // and the search covers [10, 51).
        if (mobilityAware && !strictMode) {
            for (int j = Math.max(0, bin - 20); j < Math.min(areaArray.length, bin + 21); j++) {
                if (areaArray[j] > areaArray[k]) {
                    k = j;
                }
            }
        }
        int nonZero = countPositive(areaArray);
        if (nonZero < WelviVan.minPopulatedBins) {
            return null;
        }

        // findPeaks returns apex, start and exclusive end; k must lie strictly inside, not on the
        // first or last bin, the range must cover at least minPopulatedBins bins, and the apex
        // must lie strictly between binStart and binEnd.
        int[] ranges = findPeaks(areaArray, k, binStart, binEnd, 9); // maximum and ranges
        if (ranges == null || ranges[0] < 0 || ranges[2] - ranges[1] < WelviVan.minPopulatedBins
                || k <= ranges[1] || k >= ranges[2] - 1) {
            return null;
        }
        // With no window in the peak's range, the span after the increment is 0 - 999999 and fails
        // the minScans check.
        int lowerScan = 999999;
        int upperScan = -1;
        for (int i = ranges[1]; i < ranges[2]; i++) {
            if (ionMobilityWindow[i] == null) {
                continue;
            }
            if (ionMobilityWindow[i].indices[0] < lowerScan) {
                lowerScan = ionMobilityWindow[i].indices[0];
            }
            if (ionMobilityWindow[i].indices[ionMobilityWindow[i].indices.length - 1] > upperScan) {
                upperScan = ionMobilityWindow[i].indices[ionMobilityWindow[i].indices.length - 1];
            }
        }
        upperScan += 1; // exclusive
        if (upperScan - lowerScan < WelviVan.minScans) {
            return null;
        }
        if (scan < lowerScan || scan >= upperScan) {
            return null;
        }

        // align every mobility bin to the common scan range
        float[][] extracted = new float[ranges[2] - ranges[1]][upperScan - lowerScan];
        int[] shifts = new int[extracted.length];
        int peaks = 0;
        double weightedError = 0;
        double totalIntensity = 0;
        for (int i = 0; i < extracted.length; i++) {
            PeakWindow window = ionMobilityWindow[i + ranges[1]];
            if (window != null) {
                peaks += 1;
                // A window's indices are consecutive spectra, so it starts count columns in; e.g.
                // indices 15..20 with lowerScan 12 fill columns 3..8, and its shift moves up by 3.
                int count = window.indices[0] - lowerScan;
                System.arraycopy(window.intensities, 0, extracted[i], count, window.intensities.length);
                shifts[i] = window.shift + count;

                for (int j = 0; j < window.massErrors.length; j++) {
                    weightedError += window.massErrors[j] * window.intensities[j];
                    totalIntensity += window.intensities[j];
                }
            }
        }
        double ppmError = 0;
        if (totalIntensity > 0) {
            ppmError = weightedError / (totalIntensity * 256 * invBinWidth * mz * 1e-6); // weigthed by intensitiy
        }

        if (peaks < WelviVan.minPopulatedBins) {
            return null;
        }
        // Spectrum positions bracketing the reference scan's retention time by rtTolMs on each
        // side, each found as a lower bound.
        int cycleStart = findSpectrumIndex(spectra[scan].retentionMs - WelviVan.rtTolMs);
        int cycleEnd = findSpectrumIndex(spectra[scan].retentionMs + WelviVan.rtTolMs);

        PrecursorFeature candidate = new PrecursorFeature(
                extracted, shifts, spectra, mz, isotopeIndex, (float) ppmError, scan,
                lowerScan, upperScan, ranges[1], ranges[2],
                calculatedMz, compensationVoltage, targetCharge, sourceCode, ionIndex, runIndex,
                cycleStart, cycleEnd
        );
        if (candidate.area > 0) {
            return candidate;
        }

        return null;
    }

    /**
     * Finds the peak around retentionMs in a trace of retention times and intensities and returns
     * apex, start and exclusive end as indices into the raw arrays. The trace is resampled and
     * smoothed first, so the bounds found there are mapped back by value; scans must ascend for
     * the binary searches. Returns null when no valid peak holds the target, or -1, 0, length when
     * the trace has no maximum.
     */
    public static int[] matchPeaks(int[] scans, float[] intensities, int retentionMs) {
        int[] resampledScans = new int[scans.length];
        float[] resamplingIntensities = new float[intensities.length];
        Utils.resampleLinear(scans, intensities, resampledScans, resamplingIntensities);
        float[] smoothed = Utils.smoothSavitzkyGolay5(resamplingIntensities);

        for (int i = 0; i < smoothed.length; i++) {
            if (smoothed[i] < 0) {
                smoothed[i] = 0;
            }
        }

        // Insertion point of retentionMs, clamped into the array: the first resampled point at or
        // after it.
        int target = Arrays.binarySearch(resampledScans, retentionMs);
        if (target < 0) {
            target = -1 * target - 1;
        }
        target = Utils.clampInt(target, 0, smoothed.length - 1);

        // left becomes the last point before retentionMs - rtTolMs, or -1, and right the first
        // point at or after retentionMs + rtTolMs; apexes must lie strictly between them. E.g.
        // points 0, 100, 200, 300 with retentionMs 150 and rtTolMs 100 give target 2, left 0 and
        // right 3, so only points 1 and 2 qualify.
        int left = Arrays.binarySearch(resampledScans, retentionMs - WelviVan.rtTolMs);
        if (left < 0) {
            left = -1 * left - 2;
        }
        int right = Arrays.binarySearch(resampledScans, retentionMs + WelviVan.rtTolMs);
        if (right < 0) {
            right = -1 * right - 1;
        }
        int[] peakRanges = findPeakBounds(smoothed, resamplingIntensities, target, left, right);

        if (peakRanges == null) {
            return null;
        }

        if (peakRanges[0] == -1) {
            return peakRanges;
        }

        int[] indexRanges = new int[peakRanges.length]; // matching to raw scan
        // An exact match gives the raw index; otherwise the insertion point is clamped below, to
        // length - 1 for the apex and start and to length for the exclusive end.
        indexRanges[0] = Arrays.binarySearch(scans, resampledScans[peakRanges[0]]);
        indexRanges[1] = Arrays.binarySearch(scans, resampledScans[peakRanges[1]]);
        indexRanges[2] = peakRanges[2] < resampledScans.length ? Arrays.binarySearch(scans, resampledScans[peakRanges[2]])
                : resampledScans.length;

        if (indexRanges[0] < 0) {
            indexRanges[0] = Utils.clampInt(-1 * indexRanges[0] - 1, 0, scans.length - 1);
        }
        if (indexRanges[1] < 0) {
            indexRanges[1] = Utils.clampInt(-1 * indexRanges[1] - 1, 0, scans.length - 1);
        }
        if (indexRanges[2] < 0) {
            indexRanges[2] = Utils.clampInt(-1 * indexRanges[2] - 1, 0, scans.length);
        }

        // make sure the after resampling, there's always something left
        if (indexRanges[0] >= indexRanges[2] && indexRanges[2] - 1 >= indexRanges[1]) {
            indexRanges[0] = indexRanges[2] - 1;
        } else if (indexRanges[0] < indexRanges[1] && indexRanges[1] < indexRanges[2]) {
            indexRanges[0] = indexRanges[1];
        }
        // After the adjustment the apex must lie inside [start, end), or there is no usable peak.
        if (indexRanges[0] >= indexRanges[2] || indexRanges[0] < indexRanges[1]) {
            return null;
        }

        return indexRanges;
    }

    /**
     * Smooths intensities with a 5- or 9-point Savitzky-Golay filter chosen by peakMode, then
     * finds the peak bounds around middle; searchLeft and searchRight are exclusive limits for the
     * apex. peakMode must be 5 or 9.
     */
    public static int[] findPeaks(float[] intensities, int middle, int searchLeft, int searchRight, int peakMode) {
        float[] smoothed = null;
        if (peakMode == 5) {
            smoothed = Utils.smoothSavitzkyGolay5(intensities);
        } else if (peakMode == 9) {
            smoothed = Utils.smoothSavitzkyGolay9(intensities);
        }

        // The filter can undershoot below zero; clipping keeps the trace non-negative for the
        // valley and threshold tests.
        for (int i = 0; i < smoothed.length; i++) {
            if (smoothed[i] < 0) {
                smoothed[i] = 0;
            }
        }

        return findPeakBounds(smoothed, intensities, middle, searchLeft, searchRight);
    }

    /**
     * Walks outward from centerIndex to the first valley on each side that falls below half of
     * both neighbouring maxima, picks the highest maximum strictly between leftSearch and
     * rightSearch, trims its flanks where the trace drops below 1% of that height, capped at 1,
     * and returns apex, start and exclusive end. Returns null when no maximum lies in the search
     * range or the trimmed peak is too short or misses centerIndex.
     */
    private static int[] findPeakBounds(float[] smoothedIntensities,
                                        float[] originalIntensities,
                                        int centerIndex,
                                        int leftSearch, int rightSearch) {
        float[] diff = new float[smoothedIntensities.length - 1];
        for (int i = 0; i < smoothedIntensities.length - 1; i++) {
            diff[i] = smoothedIntensities[i+1] - smoothedIntensities[i];
        }

        int left = -1;
        int right = -1;
        // This map collects local maxima (rise then fall) keyed by index, plus
        // the centre when it is positive.
        IntFloatHashMap maxima = new IntFloatHashMap();

        if (smoothedIntensities[centerIndex] > 0) {
            maxima.put(centerIndex, smoothedIntensities[centerIndex]);
        }
        double refValue = smoothedIntensities[centerIndex];

        // walk right until a valley deeper than half of the neighbouring maxima
        if (centerIndex <= diff.length - 4) {
            for (int i = centerIndex + 1; i < diff.length - 1; i++) {
                // A valley is where diff turns from falling to rising, with a flat step allowed on
                // one side; the inner loop then looks for the next maximum j beyond it.
                if ((diff[i-1] < 0 && diff[i] >= 0) || (diff[i-1] <= 0 && diff[i] > 0)) {
                    for (int j = i + 1; j < diff.length; j++) {
                        if ((diff[j-1] > 0 && diff[j] <= 0) || (diff[j-1] >= 0 && diff[j] < 0)) {
                            // The valley ends the peak only if it is below half of both the last
                            // maximum passed, or the centre, and the next one; e.g. maxima 10 and
                            // 8 need a valley under 4.
                            if (smoothedIntensities[i] < 0.5 * Math.min(refValue, smoothedIntensities[j])) {
                                right = i;
                            }
                            break;
                        }
                    }
                } else if ((diff[i-1] > 0 && diff[i] <= 0) || (diff[i-1] >= 0 && diff[i] < 0)) {
                    // A maximum passed on the way becomes the reference for the next valley and a
                    // candidate apex.
                    maxima.put(i, smoothedIntensities[i]);
                    refValue = smoothedIntensities[i];
                }
                if (right >= 0) {
                    break;
                }
            }
            if (right < 0) {
                right = smoothedIntensities.length - 1;
            }
        } else {
            right = smoothedIntensities.length - 1;
        }

        // The left walk needs centerIndex >= 4. Like the right walk, it starts from the centre.
        if (centerIndex >= 4) {
            refValue = smoothedIntensities[centerIndex];
            for (int i = centerIndex - 1; i > 1; i--) {
                if ((diff[i-1] < 0 && diff[i] >= 0) || (diff[i-1] <= 0 && diff[i] > 0)) {
                    for (int j = i - 1; j > 0; j--) {
                        if ((diff[j-1] > 0 && diff[j] <= 0) || (diff[j-1] >= 0 && diff[j] < 0)) {
                            if (smoothedIntensities[i] < 0.5 * Math.min(refValue, smoothedIntensities[j])) { // valley defined by two halfs
                                left = i;
                            }
                            break;
                        }
                    }
                } else if ((diff[i-1] > 0 && diff[i] <= 0) || (diff[i-1] >= 0 && diff[i] < 0)) {
                    maxima.put(i, smoothedIntensities[i]);
                    refValue = smoothedIntensities[i];
                }
                if (left >= 0) {
                    break;
                }
            }
            if (left < 0) {
                left = 0;
            }
        } else {
            left = 0;
        }

        int middle = -1;
        double maxValue = -1;

        // Among maxima strictly inside the search range the highest wins; on equal heights the
        // map's iteration order decides.
        if (!maxima.isEmpty()) {
            for (IntFloatPair intFloatPair : maxima.keyValuesView()) {
                if (intFloatPair.getTwo() > maxValue
                        && intFloatPair.getOne() > leftSearch && intFloatPair.getOne() < rightSearch) {
                    middle = intFloatPair.getOne();
                    maxValue = intFloatPair.getTwo();
                }
            }

            if (middle < 0) {
                return null;
            }

            // E.g. a maximum of 50 gives a threshold of 0.5, and any maximum of 100 or more gives
            // 1.
            double threshold = Math.min(maxValue * 0.01, 1);
            int rightTrim = middle;
            // Each trim stops on the first point below threshold, and that point stays in the
            // range: smoothed 0, 0, 5, 10, 5, 0, 0 with centre 3 trims to 1 and 5 and returns 3,
            // 1, 6 when the raw values match.
            while (rightTrim < right && smoothedIntensities[rightTrim] >= threshold) {
                rightTrim++;
            }

            int leftTrim = middle;
            while (leftTrim > left && smoothedIntensities[leftTrim] >= threshold) {
                leftTrim--;
            }

            leftTrim = Math.max(leftTrim, left);
            rightTrim = Math.min(rightTrim, right);
            // At least three points are needed, and the centre must lie inside them.
            if (rightTrim - leftTrim <= 1 || centerIndex < leftTrim || centerIndex > rightTrim) {
                return null;
            } else {
                // pick the highest raw point next to the smoothed apex
                int apex = middle;
                float originalValue = originalIntensities[middle];
                for (int j : new int[]{-1, 1}) {
                    if (middle + j >= leftTrim && middle + j <= rightTrim) {
                        if (originalIntensities[middle+j] > originalValue) {
                            apex = middle+j;
                            originalValue = originalIntensities[apex];
                        }
                    }
                }
                return new int[]{apex, leftTrim, rightTrim + 1};
            }
        }
        // With no maximum at all the apex is -1 over the full range, which callers treat as no
        // peak found.
        return new int[]{-1, 0, smoothedIntensities.length}; // invalid feature
    }

    /**
     * Counting sort of one frame's peaks into m/z bins, run in parallel without locks: pass one
     * counts per task and bin, an exclusive prefix over tasks turns the counts into each task's
     * start offset inside each bin, and pass two writes every peak into its own slot. Tasks take
     * ascending slices of spectra, so each bin ends up ascending by spectrum index. Returns null
     * when the frame has no peaks.
     */
    private long[][] binSpectra(Spectrum[] spectra, ExecutorService pool) throws ExecutionException, InterruptedException {
        // An empty frame gives taskCount 0, no tasks and a null result.
        int taskCount = Math.min((WelviVan.threadCount * 8), spectra.length);
        int[] binCounter = new int[binCount];
        // One counter row per task, so no two tasks write the same counter.
        int[][] tmpCounters = new int[taskCount][binCount];
        List<Future<?>> futures = new ArrayList<>(taskCount);
        for (int t = 0; t < taskCount; t ++) { // build counter
            final int task = t;
            futures.add(pool.submit(() -> {
                int startIndex = (int)((long)task * spectra.length / taskCount);
                int endIndex = (int)((long)(task + 1) * spectra.length / taskCount);

                for (int i = startIndex; i < endIndex; i ++) {
                    if (spectra[i].packedPeaks == null) {
                        continue;
                    }
                    for (long packedPeak : spectra[i].packedPeaks) {
                        // The upper 32 bits hold the m/z as float bits; every m/z must stay within
                        // maxMz so the index stays below binCount.
                        int binIndex = (int) (Float.intBitsToFloat((int) (packedPeak >> 32)) * invBinWidth);
                        tmpCounters[task][binIndex] += 1;
                    }
                }
            }));
        }

        for (Future<?> future : futures) {
            future.get();
        }

        long itemCount = 0;
        // E.g. task counts 3, 0, 2 in one bin become offsets 0, 3, 3 and a bin total of 5.
        for (int i = 0; i < binCount; i ++) {
            int localCount = 0;
            for (int t = 0; t < taskCount; t ++) {
                int worker = tmpCounters[t][i];
                tmpCounters[t][i] = localCount;
                localCount += worker;
            }
            binCounter[i] = localCount;
            itemCount += localCount;
        }
        if (itemCount == 0) {
            return null;
        }

        long[][] binnedItems = new long[binCount][];
        for (int i = 0; i < binCount; i++) {
            if (binCounter[i] == 0) {
                binnedItems[i] = null;
            } else {
                binnedItems[i] = new long[binCounter[i]];
            }
        }

        futures = new ArrayList<>(taskCount);
        for (int t = 0; t < taskCount; t++) {
            final int task = t;
            futures.add(pool.submit(() -> {
                int startIndex = (int) ((long) task * spectra.length / taskCount);
                int endIndex = (int) ((long) (task + 1) * spectra.length / taskCount);

                for (int i = startIndex; i < endIndex; i++) {
                    if (spectra[i].packedPeaks == null) {
                        continue;
                    }
                    for (long peak : spectra[i].packedPeaks) {
                        int mz = (int) (peak >> 32);
                        float mzValue = Float.intBitsToFloat(mz);
                        int binIndex = (int) (mzValue * invBinWidth);

                        // within is the fraction of a bin below the m/z; 256 * within - 128 stores
                        // it as a signed byte, e.g. 0.1 gives (int) (-102.4) = -102.
                        float within = mzValue * invBinWidth - binIndex;
                        int withinMz = (int) (256 * within - 128);
                        // tmpCounters now holds this task's next free slot in the bin. Readers
                        // take 24 bits of spectrum index, so this layout holds up to 16,777,216
                        // spectra per frame.
                        binnedItems[binIndex][tmpCounters[task][binIndex]] = (long)withinMz << 56
                                | (long)i << 32 | (int) peak;
                        tmpCounters[task][binIndex] += 1;
                    }
                }
            }));
        }

        for (Future<?> future : futures) {
            future.get();
        }

        return binnedItems;
    }

    /**
     * Only peaks whose 12-bit key lies in [mobilityLower, mobilityUpper) are binned, laid out the
     * same way as in binSpectra.
     */
    private long[][] binMobilityRange(int mobilityLower, int mobilityUpper, ExecutorService pool) throws ExecutionException, InterruptedException {
        int taskCount = Math.min((WelviVan.threadCount * 8), spectra.length);
        int[] binCounter = new int[binCount];
        int[][] tmpCounters = new int[taskCount][binCount];
        List<Future<?>> futures = new ArrayList<>(taskCount);
        for (int t = 0; t < taskCount; t ++) { // build counter
            final int task = t;
            futures.add(pool.submit(() -> {
                int startIndex = (int)((long)task * spectra.length / taskCount);
                int endIndex = (int)((long)(task + 1) * spectra.length / taskCount);

                for (int i = startIndex; i < endIndex; i ++) {
                    if (spectra[i].packedPeaks == null) {
                        continue;
                    }

                    int[] rang = findRangeBounds(spectra[i].packedPeaks, mobilityLower, mobilityUpper);
                    for (int j = rang[0]; j < rang[1]; j++) {
                        // E.g. an m/z field of 50000000 is m/z 500.
                        int binIndex = (int) ((spectra[i].packedPeaks[j] >>> 23 & 0x1fffffffL) * 1e-5f * invBinWidth);
                        tmpCounters[task][binIndex] += 1;
                    }
                }
            }));
        }

        for (Future<?> future : futures) {
            future.get();
        }

        long itemCount = 0;
        for (int i = 0; i < binCount; i ++) {
            int localCount = 0;
            for (int t = 0; t < taskCount; t ++) {
                int worker = tmpCounters[t][i];
                tmpCounters[t][i] = localCount;
                localCount += worker;
            }
            binCounter[i] = localCount;
            itemCount += localCount;
        }
        if (itemCount == 0) {
            return null;
        }

        long[][] binnedItems = new long[binCount][];
        for (int i = 0; i < binCount; i++) {
            if (binCounter[i] == 0) {
                binnedItems[i] = null;
            } else {
                binnedItems[i] = new long[binCounter[i]];
            }
        }

        futures = new ArrayList<>(taskCount);
        for (int t = 0; t < taskCount; t++) {
            final int task = t;
            futures.add(pool.submit(() -> {
                int startIndex = (int) ((long) task * spectra.length / taskCount);
                int endIndex = (int) ((long) (task + 1) * spectra.length / taskCount);

                for (int i = startIndex; i < endIndex; i++) {
                    if (spectra[i].packedPeaks == null) {
                        continue;
                    }
                    int[] rang = findRangeBounds(spectra[i].packedPeaks, mobilityLower, mobilityUpper);

                    for (int j = rang[0]; j < rang[1]; j++) {
                        float mz = (spectra[i].packedPeaks[j] >>> 23 & 0x1fffffffL) * 1e-5f;
                        int binIndex = (int) (mz * invBinWidth);

                        float within = mz * invBinWidth - binIndex;
                        int withinMz = (int) (256 * within - 128);
                        // Only the low 23 bits carry over as intensity, so the upper bits of the
                        // slot's intensity field are zero.
                        binnedItems[binIndex][tmpCounters[task][binIndex]] = (long)withinMz << 56
                                | (long)i << 32 | spectra[i].packedPeaks[j] & 0x007fffffL;
                        tmpCounters[task][binIndex] += 1;
                    }
                }
            }));
        }

        for (Future<?> future : futures) {
            future.get();
        }

        return binnedItems;
    }

    /**
     * Lower bound: the first spectrum whose retentionMs is at least the argument, or
     * spectra.length when none is. E.g. times 0, 100, 200 and a query of 150 give 2.
     */
    int findSpectrumIndex(int retentionMs) {
        int l = 0; // [)
        int r = spectra.length;
        while (l < r) {
            int middle = (l + r) / 2;
            if (spectra[middle].retentionMs < retentionMs) {
                l = middle + 1;
            } else {
                r = middle;
            }
        }
        return l;
    }

    /**
     * Same search within one frame's spectra, spectraByBin[frameIndex].
     */
    int findSpectrumIndexInBin(int retentionMs, int frameIndex) {
        // Returns the row's length when every spectrum is earlier; callers clamp it to the last
        // spectrum.
        int l = 0;
        int r = spectraByBin[frameIndex].length;
        while (l < r) {
            int middle = (l + r) / 2;
            if (spectraByBin[frameIndex][middle].retentionMs < retentionMs) {
                l = middle + 1;
            } else {
                r = middle;
            }
        }
        return l;
    }

    /**
     * Index of the first entry whose spectrum index is at least spectrumIndex, or entries.length;
     * the bin must ascend by spectrum index, as the binning passes leave it.
     */
    static int lowerBoundPeak(long[] entries, int spectrumIndex) {
        int l = 0; // lower bound on the 24-bit spectrum index
        int r = entries.length;
        while (l < r) {
            int middleIndex = (l + r) / 2;
            if (((int) (entries[middleIndex] >> 32) & 0x00ffffff) < spectrumIndex) {
                l = middleIndex + 1;
            } else {
                r = middleIndex;
            }
        }
        return l;
    }

    /**
     * A run of consecutive spectra around a peak: spectrum indices, intensities, m/z offsets in
     * 1/256-bin units, and shift, the apex position within these arrays. trimRange relies on the
     * indices being consecutive.
     */
    public static class PeakWindow {
        public int[] indices;
        public float[] intensities;
        public short[] massErrors;
        public int shift;

        public PeakWindow(int[] indices, float[] intensities, short[] massErrors, int shift) {
            this.indices = indices;
            this.intensities = intensities;
            this.massErrors = massErrors;
            this.shift = shift;
        }

        /**
         * Cuts the window to spectra [lowIndex, highIndex) by index arithmetic and returns false
         * when nothing is left or the apex is cut off; the arrays are replaced, not changed in
         * place. E.g. indices 10..20 cut to [12, 18) keep positions 2..7 and shift drops by 2.
         */
        public boolean trimRange(int lowIndex, int highIndex) { // [low, high)
            int newStart = 0;
            if (this.indices[0] < lowIndex) {
                newStart = Math.min(lowIndex - this.indices[0], this.indices.length);
            }
            int newEnd = this.indices.length;
            if (this.indices[this.indices.length - 1] > highIndex - 1) {
                newEnd = Math.max(0, this.indices.length - this.indices[this.indices.length - 1] + highIndex - 1);
            }
            if (newStart >= newEnd) {
                return false;
            }
            if (newStart != 0 || newEnd != this.indices.length) {
                indices = Arrays.copyOfRange(indices, newStart, newEnd);
                intensities = Arrays.copyOfRange(intensities, newStart, newEnd);
                massErrors = Arrays.copyOfRange(massErrors, newStart, newEnd);
                shift -= newStart; // adjust center
                if (shift < 0 || shift >= indices.length) {
                    return false; // peak center is missing
                }
            }
            return true;
        }

    }

    /**
     * Collects, for the 2 * halfWindow + 1 spectra centred on the one nearest retentionMs, the
     * most intense peak within the m/z tolerance from the bins around targetFloatMz, finds the
     * peak in that trace with matchPeaks, and returns the part around the peak, or null. It calls
     * itself with a doubled window while the peak reaches the edge and the bins hold spectra
     * beyond; from 8 that stops at 512, a 1025-spectrum window.
     */
    private PeakWindow extractWindow(long[][] map, int halfWindow, float targetFloatMz, int retentionMs, final int bin) {
        int targetScan;
        if (WelviVan.noIonMobility) {
            targetScan = Math.min(findSpectrumIndexInBin(retentionMs, bin), spectraByBin[bin].length - 1);
        } else {
            targetScan = Math.min(findSpectrumIndex(retentionMs), spectra.length - 1);
        }
        // Slot halfWindow holds targetScan, and slot p holds spectrum targetScan - halfWindow + p.
        long[] tmpBuffer = new long[2 * halfWindow + 1];
        // The m/z difference of each slot, in 1/256-bin units. It reaches +-256 near maxMz, past
        // what the top byte of a slot holds, so it is kept here and passed on as PeakWindow.massErrors.
        short[] massErrors = new short[tmpBuffer.length];

        int lowerBin = (int) (targetFloatMz * (1 - WelviVan.mzTol * 1e-6) * invBinWidth);
        int upperBin = (int) (targetFloatMz * (1 + WelviVan.mzTol * 1e-6) * invBinWidth);
        int maxPpmTolerance = (int) Math.ceil(targetFloatMz * WelviVan.mzTol * 256 * 1e-6 * invBinWidth);

        for (int currentBin = lowerBin; currentBin <= upperBin; currentBin++) {
            if (currentBin < map.length && map[currentBin] != null) {
                int targetMz = (int) (256 * (targetFloatMz * invBinWidth - currentBin));

                // Both walks start at the first entry of targetScan or later; the left walk takes
                // entries at or before it and the right walk those at or after it, each stopping
                // more than halfWindow spectra away.
                int startIndex = lowerBoundPeak(map[currentBin], targetScan);
                int left = startIndex;
                int right = startIndex;

                while (left >= 0) {
                    if (left >= map[currentBin].length) {
                        left--;
                        continue;
                    }
                    int spectrumIndex = (int) (map[currentBin][left] >> 32) & 0x00ffffff;
                    if (spectrumIndex > targetScan) {
                        left--;
                        continue;
                    }

                    int rangeLeft = targetScan - spectrumIndex;
                    if (rangeLeft > halfWindow) {
                        break;
                    }
                    // Shifting the top byte back by 128 gives 0..255.
                    int ppmDiff = (int) (map[currentBin][left] >> 56) + 128 - targetMz;
                    int windowPosition = halfWindow - rangeLeft;
                    // Per slot only the strongest peak within tolerance is kept, compared by the
                    // low 32-bit intensity.
                    if (Math.abs(ppmDiff) <= maxPpmTolerance && ((int) tmpBuffer[windowPosition]) < ((int) map[currentBin][left])) {
                        tmpBuffer[windowPosition] = ((long) ppmDiff) << 56 | (long) spectrumIndex << 32 | (int) map[currentBin][left];
                        massErrors[windowPosition] = (short) ppmDiff;
                    }
                    left -= 1;
                }

                while (right < map[currentBin].length) {
                    int spectrumIndex = (int) (map[currentBin][right] >> 32) & 0x00ffffff;
                    if (spectrumIndex < targetScan) {
                        right++;
                        continue;
                    }
                    int rangeRight = spectrumIndex - targetScan;
                    if (rangeRight > halfWindow) {
                        break;
                    }
                    int ppmDiff = (int) (map[currentBin][right] >> 56) + 128 - targetMz;
                    int windowPosition = rangeRight + halfWindow;
                    if (Math.abs(ppmDiff) <= maxPpmTolerance
                            && ((int) tmpBuffer[windowPosition]) < ((int) map[currentBin][right])) {
                        tmpBuffer[windowPosition] = ((long) ppmDiff) << 56 | (long) spectrumIndex << 32
                                | (int) map[currentBin][right];
                        massErrors[windowPosition] = (short) ppmDiff;
                    }
                    right += 1;
                }
            }
        }

        int startIndex = 0;
        int endIndex = tmpBuffer.length;
        for (int i = 0; i < tmpBuffer.length; i++) {
            if ((int) (tmpBuffer[i] >> 56) == 0 && ((int) (tmpBuffer[i] >> 32) & 0x00ffffff) == 0) {
                // empty slot: store its spectrum index, or cut the window at the spectra bounds
                int index = targetScan - halfWindow + i;
                if (index >= 0 && ((WelviVan.noIonMobility && index < spectraByBin[bin].length)
                        || (!WelviVan.noIonMobility && index < spectra.length))) {
                    tmpBuffer[i] = tmpBuffer[i] & 0xff000000ffffffffL
                            | (((long) (index & 0x0000000000ffffffL) << 32));
                } else {
                    if (index >= 0) {
                        endIndex = i;
                        break;
                    }
                    startIndex = Math.max(i + 1, startIndex);
                }
            }
        }

        if (startIndex != 0 || endIndex != tmpBuffer.length) {
            tmpBuffer = Arrays.copyOfRange(tmpBuffer, startIndex, endIndex);
            massErrors = Arrays.copyOfRange(massErrors, startIndex, endIndex);
        }

        if ((WelviVan.noIonMobility && tmpBuffer.length < 1)
                || (!WelviVan.noIonMobility && tmpBuffer.length < WelviVan.minIsotopes)) {
            return null;
        }

        int[] scanArray = new int[tmpBuffer.length];
        float[] intensityArray = new float[tmpBuffer.length];

        if (WelviVan.noIonMobility) {
            for (int i = 0; i < tmpBuffer.length; i++) {
                // The trace for matchPeaks pairs each spectrum's retention time with its
                // intensity.
                scanArray[i] = spectraByBin[bin][(int) (tmpBuffer[i] >> 32) & 0x00ffffff].retentionMs;
                intensityArray[i] = (int) tmpBuffer[i];
            }
        } else {
            for (int i = 0; i < tmpBuffer.length; i++) {
                scanArray[i] = spectra[(int) (tmpBuffer[i] >> 32) & 0x00ffffff].retentionMs;
                intensityArray[i] = (int) tmpBuffer[i];
            }
        }

        // A trace without any positive intensity has no peak.
        int nonZeroPeaks = countPositive(intensityArray);
        if (nonZeroPeaks <= 0) {
            return null;
        }

        int[] peakRanges = matchPeaks(scanArray, intensityArray, retentionMs);

        if (peakRanges == null) {
            return null;
        }

        // Lowest and highest spectrum index present in the tolerance bins, used to tell whether
        // more data lies beyond the window's edges.
        int[] leftRight = findSpectrumRange(lowerBin, upperBin, map);

        // the peak touches the window border: retry with a doubled window
        if (((peakRanges[0] == -1
                && ((int) (tmpBuffer[peakRanges[1]] >> 32) & 0x00ffffff) > leftRight[0]
                && ((int) (tmpBuffer[peakRanges[2] - 1] >> 32) & 0x00ffffff) < leftRight[1])
                || (peakRanges[1] == 0
                && ((int) (tmpBuffer[peakRanges[1]] >> 32) & 0x00ffffff) > leftRight[0])
                || (peakRanges[2] == intensityArray.length
                && ((int) (tmpBuffer[peakRanges[2] - 1] >> 32) & 0x00ffffff) < leftRight[1]))
                && halfWindow < 512) {
            return extractWindow(map, halfWindow * 2, targetFloatMz, retentionMs, bin);
        }

        if (peakRanges[0] == -1) {
            return null;
        }

        // targetScan minus the first slot's spectrum is the target's position in the buffer, and
        // it must fall inside the peak.
        if (targetScan - ((int) (tmpBuffer[0] >> 32) & 0x00ffffff) >= peakRanges[1]
                && targetScan - ((int) (tmpBuffer[0] >> 32) & 0x00ffffff) <= peakRanges[2] - 1
                && peakRanges[2] - peakRanges[1] > 0) {
            float[] copiedIntensityArray = Arrays.copyOfRange(intensityArray, peakRanges[1], peakRanges[2]);
            int[] copiedScanArray = new int[copiedIntensityArray.length];
            short[] copiedErrorArray = new short[copiedIntensityArray.length];
            short countResult = countPositive(copiedIntensityArray);
            if (WelviVan.noIonMobility && countResult <= 0) {
                return null;
            }

            for (int i = 0; i < copiedScanArray.length; i++) {
                copiedScanArray[i] = (int) (tmpBuffer[i + peakRanges[1]] >> 32) & 0x00ffffff;
                copiedErrorArray[i] = massErrors[i + peakRanges[1]];
            }

            // shift is the apex position counted from the start of the peak.
            return new PeakWindow(copiedScanArray, copiedIntensityArray, copiedErrorArray, peakRanges[0] - peakRanges[1]);
        } else {
            return null;
        }
    }

    /**
     * Two lower-bound searches on the key array[i] >> 52 give the first entry with key at least
     * lower and the first with key at least upper; the array must ascend by that key. E.g. keys 1,
     * 1, 2, 4 with [2, 4) give 2 and 3.
     */
    static int[] findRangeBounds(long[] array, int lower, int upper) { // [ ), based on the top 12 bits (MSB) of mz
        int l = 0;
        int r = array.length;
        while (l < r) {
            int middle = (r + l) / 2;
            if ((int) (array[middle] >> 52) < lower) {
                l = middle + 1;
            } else {
                r = middle;
            }
        }
        int start = l;

        l = 0;
        r = array.length;
        while (l < r) {
            int middle = (r + l) / 2;
            if ((int) (array[middle] >> 52) < upper) {
                l = middle + 1;
            } else {
                r = middle;
            }
        }

        return new int[] {start, l};
    }

    /**
     * Counts entries strictly above zero over the whole array.
     */
    public static short countPositive(float[] values) {
        return countPositiveInRange(values, 0, values.length);
    }

    public static short countPositiveInRange(float[] values, int lower, int upper) {
        short count = 0;
        for (int i = lower; i < upper; i++) {
            if (values[i] > 0) {
                count += 1;
            }
        }
        return count;
    }

    /**
     * Counts mobility keys in [lower, upper) that hold any binned peaks.
     */
    private int countNonNullBins(long[][][] bins, int lower, int upper) {
        int count = 0;
        for (int i = lower; i < upper; i++) {
            if (bins[i] != null) {
                count += 1;
            }
        }
        return count;
    }

    /**
     * Counts mobility bins in [lower, upper) that still have a window.
     */
    private int countNonNullPeaks(PeakWindow[] bins, int lower, int upper) {
        int count = 0;
        for (int i = lower; i < upper; i++) {
            if (bins[i] != null) {
                count += 1;
            }
        }
        return count;
    }

    /**
     * Uses the first and last entry of each bin as that bin's lowest and highest spectrum index.
     * Returns {Integer.MAX_VALUE, -1} when every bin is empty.
     */
    private int[] findSpectrumRange(int bin1, int bin2, long[][] buffer) {
        // The first and last entries are the extremes because binning fills each bin in ascending
        // spectrum order.
        int min = Integer.MAX_VALUE;
        int max = -1;

        for (int i = bin1; i <= bin2; i ++) {
            if (i >= buffer.length || buffer[i] == null) {
                continue;
            }
            if (((int) (buffer[i][0] >> 32) & 0x00ffffff) < min) {
                min = (int) (buffer[i][0] >> 32) & 0x00ffffff;
            }
            if (((int) (buffer[i][buffer[i].length - 1] >> 32) & 0x00ffffff) > max) {
                max = (int) (buffer[i][buffer[i].length - 1] >> 32) & 0x00ffffff;
            }
        }
        return new int[] { min, max };
    }

    /**
     * Returns array without positions [lower, upper): null when that is every position, the same
     * array when the range is empty, otherwise a new shorter copy. E.g. length 5 with [1, 3) gives
     * a0, a3, a4.
     */
    static long[] removeRange(long[] array, int lower, int upper) {
        if (lower < 0) {
            throw new RuntimeException("Left "+ lower +" is smaller than 0.");
        }
        if (upper > array.length) {
            throw new RuntimeException("Right "+ upper +" is larger than the total length "+ array.length +".");
        }
        if (upper - lower > array.length) {
            throw new RuntimeException("The range to be deleted is larger than the whole array "+ array.length +".");
        }
        if (upper < lower) {
            throw new RuntimeException("The left index "+ lower +" is larger than the right index "+ upper +".");
        }
        if (upper - lower == array.length) {
            return null;
        } else if (upper - lower == 0) {
            return array;
        }

        long[] filledArray = new long[array.length - upper + lower];
        if (lower > 0) {
            System.arraycopy(array, 0, filledArray, 0, lower);
        }
        if (upper < array.length) {
            System.arraycopy(array, upper, filledArray, lower, array.length - upper);
        }

        return filledArray;
    }

    /**
     * T is inferred as RuntimeException at each call site and the cast is erased, so any
     * Throwable, checked or not, is rethrown as is; the RuntimeException return type lets callers
     * write throw sneakyThrow(t) so the compiler sees the path end.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
