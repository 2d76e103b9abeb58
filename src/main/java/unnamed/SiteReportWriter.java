/*
 * Builds one site-level table per modification from combined_ion.tsv. The header yields
 * per-experiment intensity and localization columns plus the fixed peptide columns. Each data row
 * then adds, per experiment, the largest intensity and best localized sequence, either under a
 * modification and ion or, when unlocalized, under the ion alone. Unlocalized intensities are
 * merged into localized entries of the same ion. Each entry's best sequence is split into protein
 * sites passing the localization threshold. SiteStats gathers per-site probabilities and ion
 * intensities, and MatrixFiller turns them into the written matrices.
 */
package unnamed;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import welvivan.WelviVan;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.collections.impl.map.mutable.primitive.IntFloatHashMap;
import org.eclipse.collections.impl.map.mutable.primitive.IntObjectHashMap;
import org.eclipse.collections.impl.set.mutable.primitive.IntHashSet;

public class SiteReportWriter {
    /**
     * A header name ending in " Intensity" or " Localization" gives the experiment name as group
     * 1; a column is tested for Localization only when it is not an Intensity column.
     */
    private static final Pattern intensityPattern = Pattern.compile("(.+) Intensity");
    private static final Pattern localizationPattern = Pattern.compile("(.+) Localization");
    
