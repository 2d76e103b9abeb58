package unnamed;

import com.google.common.base.Joiner;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.TreeBasedTable;

import welvivan.WelviVan;

import lombok.SneakyThrows;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Class writing out reports from SILAC experiments
 */
public class LabelQuantifier {

    /**
     * Classes for storing information about a single label in a comparison
     */
    private static class SiteEntry {

        /**
         * the modified peptide of this site
         */
        final String label;
        /**
         * the name of the partner that was compared with this site
         */
        final String partner;
        /**
         * the RT distance of the apex
         */
        final int distance;
        /**
         * the apex RT of this site
         */
        final int rt;
        /**
         * the apex RT of the partner
         */
        final int partnerRt;
        /**
         * the ion mobility of the site
         */
        final float score;
        /**
         * the ion mobility of the partner
         */
        final float partnerScore;
        /**
         * the area of the lower label
         */
        final float area;
        /**
         * the intensity of the partner
         */
        final float partnerArea;
        /**
         * the match type flag of this site
         */
        final byte isotope;
        /**
         * the match type flag of the partner
         */
        final byte kind;
        /**
         * the correlation value
         */
        final float value;

        /**
         * Field order matters to callers: when the site is not the lower label, the callers swap
         * label/partner, rt/partnerRt, score/partnerScore and area/partnerArea so that the first of each
         * pair always belongs to the lower label.
         */
        public SiteEntry(String label, String partner, int distance, int rt, int partnerRt,
                float score, float partnerScore, float area, float partnerArea, byte isotope, byte kind, float value) {
            this.label = label;
            this.partner = partner;
            this.distance = distance;
            this.rt = rt;
            this.partnerRt = partnerRt;
            this.score = score;
            this.partnerScore = partnerScore;
            this.area = area;
            this.partnerArea = partnerArea;
            this.isotope = isotope;
            this.kind = kind;
            this.value = value;
        }

    }

    /**
     * Holds the best partner found by findNeighbor; only the distance matching the requested
     * partner label is meaningful to the caller.
     */
    private static class Neighbor {

        final float value;
        final float score;
        final float ratio;
        final int groupIndex;
        final int rt;
        final int distOne;
        final int distTwo;
        final int distThree;
        final byte isotope;

        public Neighbor(float value, int rt, float score, float ratio, byte isotope, int groupIndex,
                int distOne, int distTwo, int distThree) {
            this.value = value;
            this.rt = rt;
            this.score = score;
            this.ratio = ratio;
            this.isotope = isotope;
            this.groupIndex = groupIndex;
            this.distOne = distOne;
            this.distTwo = distTwo;
            this.distThree = distThree;
        }

    }

    /**
     * natural logarithm of 2
     */
    private final static double LOG2 = Math.log(2);
    /**
     * The limit of logarithmic ratios
     */
    private final static double LOG_RATIO_LIMIT = Math.log(1.5) / LOG2;

    /**
     * A TSV joiner
     */
    private static final Joiner TAB_JOINER = Joiner.on("\t");

    /**
     * A flag string joiner
     */
    private static final Joiner SEMI_JOINER = Joiner.on(";");

    /**
     * A list of all proteins in the database
     */
    private final ObjectIndex<Identifier> proteinIndex;

    /**
     * A list of all distinct peptide records
     */
    private final Peptide[] sequences;

    /**
     * A list of all ion records
     */
    private final ItemGroup[] groups;

    /**
     * A list of all known ions
     */
    private final IonRecord[] ions;

    /**
     * A map from runs to quantified ions
     */
    public final Map<QuantSample, PrecursorFeature[]> quants;

    @SneakyThrows
    public LabelQuantifier(final String quantPath) {
        // load the tables
        this.proteinIndex = SpectraIndex.getProteins();
        this.sequences = SpectraIndex.getSequences();
        this.groups = SpectraIndex.getPeptides();
        this.ions = SpectraIndex.loadIons();
        // load quantifications
        this.quants = LabelQuantifier.loadQuants(quantPath);
        // requantify
        if (WelviVan.requantify) {
            for (var entry : this.quants.entrySet()) {
                Utils.log("Re-quantifying " + entry.getKey() + " ...", "INFO");
                // build an index, but only for that one run
                final var quantIndexPath = entry.getKey().getQuantIndexPath();
                // The index is loaded with its base file name, the run name.
                final var builder = new IndexBuilder(quantIndexPath,
                        Utils.splitNameAndExtension(quantIndexPath, false)[0], false);
                // shared final state
                final var compensationVoltages = builder.compensationVoltages;
                final var quants = entry.getValue();
                // start all workers
                final var pool = Executors.newFixedThreadPool(WelviVan.threadCount);
                // Caps the task count at eight per thread and never above the number of features,
                // so an empty run submits no task at all and taskCount is never zero inside the
                // range division.
                final int taskCount = Math.min(WelviVan.threadCount * 8, quants.length);
                final var queue = new ArrayList<Future>(taskCount);
                for (int i = 0; i < taskCount; i++) {
                    final int taskNo = i;
                    // Each task writes only into the features of its own index range, so the
                    // workers share the builder and ion bins but never the same PrecursorFeature.
                    queue.add(pool.submit(() -> {
                        // each task gets a range to process
                        final int from = (int) ((long) taskNo * quants.length / taskCount);
                        final int to = (int) ((long) (taskNo + 1) * quants.length / taskCount);
                        for (int j = from; j < to; j++) {
                            final PrecursorFeature quant = quants[j];
                            if (quant != null) {
                                final var ion = this.ions[quant.ionIndex];
                                // requantify
                                this.quantifySite(builder, quant, ion.peptideIndex, ion.sequenceIndex, quant.charge,
                                        quant.isotopeMz, quant.calculatedMz, quant.compensationVoltage,
                                        Arrays.binarySearch(compensationVoltages, quant.compensationVoltage));
                            }
                        }
                    }));
                }
                // join all workers
                for (var future : queue) {
                    // Waiting on every future rethrows any worker failure through @SneakyThrows
                    // and ensures the run is fully requantified before the next run builds its own
                    // index.
                    future.get();
                }
                pool.shutdown();
            }
        }
    }

    //////////////// EXPORTS ////////////////

