package welvivan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import welvivan.MadeRuns.Elution;
import welvivan.MadeRuns.Peptide;

/**
 * Match-between-runs FDR: two experiments of one run each, combined with --mbr 1 at the
 * default --ionfdr 0.01. Peptide i is of kind KINDS[i % 11]: S identified in both runs, T identified
 * in one run and eluting unidentified in the other (30 true transfers), F identified in one run and
 * absent from the other, where only a weaker feature of the same m/z elutes 25-40 s later (10 false
 * transfers). MBR looks for a transfer's decoy 8 to 11 Da above it, so each S and each unidentified
 * T has a weaker feature 11.0055 Da above it, eluting a little later: these give the decoys that the
 * discriminant (decoys of ions identified in both runs) and the mixture model need.
 */
class MbrFdrTest {
    /**
     * Across 55 peptides each position of KINDS is used five times. That gives S 3×5 = 15, T 6×5 =
     * 30 and F 2×5 = 10.
     */
    private static final String KINDS = "STTFTSTTFST";

    @TempDir
    static Path dir;

    @Test
    void defaultIonFdrKeepsTheTrueTransfers() throws Exception {
        // The fixed seed gives the same sequences, apexes and abundances on every run, so the
        // thresholds below are stable.
        Random random = new Random(17);
        List<String> sequences = new ArrayList<>();
        while (sequences.size() < 55) {
            StringBuilder sb = new StringBuilder();
            // Sequences are 7 to 12 residues long, with the last one K or R.
            for (int k = 6 + random.nextInt(6); k > 0; k--)
                sb.append("ADEFGHILNPQSTVWY".charAt(random.nextInt(16)));
            String s = sb.append(random.nextBoolean() ? 'K' : 'R').toString();
            // Duplicates are skipped, so sequences.indexOf maps each sequence back to a single
            // kind.
            if (!sequences.contains(s))
                sequences.add(s);
        }
        Files.createDirectories(dir.resolve("spec"));
        for (int r = 1; r <= 2; r++) {
            List<Elution> elutions = new ArrayList<>();
            for (int i = 0; i < sequences.size(); i++) {
                Peptide peptide = new Peptide(sequences.get(i), 2, "", "P" + i % 7);
                char kind = KINDS.charAt(i % 11);
                // T and F peptides are identified in run 1 when i is even and in run 2 when i is
                // odd. S peptides are identified in both runs.
                boolean identified = kind == 'S' || (i % 2 == 0) == (r == 1);
                // Apexes spread over roughly 10 to 171 s, inside the 180 s run. Abundances range
                // from 1e5 to 9e5.
                double apex = 10 + 160.0 * i / sequences.size() + random.nextDouble(), abundance = 1e5 * (1 + i % 9);
                // An F peptide has abundance 0 in the run where it is not identified, so nothing
                // elutes at its own apex there.
                elutions.add(new Elution(peptide, apex, kind != 'F' || identified ? abundance : 0, null, identified));
                if (kind == 'F' && !identified)
                    elutions.add(new Elution(peptide, apex + 25 + 15 * random.nextDouble(), abundance * (0.05 + 0.2 * random.nextDouble()), null, false));
                if (kind == 'S' || (kind == 'T' && !identified))
                    elutions.add(new Elution(new Peptide(sequences.get(i), 2, "N-term(" + (11.0055 + 0.004 * random.nextDouble()) + ")", "D"),
                            apex + 2 + 3 * random.nextDouble(), abundance * (0.05 + 0.3 * random.nextDouble()), null, false));
            }
            MadeRuns.writePsmTsv(dir.resolve("exp" + r), MadeRuns.writeRun(dir.resolve("spec/run" + r + ".mzML"), new double[0], elutions.toArray(new Elution[0])));
        }
        MadeRuns.Result result = MadeRuns.run(List.of(), "--specdir", dir.resolve("spec").toString(), "--multidir", Files.createDirectories(dir.resolve("out")).toString(),
                "--psm", dir.resolve("exp1/psm.tsv").toString(), "--psm", dir.resolve("exp2/psm.tsv").toString(), "--mbr", "1");
        assertEquals(0, result.status(), result.output());
        assertTrue(result.output().contains("Done!"), result.output());

        // kept transfers: cells of Match Type MBR with an intensity, counted by the kind of peptide
        List<String> lines = Files.readAllLines(dir.resolve("out/combined_ion.tsv"));
        List<String> header = Arrays.asList(lines.get(0).split("\t", -1));
        int keptTrue = 0, keptFalse = 0;
        for (String line : lines.subList(1, lines.size())) {
            String[] cells = line.split("\t", -1);
            for (int r = 1; r <= 2; r++) {
                // Counts are kept per experiment, and only transfers that kept a positive
                // intensity are counted.
                if (cells[header.indexOf("exp" + r + " Match Type")].equals("MBR") && Double.parseDouble(cells[header.indexOf("exp" + r + " Intensity")]) > 0) {
                    // The first column holds the peptide sequence, which maps the row back to its
                    // kind.
                    if (KINDS.charAt(sequences.indexOf(cells[0]) % 11) == 'T')
                        keptTrue++;
                    else
                        keptFalse++;
                }
            }
        }
        // At least 25 of the 30 true transfers must be kept, and at most 1 of the 10 false ones.
        assertTrue(keptTrue >= 25, keptTrue + " of 30 true transfers kept\n" + result.output());
        assertTrue(keptFalse <= 1, keptFalse + " false transfers kept\n" + result.output());
    }
}
