/*
 * Runs the program end to end in a child JVM on runs made by MadeRuns, then checks its exit
 * status, its log and the Intensity column it writes back into psm.tsv. setUp runs once and must
 * come first: it picks the proxy port that every run passes on and builds the shared experiment
 * that several tests only read or fail on. Tests that let the program rewrite psm.tsv build their
 * own experiment under the same temporary folder. quantify wraps run with --specdir and --psm and
 * requires exit status 0; intensities and assertTracedAndScaled read and check the table it
 * leaves.
 */
package welvivan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import unnamed.Utils;

import welvivan.MadeRuns.Elution;
import welvivan.MadeRuns.Peptide;
import welvivan.MadeRuns.Psm;
import welvivan.MadeRuns.Result;

/** The program on one experiment, run in a child JVM on made runs (two runs, the second twice as intense). */
class OneExperimentTest {
    private static final Peptide P1 = new Peptide("PEPTIDEK", 2, "", "P1");
    /**
     * P2 is the only peptide with a modification, so its 57.0215 is the observed mass that
     * readsFlagsAndModMassesFromFiles must match with a --modlist entry.
     */
    private static final Peptide P2 = new Peptide("SAMPLECK", 2, "7C(57.0215)", "P1");
    private static final Peptide P3 = new Peptide("LVNELTEFAK", 2, "", "P2");
    private static List<String> noServer; // https requests go to a closed local port, so none leaves this machine

    /**
     * Static, so JUnit makes one folder for the whole class, and the experiments of all tests sit
     * side by side in it.
     */
    @TempDir
    static Path dir;
    private static Path shared;

