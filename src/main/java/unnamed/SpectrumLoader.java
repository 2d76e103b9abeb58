/*
 * Loads the MS1 frames of a Bruker TDF analysis into a sorted array of Spectrum objects whose
 * peaks are packed into longs. The constructor first settles on one scan mode, 8 or 10. It then
 * splits the frame list into chunks of 512 frames that run as tasks on the executor, each task
 * reusing one file reader per thread. The tasks filter and pack peaks and share a progress counter
 * and the maxMz and maxImBin fields. A separate thread prints progress until every counted frame
 * is handled, after which the readers are closed and the spectra are sorted.
 */
package unnamed;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.LongAdder;

import org.eclipse.collections.api.tuple.primitive.LongIntPair;
import org.eclipse.collections.impl.map.mutable.primitive.LongIntHashMap;

import umich.ms.datatypes.spectrum.ISpectrum;
import umich.ms.fileio.filetypes.bruker.BrukerTdfFileBase;
import umich.ms.fileio.filetypes.bruker.FrameInfo;

import static unnamed.Utils.binToIm;
import static unnamed.Utils.LOG_DATE_FORMAT;
import static unnamed.Utils.imToBin;
import static unnamed.Utils.log;

public class SpectrumLoader {
    /**
     * Sorted with Arrays.parallelSort using Spectrum's own ordering.
     */
    public final Spectrum[] spectra;
    /**
     * The largest m/z and ion mobility bin among kept peaks; both stay -1 if no peak passes the
     * filters.
     */
    private float maxMz = -1;
    private int maxImBin = -1;
    /**
     * True when the chosen scan mode is 10.
     */
    public final boolean prmMode;

