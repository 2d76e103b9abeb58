/*
 * Quantifies peptides and proteins from LC-MS spectral files and PSM tables as a command-line
 * program. run parses the arguments into public static settings, checks them, indexes every PSM
 * table through SpectraIndex, then builds one WelviVan per run. Each WelviVan loads the run's
 * spectra or a saved index and traces each PSM's precursor isotope pattern in parallel. It then
 * writes a per-run cache file. Afterwards run updates each experiment's tables and optionally does
 * match-between-runs, label quantification and combined reports. The static settings and
 * SpectraIndex must both be filled before the constructor runs, because it reads them directly.
 */
package welvivan;

import com.google.common.base.Joiner;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Table;
import com.google.common.primitives.Shorts;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.eclipse.collections.impl.map.mutable.primitive.IntIntHashMap;
import org.eclipse.collections.impl.map.mutable.primitive.IntShortHashMap;

import precise.IsotopeDistribution;

import umich.ms.fileio.filetypes.bruker.Timsdata;
import umich.ms.msfiletoolbox.MsftbxInfo;
import umich.ms.util.StringUtils;

import unnamed.CombinedReportWriter;
import unnamed.IonFdrCombiner;
import unnamed.SiteReportWriter;
import unnamed.MatchBetweenRuns;
import unnamed.IndexBuilder;
import unnamed.Localizations;
import unnamed.Experiment;
import unnamed.IonRecord;
import unnamed.UnitData;
import unnamed.ItemGroup;
import unnamed.PrecursorFeature;
import unnamed.QuantSample;
import unnamed.Spectrum;
import unnamed.Utils;
import unnamed.SpectrumLoader;
import unnamed.SpectraIndex;
import unnamed.ModMassReader;
import unnamed.MzReader;
import unnamed.QuantBinWriter;
import unnamed.AnnotationLoader;
import unnamed.Quantifier;
import unnamed.IsobaricValue;
import unnamed.PsmTsvUpdater;
import unnamed.ProteinLabelQuant;
import unnamed.LabelQuantifier;
import unnamed.LicenseVerifier;
import unnamed.LicenseKeyVerifier;

/**
 * One instance per run: the constructor does the MS1 work and keeps only the path of the cache it
 * writes. The static fields hold settings parsed by run, and other stages read them.
 */
public class WelviVan {
    public static final int minPopulatedBins = 3;
    /**
     * Each match pairs one or more residue letters (A-Z, 'n', 'c' or '*') with a signed decimal
     * mass. parseLabelMasses and parseExcludedMods both use it to read values such as
     * "KR8.0;S1.5".
     */
    private static final Pattern residueMassPattern;
    public static boolean hasCompensationVoltages;
    /**
     * Inverse of the --ionmobility flag: only the value "0" sets it to true. When true, the
     * constructor also traces every other charge state of each identified ion, and MzReader
     * spectra are indexed per compensation voltage.
     */
    public static boolean noIonMobility;
    public static boolean requantify;
    public static boolean normalize;
    public static boolean matchBetweenRuns;
    /**
     * The keys are lower-case type names, so they match the --isotype value after it is
     * lower-cased. For every type, the channel-name array and the mass array in isobaricMasses
     * have the same length and order.
     */
    public static final Map<String, String[]> isobaricChannels;
    public static final Map<String, float[]> isobaricMasses;
    /**
     * A multimap from type name to shift text, filled in the static block. A type may have no
     * entry here, as with the two dileu types.
     */
    public static final HashMultimap<String, String> isobaricMassShifts;
    public static boolean siteReports;
    public static boolean msstatsOutput;
    public static float locProbThreshold;
    public static boolean maxLfq;
    /**
     * Stored as one less than the user's value, as with minIons: --minexps 2 gives 1, and the
     * parameter log adds the 1 back.
     */
    public static int minExps;
    public static float minFreq;
    public static int topIonCount;
    /**
     * Stored as max(1, value) minus 1, so --minions 0 and --minions 1 both give 0, and --minions 3
     * gives 2.
     */
    public static int minIons;
    public static int threadCount;
    /**
     * Maps an experiment name (the name of the folder holding a psm.tsv) to that folder's absolute
     * path. As a TreeMap it iterates in name order, and a second --psm in a folder with the same
     * name replaces the first entry.
     */
    public static TreeMap<String, String> experimentDirs;
    public static float mzTol;
    public static float isoTol;
    public static int isoLevel;
    public static boolean performMs1Quant;
    public static boolean performIsoQuant;
    public static String isoType;
    public static float imTol;
    /**
     * imTolBins and mbrImTolBins are always recomputed with Utils.imToBin whenever their tolerance
     * changes, so each pair stays consistent.
     */
    public static int imTolBins;
    /**
     * Kept in milliseconds: --rttol 0.4 (minutes) gives 0.4 * 60000 = 24000, and rtTolScans
     * becomes round(24000 * 0.001) = 24.
     */
    public static int rtTolMs;
    public static int rtTolScans;
    public static byte minIsotopes;
    public static int minScans;
    public static Multimap<Character, Float> excludedMods;
    /**
     * Holds an absolute, normalized directory path ending in the file separator, or null when
     * --multidir is absent. Null also turns off match-between-runs and the combined report.
     */
    public static String multiDir;
    public static boolean ibaq;
    public static int mbrRtTolSec;
    public static float mbrImTol;
    public static int mbrImTolBins;
    public static int mbrTopRuns;
    public static float mbrMinCorr;
    public static double ionFdr;
    public static double peptideFdr;
    public static double proteinFdr;
    public static boolean writeIndex;
    public static Map<Character, Float> lightLabels;
    public static Map<Character, Float> mediumLabels;
    public static Map<Character, Float> heavyLabels;
    /**
     * Keyed by each formula's computed mass, so findFormula can search neighbours with floorKey
     * and ceilingKey. Null until --formula is given.
     */
    public static TreeMap<Float, Map<String, Integer>> formulaMasses;
    public static int uniqueness;
    public static int intensityMode;
    /**
     * Absolute path of the per-run ".quantbin2" cache written by the constructor. run copies it to
     * sample.quantPath.
     */
    private final String quantBinPath;
    
