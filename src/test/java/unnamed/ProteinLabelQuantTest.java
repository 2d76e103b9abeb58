/*
 * Writes per-run label quantification tables (ion, modified peptide and protein) into experiment
 * folders under a temporary directory, then constructs ProteinLabelQuant, which merges them into
 * combined tables in that same directory. The test reads those combined tables back and checks the
 * rows. WelviVan's static label maps and output directory are global state shared with the code
 * under test. combine sets them before each construction, and reset clears them after every test
 * so no later test inherits them.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;

import welvivan.WelviVan;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProteinLabelQuantTest {

    /**
     * The per-run table headers. The rows that writeRun builds must list their cells in exactly
     * these column orders.
     */
    private static final String ION_HEADER = "Peptide Sequence\tModified Peptide\tPrev AA\tNext AA\tStart\tEnd\tPeptide Length\t"
            + "Charge\tCompensation Voltage\tLabel Count\tLight Modified Peptide\tHeavy Modified Peptide\tLight Intensity\t"
            + "Heavy Intensity\tLog2 Ratio HL\tPearson Correlation LH\tLight Apex Retention Time\tHeavy Apex Retention Time\t"
            + "Light Match Type\tHeavy Match Type\tProtein\tProtein ID\tEntry Name\tGene\tProtein Description\tMapped Genes\tMapped Proteins";
    private static final String PEPTIDE_HEADER = "Peptide Sequence\tModified Peptide\tPrev AA\tNext AA\tStart\tEnd\tPeptide Length\t"
            + "Charges\tCompensation Voltages\tLabel Count\tLight Modified Peptide\tHeavy Modified Peptide\tLog2 Ratio HL\t"
            + "Best Pearson Correlation LH\tLight Match Type\tHeavy Match Type\tProtein\tProtein ID\tEntry Name\tGene\t"
            + "Protein Description\tMapped Genes\tMapped Proteins";
    private static final String PROTEIN_HEADER = "Protein\tProtein ID\tEntry Name\tGene\tProtein Description\tRatios HL\tMedian Log2 Ratios HL";

    @TempDir
    Path dir;

    @AfterEach
    void reset() {
        // These are static fields, so without this reset the label maps and output directory would
        // leak into other tests in the same JVM.
        WelviVan.lightLabels = null;
        WelviVan.heavyLabels = null;
        WelviVan.multiDir = null;
    }

    /**
     * Writes the three tables of one run, each holding one PEPK row of protein P1 with the given
     * charge and log2 ratio. It returns the experiment folder, so several runs of one experiment
     * share a single folder and a single map value.
     */
    private String writeRun(String experiment, String run, String charge, String ratio) throws Exception {
        Path folder = Files.createDirectories(dir.resolve(experiment));
        // Starts with a tab because it is appended straight after the previous cell. It fills
        // Protein through Mapped Proteins, with the last two cells left empty.
        String protein = "\tsp|P1|A_HUMAN\tP1\tA_HUMAN\tGA\tProtein A\t\t";
        Files.writeString(folder.resolve(run + "_ion_label_quant.tsv"), ION_HEADER + "\nPEPK\tPEPK\tK\tA\t1\t4\t4\t" + charge
                + "\t0\t1\tPEPK\tPEPK[8.0142]\t100.0\t200.0\t" + ratio + "\t0.9\t10.0\t10.0\tMS/MS\tMS/MS" + protein + "\n");
        Files.writeString(folder.resolve(run + "_modified_peptide_label_quant.tsv"), PEPTIDE_HEADER + "\nPEPK\tPEPK\tK\tA\t1\t4\t4\t"
                + charge + "\t0\t1\tPEPK\tPEPK[8.0142]\t" + ratio + "\t0.9\tMS/MS\tMS/MS" + protein + "\n");
        Files.writeString(folder.resolve(run + "_protein_label_quant.tsv"), PROTEIN_HEADER + "\nsp|P1|A_HUMAN\tP1\tA_HUMAN\tGA\tProtein A\t1\t"
                + ratio + "\n");
        return folder.toString();
    }

    private void combine(TreeMap<String, String> experiments) {
        // Light K carries no mass and heavy K carries 8.0142, matching the PEPK[8.0142] heavy
        // modified peptide in every written row.
        WelviVan.lightLabels = Map.of('K', 0f);
        WelviVan.heavyLabels = Map.of('K', 8.0142f);
        // The trailing separator makes the combined files land directly in dir, where the
        // assertions read them.
        WelviVan.multiDir = dir + File.separator;
        // The constructor alone does the merge and writes the combined files; the object is not
        // kept.
        new ProteinLabelQuant(experiments);
    }

    /** What the whole-program label test does not reach: one peptide at different charges in different experiments. */
    @Test
    void ionsOfOtherChargesStayApartAndTheirPeptideJoinsThem() throws Exception {
        // A TreeMap keeps the experiments in the order exp1, exp2, which is the order of the
        // per-experiment ratio columns asserted below.
        var experiments = new TreeMap<String, String>();
        experiments.put("exp1", writeRun("exp1", "run1", "2", "1.0"));
        experiments.put("exp2", writeRun("exp2", "run2", "3", "-0.5"));
        combine(experiments);

        // charges 2 and 3 are different ions: each carries only its experiment's ratio
        List<String> ions = Files.readAllLines(dir.resolve("combined_ion_label_quant.tsv"));
        // One header line plus one row per charge; rows with different charges are not merged.
        assertEquals(3, ions.size());
        // The charge 2 row has exp1's ratio 1.0 and an empty exp2 cell, since exp2 only saw charge
        // 3.
        assertEquals("PEPK\tPEPK\tK\tA\t1\t4\t4\t2\t0\t1\tsp|P1|A_HUMAN\tP1\tA_HUMAN\tGA\tProtein A\t\t\t1.0\t", ions.get(1));
        assertEquals("PEPK\tPEPK\tK\tA\t1\t4\t4\t3\t0\t1\tsp|P1|A_HUMAN\tP1\tA_HUMAN\tGA\tProtein A\t\t\t\t-0.5", ions.get(2));
        // the modified peptide is one row with the ratios of both experiments
        List<String> peptides = Files.readAllLines(dir.resolve("combined_modified_peptide_label_quant.tsv"));
        assertEquals(2, peptides.size());
        // The row keeps Label Count (1) but not Charges or Compensation Voltages, which differ
        // between the experiments. Both ratios are then filled.
        assertEquals("PEPK\tPEPK\tK\tA\t1\t4\t4\t1\tsp|P1|A_HUMAN\tP1\tA_HUMAN\tGA\tProtein A\t\t\t1.0\t-0.5", peptides.get(1));
    }

    @Test
    void namesRunsOfAnExperimentWithSeveralRuns() throws Exception {
        var experiments = new TreeMap<String, String>();
        // runA is written into the exp1 folder but not added to the map. It is still combined
        // because only the folder is passed, and the folder holds both runs.
        writeRun("exp1", "runA", "2", "1.0");
        experiments.put("exp1", writeRun("exp1", "runB", "2", "2.0"));
        combine(experiments);

        List<String> proteins = Files.readAllLines(dir.resolve("combined_protein_label_quant.tsv"));
        assertEquals("Protein\tProtein ID\tEntry Name\tGene\tProtein Description\texp1 runA Ratios HL\texp1 runA Median Log2 Ratios HL"
                + "\texp1 runB Ratios HL\texp1 runB Median Log2 Ratios HL", proteins.get(0));
        // Each run contributes its own Ratios HL count (1) and median ratio, in run name order:
        // runA with 1.0, then runB with 2.0.
        assertEquals("sp|P1|A_HUMAN\tP1\tA_HUMAN\tGA\tProtein A\t1\t1.0\t1\t2.0", proteins.get(1));
    }
}