    /**
     * Targeted table with heavy and light label
     *
     * @param tablePath  Location of the table
     * @param quantTable The run to write the tables for
     */
    @SneakyThrows
    public void writeTables(String tablePath, QuantSample quantTable) {
        // load the ion sets of each peptide
        final var siteTable = SpectraIndex.getIonSetsBySequence();
        // rows of the ion and the peptide tables
        var lightRecords = new ArrayList<List<String>>();
        var mediumRecords = new ArrayList<List<String>>();
        // count all central ratios
        var centralLights = new ArrayList<Double>();
        var centralMediums = new ArrayList<Double>();
        var centralHeaveys = new ArrayList<Double>();
        // ratios by protein
        final var lightRatiosByProtein = HashMultimap.<String, Double>create();
        final var mediumRatiosByProtein = HashMultimap.<String, Double>create();
        final var heaveyRatiosByProtein = HashMultimap.<String, Double>create();
        // keep all protein order numbers for reporting
        final var proteinIndexByName = new HashMap<String, Integer>();
        // keep the index of the ratios
        int lightRatiosAt = -1;
        int mediumRatiosAt = -1;
        int heaveyRatiosAt = -1;
        int lightPepRatiosAt = -1;
        int mediumPepRatiosAt = -1;
        int heaveyPepRatiosAt = -1;
        // load quantifications
        final var quants = this.quants.get(quantTable);
        // go through all the ions finding the associated quantification sites
        for (int i = 0; i < siteTable.length; i++) {
            // Peptides without any ion set, or with an empty one, produce no rows.
            if (siteTable[i] == null || siteTable[i].isEmpty()) {
                // none of the associated ions was subject to quantification
                continue;
            }
            // turn the list into an array to be indexed
            var peptide = this.sequences[i];
            Integer[] siteList = siteTable[i].toArray(new Integer[0]);
            // collect ratios matching these ions
            final var lightRatiosBySites = TreeBasedTable.<String, Byte, SiteEntry>create();
            final var mediumRatiosBySites = TreeBasedTable.<String, Byte, SiteEntry>create();
            final var heaveyRatiosBySites = TreeBasedTable.<String, Byte, SiteEntry>create();
            // collect best ion matches
            final var bestLights = TreeBasedTable.<String, Byte, SiteEntry>create();
            final var bestMediums = TreeBasedTable.<String, Byte, SiteEntry>create();
            final var bestHeaveys = TreeBasedTable.<String, Byte, SiteEntry>create();
            // format the peptide sequence
            final var sequence = "n" + peptide.sequence + "c";
            final char[] sequenceChars = sequence.toCharArray();
            // for all quantified ions
            for (int j = 0; j < siteList.length; j++) {
                int index = siteList[j];
                int groupIndex = this.ions[index].peptideIndex;
                // make sure this site was quantified
                if (quants[index] == null || !(quants[index].area > 0.0f)) {
                    continue;
                }
                // store a few properties
                int diffOne = Integer.MAX_VALUE;
                int diffTwo = Integer.MAX_VALUE;
                int diffThree = Integer.MAX_VALUE;
                int rtOne = -1;
                int rtTwo = -1;
                int rtThree = -1;
                float scoreOne = -1.0f;
                float scoreTwo = -1.0f;
                float scoreThree = -1.0f;
                float ratioOne = -1.0f;
                float ratioTwo = -1.0f;
                float ratioThree = -1.0f;
                float valueOne = Float.NaN;
                float valueTwo = Float.NaN;
                float valueThree = Float.NaN;
                byte flagOne = 0;
                byte flagTwo = 0;
                byte flagThree = 0;
                String labelOne = null;
                String labelTwo = null;
                String labelThree = null;
                // apex RTs of the partner candidates
                ArrayList<Integer> sRtsOne = new ArrayList<>();
                ArrayList<Integer> sRtsTwo = new ArrayList<>();
                ArrayList<Integer> sRtsThree = new ArrayList<>();
                final var siteName = groups[groupIndex].name;
                final var quant = quants[index];
                // modification masses of this ion
                var fullModMasses = Utils.massVector(siteName, peptide.sequence.length());
                // sites carrying each label
                Set<Integer> lightSites = new TreeSet<>();
                Set<Integer> mediumSites = new TreeSet<>();
                Set<Integer> heaveySites = new TreeSet<>();
                // An ion is only paired when all of its labelled sites carry a single label kind;
                // mixed or unlabelled ions fall through every branch below.
                LabelQuantifier.collectSites(sequenceChars, fullModMasses, lightSites, mediumSites, heaveySites);
                // find site matches
                if (!lightSites.isEmpty() && mediumSites.isEmpty() && heaveySites.isEmpty()) {
                    // make a copy for this site
                    final var apexRt = quant.bestRt;
                    final var apexIm = quant.apexIm;
                    final var area = quant.getRatio();
                    final var flag = quant.sourceCode;
                    final var name = siteName;
                    // if medium labels were applied
                    if (WelviVan.mediumLabels != null) {
                        // look for a partner ion with the other label
                        Neighbor neighbor = null;
                        // Partners are only searched among later ions of the same peptide, so the
                        // last ion never starts a search and each pair is found from its earlier
                        // member.
                        if (j < siteList.length - 1) {
                            neighbor = this.findNeighbor(peptide.sequence, siteList, j, quant, lightSites,
                                    sequenceChars, sRtsOne, sRtsTwo, sRtsThree, diffOne, diffTwo, diffThree,
                                    0, 1, quants);
                        }
                        if (neighbor != null) {
                            valueTwo = neighbor.value;
                            diffTwo = neighbor.distTwo;
                            rtTwo = neighbor.rt;
                            scoreTwo = neighbor.score;
                            ratioTwo = neighbor.ratio;
                            flagTwo = neighbor.isotope;
                            labelTwo = groups[neighbor.groupIndex].name;
                        }
                        // neighbor may have been invalidated from a re-quantification
                        if (WelviVan.requantify) {
                            boolean closeEnough = true;
                            // A requantified partner is only trusted when no neighbor apex from
                            // the index lies within 2000 of it, so a partner that was already seen
                            // as a regular ion is not counted twice.
                            if (quant.labelTwo != null && !sRtsTwo.isEmpty()) {
                                for (int rt : sRtsTwo) {
                                    if (Math.abs(quant.secondRt - rt) < 2000) {
                                        // the neighbor was too close to be invalided
                                        closeEnough = false;
                                        break;
                                    }
                                }
                            }
                            // The requantified partner replaces the neighbor only when its apex is
                            // strictly closer than the neighbor's; flag 2 marks it as coming from
                            // requantification.
                            if (closeEnough && quant.labelTwo != null && Math.abs(quant.bestRt - quant.secondRt) < diffTwo) {
                                // use the re-quantified partner instead of the neighbor
                                valueTwo = quant.secondValue;
                                diffTwo = Math.abs(quant.bestRt - quant.secondRt);
                                rtTwo = quant.secondRt;
                                scoreTwo = quant.secondIm;
                                ratioTwo = quant.secondRatio;
                                flagTwo = 2;
                                labelTwo = quant.labelTwo;
                            }
                        }
                        // A pair is kept only when both intensities are positive and the apexes
                        // lie within the RT tolerance.
                        if (area > 0 && ratioTwo > 0 && diffTwo < WelviVan.rtTolMs) {
                            byte ion = IonRecord.labelKey(quant.charge, quant.compensationVoltage);
                            // The key joins the light-labelled name with the label site count,
                            // e.g. a name with two labelled sites gives "name@2"; the row writer
                            // splits on "@" to recover both parts.
                            String key = Utils.stripModMasses(name, WelviVan.lightLabels) + "@" + lightSites.size();
                            SiteEntry oldEntry = lightRatiosBySites.get(key, ion);
                            // For the same key and ion, the pair with the smaller apex distance
                            // wins.
                            if (oldEntry == null || diffTwo < oldEntry.distance) {
                                lightRatiosBySites.put(key, ion,
                                        new SiteEntry(name, labelTwo, diffTwo, apexRt, rtTwo, apexIm, scoreTwo,
                                                area, ratioTwo, flag, flagTwo, valueTwo));
                            }
                        }
                    }
                    // if heavy labels were applied
                    if (WelviVan.heavyLabels != null) {
                        // look for a partner ion with the other label
                        Neighbor neighbor = null;
                        if (j < siteList.length - 1) {
                            neighbor = this.findNeighbor(peptide.sequence, siteList, j, quant, lightSites,
                                    sequenceChars, sRtsOne, sRtsTwo, sRtsThree, diffOne, diffTwo, diffThree,
                                    0, 2, quants);
                        }
                        if (neighbor != null) {
                            valueThree = neighbor.value;
                            diffThree = neighbor.distThree;
                            rtThree = neighbor.rt;
                            scoreThree = neighbor.score;
                            ratioThree = neighbor.ratio;
                            flagThree = neighbor.isotope;
                            labelThree = groups[neighbor.groupIndex].name;
                        }
                        // neighbor may have been invalidated
                        if (WelviVan.requantify) {
                            boolean closeEnough = true;
                            if (quant.labelThree != null && !sRtsThree.isEmpty()) {
                                for (var rt : sRtsThree) {
                                    if (Math.abs(quant.thirdRt - rt) < 2000) {
                                        // the neighbor was too close to be invalided
                                        closeEnough = false;
                                        break;
                                    }
                                }
                            }
                            if (closeEnough && quant.labelThree != null && Math.abs(quant.bestRt - quant.thirdRt) < diffThree) {
                                // use the re-quantified partner instead of the neighbor
                                valueThree = quant.thirdValue;
                                diffThree = Math.abs(quant.bestRt - quant.thirdRt);
                                rtThree = quant.thirdRt;
                                scoreThree = quant.thirdIm;
                                ratioThree = quant.thirdRatio;
                                flagThree = 2;
                                labelThree = quant.labelThree;
                            }
                        }
                        // The light-to-heavy pair is stored in the medium table, which the writer
                        // later reads as the L/H comparison.
                        if (area > 0 && ratioThree > 0 && diffThree < WelviVan.rtTolMs) {
                            byte ion = IonRecord.labelKey(quant.charge, quant.compensationVoltage);
                            String key = Utils.stripModMasses(name, WelviVan.lightLabels) + "@" + lightSites.size();
                            SiteEntry oldEntry = mediumRatiosBySites.get(key, ion);
                            if (oldEntry == null || diffThree < oldEntry.distance) {
                                mediumRatiosBySites.put(key, ion,
                                        new SiteEntry(name, labelThree, diffThree, apexRt, rtThree, apexIm, scoreThree,
                                                area, ratioThree, flag, flagThree, valueThree));
                            }
                        }
                    }
                    // keep the site alone if no partner was found
                    if (area > 0 && ratioTwo <= 0 && ratioThree <= 0) {
                        byte ion = IonRecord.labelKey(quant.charge, quant.compensationVoltage);
                        String key = Utils.stripModMasses(name, WelviVan.lightLabels) + "@" + lightSites.size();
                        SiteEntry oldEntry = bestLights.get(key, ion);
                        if (oldEntry == null || area > oldEntry.area) {
                            bestLights.put(key, ion,
                                    new SiteEntry(name, null, Integer.MAX_VALUE, apexRt, -1, apexIm, -1.0f,
                                            area, -1.0f, flag, (byte) 0, -1.0f));
                        }
                    }
                } else if (lightSites.isEmpty() && !mediumSites.isEmpty() && heaveySites.isEmpty()) {
                    // make a copy for this site
                    final var apexRt = quant.bestRt;
                    final var apexIm = quant.apexIm;
                    final var area = quant.getRatio();
                    final var flag = quant.sourceCode;
                    final var name = siteName;
                    // check if any of the other labels has a light
                    if (WelviVan.lightLabels != null) {
                        // look for a partner ion with the other label
                        Neighbor neighbor = null;
                        if (j < siteList.length - 1) {
                            neighbor = this.findNeighbor(peptide.sequence, siteList, j, quant, mediumSites,
                                    sequenceChars, sRtsOne, sRtsTwo, sRtsThree, diffOne, diffTwo, diffThree,
                                    1, 0, quants);
                        }
                        if (neighbor != null) {
                            valueOne = neighbor.value;
                            diffOne = neighbor.distOne;
                            rtOne = neighbor.rt;
                            scoreOne = neighbor.score;
                            ratioOne = neighbor.ratio;
                            flagOne = neighbor.isotope;
                            labelOne = groups[neighbor.groupIndex].name;
                        }
                        // neighbor may have been invalidated
                        if (WelviVan.requantify) {
                            boolean closeEnough = true;
                            if (quant.labelOne != null && !sRtsOne.isEmpty()) {
                                for (var rt : sRtsOne) {
                                    if (Math.abs(quant.firstRt - rt) < 2000) {
                                        // the neighbor was too close to be invalided
                                        closeEnough = false;
                                        break;
                                    }
                                }
                            }
                            if (closeEnough && quant.labelOne != null && Math.abs(quant.bestRt - quant.firstRt) < diffOne) {
                                // use the re-quantified partner instead of the neighbor
                                valueOne = quant.firstValue;
                                diffOne = Math.abs(quant.bestRt - quant.firstRt);
                                rtOne = quant.firstRt;
                                scoreOne = quant.firstIm;
                                ratioOne = quant.firstRatio;
                                flagOne = 2;
                                labelOne = quant.labelOne;
                            }
                        }
                        // Here the light partner is found from a medium site, so the entry is
                        // built with the partner first so that label and area always refer to the
                        // light side.
                        if (ratioOne > 0 && area > 0 && diffOne < WelviVan.rtTolMs) {
                            byte ion = IonRecord.labelKey(quant.charge, quant.compensationVoltage);
                            String key = Utils.stripModMasses(name, WelviVan.mediumLabels) + "@" + mediumSites.size();
                            SiteEntry oldEntry = lightRatiosBySites.get(key, ion);
                            if (oldEntry == null || diffOne < oldEntry.distance) {
                                lightRatiosBySites.put(key, ion,
                                        new SiteEntry(labelOne, name, diffOne, rtOne, apexRt, scoreOne, apexIm,
                                                ratioOne, area, flagOne, flag, valueOne));
                            }
                        }
                    }
                    // check if any of the other labels has a heavy
                    if (WelviVan.heavyLabels != null) {
                        // look for a partner ion with the other label
                        Neighbor neighbor = null;
                        if (j < siteList.length - 1) {
                            neighbor = this.findNeighbor(peptide.sequence, siteList, j, quant, mediumSites,
                                    sequenceChars, sRtsOne, sRtsTwo, sRtsThree, diffOne, diffTwo, diffThree,
                                    1, 2, quants);
                        }
                        if (neighbor != null) {
                            valueThree = neighbor.value;
                            diffThree = neighbor.distThree;
                            rtThree = neighbor.rt;
                            scoreThree = neighbor.score;
                            ratioThree = neighbor.ratio;
                            flagThree = neighbor.isotope;
                            labelThree = groups[neighbor.groupIndex].name;
                        }
                        // neighbor may have been invalidated
                        if (WelviVan.requantify) {
                            boolean closeEnough = true;
                            if (quant.labelThree != null && !sRtsThree.isEmpty()) {
                                for (var rt : sRtsThree) {
                                    if (Math.abs(quant.thirdRt - rt) < 2000) {
                                        // the neighbor was too close to be invalided
                                        closeEnough = false;
                                        break;
                                    }
                                }
                            }
                            if (closeEnough && quant.labelThree != null && Math.abs(quant.bestRt - quant.thirdRt) < diffThree) {
                                // use the re-quantified partner instead of the neighbor
                                valueThree = quant.thirdValue;
                                diffThree = Math.abs(quant.bestRt - quant.thirdRt);
                                rtThree = quant.thirdRt;
                                scoreThree = quant.thirdIm;
                                ratioThree = quant.thirdRatio;
                                flagThree = 2;
                                labelThree = quant.labelThree;
                            }
                        }
                        // Medium-to-heavy pairs go into the heavy table, which the writer reads as
                        // the H/M comparison.
                        if (ratioThree > 0 && area > 0 && diffThree < WelviVan.rtTolMs) {
                            byte ion = IonRecord.labelKey(quant.charge, quant.compensationVoltage);
                            String key = Utils.stripModMasses(name, WelviVan.mediumLabels) + "@" + mediumSites.size();
                            SiteEntry oldEntry = heaveyRatiosBySites.get(key, ion);
                            if (oldEntry == null || diffThree < oldEntry.distance) {
                                heaveyRatiosBySites.put(key, ion,
                                        new SiteEntry(name, labelThree, diffThree, apexRt, rtThree, apexIm, scoreThree,
                                                area, ratioThree, flag, flagThree, valueThree));
                            }
                        }
                    }
                    // keep the site alone if no partner was found
                    if (ratioOne <= 0 && area > 0 && ratioThree <= 0) {
                        byte ion = IonRecord.labelKey(quant.charge, quant.compensationVoltage);
                        String key = Utils.stripModMasses(name, WelviVan.mediumLabels) + "@" + mediumSites.size();
                        SiteEntry oldEntry = bestMediums.get(key, ion);
                        if (oldEntry == null || area > oldEntry.area) {
                            bestMediums.put(key, ion,
                                    new SiteEntry(name, null, Integer.MAX_VALUE, apexRt, -1, apexIm, -1.0f,
                                            area, -1.0f, flag, (byte) 0, -1.0f));
                        }
                    }
                } else if (lightSites.isEmpty() && mediumSites.isEmpty() && !heaveySites.isEmpty()) {
                    // make a copy for this site
                    final var apexRt = quant.bestRt;
                    final var apexIm = quant.apexIm;
                    final var area = quant.getRatio();
                    final var flag = quant.sourceCode;
                    final var name = siteName;
                    // check if any of the other labels has a light
                    if (WelviVan.lightLabels != null) {
                        // look for a partner ion with the other label
                        Neighbor neighbor = null;
                        if (j < siteList.length - 1) {
                            neighbor = this.findNeighbor(peptide.sequence, siteList, j, quant, heaveySites,
                                    sequenceChars, sRtsOne, sRtsTwo, sRtsThree, diffOne, diffTwo, diffThree,
                                    2, 0, quants);
                        }
                        if (neighbor != null) {
                            valueOne = neighbor.value;
                            diffOne = neighbor.distOne;
                            rtOne = neighbor.rt;
                            scoreOne = neighbor.score;
                            ratioOne = neighbor.ratio;
                            flagOne = neighbor.isotope;
                            labelOne = groups[neighbor.groupIndex].name;
                        }
                        // neighbor may have been invalidated
                        if (WelviVan.requantify) {
                            boolean closeEnough = true;
                            if (quant.labelOne != null && !sRtsOne.isEmpty()) {
                                for (var rt : sRtsOne) {
                                    if (Math.abs(quant.firstRt - rt) < 2000) {
                                        // the neighbor was too close to be invalided
                                        closeEnough = false;
                                        break;
                                    }
                                }
                            }
                            if (closeEnough && quant.labelOne != null && Math.abs(quant.bestRt - quant.firstRt) < diffOne) {
                                // use the re-quantified partner instead of the neighbor
                                valueOne = quant.firstValue;
                                diffOne = Math.abs(quant.bestRt - quant.firstRt);
                                rtOne = quant.firstRt;
                                scoreOne = quant.firstIm;
                                ratioOne = quant.firstRatio;
                                flagOne = 2;
                                labelOne = quant.labelOne;
                            }
                        }
                        if (ratioOne > 0 && area > 0 && diffOne < WelviVan.rtTolMs) {
                            byte ion = IonRecord.labelKey(quant.charge, quant.compensationVoltage);
                            String key = Utils.stripModMasses(name, WelviVan.heavyLabels) + "@" + heaveySites.size();
                            // A heavy site paired with a light partner is stored as an L/H pair
                            // with the light partner first.
                            SiteEntry oldEntry = mediumRatiosBySites.get(key, ion);
                            if (oldEntry == null || diffOne < oldEntry.distance) {
                                mediumRatiosBySites.put(key, ion,
                                        new SiteEntry(labelOne, name, diffOne, rtOne, apexRt, scoreOne, apexIm,
                                                ratioOne, area, flagOne, flag, valueOne));
                            }
                        }
                    }
                    // check if any of the other labels has a medium
                    if (WelviVan.mediumLabels != null) {
                        // look for a partner ion with the other label
                        Neighbor neighbor = null;
                        if (j < siteList.length - 1) {
                            neighbor = this.findNeighbor(peptide.sequence, siteList, j, quant, heaveySites,
                                    sequenceChars, sRtsOne, sRtsTwo, sRtsThree, diffOne, diffTwo, diffThree,
                                    2, 1, quants);
                        }
                        if (neighbor != null) {
                            valueTwo = neighbor.value;
                            diffTwo = neighbor.distTwo;
                            rtTwo = neighbor.rt;
                            scoreTwo = neighbor.score;
                            ratioTwo = neighbor.ratio;
                            flagTwo = neighbor.isotope;
                            labelTwo = groups[neighbor.groupIndex].name;
                        }
                        // neighbor may have been invalidated
                        if (WelviVan.requantify) {
                            boolean closeEnough = true;
                            if (quant.labelTwo != null && !sRtsTwo.isEmpty()) {
                                for (var rt : sRtsTwo) {
                                    if (Math.abs(quant.secondRt - rt) < 2000) {
                                        // the neighbor was too close to be invalided
                                        closeEnough = false;
                                        break;
                                    }
                                }
                            }
                            if (closeEnough && quant.labelTwo != null && Math.abs(quant.bestRt - quant.secondRt) < diffTwo) {
                                // use the re-quantified partner instead of the neighbor
                                valueTwo = quant.secondValue;
                                diffTwo = Math.abs(quant.bestRt - quant.secondRt);
                                rtTwo = quant.secondRt;
                                scoreTwo = quant.secondIm;
                                ratioTwo = quant.secondRatio;
                                flagTwo = 2;
                                labelTwo = quant.labelTwo;
                            }
                        }
                        // A heavy site paired with a medium partner is stored as an H/M pair with
                        // the medium partner first.
                        if (ratioTwo > 0 && area > 0 && diffTwo < WelviVan.rtTolMs) {
                            byte ion = IonRecord.labelKey(quant.charge, quant.compensationVoltage);
                            String key = Utils.stripModMasses(name, WelviVan.heavyLabels) + "@" + heaveySites.size();
                            SiteEntry oldEntry = heaveyRatiosBySites.get(key, ion);
                            if (oldEntry == null || diffTwo < oldEntry.distance) {
                                heaveyRatiosBySites.put(key, ion,
                                        new SiteEntry(labelTwo, name, diffTwo, rtTwo, apexRt, scoreTwo, apexIm,
                                                ratioTwo, area, flagTwo, flag, valueTwo));
                            }
                        }
                    }
                    // keep the site alone if no partner was found
                    if (ratioOne <= 0 && ratioTwo <= 0 && area > 0) {
                        byte ion = IonRecord.labelKey(quant.charge, quant.compensationVoltage);
                        String key = Utils.stripModMasses(name, WelviVan.heavyLabels) + "@" + heaveySites.size();
                        SiteEntry oldEntry = bestHeaveys.get(key, ion);
                        if (oldEntry == null || area > oldEntry.area) {
                            bestHeaveys.put(key, ion,
                                    new SiteEntry(name, null, Integer.MAX_VALUE, apexRt, -1, apexIm, -1.0f,
                                            area, -1.0f, flag, (byte) 0, -1.0f));
                        }
                    }
                }
            }
            // assemble all keys used for the table
            Set<String> allSites = new HashSet<>();
            allSites.addAll(lightRatiosBySites.rowKeySet());
            allSites.addAll(mediumRatiosBySites.rowKeySet());
            allSites.addAll(heaveyRatiosBySites.rowKeySet());
            allSites.addAll(bestLights.rowKeySet());
            allSites.addAll(bestMediums.rowKeySet());
            allSites.addAll(bestHeaveys.rowKeySet());
            // write the rows for each key
            for (String site : allSites) {
                // collect ratios for peptide records
                byte flagOne = 0;
                byte flagTwo = 0;
                byte flagThree = 0;
                TreeSet<Byte> ions = new TreeSet<>();
                String labelOne = null;
                String labelTwo = null;
                String labelThree = null;
                List<Double> lightRatios = new ArrayList<>();
                List<Double> mediumRatios = new ArrayList<>();
                List<Double> heaveyRatios = new ArrayList<>();
                Float valueOne = null;
                Float valueTwo = null;
                Float valueThree = null;
                ItemGroup pg = null;
                // go through all charges
                for (byte charge = 1; charge < 8; charge++) {
                    // and all compensation voltages
                    for (int cv = 0; cv < SpectraIndex.compensationVoltages.length; cv++) {
                        byte ion = IonRecord.packLabelKey(charge, cv);
                        // paired entries of this ion
                        SiteEntry rt = lightRatiosBySites.get(site, ion);
                        SiteEntry mt = mediumRatiosBySites.get(site, ion);
                        SiteEntry ht = heaveyRatiosBySites.get(site, ion);
                        int rtOne = -1;
                        int rtTwo = -1;
                        int rtThree = -1;
                        float scoreOne = -1.0f;
                        float scoreTwo = -1.0f;
                        float scoreThree = -1.0f;
                        float areaOne = -1.0f;
                        float areaTwo = -1.0f;
                        float areaThree = -1.0f;
                        Float correlationOne = null;
                        Float correlationTwo = null;
                        Float correlationThree = null;
                        byte isotopeOne = 0;
                        byte isotopeTwo = 0;
                        byte isotopeThree = 0;
                        if (rt != null) {
                            // find the group of this entry
                            int index = SpectraIndex.findPeptideIndex(rt.label);
                            // pg is overwritten by each entry found; the last one seen for the
                            // site decides the protein of the row.
                            pg = this.groups[index];
                            // set the intensities
                            areaOne = rt.area;
                            areaTwo = rt.partnerArea;
                            // put ion only if not already present for another feature
                            ions.add(ion);
                            // set all things now known
                            labelOne = rt.label;
                            labelTwo = rt.partner;
                            rtOne = rt.rt;
                            rtTwo = rt.partnerRt;
                            scoreOne = rt.score;
                            scoreTwo = rt.partnerScore;
                            correlationOne = rt.value;
                            // NaN correlations are never kept as the best value, so the peptide
                            // table shows the highest real correlation or nothing.
                            if (!Float.isNaN(correlationOne) && (valueOne == null || correlationOne > valueOne)) {
                                valueOne = correlationOne;
                            }
                            // Match types take the maximum flag seen, so a requantified partner
                            // (flag 2) dominates lower flags.
                            isotopeOne = (byte) Math.max(isotopeOne, rt.isotope);
                            isotopeTwo = (byte) Math.max(isotopeTwo, rt.kind);
                            // update peptide level as well
                            flagOne = (byte) Math.max(flagOne, isotopeOne);
                            flagTwo = (byte) Math.max(flagTwo, isotopeTwo);
                        }
                        if (mt != null) {
                            // find the group of this entry
                            int index = SpectraIndex.findPeptideIndex(mt.label);
                            pg = this.groups[index];
                            // set the intensities
                            areaOne = mt.area;
                            areaThree = mt.partnerArea;
                            // put ion only if not already present for another feature
                            ions.add(ion);
                            // set all things now known
                            labelOne = mt.label;
                            labelThree = mt.partner;
                            rtOne = mt.rt;
                            rtThree = mt.partnerRt;
                            scoreOne = mt.score;
                            scoreThree = mt.partnerScore;
                            correlationTwo = mt.value;
                            if (!Float.isNaN(correlationTwo) && (valueTwo == null || correlationTwo > valueTwo)) {
                                valueTwo = correlationTwo;
                            }
                            isotopeOne = (byte) Math.max(isotopeOne, mt.isotope);
                            isotopeThree = (byte) Math.max(isotopeThree, mt.kind);
                            // update peptide level as well
                            flagOne = (byte) Math.max(flagOne, isotopeOne);
                            flagThree = (byte) Math.max(flagThree, isotopeThree);
                        }
                        if (ht != null) {
                            // find the group of this entry
                            int index = SpectraIndex.findPeptideIndex(ht.label);
                            pg = this.groups[index];
                            // set the intensities
                            areaTwo = ht.area;
                            areaThree = ht.partnerArea;
                            // put ion only if not already present for another feature
                            ions.add(ion);
                            // set all things now known
                            labelTwo = ht.label;
                            labelThree = ht.partner;
                            rtTwo = ht.rt;
                            rtThree = ht.partnerRt;
                            scoreTwo = ht.score;
                            scoreThree = ht.partnerScore;
                            correlationThree = ht.value;
                            if (!Float.isNaN(correlationThree) && (valueThree == null || correlationThree > valueThree)) {
                                valueThree = correlationThree;
                            }
                            isotopeTwo = (byte) Math.max(isotopeTwo, ht.isotope);
                            isotopeThree = (byte) Math.max(isotopeThree, ht.kind);
                            // update peptide level as well
                            flagTwo = (byte) Math.max(flagTwo, isotopeTwo);
                            flagThree = (byte) Math.max(flagThree, isotopeThree);
                        }
                        // without any pair, fall back to the single-label entries
                        if (rt == null && mt == null && ht == null) {
                            SiteEntry onlyLight = bestLights.get(site, ion);
                            SiteEntry onlyMedium = bestMediums.get(site, ion);
                            SiteEntry onlyHeavy = bestHeaveys.get(site, ion);
                            // one feature was found
                            if (onlyLight != null) {
                                // find the group of this entry
                                int index = SpectraIndex.findPeptideIndex(onlyLight.label);
                                pg = this.groups[index];
                                // set the intensity
                                areaOne = onlyLight.area;
                                // put ion only if not already present for another feature
                                ions.add(ion);
                                // set all things now known
                                labelOne = onlyLight.label;
                                rtOne = onlyLight.rt;
                                scoreOne = onlyLight.score;
                                isotopeOne = (byte) Math.max(isotopeOne, onlyLight.isotope);
                                // update peptide level as well
                                flagOne = (byte) Math.max(flagOne, isotopeOne);
                            }
                            // second feature found
                            if (onlyMedium != null) {
                                // find the group of this entry
                                int index = SpectraIndex.findPeptideIndex(onlyMedium.label);
                                pg = this.groups[index];
                                // set the intensity
                                areaTwo = onlyMedium.area;
                                // put ion only if not already present for another feature
                                ions.add(ion);
                                // set all things now known
                                labelTwo = onlyMedium.label;
                                rtTwo = onlyMedium.rt;
                                scoreTwo = onlyMedium.score;
                                isotopeTwo = (byte) Math.max(isotopeTwo, onlyMedium.isotope);
                                // update peptide level as well
                                flagTwo = (byte) Math.max(flagTwo, isotopeTwo);
                            }
                            // third feature found
                            if (onlyHeavy != null) {
                                // find the group of this entry
                                int index = SpectraIndex.findPeptideIndex(onlyHeavy.label);
                                pg = this.groups[index];
                                // set the intensity
                                areaThree = onlyHeavy.area;
                                // put ion only if not already present for another feature
                                ions.add(ion);
                                // set all things now known
                                labelThree = onlyHeavy.label;
                                rtThree = onlyHeavy.rt;
                                scoreThree = onlyHeavy.score;
                                isotopeThree = (byte) Math.max(isotopeThree, onlyHeavy.isotope);
                                // update peptide level as well
                                flagThree = (byte) Math.max(flagThree, isotopeThree);
                            }
                        }
                        // compute log2 ratios between all labels
                        if (areaOne > 0 || areaTwo > 0 || areaThree > 0) {
                            // turn ratios into logarithmic space
                            Double lTwo = null;
                            Double lThree = null;
                            Double mThree = null;
                            Identifier id = this.proteinIndex.valueAt(pg.razorProteinIndex);
                            if (areaOne > 0 && areaTwo > 0) {
                                // Log2 ratio of medium over light; for areas 100 and 200 it gives
                                // 1.0.
                                lTwo = Math.log(areaTwo / areaOne) / LOG2;
                                lightRatios.add(lTwo);
                                // keep this as a protein ratio
                                lightRatiosByProtein.put(id.name, lTwo);
                                // use ratios in a central region
                                if (lTwo > -1 * LOG_RATIO_LIMIT && lTwo < LOG_RATIO_LIMIT) {
                                    centralLights.add(lTwo);
                                }
                            }
                            if (areaOne > 0 && areaThree > 0) {
                                lThree = Math.log(areaThree / areaOne) / LOG2;
                                heaveyRatios.add(lThree);
                                // keep this as a protein ratio
                                heaveyRatiosByProtein.put(id.name, lThree);
                                // use ratios in a central region
                                if (lThree > -1 * LOG_RATIO_LIMIT && lThree < LOG_RATIO_LIMIT) {
                                    centralHeaveys.add(lThree);
                                }
                            }
                            if (areaTwo > 0 && areaThree > 0) {
                                mThree = Math.log(areaThree / areaTwo) / LOG2;
                                mediumRatios.add(mThree);
                                // keep this as a protein ratio
                                mediumRatiosByProtein.put(id.name, mThree);
                                // use ratios in a central region
                                if (mThree > -1 * LOG_RATIO_LIMIT && mThree < LOG_RATIO_LIMIT) {
                                    centralMediums.add(mThree);
                                }
                            }
                            // The first peptide index seen for a protein name is kept for the
                            // protein report.
                            if (!proteinIndexByName.containsKey(id.name)) {
                                proteinIndexByName.put(id.name, peptide.razorProteinIndex);
                            }
                            // turn the assembled ratios into output strings
                            List<String> table = new LinkedList<>();
                            table.add(peptide.sequence);
                            // Splitting the key on "@" gives the modified peptide name first and
                            // the label site count second.
                            table.add(site.split("@")[0]);
                            table.add("" + peptide.prefixResidue);
                            table.add("" + peptide.suffixResidue);
                            table.add("" + peptide.startPos);
                            table.add("" + peptide.endPos);
                            table.add("" + peptide.sequence.length());
                            table.add("" + charge);
                            table.add(Integer.toString(SpectraIndex.compensationVoltages[cv]));
                            table.add(site.split("@")[1]);
                            if (WelviVan.lightLabels != null) {
                                table.add(areaOne > 0 ? labelOne : "");
                            }
                            if (WelviVan.mediumLabels != null) {
                                table.add(areaTwo > 0 ? labelTwo : "");
                            }
                            if (WelviVan.heavyLabels != null) {
                                table.add(areaThree > 0 ? labelThree : "");
                            }
                            if (WelviVan.lightLabels != null) {
                                table.add(areaOne > 0 ? "" + areaOne : "");
                            }
                            if (WelviVan.mediumLabels != null) {
                                table.add(areaTwo > 0 ? "" + areaTwo : "");
                            }
                            if (WelviVan.heavyLabels != null) {
                                table.add(areaThree > 0 ? "" + areaThree : "");
                            }
                            if (WelviVan.lightLabels != null && WelviVan.mediumLabels != null) {
                                // The column position is recorded while building so normalization
                                // can later rewrite the same cell; it depends on which label sets
                                // are configured.
                                lightRatiosAt = table.size();
                                table.add(lTwo == null ? "" : "" + lTwo);
                            }
                            if (WelviVan.lightLabels != null && WelviVan.heavyLabels != null) {
                                heaveyRatiosAt = table.size();
                                table.add(lThree == null ? "" : "" + lThree);
                            }
                            if (WelviVan.mediumLabels != null && WelviVan.heavyLabels != null) {
                                mediumRatiosAt = table.size();
                                table.add(mThree == null ? "" : "" + mThree);
                            }
                            if (WelviVan.lightLabels != null && WelviVan.mediumLabels != null) {
                                table.add(correlationOne == null ? "" : "" + correlationOne);
                            }
                            if (WelviVan.lightLabels != null && WelviVan.heavyLabels != null) {
                                table.add(correlationTwo == null ? "" : "" + correlationTwo);
                            }
                            if (WelviVan.mediumLabels != null && WelviVan.heavyLabels != null) {
                                table.add(correlationThree == null ? "" : "" + correlationThree);
                            }
                            if (WelviVan.lightLabels != null) {
                                // Apex times are multiplied by 0.001 when written, and a missing
                                // time of -1 gives an empty cell.
                                table.add(rtOne > 0 ? "" + (rtOne * 0.001f) : "");
                            }
                            if (WelviVan.mediumLabels != null) {
                                table.add(rtTwo > 0 ? "" + (rtTwo * 0.001f) : "");
                            }
                            if (WelviVan.heavyLabels != null) {
                                table.add(rtThree > 0 ? "" + (rtThree * 0.001f) : "");
                            }
                            if (WelviVan.lightLabels != null && !WelviVan.noIonMobility) {
                                table.add(scoreOne > 0.0f ? "" + scoreOne : "");
                            }
                            if (WelviVan.mediumLabels != null && !WelviVan.noIonMobility) {
                                table.add(scoreTwo > 0.0f ? "" + scoreTwo : "");
                            }
                            if (WelviVan.heavyLabels != null && !WelviVan.noIonMobility) {
                                table.add(scoreThree > 0.0f ? "" + scoreThree : "");
                            }
                            if (WelviVan.lightLabels != null) {
                                table.add(Utils.flagString(isotopeOne));
                            }
                            if (WelviVan.mediumLabels != null) {
                                table.add(Utils.flagString(isotopeTwo));
                            }
                            if (WelviVan.heavyLabels != null) {
                                table.add(Utils.flagString(isotopeThree));
                            }
                            // write protein and genes
                            table.add(id.name);
                            table.add(id.proteinId);
                            table.add(id.entryName);
                            table.add(id.gene);
                            table.add(id.description);
                            table.add(SpectraIndex.genes.join(peptide.mappedGenes, ", "));
                            table.add(this.proteinIndex.join(peptide.mappedProteins, ", "));
                            // add this row to the eventual table
                            lightRecords.add(table);
                        }
                    }
                }
                if (ions != null) {
                    // turn the assembled ratios into output strings
                    List<String> table = new LinkedList<>();
                    var charges = new TreeSet<String>();
                    var voltages = new TreeSet<Byte>();
                    for (var ionKey : ions) {
                        // Joins the distinct charges and compensation voltages of all ions that
                        // contributed to this site.
                        charges.add(IonRecord.labelChargeText(ionKey));
                        voltages.add(IonRecord.labelVoltageByte(ionKey));
                    }
                    table.add(peptide.sequence);
                    table.add(site.split("@")[0]);
                    table.add("" + peptide.prefixResidue);
                    table.add("" + peptide.suffixResidue);
                    table.add("" + peptide.startPos);
                    table.add("" + peptide.endPos);
                    table.add("" + peptide.sequence.length());
                    table.add(LabelQuantifier.SEMI_JOINER.join(charges));
                    table.add(LabelQuantifier.SEMI_JOINER.join(voltages));
                    table.add(site.split("@")[1]);
                    if (WelviVan.lightLabels != null) {
                        // add the light modified peptide
                        table.add(labelOne == null ? "" : labelOne);
                    }
                    if (WelviVan.mediumLabels != null) {
                        // add the medium modified peptide
                        table.add(labelTwo == null ? "" : labelTwo);
                    }
                    if (WelviVan.heavyLabels != null) {
                        // add the heavy modified peptide
                        table.add(labelThree == null ? "" : labelThree);
                    }
                    if (WelviVan.lightLabels != null && WelviVan.mediumLabels != null) {
                        lightPepRatiosAt = table.size();
                        // The peptide ratio is the median of the per-ion log2 ratios for that
                        // comparison.
                        table.add(lightRatios.isEmpty() ? "" : "" + Utils.medianDoubleCollection(lightRatios));
                    }
                    if (WelviVan.lightLabels != null && WelviVan.heavyLabels != null) {
                        heaveyPepRatiosAt = table.size();
                        table.add(heaveyRatios.isEmpty() ? "" : "" + Utils.medianDoubleCollection(heaveyRatios));
                    }
                    if (WelviVan.mediumLabels != null && WelviVan.heavyLabels != null) {
                        mediumPepRatiosAt = table.size();
                        table.add(mediumRatios.isEmpty() ? "" : "" + Utils.medianDoubleCollection(mediumRatios));
                    }
                    if (WelviVan.lightLabels != null && WelviVan.mediumLabels != null) {
                        table.add(valueOne == null ? "" : "" + valueOne);
                    }
                    if (WelviVan.lightLabels != null && WelviVan.heavyLabels != null) {
                        table.add(valueTwo == null ? "" : "" + valueTwo);
                    }
                    if (WelviVan.mediumLabels != null && WelviVan.heavyLabels != null) {
                        table.add(valueThree == null ? "" : "" + valueThree);
                    }
                    // add the match types
                    if (WelviVan.lightLabels != null) {
                        table.add(Utils.flagString(flagOne));
                    }
                    if (WelviVan.mediumLabels != null) {
                        table.add(Utils.flagString(flagTwo));
                    }
                    if (WelviVan.heavyLabels != null) {
                        table.add(Utils.flagString(flagThree));
                    }
                    // write protein and genes
                    Identifier id = this.proteinIndex.valueAt(pg.razorProteinIndex);
                    table.add(id.name);
                    table.add(id.proteinId);
                    table.add(id.entryName);
                    table.add(id.gene);
                    table.add(id.description);
                    table.add(SpectraIndex.genes.join(peptide.mappedGenes, ", "));
                    table.add(this.proteinIndex.join(peptide.mappedProteins, ", "));
                    // add this row to the eventual table
                    mediumRecords.add(table);
                }
            }
        }
        double lightOffset = 0;
        double mediumOffset = 0;
        double heaveyOffset = 0;
        if (WelviVan.normalize) {
            // use them as offsets to correct numbers with
            lightOffset = centralLights.isEmpty() || centralLights.size() < 10 ? 0 : Utils.medianDoubleCollection(centralLights);
            mediumOffset = centralMediums.isEmpty() || centralMediums.size() < 10 ? 0 : Utils.medianDoubleCollection(centralMediums);
            heaveyOffset = centralHeaveys.isEmpty() || centralHeaveys.size() < 10 ? 0 : Utils.medianDoubleCollection(centralHeaveys);
        }
        // open output file
        var pepWriter = new BufferedWriter(
                new FileWriter(tablePath + "/" + quantTable.sampleName + "_ion_label_quant.tsv"),
                1024 * 1024 * 16);
        // print the header
        pepWriter.write("Peptide Sequence\t");
        pepWriter.write("Modified Peptide\t");
        pepWriter.write("Prev AA\t");
        pepWriter.write("Next AA\t");
        pepWriter.write("Start\t");
        pepWriter.write("End\t");
        pepWriter.write("Peptide Length\t");
        // charge information
        pepWriter.write("Charge\t");
        pepWriter.write("Compensation Voltage\t");
        pepWriter.write("Label Count\t");
        // all possible labels
        if (WelviVan.lightLabels != null) {
            pepWriter.write("Light Modified Peptide\t");
        }
        if (WelviVan.mediumLabels != null) {
            pepWriter.write("Medium Modified Peptide\t");
        }
        if (WelviVan.heavyLabels != null) {
            pepWriter.write("Heavy Modified Peptide\t");
        }
        // ratios
        if (WelviVan.lightLabels != null) {
            pepWriter.write("Light Intensity\t");
        }
        if (WelviVan.mediumLabels != null) {
            pepWriter.write("Medium Intensity\t");
        }
        if (WelviVan.heavyLabels != null) {
            pepWriter.write("Heavy Intensity\t");
        }
        if (WelviVan.lightLabels != null && WelviVan.mediumLabels != null) {
            pepWriter.write("Log2 Ratio ML\t");
        }
        if (WelviVan.lightLabels != null && WelviVan.heavyLabels != null) {
            pepWriter.write("Log2 Ratio HL\t");
        }
        if (WelviVan.mediumLabels != null && WelviVan.heavyLabels != null) {
            pepWriter.write("Log2 Ratio HM\t");
        }
        if (WelviVan.lightLabels != null && WelviVan.mediumLabels != null) {
            pepWriter.write("Pearson Correlation LM\t");
        }
        if (WelviVan.lightLabels != null && WelviVan.heavyLabels != null) {
            pepWriter.write("Pearson Correlation LH\t");
        }
        if (WelviVan.mediumLabels != null && WelviVan.heavyLabels != null) {
            pepWriter.write("Pearson Correlation MH\t");
        }
        if (WelviVan.lightLabels != null) {
            pepWriter.write("Light Apex Retention Time\t");
        }
        if (WelviVan.mediumLabels != null) {
            pepWriter.write("Medium Apex Retention Time\t");
        }
        if (WelviVan.heavyLabels != null) {
            pepWriter.write("Heavy Apex Retention Time\t");
        }
        if (WelviVan.lightLabels != null && !WelviVan.noIonMobility) {
            pepWriter.write("Light Apex Ion Mobility\t");
        }
        if (WelviVan.mediumLabels != null && !WelviVan.noIonMobility) {
            pepWriter.write("Medium Apex Ion Mobility\t");
        }
        if (WelviVan.heavyLabels != null && !WelviVan.noIonMobility) {
            pepWriter.write("Heavy Apex Ion Mobility\t");
        }
        if (WelviVan.lightLabels != null) {
            pepWriter.write("Light Match Type\t");
        }
        if (WelviVan.mediumLabels != null) {
            pepWriter.write("Medium Match Type\t");
        }
        if (WelviVan.heavyLabels != null) {
            pepWriter.write("Heavy Match Type\t");
        }
        pepWriter.write("Protein\t");
        pepWriter.write("Protein ID\t");
        pepWriter.write("Entry Name\t");
        pepWriter.write("Gene\t");
        pepWriter.write("Protein Description\t");
        pepWriter.write("Mapped Genes\t");
        pepWriter.write("Mapped Proteins\n");
        // write all rows
        if (WelviVan.normalize) {
            // subtract the normalization offsets
            for (var entry : lightRecords) {
                // A column index of -1 means the comparison is not configured, and empty cells
                // stay empty instead of failing to parse.
                if (lightRatiosAt >= 0 && !entry.get(lightRatiosAt).isEmpty()) {
                    entry.set(lightRatiosAt, String.valueOf(Double.parseDouble(entry.get(lightRatiosAt)) - lightOffset));
                }
                if (mediumRatiosAt >= 0 && !entry.get(mediumRatiosAt).isEmpty()) {
                    entry.set(mediumRatiosAt, String.valueOf(Double.parseDouble(entry.get(mediumRatiosAt)) - mediumOffset));
                }
                if (heaveyRatiosAt >= 0 && !entry.get(heaveyRatiosAt).isEmpty()) {
                    entry.set(heaveyRatiosAt, String.valueOf(Double.parseDouble(entry.get(heaveyRatiosAt)) - heaveyOffset));
                }
                pepWriter.write(LabelQuantifier.TAB_JOINER.join(entry) + "\n");
            }
        } else {
            // we do not need to subtract
            for (var entry : lightRecords) {
                pepWriter.write(LabelQuantifier.TAB_JOINER.join(entry) + "\n");
            }
        }
        pepWriter.close();
        // open output file
        var modWriter = new BufferedWriter(
                new FileWriter(tablePath + "/" + quantTable.sampleName + "_modified_peptide_label_quant.tsv"),
                1024 * 1024 * 16);
        // print the header
        modWriter.write("Peptide Sequence\t");
        modWriter.write("Modified Peptide\t");
        modWriter.write("Prev AA\t");
        modWriter.write("Next AA\t");
        modWriter.write("Start\t");
        modWriter.write("End\t");
        modWriter.write("Peptide Length\t");
        // charge information
        modWriter.write("Charges\t");
        modWriter.write("Compensation Voltages\t");
        modWriter.write("Label Count\t");
        // all possible labels
        if (WelviVan.lightLabels != null) {
            modWriter.write("Light Modified Peptide\t");
        }
        if (WelviVan.mediumLabels != null) {
            modWriter.write("Medium Modified Peptide\t");
        }
        if (WelviVan.heavyLabels != null) {
            modWriter.write("Heavy Modified Peptide\t");
        }
        // ratios
        if (WelviVan.lightLabels != null && WelviVan.mediumLabels != null) {
            modWriter.write("Log2 Ratio ML\t");
        }
        if (WelviVan.lightLabels != null && WelviVan.heavyLabels != null) {
            modWriter.write("Log2 Ratio HL\t");
        }
        if (WelviVan.mediumLabels != null && WelviVan.heavyLabels != null) {
            modWriter.write("Log2 Ratio HM\t");
        }
        if (WelviVan.lightLabels != null && WelviVan.mediumLabels != null) {
            modWriter.write("Best Pearson Correlation LM\t");
        }
        if (WelviVan.lightLabels != null && WelviVan.heavyLabels != null) {
            modWriter.write("Best Pearson Correlation LH\t");
        }
        if (WelviVan.mediumLabels != null && WelviVan.heavyLabels != null) {
            modWriter.write("Best Pearson Correlation MH\t");
        }
        if (WelviVan.lightLabels != null) {
            modWriter.write("Light Match Type\t");
        }
        if (WelviVan.mediumLabels != null) {
            modWriter.write("Medium Match Type\t");
        }
        if (WelviVan.heavyLabels != null) {
            modWriter.write("Heavy Match Type\t");
        }
        modWriter.write("Protein\t");
        modWriter.write("Protein ID\t");
        modWriter.write("Entry Name\t");
        modWriter.write("Gene\t");
        modWriter.write("Protein Description\t");
        modWriter.write("Mapped Genes\t");
        modWriter.write("Mapped Proteins\n");
        // write all rows
        if (WelviVan.normalize) {
            // subtract the normalization offsets
            for (var entry : mediumRecords) {
                if (lightPepRatiosAt >= 0 && !entry.get(lightPepRatiosAt).isEmpty()) {
                    entry.set(lightPepRatiosAt, String.valueOf(Double.parseDouble(entry.get(lightPepRatiosAt)) - lightOffset));
                }
                if (mediumPepRatiosAt >= 0 && !entry.get(mediumPepRatiosAt).isEmpty()) {
                    entry.set(mediumPepRatiosAt, String.valueOf(Double.parseDouble(entry.get(mediumPepRatiosAt)) - mediumOffset));
                }
                if (heaveyPepRatiosAt >= 0 && !entry.get(heaveyPepRatiosAt).isEmpty()) {
                    entry.set(heaveyPepRatiosAt, String.valueOf(Double.parseDouble(entry.get(heaveyPepRatiosAt)) - heaveyOffset));
                }
                modWriter.write(LabelQuantifier.TAB_JOINER.join(entry) + "\n");
            }
        } else {
            // we do not need to subtract
            for (var entry : mediumRecords) {
                modWriter.write(LabelQuantifier.TAB_JOINER.join(entry) + "\n");
            }
        }
        modWriter.close();
        // open output file
        var protWriter = new BufferedWriter(
                new FileWriter(tablePath + "/" + quantTable.sampleName + "_protein_label_quant.tsv"),
                1024 * 1024 * 16);
        // print the header
        protWriter.write("Protein\t");
        protWriter.write("Protein ID\t");
        protWriter.write("Entry Name\t");
        protWriter.write("Gene\t");
        protWriter.write("Protein Description");
        if (WelviVan.lightLabels != null && WelviVan.mediumLabels != null) {
            protWriter.write("\tRatios ML");
        }
        if (WelviVan.lightLabels != null && WelviVan.heavyLabels != null) {
            protWriter.write("\tRatios HL");
        }
        if (WelviVan.mediumLabels != null && WelviVan.heavyLabels != null) {
            protWriter.write("\tRatios HM");
        }
        if (WelviVan.lightLabels != null && WelviVan.mediumLabels != null) {
            protWriter.write("\tMedian Log2 Ratios ML");
        }
        if (WelviVan.lightLabels != null && WelviVan.heavyLabels != null) {
            protWriter.write("\tMedian Log2 Ratios HL");
        }
        if (WelviVan.mediumLabels != null && WelviVan.heavyLabels != null) {
            protWriter.write("\tMedian Log2 Ratios HM");
        }
        protWriter.write("\n");
        // Each protein row uses the protein index position stored for its name.
        for (var entry : proteinIndexByName.entrySet()) {
            // get protein items
            var id = this.proteinIndex.valueAt(entry.getValue());
            // write those
            protWriter.write(id.name + "\t" + id.proteinId + "\t" + id.entryName + "\t" + id.gene + "\t" + id.description);
            if (WelviVan.lightLabels != null && WelviVan.mediumLabels != null) {
                // The ratio count is the number of distinct log2 values, since the multimap drops
                // equal ratios for the same protein.
                protWriter.write("\t" + lightRatiosByProtein.get(entry.getKey()).size());
            }
            if (WelviVan.lightLabels != null && WelviVan.heavyLabels != null) {
                protWriter.write("\t" + heaveyRatiosByProtein.get(entry.getKey()).size());
            }
            if (WelviVan.mediumLabels != null && WelviVan.heavyLabels != null) {
                protWriter.write("\t" + mediumRatiosByProtein.get(entry.getKey()).size());
            }
            if (WelviVan.lightLabels != null && WelviVan.mediumLabels != null) {
                if (!lightRatiosByProtein.get(entry.getKey()).isEmpty()) {
                    // The protein value is the median of its ratios minus the same offset used for
                    // the ion table, and the offset is zero when normalization is off.
                    protWriter.write("\t" + (Utils.medianDoubleCollection(lightRatiosByProtein.get(entry.getKey())) - lightOffset));
                } else {
                    protWriter.write("\t");
                }
            }
            if (WelviVan.lightLabels != null && WelviVan.heavyLabels != null) {
                if (!heaveyRatiosByProtein.get(entry.getKey()).isEmpty()) {
                    protWriter.write("\t" + (Utils.medianDoubleCollection(heaveyRatiosByProtein.get(entry.getKey())) - heaveyOffset));
                } else {
                    protWriter.write("\t");
                }
            }
            if (WelviVan.mediumLabels != null && WelviVan.heavyLabels != null) {
                if (!mediumRatiosByProtein.get(entry.getKey()).isEmpty()) {
                    protWriter.write("\t" + (Utils.medianDoubleCollection(mediumRatiosByProtein.get(entry.getKey())) - mediumOffset));
                } else {
                    protWriter.write("\t");
                }
            }
            protWriter.write("\n");
        }
        protWriter.close();
    }

