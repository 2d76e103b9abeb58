package welvivan;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.DoubleStream;

import precise.IsotopeDistribution;

import unnamed.Density;
import unnamed.TestSpectra;
import unnamed.Utils;

/**
 * Made input for end-to-end tests: peptides with their m/z and isotope envelope, one run written as
 * a spectra file (an MS1 scan every second, each peptide eluting as a Gaussian, one MS2 scan at the
 * apex of each identified peptide) and an experiment's psm.tsv holding the PSMs of its runs.
 */
public class MadeRuns {
    public static final int SECONDS = 180; // run length: MS1 scans at 1, 2, ..., 180 s
    public static final double SIGMA = 6; // elution width (s)
    public static final int ISOTOPES = 4; // isotopes written per envelope
    public static final double IM = 1.001; // 1/K0 of every ion in a .d run (mid-bin)
    private static final Pattern MOD_MASS = Pattern.compile("\\(([0-9.-]+)\\)");

    /** The program's output and exit status, from a run in a child JVM (the program exits). */
    public record Result(int status, String output) {
    }

    /** Runs the program with args in a child JVM (with the extra JVM options given first), output and status. */
    public static Result run(List<String> jvmOptions, String... args) throws IOException, InterruptedException {
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp", System.getProperty("java.class.path")));
        command.addAll(jvmOptions);
        command.add(WelviVan.class.getName());
        command.addAll(List.of(args));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // The output is read to the end before waitFor, so a child that fills the pipe cannot
        // block while the parent waits. Stderr is merged into the same stream.
        String output = new String(process.getInputStream().readAllBytes());
        return new Result(process.waitFor(), output);
    }

    /** A peptide ion; mods as in "Assigned Modifications" ("N-term(42.0106), 5C(57.0215)", or ""), their masses added to the mass. */
    public record Peptide(String sequence, int charge, String mods, String protein) {
        /** Neutral monoisotopic mass. */
        public double mass() {
            double mass = IsotopeDistribution.calculateMass(IsotopeDistribution.peptideToMonoFormula(sequence));
            for (Matcher m = MOD_MASS.matcher(mods); m.find(); )
                mass += Double.parseDouble(m.group(1));
            return mass;
        }

        public double mz() {
            return mass() / charge + IsotopeDistribution.PROTON;
        }

        /** Theoretical isotope abundances (sum 1), as the program computes them for this mass. */
        public double[] isotopes() {
            return Density.isotopeDistribution(mass(), null);
        }
    }

    /**
     * A peptide in a run: apex (s), apex intensity of the whole envelope, FAIMS voltage (null = in
     * every MS1 scan), identified (one MS2 scan at the apex and a PSM) and MS2 peaks (m/z, intensity
     * pairs, e.g. reporter ions; none gives one fragment peak).
     */
    public record Elution(Peptide peptide, double apexSeconds, double abundance, Double cv, boolean identified, double... ms2Peaks) {
    }

    /** A PSM: run, MS2 scan number, its RT (s) and voltage (null = none). */
    public record Psm(String run, int scan, double rtSeconds, Double cv, Peptide peptide) {
    }

