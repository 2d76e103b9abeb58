package unnamed;

import com.google.common.base.Joiner;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;
import com.univocity.parsers.common.record.Record;
import com.univocity.parsers.tsv.TsvParser;
import com.univocity.parsers.tsv.TsvParserSettings;
import lombok.SneakyThrows;

import welvivan.WelviVan;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.collections.impl.list.mutable.primitive.IntArrayList;
import org.eclipse.collections.impl.map.mutable.primitive.IntFloatHashMap;

/**
 * Puts the traced intensities of one experiment into its PSMs (psm.bin), into its slot of every
 * ion, modified peptide and peptide, and into the experiment's tables.
 */
public class Localizations {

    /**
     * The psm.tsv columns written from the PSM's feature; the last four only with ion mobility.
     */
    private static final String[] traceColumns = {"Intensity", "Apex Retention Time", "Apex Scan Number", "Retention Time Start",
            "Retention Time End", "Retention Time FWHM", "Traced Scans", "Apex Ion Mobility", "Ion Mobility Start", "Ion Mobility End",
            "Ion Mobility FWHM"};

    /**
     * Runs are fractions of the experiment: an ion's intensity is the sum over runs of its best
     * feature in each run. With afterMbr, transferred ions count only in runs without a feature of
     * their own.
     */
    @SneakyThrows
    public Localizations(int experimentIdx, String experimentDir, boolean afterMbr) {
        // without MS1 quantification nothing was traced: the tables stay as they are
        if (!WelviVan.performMs1Quant) {
            return;
        }
        IonRecord[] ions = SpectraIndex.loadIons();
        ItemGroup[] peptides = SpectraIndex.getPeptides();
        Peptide[] sequences = SpectraIndex.getSequences();
        Path psmPath = Paths.get(experimentDir).resolve("psm.bin");
        UnitData[] psms = SpectraIndex.loadPsms(psmPath);

        Map<String, Map<Integer, PrecursorFeature[]>> featuresByRun = new HashMap<>();
        Map<String, Map<Integer, PrecursorFeature>> bestByRun = new HashMap<>();
        Set<Integer> runIndices = new HashSet<>();
        for (QuantSample run : SpectraIndex.runsByName.get(SpectraIndex.experiments[experimentIdx].name)) {
            Map<Integer, PrecursorFeature[]> features = QuantBinWriter.readBins(null, null, run.quantPath);
            Map<Integer, PrecursorFeature> best = new HashMap<>();
            for (PrecursorFeature[] charges : features.values()) {
                for (PrecursorFeature feature : charges) {
                    if (feature != null && (!best.containsKey(feature.ionIndex) || feature.getRatio() > best.get(feature.ionIndex).getRatio())) {
                        best.put(feature.ionIndex, feature);
                    }
                }
            }
            featuresByRun.put(run.sampleName, features);
            bestByRun.put(run.sampleName, best);
            runIndices.add(SpectraIndex.findRunIndex(run.sampleName));
        }
        if (afterMbr && WelviVan.matchBetweenRuns) {
            for (PrecursorFeature feature : IonFileIO.readRecords(Paths.get(WelviVan.multiDir).resolve("combined.mbrbin"), runIndices)) {
                bestByRun.get(SpectraIndex.runs[feature.runIndex].sampleName).putIfAbsent(feature.ionIndex, feature);
            }
        }

        float[] intensities = new float[ions.length];
        byte[] ranks = new byte[ions.length];
        for (Map<Integer, PrecursorFeature> best : bestByRun.values()) {
            for (PrecursorFeature feature : best.values()) {
                intensities[feature.ionIndex] += feature.getRatio();
                ranks[feature.ionIndex] = (byte) Math.max(ranks[feature.ionIndex], feature.sourceCode);
            }
        }

        // Each PSM gets its own feature's intensity and m/z; a PSM without one keeps intensity 0
        // and a zero mass error. Per ion and modification the best localization of its PSMs is
        // kept.
        int[] ionCounts = new int[ions.length];
        int[] peptideCounts = new int[peptides.length];
        int[] sequenceCounts = new int[sequences.length];
        Map<Integer, TreeMap<String, String>> sitesByIon = new HashMap<>();
        Table<String, Integer, PrecursorFeature> psmFeatures = HashBasedTable.create();
        for (UnitData psm : psms) {
            PrecursorFeature[] features = featuresByRun.get(psm.name).get(psm.key);
            PrecursorFeature feature = features == null ? null : features[psm.charge];
            psm.intensity = feature == null ? 0 : feature.getRatio();
            psm.tracedMz = feature == null ? psm.calculatedMz : feature.monoMz;
            psm.referenceMz = psm.calculatedMz;
            if (feature != null) {
                psmFeatures.put(psm.name, psm.key, feature);
            }
            ionCounts[psm.ionIndex]++;
            peptideCounts[psm.peptideIndex]++;
            sequenceCounts[psm.sequenceIndex]++;
            ranks[psm.ionIndex] = 4;
            for (Protos.Record2 record : psm.records) {
                LocalizedSequence candidate = new LocalizedSequence(record.getValue());
                if (candidate.positions.length == 0) {
                    continue;
                }
                TreeMap<String, String> sites = sitesByIon.computeIfAbsent(psm.ionIndex, k -> new TreeMap<>());
                if (!sites.containsKey(record.getKey()) || new LocalizedSequence(sites.get(record.getKey())).compareWith(candidate) < 0) {
                    sites.put(record.getKey(), record.getValue());
                }
            }
        }
        SpectraIndex.writePsms(psms, psmPath);

        for (int i = 0; i < ions.length; i++) {
            ions[i].setIntensity(experimentIdx, intensities[i]);
            ions[i].setRank(experimentIdx, ranks[i]);
            ions[i].setCount(experimentIdx, ionCounts[i]);
            peptides[ions[i].peptideIndex].raiseLevel(experimentIdx, ranks[i]);
            sequences[ions[i].sequenceIndex].raiseLevel(experimentIdx, ranks[i]);
        }
        for (int i = 0; i < peptides.length; i++) {
            peptides[i].setCount(experimentIdx, peptideCounts[i]);
        }
        for (int i = 0; i < sequences.length; i++) {
            sequences[i].setCount(experimentIdx, sequenceCounts[i]);
        }
        for (Map.Entry<Integer, TreeMap<String, String>> entry : sitesByIon.entrySet()) {
            ions[entry.getKey()].setMatchIndex(experimentIdx, SpectraIndex.entryNames.add(Joiner.on(";").withKeyValueSeparator("@").join(entry.getValue())));
        }

        writePsmTable(experimentDir, psmFeatures);

        // Tables above the ion level sum the intensities of their ions.
        Map<String, Float> ionIntensities = new HashMap<>();
        Map<String, Float> peptideIntensities = new HashMap<>();
        Map<String, Float> proteinIntensities = new HashMap<>();
        for (int i = 0; i < ions.length; i++) {
            ionIntensities.merge(peptides[ions[i].peptideIndex].name + "@" + ions[i].charge, intensities[i], Float::sum);
            peptideIntensities.merge(sequences[ions[i].sequenceIndex].sequence, intensities[i], Float::sum);
            proteinIntensities.merge(SpectraIndex.proteins.valueAt(ions[i].proteinIndex).name, intensities[i], Float::sum);
        }
        writeIntensities(Paths.get(experimentDir).resolve("ion.tsv"), ionIntensities,
                r -> localize(Utils.getStringOrEmpty(r, "Peptide Sequence"), Utils.getStringOrEmpty(r, "Assigned Modifications")) + "@" + Utils.getIntOrDefault(r, "Charge", 0));
        writeIntensities(Paths.get(experimentDir).resolve("peptide.tsv"), peptideIntensities, r -> Utils.getStringOrEmpty(r, "Peptide"));
        writeIntensities(Paths.get(experimentDir).resolve("protein.tsv"), proteinIntensities, r -> Utils.getStringOrEmpty(r, "Protein"));
    }

