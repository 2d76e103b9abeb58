/*
 * Exercises Localizations in three ways: the static localize call that turns a peptide and its
 * modification list into a bracketed sequence with masses snapped to Utils.theoreticalMasses, the
 * LocalizedSequence parsing, labelling and ranking of site probabilities, and the constructor run
 * on a small two-experiment index. That run checks, against a hand-written quant cache, that PSM
 * intensities, the psm and peptide tables and the ion records are filled, and then that a
 * match-between-runs call adds only the transferred ion. theoreticalMasses is static, so it is
 * cleared after each test.
 */
package unnamed;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import welvivan.WelviVan;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.eclipse.collections.impl.map.mutable.primitive.IntIntHashMap;
import org.eclipse.collections.impl.map.mutable.primitive.IntShortHashMap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LocalizationsTest {

    @AfterEach
    void resetMasses() {
        Utils.theoreticalMasses = null;
    }

    @Test
    void localizeWritesTerminiAndSitesWithSnappedMasses() {
        Utils.theoreticalMasses = new double[]{0.984, 15.9949, 42.0106, 57.02146};
        // 0.9841 snaps to the listed 0.984 and is printed with four decimals; termini get n and c,
        // and sites are written in sequence order.
        assertEquals("n[42.0106]PEPC[57.0215]KM[15.9949]c[0.9840]",
                Localizations.localize("PEPCKM", "N-term(42.0106), 4C(57.0215), 6M(15.9949), C-term(0.9841)"));
        // Sites listed out of order still come out by position, and 57.02146 is printed rounded to
        // 57.0215.
        assertEquals("PEPC[57.0215]KC[57.0215]", Localizations.localize("PEPCKC", "6C(57.0215), 4C(57.02146)"));
        assertEquals("PEPCK", Localizations.localize("PEPCK", ""));
    }

    @Test
    void severalSitesAreLabelledAsManyAsTheProbabilitiesSumTo() {
        assertEquals("PEPcKc", new Localizations.LocalizedSequence("PEPC(1)KC(1)").label());
        // The probabilities sum to 2.0, so the two highest sites, S 0.9 and S 0.5, are lowercased;
        // with 0.5 and 0.5 summing to 1, only the first S is lowercased.
        assertEquals("sTsY", new Localizations.LocalizedSequence("S(0.9)T(0.3)S(0.5)Y(0.3)").label());
        assertEquals("sTK", new Localizations.LocalizedSequence("S(0.5)T(0.5)K").label());
    }

    @Test
    void compareWithRanksTheMoreConfidentLocalizationHigher() {
        Localizations.LocalizedSequence vague = new Localizations.LocalizedSequence("PEPS(0.6)T(0.4)K");
        Localizations.LocalizedSequence sure = new Localizations.LocalizedSequence("PEPS(0.1)T(0.9)K");
        assertTrue(vague.compareWith(sure) < 0);
        assertTrue(sure.compareWith(vague) > 0);
        // A top probability of 0.9 beats 0.6, and two sequences whose top probability is 0.9 rank
        // equal even though the sites differ.
        assertEquals(0, sure.compareWith(new Localizations.LocalizedSequence("PEPS(0.9)T(0.1)K")));
    }

    static PrecursorFeature feature(int ion, int run, int flag, float ratio) {
        // A 1x1 matrix holds the ratio; the apex time 601000 shows up as 601.0 in the Apex
        // Retention Time column, and the mono m/z as the traced m/z.
        return new PrecursorFeature(PbMs.FeatureMessage.newBuilder().setMatrix(PbMs.MatrixMessage.newBuilder().setRows(1).setCols(1).addValues(ratio).build())
                .setIonIndex(ion).setRunIndex(run).setSourceCode(flag).setRatio(ratio).setMonoMz(465.7047f).setBestRt(601000).build().toByteArray());
    }

    /**
     * Experiment A (run runA): PEPTIDEK traced at 100 and 80 by two PSMs, MPEPK untraced;
     * SAMPLEK is identified in B only and then transferred to runA.
     */
    @Test
    void constructorFillsPsmsSlotsAndTablesThenAddsTransferredIons(@TempDir Path dir) throws Exception {
        WelviVan.noIonMobility = false;
        WelviVan.multiDir = dir.toString();
        Utils.theoreticalMasses = new double[]{15.9949};
        String header = "Spectrum\tSpectrum File\tPeptide\tCharge\tRetention\tCalculated M/Z\tObserved M/Z\tCalibrated Observed M/Z\tObserved Mass\tCalibrated Observed Mass\tIntensity\t"
                + "Expectation\tHyperscore\tProbability\tAssigned Modifications\tObserved Modifications\tIs Unique\tProtein\tProtein ID\t"
                + "Entry Name\tGene\tProtein Description\tMapped Genes\tMapped Proteins\tPrev AA\tNext AA\tProtein Start\tProtein End\n";
        String rest = "\t0\t0\t0\t0.001\t30\t1\t%s\t\ttrue\tP1\tI1\tE1\tG1\tprotein one\t\t\tK\tA\t1\t8\n";
        TreeMap<String, String> experiments = new TreeMap<>();
        TreeMap<String, String> runs = new TreeMap<>();
        for (String name : new String[]{"A", "B"}) {
            Path experiment = Files.createDirectories(dir.resolve(name));
            String psms = name.equals("A")
                    ? "runA.00001.00001.2\tinteract-runA.pep.xml\tPEPTIDEK\t2\t600\t465.7\t465.7\t465.7" + String.format(rest, "")
                    + "runA.00002.00002.2\tinteract-runA.pep.xml\tPEPTIDEK\t2\t610\t465.7\t465.7\t465.7" + String.format(rest, "")
                    + "runA.00003.00003.2\tinteract-runA.pep.xml\tMPEPK\t2\t620\t310.1\t310.1\t310.1" + String.format(rest, "1M(15.9949)")
                    : "runB.00001.00001.2\tinteract-runB.pep.xml\tSAMPLEK\t2\t630\t395.7\t395.7\t395.7" + String.format(rest, "");
            Files.writeString(experiment.resolve("psm.tsv"), header + psms);
            runs.put("run" + name, Files.createFile(dir.resolve("run" + name + ".mzML")).toString());
            experiments.put(name, experiment.toString());
        }
        // A's peptide table already lists SAMPLEK, which A never identifies, so its row can be
        // filled after the transfer.
        Files.writeString(dir.resolve("A/peptide.tsv"), "Peptide\tProtein\nPEPTIDEK\tP1\nSAMPLEK\tP1\n");
        SpectraIndex.setIndexDirectory(dir);
        ExecutorService pool = Executors.newFixedThreadPool(2);
        SpectraIndex.buildIndexes(experiments, pool, runs);
        pool.shutdown();

        IonRecord[] ions = SpectraIndex.loadIons();
        int peptidek = SpectraIndex.findIonIndex(SpectraIndex.findPeptideIndex("PEPTIDEK"), 2, (short) 0);
        int mpepk = SpectraIndex.findIonIndex(SpectraIndex.findPeptideIndex("M[15.9949]PEPK"), 2, (short) 0);
        int samplek = SpectraIndex.findIonIndex(SpectraIndex.findPeptideIndex("SAMPLEK"), 2, (short) 0);
        int runA = SpectraIndex.findRunIndex("runA");
        Map<Integer, PrecursorFeature[]> bins = new HashMap<>();
        // The first key part matches the scan numbers of the two PEPTIDEK PSMs in runA, and the
        // test expects 100 and 80 to reach those PSMs in that order.
        bins.put(SpectraIndex.packKey(1, 1), new PrecursorFeature[8]);
        bins.get(SpectraIndex.packKey(1, 1))[2] = feature(peptidek, runA, 4, 100);
        bins.put(SpectraIndex.packKey(2, 1), new PrecursorFeature[8]);
        bins.get(SpectraIndex.packKey(2, 1))[2] = feature(peptidek, runA, 4, 80);
        SpectraIndex.runs[runA].quantPath = dir.resolve("runA.quantbin2").toString();
        // The empty maps leave the cache with these two bins only; the path is stored on the run
        // so Localizations can find the cache.
        QuantBinWriter.writeCache(bins, new IntShortHashMap(), new IntIntHashMap(), SpectraIndex.runs[runA].quantPath);

        int a = SpectraIndex.findExperimentIndex("A");
        new Localizations(a, experiments.get("A"), false);
        UnitData[] psms = SpectraIndex.loadPsms(dir.resolve("A/psm.bin"));
        // MPEPK has no feature, so its PSM gets 0.
        assertEquals(List.of(100f, 80f, 0f), Arrays.stream(psms).map(p -> p.intensity).toList());
        assertEquals(465.7047f, psms[0].tracedMz);
        assertEquals(465.7f, psms[0].referenceMz);
        List<String> psmTable = Files.readAllLines(dir.resolve("A/psm.tsv"));
        List<String> columns = Arrays.asList(psmTable.get(0).split("\t"));
        assertEquals("100.0", psmTable.get(1).split("\t")[columns.indexOf("Intensity")]);
        assertEquals("601.0", psmTable.get(1).split("\t")[columns.indexOf("Apex Retention Time")]);
        assertEquals("0", psmTable.get(3).split("\t")[columns.indexOf("Intensity")]);
        // The ion takes the larger PSM value, 100 of 100 and 80, while its count records both
        // PSMs.
        assertEquals(100f, ions[peptidek].getIntensity(a));
        assertEquals(2, ions[peptidek].getCount(a));
        assertEquals("MS/MS", ions[mpepk].rankLabel(a));
        assertEquals("M:15.9949@M(1)PEPK", SpectraIndex.entryNames.get(ions[mpepk].getMatchIndex(a)));
        // Before the transfer, SAMPLEK sits at level 0 in experiment A.
        assertEquals(0, SpectraIndex.getPeptides()[ions[samplek].peptideIndex].getLevel(a));
        assertEquals("PEPTIDEK\tP1\t100.0", Files.readAllLines(dir.resolve("A/peptide.tsv")).get(1));

        // Only SAMPLEK is new to runA; PEPTIDEK keeps its own feature.
        WelviVan.matchBetweenRuns = true;
        // PEPTIDEK also gets a transferred feature at 500, which must not replace its own 100.
        IonFileIO.writeSpectra(List.of(feature(samplek, runA, 1, 50), feature(peptidek, runA, 1, 500)), dir.resolve("combined.mbrbin"));
        new Localizations(a, experiments.get("A"), true);
        assertEquals(50f, ions[samplek].getIntensity(a));
        assertEquals("MBR", ions[samplek].rankLabel(a));
        // A transferred ion is labelled MBR and counts no PSMs.
        assertEquals(0, ions[samplek].getCount(a));
        assertEquals(100f, ions[peptidek].getIntensity(a));
        assertEquals("SAMPLEK\tP1\t50.0", Files.readAllLines(dir.resolve("A/peptide.tsv")).get(2));
    }
}
