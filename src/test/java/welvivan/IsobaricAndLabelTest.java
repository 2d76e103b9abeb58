/*
 * Synthetic runs are built through MadeRuns as spectra files plus psm.tsv tables. The program then
 * runs in a child JVM with command-line options, and the tests read back the tables it writes or
 * rewrites. They check reporter intensities, purity and light/heavy log2 ratios per run and across
 * experiments. Refusal cases check only that the exit status is 1 and that the output contains the
 * expected message.
 */
package welvivan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import unnamed.TestSpectra;
import welvivan.MadeRuns.Elution;
import welvivan.MadeRuns.Peptide;
import welvivan.MadeRuns.Psm;

/** Isobaric (--perform-isoquant) and labelling (--light/--medium/--heavy) quantification, run as the program in a child JVM. */
class IsobaricAndLabelTest {
    /**
     * Channel names and reporter m/z values share one order; reporters and the annotation files
     * index into both.
     */
    private static final String[] TMT10 = {"126", "127N", "127C", "128N", "128C", "129N", "129C", "130N", "130C", "131N"};
    private static final double[] TMT10_MZ = {126.127726, 127.124761, 127.131081, 128.128116, 128.134436, 129.131471, 129.137790, 130.134825, 130.141145, 131.138180};
    /**
     * %d is filled with the K position, for example 8 for PEPTIDEK's final K.
     */
    private static final String TMT_MODS = "N-term(229.1629), %dK(229.1629)";
    /**
     * Passed as --light, --heavy and --formula. The heavy value and the formula each hold one
     * ;-separated entry for K and one for R.
     */
    private static final String LIGHT = "KR0", HEAVY = "K8.0142;R10.0083", FORMULA = "C(-6)13C(6)N(-2)15N(2);C(-6)13C(6)N(-4)15N(4)";

    /** m/z, intensity pairs of the given channels (indices into TMT10) with the given intensities. */
    private static double[] reporters(int[] channels, double... intensities) {
        // intensities must have at least as many values as channels.
        double[] peaks = new double[2 * channels.length];
        for (int i = 0; i < channels.length; i++) {
            peaks[2 * i] = TMT10_MZ[channels[i]];
            peaks[2 * i + 1] = intensities[i];
        }
        return peaks;
    }

