/*
 * Builds three one-run experiments once, in a fixed order: spectra in spec, then each psm.tsv with
 * two localization columns added, then one combined run kept in three. Most tests read the
 * resulting tables through row, which picks a row by its first cell and names the cells by header,
 * and compare experiments through assertScaled. twoExperimentsHaveNoMaxLfq and
 * optionChecksRefuseTheRun start their own child JVMs on the same inputs.
 */
package welvivan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import welvivan.MadeRuns.Elution;
import welvivan.MadeRuns.Peptide;

/**
 * Three experiments of one run each (run r made r times as intense), combined with --multidir,
 * --mbr 1 and --site-reports 1 in a child JVM. DLGEEMFK carries an oxidized M, localized with
 * probability 0.9 in the psm.tsv column "M:15.9949"; KVPQVSTPTLVEVSR is identified only in run 1,
 * elutes in run 2 and is absent from run 3. Match-between-runs needs more than 10 identified ions
 * per run, hence 14 peptides; normalization (on by default) leaves experiments sharing fewer than
 * 100 ions as they are.
 */
class MultiExperimentTest {
    private static final String[] SEQUENCES = {"PEPTIDEK", "LVNELTEFAK", "AEFVEVTK", "YLYEIAR", "HLVDEPQNLIK", "QTALVELLK", "FKDLGEEHFK",
            "SLHTLFGDK", "LVTDLTK", "DAFLGSFLYEYSR", "VPQVSTPTLVEVSR", "DLGEEMFK", "LGEYGFQNALIVR", "KVPQVSTPTLVEVSR"};
    /**
     * Indexes into SEQUENCES: 11 is DLGEEMFK and 13 is KVPQVSTPTLVEVSR.
     */
    private static final int OXIDIZED = 11, TRANSFERRED = 13;

    @TempDir
    static Path dir;
    /**
     * Kept so that later assertions can print the program's output when they fail.
     */
    static MadeRuns.Result three;

    @BeforeAll
    static void combineThreeExperiments() throws Exception {
        Files.createDirectories(dir.resolve("spec"));
        for (int r = 1; r <= 3; r++) {
            List<Elution> elutions = new ArrayList<>();
            for (int i = 0; i < SEQUENCES.length; i++) {
                // The mod's mass is added to the peptide mass, so the oxidized ion is 15.9949 Da
                // heavier. Proteins cycle through P0 to P3 by index, so LVTDLTK (index 8) belongs
                // to P0 and DLGEEMFK (index 11) to P3.
                Peptide peptide = new Peptide(SEQUENCES[i], 2, i == OXIDIZED ? "6M(15.9949)" : "", "P" + i % 4);
                // Apexes fall at 20 to 150 s, 10 s apart, inside the 180 s run. Abundance scales
                // with run number: LVTDLTK has 9e5 in run 1 and 2.7e6 in run 3. The transferred
                // ion gets 0 in run 3, so no isotope there clears the peak threshold of 1.
                elutions.add(new Elution(peptide, 20 + 10 * i, i == TRANSFERRED && r == 3 ? 0 : 1e5 * (i + 1) * r, null, i != TRANSFERRED || r == 1));
            }
            Path psmTsv = MadeRuns.writePsmTsv(dir.resolve("exp" + r), MadeRuns.writeRun(dir.resolve("spec/run" + r + ".mzML"), new double[0], elutions.toArray(new Elution[0])));
            // the localization columns, an empty one first, go before the last one (Compensation Voltage), in exp3 last
            List<String> lines = new ArrayList<>();
            for (String line : Files.readAllLines(psmTsv)) {
                // The header gains the two column names, and every data row gains two cells. In
                // the DLGEEMFK row the first new cell is empty and the second holds the localized
                // sequence; in other rows both are empty.
                String cell = line.startsWith("Spectrum\t") ? "n:15.9949\tM:15.9949" : line.contains("\tDLGEEMFK\t") ? "\tDLGEEM(0.9)FK" : "\t";
                // In exp3 the new cells are appended after Compensation Voltage instead of going
                // before it, so they are the row's last cells.
                int at = r == 3 ? line.length() : line.lastIndexOf('\t');
                lines.add(line.substring(0, at) + "\t" + cell + line.substring(at));
            }
            Files.write(psmTsv, lines);
        }
        three = combine("three", 3, "--mbr", "1", "--site-reports", "1", "--msstats", "1");
    }

    /** Runs the program on the first n experiments with --multidir dir/name and the extra options. */
    private static MadeRuns.Result combine(String name, int n, String... options) throws Exception {
        // The output folder is created first, so each combine writes to its own dir/name.
        List<String> args = new ArrayList<>(List.of("--specdir", dir.resolve("spec").toString(), "--multidir", Files.createDirectories(dir.resolve(name)).toString()));
        for (int r = 1; r <= n; r++)
            args.addAll(List.of("--psm", dir.resolve("exp" + r + "/psm.tsv").toString()));
        args.addAll(List.of(options));
        MadeRuns.Result result = MadeRuns.run(List.of(), args.toArray(new String[0]));
        assertEquals(0, result.status(), result.output());
        assertTrue(result.output().contains("Done!"), result.output());
        return result;
    }