    //////////////////// UTILITIES ////////////////////

    /**
     * Apply the label to the given peptide sequence
     *
     * @param mods     All modifications
     * @param modBuf   A buffer overwritten with a copy of the modifications
     * @param sequence The peptide letters
     * @param labels   The labeled sites
     * @param labelMap The replacement label
     * @return A modified version of this sequence
     */
    private static String applyShifts(float[] mods, float[] modBuf, char[] sequence,
            Set<Integer> labels, Map<Character, Float> labelMap) {
        // apply all of the labels
        System.arraycopy(mods, 0, modBuf, 0, mods.length);
        for (var at : labels) {
            modBuf[at] = labelMap.get(sequence[at]);
        }
        // format the labeled sequence
        return Utils.formatModString(sequence, modBuf);
    }

    /**
     * Split candidate labels by their masses
     *
     * @param sequence The sequence
     * @param mods     The label modifications
     * @param lights   The light labels
     * @param mediums  The medium labels
     * @param heavys   The heavy labels
     */
    public static void collectSites(char[] sequence, float[] mods, Set<Integer> lights, Set<Integer> mediums, Set<Integer> heavys) {
        // find all possible modifications according to the labels
        if (WelviVan.lightLabels != null) {
            LabelQuantifier.markSites(sequence, WelviVan.lightLabels, mods, lights);
        }
        if (WelviVan.mediumLabels != null) {
            LabelQuantifier.markSites(sequence, WelviVan.mediumLabels, mods, mediums);
        }
        if (WelviVan.heavyLabels != null) {
            LabelQuantifier.markSites(sequence, WelviVan.heavyLabels, mods, heavys);
        }
    }

