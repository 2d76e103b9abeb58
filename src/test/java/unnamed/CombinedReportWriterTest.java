/*
 * Builds a three-experiment spectra index once from generated psm.tsv files, sets per-experiment
 * ion intensities and one localization by hand, and then runs CombinedReportWriter under different
 * static WelviVan options. Each test reads back combined_protein.tsv, combined_ion.tsv or the
 * peptide tables and checks how those options change the summed intensity of P1. The options are
 * static and shared across tests, so resetOptions restores them after each test, and every test
 * writes its own tables before reading them.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.collect.HashMultimap;

import welvivan.WelviVan;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Protein P1 has four ions (charge 2) in experiments A, B, C; the intensities stand for what
 * Localizations fills: PEPTIDEK 100 everywhere, SAMPLER 10 in A and B, SHAREDK (not unique, also
 * mapped to P2) 1000 everywhere, oxidized MPEPK 5 everywhere.
 */
class CombinedReportWriterTest {

   /**
    * A static temporary directory is shared by the whole class, so the index built in buildIndex
    * serves every test.
    */
   @TempDir
   static Path dir;
   static final TreeMap<String, String> experiments = new TreeMap<>();
   static final String AMINO_ACIDS = "ADEFGHIKLNPQRSTVWY";

   @BeforeAll
   static void buildIndex() throws Exception {
      // Static program options are set before indexing; the later tests change only the options
      // that resetOptions restores.
      WelviVan.noIonMobility = false;
      WelviVan.normalize = false;
      WelviVan.maxLfq = false;
      WelviVan.msstatsOutput = false;
      WelviVan.multiDir = dir.toString();
      // The single theoretical mass is the oxidation shift that MPEPK carries in the PSM tables.
      Utils.theoreticalMasses = new double[]{15.9949};
      TreeMap<String, String> runs = new TreeMap<>();
      for (String name : new String[]{"A", "B", "C"}) {
         Path experiment = Files.createDirectories(dir.resolve(name));
         String run = "run" + name;
         StringBuilder psm = new StringBuilder("Spectrum\tSpectrum File\tPeptide\tCharge\tRetention\tCalculated M/Z\tObserved M/Z\tCalibrated Observed M/Z\tObserved Mass\tCalibrated Observed Mass\tIntensity\t"
               + "Expectation\tHyperscore\tProbability\tAssigned Modifications\tObserved Modifications\tIs Unique\tProtein\tProtein ID\t"
               + "Entry Name\tGene\tProtein Description\tMapped Genes\tMapped Proteins\tPrev AA\tNext AA\tProtein Start\tProtein End\n"
               + run + ".00001.00001.2\tinteract-" + run + ".pep.xml\tPEPTIDEK\t2\t600\t465.7\t465.7\t465.7\t0\t0\t0\t0.001\t30\t1\t\t\ttrue\tP1\tI1\tE1\tG1\tprotein one\t\t\tK\tA\t1\t8\n"
               + run + ".00002.00002.2\tinteract-" + run + ".pep.xml\tSAMPLER\t2\t610\t402.2\t402.2\t402.2\t0\t0\t0\t0.001\t30\t1\t\t\ttrue\tP1\tI1\tE1\tG1\tprotein one\t\t\tK\tA\t11\t17\n"
               + run + ".00003.00003.2\tinteract-" + run + ".pep.xml\tSHAREDK\t2\t620\t410.2\t410.2\t410.2\t0\t0\t0\t0.001\t30\t1\t\t\tfalse\tP1\tI1\tE1\tG1\tprotein one\tG2\tP2\tK\tA\t21\t27\n"
               + run + ".00004.00004.2\tinteract-" + run + ".pep.xml\tMPEPK\t2\t630\t310.1\t310.1\t310.1\t0\t0\t0\t0.001\t30\t1\t1M(15.9949)\t\ttrue\tP1\tI1\tE1\tG1\tprotein one\t\t\tK\tA\t31\t35\n");
         // GG..K: 150 ions of P9 in every experiment, for normalization
         for (int i = 0; i < 150; ++i) {
            // Rows 5 to 154 follow the four P1 rows; GG plus two letters picked by i % 18 and i /
            // 18 gives 150 distinct P9 sequences, and scaledInB recovers i from them.
            psm.append(String.format("%s.%05d.%05d.2\tinteract-%s.pep.xml\tGG%s%sK\t2\t640\t300.1\t300.1\t300.1\t0\t0\t0\t0.001\t30\t1\t\t\ttrue\tP9\tI9\tE9\tG9\tprotein nine\t\t\tK\tA\t41\t45\n",
                  run, i + 5, i + 5, run, AMINO_ACIDS.charAt(i % 18), AMINO_ACIDS.charAt(i / 18)));
         }
         Files.writeString(experiment.resolve("psm.tsv"), psm);
         // An empty mzML file per run gives buildIndexes a spectrum path for each run name.
         runs.put(run, Files.createFile(dir.resolve(run + ".mzML")).toString());
         experiments.put(name, experiment.toString());
      }
      SpectraIndex.setIndexDirectory(dir);
      ExecutorService pool = Executors.newFixedThreadPool(2);
      // The index is built on a two-thread pool that is shut down once buildIndexes returns.
      SpectraIndex.buildIndexes(experiments, pool, runs);
      pool.shutdown();

      Map<String, float[]> values = Map.of("PEPTIDEK", new float[]{100, 100, 100}, "SAMPLER", new float[]{10, 10, 0},
            "SHAREDK", new float[]{1000, 1000, 1000}, "MPEPK", new float[]{5, 5, 5});
      for (IonRecord ion : SpectraIndex.loadIons()) {
         String sequence = SpectraIndex.getSequences()[ion.sequenceIndex].sequence;
         for (int e = 0; e < 3; ++e) {
            // Experiment e = 0, 1, 2 is A, B, C; the P1 sequences take their fixed values and the
            // GG ions their scaled ones.
            ion.setIntensity(SpectraIndex.findExperimentIndex("ABC".substring(e, e + 1)), values.containsKey(sequence) ? values.get(sequence)[e] : scaledInB(sequence, e));
         }
         // a localized oxidation in A
         if (sequence.equals("MPEPK")) {
            // The value that entryNames.add returns is stored as the match index, so the
            // localization string can later be found through entryNames.
            ion.setMatchIndex(SpectraIndex.findExperimentIndex("A"), SpectraIndex.entryNames.add("M:15.9949@M(1)PEPK"));
         }
      }
   }