    /** The row of the table whose first cell is key, by header. */
    private static Map<String, String> row(String table, String key) throws IOException {
        List<String> lines = Files.readAllLines(dir.resolve(table));
        String[] header = lines.get(0).split("\t", -1);
        Map<String, String> row = new HashMap<>();
        // The header line is scanned too, and a later line with the same key overwrites the cells
        // of an earlier one.
        for (String line : lines) {
            String[] cells = line.split("\t", -1);
            for (int i = 0; cells[0].equals(key) && i < cells.length; i++)
                row.put(header[i], cells[i]);
        }
        // A key found in no line fails the test instead of returning an empty map.
        assertFalse(row.isEmpty(), key + " in " + table);
        return row;
    }

    /** Asserts that column "expN X" is about N times column "exp1 X" (within 20%). */
    private static void assertScaled(Map<String, String> row, String column, int... experiments) {
        double one = Double.parseDouble(row.get("exp1 " + column));
        assertTrue(one > 0, row.toString());
        for (int n : experiments)
            assertEquals(n, Double.parseDouble(row.get("exp" + n + " " + column)) / one, 0.2 * n, row.toString());
    }

    @Test
    void combinedTablesCarryEachExperimentsIntensity() throws IOException {
        assertScaled(row("three/combined_ion.tsv", "LVTDLTK"), "Intensity", 2, 3);
        assertScaled(row("three/combined_modified_peptide.tsv", "LVTDLTK"), "Intensity", 2, 3);
        assertScaled(row("three/combined_peptide.tsv", "LVTDLTK"), "Intensity", 2, 3);
        Map<String, String> protein = row("three/combined_protein.tsv", "P0");
        assertScaled(protein, "Intensity", 2, 3);
        assertScaled(protein, "MaxLFQ Intensity", 2, 3);
        // Expects a row for exp2 of protein P0, peptide LVTDLTK, charge 2.
        assertTrue(Files.readString(dir.resolve("three/MSstats.csv")).contains("\nP0,LVTDLTK,2,NA,NA,L,exp2,exp2,exp2,"));
    }

    @Test
    void twoExperimentsHaveNoMaxLfq() throws Exception {
        // Without --mbr or --site-reports, only the first two experiments are combined.
        MadeRuns.Result two = combine("two", 2);
        assertTrue(two.output().contains("There are only 2 experiments. Will not calculate MaxLFQ intensity."), two.output());
        Map<String, String> protein = row("two/combined_protein.tsv", "P0");
        assertScaled(protein, "Intensity", 2);
        assertFalse(protein.containsKey("exp1 MaxLFQ Intensity"), protein.toString());
    }

    @Test
    void siteReportListsTheLocalizedSite() throws IOException {
        Map<String, String> ion = row("three/combined_ion.tsv", "DLGEEMFK");
        assertEquals("M:15.9949@DLGEEM(0.9)FK", ion.get("exp2 Localization"));
        assertEquals("M:15.9949@DLGEEM(0.9)FK", ion.get("exp3 Localization"));
        // The key is P3 plus M6, since the oxidized M is the sixth residue of DLGEEMFK and the
        // peptide maps to P3.
        Map<String, String> site = row("three/combined_site_M_15.9949.tsv", "P3_M6");
        // The modified residue appears in lower case.
        assertEquals("DLGEEmFK", site.get("Peptide"));
        assertEquals(0.9, Double.parseDouble(site.get("Best Localization Probability")), 1e-6);
        assertScaled(site, "Intensity", 2, 3);
    }

    @Test
    void mbrTransfersTheIonWhereItElutes() throws IOException {
        Map<String, String> ion = row("three/combined_ion.tsv", "KVPQVSTPTLVEVSR");
        assertEquals("MS/MS", ion.get("exp1 Match Type"));
        assertEquals("MBR", ion.get("exp2 Match Type"));
        // Run 2 has no MS2 scan for this ion, so its intensity comes from the transfer alone.
        assertEquals("0", ion.get("exp2 Spectral Count"));
        assertScaled(ion, "Intensity", 2);
        // The ion was written with zero abundance in run 3, so there is nothing to transfer there.
        assertEquals(0, Double.parseDouble(ion.get("exp3 Intensity")), three.output());
        assertEquals("MBR", row("three/combined_peptide.tsv", "KVPQVSTPTLVEVSR").get("exp2 Match Type"));
    }

    @Test
    void optionChecksRefuseTheRun() throws Exception {
        String spec = dir.resolve("spec").toString(), psm = dir.resolve("exp1/psm.tsv").toString();
        // --mbr 1 without --multidir must end with exit status 1.
        MadeRuns.Result result = MadeRuns.run(List.of(), "--specdir", spec, "--psm", psm, "--mbr", "1");
        assertEquals(1, result.status(), result.output());
        assertTrue(result.output().contains("--mbr 1 but there is no --multidir provided."), result.output());
        // A --multidir that does not exist is not created, and the run is refused with exit status
        // 1.
        result = MadeRuns.run(List.of(), "--specdir", spec, "--psm", psm, "--multidir", dir.resolve("missing").toString());
        assertEquals(1, result.status(), result.output());
        assertTrue(result.output().contains("Cannot open directory"), result.output());
    }
}
