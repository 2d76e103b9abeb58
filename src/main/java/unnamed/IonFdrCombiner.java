/*
 * Combines per-run match results into one filtered feature file, with FDR control at ion, peptide
 * and protein level. The constructor reads every run file three times. The first pass collects and
 * sorts the run, peptide, sequence and protein names that become array indices. The second keeps,
 * per run, the best-scoring feature label for each ion key, sequence and protein. The third keeps
 * only positive-label features whose q-values pass all three cutoffs. computeQValues turns the
 * winning positive scores into one q-value per 0.0001 probability bin, and the filter uses the
 * same bins; afterwards the arrays are sorted to derive and log probability thresholds.
 */
package unnamed;

import com.google.common.collect.Table;
import com.google.common.collect.TreeBasedTable;

import welvivan.WelviVan;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.collections.api.iterator.MutableDoubleIterator;
import org.eclipse.collections.impl.list.mutable.primitive.DoubleArrayList;

public class IonFdrCombiner {
    public IonFdrCombiner(List<String> ranFiles) {
        //Load all the peptides and proteins in these files
        IonRecord[] allIons = SpectraIndex.loadIons();
        ItemGroup[] peptides = SpectraIndex.getPeptides();
        Peptide[] sequences = SpectraIndex.getSequences();
        ObjectIndex proteins = SpectraIndex.getProteins();
        
        // Sets remove duplicate names across all runs, so each name gets a single index after
        // sorting.
        Set<String> peptideSet = new HashSet<>(), sequenceSet = new HashSet<>(), proteinSet = new HashSet<>(), runSet = new HashSet<>();
        
        for (String ranFile : ranFiles) {
            // A run is named by its file name before the extension, trimmed; the second pass
            // derives the run name the same way, so the two passes must agree.
            runSet.add(Utils.splitNameAndExtension(ranFile, false)[0].trim());
            for (PrecursorFeature feature : IonFileIO.readRecords(Paths.get(ranFile), null)) {
                IonRecord ion = allIons[feature.ionIndex];
                
                peptideSet.add(peptides[ion.peptideIndex].name);
                sequenceSet.add(sequences[ion.sequenceIndex].sequence);
                proteinSet.add(((Identifier) proteins.valueAt(ion.proteinIndex)).name);
            }
        }
        
        String[] peptideLabels = peptideSet.toArray(new String[0]),
                sequenceLabels = sequenceSet.toArray(new String[0]),
                proteinLabels = proteinSet.toArray(new String[0]),
                runLabels = runSet.toArray(new String[0]);
        // Sorting lets later passes map a name to its index by binary search, and that index is
        // the name's rank; e.g. sequences {PEPK, AAK} sort to AAK=0, PEPK=1.
        Arrays.parallelSort(peptideLabels);
        Arrays.parallelSort(sequenceLabels);
        Arrays.parallelSort(proteinLabels);
        Arrays.parallelSort(runLabels);
        
        // ionTable is keyed by run index and packed ion key and holds {label, probability} of the
        // best feature so far; the two arrays do the same per run for sequences and proteins,
        // where a label of 0 marks an unfilled slot because only labels 1 and -1 reach them.
        Table<Integer, Integer, double[]> ionTable = TreeBasedTable.create();
        double[][][] bestSeqProbs = new double[runLabels.length][sequenceLabels.length][2];
        double[][][] bestProProbs = new double[runLabels.length][proteinLabels.length][2];
        
        
        for (String ranFile : ranFiles) {
            String run = Utils.splitNameAndExtension(ranFile, false)[0].trim();
            int runInt = Arrays.binarySearch(runLabels, run);
            if (runInt < 0) throw new NullPointerException("Cannot find run " + run + ".");
            
            for (PrecursorFeature feature : IonFileIO.readRecords(Paths.get(ranFile), null)) {
                byte label = feature.matchLabel;
                // Only features with matchLabel of 1 or -1 are kept; the sign is stored
                // alongside the probability and later decides whether a value counts toward the
                // q-value scores (> 0) or not.
                if (label != -1 && label != 1) continue;
                
                double probability = feature.matchProbability;
                IonRecord ion = allIons[feature.ionIndex];
                
                String peptide = peptides[ion.peptideIndex].name;
                int peptideInt = Arrays.binarySearch(peptideLabels, peptide);
                if (peptideInt < 0) throw new NullPointerException("Cannot find peptide " + peptide + ".");
                // The ion key combines the peptide's sorted index with charge and compensation
                // voltage, so one peptide seen at two charges counts as two ions.
                int ionKey = IonRecord.packKey(peptideInt, feature.charge, feature.compensationVoltage);
                double[] bestIon = ionTable.get(runInt, ionKey);
                // A feature replaces the stored best when its probability is higher, or equal
                // while its label is positive and the stored one negative; e.g. stored {-1, 0.9}
                // gives way to {1, 0.9}, but stored {1, 0.9} stays against {-1, 0.9}.
                if (bestIon == null || probability > bestIon[1] || (probability == bestIon[1] && label > 0 && bestIon[0] < 0))
                    ionTable.put(runInt, ionKey, new double[]{label, probability});
                
                String sequence = sequences[ion.sequenceIndex].sequence;
                int sequenceInt = Arrays.binarySearch(sequenceLabels, sequence);
                if (sequenceInt < 0) throw new NullPointerException("Cannot find sequence " + sequence + ".");
                // Same best-of rule per run and sequence; the first feature fills an empty slot
                // unconditionally.
                if (bestSeqProbs[runInt][sequenceInt][0] == 0) {
                    bestSeqProbs[runInt][sequenceInt] = new double[]{label, probability};
                } else if (probability > bestSeqProbs[runInt][sequenceInt][1] ||
                        (probability == bestSeqProbs[runInt][sequenceInt][1] && label > 0 && bestSeqProbs[runInt][sequenceInt][0] < 0)) {
                    bestSeqProbs[runInt][sequenceInt][0] = label;
                    bestSeqProbs[runInt][sequenceInt][1] = probability;
                }
                
                String protein = ((Identifier) proteins.valueAt(ion.proteinIndex)).name;
                int proteinInt = Arrays.binarySearch(proteinLabels, protein);
                if (proteinInt < 0) throw new NullPointerException("Cannot find protein " + protein + ".");
                // Proteins follow the same rule per run and protein.
                if (bestProProbs[runInt][proteinInt][0] == 0) {
                    bestProProbs[runInt][proteinInt] = new double[]{label, probability};
                } else if (probability > bestProProbs[runInt][proteinInt][1] ||
                        (probability == bestProProbs[runInt][proteinInt][1] && label > 0 && bestProProbs[runInt][proteinInt][0] < 0)) {
                    bestProProbs[runInt][proteinInt][0] = label;
                    bestProProbs[runInt][proteinInt][1] = probability;
                }
            }
        }
        
        DoubleArrayList ionScores = new DoubleArrayList(ionTable.size()),
                peptideScores = new DoubleArrayList(runLabels.length * sequenceLabels.length),
                proteinScores = new DoubleArrayList(runLabels.length * proteinLabels.length);
        // Only winners with a positive label contribute scores, so a negative winner hides every
        // positive feature it beat for that key.
        for (double[] d : ionTable.values()) if (d[0] > 0) ionScores.add(d[1]);
        double[] ionQValues = computeQValues(ionScores);
        
        // Peptide-level scores come from the per-sequence winners, one per run in which the
        // sequence appears.
        for (double[][] r : bestSeqProbs) for (double[] l : r) if (l[0] > 0) peptideScores.add(l[1]);
        double[] peptideQValues = computeQValues(peptideScores);
        
        for (double[][] r : bestProProbs) for (double[] l : r) if (l[0] > 0) proteinScores.add(l[1]);
        double[] proteinQValues = computeQValues(proteinScores);
        
        
        List<PrecursorFeature> combFeatures = new ArrayList<>();
        // Third pass: features are read again from disk, and the q-value fields set here are what
        // writeSpectra stores.
        for (String ranFile : ranFiles) {
            for (PrecursorFeature feature : IonFileIO.readRecords(Paths.get(ranFile), null)) {
                // Probabilities must lie in [0, 1]: 1.0 maps to the last bin, 10000, and anything
                // above it would index past the 10001-entry arrays.
                double probability = feature.matchProbability;
                // Each feature's probability is mapped to the same 0.0001 bin used in
                // computeQValues and must pass all three FDR cutoffs. The q-values are then stored
                // in the q-value fields of the written record.
                if (feature.matchLabel == 1 && ionQValues[(int) (probability * 10000)] < WelviVan.ionFdr &&
                        peptideQValues[(int) (probability * 10000)] < WelviVan.peptideFdr &&
                        proteinQValues[(int) (probability * 10000)] < WelviVan.proteinFdr){
                    feature.ionQValue = ionQValues[(int) (probability * 10000)];
                    feature.peptideQValue = peptideQValues[(int) (probability * 10000)];
                    feature.proteinQValue = proteinQValues[(int) (probability * 10000)];
                    combFeatures.add(feature);
                }
            }
        }
        
        IonFileIO.writeSpectra(combFeatures, Paths.get(WelviVan.multiDir).resolve("combined.mbrbin"));
        
        
        // Sorting in place breaks the bin-to-q-value mapping, so it has to come after the
        // filtering pass. Each array never rises with the bin index, so after an ascending sort
        // position s holds the q-value of bin length-1-s.
        Arrays.parallelSort(ionQValues);
        int ionInt = Arrays.binarySearch(ionQValues, WelviVan.ionFdr);
        // When the FDR value is absent, the insertion point is used, the first position whose
        // q-value exceeds it.
        if (ionInt < 0) ionInt = -1 * ionInt - 1;
        // The position maps back to a probability bin: with 10001 entries and position 100 the
        // threshold is (10000 - 100) / 10000 = 0.99. The ion threshold is never reported below
        // 0.5.
        double ionProbThreshold = Math.max(0.5, (ionQValues.length - 1 - ionInt) / 10000d);
        
        Arrays.parallelSort(peptideQValues);
        int peptideInt = Arrays.binarySearch(peptideQValues, WelviVan.peptideFdr);
        if (peptideInt < 0) peptideInt = -1 * peptideInt - 1;
        // Peptide and protein thresholds use the same mapping without the 0.5 floor.
        double peptideProbThreshold = (peptideQValues.length - 1 - peptideInt) / 10000d;
        
        Arrays.parallelSort(proteinQValues);
        int proteinInt = Arrays.binarySearch(proteinQValues, WelviVan.proteinFdr);
        if (proteinInt < 0) proteinInt = -1 * proteinInt - 1;
        double proteinProbThreshold = (proteinQValues.length - 1 - proteinInt) / 10000d;
        
        Utils.log(String.format("With ion FDR %f, ion probability threshold is %f",
                WelviVan.ionFdr, ionProbThreshold), "INFO");
        Utils.log(String.format("With peptide FDR %f, peptide probability threshold is %f",
                WelviVan.peptideFdr, peptideProbThreshold), "INFO");
        Utils.log(String.format("With protein FDR %f, protein probability threshold is %f",
                WelviVan.proteinFdr, proteinProbThreshold), "INFO");
    }
    