    /**
     * Find matches to a given label
     *
     * @param sequence The sequence
     * @param labels   All label candidates
     * @param mods     The modifications on this ion
     * @param sites    All label sites, if found
     */
    public static void markSites(char[] sequence, Map<Character, Float> labels, float[] mods, Set<Integer> sites) {
        // find all possible modifications according to the labels
        for (int i = 0; i < mods.length; i++) {
            for (var m : labels.entrySet()) {
                // the wildcard always matches, otherwise the acid needs to match
                if ((m.getKey() != '*' && sequence[i] != m.getKey()) || !(Math.abs(m.getValue() - mods[i]) < 0.001)) {
                    // this label does not match
                    continue;
                }
                // mark that this is a match
                sites.add(i);
            }
        }
    }

    /**
     * Fill in missing information from label quantifications
     *
     * @param builder    Builder scoring the sites
     * @param quant      The quantified feature
     * @param groupIndex The item group index
     * @param peptide    The index of the peptide record
     * @param charge     The charge from the group
     * @param preMz      The precursor mz m/z from the group
     * @param mzOff      The m/z value of the feature
     * @param cv         The compensation voltage of the feature
     * @param cvIndex    The index of that compensation voltage
     */
    private void quantifySite(IndexBuilder builder, PrecursorFeature quant, int groupIndex, int peptide, byte charge,
            float preMz, float mzOff, short cv, int cvIndex) {
        // format the peptide sequence
        var pep = this.sequences[peptide].sequence;
        var sequence = ("n" + pep + "c").toCharArray();
        var modified = Utils.massVector(this.groups[groupIndex].name, pep.length());
        // find all possible modifications according to the labels
        Set<Integer> lights = new TreeSet<>();
        Set<Integer> mediums = new TreeSet<>();
        Set<Integer> heavys = new TreeSet<>();
        LabelQuantifier.collectSites(sequence, modified, lights, mediums, heavys);
        // find site matches based on these results
        if (!lights.isEmpty() && mediums.isEmpty() && heavys.isEmpty()) {
            // any of the labels may apply to this
            if (WelviVan.mediumLabels != null) {
                // try to apply medium labels
                LabelQuantifier.assignPartner(builder, quant, charge, sequence, modified, preMz,
                        mzOff, cv, cvIndex, lights, WelviVan.lightLabels, WelviVan.mediumLabels, 1);
            }
            if (WelviVan.heavyLabels != null) {
                // try to apply second labels
                LabelQuantifier.assignPartner(builder, quant, charge, sequence, modified, preMz,
                        mzOff, cv, cvIndex, lights, WelviVan.lightLabels, WelviVan.heavyLabels, 2);
            }
        } else if (lights.isEmpty() && !mediums.isEmpty() && heavys.isEmpty()) {
            // any of the other labels applies to this
            if (WelviVan.lightLabels != null) {
                // try to apply first labels
                LabelQuantifier.assignPartner(builder, quant, charge, sequence, modified, preMz,
                        mzOff, cv, cvIndex, mediums, WelviVan.mediumLabels, WelviVan.lightLabels, 0);
            }
            if (WelviVan.heavyLabels != null) {
                // try to apply second labels
                LabelQuantifier.assignPartner(builder, quant, charge, sequence, modified, preMz,
                        mzOff, cv, cvIndex, mediums, WelviVan.mediumLabels, WelviVan.heavyLabels, 2);
            }
        } else if (lights.isEmpty() && mediums.isEmpty() && !heavys.isEmpty()) {
            // any of the other labels applies to this
            if (WelviVan.lightLabels != null) {
                // try to apply first labels
                LabelQuantifier.assignPartner(builder, quant, charge, sequence, modified, preMz,
                        mzOff, cv, cvIndex, heavys, WelviVan.heavyLabels, WelviVan.lightLabels, 0);
            }
            if (WelviVan.mediumLabels != null) {
                // try to apply second labels
                LabelQuantifier.assignPartner(builder, quant, charge, sequence, modified, preMz,
                        mzOff, cv, cvIndex, heavys, WelviVan.heavyLabels, WelviVan.mediumLabels, 1);
            }
        }
    }