    @BeforeAll
    static void setUp() throws IOException {
        // Port 0 lets the system pick a free port; the socket closes when the try ends, so the
        // port is known but nothing listens on it and https connections through it are refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            noServer = List.of("-Dhttps.proxyHost=127.0.0.1", "-Dhttps.proxyPort=" + socket.getLocalPort());
        }
        // Used by keyIsRefusedWithoutLicenceServer, withoutMs1QuantLeavesTheTablesAsTheyAre and
        // refusesSpecdirPointingNowhere.
        shared = experiment("shared", ".mzML");
    }

    /** dir/name with spec/run1 and spec/run2 (twice as intense) and exp/psm.tsv holding the PSMs of both. */
    private static Path experiment(String name, String extension) throws IOException {
        Path spec = Files.createDirectories(dir.resolve(name).resolve("spec"));
        List<Psm> psms = new ArrayList<>();
        // Run r scales every elution by r, so each run2 intensity is twice its run1 value, e.g. P3
        // gives 2e6 in run1 and 4e6 in run2.
        for (int r = 1; r <= 2; r++)
            psms.addAll(MadeRuns.writeRun(spec.resolve("run" + r + extension), new double[0],
                    new Elution(P1, 60, 1e6 * r, null, true), new Elution(P2, 90, 5e5 * r, null, true), new Elution(P3, 120, 2e6 * r, null, true)));
        Path psmTsv = MadeRuns.writePsmTsv(dir.resolve(name).resolve("exp"), psms);
        // The header line gets the column name and every other line the same MadeRuns.IM value, so
        // all PSMs share one 1/K0.
        if (extension.equals(".d")) // timsTOF PSMs carry their 1/K0
            Files.write(psmTsv, Files.readAllLines(psmTsv).stream().map(l -> l + (l.startsWith("Spectrum\t") ? "\tIon Mobility" : "\t" + MadeRuns.IM)).toList());
        // Returns the experiment folder, not spec; callers resolve spec and exp/psm.tsv from it.
        return dir.resolve(name);
    }

    private static Result run(String... args) throws Exception {
        return MadeRuns.run(noServer, args);
    }

    /** Runs the program on specDir and psmTsv (none: args only) and asserts it succeeded. */
    private static Result quantify(Path specDir, Path psmTsv, String... args) throws Exception {
        // With specDir null the args go through unchanged, as with --filelist; otherwise --specdir
        // and --psm come first and the extra flags follow.
        Result result = run(specDir == null ? args : Stream.concat(Stream.of("--specdir", specDir.toString(), "--psm", psmTsv.toString()), Stream.of(args)).toArray(String[]::new));
        // The program's output is the failure message, so a failed run shows its log.
        assertEquals(0, result.status(), result.output());
        return result;
    }

    /** psm.tsv's Intensity by Spectrum. */
    private static Map<String, Double> intensities(Path psmTsv) throws IOException {
        List<String> lines = Files.readAllLines(psmTsv);
        // The Intensity column is found by header name, while the Spectrum key is always taken
        // from the first column.
        int column = List.of(lines.get(0).split("\t")).indexOf("Intensity");
        // On a duplicate Spectrum the first value is kept; LinkedHashMap keeps file order, which
        // assertTracedAndScaled needs to pair the i-th run1 entry with the i-th run2 entry.
        return lines.stream().skip(1).map(l -> l.split("\t")).collect(Collectors.toMap(c -> c[0], c -> Double.parseDouble(c[column]), (a, b) -> a, LinkedHashMap::new));
    }

    /** Every PSM got an intensity, and each peptide's run2 PSM about twice its run1 PSM. */
    private static void assertTracedAndScaled(Map<String, Double> intensity) {
        // 3 peptides times 2 runs.
        assertEquals(6, intensity.size());
        List<Double> run1 = new ArrayList<>(), run2 = new ArrayList<>();
        // Any Spectrum not starting with "run1." counts as run2, and both lists keep table order.
        intensity.forEach((spectrum, value) -> (spectrum.startsWith("run1.") ? run1 : run2).add(value));
        for (int i = 0; i < 3; i++) {
            assertTrue(run1.get(i) > 0, intensity.toString());
            // A tolerance of 0.4 accepts ratios from 1.6 to 2.4; this assumes psm.tsv lists the
            // three peptides in the same order for both runs.
            assertEquals(2, run2.get(i) / run1.get(i), 0.4, intensity.toString());
        }
    }

    @Test
    void usageAndBanner() throws Exception {
        // A --psm with no value also ends in the banner and usage, with status 1.
        for (String[] args : List.of(new String[]{"-h"}, new String[]{"--help"}, new String[]{"--psm"})) {
            Result result = run(args);
            assertEquals(1, result.status());
            assertTrue(result.output().startsWith("WelviVan version"), result.output());
            assertTrue(result.output().contains("Usage:"), result.output());
        }
    }

    @Test
    void keyIsRefusedWithoutLicenceServer() throws Exception {
        // The key check can only reach a proxy that refuses connections, so verification fails and
        // the program exits with status 1.
        Result result = run("--key", "K", "--specdir", shared.resolve("spec").toString(), "--psm", shared.resolve("exp/psm.tsv").toString());
        assertEquals(1, result.status());
        assertTrue(result.output().contains("Failed to verify license key"), result.output());
    }

    @ParameterizedTest
    @ValueSource(strings = {".mzML", ".mzXML", ".raw", ".d"})
    void quantifiesEachPsm(String extension) throws Exception {
        // Each extension gets its own folder, named by the extension without its dot (".mzML"
        // gives "mzML").
        Path exp = experiment(extension.substring(1), extension);
        quantify(exp.resolve("spec"), exp.resolve("exp/psm.tsv"));
        assertTracedAndScaled(intensities(exp.resolve("exp/psm.tsv")));
    }

    @Test
    void writesAndReusesIndex() throws Exception {
        Path exp = experiment("index", ".mzML"), psmTsv = exp.resolve("exp/psm.tsv");
        // The made table is kept because quantify writes intensities into psm.tsv in place; each
        // later run starts again from it.
        String made = Files.readString(psmTsv);
        quantify(exp.resolve("spec"), psmTsv, "--writeindex", "1");
        // --writeindex 1 leaves a .quantindex beside each run's spectra file.
        assertTrue(Files.exists(exp.resolve("spec/run1.quantindex")) && Files.exists(exp.resolve("spec/run2.quantindex")));
        Map<String, Double> first = intensities(psmTsv);

        Files.writeString(psmTsv, made);
        // Of a run's spectra file and index the program takes the one listed first in --specdir; from
        // the spectra file it finds the index beside it. Either way the index is loaded, not the spectra.
        String log = quantify(exp.resolve("spec"), psmTsv).output();
        List<String> listed;
        try (Stream<Path> files = Files.list(exp.resolve("spec"))) {
            listed = files.map(f -> f.getFileName().toString()).toList();
        }
        for (String run : List.of("run1", "run2")) {
            Path index = exp.resolve("spec/" + run + ".quantindex");
            assertTrue(log.contains("Loading " + index + "..."), log);
            // Files.list gives no fixed order, so the message about an existing index is only
            // required when the spectra file is listed before its index.
            if (listed.indexOf(run + ".mzML") < listed.indexOf(run + ".quantindex"))
                assertTrue(log.contains("There is an existing index " + index + " for run " + run + ". Will use that index"), log);
        }
        assertFalse(log.contains("Building index"), log);
        // Loading the index must give exactly the intensities that building it gave.
        assertEquals(first, intensities(psmTsv));

        // Only the indexes: the runs are quantified without their spectra.
        Path indexes = Files.createDirectories(exp.resolve("indexes"));
        // Moving leaves spec without indexes and the new folder with indexes only.
        for (String run : List.of("run1", "run2"))
            Files.move(exp.resolve("spec/" + run + ".quantindex"), indexes.resolve(run + ".quantindex"));
        Files.writeString(psmTsv, made);
        quantify(indexes, psmTsv);
        assertEquals(first, intensities(psmTsv));
    }

    @Test
    void tracesFaimsIonsAtTheirOwnVoltage() throws Exception {
        Path spec = Files.createDirectories(dir.resolve("faims/spec"));
        // P1 at both voltages, three times as intense at -65; P2 at every voltage.
        List<Psm> psms = MadeRuns.writeRun(spec.resolve("runF.mzXML"), new double[]{-45, -65},
                new Elution(P1, 60, 1e6, -45.0, true), new Elution(P1, 61, 3e6, -65.0, true), new Elution(P2, 90, 5e5, null, true));
        Path psmTsv = MadeRuns.writePsmTsv(dir.resolve("faims/exp"), psms);
        String made = Files.readString(psmTsv);
        String log = quantify(spec, psmTsv, "--writeindex", "1").output();
        // The voltages are only found if the run is read per scan; the log must list both, in this
        // order.
        assertTrue(log.contains("runF has 2 compensation voltages: -65, -45"), log);
        Map<String, Double> intensity = intensities(psmTsv);
        // psms keeps the order of the elutions passed to writeRun, so entry 0 is P1 at -45 and
        // entry 1 is P1 at -65; formatSpectrumId builds the Spectrum key from the run name and
        // scan.
        double at45 = intensity.get(Utils.formatSpectrumId("runF", psms.get(0).scan(), 2)), at65 = intensity.get(Utils.formatSpectrumId("runF", psms.get(1).scan(), 2));
        // 3e6 against 1e6 gives 3; the tolerance of 0.6 accepts 2.4 to 3.6, which holds only if
        // each voltage's ion is traced apart from the other.
        assertEquals(3, at65 / at45, 0.6, intensity.toString());
        assertTrue(intensity.values().stream().allMatch(v -> v > 0), intensity.toString());

        // The index alone: its voltages are read back from it.
        Path index = Files.move(spec.resolve("runF.quantindex"), Files.createDirectories(dir.resolve("faims/index")).resolve("runF.quantindex"));
        Files.writeString(psmTsv, made);
        log = quantify(index.getParent(), psmTsv).output();
        assertTrue(log.contains("runF has 2 compensation voltages: -65, -45"), log);
        // Quantifying from the index alone must give the same map as from the spectra.
        assertEquals(intensity, intensities(psmTsv));
    }

    @Test
    void withoutMs1QuantLeavesTheTablesAsTheyAre() throws Exception {
        Path psmTsv = shared.resolve("exp/psm.tsv");
        String before = Files.readString(psmTsv);
        // With --perform-ms1quant 0 the program still finishes but must leave psm.tsv byte for
        // byte as it was.
        String log = quantify(shared.resolve("spec"), psmTsv, "--perform-ms1quant", "0").output();
        assertTrue(log.contains("Done!"), log);
        assertEquals(before, Files.readString(psmTsv));
    }

    @Test
    void readsFlagsAndModMassesFromFiles() throws Exception {
        Path exp = experiment("filelist", ".mzML");
        // flags.tsv has a "flag\tvalue" header and then one flag and its value per row,
        // tab-separated.
        Path modList = dir.resolve("filelist/mods.txt"), fileList = Files.writeString(dir.resolve("filelist/flags.tsv"),
                "flag\tvalue\n--specdir\t" + exp.resolve("spec") + "\n--psm\t" + exp.resolve("exp/psm.tsv") + "\n--modlist\t" + modList + "\n");
        // A listed mass replaces an observed one within 0.001; an observed mass with none listed near it fails.
        Files.writeString(modList, "15.9949\n");
        // Only 15.9949 is listed, so P2's 57.0215 has no listed mass within 0.001 and the run
        // fails with status 1.
        Result result = run("--filelist", fileList.toString());
        assertEquals(1, result.status());
        assertTrue(result.output().contains("Failed to correct the modification mass 57.0214"), result.output());

        // 57.021464 lies within 0.001 of the observed 57.0215, so the modification mass can now be
        // corrected.
        Files.writeString(modList, "15.9949\n57.021464\n");
        // All flags come from the file, so quantify gets no specDir or psm path.
        String log = quantify(null, null, "--filelist", fileList.toString()).output();
        // The log echoes the specdir read from the file and the listed mod masses.
        assertTrue(log.contains("specdir = " + exp.resolve("spec")) && log.contains("mod masses:") && log.contains("57.021464"), log);
        assertTracedAndScaled(intensities(exp.resolve("exp/psm.tsv")));
    }

    @Test
    void refusesSpecdirPointingNowhere() throws Exception {
        // A --specdir naming no existing folder is refused with the same message as a missing
        // --specdir.
        Result result = run("--specdir", dir.resolve("nowhere").toString(), "--psm", shared.resolve("exp/psm.tsv").toString());
        assertEquals(1, result.status());
        assertTrue(result.output().contains("There is no spectral directory provided with --specdir or --filelist."), result.output());
    }
}