    /**
     * Returns 10001 q-values, one per 0.0001 probability bin. Entry k is the running minimum of
     * the mean error (1 - p) over the scores in bins k and above. Example: scores 0.9 and 0.8 give
     * 0.15 for entries 0 through 8000, then 0.1 from entry 8001 on. The value stays 0.1 after the
     * last score is removed.
     */
    private double[] computeQValues(DoubleArrayList scoresArr) {
        int size = scoresArr.size();
        double probSum = 0;
        // Index 10000 holds a probability of exactly 1.0, hence one bin more than 10000.
        int[] bins = new int[10001];
        double[] sums = new double[bins.length];
        MutableDoubleIterator it = scoresArr.doubleIterator();
        while (it.hasNext()) {
            double d = it.next();
            bins[(int) (d * 10000)]++;
            sums[(int) (d * 10000)] += 1 - d;
            probSum += 1 - d;
        }
        // The starting value is the mean error over all scores, capped at 1.
        double cur = Math.min(probSum / size, 1);
        double[] qValues = new double[bins.length];
        qValues[0] = cur;
        // Each step removes bin i from the running count and error sum, so entry i+1 covers only
        // bins above i; the running minimum keeps the array non-increasing.
        for (int i = 0; i < bins.length - 1; i++) {
            size -= bins[i];
            probSum -= sums[i];
            // Once no scores remain, the last value is carried forward.
            if (size==0) qValues[i + 1] = cur = Math.min(cur, 1);
            else qValues[i + 1] = cur = Math.min(cur, probSum / size);
        }
        return qValues;
    }
}