    /**
     * Find the most prominent neighbor in a site match
     *
     * @param peptide   The peptide sequence
     * @param siteList  The list of sites grouped by sequence
     * @param siteNo    The index of this site
     * @param quant     The feature quantification of the site
     * @param match     Label site matches of the feature
     * @param sequence  The amino acids in a peptide with termini marked as n and c
     * @param rtsOne    Collected apex RTs of first label candidates
     * @param rtsTwo    Collected apex RTs of second label candidates
     * @param rtsThree  Collected apex RTs of third label candidates
     * @param diffOne   The distance of the first label
     * @param diffTwo   The distance of the second label
     * @param diffThree The distance of the third label
     * @param indexOne  The label index of this site
     * @param indexTwo  The label index of the neighbor
     * @param quants    All quantifications from the site
     * @return {@code null} or the most prominent neighbor
     */
    private Neighbor findNeighbor(String peptide, Integer[] siteList, int siteNo, PrecursorFeature quant,
            Set<Integer> match, char[] sequence, ArrayList<Integer> rtsOne, ArrayList<Integer> rtsTwo,
            ArrayList<Integer> rtsThree, int diffOne, int diffTwo, int diffThree, int indexOne,
            int indexTwo, PrecursorFeature[] quants){
        // be ready to return the best neighbors found
        float value = Float.NaN;
        float score = -1.0f;
        float ratio = -1.0f;
        int groupIndex = -1;
        int rt = -1;
        byte isotope = 0;
        // we need to find a neighbor with the next label
        if (siteList.length > 1) {
            float mOff = 0.0f;
            // mass shift between both labels
            if (indexOne == 0) {
                if (indexTwo == 1) {
                    // light to medium requires we subtract light and then add medium labels
                    for (var m : match) {
                        // The total mass shift is the per-site difference between the partner
                        // label and this label, summed over every labelled site.
                        mOff += WelviVan.mediumLabels.get(sequence[m]) - WelviVan.lightLabels.get(sequence[m]);
                    }
                } else {
                    // light to heavy requires we subtract light and then add heavy labels
                    for (var m : match) {
                        mOff += WelviVan.heavyLabels.get(sequence[m]) - WelviVan.lightLabels.get(sequence[m]);
                    }
                }
            } else if (indexOne == 1) {
                if (indexTwo == 0) {
                    // medium to light requires we subtract medium and then add light labels
                    for (var m : match) {
                        mOff += WelviVan.lightLabels.get(sequence[m]) - WelviVan.mediumLabels.get(sequence[m]);
                    }
                } else {
                    // medium to heavy requires we subtract medium and then add heavy labels
                    for (var m : match) {
                        mOff += WelviVan.heavyLabels.get(sequence[m]) - WelviVan.mediumLabels.get(sequence[m]);
                    }
                }
            } else {
                if (indexTwo == 0) {
                    // heavy to light requires we subtract heavy and then add light labels
                    for (var m : match) {
                        mOff += WelviVan.lightLabels.get(sequence[m]) - WelviVan.heavyLabels.get(sequence[m]);
                    }
                } else {
                    // heavy to medium requires we subtract heavy and then add medium labels
                    for (var m : match) {
                        mOff += WelviVan.mediumLabels.get(sequence[m]) - WelviVan.heavyLabels.get(sequence[m]);
                    }
                }
            }
            // the m/z adjustment this brings to the apex
            var otherGroupIndex = this.ions[siteList[siteNo]].peptideIndex;
            // The expected partner m/z is this feature's offset plus the mass shift divided by
            // charge; e.g. a shift of 8 at charge 2 adds 4.
            var otherMzIncrease = quant.calculatedMz + mOff / quant.charge;
            // find the reference
            String other;
            if (indexOne == 0) {
                other = Utils.stripModMasses(this.groups[otherGroupIndex].name, WelviVan.lightLabels);
            } else if (indexOne == 1) {
                other = Utils.stripModMasses(this.groups[otherGroupIndex].name, WelviVan.mediumLabels);
            } else {
                other = Utils.stripModMasses(this.groups[otherGroupIndex].name, WelviVan.heavyLabels);
            }
            // search for a neighbor from the other ions
            for (int j = siteNo + 1; j < siteList.length; j++) {
                var neighbor = quants[siteList[j]];
                var neighborGroup = this.ions[siteList[j]].peptideIndex;
                // see if this would be a possible match
                if (neighbor != null && neighbor.getRatio() > 0 && quant.charge == neighbor.charge
                        && quant.compensationVoltage == neighbor.compensationVoltage && otherGroupIndex != neighborGroup
                        && Math.abs(neighbor.calculatedMz - otherMzIncrease) < 0.001) {
                    // remember the apex of every candidate neighbor
                    if (indexTwo == 0) {
                        rtsOne.add(neighbor.bestRt);
                    } else if (indexTwo == 1) {
                        rtsTwo.add(neighbor.bestRt);
                    } else {
                        rtsThree.add(neighbor.bestRt);
                    }
                    // find modifications for this neighbor peptide
                    var neighborModified = Utils.massVector(this.groups[neighborGroup].name, peptide.length());
                    // we find all possible modifications according to the labels
                    Set<Integer> lights = new TreeSet<>();
                    Set<Integer> mediums = new TreeSet<>();
                    Set<Integer> heavys = new TreeSet<>();
                    LabelQuantifier.collectSites(sequence, neighborModified, lights, mediums, heavys);
                    // we may allow the neighbor if the label matches our needs
                    if (indexTwo == 0 && match.size() == lights.size()) {
                        if (other.contentEquals(Utils.stripModMasses(this.groups[neighborGroup].name, WelviVan.lightLabels))) {
                            // keep the closest neighbor and correlate it
                            if (Math.abs(quant.bestRt - neighbor.bestRt) < diffOne) {
                                value = LabelQuantifier.correlateWindows(
                                        quant.imBinStart, quant.imBinEnd, neighbor.imBinStart, neighbor.imBinEnd,
                                        quant.startIndex, quant.endIndex, neighbor.startIndex, neighbor.endIndex,
                                        quant.intensities, neighbor.intensities);
                                diffOne = Math.abs(quant.bestRt - neighbor.bestRt);
                                rt = neighbor.bestRt;
                                score = neighbor.apexIm;
                                ratio = neighbor.getRatio();
                                isotope = neighbor.sourceCode;
                                groupIndex = neighborGroup;
                            }
                        }
                    } else if (indexTwo == 1 && match.size() == mediums.size()) {
                        if (other.contentEquals(Utils.stripModMasses(this.groups[neighborGroup].name, WelviVan.mediumLabels))) {
                            // keep the closest neighbor and correlate it
                            if (Math.abs(quant.bestRt - neighbor.bestRt) < diffTwo) {
                                value = LabelQuantifier.correlateWindows(
                                        quant.imBinStart, quant.imBinEnd, neighbor.imBinStart, neighbor.imBinEnd,
                                        quant.startIndex, quant.endIndex, neighbor.startIndex, neighbor.endIndex,
                                        quant.intensities, neighbor.intensities);
                                diffTwo = Math.abs(quant.bestRt - neighbor.bestRt);
                                rt = neighbor.bestRt;
                                score = neighbor.apexIm;
                                ratio = neighbor.getRatio();
                                isotope = neighbor.sourceCode;
                                groupIndex = neighborGroup;
                            }
                        }
                    } else if (indexTwo == 2 && match.size() == heavys.size()) {
                        if (other.contentEquals(Utils.stripModMasses(this.groups[neighborGroup].name, WelviVan.heavyLabels))) {
                            // keep the closest neighbor and correlate it
                            if (Math.abs(quant.bestRt - neighbor.bestRt) < diffThree) {
                                value = LabelQuantifier.correlateWindows(
                                        quant.imBinStart, quant.imBinEnd, neighbor.imBinStart, neighbor.imBinEnd,
                                        quant.startIndex, quant.endIndex, neighbor.startIndex, neighbor.endIndex,
                                        quant.intensities, neighbor.intensities);
                                diffThree = Math.abs(quant.bestRt - neighbor.bestRt);
                                rt = neighbor.bestRt;
                                score = neighbor.apexIm;
                                ratio = neighbor.getRatio();
                                isotope = neighbor.sourceCode;
                                groupIndex = neighborGroup;
                            }
                        }
                    }
                }
            }
        }
        // only report if we have found something at all
        if (groupIndex >= 0) {
            return new Neighbor(value, rt, score, ratio, isotope, groupIndex, diffOne, diffTwo, diffThree);
        } else {
            return null;
        }
    }