    /**
     * Builds or loads the run's MS1 index, then looks up every PSM of this run in it and writes
     * the result to the cache. With fromQuantIndex true, sample.lcmsPath must point to a saved
     * index rather than to raw spectra. SpectraIndex must already be built, because the PSM, ion
     * and peptide tables come from it.
     */
    public WelviVan(final QuantSample sample, final boolean fromQuantIndex) {
        try {
            IntShortHashMap voltageMap = new IntShortHashMap();
            IntIntHashMap parentScanByScan = new IntIntHashMap();
            // This single pool is handed to SpectrumLoader for reading and is reused later for the
            // per-PSM tasks. It is shut down only after every task result has been collected.
            final ExecutorService indexPool = Executors.newFixedThreadPool(WelviVan.threadCount);
            IndexBuilder quantIndex;
            short[] compensationVoltages;
            if (!fromQuantIndex) {
                Utils.log("Loading " + sample.lcmsPath + "...", "INFO");
                MzReader mzReader = null;
                SpectrumLoader tdfReader = null;
                float maxMz;
                int maxIm;
                Spectrum[] spectra;
                boolean prmMode;
                int ms1ScanCount = 0;
                Spectrum[][] spectraByCV = null;
                // The extension test is case-insensitive. A ".d" path is read with SpectrumLoader
                // and treated as having a single compensation voltage of 0, so every scan maps to
                // index 0 in the lookup below.
                if (sample.lcmsPath.toLowerCase().endsWith(".d")) {
                    tdfReader = new SpectrumLoader(sample.lcmsPath, indexPool);
                    // The maximum m/z of the index is the largest m/z in the file plus a fixed
                    // margin, so that isotope peaks above the highest recorded value still fall
                    // inside the index.
                    maxMz = tdfReader.getMaxMz() + 11.0055f + 5.0f;
                    maxIm = tdfReader.getMaxImBin();
                    spectra = tdfReader.spectra;
                    ms1ScanCount = spectra.length;
                    spectraByCV = null;
                    compensationVoltages = new short[] { 0 };
                    prmMode = tdfReader.prmMode;
                } else if (sample.lcmsPath.toLowerCase().endsWith(".mzxml") || sample.lcmsPath.toLowerCase().endsWith(".mzml") || sample.lcmsPath.toLowerCase().endsWith(".raw")) {
                    mzReader = new MzReader(sample.lcmsPath);
                    maxMz = mzReader.getMaxMz() + 11.0055f + 5.0f;
                    maxIm = mzReader.getMaxIonMobility();
                    // Without ion mobility, all voltage groups are indexed and their MS1 counts
                    // are added up. With ion mobility, only the first group scansByVoltage[0] is
                    // used.
                    if (WelviVan.noIonMobility) {
                        spectra = null;
                        spectraByCV = mzReader.scansByVoltage;
                        for (final Spectrum[] cvSpectra : spectraByCV) {
                            ms1ScanCount += cvSpectra.length;
                        }
                    }
                    else {
                        spectra = mzReader.scansByVoltage[0];
                        ms1ScanCount = spectra.length;
                    }
                    // The voltage array, the scan-to-voltage map and the scan-to-parent map all
                    // come from the reader. They replace the empty maps made above and are reused
                    // when the cache is written.
                    compensationVoltages = mzReader.compensationVoltages;
                    voltageMap = mzReader.compensationVoltageByScan;
                    parentScanByScan = mzReader.parentScanByScan;
                    prmMode = false;
                    if (Utils.hasNonZero(compensationVoltages)) {
                        Utils.log(sample.sampleName + " has " + compensationVoltages.length + " compensation voltages: " + Joiner.on(", ").join(Shorts.asList(compensationVoltages)), "INFO");
                    }
                }
                else {
                    throw new Exception("Don't support file " + sample.lcmsPath + ". Only support .d, .mzML, .mzXML, and .raw.");
                }
                // Any file with fewer than 10 MS1 scans stops the whole program with exit code 1,
                // not just this run.
                if (ms1ScanCount < 10) {
                    Utils.log("There are only " + ms1ScanCount + " MS1 scans in " + sample.lcmsPath + ".", "ERROR");
                    System.exit(1);
                }
                Utils.log("Building index...", "INFO");
                // The reader's spectra are consumed here. The readers are released right after the
                // index is built, so their memory is freed before quantification starts.
                quantIndex = new IndexBuilder(spectra, spectraByCV, compensationVoltages, voltageMap, parentScanByScan, maxMz, maxIm, sample.sampleName, prmMode, false);
                if (tdfReader != null) {
                    tdfReader.clear();
                }
                if (mzReader != null) {
                    mzReader.release();
                }
            }
            else {
                Utils.log("Loading " + sample.getQuantIndexPath() + "...", "INFO");
                // Loading a saved index restores the voltages and scan maps from the file, so the
                // task code below works the same way on either path.
                quantIndex = new IndexBuilder(sample.getQuantIndexPath(), sample.sampleName, false);
                compensationVoltages = quantIndex.compensationVoltages;
                voltageMap = quantIndex.compensationVoltageByScan;
                parentScanByScan = quantIndex.parentScanByScan;
                if (Utils.hasNonZero(compensationVoltages)) {
                    Utils.log(sample.sampleName + " has " + compensationVoltages.length + " compensation voltages: " + Joiner.on(", ").join(Shorts.asList(compensationVoltages)), "INFO");
                }
            }
            // A freshly built index is saved whenever --writeindex, match-between-runs or
            // requantify is on. Without --writeindex the file is only marked for deletion when the
            // JVM exits, so it stays on disk for the rest of this run.
            if ((WelviVan.writeIndex || WelviVan.matchBetweenRuns || WelviVan.requantify) && !fromQuantIndex) {
                Utils.log("Writing index to " + sample.getQuantIndexPath(), "INFO");
                quantIndex.save(sample.getQuantIndexPath());
                if (!WelviVan.writeIndex) {
                    new File(sample.getQuantIndexPath()).deleteOnExit();
                }
            }
            Utils.log("Quantifying...", "INFO");
            // psm.bin lives in the same folder as the run's psm file. It is shared by every run of
            // the experiment, so only the records whose name equals this sample's name are kept.
            final UnitData[] ms2ScansForPsms = Arrays.stream(SpectraIndex.loadPsms(sample.getPsmPath().getParent().resolve("psm.bin"))).filter(x -> x.name.equals(sample.sampleName)).toArray(UnitData[]::new);
            final int runIdx = SpectraIndex.findRunIndex(sample.sampleName);
            final IonRecord[] ionSums = SpectraIndex.loadIons();
            final ItemGroup[] peptides = SpectraIndex.getPeptides();
            final Map<Integer, PrecursorFeature[]> ions = new HashMap<Integer, PrecursorFeature[]>();
            // Up to eight tasks per thread, but never more tasks than PSMs. With no PSMs the count
            // is 0, no task is submitted, and an empty cache is still written.
            final int taskCount = Math.min(WelviVan.threadCount * 8, ms2ScansForPsms.length);
            final List<Future<Map<Integer, PrecursorFeature[]>>> taskFutures = new ArrayList<Future<Map<Integer, PrecursorFeature[]>>>(taskCount);
            for (int taskIndex = 0; taskIndex < taskCount; ++taskIndex) {
                final int threadIndex = taskIndex;
                final IntShortHashMap voltageByScan = voltageMap;
                taskFutures.add(indexPool.submit(() -> {
                    // The long cast keeps length * index from overflowing. With 10 PSMs and 4
                    // tasks the slices are [0,2), [2,5), [5,7) and [7,10), so together they cover
                    // every index exactly once.
                    final int taskStart = (int)(ms2ScansForPsms.length * (long)threadIndex / taskCount);
                    final int taskEnd = (int)(ms2ScansForPsms.length * (long)(threadIndex + 1) / taskCount);
                    // Each task writes only to its own map and reads the shared arrays and index.
                    // Results are merged on the calling thread, so no lock is needed.
                    final Map<Integer, PrecursorFeature[]> threadResults = new HashMap<Integer, PrecursorFeature[]>();
                    for (int index = taskStart; index < taskEnd; ++index) {
                        final float monoisotopicMz = ms2ScansForPsms[index].calculatedMz;
                        final float searchMz = ms2ScansForPsms[index].uncalibratedCalculatedMz;
                        // A scan with no recorded voltage counts as voltage 0. binarySearch needs
                        // compensationVoltages sorted in ascending order, and a negative result
                        // means the voltage is not in the array, which ends the program.
                        final short scanVoltage = voltageByScan.getIfAbsent(ms2ScansForPsms[index].scanNumber, (short)0);
                        final int scanVoltageIdx = Arrays.binarySearch(compensationVoltages, scanVoltage);
                        if (scanVoltageIdx < 0) {
                            Utils.log("Cannot find compensation voltage (" + scanVoltage + ") for scan " + ms2ScansForPsms[index].scanNumber, "ERROR");
                            System.exit(1);
                        }
                        // Indexed directly by charge, so one slot per charge from 0 to 7. Slots
                        // for charges that were not found stay null.
                        final PrecursorFeature[] scanFeatures = new PrecursorFeature[8];
                        // The PSM's calibrated m/z, peptide formula, retention time, ion-mobility
                        // bin and voltage index locate its isotope pattern. The uncalibrated m/z
                        // is the search position. A null result means no feature, and then the PSM
                        // gets no entry at all.
                        final PrecursorFeature precursorFeature = quantIndex.queryIsotopePattern(searchMz, peptides[ms2ScansForPsms[index].peptideIndex].formula, ms2ScansForPsms[index].retentionMs, Utils.imToBin(ms2ScansForPsms[index].ionMobility), monoisotopicMz, ms2ScansForPsms[index].charge, scanVoltageIdx, (byte)4, ms2ScansForPsms[index].ionIndex, runIdx, ms2ScansForPsms[index].scanNumber);
                        if (precursorFeature != null) {
                            scanFeatures[ms2ScansForPsms[index].charge] = precursorFeature;
                            // Other charge states are traced only when the primary charge gave a
                            // feature and the data has no ion mobility.
                            if (WelviVan.noIonMobility) {
                                final IonRecord ionSum = ionSums[ms2ScansForPsms[index].ionIndex];
                                // Trace the same ion at each of its other charge states
                                for (final byte charge : peptides[ms2ScansForPsms[index].peptideIndex].getCharges()) {
                                    if (charge != ms2ScansForPsms[index].charge) {
                                        // The other charge is looked up by the peptide and the
                                        // compensation voltage of the identified ion. If that ion
                                        // is not indexed, the program stops.
                                        final int ionSumIndex = SpectraIndex.findIonIndex(ionSum.peptideIndex, charge, ionSum.compensationVoltage);
                                        if (ionSumIndex < 0) {
                                            Utils.log("Cannot find ion " + ionSum.peptideIndex + " " + charge + " " + ionSum.compensationVoltage, "ERROR");
                                            System.exit(1);
                                        }
                                        // Moves the m/z to the new charge by removing 1.0072764
                                        // per charge, scaling the charge and adding it back. For
                                        // example, 500.5 at charge 2 becomes (500.5 - 1.0072764) *
                                        // 2 / 3 + 1.0072764 = 334.0024 at charge 3.
                                        final float precursorSearchMz = (searchMz - 1.0072764f) * ms2ScansForPsms[index].charge / charge + 1.0072764f;
                                        // Same charge conversion as the search m/z above, applied to the
                                        // monoisotopic m/z, so both stay consistent for the new
                                        // charge.
                                        final float precursorMz = (monoisotopicMz - 1.0072764f) * ms2ScansForPsms[index].charge / charge + 1.0072764f;
                                        scanFeatures[charge] = quantIndex.queryIsotopePattern(precursorSearchMz, peptides[ms2ScansForPsms[index].peptideIndex].formula, ms2ScansForPsms[index].retentionMs, Utils.imToBin(ms2ScansForPsms[index].ionMobility), precursorMz, charge, scanVoltageIdx, (byte)3, ionSumIndex, runIdx, ms2ScansForPsms[index].scanNumber);
                                    }
                                }
                            }
                            // Keyed by the PSM's key, so each PSM has at most one entry. Only the
                            // primary lookup decides whether the PSM is recorded.
                            threadResults.put(ms2ScansForPsms[index].key, scanFeatures);
                        }
                    }
                    return threadResults;
                }));
            }
            // future.get() waits for each task in submission order. A task's exception surfaces
            // here as an ExecutionException, which reaches the catch at the end of the
            // constructor.
            for (final Future<Map<Integer, PrecursorFeature[]>> future : taskFutures) {
                ions.putAll(future.get());
            }
            // Shutdown happens only after all results are in hand. The timed waits therefore just
            // reclaim threads, and the second failed wait turns into an error.
            indexPool.shutdown();
            if (!indexPool.awaitTermination(10L, TimeUnit.SECONDS)) {
                indexPool.shutdownNow();
                if (!indexPool.awaitTermination(10L, TimeUnit.SECONDS)) {
                    throw new InterruptedException("Thread pool did not terminate normally.");
                }
            }
            // The cache sits next to the psm file and is named after the sample, for example
            // "run1.quantbin2". It is deleted when the JVM exits, so it lives only for this
            // invocation.
            this.quantBinPath = sample.getPsmPath().getParent().resolve(sample.sampleName + ".quantbin2").toAbsolutePath().normalize().toString();
            new File(this.quantBinPath).deleteOnExit();
            // The cache holds the traced features together with the voltage and parent-scan maps
            // used to find them.
            QuantBinWriter.writeCache(ions, voltageMap, parentScanByScan, this.quantBinPath);
        }
        catch (Throwable error) {
            // Rethrows any failure unchanged, checked or not, so the constructor needs no throws
            // clause.
            throw sneakyThrow(error);
        }
    }
    
