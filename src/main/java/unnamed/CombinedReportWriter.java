/*
 * Merges the per-experiment slots of every ion, modified peptide, peptide sequence and protein
 * into four combined TSV tables, plus an optional MSstats CSV, under WelviVan.multiDir. Ion
 * intensities are normalized across experiments, clamped at zero and shared by reference into
 * three grouping tables keyed by modified peptide, sequence and protein. Those tables are then
 * summed into per-entity matrices, with MaxLFQ and iBAQ added when their flags are set.
 * hasLocalization is set while ions are scanned, and it must be final before the ion header is
 * written because it adds a column per experiment.
 */
package unnamed;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Table;

import welvivan.WelviVan;

import lombok.SneakyThrows;

import java.io.BufferedWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import org.eclipse.collections.impl.map.mutable.primitive.IntFloatHashMap;

/**
 * Class writing the combined ion, modified peptide, peptide and protein tables of the label-free
 * experiments into the multi directory, from the per-experiment slots that Localizations filled
 */
public class CombinedReportWriter {

    /**
     * true if some ion has a localization in some experiment; combined_ion.tsv then has the
     * "X Localization" columns that SiteReportWriter reads
     */
    public boolean hasLocalization;

    @SneakyThrows
    public CombinedReportWriter(final TreeMap<String, String> realExperimentDirs) {
        // TreeMap keys come out sorted, so every per-experiment column block appears in name
        // order. names[e] and slots[e] stay parallel: slots[e] is the index under which the ion,
        // peptide and sequence records store that experiment.
        final String[] names = realExperimentDirs.keySet().toArray(new String[0]);
        final int[] slots = new int[names.length];
        for (int e = 0; e < names.length; ++e) {
            slots[e] = SpectraIndex.findExperimentIndex(names[e]);
        }
        final IonRecord[] ions = SpectraIndex.loadIons();
        final ItemGroup[] peptides = SpectraIndex.getPeptides();
        final Peptide[] sequences = SpectraIndex.getSequences();
        final ObjectIndex<Identifier> proteins = SpectraIndex.getProteins();

        // an ion is reported if some experiment identified or quantified it
        final boolean[] present = new boolean[ions.length];
        // ionKeys runs parallel to ions and is handed to the normalizer together with the table.
        final int[] ionKeys = new int[ions.length];
        // Rows are experiment names, columns the joined ion keys. Only positive intensities are
        // entered, so an absent cell means no intensity.
        final Table<String, String, Float> ionTable = HashBasedTable.create();
        for (int i = 0; i < ions.length; ++i) {
            ionKeys[i] = ions[i].key;
            for (int e = 0; e < names.length; ++e) {
                present[i] |= ions[i].getRank(slots[e]) > 0 || ions[i].getIntensity(slots[e]) > 0;
                // A match index of -1 means no localization. A single ion in a single experiment
                // is enough to turn on the Localization columns for all experiments.
                hasLocalization |= ions[i].getMatchIndex(slots[e]) != -1;
                if (ions[i].getIntensity(slots[e]) > 0) {
                    ionTable.put(names[e], IonRecord.joinKey("ion", peptides[ions[i].peptideIndex].name, ions[i].charge, ions[i].compensationVoltage), ions[i].getIntensity(slots[e]));
                }
            }
        }
        // normalized across the experiments when normalize is set, copied otherwise; missing cells are -1
        final String[] peptideNames = Arrays.stream(peptides).map(peptide -> peptide.name).toArray(String[]::new);
        // The result is indexed [experiment][ion]. With no intensities at all, a zero matrix of
        // that shape stands in for the normalizer's output.
        final float[][] normalized = ionTable.isEmpty() ? new float[names.length][ions.length]
                : ProteinMatrixBuilder.normalizeIntensities(ionTable, names, ionKeys, peptideNames, null, true);
        // The result is transposed to [ion][experiment] so that each ion's row can be shared
        // below. Clamping turns the -1 of missing cells into 0, so later "> 0" tests treat them as
        // absent.
        final float[][] intensities = new float[ions.length][names.length];
        for (int i = 0; i < ions.length; ++i) {
            for (int e = 0; e < names.length; ++e) {
                intensities[i][e] = Math.max(0, normalized[e][i]);
            }
        }

        // modified peptides take all their ions; sequences and proteins leave out the excluded modifications
        final Table<Integer, Integer, float[]> peptideIons = HashBasedTable.create();
        // Both tables hold the same intensities[i] arrays by reference, not copies. An ion
        // carrying an excluded modification still counts for its modified peptide, but never for
        // its sequence or proteins.
        final Table<Integer, Integer, float[]> sequenceIons = HashBasedTable.create();
        for (int i = 0; i < ions.length; ++i) {
            if (present[i]) {
                peptideIons.put(ions[i].peptideIndex, i, intensities[i]);
                if (!Utils.hasExcludedMods(peptides[ions[i].peptideIndex].name)) {
                    sequenceIons.put(ions[i].sequenceIndex, i, intensities[i]);
                }
            }
        }
        // proteins take the ions of the sequences that uniqueness selects: 0 unique+razor, 1 unique, 2 all
        final Set<Integer>[] sequenceSets = WelviVan.uniqueness == 1 ? SpectraIndex.getUniquePeptideSetsByProtein()
                : WelviVan.uniqueness == 2 ? SpectraIndex.getPeptideSetsByProteinAll() : SpectraIndex.getPeptideSetsByProtein();
        // Proteins take their ions from sequenceIons only, so excluded-modification ions never
        // reach protein totals.
        final Table<Integer, Integer, float[]> proteinIons = HashBasedTable.create();
        // the experiments in which the protein has an ion: the denominator of an ion's frequency
        final HashMultimap<Integer, Integer> proteinExperiments = HashMultimap.create();
        // Per protein and experiment, a map from ion index to intensity. A map is created only on
        // the first positive intensity, so null means the protein had no quantified ion there.
        final IntFloatHashMap[][] lfqIons = new IntFloatHashMap[proteins.size()][names.length];
        for (int p = 0; p < sequenceSets.length; ++p) {
            // the index also holds an empty protein for PSMs without mapped proteins
            if (sequenceSets[p] == null || proteins.valueAt(p).name.isEmpty()) {
                continue;
            }
            for (final int s : sequenceSets[p]) {
                // row(s) is empty for a sequence with no ions, so such sequences add nothing. An
                // ion reached through two sequences of one protein collapses into a single (p, i)
                // cell.
                for (final int i : sequenceIons.row(s).keySet()) {
                    proteinIons.put(p, i, intensities[i]);
                    for (int e = 0; e < names.length; ++e) {
                        // Only positive intensities mark an experiment for the protein and feed
                        // MaxLFQ. Zero cells still sit in proteinIons.
                        if (intensities[i][e] > 0) {
                            proteinExperiments.put(p, e);
                            if (lfqIons[p][e] == null) {
                                lfqIons[p][e] = new IntFloatHashMap();
                            }
                            lfqIons[p][e].put(i, intensities[i][e]);
                        }
                    }
                }
            }
        }

        final float[][] peptideIntensities = new float[peptides.length][names.length];
        // The int matrices are fresh scratch arguments and are discarded after each call. Only the
        // float matrices are used afterwards.
        MatrixFiller.sumRows(peptideIons, peptideIntensities, new int[peptides.length][names.length], names);
        final float[][] sequenceIntensities = new float[sequences.length][names.length];
        MatrixFiller.sumRows(sequenceIons, sequenceIntensities, new int[sequences.length][names.length], names);
        final float[][] proteinIntensities = new float[proteins.size()][names.length];
        // proteinExperiments is passed along so that ion frequency is measured against the
        // experiments in which the protein has an ion.
        MatrixFiller.sumTopIons(proteinIons, proteinExperiments, proteinIntensities, new int[proteins.size()][names.length], names);
        final float[][] maxLfqIntensities = new float[proteins.size()][names.length];
        if (WelviVan.maxLfq) {
            // The pool exists only when MaxLFQ is on. shutdown after the call lets its threads end
            // once submitted work is done.
            final ExecutorService service = Executors.newFixedThreadPool(WelviVan.threadCount);
            MatrixFiller.estimateFactorsWithService(lfqIons, maxLfqIntensities, new int[proteins.size()][names.length], service, WelviVan.threadCount, names);
            service.shutdown();
        }
        // iBAQ divides by the protein length, read from the Length column of each experiment's protein.tsv
        final Map<String, Integer> lengths = new HashMap<>();
        if (WelviVan.ibaq) {
            // Lengths from all experiments go into one map, so a protein listed in several files
            // keeps the length from the last directory in name order.
            for (final String dir : realExperimentDirs.values()) {
                final Path path = Paths.get(dir, "protein.tsv");
                if (!Files.exists(path)) {
                    Utils.log("There is no " + path + ". Cannot get the protein lengths for iBAQ.", "WARNING");
                    continue;
                }
                final List<String> lines = Files.readAllLines(path);
                final List<String> header = Arrays.asList(lines.get(0).split("\t"));
                // Column positions come from the header on every row, so the column order may
                // differ between files.
                for (final String line : lines.subList(1, lines.size())) {
                    final String[] cells = line.split("\t");
                    lengths.put(cells[header.indexOf("Protein")].trim(), Integer.parseInt(cells[header.indexOf("Length")].trim()));
                }
            }
        }

        // the best localized sequence of each experiment, modification and ion
        final Table<Integer, String, Localizations.LocalizedSequence[]> localizations = IonTableBuilder.buildAnnotationTable(ions,
                Arrays.stream(SpectraIndex.experiments).map(experiment -> experiment.name).toArray(String[]::new));
        BufferedWriter writer = Files.newBufferedWriter(Paths.get(WelviVan.multiDir, "combined_ion.tsv"));
        // The fixed columns here must line up with the values written per row: sequence, modified
        // sequence, five position columns, charge, compensation voltage, m/z, assigned
        // modifications and eight protein columns.
        writer.write("Peptide Sequence\tModified Sequence\tPrev AA\tNext AA\tStart\tEnd\tPeptide Length\tCharge\tCompensation Voltage\tM/Z\tAssigned Modifications\tProtein\tProtein ID\tEntry Name\tGene\tProtein Description\tMapped Genes\tMapped Proteins");
        for (final String name : names) {
            writer.write("\t" + name + " Spectral Count\t" + name + " Match Type\t" + name + " Intensity" + (hasLocalization ? "\t" + name + " Localization" : ""));
        }
        writer.write("\n");
        // Rows follow ion index order and skip ions that no experiment identified or quantified.
        for (int i = 0; i < ions.length; ++i) {
            if (!present[i]) {
                continue;
            }
            final Peptide sequence = sequences[ions[i].sequenceIndex];
            writer.write(sequence.sequence + "\t" + peptides[ions[i].peptideIndex].name + "\t" + positionColumns(sequence) + "\t" + ions[i].charge + "\t" + ions[i].compensationVoltage
                    + "\t" + ions[i].mz + "\t" + peptides[ions[i].peptideIndex].label + "\t" + proteinColumns(sequence));
            for (int e = 0; e < names.length; ++e) {
                // Spectral count and match type come from the raw slot. Intensity is the
                // normalized and clamped value, so missing shows as 0.
                writer.write("\t" + ions[i].getCount(slots[e]) + "\t" + ions[i].rankLabel(slots[e]) + "\t" + intensities[i][e]);
                // "modification@localized sequence" of each modification, joined by ';'; none gives ""
                if (hasLocalization) {
                    final List<String> cell = new ArrayList<>();
                    // Each value array is indexed by ion index, and a null entry means this ion
                    // has no localization for that modification.
                    for (final Map.Entry<String, Localizations.LocalizedSequence[]> entry : localizations.row(slots[e]).entrySet()) {
                        if (entry.getValue()[i] != null) {
                            cell.add(entry.getKey() + "@" + entry.getValue()[i]);
                        }
                    }
                    writer.write("\t" + String.join(";", cell));
                }
            }
            writer.write("\n");
        }
        writer.close();

        writer = Files.newBufferedWriter(Paths.get(WelviVan.multiDir, "combined_modified_peptide.tsv"));
        writer.write("Peptide Sequence\tModified Sequence\tPrev AA\tNext AA\tStart\tEnd\tPeptide Length\tCharges\tAssigned Modifications\tProtein\tProtein ID\tEntry Name\tGene\tProtein Description\tMapped Genes\tMapped Proteins");
        for (final String name : names) {
            writer.write("\t" + name + " Match Type\t" + name + " Intensity");
        }
        writer.write("\n");
        // The TreeSet puts modified peptides in ascending index order. Only peptides with at least
        // one present ion have a row.
        for (final int m : new TreeSet<>(peptideIons.rowKeySet())) {
            // The modified peptide's index field selects its plain sequence, which supplies the
            // position and protein columns.
            final Peptide sequence = sequences[peptides[m].index];
            writer.write(sequence.sequence + "\t" + peptides[m].name + "\t" + positionColumns(sequence) + "\t"
                    + peptides[m].getCharges().stream().map(String::valueOf).collect(Collectors.joining(", ")) + "\t" + peptides[m].label + "\t" + proteinColumns(sequence));
            for (int e = 0; e < names.length; ++e) {
                writer.write("\t" + peptides[m].levelName(slots[e]) + "\t" + peptideIntensities[m][e]);
            }
            writer.write("\n");
        }
        writer.close();

        writer = Files.newBufferedWriter(Paths.get(WelviVan.multiDir, "combined_peptide.tsv"));
        writer.write("Peptide Sequence\tPrev AA\tNext AA\tStart\tEnd\tPeptide Length\tProtein\tProtein ID\tEntry Name\tGene\tProtein Description\tMapped Genes\tMapped Proteins");
        for (final String name : names) {
            writer.write("\t" + name + " Spectral Count\t" + name + " Match Type\t" + name + " Intensity");
        }
        writer.write("\n");
        // Only sequences with a present ion free of excluded modifications appear, in ascending
        // sequence index order.
        for (final int s : new TreeSet<>(sequenceIons.rowKeySet())) {
            writer.write(sequences[s].sequence + "\t" + positionColumns(sequences[s]) + "\t" + proteinColumns(sequences[s]));
            for (int e = 0; e < names.length; ++e) {
                writer.write("\t" + sequences[s].getCount(slots[e]) + "\t" + sequences[s].getLevelName(slots[e]) + "\t" + sequenceIntensities[s][e]);
            }
            writer.write("\n");
        }
        writer.close();

        // Protein rows are sorted by protein name. The same order is reused for MSstats.
        final Integer[] proteinRows = proteinIons.rowKeySet().stream().sorted(Comparator.comparing(p -> proteins.valueAt(p).name)).toArray(Integer[]::new);
        writer = Files.newBufferedWriter(Paths.get(WelviVan.multiDir, "combined_protein.tsv"));
        writer.write("Protein\tProtein ID\tEntry Name\tGene\tProtein Description");
        for (final String name : names) {
            writer.write("\t" + name + " Intensity");
        }
        // Each optional block follows all plain Intensity columns, one column per experiment, in
        // the same order as the header.
        if (WelviVan.maxLfq) for (final String name : names) writer.write("\t" + name + " MaxLFQ Intensity");
        if (WelviVan.ibaq) for (final String name : names) writer.write("\t" + name + " iBAQ Intensity");
        writer.write("\n");
        for (final int p : proteinRows) {
            final Identifier id = proteins.valueAt(p);
            writer.write(id.name + "\t" + id.proteinId + "\t" + id.entryName + "\t" + id.gene + "\t" + id.description);
            for (int e = 0; e < names.length; ++e) {
                writer.write("\t" + proteinIntensities[p][e]);
            }
            if (WelviVan.maxLfq) for (final float f : maxLfqIntensities[p]) writer.write("\t" + f);
            // iBAQ is the summed intensity divided by the length: intensity 5000 over length 250
            // gives 20. A protein without a known length gets 0.
            if (WelviVan.ibaq) for (final float f : proteinIntensities[p]) writer.write("\t" + (lengths.containsKey(id.name) ? f / lengths.get(id.name) : 0));
            writer.write("\n");
        }
        writer.close();

        if (WelviVan.msstatsOutput) {
            // one row per protein, ion and experiment with intensity; the condition is the experiment name without its last "_" part
            writer = Files.newBufferedWriter(Paths.get(WelviVan.multiDir, "MSstats.csv"));
            writer.write("ProteinName,PeptideSequence,PrecursorCharge,FragmentIon,ProductCharge,IsotopeLabelType,Condition,BioReplicate,Run,Intensity\n");
            for (final int p : proteinRows) {
                for (final Map.Entry<Integer, float[]> ion : proteinIons.row(p).entrySet()) {
                    for (int e = 0; e < names.length; ++e) {
                        if (ion.getValue()[e] > 0) {
                            // For example, "ctrl_rep1" gives condition "ctrl", while a name
                            // without "_" stays whole. BioReplicate and Run both carry the full
                            // experiment name.
                            writer.write(proteins.valueAt(p).name + "," + peptides[ions[ion.getKey()].peptideIndex].name + "," + ions[ion.getKey()].charge + ",NA,NA,L,"
                                    + names[e].replaceAll("_[^_]*$", "") + "," + names[e] + "," + names[e] + "," + ion.getValue()[e] + "\n");
                        }
                    }
                }
            }
            writer.close();
        }
    }

    /**
     * Prev AA, Next AA, Start, End and Peptide Length of a sequence
     */
    private static String positionColumns(final Peptide sequence) {
        // Peptide Length is the length of the plain sequence string.
        return sequence.prefixResidue + "\t" + sequence.suffixResidue + "\t" + sequence.startPos + "\t" + sequence.endPos + "\t" + sequence.sequence.length();
    }

    /**
     * the razor protein of a sequence, then its mapped genes and mapped proteins
     */
    private static String proteinColumns(final Peptide sequence) {
        // The protein columns describe only the razor protein. The mapped genes and proteins are
        // joined with ", " from their index lists.
        final Identifier id = SpectraIndex.getProteins().valueAt(sequence.razorProteinIndex);
        return id.name + "\t" + id.proteinId + "\t" + id.entryName + "\t" + id.gene + "\t" + id.description + "\t"
                + SpectraIndex.genes.join(sequence.mappedGenes, ", ") + "\t" + SpectraIndex.getProteins().join(sequence.mappedProteins, ", ");
    }
}