    /**
     * Builds the modified-peptide key from "Assigned Modifications" (e.g. "N-term(42.0106),
     * 4C(57.0215)"): masses snapped to the known modification masses, four decimals, unmodified
     * termini left out, e.g. "n[42.0106]PEPC[57.0215]K". Keeps no state, so pool tasks may call it
     * at the same time.
     */
    public static String localize(String peptide, String assignedModifications) {
        float[] mods = new float[peptide.length() + 2];
        Matcher matcher = ModPatterns.nTermPattern.matcher(assignedModifications);
        if (matcher.find()) {
            mods[0] = Float.parseFloat(matcher.group(1));
        }
        matcher = ModPatterns.residuePattern.matcher(assignedModifications);
        while (matcher.find()) {
            mods[Integer.parseInt(matcher.group(1))] = Float.parseFloat(matcher.group(3));
        }
        matcher = ModPatterns.cTermPattern.matcher(assignedModifications);
        if (matcher.find()) {
            mods[mods.length - 1] = Float.parseFloat(matcher.group(1));
        }
        return Utils.formatModString(("n" + peptide + "c").toCharArray(), mods);
    }

    /**
     * Writes the PSM feature columns into psm.tsv through psm2.tsv, adding the missing ones and
     * overwriting existing ones, as PsmTsvUpdater does for isobaric runs. Times are in seconds.
     */
    @SneakyThrows
    private static void writePsmTable(String experimentDir, Table<String, Integer, PrecursorFeature> psmFeatures) {
        int columnCount = WelviVan.noIonMobility ? 7 : traceColumns.length;
        int[] columnIndices = new int[columnCount];
        int scanNumColIdx = -1;
        int fileNameColIdx = -1;
        String[] header = null;

        BufferedReader reader = new BufferedReader(new FileReader(experimentDir + "/psm.tsv"), 0x1000000);
        BufferedWriter writer = new BufferedWriter(new FileWriter(experimentDir + "/psm2.tsv"), 0x1000000);
        String line;
        while ((line = reader.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty()) {
                writer.write("\n");
                continue;
            }
            if (line.startsWith("Spectrum\t")) {
                List<String> columns = new ArrayList<>(Arrays.asList(line.split("\t")));
                scanNumColIdx = columns.indexOf("Spectrum");
                fileNameColIdx = columns.indexOf("Spectrum File");
                for (int i = 0; i < columnCount; i++) {
                    columnIndices[i] = columns.indexOf(traceColumns[i]);
                    if (columnIndices[i] < 0) {
                        columnIndices[i] = columns.size();
                        columns.add(traceColumns[i]);
                    }
                }
                header = columns.toArray(new String[0]);
                for (int i = 0; i < header.length; i++) {
                    Matcher matcher = PsmTsvUpdater.labelValuePattern.matcher(header[i].trim());
                    if (matcher.matches()) {
                        header[i] = String.format("%s:%.4f", matcher.group(1), Utils.parseCorrectedMass(matcher.group(2))) + matcher.group(3);
                    }
                }
                writer.write(String.join("\t", header) + "\n");
                continue;
            }
            String[] fields = new String[header.length];
            Arrays.fill(fields, "");
            String[] tmpFields = line.split("\t");
            System.arraycopy(tmpFields, 0, fields, 0, tmpFields.length);
            Utils.ScanKey key = Utils.parseScanKey(fields[scanNumColIdx].trim(), fields[fileNameColIdx].trim());
            PrecursorFeature feature = psmFeatures.get(key.runName, SpectraIndex.packKey(key.scanNumber, key.rank));
            for (int i = 0; i < columnCount; i++) {
                fields[columnIndices[i]] = feature == null ? "0" : traceValue(feature, i);
            }
            writer.write(String.join("\t", fields) + "\n");
        }
        writer.close();
        reader.close();

        Files.move(Paths.get(experimentDir + "/psm2.tsv"), Paths.get(experimentDir + "/psm.tsv"), StandardCopyOption.REPLACE_EXISTING);
    }