    /**
     * Entry point: it turns every outcome into an exit code. OutOfMemoryError gives a memory hint,
     * other exceptions print their stack trace, and both exit with 1.
     */
    public static void main(final String[] args) {
        // Fixing the locale to US keeps '.' as the decimal mark wherever numbers are formatted
        // with the default locale.
        Locale.setDefault(Locale.US);
        // Worker threads that die on an uncaught exception also stop the process with code 1,
        // rather than leaving the main thread waiting.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            e.printStackTrace();
            System.exit(1);
        });
        try {
            run(args);
        }
        catch (OutOfMemoryError e3) {
            Utils.log("Not enough memory allocated to WelviVan.\nFor ddaPASEF data with 2h gradients, WelviVan normally requires at least 20 GB memory.", "ERROR");
            System.exit(1);
        }
        catch (Exception e2) {
            e2.printStackTrace();
            System.exit(1);
        }
        // Normal completion exits explicitly with 0, which also ends any pool threads that are
        // still alive.
        System.exit(0);
    }
    
    /**
     * Runs the whole pipeline. It strips license arguments, checks any --key, expands --filelist,
     * then parses every flag into the static fields. It then validates the settings, indexes the
     * PSM tables, quantifies each run and writes reports. It stops the process with exit code 1 on
     * the first invalid input.
     */
    public static void run(final String[] args) {
        try {
            // Only SEVERE records from java.util.logging reach the root logger, which quiets
            // library output. The program's own messages go through Utils.log.
            LogManager.getLogManager().getLogger("").setLevel(Level.SEVERE);
            System.out.print(versionInfo());
            String[] argsWithoutLicense;
            // Both branches drop "--license" and the value after it from the arguments. Only the
            // first branch also takes a license path from it, or failing that finds one, and
            // checks it.
            if ("WelviVan-".contains("-Commercial-")) {
                String licensePath = null;
                final List<String> commandLine = new ArrayList<String>(args.length);
                for (int licenseArgsIdx = 0; licenseArgsIdx < args.length; ++licenseArgsIdx) {
                    if (args[licenseArgsIdx].trim().equalsIgnoreCase("--license")) {
                        if (licenseArgsIdx < args.length - 1) {
                            licenseArgsIdx += 1;
                            licensePath = args[licenseArgsIdx];
                        }
                    }
                    else {
                        commandLine.add(args[licenseArgsIdx]);
                    }
                }
                argsWithoutLicense = commandLine.toArray(new String[0]);
                if (licensePath == null) {
                    // Without --license, the first regular file whose name starts with "license"
                    // and ends with ".dat" under the jar's directory tree is used.
                    final List<Path> jarFiles = Files.walk(jarDirectory().toPath()).filter(Files::isRegularFile).filter(x -> x.getFileName().toString().startsWith("license") && x.getFileName().toString().endsWith(".dat")).collect(Collectors.toList());
                    if (jarFiles.size() > 0) {
                        licensePath = jarFiles.get(0).toAbsolutePath().toString();
                    }
                }
                if (licensePath == null) {
                    System.out.println("No license file found. Contact XXX to get a license.");
                    System.exit(1);
                }
                else {
                    // The checks run in order: a corrupt file, then the wrong product, then
                    // expiry. Each failure exits with 1, and only a license that passes all three
                    // is reported and accepted.
                    final LicenseVerifier verifier = new LicenseVerifier();
                    verifier.verify(licensePath);
                    if (!verifier.valid) {
                        System.err.println("The license (" + licensePath + ") is corrupted.");
                        System.exit(1);
                    }
                    else if (!verifier.product.toLowerCase().contains("welvivan")) {
                        System.err.println("The license (" + licensePath + ") is not valid for this product.");
                        System.exit(1);
                    }
                    else if (verifier.expired) {
                        System.err.println("The license (" + licensePath + ") has expired. Expiry date: " + verifier.expiryDate + ". Contact XXX to renew the license.");
                        System.exit(1);
                    }
                    else {
                        System.out.println("The license (" + licensePath + ") is valid. Customer: " + verifier.customer + ". Mode: " + verifier.mode + ". Expiry date: " + verifier.expiryDate + ".");
                    }
                }
            }
            else {
                // A trailing "--license" with no value is dropped on its own.
                final List<String> commandLine = new ArrayList<String>(args.length);
                for (int licenseArgsIdx = 0; licenseArgsIdx < args.length; ++licenseArgsIdx) {
                    if (args[licenseArgsIdx].trim().equalsIgnoreCase("--license")) {
                        if (licenseArgsIdx < args.length - 1) {
                            licenseArgsIdx += 1;
                        }
                    }
                    else {
                        commandLine.add(args[licenseArgsIdx]);
                    }
                }
                argsWithoutLicense = commandLine.toArray(new String[0]);
            }
            // "--key" and the value after it are removed from the arguments. Each key is checked
            // as soon as it is met, and a "--key" without a value exits.
            final List<String> commandLine = new ArrayList<String>(argsWithoutLicense.length);
            for (int licenseArgsIdx = 0; licenseArgsIdx < argsWithoutLicense.length; ++licenseArgsIdx) {
                // verifyLicense returns 1 for valid, 0 for invalid and -1 when verification could not
                // complete. Any other value ends the process.
                if (argsWithoutLicense[licenseArgsIdx].trim().equalsIgnoreCase("--key")) {
                    if (licenseArgsIdx < argsWithoutLicense.length - 1) {
                        licenseArgsIdx += 1;
                        final int licenseKeyVerified = LicenseKeyVerifier.verifyLicense(argsWithoutLicense[licenseArgsIdx]);
                        if (licenseKeyVerified == 0) {
                            System.err.println("Invalid license key. Please get a new one from https://license.example/welvivan/");
                            System.exit(1);
                        }
                        else if (licenseKeyVerified == -1) {
                            System.err.println("Failed to verify license key. Please check your internet connection or report this problem to the developer.");
                            System.exit(1);
                        }
                        else if (licenseKeyVerified == 1) {
                            System.out.println("License key verified.");
                        }
                        else {
                            System.err.println("Unknown error. Please report this problem to the developer.");
                            System.exit(1);
                        }
                    }
                    else {
                        System.err.println("Please provide a license key. You can get one from https://license.example/welvivan/");
                        System.exit(1);
                    }
                }
                else {
                    commandLine.add(argsWithoutLicense[licenseArgsIdx]);
                }
            }
            final String[] argsWithoutKey = commandLine.toArray(new String[0]);
            // The pipeline runs only when at least two arguments remain, so "-h", "--help" or a
            // single flag fall through to the usage text.
            if ((argsWithoutKey.length != 1 || !argsWithoutKey[0].trim().contentEquals("-h")) && (argsWithoutKey.length != 1 || !argsWithoutKey[0].trim().contentEquals("--help")) && argsWithoutKey.length >= 2) {
                final TreeMap<String, String> specPaths = new TreeMap<String, String>();
                final TreeSet<String> specDirs = new TreeSet<String>();
                String excludedModsText = "";
                final TreeSet<String> psmPaths = new TreeSet<String>();
                String lightText = "";
                String mediumText = "";
                String heavyText = "";
                String formulaText = "";
                String fileListPath = "";
                String modListPath = "";
                double[] modListMasses = null;
                final Map<String, String> annotationPathsByExp = new HashMap<String, String>();
                // argsWithoutKey was copied into an array before this clear, so reusing the list
                // to collect the expanded arguments leaves it untouched.
                final List<String> argList = commandLine;
                argList.clear();
                for (int fileListIdx = 0; fileListIdx < argsWithoutKey.length; ++fileListIdx) {
                    // When the next argument starts with "--", the --filelist flag is dropped and
                    // that argument is read as a flag of its own.
                    if (argsWithoutKey[fileListIdx].trim().contentEquals("--filelist")) {
                        if (!argsWithoutKey[fileListIdx + 1].trim().startsWith("--")) {
                            try {
                                fileListPath = argsWithoutKey[fileListIdx = fileListIdx + 1].trim();
                                final BufferedReader fileListPathReader = Files.newBufferedReader(Paths.get(fileListPath));
                                // The first line is a header
                                fileListPathReader.readLine();
                                String fileListLine;
                                while ((fileListLine = fileListPathReader.readLine()) != null) {
                                    fileListLine = fileListLine.trim();
                                    if (fileListLine.isEmpty()) {
                                        continue;
                                    }
                                    // Each non-blank line after the header must have at least two
                                    // tab-separated fields. These become a flag and its value, so
                                    // a line "--threads<TAB>8" is read like "--threads 8" typed on
                                    // the command line.
                                    final String[] fileListFields = fileListLine.split("\t");
                                    argList.add(fileListFields[0]);
                                    argList.add(fileListFields[1]);
                                }
                                fileListPathReader.close();
                            }
                            catch (IOException e) {
                                Utils.log(e.getMessage(), "ERROR");
                                System.exit(1);
                            }
                        }
                    }
                    else {
                        argList.add(argsWithoutKey[fileListIdx]);
                    }
                }
                final String[] argsWithoutHeader = argList.toArray(new String[0]);
                // Each value-taking flag advances i past its value. A flag given twice keeps its
                // last value, except --psm and --specdir, which add up.
                for (int i = 0; i < argsWithoutHeader.length; ++i) {
                    if (argsWithoutHeader[i].trim().contentEquals("--perform-ms1quant")) {
                        ++i;
                        WelviVan.performMs1Quant = argsWithoutHeader[i].trim().contentEquals("1");
                    }
                    else if (argsWithoutHeader[i].trim().contentEquals("--perform-isoquant")) {
                        ++i;
                        WelviVan.performIsoQuant = argsWithoutHeader[i].trim().contentEquals("1");
                    }
                    else if (argsWithoutHeader[i].trim().contentEquals("--isotol")) {
                        ++i;
                        WelviVan.isoTol = Float.parseFloat(argsWithoutHeader[i]);
                    }
                    else if (argsWithoutHeader[i].trim().contentEquals("--isolevel")) {
                        ++i;
                        WelviVan.isoLevel = Integer.parseInt(argsWithoutHeader[i]);
                    }
                    else if (argsWithoutHeader[i].trim().contentEquals("--isotype")) {
                        ++i;
                        WelviVan.isoType = argsWithoutHeader[i].trim().toLowerCase();
                    }
                    else if (argsWithoutHeader[i].trim().contentEquals("--site-reports")) {
                        ++i;
                        WelviVan.siteReports = argsWithoutHeader[i].trim().contentEquals("1");
                    }
                    else if (argsWithoutHeader[i].trim().contentEquals("--msstats")) {
                        ++i;
                        WelviVan.msstatsOutput = argsWithoutHeader[i].trim().contentEquals("1");
                    }
                    else if (argsWithoutHeader[i].trim().contentEquals("--threads")) {
                        // A zero or negative value is ignored, so the default from
                        // availableProcessors stays in effect.
                        final int j = Integer.parseInt(argsWithoutHeader[i = i + 1]);
                        if (j > 0) {
                            WelviVan.threadCount = j;
                        }
                    }
                    else if (argsWithoutHeader[i].trim().contentEquals("--mztol")) {
                        ++i;
                        WelviVan.mzTol = Float.parseFloat(argsWithoutHeader[i]);
                    }
                    else if (argsWithoutHeader[i].trim().contentEquals("--imtol")) {
                        ++i;
                        WelviVan.imTol = Float.parseFloat(argsWithoutHeader[i]);
                        WelviVan.imTolBins = Utils.imToBin(WelviVan.imTol);
                    }
                    else if (argsWithoutHeader[i].trim().contentEquals("--rttol")) {
                        ++i;
                        WelviVan.rtTolMs = Math.round(Float.parseFloat(argsWithoutHeader[i]) * 60000.0f);
                        WelviVan.rtTolScans = Math.round(WelviVan.rtTolMs * 0.001f);
                    }
                    else if (argsWithoutHeader[i].trim().contentEquals("--minisotopes")) {
                        ++i;
                        WelviVan.minIsotopes = Byte.parseByte(argsWithoutHeader[i]);
                    }
                    else if (argsWithoutHeader[i].trim().contentEquals("--psm")) {
                        ++i;
                        // Also records the psm file's folder as an experiment, keyed by the
                        // folder's name.
                        psmPaths.add(Paths.get(argsWithoutHeader[i].trim()).toAbsolutePath().normalize().toString());
                        final Path psmParentFolder = Paths.get(argsWithoutHeader[i].trim()).toAbsolutePath().normalize().getParent();
                        WelviVan.experimentDirs.put(psmParentFolder.getFileName().toString(), psmParentFolder.toString());
                    }
                    else if (argsWithoutHeader[i].trim().contentEquals("--multidir")) {
                        ++i;
                        // Appending "." and taking the parent gives the absolute directory itself,
                        // for example "out" becomes "<working dir>/out/", with the separator added
                        // at the end.
                        WelviVan.multiDir = Paths.get(argsWithoutHeader[i].trim() + File.separator + ".").toAbsolutePath().getParent().normalize() + File.separator;
                    }
                    else if (argsWithoutHeader[i].trim().contentEquals("--normalization")) {
                        ++i;
                        WelviVan.normalize = argsWithoutHeader[i].trim().contentEquals("1");
                    }
                    else if (argsWithoutHeader[i].trim().contentEquals("--minions")) {
                        ++i;
                        WelviVan.minIons = Math.max(1, Integer.parseInt(argsWithoutHeader[i])) - 1;
                    }
                    else if (argsWithoutHeader[i].trim().contentEquals("--excludemods")) {
                        // For this flag and the other optional-value flags below, a following
                        // argument that starts with "--" leaves the flag without effect. Each
                        // accepted value replaces the previous exclusion set.
                        if (!argsWithoutHeader[i + 1].trim().startsWith("--")) {
                            ++i;
                            excludedModsText = argsWithoutHeader[i].trim();
                            WelviVan.excludedMods = HashMultimap.create();
                            parseExcludedMods(WelviVan.excludedMods, excludedModsText);
                        }
                    }
                    else if (argsWithoutHeader[i].trim().contentEquals("--maxlfq")) {
                        ++i;
                        WelviVan.maxLfq = argsWithoutHeader[i].trim().contentEquals("1");
                    }
                    else if (argsWithoutHeader[i].trim().contentEquals("--ibaq")) {
                        ++i;
                        WelviVan.ibaq = argsWithoutHeader[i].trim().contentEquals("1");
                    }
                    else if (argsWithoutHeader[i].trim().contentEquals("--minexps")) {
                        ++i;
                        WelviVan.minExps = Math.max(1, Integer.parseInt(argsWithoutHeader[i])) - 1;
                    }
                    else if (argsWithoutHeader[i].trim().contentEquals("--minfreq")) {
                        ++i;
                        WelviVan.minFreq = Float.parseFloat(argsWithoutHeader[i]);
                    }
                    else if (argsWithoutHeader[i].trim().contentEquals("--tp")) {
                        ++i;
                        WelviVan.topIonCount = Integer.parseInt(argsWithoutHeader[i]);
                    }
                    else if (argsWithoutHeader[i].trim().contentEquals("--mbr")) {
                        ++i;
                        WelviVan.matchBetweenRuns = argsWithoutHeader[i].trim().contentEquals("1");
                    }
                    else if (argsWithoutHeader[i].trim().contentEquals("--mbrrttol")) {
                        ++i;
                        WelviVan.mbrRtTolSec = Math.round(Float.parseFloat(argsWithoutHeader[i]) * 60.0f);
                    }
                    else if (argsWithoutHeader[i].trim().contentEquals("--mbrimtol")) {
                        ++i;
                        WelviVan.mbrImTol = Float.parseFloat(argsWithoutHeader[i]);
                        WelviVan.mbrImTolBins = Utils.imToBin(WelviVan.mbrImTol);
                    }
                    else if (argsWithoutHeader[i].trim().contentEquals("--mbrtoprun")) {
                        ++i;
                        WelviVan.mbrTopRuns = Integer.parseInt(argsWithoutHeader[i]);
                    }
                    else if (argsWithoutHeader[i].trim().contentEquals("--mbrmincorr")) {
                        ++i;
                        WelviVan.mbrMinCorr = Float.parseFloat(argsWithoutHeader[i]);
                    }
                    else if (argsWithoutHeader[i].trim().contentEquals("--ionmobility")) {
                        ++i;
                        // Only "0" marks the data as lacking ion mobility; any other value marks
                        // it as having it.
                        WelviVan.noIonMobility = argsWithoutHeader[i].trim().contentEquals("0");
                    }
                    else if (argsWithoutHeader[i].trim().contentEquals("--ionfdr")) {
                        ++i;
                        WelviVan.ionFdr = Double.parseDouble(argsWithoutHeader[i]);
                    }
                    else if (argsWithoutHeader[i].trim().contentEquals("--peptidefdr")) {
                        ++i;
                        WelviVan.peptideFdr = Double.parseDouble(argsWithoutHeader[i]);
                    }
                    else if (argsWithoutHeader[i].trim().contentEquals("--proteinfdr")) {
                        ++i;
                        WelviVan.proteinFdr = Double.parseDouble(argsWithoutHeader[i]);
                    }
                    else if (argsWithoutHeader[i].trim().contentEquals("--locprob")) {
                        ++i;
                        // The value is clamped to [0, 1.1], so values above 1 are still accepted
                        // up to 1.1.
                        WelviVan.locProbThreshold = Utils.clamp(Float.parseFloat(argsWithoutHeader[i]), 0.0f, 1.1f);
                    }
                    else if (argsWithoutHeader[i].trim().contentEquals("--light")) {
                        // A blank value makes parseLabelMasses return null, so the label counts as
                        // not given. Text it cannot match gives an empty map, which validation
                        // rejects later.
                        if (!argsWithoutHeader[i + 1].trim().startsWith("--")) {
                            ++i;
                            lightText = argsWithoutHeader[i].trim();
                            WelviVan.lightLabels = parseLabelMasses(lightText);
                        }
                    }
                    else if (argsWithoutHeader[i].trim().contentEquals("--medium")) {
                        if (!argsWithoutHeader[i + 1].trim().startsWith("--")) {
                            ++i;
                            mediumText = argsWithoutHeader[i].trim();
                            WelviVan.mediumLabels = parseLabelMasses(mediumText);
                        }
                    }
                    else if (argsWithoutHeader[i].trim().contentEquals("--heavy")) {
                        if (!argsWithoutHeader[i + 1].trim().startsWith("--")) {
                            ++i;
                            heavyText = argsWithoutHeader[i].trim();
                            WelviVan.heavyLabels = parseLabelMasses(heavyText);
                        }
                    }
                    else if (argsWithoutHeader[i].trim().contentEquals("--requantify")) {
                        ++i;
                        WelviVan.requantify = argsWithoutHeader[i].trim().contentEquals("1");
                    }
                    else if (argsWithoutHeader[i].trim().contentEquals("--writeindex")) {
                        ++i;
                        WelviVan.writeIndex = argsWithoutHeader[i].trim().contentEquals("1");
                    }
                    else if (argsWithoutHeader[i].trim().contentEquals("--minscans")) {
                        ++i;
                        WelviVan.minScans = Integer.parseInt(argsWithoutHeader[i]);
                    }
                    else if (argsWithoutHeader[i].trim().contentEquals("--uniqueness")) {
                        ++i;
                        WelviVan.uniqueness = Integer.parseInt(argsWithoutHeader[i]);
                    }
                    else if (argsWithoutHeader[i].trim().contentEquals("--intensitymode")) {
                        ++i;
                        WelviVan.intensityMode = Integer.parseInt(argsWithoutHeader[i]);
                    }
                    else if (argsWithoutHeader[i].trim().contentEquals("--formula")) {
                        if (!argsWithoutHeader[i + 1].trim().startsWith("--")) {
                            ++i;
                            formulaText = argsWithoutHeader[i].trim();
                            WelviVan.formulaMasses = parseFormulas(formulaText);
                        }
                    }
                    else if (argsWithoutHeader[i].trim().contentEquals("--specdir")) {
                        // A path that is not an existing, readable directory is skipped with no
                        // message. The program fails later only if no spectral file is found
                        // anywhere.
                        try {
                            ++i;
                            final String s = argsWithoutHeader[i].trim();
                            final Path specDir = Paths.get(s);
                            if (Files.exists(specDir) && Files.isDirectory(specDir) && Files.isReadable(specDir)) {
                                specDirs.add(s);
                                // A non-.raw file takes precedence over a .raw file of the same run
                                final DirectoryStream<Path> specFiles = Files.newDirectoryStream(specDir, entry -> entry.toString().toLowerCase().endsWith(".d") || entry.toString().toLowerCase().endsWith(".d\\") || entry.toString().toLowerCase().endsWith(".d/") || entry.toString().toLowerCase().endsWith(".mzml") || entry.toString().toLowerCase().endsWith(".mzxml") || entry.toString().toLowerCase().endsWith(".raw") || entry.toString().toLowerCase().endsWith(".quantindex"));
                                specFiles.forEach(path -> {
                                    // Runs are keyed by the name returned from Utils.splitNameAndExtension.
                                    final String[] specName = Utils.splitNameAndExtension(path.toAbsolutePath().normalize().toString(), false);
                                    if (specPaths.containsKey(specName[0])) {
                                        // For a run name seen before, only a .raw entry is
                                        // replaced, and only by a non-.raw one. Otherwise the
                                        // first path found stays.
                                        if (specPaths.get(specName[0]).toLowerCase().endsWith(".raw") && !path.toString().toLowerCase().endsWith(".raw")) {
                                            specPaths.put(specName[0], path.toAbsolutePath().normalize().toString());
                                        }
                                    }
                                    else {
                                        specPaths.put(specName[0], path.toAbsolutePath().normalize().toString());
                                    }
                                });
                                specFiles.close();
                            }
                        }
                        catch (Exception e2) {
                            Utils.log(e2.getMessage(), "ERROR");
                            System.exit(1);
                        }
                    }
                    else if (argsWithoutHeader[i].trim().contentEquals("--annotation")) {
                        if (!argsWithoutHeader[i + 1].trim().startsWith("--")) {
                            ++i;
                            final String annotationString = argsWithoutHeader[i].trim();
                            // The value must contain exactly one '=', giving a psm.tsv path
                            // and an annotation path.
                            final long equalCount = annotationString.chars().filter(ch -> ch == '=').count();
                            if (equalCount != 1L) {
                                Utils.log("--annotation should be followed by two '=' separated values: <path to psm.tsv>=<path to annotation file>", "ERROR");
                                System.exit(1);
                            }
                            final int ind = annotationString.indexOf("=");
                            // The key is the name of the folder holding the psm.tsv, the same key
                            // --psm uses in experimentDirs, so the two can be matched up later.
                            annotationPathsByExp.put(Paths.get(argsWithoutHeader[i].substring(0, ind)).toAbsolutePath().getParent().getFileName().toString(), argsWithoutHeader[i].substring(ind + 1));
                        }
                    }
                    else if (argsWithoutHeader[i].trim().contentEquals("--modlist")) {
                        // Each line must parse as a number, or the program exits. The TreeSet
                        // sorts the masses and drops exact duplicates before
                        // Utils.mergeCloseMasses combines near-equal ones.
                        if (!argsWithoutHeader[i + 1].trim().startsWith("--")) {
                            try {
                                ++i;
                                modListPath = argsWithoutHeader[i].trim();
                                final TreeSet<Double> modListSet = new TreeSet<Double>();
                                final BufferedReader modListPathReader = Files.newBufferedReader(Paths.get(modListPath));
                                String modListLine;
                                while ((modListLine = modListPathReader.readLine()) != null) {
                                    modListSet.add(Double.parseDouble(modListLine));
                                }
                                modListPathReader.close();
                                modListMasses = Utils.mergeCloseMasses(modListSet);
                            }
                            catch (Exception e2) {
                                Utils.log(e2.getMessage(), "ERROR");
                                System.exit(1);
                            }
                        }
                    }
                    else {
                        // Any flag not listed above, including a stray value, stops the program
                        // after printing the usage text.
                        Utils.log("There is an unsupported argument: " + argsWithoutHeader[i].trim() + ".", "ERROR");
                        System.out.print(usageText());
                        System.exit(1);
                    }
                }
                // These checks apply only to MS1 quantification. They adjust or reject settings
                // before any file is read.
                if (WelviVan.performMs1Quant) {
                    if (WelviVan.multiDir != null) {
                        // The fewer-than-three-experiments rule is checked only when --multidir is
                        // set. It turns off --maxlfq and resets the minimum-experiments count to
                        // its lowest value.
                        if (WelviVan.experimentDirs.size() < 3 && WelviVan.maxLfq) {
                            Utils.log("There are only " + WelviVan.experimentDirs.size() + " experiments. Will not calculate MaxLFQ intensity.", "WARNING");
                            WelviVan.maxLfq = false;
                            WelviVan.minExps = 0;
                        }
                        if (WelviVan.experimentDirs.size() < 3 && WelviVan.minExps > 0) {
                            Utils.log("There are only " + WelviVan.experimentDirs.size() + " experiments. Setting min exps to 1.", "WARNING");
                            WelviVan.minExps = 0;
                        }
                    }
                    if (WelviVan.minIsotopes != 1 && WelviVan.minIsotopes != 2 && WelviVan.minIsotopes != 3) {
                        Utils.log("--minisotopes can only be one of 1, 2, and 3.", "ERROR");
                        System.out.print(usageText());
                        System.exit(1);
                    }
                    // Requantify needs a label set, so it is switched off silently when none of
                    // --light, --medium or --heavy is given.
                    if (WelviVan.requantify && WelviVan.lightLabels == null && WelviVan.mediumLabels == null && WelviVan.heavyLabels == null) {
                        WelviVan.requantify = false;
                    }
                    if (WelviVan.lightLabels != null && WelviVan.lightLabels.isEmpty()) {
                        Utils.log("--light has unrecognizable values.", "ERROR");
                        System.exit(1);
                    }
                    if (WelviVan.mediumLabels != null && WelviVan.mediumLabels.isEmpty()) {
                        Utils.log("--medium has unrecognizable values.", "ERROR");
                        System.exit(1);
                    }
                    if (WelviVan.heavyLabels != null && WelviVan.heavyLabels.isEmpty()) {
                        Utils.log("--heavy has unrecognizable values.", "ERROR");
                        System.exit(1);
                    }
                    // Exactly one label set given is an error. None, any two, or all three pass
                    // this test.
                    if ((WelviVan.lightLabels == null && WelviVan.mediumLabels == null && WelviVan.heavyLabels != null) || (WelviVan.lightLabels != null && WelviVan.mediumLabels == null && WelviVan.heavyLabels == null) || (WelviVan.lightLabels == null && WelviVan.mediumLabels != null && WelviVan.heavyLabels == null)) {
                        Utils.log("At least two of --light, --medium, and --heavy need to be specified if you are doing labelling quantification.", "ERROR");
                        System.exit(1);
                    }
                    // Equal sizes plus an equal union size prove equal key sets. For example,
                    // light {K,R} and heavy {K,S} both have size 2, but their union {K,R,S} has
                    // size 3, so the check fails.
                    if (WelviVan.lightLabels != null && WelviVan.heavyLabels != null) {
                        if (WelviVan.lightLabels.size() != WelviVan.heavyLabels.size()) {
                            Utils.log("--light and --heavy do not have the same set of amino acids.", "ERROR");
                            System.exit(1);
                        }
                        final Set<Character> aas = new HashSet<Character>(WelviVan.lightLabels.keySet());
                        aas.addAll(WelviVan.heavyLabels.keySet());
                        if (aas.size() != WelviVan.lightLabels.size()) {
                            Utils.log("--light and --heavy do not have the same set of amino acids.", "ERROR");
                            System.exit(1);
                        }
                    }
                    if (WelviVan.lightLabels != null && WelviVan.mediumLabels != null) {
                        if (WelviVan.lightLabels.size() != WelviVan.mediumLabels.size()) {
                            Utils.log("--light and --medium do not have the same set of amino acids.", "ERROR");
                            System.exit(1);
                        }
                        final Set<Character> aas = new HashSet<Character>(WelviVan.lightLabels.keySet());
                        aas.addAll(WelviVan.mediumLabels.keySet());
                        if (aas.size() != WelviVan.lightLabels.size()) {
                            Utils.log("--light and --medium do not have the same set of amino acids.", "ERROR");
                            System.exit(1);
                        }
                    }
                    if (WelviVan.mediumLabels != null && WelviVan.heavyLabels != null) {
                        if (WelviVan.mediumLabels.size() != WelviVan.heavyLabels.size()) {
                            Utils.log("--medium and --heavy do not have the same set of amino acids.", "ERROR");
                            System.exit(1);
                        }
                        final Set<Character> aas = new HashSet<Character>(WelviVan.mediumLabels.keySet());
                        aas.addAll(WelviVan.heavyLabels.keySet());
                        if (aas.size() != WelviVan.mediumLabels.size()) {
                            Utils.log("--medium and --heavy do not have the same set of amino acids.", "ERROR");
                            System.exit(1);
                        }
                    }
                    // Match-between-runs needs both an output directory and at least one PSM
                    // table. The single-run case is checked later, after indexing.
                    if (WelviVan.matchBetweenRuns && WelviVan.multiDir == null) {
                        Utils.log("--mbr 1 but there is no --multidir provided.", "ERROR");
                        System.out.print(usageText());
                        System.exit(1);
                    }
                    if (WelviVan.matchBetweenRuns && (psmPaths.isEmpty() || WelviVan.experimentDirs.isEmpty())) {
                        Utils.log("There is no --psm but --mbr 1.", "ERROR");
                        System.out.print(usageText());
                        System.exit(1);
                    }
                }
                // Isobaric checks: the type must be known, and there must be exactly one readable,
                // non-empty annotation file per experiment, each with one two-column row per
                // channel.
                if (WelviVan.performIsoQuant) {
                    if (!WelviVan.isobaricChannels.containsKey(WelviVan.isoType)) {
                        Utils.log("Unrecognized isobaric type: " + WelviVan.isoType + ". Only support " + String.join(", ", WelviVan.isobaricChannels.keySet()), "ERROR");
                        System.out.print(usageText());
                        System.exit(1);
                    }
                    if (annotationPathsByExp.isEmpty()) {
                        Utils.log("There is no --annotation provided.", "ERROR");
                        System.out.print(usageText());
                        System.exit(1);
                    }
                    // Because the keys are folder names, two --annotation values whose psm.tsv
                    // share a folder name count as one.
                    if (annotationPathsByExp.size() != WelviVan.experimentDirs.size()) {
                        Utils.log("The number of --annotation does not match the number of --psm.", "ERROR");
                        System.out.print(usageText());
                        System.exit(1);
                    }
                    for (final String expName : WelviVan.experimentDirs.keySet()) {
                        if (!annotationPathsByExp.containsKey(expName)) {
                            Utils.log("The experiment name in --annotation does not match the experiment name in --psm.", "ERROR");
                            System.out.print(usageText());
                            System.exit(1);
                        }
                    }
                    for (final String annotationPathStr : annotationPathsByExp.values()) {
                        final Path annotationPath = Paths.get(annotationPathStr);
                        if (!Files.exists(annotationPath) || !Files.isReadable(annotationPath) || !Files.isRegularFile(annotationPath)) {
                            Utils.log("Cannot read file " + annotationPathStr + ".", "ERROR");
                            System.out.print(usageText());
                            System.exit(1);
                        }
                    }
                    for (final String annotationPathStr : annotationPathsByExp.values()) {
                        try {
                            // A file under 4 bytes counts as empty.
                            if (Files.size(Paths.get(annotationPathStr)) < 4L) {
                                Utils.log("The annotation file " + annotationPathStr + " is empty.", "ERROR");
                                System.exit(1);
                            }
                        }
                        catch (IOException e3) {
                            Utils.log("Cannot read file " + annotationPathStr + ".", "ERROR");
                            System.exit(1);
                        }
                    }
                    for (final String annotationPathStr : annotationPathsByExp.values()) {
                        try {
                            int labeledCount = 0;
                            final BufferedReader annotationPathReader = Files.newBufferedReader(Paths.get(annotationPathStr));
                            String annotationRow;
                            while ((annotationRow = annotationPathReader.readLine()) != null) {
                                annotationRow = annotationRow.trim();
                                if (annotationRow.isEmpty()) {
                                    continue;
                                }
                                // Blank lines are skipped. Every other line must split on
                                // whitespace into exactly two fields.
                                if (annotationRow.split("\\s+").length != 2) {
                                    Utils.log("The annotation file " + annotationPathStr + " does not have two columns.", "ERROR");
                                    System.exit(1);
                                }
                                ++labeledCount;
                            }
                            annotationPathReader.close();
                            // The row count must equal the type's channel count, for example 10
                            // rows for "tmt-10".
                            if (labeledCount != WelviVan.isobaricMasses.get(WelviVan.isoType).length) {
                                Utils.log("The annotation file " + annotationPathStr + " does not have the number of rows equal to " + WelviVan.isoType, "ERROR");
                                System.exit(1);
                            }
                        }
                        catch (IOException e3) {
                            Utils.log("Cannot read file " + annotationPathStr + ".", "ERROR");
                            System.exit(1);
                        }
                    }
                }
                // At least one spectral file must have been found through --specdir, including
                // --specdir lines inside a --filelist.
                if (specPaths.isEmpty()) {
                    Utils.log("There is no spectral directory provided with --specdir or --filelist.", "ERROR");
                    System.out.print(usageText());
                    System.exit(1);
                }
                if (!psmPaths.isEmpty()) {
                    for (final String psmPathStr : psmPaths) {
                        final Path psmPath = Paths.get(psmPathStr);
                        if (!Files.exists(psmPath) || !Files.isRegularFile(psmPath)) {
                            Utils.log("Cannot read file " + psmPathStr + ".", "ERROR");
                            System.exit(1);
                        }
                    }
                }
                if (!WelviVan.experimentDirs.isEmpty()) {
                    for (final String expDirStr : WelviVan.experimentDirs.values()) {
                        final Path expDirPath = Paths.get(expDirStr);
                        if (!Files.exists(expDirPath) || !Files.isDirectory(expDirPath)) {
                            Utils.log("Cannot open directory " + expDirStr + ".", "ERROR");
                            System.exit(1);
                        }
                    }
                    // The multidir check runs only when some experiment directory exists.
                    if (WelviVan.multiDir != null && (!Files.exists(Paths.get(WelviVan.multiDir)) || !Files.isDirectory(Paths.get(WelviVan.multiDir)))) {
                        Utils.log("Cannot open directory " + WelviVan.multiDir + ".", "ERROR");
                        System.exit(1);
                    }
                }
                final String[] psmPathArr = psmPaths.toArray(new String[0]);
                // This pool is shared by ModMassReader and SpectraIndex.buildIndexes. Each run's
                // constructor makes its own pool.
                final ExecutorService pool = Executors.newFixedThreadPool(WelviVan.threadCount);
                Utils.log("Collecting variable modifications from all psm.tsv files...", "INFO");
                // Modification masses are gathered from every PSM table, plus any --modlist
                // masses, before indexing. Utils.theoreticalMasses must therefore be set first.
                Utils.theoreticalMasses = new ModMassReader(pool, modListPath, modListMasses, psmPathArr).modMasses;
                Utils.log("Loading and indexing all psm.tsv files...", "INFO");
                Path indexOutput;
                // Without --multidir, the index goes into the experiment directory whose name
                // comes first alphabetically, since experimentDirs is a TreeMap.
                if (WelviVan.multiDir == null) {
                    indexOutput = Paths.get(WelviVan.experimentDirs.values().iterator().next());
                }
                else {
                    indexOutput = Paths.get(WelviVan.multiDir);
                }
                SpectraIndex.setIndexDirectory(indexOutput);
                // This fills SpectraIndex.runs and SpectraIndex.experiments, pairing each run with
                // a spectral path from specPaths. All later steps iterate these arrays.
                SpectraIndex.buildIndexes(WelviVan.experimentDirs, pool, specPaths);
                // With a single run there is nothing to match between runs, so the flag is cleared
                // and a warning is logged.
                if (WelviVan.performMs1Quant && WelviVan.matchBetweenRuns && SpectraIndex.runs.length == 1) {
                    Utils.log("There is only one run but mbr = 1. Changing mbr to 0.", "WARNING");
                    WelviVan.matchBetweenRuns = false;
                }
                Utils.log("Parameters:", "INFO");
                Utils.log("perform-ms1quant = " + (WelviVan.performMs1Quant ? "1" : "0"), "INFO");
                Utils.log("perform-isoquant = " + (WelviVan.performIsoQuant ? "1" : "0"), "INFO");
                Utils.log("isotol = " + WelviVan.isoTol, "INFO");
                Utils.log("isolevel = " + WelviVan.isoLevel, "INFO");
                Utils.log("isotype = " + WelviVan.isoType, "INFO");
                for (final Map.Entry<String, String> path : annotationPathsByExp.entrySet()) {
                    Utils.log("annotation = " + path.getKey() + "/psm.tsv=" + path.getValue(), "INFO");
                }
                Utils.log("site-reports = " + (WelviVan.siteReports ? "1" : "0"), "INFO");
                Utils.log("msstats = " + (WelviVan.msstatsOutput ? "1" : "0"), "INFO");
                Utils.log("threads = " + WelviVan.threadCount, "INFO");
                Utils.log("mztol = " + WelviVan.mzTol, "INFO");
                // Values are logged in the units the user typed: milliseconds back to minutes,
                // seconds back to minutes, and the stored minimum counts plus one.
                Utils.log("rttol = " + WelviVan.rtTolMs / 60000.0, "INFO");
                Utils.log("imtol = " + WelviVan.imTol, "INFO");
                Utils.log("minisotopes = " + WelviVan.minIsotopes, "INFO");
                Utils.log("minscans = " + WelviVan.minScans, "INFO");
                for (final String psmPathStr : psmPaths) {
                    Utils.log("psm = " + psmPathStr, "INFO");
                }
                Utils.log("multidir = " + WelviVan.multiDir, "INFO");
                Utils.log("excludemods = " + excludedModsText, "INFO");
                Utils.log("minions = " + (WelviVan.minIons + 1), "INFO");
                Utils.log("maxlfq = " + (WelviVan.maxLfq ? "1" : "0"), "INFO");
                Utils.log("ibaq = " + (WelviVan.ibaq ? "1" : "0"), "INFO");
                Utils.log("normalization = " + (WelviVan.normalize ? "1" : "0"), "INFO");
                Utils.log("minexps = " + (WelviVan.minExps + 1), "INFO");
                Utils.log("minfreq = " + WelviVan.minFreq, "INFO");
                Utils.log("tp = " + WelviVan.topIonCount, "INFO");
                Utils.log("mbr = " + (WelviVan.matchBetweenRuns ? "1" : "0"), "INFO");
                Utils.log("mbrrttol = " + WelviVan.mbrRtTolSec / 60.0, "INFO");
                Utils.log("mbrimtol = " + WelviVan.mbrImTol, "INFO");
                Utils.log("mbrtoprun = " + WelviVan.mbrTopRuns, "INFO");
                Utils.log("mbrmincorr = " + WelviVan.mbrMinCorr, "INFO");
                Utils.log("ionmobility = " + (WelviVan.noIonMobility ? "0" : "1"), "INFO");
                Utils.log("ionfdr = " + WelviVan.ionFdr, "INFO");
                Utils.log("peptidefdr = " + WelviVan.peptideFdr, "INFO");
                Utils.log("proteinfdr = " + WelviVan.proteinFdr, "INFO");
                Utils.log("light = " + lightText, "INFO");
                Utils.log("medium = " + mediumText, "INFO");
                Utils.log("heavy = " + heavyText, "INFO");
                Utils.log("requantify = " + (WelviVan.requantify ? "1" : "0"), "INFO");
                Utils.log("writeindex = " + (WelviVan.writeIndex ? "1" : "0"), "INFO");
                Utils.log("locprob = " + WelviVan.locProbThreshold, "INFO");
                Utils.log("uniqueness = " + WelviVan.uniqueness, "INFO");
                Utils.log("intensitymode = " + WelviVan.intensityMode, "INFO");
                Utils.log("formula = " + formulaText, "INFO");
                Utils.log("filelist = " + fileListPath, "INFO");
                for (final String p : specDirs) {
                    Utils.log("specdir = " + p, "INFO");
                }
                if (WelviVan.excludedMods != null) {
                    for (final Map.Entry<Character, Float> entry : WelviVan.excludedMods.entries()) {
                        Utils.log("Excluded modifications in peptide and protein quantification: " + entry.getKey() + " " + entry.getValue(), "INFO");
                    }
                }
                if (WelviVan.lightLabels != null) {
                    for (final Map.Entry<Character, Float> entry : WelviVan.lightLabels.entrySet()) {
                        Utils.log("Light labelling: " + entry.getKey() + " " + entry.getValue(), "INFO");
                    }
                }
                if (WelviVan.mediumLabels != null) {
                    for (final Map.Entry<Character, Float> entry : WelviVan.mediumLabels.entrySet()) {
                        Utils.log("Medium labelling: " + entry.getKey() + " " + entry.getValue(), "INFO");
                    }
                }
                if (WelviVan.heavyLabels != null) {
                    for (final Map.Entry<Character, Float> entry : WelviVan.heavyLabels.entrySet()) {
                        Utils.log("Heavy labelling: " + entry.getKey() + " " + entry.getValue(), "INFO");
                    }
                }
                Utils.log("modlist = " + modListPath, "INFO");
                if (modListMasses != null) {
                    Utils.log("mod masses:", "INFO");
                    for (final double d : modListMasses) {
                        Utils.log(String.valueOf(d), "INFO");
                    }
                }
                Utils.log("Use each MS2 scan's calculated MZ in peak tracing.", "INFO");
                // Every run must have a spectral path with a supported extension, or a saved
                // index. Any failure exits.
                for (final QuantSample sample : SpectraIndex.runs) {
                    if (sample.lcmsPath != null) {
                        if (sample.lcmsPath.toLowerCase().endsWith(".d") || sample.lcmsPath.toLowerCase().endsWith(".mzxml") || sample.lcmsPath.toLowerCase().endsWith(".mzml") || sample.lcmsPath.toLowerCase().endsWith(".raw") || sample.lcmsPath.toLowerCase().endsWith(".quantindex")) {
                            continue;
                        }
                        Utils.log("Don't support file " + sample.lcmsPath + ". Only support .d, .mzML, .mzXML, .raw, and .quantindex", "ERROR");
                        System.exit(1);
                    }
                    else {
                        Utils.log("Please specify the directory containing the spectral file corresponding to " + sample.sampleName, "ERROR");
                        System.exit(1);
                    }
                }
                try {
                    // An existing ".quantindex" next to a run is reused only if its header and
                    // trailer match the current settings. A stale file is deleted, so the index is
                    // rebuilt.
                    for (final QuantSample sample : SpectraIndex.runs) {
                        if (!sample.lcmsPath.endsWith(".quantindex")) {
                            final Path quantIndexPath = Paths.get(sample.getQuantIndexPath());
                            if (Files.exists(quantIndexPath) && Files.isRegularFile(quantIndexPath) && Files.isReadable(quantIndexPath)) {
                                // An existing index is reused only if its leading hash matches the current settings and its trailing int is the negated hash
                                final FileInputStream in = new FileInputStream(quantIndexPath.toFile());
                                final DataInputStream din = new DataInputStream(new BufferedInputStream(in));
                                // The first int in the file is the settings hash the index was
                                // written with.
                                final int datapathHashCode = din.readInt();
                                // The trailer is read through a second stream on the raw file
                                // input, because the buffered stream may already have read ahead.
                                // Moving the channel position repositions only the raw input.
                                in.getChannel().position(Files.size(quantIndexPath) - 4L);
                                final DataInputStream din2 = new DataInputStream(in);
                                final int negativeHashCode = din2.readInt();
                                din.close();
                                din2.close();
                                // The hash covers the m/z tolerance, the ion-mobility setting and
                                // the sample name. Changing any of them, or a file whose trailer
                                // is not the negated header, makes the index stale.
                                if (datapathHashCode == ("1.3.0 --imBinWidth 0.002 --inverseMzFactor 1.0E-5 --mztol " + WelviVan.mzTol + " --ionmobility " + !WelviVan.noIonMobility + " " + sample.sampleName).hashCode() && datapathHashCode == -1 * negativeHashCode) {
                                    Utils.log("There is an existing index " + quantIndexPath + " for run " + sample + ". Will use that index in the analysis.", "INFO");
                                    // Pointing lcmsPath at the index makes the constructor below
                                    // load it instead of the raw spectra.
                                    sample.lcmsPath = quantIndexPath.toString();
                                    continue;
                                }
                                Files.deleteIfExists(quantIndexPath);
                            }
                        }
                    }
                    // Isobaric results from all runs are collected here, by sample name and PSM
                    // key, before the tables are updated per experiment.
                    final Table<String, Integer, IsobaricValue> quantResults = HashBasedTable.create();
                    for (final QuantSample sample : SpectraIndex.runs) {
                        if (sample.lcmsPath == null) {
                            throw new FileNotFoundException("Please specify the spectral file corresponding to " + sample);
                        }
                        // The ".quantindex" extension alone selects loading a saved index over
                        // reading raw spectra.
                        if (WelviVan.performMs1Quant) {
                            WelviVan quant;
                            if (sample.lcmsPath.endsWith(".quantindex")) {
                                quant = new WelviVan(sample, true);
                            }
                            else {
                                quant = new WelviVan(sample, false);
                            }
                            // Later stages find the run's cache through sample.quantPath.
                            sample.quantPath = quant.quantBinPath;
                        }
                        if (WelviVan.performIsoQuant) {
                            final Quantifier isoQuantifier = new Quantifier(sample);
                            final Map<Integer, IsobaricValue> values = isoQuantifier.getResults();
                            for (final Map.Entry<Integer, IsobaricValue> entry : values.entrySet()) {
                                quantResults.put(sample.sampleName, entry.getKey(), entry.getValue());
                            }
                        }
                    }
                    // Each experiment's tables are updated once here. With isobaric quantification
                    // this uses the annotations; otherwise Localizations runs with false.
                    if (!WelviVan.experimentDirs.isEmpty()) {
                        Utils.log("Updating Philosopher's tables...", "INFO");
                        for (int experimentIdx = 0; experimentIdx < SpectraIndex.experiments.length; ++experimentIdx) {
                            if (WelviVan.performIsoQuant) {
                                final String annotationPathStr = annotationPathsByExp.get(SpectraIndex.experiments[experimentIdx].name);
                                if (annotationPathStr == null || !Files.exists(Paths.get(annotationPathStr)) || !Files.isReadable(Paths.get(annotationPathStr))) {
                                    Utils.log("There are no annotation files for the experiment " + SpectraIndex.experiments[experimentIdx].name, "ERROR");
                                    System.exit(1);
                                }
                                final AnnotationLoader annotationLoader = new AnnotationLoader(annotationPathStr);
                                new PsmTsvUpdater(SpectraIndex.experiments[experimentIdx].directory, quantResults, annotationLoader.annotations);
                            }
                            else {
                                new Localizations(experimentIdx, SpectraIndex.experiments[experimentIdx].directory, false);
                            }
                        }
                    }
                    if (WelviVan.performMs1Quant) {
                        // Match-between-runs transfers identifications between runs, then combines
                        // FDR over the per-run files it produced, and finally updates each
                        // experiment's tables again with true.
                        if (WelviVan.matchBetweenRuns) {
                            new MatchBetweenRuns();
                            Utils.log("Estimating match-between-runs FDR...", "INFO");
                            final List<String> mbrBins = new ArrayList<String>(SpectraIndex.runs.length);
                            for (final QuantSample sample : SpectraIndex.runs) {
                                // Library runs are skipped when collecting the files. A missing
                                // file for a run is only a warning.
                                if (!sample.library) {
                                    final String mbrBinPath = sample.getMbrBinPath();
                                    if (Files.exists(Paths.get(mbrBinPath)) && Files.isRegularFile(Paths.get(mbrBinPath))) {
                                        mbrBins.add(mbrBinPath);
                                    }
                                    else {
                                        Utils.log("There is no mbr file for run " + sample + ". May be because it failed in MBR.", "WARNING");
                                    }
                                }
                            }
                            // With no MBR file at all the flag is cleared, so later stages act as
                            // if match-between-runs had been off. The tables are still rewritten.
                            if (mbrBins.isEmpty()) {
                                Utils.log("There is no MBR result.", "WARNING");
                                WelviVan.matchBetweenRuns = false;
                            }
                            else {
                                new IonFdrCombiner(mbrBins);
                            }
                            Utils.log("Updating Philosopher's tables...", "INFO");
                            for (int experimentIdx = 0; experimentIdx < SpectraIndex.experiments.length; ++experimentIdx) {
                                new Localizations(experimentIdx, SpectraIndex.experiments[experimentIdx].directory, true);
                            }
                        }
                        if (!WelviVan.experimentDirs.isEmpty()) {
                            // Label quantification runs per experiment and writes one set of
                            // tables for each sample it quantified.
                            if (WelviVan.lightLabels != null || WelviVan.mediumLabels != null || WelviVan.heavyLabels != null) {
                                Utils.log("Performing label quant...", "INFO");
                                for (final Experiment experiment : SpectraIndex.experiments) {
                                    final LabelQuantifier labelQuantifier = new LabelQuantifier(experiment.directory);
                                    for (final QuantSample sample : labelQuantifier.quants.keySet()) {
                                        labelQuantifier.writeTables(experiment.directory, sample);
                                    }
                                }
                            }
                            // Combined output is made only with --multidir. Experiments whose
                            // names start with "lib", in any case, are left out.
                            if (WelviVan.multiDir != null) {
                                Utils.log("Combining experiments and estimating protein intensity...", "INFO");
                                // Experiments whose names start with "lib" are left out of the combined report
                                final TreeMap<String, String> realExperimentDirs = new TreeMap<String, String>();
                                for (final String exp : WelviVan.experimentDirs.keySet()) {
                                    if (!exp.toLowerCase().startsWith("lib")) {
                                        realExperimentDirs.put(exp, WelviVan.experimentDirs.get(exp));
                                    }
                                }
                                // Label runs get protein-level label quantification. Otherwise the
                                // combined report is written, followed by site reports only when
                                // --site-reports is on and the report found localization data.
                                if (WelviVan.lightLabels != null || WelviVan.mediumLabels != null || WelviVan.heavyLabels != null) {
                                    new ProteinLabelQuant(realExperimentDirs);
                                }
                                else {
                                    final CombinedReportWriter combinedReportWriter = new CombinedReportWriter(realExperimentDirs);
                                    if (WelviVan.siteReports && combinedReportWriter.hasLocalization) {
                                        Utils.log("Generating modification reports...", "INFO");
                                        new SiteReportWriter();
                                    }
                                }
                            }
                        }
                    }
                    Utils.log("Done!", "INFO");
                }
                catch (Exception e4) {
                    e4.printStackTrace();
                    Utils.log(e4.getMessage(), "ERROR");
                    System.exit(1);
                }
            }
            else {
                // Reached for help requests or fewer than two arguments. It prints the usage text
                // and exits with 1.
                System.out.println(usageText());
                System.exit(1);
            }
        }
        catch (Throwable error) {
            throw sneakyThrow(error);
        }
    }
    
    /**
     * Builds the help text printed for help requests and after most argument errors.
     */
    private static String usageText() {
        final StringBuilder sb = new StringBuilder();
        sb.append("Usage:\n");
        sb.append("\tjava -jar WelviVan.jar <options> --specdir <one directory to the spectral files> --psm <path to psm.tsv file> --psm <path to psm.tsv file>...\n");
        sb.append("\tOR\n");
        sb.append("\tjava -jar WelviVan.jar <options> --filelist <path to filelist file>\n");
        sb.append("Options:\n");
        sb.append("\t--specdir <string>     # Directory containing the spectral files (d/mzml/mzxml/raw/quantindex). One --specdir indicates one spectral directory and can have multiple --specdir.\n");
        sb.append("\t--perform-ms1quant 0/1 # Perform MS1 quantification. 0 = no, 1 = yes. Default: 1\n");
        sb.append("\t--perform-isoquant 0/1 # Perform isobaric labeling quantification. 0 = no, 1 = yes. Default: 0\n");
        sb.append("\t--isotol <float>       # MS2 tolerance in ppm. Default: 10\n");
        sb.append("\t--isolevel <int>       # Isobaric quantification level. 2 = MS2, 3 = MS3. Default: 2\n");
        sb.append("\t--isotype <string>     # Isobaric quantification type. Case insensitive. Support iTRAQ-4, iTRAQ-8, TMT-0, TMT-2, TMT-6, TMT-10, TMT-11, TMT-16, TMT-18, TMT-35, sCLIP-6, iBT-16, DiLeu-12, DiLeu-1, DeAla-13. Default: TMT-10\n");
        sb.append("\t--annotation <string>  # Annotation file info for the isobaric quantification. Format: <path to psm.tsv>=<path to annotation file>. One --annotation indicates one annotation file and can have multiple --annotation. Default: <blank>\n");
        sb.append("\t--site-reports 0/1     # Generate site reports. 0 = no, 1 = yes. The psm.tsv need to have the modification localization modification columns. Default: 1\n");
        sb.append("\t--msstats 0/1          # Generate MSstats input files. 0 = no, 1 = yes. Default: 0\n");
        sb.append("\t--threads <integer>    # Number of threads. 0 = all logical cores. Default: 0\n");
        sb.append("\t--mztol <float>        # MS1 tolerance in PPM. Default: 10.0\n");
        sb.append("\t--imtol <float>        # 1/K0 tolerance. Default: 0.05\n");
        sb.append("\t--rttol <float>        # Retention time tolerance. Unit: min. Default: 0.4\n");
        sb.append("\t--psm <string>         # Path to Philosopher's psm.tsv. One --psm indicates one psm.tsv and can have multiple --psm.\n");
        sb.append("\t--multidir <string>    # Output directory for the multi-experimental result. Optional. Default: <blank>\n");
        sb.append("\t--normalization 0/1    # Normalize the intensities across all runs. Default: 1\n");
        sb.append("\t--minisotopes 1/2/3    # Minimum isotopes required in feature extraction. Default: 2\n");
        sb.append("\t--minscans <integer>   # Minimum MS1 scans required in feature extraction. Default: 3\n");
        sb.append("\t--minions <integer>    # Minimum ions required in quantifying proteins. Only for MaxLFQ intensity. Default: 1\n");
        sb.append("\t--excludemods <string> # Excluded modifications in quantifying peptide sequences and proteins. Format: <amino acid><mass>;... Default: <blank>\n");
        sb.append("\t--maxlfq 0/1           # Calculate MaxLFQ intensity. 0 = no, 1 = yes. Default: 1\n");
        sb.append("\t--ibaq 0/1             # [experimental] Calculate iBAQ intensity. The iBAQ intensity is normalized by the protein length, not the number of theoretical peptides. 0 = no, 1 = yes. Default: 0\n");
        sb.append("\t--minexps <int>        # Minimum experiments in picking an ion for quantifying proteins. Only for intensity, not for MaxLFQ intensity. Default: 1\n");
        sb.append("\t--minfreq <float>      # Minimum required frequency of an ion being selected for protein quantification. Only for intensity, not for MaxLFQ intensity. Default: 0\n");
        sb.append("\t--tp <int>             # Number of ions used in quantifying each protein. If 0, using all ions. For intensity, not for MaxLFQ intensity. Default: 0\n");
        sb.append("\t--mbr 0/1              # Perform match-between-runs. Default: 0\n");
        sb.append("\t--mbrrttol <float>     # Retention time tolerance used in match-between-runs. Unit: min. Default: 1.0\n");
        sb.append("\t--mbrimtol <float>     # 1/K0 tolerance used in match-between-runs. Default: 0.05\n");
        sb.append("\t--mbrtoprun <integer>  # Maximum number of donor runs for each acceptor run. Default: 10\n");
        sb.append("\t--mbrmincorr <float>   # Minimum correlation coefficient between a donor run and its acceptor run. Default: 0\n");
        sb.append("\t--ionmobility 0/1      # The data has ion mobility information or not (for conventional LC-MS data). Default: 0\n");
        sb.append("\t--ionfdr <float>       # Transferred ion false discovery rate threshold. Default: 0.01\n");
        sb.append("\t--peptidefdr <float>   # Transferred peptide false discovery rate threshold. Default: 1\n");
        sb.append("\t--proteinfdr <float>   # Transferred protein false discovery rate threshold. Default: 1\n");
        sb.append("\t--light <string>       # Light labelling mass. Format: <amino acids><mass>;<amino acids><mass>;... Optional. Default: <blank>\n");
        sb.append("\t--medium <string>      # Medium labelling mass. Format: <amino acids><mass>;<amino acids><mass>;... Optional. Default: <blank>\n");
        sb.append("\t--heavy <string>       # Heavy labelling mass. Format: <amino acids><mass>;<amino acids><mass>;... Optional. Default: <blank>\n");
        sb.append("\t--formula <string>     # List the formula of the modifications used in the data. Required if want to perform isotope-labeling quantification. Format: <chemical composition>;<chemical composition>... example: C(2)H(2)O;HO(3)P;2H(4)C(2). Default: <blank>\n");
        sb.append("\t--requantify 0/1       # Re-quantify unidentified feature based on identified feature. Only activate when --light, --medium, or --heavy is not empty. Default: 1\n");
        sb.append("\t--writeindex 0/1       # Write indexed file on disk for further usage. 0 = no, 1 = yes. Default: 0\n");
        sb.append("\t--locprob <float>      # Localization probability threshold. Default: 0\n");
        sb.append("\t--filelist <string>    # A file containing flags. Default: <blank>\n");
        sb.append("\t--uniqueness 0/1/2     # Peptide-protein uniqueness. 0 = unique+razor, 1 = unique only, 2 = all. Default: 0\n");
        sb.append("\t--intensitymode 0/1  # The mode to calculate the ion intensity. 0 = apex, 1 = area. Default: 0\n");
        sb.append("\t--modlist <string>     # A file lists modification masses. Those masses are used to remove the mass discrepancy due to rounding errors. Default: <blank>\n");
        return sb.toString();
    }
    
    /**
     * Reads text such as "KR8.0;n4.0" into a map from residue to mass: here K and R map to 8.0 and
     * n maps to 4.0. A residue named again later takes the later mass. Characters outside the
     * pattern are skipped.
     */
    private static Map<Character, Float> parseLabelMasses(final String labelMassString) {
        final Map<Character, Float> labelMassMap = new HashMap<Character, Float>();
        final Matcher matcher = WelviVan.residueMassPattern.matcher(labelMassString.trim());
        while (matcher.find()) {
            final char[] residues = matcher.group(1).toCharArray();
            final float mass = Float.parseFloat(matcher.group(2));
            for (final char residue : residues) {
                // '*' stands for every residue A-Z plus both termini
                if (residue == '*') {
                    // Looping up to '[', the character right after 'Z', covers the letters A to Z.
                    // With 'n' and 'c' that gives 28 entries for one '*'.
                    for (char e = 'A'; e < '['; ++e) {
                        labelMassMap.put(e, mass);
                    }
                    labelMassMap.put('n', mass);
                    labelMassMap.put('c', mass);
                }
                else {
                    labelMassMap.put(residue, mass);
                }
            }
        }
        // A blank value gives null, so the caller treats the label as not given. Text that matches
        // nothing gives an empty map, which the caller refuses.
        if (labelMassString.trim().isEmpty()) {
            return null;
        }
        return labelMassMap;
    }
    
    /**
     * Works like parseLabelMasses but adds to a multimap, so one residue can keep several excluded
     * masses. HashMultimap stores a repeated residue-mass pair only once.
     */
    private static void parseExcludedMods(final Multimap<Character, Float> excludedMods, final String excludedModsString) {
        final Matcher matcher = WelviVan.residueMassPattern.matcher(excludedModsString.trim());
        while (matcher.find()) {
            final char[] residues = matcher.group(1).toCharArray();
            final float mass = Float.parseFloat(matcher.group(2));
            for (final char residue : residues) {
                if (residue == '*') {
                    for (char e = 'A'; e < '['; ++e) {
                        excludedMods.put(e, mass);
                    }
                    excludedMods.put('n', mass);
                    excludedMods.put('c', mass);
                }
                else {
                    excludedMods.put(residue, mass);
                }
            }
        }
    }
    
    /**
     * Splits on ';' and keys each parsed formula by its computed mass, cast to float. Two formulas
     * with the same float mass leave only the later one.
     */
    private static TreeMap<Float, Map<String, Integer>> parseFormulas(final String text) {
        final TreeMap<Float, Map<String, Integer>> formulas = new TreeMap<Float, Map<String, Integer>>();
        final String[] parts = text.split(";");
        for (final String part : parts) {
            final Map<String, Integer> formula = IsotopeDistribution.stringToFormula(part);
            final float mass = (float)IsotopeDistribution.calculateMass(formula);
            formulas.put(mass, formula);
        }
        return formulas;
    }
    
    /**
     * Returns null when no formulas were given. Otherwise it returns the formula whose mass lies
     * strictly within tolerance, and stops the program if none does.
     */
    public static Map<String, Integer> findFormula(final float mass, final float tolerance) {
        if (WelviVan.formulaMasses == null || WelviVan.formulaMasses.isEmpty()) {
            return null;
        }
        // The lower neighbour is tried first and wins whenever it is within tolerance, even if the
        // upper one is closer. With keys 42.01 and 42.05, mass 42.04 and tolerance 0.05, the
        // result is 42.01.
        final Float floorKey = WelviVan.formulaMasses.floorKey(mass);
        if (floorKey != null && Math.abs(floorKey - mass) < tolerance) {
            return WelviVan.formulaMasses.get(floorKey);
        }
        final Float ceilingKey = WelviVan.formulaMasses.ceilingKey(mass);
        if (ceilingKey != null && Math.abs(ceilingKey - mass) < tolerance) {
            return WelviVan.formulaMasses.get(ceilingKey);
        }
        // No neighbour within tolerance ends the program, so callers never receive null while
        // formulas exist.
        Utils.log("Could not find the formula for " + mass, "ERROR");
        System.exit(1);
        return null;
    }
    
    /**
     * Builds the banner printed at start-up. Failures in the system or Java lookups become
     * placeholder lines, so the banner is always printed.
     */
    private static String versionInfo() {
        final StringBuilder sb = new StringBuilder();
        sb.append("WelviVan version WelviVan-1.11.11\n");
        sb.append("Batmass-IO version " + MsftbxInfo.getVersion() + "\n");
        sb.append("timsdata library version " + Timsdata.getLoadedLibName() + "\n");
        sb.append("(c) Example Institute\n");
        try {
            sb.append(systemInfo() + "\n");
        }
        catch (Exception ex) {
            sb.append("Could not get system info\n");
        }
        try {
            sb.append(javaInfo() + "\n");
        }
        catch (Exception ex2) {
            sb.append("Could not get java info\n");
        }
        // Reports the JVM's maximum heap in whole gigabytes: 21474836480 bytes / 2^30 rounds to
        // 20.
        sb.append(String.format("JVM started with %d GB memory\n", (int)Math.round(Runtime.getRuntime().maxMemory() / Math.pow(2.0, 30.0))));
        return sb.toString();
    }
    
    /**
     * A missing or blank OS name or architecture is shown as "?".
     */
    private static String systemInfo() {
        String osName = System.getProperty("os.name");
        if (StringUtils.isNullOrWhitespace(osName)) {
            osName = "?";
        }
        String arch = architecture();
        if (StringUtils.isNullOrWhitespace(arch)) {
            arch = "?";
        }
        return "System OS: " + osName + ", Architecture: " + arch;
    }
    
    /**
     * Joins three system properties with ", ". A blank property is left out but its separator is
     * kept, leaving an empty slot.
     */
    private static String javaInfo() {
        final List<String> properties = Arrays.asList("java.version", "java.vm.name", "java.vm.vendor");
        final StringBuilder sb = new StringBuilder("Java Info: ");
        for (int i = 0; i < properties.size(); ++i) {
            final String propVal = System.getProperty(properties.get(i));
            if (!StringUtils.isNullOrWhitespace(propVal)) {
                sb.append(propVal);
            }
            if (i < properties.size() - 1) {
                sb.append(", ");
            }
        }
        return sb.toString();
    }
    
    /**
     * On Windows, PROCESSOR_ARCHITEW6432 is tried before PROCESSOR_ARCHITECTURE, since a 32-bit
     * process on 64-bit Windows sees only the first as the true architecture. Elsewhere, and as
     * the final fallback, os.arch is used.
     */
    private static String architecture() {
        try {
            if (isWindows()) {
                final String arch = System.getenv("PROCESSOR_ARCHITEW6432");
                if (arch != null) {
                    return arch;
                }
                final String arch2 = System.getenv("PROCESSOR_ARCHITECTURE");
                if (arch2 != null) {
                    return arch2;
                }
            }
            else {
                final String osarch = System.getProperty("os.arch");
                if (osarch != null) {
                    return osarch;
                }
            }
        }
        catch (IllegalArgumentException ex) {}
        return System.getProperty("os.arch");
    }
    
    private static boolean isWindows() {
        final String opsys = System.getProperty("os.name");
        // An absent os.name is treated as Windows.
        if (opsys == null) {
            return true;
        }
        return opsys.toLowerCase().startsWith("win");
    }
    
    /**
     * Finds the folder holding the running code, for example "/C:/tools/app.jar" becomes
     * "C:/tools/app.jar", giving "C:/tools". A classes directory is returned as is, and any other
     * location falls back to the working directory.
     */
    private static File jarDirectory() {
        try {
            String location = URLDecoder.decode(WelviVan.class.getProtectionDomain().getCodeSource().getLocation().getPath(), "UTF-8");
            // Strip the leading slash of Windows paths such as "/C:/..."
            if (location.startsWith("/") && location.length() > 2 && location.charAt(2) == ':') {
                location = location.substring(1);
            }
            final File file = new File(location);
            if (file.isDirectory()) {
                return file;
            }
            if (file.getName().toLowerCase().endsWith(".jar")) {
                return file.getParentFile();
            }
            return new File(".");
        }
        catch (Exception ex) {
            System.err.println("Error getting jar parent directory: " + ex.getMessage());
            ex.printStackTrace();
            System.exit(1);
            return null;
        }
    }
    
    // Rethrows any throwable, checked or not, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        // Type erasure turns the cast to T into no runtime check. The compiler treats the throw as
        // unchecked, so callers can write "throw sneakyThrow(e)" for checked exceptions.
        throw (T) thrown;
    }
    
    static {
        // Defaults for every setting, applied before main runs, so flags that run does not see
        // keep these values.
        residueMassPattern = Pattern.compile("([A-Znc*]+)([0-9.+-]+)");
        WelviVan.hasCompensationVoltages = false;
        WelviVan.noIonMobility = true;
        WelviVan.requantify = true;
        WelviVan.normalize = true;
        WelviVan.matchBetweenRuns = false;
        isobaricChannels = new HashMap<String, String[]>();
        isobaricMasses = new HashMap<String, float[]>();
        isobaricMassShifts = HashMultimap.create();
        WelviVan.siteReports = true;
        WelviVan.msstatsOutput = true;
        WelviVan.locProbThreshold = 0.0f;
        WelviVan.maxLfq = true;
        WelviVan.minExps = 0;
        WelviVan.minFreq = 0.0f;
        WelviVan.topIonCount = 0;
        WelviVan.minIons = 0;
        // The default thread count is the number of logical processors, which matches the usage
        // text's "0 = all logical cores", since run ignores non-positive values.
        WelviVan.threadCount = Runtime.getRuntime().availableProcessors();
        WelviVan.experimentDirs = new TreeMap<String, String>();
        WelviVan.mzTol = 10.0f;
        WelviVan.isoTol = 10.0f;
        WelviVan.isoLevel = 2;
        WelviVan.performMs1Quant = true;
        WelviVan.performIsoQuant = false;
        // The default isobaric type must be one of the lower-case keys registered below, or
        // --perform-isoquant 1 fails validation.
        WelviVan.isoType = "tmt-10";
        WelviVan.imTol = 0.05f;
        WelviVan.imTolBins = Utils.imToBin(WelviVan.imTol);
        // 24000 ms is 0.4 minutes. rtTolScans is derived here in the same way as for --rttol.
        WelviVan.rtTolMs = 24000;
        WelviVan.rtTolScans = Math.round(WelviVan.rtTolMs * 0.001f);
        WelviVan.minIsotopes = 2;
        WelviVan.minScans = 3;
        WelviVan.excludedMods = null;
        WelviVan.multiDir = null;
        WelviVan.ibaq = false;
        WelviVan.mbrRtTolSec = 60;
        WelviVan.mbrImTol = 0.05f;
        WelviVan.mbrImTolBins = Utils.imToBin(WelviVan.mbrImTol);
        WelviVan.mbrTopRuns = 10;
        WelviVan.mbrMinCorr = 0.0f;
        WelviVan.ionFdr = 0.01;
        WelviVan.peptideFdr = 1.0;
        WelviVan.proteinFdr = 1.0;
        WelviVan.writeIndex = false;
        WelviVan.lightLabels = null;
        WelviVan.mediumLabels = null;
        WelviVan.heavyLabels = null;
        WelviVan.formulaMasses = null;
        WelviVan.uniqueness = 0;
        WelviVan.intensityMode = 0;
        // Each isobaric type registers parallel channel-name and reporter-mass arrays, and most
        // also add a mass-shift entry. The annotation row check compares against the length of the
        // mass array.
        WelviVan.isobaricChannels.put("itraq-4", new String[] { "114", "115", "116", "117" });
        WelviVan.isobaricMasses.put("itraq-4", new float[] { 114.1112f, 115.1083f, 116.1116f, 117.115f });
        WelviVan.isobaricMassShifts.put("itraq-4", "144.1");
        WelviVan.isobaricChannels.put("itraq-8", new String[] { "113", "114", "115", "116", "117", "118", "119", "121" });
        WelviVan.isobaricMasses.put("itraq-8", new float[] { 113.1078f, 114.1112f, 115.1083f, 116.1116f, 117.1149f, 118.112f, 119.1153f, 121.122f });
        WelviVan.isobaricMassShifts.put("itraq-8", "304.");
        WelviVan.isobaricChannels.put("tmt-0", new String[] { "126" });
        WelviVan.isobaricMasses.put("tmt-0", new float[] { 126.12772f });
        WelviVan.isobaricMassShifts.put("tmt-0", "2");
        WelviVan.isobaricChannels.put("tmt-2", new String[] { "126", "127C" });
        WelviVan.isobaricMasses.put("tmt-2", new float[] { 126.12772f, 127.13108f });
        WelviVan.isobaricMassShifts.put("tmt-2", "225.1");
        WelviVan.isobaricChannels.put("tmt-6", new String[] { "126", "127N", "128C", "129N", "130C", "131N" });
        WelviVan.isobaricMasses.put("tmt-6", new float[] { 126.12772f, 127.12476f, 128.13443f, 129.13147f, 130.14114f, 131.13818f });
        WelviVan.isobaricMassShifts.put("tmt-6", "229.1");
        WelviVan.isobaricChannels.put("tmt-10", new String[] { "126", "127N", "127C", "128N", "128C", "129N", "129C", "130N", "130C", "131N" });
        WelviVan.isobaricMasses.put("tmt-10", new float[] { 126.12772f, 127.12476f, 127.13108f, 128.12811f, 128.13443f, 129.13147f, 129.13779f, 130.13483f, 130.14114f, 131.13818f });
        WelviVan.isobaricMassShifts.put("tmt-10", "229.1");
        WelviVan.isobaricChannels.put("tmt-11", new String[] { "126", "127N", "127C", "128N", "128C", "129N", "129C", "130N", "130C", "131N", "131C" });
        WelviVan.isobaricMasses.put("tmt-11", new float[] { 126.12772f, 127.12476f, 127.13108f, 128.12811f, 128.13443f, 129.13147f, 129.13779f, 130.13483f, 130.14114f, 131.13818f, 131.1445f });
        WelviVan.isobaricMassShifts.put("tmt-11", "229.1");
        WelviVan.isobaricChannels.put("tmt-16", new String[] { "126", "127N", "127C", "128N", "128C", "129N", "129C", "130N", "130C", "131N", "131C", "132N", "132C", "133N", "133C", "134N" });
        WelviVan.isobaricMasses.put("tmt-16", new float[] { 126.12772f, 127.12476f, 127.13108f, 128.12811f, 128.13443f, 129.13147f, 129.13779f, 130.13483f, 130.14114f, 131.13818f, 131.1445f, 132.14154f, 132.14786f, 133.1449f, 133.15121f, 134.14824f });
        WelviVan.isobaricMassShifts.put("tmt-16", "304.2");
        WelviVan.isobaricChannels.put("tmt-18", new String[] { "126", "127N", "127C", "128N", "128C", "129N", "129C", "130N", "130C", "131N", "131C", "132N", "132C", "133N", "133C", "134N", "134C", "135N" });
        WelviVan.isobaricMasses.put("tmt-18", new float[] { 126.12772f, 127.12476f, 127.13108f, 128.12811f, 128.13443f, 129.13147f, 129.13779f, 130.13483f, 130.14114f, 131.13818f, 131.1445f, 132.14154f, 132.14786f, 133.1449f, 133.15121f, 134.14824f, 134.15457f, 135.1516f });
        WelviVan.isobaricMassShifts.put("tmt-18", "304.2");
        WelviVan.isobaricChannels.put("tmt-35", new String[] { "126", "127N", "127C", "128N", "128C", "129N", "129C", "130N", "130C", "131N", "131C", "132N", "132C", "133N", "133C", "134N", "134C", "135N", "127D", "128ND", "128CD", "129ND", "129CD", "130ND", "130CD", "131ND", "131CD", "132ND", "132CD", "133ND", "133CD", "134ND", "134CD", "135ND", "135CD" });
        WelviVan.isobaricMasses.put("tmt-35", new float[] { 126.12772f, 127.12476f, 127.13108f, 128.12811f, 128.13443f, 129.13147f, 129.13779f, 130.13483f, 130.14114f, 131.13818f, 131.1445f, 132.14154f, 132.14786f, 133.1449f, 133.15121f, 134.14824f, 134.15457f, 135.1516f, 127.134f, 128.13104f, 128.13736f, 129.1344f, 129.14072f, 130.13774f, 130.14407f, 131.1411f, 131.14743f, 132.14445f, 132.15077f, 133.14781f, 133.15413f, 134.15117f, 134.15749f, 135.15453f, 135.16084f });
        WelviVan.isobaricMassShifts.put("tmt-35", "304.2");
        WelviVan.isobaricChannels.put("sclip-6", new String[] { "300", "301N", "301C", "302N", "302O", "302C" });
        WelviVan.isobaricMasses.put("sclip-6", new float[] { 300.1918f, 301.1888f, 301.1951f, 302.1922f, 302.196f, 302.1985f });
        WelviVan.isobaricMassShifts.put("sclip-6", "481.2");
        WelviVan.isobaricChannels.put("ibt-16", new String[] { "114", "115N", "115C", "116N", "116C", "117N", "117C", "118N", "118C", "119N", "119C", "120N", "120C", "121N", "121C", "122" });
        WelviVan.isobaricMasses.put("ibt-16", new float[] { 114.1277f, 115.1248f, 115.1311f, 116.1281f, 116.1344f, 117.1315f, 117.1378f, 118.1348f, 118.1411f, 119.1382f, 119.1445f, 120.1415f, 120.1479f, 121.1449f, 121.1512f, 122.1482f });
        WelviVan.isobaricMassShifts.put("ibt-16", "227.1");
        // This type and "dileu-1" register channels and masses but no mass-shift entry.
        WelviVan.isobaricChannels.put("dileu-12", new String[] { "115a", "115b", "116a", "116b", "116c", "117a", "117b", "117c", "118a", "118b", "118c", "118d" });
        WelviVan.isobaricMasses.put("dileu-12", new float[] { 115.12476f, 115.13108f, 116.12811f, 116.13444f, 116.14028f, 117.13147f, 117.137314f, 117.14363f, 118.13483f, 118.14067f, 118.14699f, 118.15283f });
        WelviVan.isobaricChannels.put("dileu-1", new String[] { "114" });
        WelviVan.isobaricMasses.put("dileu-1", new float[] { 114.12772f });
        WelviVan.isobaricChannels.put("trp-2", new String[] { "597", "603" });
        WelviVan.isobaricMasses.put("trp-2", new float[] { 597.4083f, 603.4284f });
        WelviVan.isobaricMassShifts.put("trp-2", "875");
        WelviVan.isobaricChannels.put("deala-13", new String[] { "100", "101a", "101b", "102a", "102b", "102c", "103a", "103b", "103c", "104a", "104b", "105a", "105b" });
        WelviVan.isobaricMasses.put("deala-13", new float[] { 100.11208f, 101.10911f, 101.11543f, 102.11247f, 102.11879f, 102.12463f, 103.11582f, 103.12166f, 103.12798f, 104.1255f, 104.13134f, 105.12253f, 105.12885f });
        WelviVan.isobaricMassShifts.put("deala-13", "203.1");
    }
}