    public SiteReportWriter() {
        Map<String, Integer> intensityIndices = new HashMap<>();
        Map<String, Integer> localizationIndices = new HashMap<>();
        // Stays null until the header row is seen; its sorted order fixes the experiment index i
        // used in every per-experiment map and array.
        String[] experiemntNames = null;
        
        // entries holds localized data with modification id as row and ion id as column;
        // unLocalizedEntries holds ions whose localization cell is empty, keyed by ion id alone.
        Table<Integer, Integer, SiteEntry> entries = HashBasedTable.create();
        IntObjectHashMap<SiteEntry> unLocalizedEntries = new IntObjectHashMap<>();
        IntObjectHashMap<PeptideInfo> peptideInfos = new IntObjectHashMap<>();
        // Ids handed out by these indexes are found again later through indexOf or get, so peptide
        // info can be reached from a sequence and a file name from a modification id.
        StringIndex modificationIndex = new StringIndex();
        StringIndex sequenceIndex = new StringIndex();
        StringIndex keyIndex = new StringIndex();
        
        // -1 means the header has not named the column; each index is checked once the header is
        // read.
        int peptideColIdx = -1, modifiedSeqColIdx = -1, startColIdx = -1, chargeColIdx = -1, cvColIdx = -1,
                proteinColIdx = -1, proteinIdColIdx = -1, geneColIdx = -1;
        String line;
        String[] split;
        
        try {
            BufferedReader reader = new BufferedReader(new FileReader(WelviVan.multiDir + "/combined_ion.tsv"));
            while ((line = reader.readLine()) != null) {
                // Trimming drops trailing tabs and split drops trailing empty fields, so a data
                // row can be shorter than the header.
                line = line.trim();
                split = line.split("\t");
                // Only a line starting with these two column names is taken as the header; every
                // other line is a data row.
                if (line.startsWith("Peptide Sequence\tModified Sequence")) {
                    for (int i = 0; i < split.length; i++) {
                        Matcher matcher = intensityPattern.matcher(split[i].trim());
                        if (matcher.matches()) intensityIndices.put(matcher.group(1).trim(), i);
                        else {
                            matcher = localizationPattern.matcher(split[i].trim());
                            if (matcher.matches()) localizationIndices.put(matcher.group(1).trim(), i);
                        }
                        
                        if (split[i].trim().toLowerCase().contentEquals("peptide sequence")) {
                            peptideColIdx = i;
                        } else if (split[i].trim().toLowerCase().contentEquals("modified sequence")) {
                            modifiedSeqColIdx = i;
                        } else if (split[i].trim().toLowerCase().contentEquals("start")) {
                            startColIdx = i;
                        } else if (split[i].trim().toLowerCase().contentEquals("charge")) {
                            chargeColIdx = i;
                        } else if (split[i].trim().toLowerCase().contentEquals("compensation voltage")) {
                            cvColIdx = i;
                        } else if (split[i].trim().toLowerCase().contentEquals("protein")) {
                            proteinColIdx = i;
                        } else if (split[i].trim().toLowerCase().contentEquals("protein id")) {
                            proteinIdColIdx = i;
                        } else if (split[i].trim().toLowerCase().contentEquals("gene")) {
                            geneColIdx = i;
                        }
                    }
                    
                    // Experiments come from Intensity columns only; each needs a matching
                    // Localization column, because that Integer index is unboxed for every data
                    // row.
                    experiemntNames = intensityIndices.keySet().toArray(new String[0]);
                    Arrays.parallelSort(experiemntNames);
                    
                    // Any missing required column logs an error and ends the process with status
                    // 1.
                    if (peptideColIdx < 0) {
                        Utils.log("There is no peptide sequence column in combined_ion.tsv.", "ERROR");
                        System.exit(1);
                    }
                    if (modifiedSeqColIdx < 0) {
                        Utils.log("There is no modified sequence column in combined_ion.tsv.", "ERROR");
                        System.exit(1);
                    }
                    if (startColIdx < 0) {
                        Utils.log("There is no start column in combined_ion.tsv.", "ERROR");
                        System.exit(1);
                    }
                    if (chargeColIdx < 0) {
                        Utils.log("There is no charge column in combined_ion.tsv.", "ERROR");
                        System.exit(1);
                    }
                    if (cvColIdx < 0) {
                        Utils.log("There is no compensation voltage column in combined_ion.tsv.", "ERROR");
                        System.exit(1);
                    }
                    if (proteinColIdx < 0) {
                        Utils.log("There is no protein column in combined_ion.tsv.", "ERROR");
                        System.exit(1);
                    }
                    if (proteinIdColIdx < 0) {
                        Utils.log("There is no protein id column in combined_ion.tsv.", "ERROR");
                        System.exit(1);
                    }
                    if (geneColIdx < 0) {
                        Utils.log("There is no gene column in combined_ion.tsv.", "ERROR");
                        System.exit(1);
                    }
                } else {
                    // When the header named no Localization column, the first data row ends the
                    // method and no site file is written; a data row seen before any header ends
                    // it the same way.
                    if (localizationIndices.isEmpty()) {
                        Utils.log("There is no localization information. Skip generating site reports.", "INFO");
                        reader.close();
                        return;
                    }
                    if (experiemntNames == null) {
                        Utils.log("Something was wrong in generating site reports.", "ERROR");
                        System.exit(1);
                    }
                    
                    // For each peptide sequence only the latest row's gene, protein, protein id
                    // and start are kept, since put replaces earlier info.
                    int peptideId = sequenceIndex.add(split[peptideColIdx].trim());
                    PeptideInfo peptideInfo = new PeptideInfo(split[geneColIdx].trim(), split[proteinColIdx].trim(), 
                            split[proteinIdColIdx].trim(), Integer.parseInt(split[startColIdx]));
                    peptideInfos.put(peptideId, peptideInfo);
                    // The ion key joins modified sequence, charge and compensation voltage, so one
                    // peptide at two charges gives two ion ids.
                    int ionId = keyIndex.add(IonRecord.joinParts(split[modifiedSeqColIdx].trim(), split[chargeColIdx], split[cvColIdx]));
                    for (int i = 0; i < experiemntNames.length; i++) {
                        int intensityIdx = intensityIndices.get(experiemntNames[i]);
                        int localizationIdx = localizationIndices.get(experiemntNames[i]);
                        // An empty intensity cell counts as 0.
                        float intensity = split[intensityIdx].trim().isEmpty() ? 0 : Float.parseFloat(split[intensityIdx]);
                        
                        // A localization index past the end of the shortened row counts as an
                        // empty cell.
                        if (localizationIdx >= split.length || split[localizationIdx].trim().isEmpty()) {       //Unlocalized
                            // Only the largest intensity per experiment is kept for an unlocalized
                            // ion; its sequences are never filled.
                            SiteEntry siteEntry = unLocalizedEntries.get(ionId);
                            if (siteEntry == null) {
                                siteEntry = new SiteEntry(experiemntNames.length);
                                siteEntry.intensities.put(i, intensity);
                                unLocalizedEntries.put(ionId, siteEntry);
                            } else if (siteEntry.intensities.getIfAbsent(i, 0) < intensity) siteEntry.intensities.put(i, intensity);
                        } else {
                            // The cell lists modification@sequence pairs separated by semicolons,
                            // and each pair adds data under its own modification row for this ion.
                            String[] localizationInfos = split[localizationIdx].trim().split(";");
                            for (String localizationInfo : localizationInfos) {
                                String[] localization = localizationInfo.split("@");
                                // Splitting on "@" gives the modification name at 0 and the
                                // localized sequence at 1, so every pair must contain "@".
                                int modificationId = modificationIndex.add(localization[0].trim());
                                String sequence = localization[1].trim();

                                SiteEntry siteEntry = entries.get(modificationId, ionId);
                                if (siteEntry == null) {
                                    siteEntry = new SiteEntry(experiemntNames.length);
                                    siteEntry.intensities.put(i, intensity);
                                    siteEntry.sequences.put(i, new Localizations.LocalizedSequence(sequence));
                                    entries.put(modificationId, ionId, siteEntry);
                                } else {
                                    if (siteEntry.intensities.getIfAbsent(i, 0) < intensity) siteEntry.intensities.put(i, intensity);
                                    Localizations.LocalizedSequence localizedSequence = new Localizations.LocalizedSequence(sequence);
                                    Localizations.LocalizedSequence existedSequence = siteEntry.sequences.get(i);
                                    // The sequence that compares higher under compareWith replaces
                                    // the stored one for this experiment.
                                    if (existedSequence == null || existedSequence.compareWith(localizedSequence) < 0) 
                                        siteEntry.sequences.put(i, localizedSequence);
                                }
                            }
                        }
                    }
                }
            }
            reader.close();
            
            // Unlocalized intensities feed every modification row holding the same ion id; since
            // unlocalized entries carry no sequences, merge only raises intensities here.
            if (!unLocalizedEntries.isEmpty()) {
                for (Map<Integer, SiteEntry> row : entries.rowMap().values()) {
                    for (Map.Entry<Integer, SiteEntry> rowEntry : row.entrySet()) {
                        SiteEntry entry2 = unLocalizedEntries.get(rowEntry.getKey());
                        if (entry2 != null) rowEntry.getValue().merge(entry2);
                    }
                }
            }
            
            if (experiemntNames == null) {
                Utils.log("Something was wrong in generating site reports.", "ERROR");
                System.exit(1);
            }
            
            // Ion ids from both maps, deduplicated and sorted, give each ion a dense index siteId
            // through binary search; that index keys the per-ion intensities handed to
            // MatrixFiller.
            IntHashSet temp = new IntHashSet();
            temp.addAll(unLocalizedEntries.keySet());
            entries.columnKeySet().forEach(temp::add);
            int[] allIonIds = temp.toArray(new int[0]);
            Arrays.parallelSort(allIonIds);
            
            for (Map.Entry<Integer, Map<Integer, SiteEntry>> localizationEntry : entries.rowMap().entrySet()) {              //Modification
                int modificationId = localizationEntry.getKey();
                // Rebuilt for each modification; maps a site name to one SiteStats per experiment.
                Map<String, SiteStats[]> modificationMap = new HashMap<>();
                
                for (Map.Entry<Integer, SiteEntry> siteEntry : localizationEntry.getValue().entrySet()) {
                    int siteId = Arrays.binarySearch(allIonIds, siteEntry.getKey());
                    SiteEntry site = siteEntry.getValue();
                    
                    // The best sequence across experiments decides the peptide, the positions and
                    // the label used for this ion.
                    Localizations.LocalizedSequence bestSequence = site.bestSequence();
                    if (bestSequence == null) continue;
                    String sequence = bestSequence.sequence();
                    // The plain sequence must equal a Peptide Sequence value, since the lookup
                    // goes through the ids handed out while reading rows.
                    PeptideInfo peptideInfo = peptideInfos.get(sequenceIndex.indexOf(sequence));
                    
                    for (int position : bestSequence.positions) {            //Position
                        if (!(bestSequence.probabilities.get(position) > WelviVan.locProbThreshold)) continue;
                        // A site name is protein id, underscore, residue letter and position plus
                        // start; e.g. protein id P1, sequence ASK, position 1 and start 10 give
                        // P1_S11.
                        String modifiedSite = peptideInfo.proteinId + "_" + sequence.charAt(position) + (position + peptideInfo.start);
                        String localizedPeptide = bestSequence.label();
                        SiteStats[] stats = modificationMap.get(modifiedSite);
                        if (stats == null) {
                            stats = new SiteStats[experiemntNames.length];
                            for (int i = 0; i < experiemntNames.length; i++) {
                                Localizations.LocalizedSequence experimentSeq = site.sequences.get(i);
                                stats[i] = new SiteStats();
                                // The first localized peptide to reach a site seeds every experiment;
                                // experiments without a sequence get probability 0.
                                stats[i].probabilitiesByPeptide.put(localizedPeptide, experimentSeq == null ? 0f : experimentSeq.probabilities.get(position));
                                // Zero intensities are not stored, so an ion absent from an
                                // experiment adds no entry there.
                                if (site.intensities.getIfAbsent(i, 0) > 0)
                                    stats[i].intensitiesByIon.put(siteId, site.intensities.getIfAbsent(i, 0));
                            }
                            modificationMap.put(modifiedSite, stats);
                        } else {
                            for (int i = 0; i < experiemntNames.length; i++) {
                                Localizations.LocalizedSequence experimentSeq = site.sequences.get(i);
                                // Later ions hitting the same site keep the maximum probability
                                // per localized peptide and the maximum intensity per ion.
                                if (experimentSeq != null && stats[i].probabilitiesByPeptide.getOrDefault(localizedPeptide, 0f) < experimentSeq.probabilities.get(position))
                                    stats[i].probabilitiesByPeptide.put(localizedPeptide, experimentSeq.probabilities.get(position));
                                
                                if (stats[i].intensitiesByIon.getIfAbsent(siteId, 0) < site.intensities.getIfAbsent(i, 0))
                                    stats[i].intensitiesByIon.put(siteId, site.intensities.getIfAbsent(i, 0));
                            }
                        }
                    }
                }
                
                // Sorting puts matrix rows and output rows in site-name order; row idx of
                // matrixMap holds, per experiment, the ion-to-intensity map of that site.
                String[] modifiedSites = modificationMap.keySet().toArray(new String[0]);
                Arrays.parallelSort(modifiedSites);
                IntFloatHashMap[][] matrixMap = new IntFloatHashMap[modifiedSites.length][experiemntNames.length];
                for (Map.Entry<String, SiteStats[]> siteEntry : modificationMap.entrySet()) {
                    int idx = Arrays.binarySearch(modifiedSites, siteEntry.getKey());
                    for (int i = 0; i < experiemntNames.length; i++) {
                        matrixMap[idx][i] = siteEntry.getValue()[i].intensitiesByIon;
                    }
                }
                float[][] matrix = new float[modifiedSites.length][experiemntNames.length];
                float[][] lfqMatrix = null;
                // fillPairSummaries fills one intensity per site and experiment; with maxLfq set,
                // estimateFactorsParallel fills a second matrix that is written as the MaxLFQ
                // columns.
                MatrixFiller.fillPairSummaries(matrixMap, matrix, modifiedSites, experiemntNames);
                if (WelviVan.maxLfq) {
                    lfqMatrix = new float[modifiedSites.length][experiemntNames.length];
                    MatrixFiller.estimateFactorsParallel(matrixMap, lfqMatrix, experiemntNames);
                }
                
                // One file per modification, named combined_site_ plus the modification name with
                // colons replaced by underscores.
                BufferedWriter writer = new BufferedWriter(new FileWriter(WelviVan.multiDir + File.separator + "combined_site_" + modificationIndex.get(modificationId).replaceAll(":", "_") + ".tsv"));
                // Columns are the site and its peptide info, then one localization probability,
                // one intensity and, when enabled, one MaxLFQ column per experiment, in sorted
                // experiment order.
                writer.write("Index\tGene\tProtein\tProtein ID\tPeptide\tBest Localization Probability");
                for (String name : experiemntNames) writer.write("\t" + name + " Localization Probability");
                for (String name : experiemntNames) writer.write("\t" + name + " Intensity");
                if (WelviVan.maxLfq) for (String name : experiemntNames) writer.write("\t" + name + " MaxLFQ Intensity");
                writer.write("\n");
                
                for (int i = 0; i < modifiedSites.length; i++) {
                    boolean isEmpty = true;
                    // Sites whose intensity is not positive in any experiment are left out.
                    for (float f : matrix[i]) if (f > 0) {
                        isEmpty = false;
                        break;
                    }
                    if (isEmpty) continue;
                    
                    SiteStats[] stats = modificationMap.get(modifiedSites[i]);
                    // maxProbability is the highest probability of any peptide in any experiment
                    // for this site.
                    float maxProbability = 0;
                    TreeSet<String> localizedPeptides = new TreeSet<>();
                    for (SiteStats rs : stats) {
                        for (Map.Entry<String, Float> peptide : rs.probabilitiesByPeptide.entrySet()) {
                            if (peptide.getValue() > maxProbability) maxProbability = peptide.getValue();
                            if (peptide.getValue() > WelviVan.locProbThreshold) localizedPeptides.add(peptide.getKey());
                        }
                    }
                    // A site is written only if some localized peptide passes the localization threshold.
                    if (localizedPeptides.isEmpty()) continue;
                    
                    // The first localized peptide in sorted order is upper-cased to look up its peptide for
                    // the gene and protein columns.
                    PeptideInfo peptideInfo = peptideInfos.get(sequenceIndex.indexOf(localizedPeptides.iterator().next().toUpperCase()));
                    writer.write(modifiedSites[i] + "\t" + peptideInfo.gene + "\t" + peptideInfo.protein + "\t" + peptideInfo.proteinId + "\t" + String.join(";", localizedPeptides) + "\t" + maxProbability);
                    // Each experiment's localization probability is the largest over its peptides,
                    // or 0 when none were recorded.
                    for (SiteStats rs : stats) 
                        writer.write("\t" + rs.probabilitiesByPeptide.values().stream().max(Comparator.naturalOrder()).orElse(0f));
                    for (float f : matrix[i]) 
                        writer.write("\t" + f);
                    if (WelviVan.maxLfq) for (float f : lfqMatrix[i])
                        writer.write("\t" + f);
                    writer.write("\n");
                }
                
                // Each writer is closed before the next modification's file is opened.
                writer.close();
            }
            
        } catch (IOException e) {
            // The IOException propagates as it is, not wrapped.
            throw rethrow(e);
        }
    }
    
    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The unchecked cast lets the checked exception escape without a throws clause; the method
        // never returns, and the RuntimeException return type only lets callers write throw
        // rethrow(e).
        throw (T) thrown;
    }
    
    /**
     * Holds, for one ion under one modification or for one unlocalized ion, the best sequence and
     * largest intensity per experiment, both keyed by experiment index.
     */
    private static class SiteEntry {
        final int experimentCount;
        final IntObjectHashMap<Localizations.LocalizedSequence> sequences = new IntObjectHashMap<>();
        final IntFloatHashMap intensities = new IntFloatHashMap();
        
        public SiteEntry(int experimentCount) {
            this.experimentCount = experimentCount;
        }
        
        /**
         * Returns the sequence that compares highest under compareWith across all experiments, or
         * null when none was stored.
         */
        public Localizations.LocalizedSequence bestSequence() {
            Localizations.LocalizedSequence sequence = null;
            for (Localizations.LocalizedSequence seq : sequences) {
                if (seq != null && (sequence == null || sequence.compareWith(seq) < 0)) sequence = seq;
            }
            return sequence;
        }
        
        /**
         * Merges per experiment: the other sequence is taken when this entry has none or compares
         * lower, and the larger intensity wins; both entries must cover the same number of
         * experiments.
         */
        public void merge(SiteEntry other) {
            if (experimentCount != other.experimentCount)
                throw new RuntimeException("The experiments of two entry are different.");
            for (int i = 0; i < experimentCount; i++) {
                Localizations.LocalizedSequence seq1 = sequences.get(i);
                Localizations.LocalizedSequence seq2 = other.sequences.get(i);
                float int1 = intensities.getIfAbsent(i, 0), int2 = other.intensities.getIfAbsent(i, 0);
                if ((seq1 == null && seq2 != null) || (seq1 != null && seq2 != null && seq1.compareWith(seq2) < 0)) sequences.put(i, seq2);
                if (int1 < int2) intensities.put(i, int2);
            }
        }
    }
    
    /**
     * Per site and experiment: the highest localization probability per localized peptide label,
     * and the highest intensity per ion, keyed by siteId.
     */
    private static class SiteStats {
        final Map<String, Float> probabilitiesByPeptide = new HashMap<>();
        final IntFloatHashMap intensitiesByIon = new IntFloatHashMap();
    }
    
    /**
     * Gene, protein, protein id and start of a peptide, taken from its latest row in
     * combined_ion.tsv.
     */
    private static class PeptideInfo {
        final String gene;
        final String protein;
        final String proteinId;
        final int start;
        
        public PeptideInfo(String g, String p, String id, int s) {
            gene = g;
            protein = p;
            proteinId = id;
            start = s;
        }
    }
}