    private static String traceValue(PrecursorFeature feature, int column) {
        switch (column) {
            case 0: return Float.toString(feature.getRatio());
            case 1: return Float.toString(feature.bestRt * 0.001f);
            case 2: return Integer.toString(feature.scanNum);
            case 3: return Float.toString(feature.startRt * 0.001f);
            case 4: return Float.toString(feature.endRt * 0.001f);
            case 5: return Float.toString(feature.rtSpan * 0.001f);
            case 6: return Integer.toString(feature.tracedScans);
            case 7: return Float.toString(feature.apexIm);
            case 8: return Float.toString(Utils.binToIm(feature.imBinStart));
            case 9: return Float.toString(Utils.binToIm(feature.imBinEnd));
            default: return Float.toString(feature.imWidth);
        }
    }

    /**
     * Sets the "Intensity" column (added when absent) of a table of the experiment, if the folder
     * holds it, to the value of each row's key.
     */
    @SneakyThrows
    private static void writeIntensities(Path table, Map<String, Float> intensities, Function<Record, String> keyOf) {
        if (!Files.exists(table)) {
            return;
        }
        TsvParserSettings settings = new TsvParserSettings();
        settings.setMaxCharsPerColumn(-1);
        settings.setLineSeparatorDetectionEnabled(true);
        settings.setHeaderExtractionEnabled(true);
        settings.getFormat().setComment('\u0000');
        settings.setMaxColumns(Utils.countColumns(table.toString(), "\t"));

        TsvParser parser = new TsvParser(settings);
        List<Record> allRecords = parser.parseAllRecords(table.toFile());
        List<String> header = new ArrayList<>(Arrays.asList(parser.getRecordMetadata().headers()));
        int intensityColIdx = header.indexOf("Intensity");
        if (intensityColIdx < 0) {
            intensityColIdx = header.size();
            header.add("Intensity");
        }

        Path tmpTable = table.resolveSibling(table.getFileName().toString().replace(".tsv", "2.tsv"));
        BufferedWriter writer = new BufferedWriter(new FileWriter(tmpTable.toFile()), 0x1000000);
        writer.write(String.join("\t", header) + "\n");
        for (Record record : allRecords) {
            String[] fields = new String[header.size()];
            Arrays.fill(fields, "");
            String[] values = record.getValues();
            for (int i = 0; i < values.length; i++) {
                if (values[i] != null) {
                    fields[i] = values[i];
                }
            }
            fields[intensityColIdx] = Float.toString(intensities.getOrDefault(keyOf.apply(record), 0f));
            writer.write(String.join("\t", fields) + "\n");
        }
        writer.close();
        Files.move(tmpTable, table, StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * A localization string: residues, each optionally followed by "(probability)", e.g.
     * "PEPS(0.95)T(0.05)K". Positions are 0-based indices into the plain sequence.
     */
    public static class LocalizedSequence {
        private static final Pattern residuePattern = Pattern.compile("([A-Z])(\\(([^)]*)\\))?");

        public final int[] positions;
        public final IntFloatHashMap probabilities = new IntFloatHashMap();
        private final String text;
        private final String sequence;
        private final String label;
        private final float confidence;

        /**
         * The modification is placed on as many sites as the probabilities add up to (at least
         * one), the most probable first, the earlier site on ties; those residues are lower case in
         * the label, and their summed probability ranks the sequence.
         */
        public LocalizedSequence(String s) {
            text = s;
            StringBuilder residues = new StringBuilder();
            IntArrayList sites = new IntArrayList();
            float total = 0;
            Matcher matcher = residuePattern.matcher(s);
            while (matcher.find()) {
                if (matcher.group(2) != null) {
                    float probability = Float.parseFloat(matcher.group(3));
                    sites.add(residues.length());
                    probabilities.put(residues.length(), probability);
                    total += probability;
                }
                residues.append(matcher.group(1));
            }
            sequence = residues.toString();
            positions = sites.toArray();

            int[] ranked = Arrays.stream(positions).boxed().sorted((a, b) -> Float.compare(probabilities.get(b), probabilities.get(a)))
                    .mapToInt(Integer::intValue).toArray();
            char[] labelled = sequence.toCharArray();
            float sum = 0;
            for (int i = 0; i < Math.min(ranked.length, Math.max(1, Math.round(total))); i++) {
                labelled[ranked[i]] = Character.toLowerCase(labelled[ranked[i]]);
                sum += probabilities.get(ranked[i]);
            }
            label = new String(labelled);
            confidence = sum;
        }

        public String sequence() {
            return sequence;
        }

        public String label() {
            return label;
        }

        /**
         * The localization string this sequence was parsed from.
         */
        @Override
        public String toString() {
            return text;
        }

        /**
         * Greater than 0 when this sequence is localized with more confidence than the other.
         */
        public int compareWith(LocalizedSequence other) {
            return Float.compare(confidence, other.confidence);
        }
    }
}