    public SpectrumLoader(String analysisPath, ExecutorService executorService) {
        try {
            if (!Files.exists(Paths.get(analysisPath))) {
                throw new FileNotFoundException("File " + analysisPath + " does not exist.");
            }

            BrukerTdfFileBase tdfFile = new BrukerTdfFileBase(analysisPath, BrukerTdfFileBase.MS2_REPORTING.FULL_2D_SPECTRUM_AS_ONE_SCAN, 1);
            // The result must be 8 or 10; any other value ends the process.
            int scanMode = detectScanMode(tdfFile.readFrameInfos());
            if (scanMode == -1) {
                log("Failed in extracting scan modes.", "ERROR");
                System.exit(1);
            }
            if (scanMode != 8 && scanMode != 10) {
                log("Scan mode " + scanMode + " is not supported.", "ERROR");
                System.exit(1);
            }

            // Counting the matching MS1 frames gives the total that the progress thread waits for,
            // so this count must use the same test as the tasks.
            int numFrames = 0;
            List<FrameInfo> frameInfoList = tdfFile.readFrameInfos();
            for (FrameInfo frameInfo : frameInfoList) {
                if (frameInfo.getMsLevel() == 1 && frameInfo.getScanMode() == scanMode) {
                    numFrames += 1;
                }
            }
            tdfFile.close();

            prmMode = (scanMode == 10);

            LongAdder spectrumCounter = new LongAdder();
            int frameChunk = 512;
            ArrayList<Future> futures = new ArrayList<>();
            // Lists.partition returns consecutive views of up to 512 frames, and each view becomes
            // one task.
            List<List<FrameInfo>> frameInfoChunkList = Lists.partition(frameInfoList, frameChunk);
            // One reader per worker thread.
            ConcurrentHashMap<Thread, BrukerTdfFileBase> threadFileMap = new ConcurrentHashMap<>();

            for (List<FrameInfo> chunk : frameInfoChunkList) {
                futures.add(executorService.submit(() -> {
                    // A reader that cannot be opened ends the process, so the null return is never
                    // used.
                    BrukerTdfFileBase reader = threadFileMap.computeIfAbsent(Thread.currentThread(), t -> {
                        try {
                            return new BrukerTdfFileBase(analysisPath, BrukerTdfFileBase.MS2_REPORTING.FULL_2D_SPECTRUM_AS_ONE_SCAN, 1);
                        } catch (Exception e) {
                            synchronized (System.out) {
                                log("Could not load " + analysisPath, "ERROR");
                                System.exit(1);
                            }
                            return null;
                        }
                    });
                    List<Spectrum> spectrumList = new ArrayList<>();

                    for (FrameInfo frame : chunk) {
                        // Frames at other MS levels or in other scan modes are skipped without
                        // being counted.
                        if (frame.getMsLevel() != 1 || frame.getScanMode() != scanMode) {
                            continue;
                        }

                        // Incremented before reading, so a frame that fails to load or has
                        // mismatched arrays still counts, and the progress loop can reach its
                        // total.
                        spectrumCounter.increment();

                        ISpectrum spectrum;
                        try {
                            spectrum = reader.readRawSpectrum(frame.getFrameId());
                        } catch (Exception e) {
                            synchronized (System.out) {
                                log("Error loading frame " + frame.getFrameId(), "ERROR");
                            }
                            continue;
                        }

                        // The three arrays are read at the same index below, so a frame whose
                        // lengths differ is skipped.
                        if (spectrum.getMZs().length != spectrum.getIntensities().length ||
                                spectrum.getIntensities().length != spectrum.getIMs().length ||
                                spectrum.getMZs().length != spectrum.getIMs().length) {
                            synchronized (System.out) {
                                log(String.format("The length of mz, intensity, or im is different: %d, %d, %d.%n",
                                        spectrum.getMZs().length, spectrum.getIntensities().length, spectrum.getIMs().length), "ERROR");
                            }
                            continue;
                        }

                        // Keyed by the packed ion mobility bin and m/z, so peaks that fall on the
                        // same pair keep only the highest intensity.
                        LongIntHashMap intensityMap = new LongIntHashMap(spectrum.getMZs().length * 2);
                        for (int i = 0; i < spectrum.getMZs().length; i += 1) {
                            double mz = spectrum.getMZs()[i];
                            double im = spectrum.getIMs()[i];
                            double intensity = spectrum.getIntensities()[i];

                            // Near-zero intensities and m/z values outside 10 to 10000 are dropped
                            // before binning.
                            if (intensity < 1e-5 || mz < 10 || mz > 10000) {
                                continue;
                            }

                            int imBin = imToBin((float) im);
                            // m/z is kept at 1e-5 resolution, so 500.12345 becomes 50012345.
                            long mzLong = Math.round(mz * 100000.0);
                            // The limits match the packed field widths: 2047 fills 11 bits,
                            // 536870911 fills 29 bits and 8388607 fills 23 bits. A larger value
                            // would overlap the neighbouring field.
                            if (imBin > 2047) {
                                log("ion mobility (" + im + ") is larger than the maximum allowed value " +
                                        binToIm(2047) + ". Ignore this peak.", "WARNING");
                                continue;
                            }
                            if (mzLong > 536870911L) {
                                log("mz (" + mz + ") is larger than the maximum allowed value 5368.709. Ignore this peak.", "WARNING");
                                continue;

                            }
                            // Intensity is capped instead of the peak being dropped, so the peak
                            // stays in the spectrum at 8388607.
                            if (intensity > 8.388607E06) {
                                log("intensity (" + (int) Math.round(intensity) + ") is larger than the maximum allowed value 8388607. Cap the intensity to 8388607.", "WARNING");
                                intensity = 8.388607E06;

                            }

                            // The maxima are shared by all worker threads, so they are raised
                            // under a lock.
                            if (mz > maxMz || imBin > maxImBin) {
                                synchronized (this) {
                                    if (mz > maxMz) {
                                        maxMz = (float) mz;
                                    }
                                    if (imBin > maxImBin) {
                                        maxImBin = imBin;
                                    }
                                }
                            }

                            // Ion mobility bin in the high bits, m/z above the low 23 bits that hold the intensity.
                            long key = (long) imBin << 52 | mzLong << 23;
                            // getIfAbsent returns 0 for a new key, and kept intensities are above
                            // 1e-5, so the first peak at a key is always stored.
                            if (intensity > intensityMap.getIfAbsent(key, 0)) {
                                intensityMap.put(key, (int) Math.round(intensity));
                            }
                        }

                        if (!intensityMap.isEmpty()) {
                            long[] peaks = new long[intensityMap.size()];
                            int j = 0;
                            for (LongIntPair pair : intensityMap.keyValuesView()) {
                                // The key's low 23 bits are zero, so adding the intensity fills
                                // them. For example, imBin 3, mzLong 50012345 and intensity 1000
                                // give (3 << 52) + (50012345 << 23) + 1000. For a non-negative
                                // bin, 11 + 29 + 23 = 63 bits leave the sign bit clear, so the
                                // ascending sort orders peaks by bin, then m/z, then intensity.
                                peaks[j] = pair.getOne() + pair.getTwo();
                                j += 1;
                            }
                            Arrays.sort(peaks);

                            // Retention time is stored in whole milliseconds, so 61.2346 s becomes
                            // 61235. Frames whose peaks were all dropped add no Spectrum.
                            spectrumList.add(new Spectrum(frame.getFrameId(),
                                    (byte) frame.getMsLevel(),
                                    (int) Math.round(frame.getRtInSeconds() * 1000.0),
                                    (short) 0,
                                    peaks));
                        }
                    }

                    return spectrumList;
                }));
            }

            System.out.print(LOG_DATE_FORMAT.format(new Date(System.currentTimeMillis())) + " [INFO] - ...");
            final int totalFrames = numFrames;
            // progress runs from 0 to 5 in 20% steps; for example, 450 of 1000 frames gives 2 and
            // prints 40%. With no matching frames the loop never runs, so there is no division by
            // zero, and the final 100% is printed by the caller after join.
            Thread printThread = new Thread(() -> {
                long checkpoint = 0;
                while (spectrumCounter.sum() != totalFrames) {
                    long progress = spectrumCounter.sum() * 5 / totalFrames;
                    if (progress > checkpoint) {
                        System.out.print(progress * 2 + "0%...");
                        checkpoint = progress;
                    }
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        log(e.getMessage(), "ERROR");
                        System.exit(1);
                    }
                }
            });
            printThread.start();

            List<Spectrum> spectrumList = new ArrayList<>();
            // get is called in submission order and waits on each task, so the readers below are
            // closed only after every task has finished.
            for (Future future : futures) {
                spectrumList.addAll((Collection<? extends Spectrum>) future.get());
            }

            for (BrukerTdfFileBase file : threadFileMap.values()) {
                file.close();
            }

            printThread.join();
            System.out.println("100%");

            // The spectrum count must fit in 24 bits, so more than 16777215 spectra throws.
            if (spectrumList.size() > 16777215) {
                throw new Exception("Spectrum number (" + spectrumList.size() +
                        ") is larger than the maximum allowed value 16777215.");
            } else {
                spectra = spectrumList.toArray(new Spectrum[0]);
                Arrays.parallelSort(spectra);
            }

            System.gc();
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    // ScanMode 8 - PASEF
    // ScanMode 10 - PRM
    private static int detectScanMode(List<FrameInfo> frameInfoList) {
        // Returns the only mode present, even one other than 8 or 10, which the constructor then
        // rejects. When several modes are present, 8 or 10 is chosen only if the other is absent,
        // and having both or neither ends the process. An empty frame list gives -1.
        Set<Integer> scanModes = new HashSet<>();
        for (FrameInfo frame : frameInfoList) {
            scanModes.add(frame.getScanMode());
        }
        if (scanModes.size() == 1) {
            return scanModes.iterator().next();
        } else if (scanModes.size() > 1) {
            if (scanModes.contains(8) && !scanModes.contains(10)) {
                log("There are multiple scan modes: " + Joiner.on(",").join(scanModes) +
                        ". Will only use the scans with mode 8 (PASEF).", "WARNING");
                return 8;
            } else if (!scanModes.contains(8) && scanModes.contains(10)) {
                log("There are multiple scan modes: " + Joiner.on(",").join(scanModes) +
                        ". Will only use the scans with mode 10 (PRM).", "WARNING");
                return 10;
            } else if (scanModes.contains(8) && scanModes.contains(10)) {
                log("There are multiple scan modes: " + Joiner.on(",").join(scanModes) +
                        ". WelviVan cannot process the data with both 8 (PASEF) and 10 (PRM).", "WARNING");
                System.exit(1);
            } else {
                log("There are multiple scan modes: " + Joiner.on(",").join(scanModes) +
                        ". None of them is 8 (PASEF) or 10 (PRM).", "WARNING");
                System.exit(1);
            }
        }
        return -1;
    }

    /**
     * Calls clearPeaks on every spectrum and then requests garbage collection; the array and its
     * Spectrum objects stay referenced.
     */
    public void clear() {
        if (spectra != null) {
            for (Spectrum spectrum : spectra) {
                spectrum.clearPeaks();
            }
        }
        System.gc();
    }

    public float getMaxMz() {
        return maxMz;
    }

    public int getMaxImBin() {
        return maxImBin;
    }

    /**
     * The constructor's catch rethrows through this, so checked errors such as
     * FileNotFoundException leave the constructor without being declared.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