    /**
     * Find the partner ion of a given one.
     *
     * @param builder    Second builder for searching ions
     * @param quant      The last quantification hit
     * @param charge     The charge from the group
     * @param sequence   The lettered peptide sequence
     * @param modified   The modifications on the peptide sequence
     * @param preMz      The precursor mass over charge
     * @param mzOff      The m/z value of the feature
     * @param cv         The compensation voltage of the feature
     * @param cvIndex    The index of that compensation voltage
     * @param match      The sites where this ion shows up already
     * @param oldLabels  The old labels matching the quantification
     * @param newLabels  The new labels to look for
     * @param labelIndex Index for the newly found label
     */
    private static void assignPartner(IndexBuilder builder, PrecursorFeature quant, byte charge, char[] sequence,
            float[] modified, float preMz, float mzOff, short cv, int cvIndex,
            Set<Integer> match, Map<Character, Float> oldLabels, Map<Character, Float> newLabels, int labelIndex) {
        // find all possible modifications according to the labels
        var modified2 = new float[modified.length];
        var sequence2 = LabelQuantifier.applyShifts(modified, modified2, sequence, match, newLabels);
        int index2 = -1;
        try {
            // the peptide has to be found from the labeled sequence
            int index = SpectraIndex.findPeptideIndex(sequence2);
            // A labelled partner that is missing from the index ends the program with status 1.
            index2 = SpectraIndex.findIonIndex(index, charge, cv);
            // the ion has to be in the index
            if (index2 < 0) {
                throw new NullPointerException(
                        "Could not find the Ion " + IonRecord.makeKey(sequence2, charge, cv) + " from the index.");
            }
        } catch (Exception e) {
            Utils.log("Could not find the Ion " + IonRecord.makeKey(sequence2, charge, cv)
                    + " from the index.", "ERROR");
            System.exit(1);
        }
        // sum the mass shift of all labeled sites
        float shift = 0.0f;
        for (var m : match) {
            shift += newLabels.get(sequence[m]) - oldLabels.get(sequence[m]);
        }
        // The precursor and feature m/z both move by the summed label shift divided by charge.
        float pre2 = preMz + shift / charge;
        float off2 = mzOff + shift / charge;
        // formula of the labeled peptide
        var formula2 = SpectraIndex.getPeptideFormula(sequence2);
        // search the partner feature
        var search = builder.queryIsotopePattern(pre2, formula2, quant.bestRt, quant.apexImBin, off2, charge,
                cvIndex, (byte) 2, index2, quant.runIndex, -1);
        if (search != null) {
            // want to compute the correlation between both intensity maps
            var value = correlateWindows(
                    quant.imBinStart, quant.imBinEnd, search.imBinStart, search.imBinEnd,
                    quant.startIndex, quant.endIndex, search.startIndex, search.endIndex,
                    quant.intensities, search.intensities);
            // what labeling state was that?
            if (labelIndex == 0) {
                quant.labelOne = sequence2;
                quant.firstMz = off2;
                quant.firstError = search.ppmError;
                quant.firstIm = search.apexIm;
                quant.firstRt = search.bestRt;
                quant.firstRatio = search.getRatio();
                quant.firstTracedScans = search.tracedScans;
                quant.firstIsotopesMatched = search.status;
                quant.firstValue = value;
            } else if (labelIndex == 1) {
                quant.labelTwo = sequence2;
                quant.secondMz = off2;
                quant.secondError = search.ppmError;
                quant.secondIm = search.apexIm;
                quant.secondRt = search.bestRt;
                quant.secondRatio = search.getRatio();
                quant.secondTracedScans = search.tracedScans;
                quant.secondIsotopesMatched = search.status;
                quant.secondValue = value;
            } else {
                quant.labelThree = sequence2;
                quant.thirdMz = off2;
                quant.thirdError = search.ppmError;
                quant.thirdIm = search.apexIm;
                quant.thirdRt = search.bestRt;
                quant.thirdRatio = search.getRatio();
                quant.thirdTracedScans = search.tracedScans;
                quant.thirdIsotopesMatched = search.status;
                quant.thirdValue = value;
            }
        }
    }