    /**
     * Writes the run to file (run name = file name without extension; .mzXML gives mzXML, .d a .d
     * folder of the MS1 frames, any other name mzML), its MS1 scans taking the voltages cvs in turn
     * (none = no FAIMS). Every MS1 scan also holds a background peak, so none is empty. Returns the
     * PSMs of the identified peptides.
     */
    public static List<Psm> writeRun(Path file, double[] cvs, Elution... elutions) throws IOException {
        String run = Utils.splitNameAndExtension(file.toString(), false)[0];
        List<TestSpectra.Scan> scans = new ArrayList<>();
        List<Psm> psms = new ArrayList<>();
        for (int i = 0; i < SECONDS; i++) {
            double t = i + 1;
            // The voltages cycle by scan. With cvs {a, b}, the scans at 1, 2 and 3 s take a, b and
            // a.
            Double cv = cvs.length == 0 ? null : cvs[i % cvs.length];
            // The background peak keeps every MS1 scan non-empty. TreeMap holds the peaks in m/z
            // order.
            TreeMap<Double, Double> peaks = new TreeMap<>(Map.of(445.12003, 1000.0));
            for (Elution e : elutions) {
                // A peptide with a voltage is written only into the scans of that voltage.
                if (e.cv != null && !e.cv.equals(cv))
                    continue;
                // This is a Gaussian elution. One SIGMA (6 s) from the apex, the height is
                // abundance * exp(-0.5), about 0.61 of the abundance.
                double height = e.abundance * Math.exp(-0.5 * Math.pow((t - e.apexSeconds) / SIGMA, 2));
                double[] isotopes = e.peptide.isotopes();
                for (int k = 0; k < Math.min(ISOTOPES, isotopes.length); k++) {
                    // Isotope peaks of intensity 1 or less are left out. merge sums peaks that
                    // fall on the same m/z.
                    if (height * isotopes[k] > 1)
                        peaks.merge(e.peptide.mz() + k * IsotopeDistribution.C13_DIFF / e.peptide.charge, height * isotopes[k], Double::sum);
                }
            }
            // This is the 1-based number of this MS1 scan, taken before it is added. Its MS2 scans
            // name it as parent.
            int parent = scans.size() + 1;
            scans.add(TestSpectra.ms1(parent, t / 60, cv, peaks.entrySet().stream().flatMapToDouble(p -> DoubleStream.of(p.getKey(), p.getValue())).toArray()));
            for (int j = 0; j < elutions.length; j++) {
                Elution e = elutions[j];
                // A peptide with a voltage is seen only every cvs.length seconds, so its MS2
                // window widens to match.
                double step = e.cv == null ? 1 : cvs.length; // seconds between the MS1 scans it is in
                // The half-open window [t - step/2, t + step/2) puts the MS2 in exactly one of the
                // scans the peptide is in. With 3 voltages, an apex of 10.4 s falls in the window
                // of t = 10, [8.5, 11.5).
                if (e.identified && (e.cv == null || e.cv.equals(cv)) && e.apexSeconds >= t - step / 2 && e.apexSeconds < t + step / 2) {
                    // Each MS2 comes after its parent, and MS2 scans of different peptides in the
                    // same MS1 scan get distinct RTs. For j = 0 at t = 10, rt is 10.01 s.
                    double rt = t + 0.01 * (j + 1);
                    scans.add(TestSpectra.ms2(scans.size() + 1, rt / 60, cv, e.peptide.mz(), e.peptide.charge, parent, e.ms2Peaks.length > 0 ? e.ms2Peaks : new double[]{175.11895, 1000}));
                    // scans.size() now equals the number just given to this MS2 scan.
                    psms.add(new Psm(run, scans.size(), rt, cv, e.peptide));
                }
            }
        }
        TestSpectra.Scan[] array = scans.toArray(new TestSpectra.Scan[0]);
        // The weights sum to 10, so dividing by 10 keeps each peak's total intensity. For example,
        // 1000 becomes 100, 200, 400, 200, 100.
        if (file.toString().endsWith(".d")) { // MS1 frames only, each peak spread over five 1/K0 bins around IM (weights 1, 2, 4, 2, 1)
            TestSpectra.Scan[] frames = Arrays.stream(array).filter(s -> s.msLevel == 1).toArray(TestSpectra.Scan[]::new);
            for (int i = 0; i < frames.length; i++) {
                TestSpectra.Scan s = frames[i];
                // Five output peaks per input peak, as (m/z, intensity) pairs, with one 1/K0 value
                // each.
                double[] peaks = new double[10 * s.mz.length], im = new double[5 * s.mz.length];
                for (int k = 0; k < im.length; k++) {
                    peaks[2 * k] = s.mz[k / 5];
                    peaks[2 * k + 1] = s.intensity[k / 5] * new double[]{1, 2, 4, 2, 1}[k % 5] / 10;
                    // The five 1/K0 values are IM - 0.004, IM - 0.002, IM, IM + 0.002 and IM +
                    // 0.004.
                    im[k] = IM + 0.002 * (k % 5 - 2);
                }
                // Scan numbers keep counting the dropped MS2 scans, so the PSM scan numbers still
                // match the mzML/mzXML numbering.
                frames[i] = TestSpectra.ms1(s.num, s.rtMinutes, s.cv, peaks);
                frames[i].im = im;
            }
            TestSpectra.writeDotD(file, frames);
        } else if (file.toString().endsWith(".mzXML"))
            TestSpectra.writeMzXML(file, array);
        else
            TestSpectra.writeMzML(file, array);
        return psms;
    }

    /**
     * Writes expDir/psm.tsv (the folder is made) with one row per PSM: probability 0.99, observed =
     * calculated m/z. Compensation Voltage comes last: rows are trimmed when rewritten, so none may
     * end in empty cells, and isobaric quant reads the cells after Mapped Proteins as numbers.
     */
    public static Path writePsmTsv(Path expDir, List<Psm> psms) throws IOException {
        StringBuilder sb = new StringBuilder("Spectrum\tSpectrum File\tPeptide\tPrev AA\tNext AA\tCharge\tRetention\tObserved Mass\tCalibrated Observed Mass\t"
                + "Observed M/Z\tCalibrated Observed M/Z\tCalculated M/Z\tExpectation\tHyperscore\tProbability\tProtein Start\tProtein End\tIntensity\t"
                + "Assigned Modifications\tObserved Modifications\tIs Unique\tProtein\tProtein ID\tEntry Name\tGene\tProtein Description\tMapped Genes\t"
                + "Mapped Proteins\tCompensation Voltage\n");
        for (Psm p : psms) {
            Peptide q = p.peptide;
            // The same mass and m/z are written as observed, calibrated and calculated values.
            String mass = String.valueOf(q.mass()), mz = String.valueOf(q.mz());
            sb.append(String.join("\t", Utils.formatSpectrumId(p.run, p.scan, q.charge), expDir.resolve("interact-" + p.run + ".pep.xml").toString(),
                    q.sequence, "-", "-", String.valueOf(q.charge), String.valueOf(p.rtSeconds), mass, mass, mz, mz, mz, "1.0E-5", "30.0", "0.99",
                    "1", String.valueOf(q.sequence.length()), "0", q.mods, "", "true", q.protein, q.protein, q.protein, q.protein, q.protein, "", "",
                    String.valueOf(p.cv == null ? 0 : p.cv))).append('\n');
        }
        // createDirectories returns expDir, so psm.tsv lands inside the folder it just made.
        return Files.writeString(Files.createDirectories(expDir).resolve("psm.tsv"), sb);
    }
}