   /**
    * Intensity of a GG..K ion in experiment e: B is about twice A and C (ratios 1.94 to 2.06).
    */
   static float scaledInB(String sequence, int e) {
      // Reverses the choice in buildIndex: for GGDAK, charAt(2) = 'D' (index 1) and charAt(3) =
      // 'A' (index 0), so i = 1.
      int i = AMINO_ACIDS.indexOf(sequence.charAt(2)) + 18 * AMINO_ACIDS.indexOf(sequence.charAt(3));
      // (i % 7 - 3) runs from -3 to 3, so B gets a factor from 1.94 to 2.06; for i = 0 that is 100
      // in A and C and 100 × 2 × 0.97 = 194 in B.
      return (100 + i) * (e == 1 ? 2 * (1 + (i % 7 - 3) / 100f) : 1);
   }

   /**
    * Median ratio of the GG..K ions' intensities in B to those in A, from combined_ion.tsv.
    */
   static double medianRatioOfBToA() throws Exception {
      List<String> lines = Files.readAllLines(dir.resolve("combined_ion.tsv"));
      List<String> header = Arrays.asList(lines.get(0).split("\t"));
      double[] ratios = lines.stream().filter(l -> l.startsWith("GG")).map(l -> l.split("\t"))
            .mapToDouble(c -> Double.parseDouble(c[header.indexOf("B Intensity")]) / Double.parseDouble(c[header.indexOf("A Intensity")])).sorted().toArray();
      assertEquals(150, ratios.length);
      // With 150 sorted ratios, index 75 is the upper of the two middle values.
      return ratios[ratios.length / 2];
   }

   @AfterEach
   void resetOptions() {
      WelviVan.normalize = false;
      WelviVan.minExps = 0;
      WelviVan.minFreq = 0;
      WelviVan.topIonCount = 0;
      WelviVan.uniqueness = 0;
      WelviVan.excludedMods = null;
   }

   /**
    * Intensity of a protein in experiment A, or -1 without a row.
    */
   static float proteinIntensity(String protein) throws Exception {
      List<String> lines = Files.readAllLines(dir.resolve("combined_protein.tsv"));
      int column = Arrays.asList(lines.get(0).split("\t")).indexOf("A Intensity");
      for (String line : lines) {
         // The trailing tab keeps a protein from matching a longer name that starts with the same
         // letters.
         if (line.startsWith(protein + "\t")) {
            return Float.parseFloat(line.split("\t")[column]);
         }
      }
      return -1;
   }

