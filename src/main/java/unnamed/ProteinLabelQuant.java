package unnamed;

import welvivan.WelviVan;

import lombok.SneakyThrows;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Class combining the label tables of all runs into combined label tables in the multi directory
 */
public class ProteinLabelQuant {

    /**
     * Columns of the ion table that do not depend on the run
     */
    private static final String[] ION_KEYS = {"Peptide Sequence", "Modified Peptide", "Prev AA", "Next AA", "Start",
            "End", "Peptide Length", "Charge", "Compensation Voltage", "Label Count", "Protein", "Protein ID",
            "Entry Name", "Gene", "Protein Description", "Mapped Genes", "Mapped Proteins"};
    /**
     * Columns of the modified peptide table that do not depend on the run
     */
    private static final String[] PEPTIDE_KEYS = {"Peptide Sequence", "Modified Peptide", "Prev AA", "Next AA",
            "Start", "End", "Peptide Length", "Label Count", "Protein", "Protein ID", "Entry Name", "Gene",
            "Protein Description", "Mapped Genes", "Mapped Proteins"};
    /**
     * Columns of the protein table that do not depend on the run
     */
    private static final String[] PROTEIN_KEYS = {"Protein", "Protein ID", "Entry Name", "Gene", "Protein Description"};

    private static final String ION_SUFFIX = "_ion_label_quant.tsv";

    @SneakyThrows
    public ProteinLabelQuant(final TreeMap<String, String> realExperimentDirs) {
        // the label pairs that were given, in the order LabelQuantifier writes them
        var pairs = new ArrayList<String>();
        if (WelviVan.lightLabels != null && WelviVan.mediumLabels != null) {
            pairs.add("ML");
        }
        if (WelviVan.lightLabels != null && WelviVan.heavyLabels != null) {
            pairs.add("HL");
        }
        if (WelviVan.mediumLabels != null && WelviVan.heavyLabels != null) {
            pairs.add("HM");
        }
        var ratios = new ArrayList<String>();
        var proteinRatios = new ArrayList<String>();
        for (var pair : pairs) {
            ratios.add("Log2 Ratio " + pair);
            proteinRatios.add("Ratios " + pair);
        }
        // All per-pair ratio columns come first, then all medians. With all three label sets the
        // protein columns are Ratios ML, Ratios HL, Ratios HM, Median Log2 Ratios ML, Median Log2
        // Ratios HL, Median Log2 Ratios HM.
        for (var pair : pairs) {
            proteinRatios.add("Median Log2 Ratios " + pair);
        }
        // column prefix -> table path without suffix; runs of an experiment with several runs are named apart
        var samples = new TreeMap<String, String>();
        for (var experiment : realExperimentDirs.entrySet()) {
            var runs = new TreeSet<String>();
            try (var files = Files.list(Paths.get(experiment.getValue()))) {
                // The file x_ion_label_quant.tsv yields the run x.
                files.map(file -> file.getFileName().toString()).filter(name -> name.endsWith(ION_SUFFIX))
                        .forEach(name -> runs.add(name.substring(0, name.length() - ION_SUFFIX.length())));
            }
            if (runs.isEmpty()) {
                Utils.log("There is no label quant table in " + experiment.getValue() + ".", "WARNING");
            }
            for (var run : runs) {
                // A lone run keeps the bare experiment name as its prefix. Because samples is a
                // TreeMap, the output columns follow the prefixes in sorted order. If two prefixes
                // are equal, the later put overwrites the earlier path.
                samples.put(runs.size() == 1 ? experiment.getKey() : experiment.getKey() + " " + run,
                        experiment.getValue() + File.separator + run);
            }
        }
        // Run names are taken only from ion tables, and the peptide and protein tables of each run
        // are then opened under the same name. Each of those tables must therefore exist for every
        // run that has an ion table.
        combine(samples, ION_SUFFIX, ION_KEYS, ratios);
        combine(samples, "_modified_peptide_label_quant.tsv", PEPTIDE_KEYS, ratios);
        combine(samples, "_protein_label_quant.tsv", PROTEIN_KEYS, proteinRatios);
    }

    /**
     * Joins one table of all runs on its key columns and writes it as combined table
     *
     * @param samples Column prefix to table path without suffix
     * @param suffix  Table name after the run name
     * @param keys    Columns written once
     * @param columns Columns written per sample
     */
    @SneakyThrows
    private static void combine(TreeMap<String, String> samples, String suffix, String[] keys, List<String> columns) {
        // key columns joined -> sample column -> value
        var rows = new TreeMap<String, Map<String, String>>();
        for (var sample : samples.entrySet()) {
            var reader = new BufferedReader(new FileReader(sample.getValue() + suffix));
            var header = Arrays.asList(reader.readLine().split("\t"));
            // Columns are found by name, so their order may differ between runs. Every name in
            // keys and columns must still appear in each header, because a missing one gives index
            // -1 and reading the row then throws.
            var keyAt = Arrays.stream(keys).mapToInt(header::indexOf).toArray();
            var columnAt = columns.stream().mapToInt(header::indexOf).toArray();
            String line;
            while ((line = reader.readLine()) != null) {
                // The limit -1 keeps trailing empty fields. A line of a, tab, b, tab, tab gives
                // four fields instead of two, so an empty last column can still be indexed.
                var split = line.split("\t", -1);
                var key = new StringJoiner("\t");
                for (int at : keyAt) {
                    key.add(split[at]);
                }
                // Lines from different samples with identical key values merge into one output
                // row. A key repeated within one sample overwrites that sample's earlier values.
                // The TreeMap writes rows sorted by the joined key text.
                var row = rows.computeIfAbsent(key.toString(), k -> new HashMap<>());
                for (int i = 0; i < columnAt.length; i++) {
                    row.put(sample.getKey() + " " + columns.get(i), split[columnAt[i]]);
                }
            }
            reader.close();
        }
        Path path = Paths.get(WelviVan.multiDir, "combined" + suffix);
        // The output buffer is 16 MiB, which is 16,777,216 bytes.
        var writer = new BufferedWriter(new FileWriter(path.toFile()), 1024 * 1024 * 16);
        writer.write(String.join("\t", keys));
        for (var sample : samples.keySet()) {
            for (var column : columns) {
                writer.write("\t" + sample + " " + column);
            }
        }
        writer.write("\n");
        for (var row : rows.entrySet()) {
            writer.write(row.getKey());
            for (var sample : samples.keySet()) {
                for (var column : columns) {
                    // The lookup name is built the same way as when the row was filled. A sample
                    // with no line for this key gets empty cells.
                    writer.write("\t" + row.getValue().getOrDefault(sample + " " + column, ""));
                }
            }
            writer.write("\n");
        }
        writer.close();
    }
}