    /**
     * Build a smoothed intensity window
     *
     * @param lowerBin  The lower ion mobility bin of the quantification window
     * @param upperBin  The upper ion mobility bin of the quantification window
     * @param lowerScan The lower scan index of the quantification window
     * @param upperScan The upper scan index of the quantification window
     * @param binStart  First ion mobility bin of the intensity matrix
     * @param binEnd    End ion mobility bin of the intensity matrix
     * @param scanStart First scan index of the intensity matrix
     * @param intensity Intensity matrix
     * @return a smoothed window
     */
    private static float[][] buildWindow(int lowerBin, int upperBin, int lowerScan, int upperScan,
            int binStart, int binEnd, int scanStart, float[][] intensity) {
        // The window has one extra border row and column on each side so smoothing does not clip
        // the copied data.
        var window = new float[upperBin - lowerBin + 2][upperScan - lowerScan + 2];
        // copy the rows inside the intensity window
        for (int i = lowerBin; i < upperBin; i++) {
            // Rows outside the feature's own bin range stay zero in the window.
            if (i < binStart || i >= binEnd) {
                continue;
            }
            System.arraycopy(intensity[i - binStart], 0, window[i - lowerBin + 1], scanStart - lowerScan + 1, intensity[i - binStart].length);
        }
        return PrecursorFeature.smooth(window);
    }