   @Test
   void combinedTablesSumAllIonsByDefault() throws Exception {
      CombinedReportWriter writer = new CombinedReportWriter(experiments);
      // The localization set for MPEPK in A makes the writer report localization data.
      assertTrue(writer.hasLocalization);
      // 1115 = PEPTIDEK 100 + SAMPLER 10 + SHAREDK 1000 + MPEPK 5 in experiment A.
      assertEquals(1115, proteinIntensity("P1"), 1e-3);
      // the ion table as SiteReportWriter reads it
      List<String> ionLines = Files.readAllLines(dir.resolve("combined_ion.tsv"));
      List<String> header = Arrays.asList(ionLines.get(0).split("\t"));
      assertTrue(ionLines.get(0).startsWith("Peptide Sequence\tModified Sequence"));
      assertEquals(3, header.stream().filter(c -> c.endsWith(" Intensity")).count());
      assertEquals(3, header.stream().filter(c -> c.endsWith(" Localization")).count());
      String oxidized = ionLines.stream().filter(l -> l.startsWith("MPEPK\t")).findFirst().get();
      // The limit of -1 keeps trailing empty columns, so an empty localization cell is still
      // indexed; the cell holds the mass part, then '@', then the localized sequence.
      String[] localization = oxidized.split("\t", -1)[header.indexOf("A Localization")].split("@");
      assertEquals("M:15.9949", localization[0]);
      assertEquals("MPEPK", new Localizations.LocalizedSequence(localization[1]).sequence());
      assertEquals("", oxidized.split("\t", -1)[header.indexOf("B Localization")]);
   }

   @Test
   void normalizationLinesUpTheSharedIons() throws Exception {
      WelviVan.normalize = true;
      new CombinedReportWriter(experiments);
      // B starts about twice A for the GG ions; after normalization their median ratio must be 1,
      // and without it 2.
      assertEquals(1, medianRatioOfBToA(), 0.02);
      WelviVan.normalize = false;
      new CombinedReportWriter(experiments);
      assertEquals(2, medianRatioOfBToA(), 0.02);
   }

   @Test
   void minExpsDropsIonsSeenInFewerExperiments() throws Exception {
      WelviVan.minExps = 2;
      new CombinedReportWriter(experiments);
      // 1105 is the default 1115 without SAMPLER's 10.
      assertEquals(1105, proteinIntensity("P1"), 1e-3);
   }

   @Test
   void topIonsTakesTheMostIntenseFrequentIons() throws Exception {
      WelviVan.topIonCount = 2;
      new CombinedReportWriter(experiments);
      // 1100 is what the two most intense ions, SHAREDK 1000 and PEPTIDEK 100, add up to.
      assertEquals(1100, proteinIntensity("P1"), 1e-3);
   }

   @Test
   void uniquenessSelectsThePeptides() throws Exception {
      WelviVan.uniqueness = 1;
      new CombinedReportWriter(experiments);
      // At level 1 the shared SHAREDK is left out, leaving 100 + 10 + 5 = 115, and P2 gets no row;
      // at level 2 SHAREDK counts for both P1 and P2.
      assertEquals(115, proteinIntensity("P1"), 1e-3);
      assertEquals(-1, proteinIntensity("P2"));
      WelviVan.uniqueness = 2;
      new CombinedReportWriter(experiments);
      assertEquals(1115, proteinIntensity("P1"), 1e-3);
      assertEquals(1000, proteinIntensity("P2"), 1e-3);
   }

   @Test
   void excludedModificationsLeaveProteinsAndSequences() throws Exception {
      WelviVan.excludedMods = HashMultimap.create();
      WelviVan.excludedMods.put('M', 15.9949f);
      new CombinedReportWriter(experiments);
      // Excluding the oxidation drops MPEPK's 5 from P1; the plain peptide table loses MPEPK,
      // while the modified peptide table still lists it.
      assertEquals(1110, proteinIntensity("P1"), 1e-3);
      assertFalse(Files.readString(dir.resolve("combined_peptide.tsv")).contains("MPEPK"));
      assertTrue(Files.readString(dir.resolve("combined_modified_peptide.tsv")).contains("M[15.9949]PEPK"));
   }
}