    /** An annotation file naming channel i "s(i+1)". */
    private static Path annotation(Path file, String... channels) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < channels.length; i++)
            sb.append(channels[i]).append(" s").append(i + 1).append('\n');
        return Files.writeString(file, sb);
    }

    /** The rows of a tab-separated table, keyed by header. */
    private static List<Map<String, String>> table(Path file) throws IOException {
        List<String> lines = Files.readAllLines(file);
        // A limit of -1 keeps trailing empty cells, so cells stay aligned with their headers.
        String[] header = lines.get(0).split("\t", -1);
        List<Map<String, String>> rows = new ArrayList<>();
        for (String line : lines.subList(1, lines.size())) {
            String[] cells = line.split("\t", -1);
            Map<String, String> row = new HashMap<>();
            // A line with more cells than the header throws ArrayIndexOutOfBoundsException.
            for (int i = 0; i < cells.length; i++)
                row.put(header[i], cells[i]);
            rows.add(row);
        }
        return rows;
    }

    private static Map<String, String> row(List<Map<String, String>> rows, String column, String value) {
        // Returns the first matching row; throws NoSuchElementException when no row matches.
        return rows.stream().filter(r -> value.equals(r.get(column))).findFirst().orElseThrow();
    }

    private static void assertDone(MadeRuns.Result result) {
        // The child's output serves as the failure message, so a failed run shows what it printed.
        assertEquals(0, result.status(), result.output());
        assertTrue(result.output().contains("Done!"), result.output());
    }

    private static void assertRefused(String message, String... args) throws Exception {
        MadeRuns.Result result = MadeRuns.run(List.of(), args);
        assertEquals(1, result.status(), result.output());
        assertTrue(result.output().contains(message), result.output());
    }

    @Test
    void reporterIntensitiesGoIntoPsmTsv(@TempDir Path dir) throws Exception {
        int[] all = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9};
        Peptide a = new Peptide("PEPTIDEK", 2, String.format(TMT_MODS, 8), "P1");
        Peptide b = new Peptide("LVNELTEFAK", 2, String.format(TMT_MODS, 10), "P2");
        Peptide unlabelled = new Peptide("AEFVEVTK", 2, "", "P2");
        double[] aIntensities = {1000, 2000, 3000, 4000, 5000, 6000, 7000, 8000, 9000, 10000};
        double[] bIntensities = {5000, 4500, 4000, 3500, 3000, 2500, 2000, 1500, 1000, 500};
        Path spec = Files.createDirectories(dir.resolve("spec"));
        // writeRun returns the PSMs it made, and writePsmTsv turns them into the psm.tsv that the
        // program later rewrites with channel intensities.
        List<Psm> psms = MadeRuns.writeRun(spec.resolve("run1.mzML"), new double[0], new Elution(a, 60, 1e6, null, true, reporters(all, aIntensities)),
                new Elution(b, 100, 1e6, null, true, reporters(all, bIntensities)), new Elution(unlabelled, 140, 1e6, null, true, reporters(all, aIntensities)));
        Path psmTsv = MadeRuns.writePsmTsv(dir.resolve("exp"), psms);

        // The annotation option ties this psm.tsv path to the annotation file through "=".
        assertDone(MadeRuns.run(List.of(), "--specdir", spec.toString(), "--psm", psmTsv.toString(), "--threads", "2", "--perform-isoquant", "1",
                "--isotype", "TMT-10", "--annotation", psmTsv + "=" + annotation(dir.resolve("ann.txt"), TMT10), "--perform-ms1quant", "1"));

        List<Map<String, String>> rows = table(psmTsv);
        for (int i = 0; i < TMT10.length; i++) {
            String column = "Intensity s" + (i + 1);
            assertEquals(aIntensities[i], Double.parseDouble(row(rows, "Peptide", "PEPTIDEK").get(column)), 1e-3);
            assertEquals(bIntensities[i], Double.parseDouble(row(rows, "Peptide", "LVNELTEFAK").get(column)), 1e-3);
            // Only PSMs carrying the label are quantified.
            assertEquals(0, Double.parseDouble(row(rows, "Peptide", "AEFVEVTK").get(column)));
        }
        // The only peaks in each scan are the reporters, and "1.00" is the purity read back for
        // PEPTIDEK.
        assertEquals("1.00", row(rows, "Peptide", "PEPTIDEK").get("Purity"));
    }

    @Test
    void reporterIntensitiesOfDotDComeFromItsMzBin(@TempDir Path dir) throws Exception {
        int[] tmt6 = {0, 1, 4, 5, 8, 9}; // 126, 127N, 128C, 129N, 130C, 131N
        double[] intensities = {600, 500, 400, 300, 200, 100};
        Peptide p = new Peptide("PEPTIDEK", 2, String.format(TMT_MODS, 8), "P1");
        Path spec = Files.createDirectories(dir.resolve("spec"));
        // The .d folder holds only MS1. The reporter scan exists only in the .mzBIN, so the
        // intensities can only come from there.
        TestSpectra.Scan ms1 = TestSpectra.ms1(1, 1.0, null, p.mz(), 1e6);
        ms1.im = new double[]{0.9};
        TestSpectra.writeDotD(spec.resolve("run1.d"), ms1);
        TestSpectra.writeMzBin(spec.resolve("run1.mzBIN"), ms1, TestSpectra.ms2(2, 1.01, null, p.mz(), 2, 1, reporters(tmt6, intensities)));
        // Scan 2 and 60.6 s (1.01 minutes) match the MS2 scan written to the .mzBIN.
        Path psmTsv = MadeRuns.writePsmTsv(dir.resolve("exp"), List.of(new Psm("run1", 2, 60.6, null, p)));

        assertDone(MadeRuns.run(List.of(), "--specdir", spec.toString(), "--psm", psmTsv.toString(), "--threads", "2", "--perform-isoquant", "1",
                "--isotype", "tmt-6", "--annotation", psmTsv + "=" + annotation(dir.resolve("ann.txt"), "126", "127N", "128C", "129N", "130C", "131N"),
                "--perform-ms1quant", "0"));

        Map<String, String> row = table(psmTsv).get(0);
        for (int i = 0; i < tmt6.length; i++)
            assertEquals(intensities[i], Double.parseDouble(row.get("Intensity s" + (i + 1))), 1e-3);

        // A psm.tsv with a column for the last channel alone is refused, not written over.
        List<String> lines = Files.readAllLines(MadeRuns.writePsmTsv(dir.resolve("exp"), List.of(new Psm("run1", 2, 60.6, null, p))));
        // Inserts an s6 column after the first header cell, and a 0 cell in the same place in each
        // data row.
        Files.write(psmTsv, lines.stream().map(l -> l.replaceFirst("\t", l.startsWith("Spectrum\t") ? "\ts6\t" : "\t0\t")).toList());
        assertRefused("There are some TMT columns in", "--specdir", spec.toString(), "--psm", psmTsv.toString(), "--threads", "2", "--perform-isoquant", "1",
                "--isotype", "tmt-6", "--annotation", psmTsv + "=" + dir.resolve("ann.txt"), "--perform-ms1quant", "0");
    }

    @Test
    void isobaricQuantNeedsAKnownTypeAndOneFittingAnnotationPerExperiment(@TempDir Path dir) throws Exception {
        // A header-only psm.tsv is enough, because all three cases are refused on the options
        // alone.
        Path psmTsv = Files.writeString(Files.createDirectories(dir.resolve("exp")).resolve("psm.tsv"), "Spectrum\n");
        String spec = Files.createDirectories(dir.resolve("spec")).toString();
        String ann = psmTsv + "=" + annotation(dir.resolve("ann.txt"), TMT10);
        assertRefused("There is no --annotation provided.", "--specdir", spec, "--psm", psmTsv.toString(), "--perform-isoquant", "1", "--isotype", "tmt-10");
        assertRefused("Unrecognized isobaric type: tmt-12", "--specdir", spec, "--psm", psmTsv.toString(), "--perform-isoquant", "1", "--isotype", "tmt-12", "--annotation", ann);
        // The annotation lists ten channels while tmt-11 is requested.
        assertRefused("does not have the number of rows equal to tmt-11", "--specdir", spec, "--psm", psmTsv.toString(), "--perform-isoquant", "1", "--isotype", "tmt-11", "--annotation", ann);
    }

    @Test
    void lightHeavyRatiosPerRunAndCombined(@TempDir Path dir) throws Exception {
        // The heavy forms carry the label mass on their final K or R, at position 8 or 10.
        Peptide lightK = new Peptide("PEPTIDEK", 2, "", "P1"), heavyK = new Peptide("PEPTIDEK", 2, "8K(8.0142)", "P1");
        Peptide lightR = new Peptide("LVNELTEFAR", 2, "", "P2"), heavyR = new Peptide("LVNELTEFAR", 2, "10R(10.0083)", "P2");
        Path spec = Files.createDirectories(dir.resolve("spec"));
        List<String> args = new ArrayList<>(List.of("--specdir", spec.toString(), "--multidir", Files.createDirectories(dir.resolve("combined")).toString(),
                "--threads", "2", "--light", LIGHT, "--heavy", HEAVY, "--formula", FORMULA, "--requantify", "1"));
        // H/L of PEPTIDEK is 2 in exp1 and 4 in exp2, of LVNELTEFAR 1/4; some forms are not identified and found by requantification.
        for (int r = 1; r <= 2; r++) {
            // Heavy PEPTIDEK at 2e6·r against light at 1e6 gives H/L 2 in run 1 and 4 in run 2.
            // Light LVNELTEFAR at 4e6 against heavy at 1e6 gives 0.25 in both runs.
            List<Psm> psms = MadeRuns.writeRun(spec.resolve("run" + r + ".mzML"), new double[0], new Elution(lightK, 60, 1e6, null, true),
                    new Elution(heavyK, 60, 2e6 * r, null, r == 1), new Elution(lightR, 120, 4e6, null, r == 2), new Elution(heavyR, 120, 1e6, null, true));
            // Each run is written to its own experiment folder, so every --psm option adds one
            // experiment.
            args.addAll(List.of("--psm", MadeRuns.writePsmTsv(dir.resolve("exp" + r), psms).toString()));
        }

        assertDone(MadeRuns.run(List.of(), args.toArray(new String[0])));

        Map<String, Double> made = Map.of("PEPTIDEK", 2.0, "LVNELTEFAR", 0.25);
        for (int r = 1; r <= 2; r++) {
            Path exp = dir.resolve("exp" + r);
            for (String table : List.of("_ion_label_quant.tsv", "_modified_peptide_label_quant.tsv")) {
                for (Map<String, String> row : table(exp.resolve("run" + r + table)))
                    assertRatio(made.get(row.get("Peptide Sequence")) * (row.get("Peptide Sequence").equals("PEPTIDEK") ? r : 1), row.get("Log2 Ratio HL"));
            }
            List<Map<String, String>> proteins = table(exp.resolve("run" + r + "_protein_label_quant.tsv"));
            assertRatio(2.0 * r, row(proteins, "Protein", "P1").get("Median Log2 Ratios HL"));
            assertRatio(0.25, row(proteins, "Protein", "P2").get("Median Log2 Ratios HL"));
        }
        // Light LVNELTEFAR was not identified in run 1, so it is reported as found by
        // requantification.
        assertEquals("requantify", row(table(dir.resolve("exp1/run1_ion_label_quant.tsv")), "Peptide Sequence", "LVNELTEFAR").get("Light Match Type"));

        List<Map<String, String>> combinedIons = table(dir.resolve("combined/combined_ion_label_quant.tsv"));
        // Each experiment has one run, so its combined columns are prefixed with the experiment
        // name alone.
        assertRatio(4.0, row(combinedIons, "Peptide Sequence", "PEPTIDEK").get("exp2 Log2 Ratio HL"));
        List<Map<String, String>> combinedProteins = table(dir.resolve("combined/combined_protein_label_quant.tsv"));
        assertRatio(2.0, row(combinedProteins, "Protein", "P1").get("exp1 Median Log2 Ratios HL"));
        assertRatio(4.0, row(combinedProteins, "Protein", "P1").get("exp2 Median Log2 Ratios HL"));
        assertRatio(0.25, row(combinedProteins, "Protein", "P2").get("exp2 Median Log2 Ratios HL"));
        assertRatio(0.25, row(table(dir.resolve("combined/combined_modified_peptide_label_quant.tsv")), "Peptide Sequence", "LVNELTEFAR").get("exp1 Log2 Ratio HL"));
    }

    /** The reported log2 ratio is within 20% of the made ratio. */
    private static void assertRatio(double made, String log2) {
        // 2^log2 divided by the made ratio must lie in 0.8 to 1.2. For example, log2 1.1 against a
        // made ratio of 2 gives 2.14 / 2 = 1.07, which passes.
        assertEquals(1, Math.pow(2, Double.parseDouble(log2)) / made, 0.2, "log2 ratio " + log2 + ", made " + made);
    }

    @Test
    void oneLabelSetAloneOrAnUnrecognizableOneIsRefused(@TempDir Path dir) throws Exception {
        Path psmTsv = Files.writeString(Files.createDirectories(dir.resolve("exp")).resolve("psm.tsv"), "Spectrum\n");
        String spec = Files.createDirectories(dir.resolve("spec")).toString();
        // Only --heavy is given, which is one label set.
        assertRefused("At least two of --light, --medium, and --heavy need to be specified", "--specdir", spec, "--psm", psmTsv.toString(), "--heavy", HEAVY);
        // "xyz" matches no label format.
        assertRefused("--light has unrecognizable values.", "--specdir", spec, "--psm", psmTsv.toString(), "--light", "xyz", "--heavy", HEAVY);
    }
}