    /**
     * Find the correlation in the current map
     *
     * @param binStartOne  First ion mobility bin of the first matrix
     * @param binEndOne    End ion mobility bin of the first matrix
     * @param binStartTwo  First ion mobility bin of the second matrix
     * @param binEndTwo    End ion mobility bin of the second matrix
     * @param scanStartOne Start scan index of the first matrix
     * @param scanEndOne   End scan index of the first matrix
     * @param scanStartTwo Start scan index of the second matrix
     * @param scanEndTwo   End scan index of the second matrix
     * @param intensity   First intensity matrix
     * @param intensity2  Second intensity matrix
     * @return correlation of both windows
     */
    private static float correlateWindows(int binStartOne, int binEndOne, int binStartTwo, int binEndTwo,
            int scanStartOne, int scanEndOne, int scanStartTwo, int scanEndTwo, float[][] intensity, float[][] intensity2) {
        // Both windows are placed in a shared range built from the minima and maxima of the two
        // features.
        int lowerBin = Math.min(binStartOne, binStartTwo);
        int upperBin = Math.max(binEndOne, binEndTwo);
        int lowerScan = Math.min(scanStartOne, scanStartTwo);
        int upperScan = Math.max(scanEndOne, scanEndTwo);
        // check both time and potential range
        if (upperBin - lowerBin > 0 && upperScan - lowerScan > 2) {
            var buffer = LabelQuantifier.buildWindow(lowerBin, upperBin, lowerScan, upperScan, binStartOne, binEndOne, scanStartOne, intensity);
            var buffer2 = LabelQuantifier.buildWindow(lowerBin, upperBin, lowerScan, upperScan, binStartTwo, binEndTwo, scanStartTwo, intensity2);
            // compute regular Pearson correlation
            return Utils.matrixCorrelation(buffer, buffer2);
        } else {
            // no correlation possible
            return 0;
        }
    }

    ////////////////// QUANTIFICATION FILES /////////////////////

    /**
     * Load all quantifications found in the given directory
     *
     * @param parentPath Location of the bin files
     * @return A map associating samples with quantification results
     */
    public static Map<QuantSample, PrecursorFeature[]> loadQuants(String parentPath) {
        // remember the ions
        var ions = SpectraIndex.loadIons();
        // keep all run indices
        var sampleIds = new HashSet<Integer>();
        // read the PSM file to decide what feature group individual runs are matched to
        var psms = SpectraIndex.loadPsms(Paths.get(parentPath).resolve("psm.bin"));
        // remember the exact entries
        var psmByRun = HashMultimap.<String, Integer>create();
        for (var entry : psms) {
            // get the run name to pick the ions for
            var run = entry.name;
            // indicate which quant run this corresponds to
            psmByRun.put(run, entry.key);
            // keep the run index
            sampleIds.add(SpectraIndex.findRunIndex(run));
        }
        // keep an indexed mapping associating runs with features
        var quants = new HashMap<QuantSample, PrecursorFeature[]>();
        for (var sample : SpectraIndex.runs) {
            // do not add this run if it is a library run or if no PSMs are there
            if (sample.library || !psmByRun.containsKey(sample.sampleName)) {
                continue;
            }
            // ensure we can add quantifications for this sample
            var runQuants = quants.computeIfAbsent(sample, key -> new PrecursorFeature[ions.length]);
            // get the file containing said quantifications
            var bins = QuantBinWriter.readBins(null, null, sample.quantPath);
            // remember all PSM combinations
            var hits = psmByRun.get(sample.sampleName);
            for (var bin : bins.entrySet()) {
                // make sure this is a run-ion pair that has a hit
                if (!hits.contains(bin.getKey())) {
                    continue;
                }
                for (var q : bin.getValue()) {
                    // this may be a null feature
                    if (q == null) {
                        continue;
                    }
                    // add this quantification if it is of better quality
                    if (runQuants[q.ionIndex] == null || q.getRatio() > runQuants[q.ionIndex].getRatio()) {
                        runQuants[q.ionIndex] = q;
                    }
                }
            }
        }
        // read MBR data from ion files
        if (WelviVan.matchBetweenRuns) {
            // get the MBR result bin
            var bins = Paths.get(parentPath).getParent().resolve("combined.mbrbin");
            if (Files.exists(bins)) {
                if (Files.isReadable(bins)) {
                    // this path exists, so we can quantify MBR results from them
                    for (var mbr : IonFileIO.readRecords(bins, sampleIds)) {
                        // we do not care about MBR results that were not studied before
                        if (psmByRun.containsKey(SpectraIndex.runs[mbr.runIndex].sampleName)) {
                            // allow merging results with previous quantifications from MBR
                            var runQuants = quants.computeIfAbsent(SpectraIndex.runs[mbr.runIndex], key -> new PrecursorFeature[ions.length]);
                            // give this feature to the run with the higher quality
                            if (runQuants[mbr.ionIndex] == null || mbr.getRatio() > runQuants[mbr.ionIndex].getRatio()) {
                                runQuants[mbr.ionIndex] = mbr;
                            }
                        }
                    }
                } else {
                    Utils.log("There is " + bins.toAbsolutePath().normalize() + " but it is not readable. MBR results will not be included.", "WARNING");
                }
            }
        }
        return quants;
    }

}
