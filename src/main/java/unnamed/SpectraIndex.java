package unnamed;

import com.google.common.base.Joiner;
import com.google.common.collect.Multimap;
import com.google.common.collect.TreeMultimap;
import com.google.common.primitives.Shorts;
import com.univocity.parsers.common.record.Record;
import com.univocity.parsers.tsv.TsvParser;
import com.univocity.parsers.tsv.TsvParserSettings;

import welvivan.WelviVan;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileReader;
import java.lang.ref.SoftReference;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import precise.IsotopeDistribution;

public class SpectraIndex {
    private static final Pattern MODIFICATION_TAG_PATTERN = Pattern.compile("(?<=\t)[ncA-Z]+:[0-9.-]+(?=\t|$)");
    private static final Pattern MASS_SHIFT_PATTERN = Pattern.compile("([ncA-Z])(\\[([0-9.-]+)\\])?");
    private static Path indexDir;
    public static Experiment[] experiments;
    public static boolean[] isLibrary;
    public static QuantSample[] runs = null;
    public static Multimap<String, QuantSample> runsByName = TreeMultimap.create();
    public static short[] compensationVoltages = {0};
    public static ObjectIndex<Identifier> proteins;
    private static Peptide[] sequences;
    private static ItemGroup[] peptides;
    private static IonRecord[] ions;
    public static final StringIndex entryNames = new StringIndex();
    public static final StringIndex modifications = new StringIndex();
    public static final StringIndex genes = new StringIndex();
    private static SoftReference<Set<Integer>[]> uniquePeptideSetsCache;
    private static SoftReference<Set<Integer>[]> peptideSetsCache;
    private static SoftReference<Set<Integer>[]> allPeptideSetsCache;
    private static SoftReference<Set<Integer>[]> ionSetsBySequenceCache;
    private static SoftReference<Set<Integer>[]> ionSetsByPeptideCache;
    private static SoftReference<Set<Long>[]> ionPsmMapCache;

    public static void setIndexDirectory(Path dir) {
        indexDir = dir;
        dir.resolve("protein.bin").toFile().deleteOnExit();
        dir.resolve("sequence.bin").toFile().deleteOnExit();
        dir.resolve("peptide.bin").toFile().deleteOnExit();
        dir.resolve("ion.bin").toFile().deleteOnExit();
        dir.resolve("ion_psm_map.bin").toFile().deleteOnExit();
    }

    public static void buildIndexes(Map<String, String> map, ExecutorService executor, TreeMap<String, String> specPaths) {
        try {
            Utils.log("Indexing experiments...", "INFO");
            indexExperiments(map);
            Utils.log("Indexing runs...", "INFO");
            indexRuns(executor, specPaths);
            if (WelviVan.noIonMobility){
                Utils.log("Collecting all compensation voltages if applicable...", "INFO");
                compensationVoltages = FaimsVoltageReader.collectCompensationVoltages(runs);
                if (Utils.hasNonZero(compensationVoltages)) {
                    WelviVan.hasCompensationVoltages = true;
                    Utils.log("There are in total " + compensationVoltages.length + " compensation voltages: "
                            + Joiner.on(", ").join(Shorts.asList(compensationVoltages)), "INFO");
                } else {
                    WelviVan.hasCompensationVoltages = false;
                    Utils.log("There is no FAIMS in the dataset.", "INFO");
                }
            }

            Utils.log("Indexing proteins...", "INFO");
            indexProteins(map, executor);
            Utils.log("Indexing sequences...", "INFO");
            indexSequences(map, executor);
            Utils.log("Indexing peptides...", "INFO");
            indexPeptides(map, executor);
            Utils.log("Indexing ions...", "INFO");
            indexIons(map, executor);
            Utils.log("Indexing PSMs...", "INFO");
            indexPsms(map, executor);
        } catch(Exception ex) {
            Utils.log("There were errors creating indexes : " + ex.getMessage(), "ERROR");
            System.exit(1);
        }
    }

    public static ObjectIndex<Identifier> getProteins() {
        return proteins;
    }

    public static Peptide[] getSequences() {
        return sequences;
    }

    public static ItemGroup[] getPeptides() {
        return peptides;
    }

    public static IonRecord[] loadIons() {
        try {
            if (ions == null) {
                DataInputStream dataInput = new DataInputStream(new BufferedInputStream(Files.newInputStream(indexDir.resolve("ion.bin")), 16777216));
                int num_ions = dataInput.readInt();
                ions = new IonRecord[num_ions];
                for (int i = 0; i < num_ions; ++i) {
                    if(i != dataInput.readInt()) throw new RuntimeException("ion.bin was corrupted.");
                    byte[] data = new byte[dataInput.readInt()];
                    dataInput.readFully(data);
                    ions[i] = new IonRecord(data);
                }
                dataInput.close();
            }
            return ions;
        } catch(Throwable ex) {
            throw sneakyThrow(ex);
        }
    }

    public static UnitData[] loadPsms(Path file) {
        try {
            DataInputStream dataInput = new DataInputStream(new BufferedInputStream(Files.newInputStream(file), 16777216));
            int num_psms = dataInput.readInt();
            UnitData[] psms = new UnitData[num_psms];
            for (int i = 0; i < num_psms; ++i) {
                if(i != dataInput.readInt())
                    throw new RuntimeException(file + " was corrupted.");
                byte[] data = new byte[dataInput.readInt()];
                dataInput.readFully(data);
                psms[i] = new UnitData(data);
            }
            dataInput.close();
            return psms;
        } catch(Throwable ex) {
            throw sneakyThrow(ex);
        }
    }

    public static Set<Long>[] loadIonPsmMap() {
        try {
            if (ionPsmMapCache == null || ionPsmMapCache.get() == null) {
                DataInputStream dataInput = new DataInputStream(new BufferedInputStream(Files.newInputStream(indexDir.resolve("ion_psm_map.bin")), 16777216));
                int num_ions = dataInput.readInt();
                HashSet[] psm = new HashSet[num_ions];
                for (int i = 0; i < num_ions; ++i) {
                    if (i != dataInput.readInt()) {
                        throw new RuntimeException("ion_psm_map.bin was corrupted.");
                    }
                    int size = dataInput.readInt();
                    if (size > 0) {
                        psm[i] = new HashSet(size);
                        for (int j = 0; j < size; ++j) {
                            psm[i].add(dataInput.readLong());
                        }
                    }
                }
                dataInput.close();
                ionPsmMapCache = new SoftReference(psm);
                return psm;
            }
            return ionPsmMapCache.get();
        } catch(Throwable ex) {
            throw sneakyThrow(ex);
        }
    }

    public static Set<Integer>[] getUniquePeptideSetsByProtein() {
        if (uniquePeptideSetsCache == null || uniquePeptideSetsCache.get() == null) {
            int j;
            ObjectIndex<Identifier> proteins = getProteins();
            Peptide[] sequences = getSequences();
            HashSet[] seqs = new HashSet[proteins.size()];
            for (int i = 0; i < sequences.length; ++i) {
                Peptide sequence = sequences[i];
                j = sequences[i].razorProteinIndex;
                if (!sequence.isUnique) continue;
                SpectraIndex.addIndexToSet(seqs, j, i);
            }
            uniquePeptideSetsCache = new SoftReference(seqs);
            return seqs;
        }
        return uniquePeptideSetsCache.get();
    }

    public static Set<Integer>[] getPeptideSetsByProtein() {
        if (peptideSetsCache == null || peptideSetsCache.get() == null) {
            int j;
            ObjectIndex<Identifier> proteins = getProteins();
            Peptide[] sequences = getSequences();
            HashSet[] seqs = new HashSet[proteins.size()];
            for (int i = 0; i < sequences.length; ++i) {
                j = sequences[i].razorProteinIndex;
                SpectraIndex.addIndexToSet(seqs, j, i);
            }
            peptideSetsCache = new SoftReference(seqs);
            return seqs;
        }
        return peptideSetsCache.get();
    }

    public static Set<Integer>[] getPeptideSetsByProteinAll() {
        if (allPeptideSetsCache == null || allPeptideSetsCache.get() == null) {
            int j;
            ObjectIndex<Identifier> proteins = getProteins();
            Peptide[] sequences = getSequences();
            HashSet[] seqs = new HashSet[proteins.size()];
            for (int i = 0; i < sequences.length; ++i) {
                Peptide sequence = sequences[i];

                j = sequences[i].razorProteinIndex;
                SpectraIndex.addIndexToSet(seqs, j, i);

                for (int mi : sequence.mappedProteins) {
                    if(mi != -1) SpectraIndex.addIndexToSet(seqs, mi, i);
                }
            }
            allPeptideSetsCache = new SoftReference(seqs);
            return seqs;
        }
        return allPeptideSetsCache.get();
    }

    public static Set<Integer>[] getIonSetsBySequence() {
        if (ionSetsBySequenceCache == null || ionSetsBySequenceCache.get() == null) {
            Peptide[] sequences = getSequences();
            IonRecord[] ions = loadIons();
            HashSet[] seqs = new HashSet[sequences.length];
            for (int i = 0; i < ions.length; ++i) {
                SpectraIndex.addIndexToSet(seqs, ions[i].sequenceIndex, i);
            }
            ionSetsBySequenceCache = new SoftReference(seqs);
            return seqs;
        }
        return ionSetsBySequenceCache.get();
    }

    public static Set<Integer>[] getIonSetsByPeptide() {
        if (ionSetsByPeptideCache == null || ionSetsByPeptideCache.get() == null) {
            ItemGroup[] peptides = getPeptides();
            IonRecord[] ions = loadIons();
            HashSet[] seqs = new HashSet[peptides.length];
            for (int i = 0; i < ions.length; ++i) {
                SpectraIndex.addIndexToSet(seqs, ions[i].peptideIndex, i);
            }
            ionSetsByPeptideCache = new SoftReference(seqs);
            return seqs;
        }
        return ionSetsByPeptideCache.get();
    }

    private static void indexProteins(final Map<String, String> map, ExecutorService executor) {
        try {
            proteins = new ObjectIndex<Identifier>();
            final String[] paths = map.values().toArray(new String[0]);
            int numTasks = Math.min(Math.min(16, WelviVan.threadCount * 8), paths.length);

            List<Future> tasks = new ArrayList<Future>(numTasks);

            for (int taskIndex = 0; taskIndex < numTasks; ++taskIndex) {
                final int num = taskIndex;
                tasks.add(executor.submit(() -> {
                    int begin = (int)((long)num * paths.length / numTasks);
                    int end = (int)((long)(num + 1) * paths.length / numTasks);
                    for (int i = begin; i < end; ++i) {
                        String experimentPath = paths[i];
                        String path = experimentPath + File.separator + "psm.tsv";

                        TsvParserSettings settings = new TsvParserSettings();
                        settings.setMaxCharsPerColumn(-1);
                        settings.setLineSeparatorDetectionEnabled(true);
                        settings.setHeaderExtractionEnabled(true);
                        settings.getFormat().setComment('\u0000');
                        settings.setMaxColumns(Utils.countColumns(path, "\t"));

                        TsvParser parser = new TsvParser(settings);
                        List<Record> allRecords = parser.parseAllRecords(new File(path));
                        parser.getRecordMetadata().setDefaultValueOfColumns("", "Assigned Modifications", "Observed Modifications", "Protein", "Protein ID", "Entry Name", "Gene", "Protein Description", "Mapped Genes", "Mapped Proteins");
                        parser.getRecordMetadata().setDefaultValueOfColumns("0", "Intensity", "Observed Mass", "Calibrated Observed Mass", "Observed M/Z", "Calibrated Observed M/Z");

                        for (Record record : allRecords) {
                            String proteinName = record.getString("Protein").trim();
                            proteins.indexOrAdd(new Identifier(proteinName, record.getString("Protein ID").trim(), record.getString("Entry Name").trim(), record.getString("Gene").trim(), record.getString("Protein Description").trim()));
                        }

                        parser.stopParsing();
                    }
                }));
            }

            for (Future task : tasks)
                task.get();
            tasks.clear();

            for (int taskIndex = 0; taskIndex < numTasks; ++taskIndex) {
                final int num = taskIndex;
                tasks.add(executor.submit(() -> {
                    int begin = (int)((long)num * paths.length / numTasks);
                    int end = (int)((long)(num + 1) * paths.length / numTasks);
                    for (int i = begin; i < end; ++i) {
                        String experimentPath = paths[i];
                        String path = experimentPath + File.separator + "psm.tsv";

                        TsvParserSettings settings = new TsvParserSettings();
                        settings.setMaxCharsPerColumn(-1);
                        settings.setLineSeparatorDetectionEnabled(true);
                        settings.setHeaderExtractionEnabled(true);
                        settings.getFormat().setComment('\u0000');
                        settings.setMaxColumns(Utils.countColumns(path, "\t"));

                        TsvParser parser = new TsvParser(settings);
                        List<Record> allRecords = parser.parseAllRecords(new File(path));
                        parser.getRecordMetadata().setDefaultValueOfColumns("", "Assigned Modifications", "Observed Modifications", "Protein", "Protein ID", "Entry Name", "Gene", "Protein Description", "Mapped Genes", "Mapped Proteins");
                        parser.getRecordMetadata().setDefaultValueOfColumns("0", "Intensity", "Observed Mass", "Calibrated Observed Mass", "Observed M/Z", "Calibrated Observed M/Z");

                        for (Record record : allRecords) {
                            for(String s : record.getString("Mapped Proteins").split(",")) {
                                proteins.indexOrAdd(new Identifier(s.trim()));
                            }
                            for(String gname : record.getString("Mapped Genes").split(",")){
                                genes.add(gname.trim());
                            }
                        }
                        parser.stopParsing();

                    }
                }));
            }

            for (Future task : tasks)
                task.get();
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    private static void indexSequences(final Map<String, String> map, ExecutorService executor) {
        try {
            ObjectIndex<Identifier> proteins = getProteins();
            final String[] paths = map.values().toArray(new String[0]);
            int numTasks = Math.min(Math.min(16, WelviVan.threadCount * 8), paths.length);
            List<Future<Map<String, Peptide>>> tasks = new ArrayList<Future<Map<String, Peptide>>>(numTasks);

            for (int taskIndex = 0; taskIndex < numTasks; ++taskIndex) {
                final int num = taskIndex;
                tasks.add(executor.submit(() -> {
                    Map<String, Peptide> m = new HashMap<String, Peptide>();
                    int begin = (int)((long)num * paths.length / numTasks);
                    int end = (int)((long)(num + 1) * paths.length / numTasks);
                    for (int i = begin; i < end; ++i) {
                        String experimentPath = paths[i];
                        String path = experimentPath + File.separator + "psm.tsv";

                        TsvParserSettings settings = new TsvParserSettings();
                        settings.setMaxCharsPerColumn(-1);
                        settings.setLineSeparatorDetectionEnabled(true);
                        settings.setHeaderExtractionEnabled(true);
                        settings.getFormat().setComment('\u0000');
                        settings.setMaxColumns(Utils.countColumns(path, "\t"));

                        TsvParser parser = new TsvParser(settings);
                        List<Record> allRecords = parser.parseAllRecords(new File(path));
                        parser.getRecordMetadata().setDefaultValueOfColumns("", "Assigned Modifications", "Observed Modifications", "Protein", "Protein ID", "Entry Name", "Gene", "Protein Description", "Mapped Genes", "Mapped Proteins", "Prev AA", "Next AA");
                        parser.getRecordMetadata().setDefaultValueOfColumns("0", "Intensity", "Observed Mass", "Calibrated Observed Mass", "Observed M/Z", "Calibrated Observed M/Z");

                        for (Record record : allRecords) {
                            String sequence = record.getString("Peptide").trim();
                            boolean isUnique = record.getBoolean("Is Unique");
                            if (!isUnique && record.getString("Mapped Proteins").trim().isEmpty()) {
                                isUnique = true;
                            }
                            char p = record.getChar("Prev AA");
                            char n = record.getChar("Next AA");
                            int start = record.getInt("Protein Start");
                            int proteinEnd = record.getInt("Protein End");
                            String razorProtein = record.getString("Protein").trim();

                            int[] gnames = genes.toIndices(Arrays.stream(
                                    record.getString("Mapped Genes").trim().split(",")).map(String::trim).toArray(value -> new String[value]));
                            int[] pronames = proteins.indicesOf(
                                    Arrays.stream(record.getString("Mapped Proteins").trim().split(",")).map(String::trim).map(Identifier::new).toArray(l -> new Identifier[l]));

                            int razorIndex = proteins.indexOf(new Identifier(razorProtein));
                            if(razorIndex < 0) continue;
                            Peptide protein = m.get(sequence);
                            if (protein != null) {
                                if (razorIndex != protein.razorProteinIndex) {
                                    Utils.log("Peptide " + sequence + " has inconsistent protein in psm.tsv files: " + proteins.valueAt(razorIndex).name + " vs " + proteins.valueAt(protein.razorProteinIndex).name + ". Will use " + proteins.valueAt(protein.razorProteinIndex).name + " as the razor protein.", "WARNING");
                                }
                                if (isUnique != protein.isUnique) {
                                    Utils.log("Peptide " + sequence + " has inconsistent Is Unique in psm.tsv files: true vs false", "WARNING");
                                }
                                if (p != protein.prefixResidue) {
                                    Utils.log("Peptide " + sequence + " has inconsistent prev AA in psm.tsv files: " + p + " vs " + protein.prefixResidue, "WARNING");
                                }
                                if (n != protein.suffixResidue) {
                                    Utils.log("Peptide " + sequence + " has inconsistent next AA in psm.tsv files: " + n + " vs " + protein.suffixResidue, "WARNING");
                                }
                                if (start != protein.startPos) {
                                    Utils.log("Peptide " + sequence + " has inconsistent protein start in psm.tsv files: " + start + " vs " + protein.startPos, "WARNING");
                                }
                                if (proteinEnd != protein.endPos) {
                                    Utils.log("Peptide " + sequence + " has inconsistent protein end in psm.tsv files: " + proteinEnd + " vs " + protein.endPos, "WARNING");
                                }
                                if (!Arrays.equals(gnames, protein.mappedGenes)) {
                                    Utils.log("Peptide " + sequence + " has inconsistent mapped genes in psm.tsv files: " + genes.join(gnames, ", ") + " vs " + genes.join(protein.mappedGenes, ", "), "WARNING");
                                }
                                if (!Arrays.equals(pronames, protein.mappedProteins)) {
                                    List<String> arg0 = Arrays.stream(pronames).mapToObj(x -> proteins.valueAt(x)).map(Identifier::toString).collect(Collectors.toList());
                                    List<String> arg1 = Arrays.stream(protein.mappedProteins).mapToObj(x -> proteins.valueAt(x)).map(Identifier::toString).collect(Collectors.toList());
                                    Utils.log("Peptide " + sequence + " has inconsistent mapped proteins in psm.tsv files: "
                                            + String.join(",", arg0) + " vs " + String.join(",", arg1), "WARNING");
                                }
                                continue;
                            }
                            m.put(sequence, new Peptide(razorIndex, sequence, isUnique, p, n, start, proteinEnd, gnames, pronames, map.size()));
                        }
                        parser.stopParsing();
                    }
                    return m;
                }));
            }

            Map<String, Peptide> s = new HashMap<String, Peptide>();
            for (Future<Map<String, Peptide>> task : tasks) {
                s.putAll(task.get());
            }
            sequences = s.values().toArray(new Peptide[0]);
            Arrays.parallelSort(sequences);
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    private static void indexPeptides(final Map<String, String> map, ExecutorService executor) {
        try {
            final Peptide[] sequences = getSequences();
            Map<String, ItemGroup> peptideMap = new HashMap<String, ItemGroup>();
            final String[] paths = map.values().toArray(new String[0]);

            int numTasks = Math.min(Math.min(16, WelviVan.threadCount * 8), paths.length);
            List<Future> tasks = new ArrayList<Future>(numTasks);
            for (int taskIndex = 0; taskIndex < numTasks; ++taskIndex) {
                final int num = taskIndex;
                tasks.add(executor.submit(() -> {
                    int begin = (int)((long)num * paths.length / numTasks);
                    int end = (int)((long)(num + 1) * paths.length / numTasks);
                    for (int i = begin; i < end; ++i) {
                        String experimentPath = paths[i];
                        String path = experimentPath + File.separator + "psm.tsv";

                        TsvParserSettings settings = new TsvParserSettings();
                        settings.setMaxCharsPerColumn(-1);
                        settings.setLineSeparatorDetectionEnabled(true);
                        settings.setHeaderExtractionEnabled(true);
                        settings.getFormat().setComment('\u0000');
                        settings.setMaxColumns(Utils.countColumns(path, "\t"));

                        TsvParser parser = new TsvParser(settings);
                        List<Record> allRecords = parser.parseAllRecords(new File(path));
                        parser.getRecordMetadata().setDefaultValueOfColumns("", "Assigned Modifications", "Observed Modifications", "Protein", "Protein ID", "Entry Name", "Gene", "Protein Description", "Mapped Genes", "Mapped Proteins");
                        parser.getRecordMetadata().setDefaultValueOfColumns("0", "Intensity", "Observed Mass", "Calibrated Observed Mass", "Observed M/Z", "Calibrated Observed M/Z");

                        for (Record record : allRecords) {
                            String s;
                            if (record.getString("Assigned Modifications") != null && !record.getString("Assigned Modifications").trim().isEmpty()) {
                                s = Localizations.localize(record.getString("Peptide").trim(), record.getString("Assigned Modifications").trim());
                            } else {
                                s = record.getString("Peptide").trim();
                            }
                            
                            synchronized (SpectraIndex.class) {
                                ItemGroup p = peptideMap.get(s);
                                if (p == null) {
                                    int sequenceIndex = SpectraIndex.findSequenceIndex(record.getString("Peptide").trim());
                                    ItemGroup peptide = new ItemGroup(sequenceIndex, sequences[sequenceIndex].razorProteinIndex, s, Utils.formatModDescriptions(record.getString("Assigned Modifications").trim()), map.size(), getPeptideFormula(s));
                                    peptide.addCharge(record.getByte("Charge"));
                                    peptideMap.put(s, peptide);
                                    continue;
                                }
                                p.addCharge(record.getByte("Charge"));
                            }

                        } // for (Record record : allRecords)
                        parser.stopParsing();

                    } // for (int i = begin; i < end; ++i)
                }));// executor.submit
            }// for (int taskIndex = 0; taskIndex < numTasks; ++taskIndex)
            
            for (Future task : tasks)
                task.get();

            if(WelviVan.requantify && (WelviVan.lightLabels != null || WelviVan.mediumLabels != null || WelviVan.heavyLabels != null)){
                final ItemGroup[] tempPeptides = peptideMap.values().toArray(new ItemGroup[0]);

                int numVariantTasks = Math.min(Math.min(16, WelviVan.threadCount * 8), tempPeptides.length);
                tasks = new ArrayList<Future>(numVariantTasks);
                for (int taskIndex = 0; taskIndex < numVariantTasks; ++taskIndex) {
                    final int num = taskIndex;
                    tasks.add(executor.submit(() -> {
                        int begin = (int)((long)num * tempPeptides.length / numVariantTasks);
                        int end = (int)((long)(num + 1) * tempPeptides.length / numVariantTasks);
                        for (int i = begin; i < end; ++i) {
                            ItemGroup peptide = tempPeptides[i];
                            char[] seq = ("n" + sequences[peptide.index].sequence + "c").toCharArray();

                            float[] massAtSiteForMonoIsotope = Utils.massVector(peptide.name, seq.length - 2);
                            Set<Integer> lightSites = new TreeSet<Integer>();
                            Set<Integer> mediumSites = new TreeSet<Integer>();
                            Set<Integer> heavySites = new TreeSet<Integer>();
                            LabelQuantifier.collectSites(seq, massAtSiteForMonoIsotope, lightSites, mediumSites, heavySites);

                            float[] mods = new float[massAtSiteForMonoIsotope.length];
                            if (!lightSites.isEmpty() && mediumSites.isEmpty() && heavySites.isEmpty()) {
                                if(WelviVan.mediumLabels != null)
                                    addPeptideVariants(massAtSiteForMonoIsotope, mods, seq, lightSites, WelviVan.mediumLabels,
                                            peptideMap, peptide, map, sequences);
                                if(WelviVan.heavyLabels != null)
                                    addPeptideVariants(massAtSiteForMonoIsotope, mods, seq, lightSites, WelviVan.heavyLabels,
                                            peptideMap, peptide, map, sequences);
                            } else if(lightSites.isEmpty() && !mediumSites.isEmpty() && heavySites.isEmpty()) {
                                if(WelviVan.lightLabels != null)
                                    addPeptideVariants(massAtSiteForMonoIsotope, mods, seq, mediumSites, WelviVan.lightLabels,
                                        peptideMap, peptide, map, sequences);
                                if(WelviVan.heavyLabels != null)
                                    addPeptideVariants(massAtSiteForMonoIsotope, mods, seq, mediumSites, WelviVan.heavyLabels,
                                        peptideMap, peptide, map, sequences);
                            } else if(lightSites.isEmpty() && mediumSites.isEmpty() && !heavySites.isEmpty()) {
                                if(WelviVan.lightLabels != null)
                                    addPeptideVariants(massAtSiteForMonoIsotope, mods, seq, heavySites, WelviVan.lightLabels,
                                            peptideMap, peptide, map, sequences);
                                if(WelviVan.mediumLabels != null)
                                    addPeptideVariants(massAtSiteForMonoIsotope, mods, seq, heavySites, WelviVan.mediumLabels,
                                            peptideMap, peptide, map, sequences);
                            }
                        }
                    }));
                }
                for (Future task : tasks)
                    task.get();
            }

            if (peptideMap.size() > 33554432) {
                Utils.log("The number of peptides (" + peptideMap.size() + ") exceeds the maximum (33554432).", "ERROR");
                System.exit(1);
            }
            peptides = peptideMap.values().toArray(new ItemGroup[0]);
            Arrays.parallelSort(peptides);
        } catch(Throwable ex) {
            throw sneakyThrow(ex);
        }
    }

    private static void addPeptideVariants(float[] massAtSiteForMonoIsotope, float[] mods,
                                          char[] seq, Set<Integer> sites, Map<Character, Float> labels,
                                          Map<String, ItemGroup> peptideMap, ItemGroup peptide,
                                          Map<String, String> experimentDirs, Peptide[] sequences) {
        System.arraycopy(massAtSiteForMonoIsotope, 0, mods, 0, massAtSiteForMonoIsotope.length);
        for (Integer site : sites) {
            int k = site;
            mods[k] = labels.get(seq[k]);
        }
        String s0 = Utils.formatModString(seq, mods);

        synchronized (SpectraIndex.class) {
            ItemGroup p0 = peptideMap.get(s0);
            if (p0 == null) {
                ItemGroup peptide0 = new ItemGroup(peptide.index, sequences[peptide.index].razorProteinIndex,
                        s0, Utils.describeMods(seq, mods), experimentDirs.size(), getPeptideFormula(s0));
                peptide0.addCharges(peptide.getCharges());
                peptideMap.put(s0, peptide0);
            } else {
                p0.addCharges(peptide.getCharges());
            }
        }
    }

    private static void indexIons(final Map<String, String> map, ExecutorService executor) {
        try {
            ItemGroup[] peptides = getPeptides();
            Peptide[] sequences = getSequences();
            final String[] paths = map.values().toArray(new String[0]);

            int numTasks = Math.min(Math.min(16, WelviVan.threadCount * 8), paths.length);
            List<Future<Map<String, IonRecord>>> tasks = new ArrayList<Future<Map<String, IonRecord>>>(numTasks);

            for (int taskIndex = 0; taskIndex < numTasks; ++taskIndex) {
                final int num = taskIndex;
                tasks.add(executor.submit(() -> {
                    Map<String, IonRecord> ion_map = new HashMap<String, IonRecord>();
                    int begin = (int)((long)num * paths.length / numTasks);
                    int end = (int)((long)(num + 1) * paths.length / numTasks);
                    for (int i = begin; i < end; ++i) {
                        String experimentPath = paths[i];
                        String path = experimentPath + File.separator + "psm.tsv";

                        TsvParserSettings settings = new TsvParserSettings();
                        settings.setMaxCharsPerColumn(-1);
                        settings.setLineSeparatorDetectionEnabled(true);
                        settings.setHeaderExtractionEnabled(true);
                        settings.getFormat().setComment('\u0000');
                        settings.setMaxColumns(Utils.countColumns(path, "\t"));

                        TsvParser parser = new TsvParser(settings);
                        List<Record> allRecords = parser.parseAllRecords(new File(path));
                        parser.getRecordMetadata().setDefaultValueOfColumns("", "Assigned Modifications", "Observed Modifications", "Protein", "Protein ID", "Entry Name", "Gene", "Protein Description", "Mapped Genes", "Mapped Proteins");
                        parser.getRecordMetadata().setDefaultValueOfColumns("0", "Intensity", "Observed Mass", "Calibrated Observed Mass", "Observed M/Z", "Calibrated Observed M/Z");

                        for (Record record : allRecords) {

                            if (record.getInt("Charge") > 7) {
                                Utils.log("Scan " + record.getString("Spectrum").trim() + " has the charge larger than 7. Ignore it.", "WARNING");
                                continue;
                            }
                            String s1;
                            if (record.getString("Assigned Modifications") != null && !record.getString("Assigned Modifications").trim().isEmpty()) {
                                s1 = Localizations.localize(record.getString("Peptide").trim(), record.getString("Assigned Modifications").trim());
                            } else {
                                s1 = record.getString("Peptide").trim();
                            }
                            short cv = 0;
                            if (WelviVan.hasCompensationVoltages) {
                                try {
                                    cv = (short) Math.round(record.getFloat("Compensation Voltage"));
                                } catch (Exception e) {
                                    Utils.log("Could not get the compensation voltage from scan " + record.getString("Spectrum").trim() + " in " + path, "ERROR");
                                    System.exit(1);
                                }
                            }

                            int peptideIndex = findPeptideIndex(s1);
                            for (Byte z : peptides[peptideIndex].getCharges()) {
                                String s2 = IonRecord.makeKey(s1, z, cv);
                                if (!ion_map.containsKey(s2)) {
                                    float mz = (record.getFloat("Calculated M/Z") - 1.00727647f) * record.getInt("Charge") / z + 1.00727647f;
                                    IonRecord ion = new IonRecord(peptideIndex, peptides[peptideIndex].index,
                                            peptides[peptideIndex].razorProteinIndex, s2, z, cv, mz, map.size());
                                    ion_map.put(s2, ion);
                                }
                            }

                        }// for (Record record : allRecords)
                        parser.stopParsing();

                    }// for (int i = begin; i < end; ++i)
                    return ion_map;
                }));//executor.submit()
            }// for (int taskIndex = 0; taskIndex < numTasks; ++taskIndex)

            Map<String, IonRecord> tempMap = new HashMap<String, IonRecord>();
            for (Future<Map<String, IonRecord>> t : tasks) {
                tempMap.putAll(t.get());
            }

            if(WelviVan.requantify && (WelviVan.lightLabels != null || WelviVan.mediumLabels != null || WelviVan.heavyLabels != null)) {
                final IonRecord[] tempIons = tempMap.values().toArray(new IonRecord[0]);

                int numVariantTasks = Math.min(Math.min(16, WelviVan.threadCount * 8), tempIons.length);
                tasks = new ArrayList<Future<Map<String, IonRecord>>>(numVariantTasks);
                for (int taskIndex = 0; taskIndex < numVariantTasks; ++taskIndex) {
                    final int num = taskIndex;
                    tasks.add(executor.submit(() -> {
                        Map<String, IonRecord> ion_map = new HashMap<String, IonRecord>();
                        int begin = (int)((long)num * tempIons.length / numVariantTasks);
                        int end = (int)((long)(num + 1) * tempIons.length / numVariantTasks);
                        for (int i = begin; i < end; ++i) {
                            IonRecord ion = tempIons[i];
                            char[] seq = ("n" + sequences[ion.sequenceIndex].sequence + "c").toCharArray();

                            float[] massAtSiteForMonoIsotope = Utils.massVector(ion.sequence, seq.length - 2);
                            Set<Integer> lightSites = new TreeSet<Integer>();
                            Set<Integer> mediumSites = new TreeSet<Integer>();
                            Set<Integer> heavySites = new TreeSet<Integer>();
                            LabelQuantifier.collectSites(seq, massAtSiteForMonoIsotope, lightSites, mediumSites, heavySites);

                            float[] mods = new float[massAtSiteForMonoIsotope.length];
                            if (!lightSites.isEmpty() && mediumSites.isEmpty() && heavySites.isEmpty()) {
                                if(WelviVan.mediumLabels != null)
                                    addIonVariants(massAtSiteForMonoIsotope, mods, seq, lightSites, WelviVan.mediumLabels,
                                            ion_map, ion, map);
                                if(WelviVan.heavyLabels != null)
                                    addIonVariants(massAtSiteForMonoIsotope, mods, seq, lightSites, WelviVan.heavyLabels,
                                            ion_map, ion, map);
                            } else if(lightSites.isEmpty() && !mediumSites.isEmpty() && heavySites.isEmpty()) {
                                if(WelviVan.lightLabels != null)
                                    addIonVariants(massAtSiteForMonoIsotope, mods, seq, mediumSites, WelviVan.lightLabels,
                                            ion_map, ion, map);
                                if(WelviVan.heavyLabels != null)
                                    addIonVariants(massAtSiteForMonoIsotope, mods, seq, mediumSites, WelviVan.heavyLabels,
                                            ion_map, ion, map);
                            } else if(lightSites.isEmpty() && mediumSites.isEmpty() && !heavySites.isEmpty()) {
                                if(WelviVan.lightLabels != null)
                                    addIonVariants(massAtSiteForMonoIsotope, mods, seq, heavySites, WelviVan.lightLabels,
                                            ion_map, ion, map);
                                if(WelviVan.mediumLabels != null)
                                    addIonVariants(massAtSiteForMonoIsotope, mods, seq, heavySites, WelviVan.mediumLabels,
                                            ion_map, ion, map);
                            }
                        }
                        return ion_map;
                    }));
                }

                for (Future<Map<String, IonRecord>> t : tasks) {
                    for (Map.Entry<String, IonRecord> entry : t.get().entrySet()) {
                        tempMap.putIfAbsent(entry.getKey(), entry.getValue());
                    }
                }

            }
            ions = tempMap.values().toArray(new IonRecord[0]);
            Arrays.parallelSort(ions);
            writeIons(ions);
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    private static void addIonVariants(float[] massAtSiteForMonoIsotope, float[] mods,
                                      char[] seq, Set<Integer> sites, Map<Character, Float> labels,
                                      Map<String, IonRecord> ion_map, IonRecord ion,
                                      Map<String, String> map) {
        System.arraycopy(massAtSiteForMonoIsotope, 0, mods, 0, massAtSiteForMonoIsotope.length);
        for (Integer site : sites) {
            int k = site;
            mods[k] = labels.get(seq[k]);
        }
        String s2 = Utils.formatModString(seq, mods);

        if (!ion_map.containsKey(IonRecord.makeKey(s2, ion.charge, ion.compensationVoltage))) {
            float mz = ion.mz;
            for (int j = 0; j < massAtSiteForMonoIsotope.length; ++j) {
                mz += (mods[j] - massAtSiteForMonoIsotope[j]) / ion.charge;
            }
            int peptideIndex = findPeptideIndex(s2);
            IonRecord ion_variant = new IonRecord(peptideIndex, ion.sequenceIndex,
                    ion.proteinIndex, IonRecord.makeKey(s2, ion.charge, ion.compensationVoltage), ion.charge,
                    ion.compensationVoltage, mz, map.size());
            ion_map.put(IonRecord.makeKey(s2, ion.charge, ion.compensationVoltage), ion_variant);
        }
    }

    private static void indexPsms(final Map<String, String> map, ExecutorService executor) {
        try {
            final IonRecord[] ions = loadIons();

            // Collect PSM for each IonRecord
            final String[] paths = map.values().toArray(new String[0]);
            int numTask1 = Math.min(Math.min(16, WelviVan.threadCount * 8), paths.length);
            List<Future<Set<Long>[]>> futures1 = new ArrayList(numTask1);

            for (int taskIndex = 0; taskIndex < numTask1; ++taskIndex) {
                final int num = taskIndex;
                futures1.add(executor.submit(() -> {
                    HashSet[] psm = new HashSet[ions.length];
                    int begin = (int)((long)num * paths.length / numTask1);
                    int end = (int)((long)(num + 1) * paths.length / numTask1);
                    for (int i = begin; i < end; ++i) {
                        String experimentPath = paths[i];
                        collectPsmIons(experimentPath, psm);
                    }
                    return psm;
                }));
            }

            Set<Long>[] psm = new Set[ions.length];
            for (Future<Set<Long>[]> task : futures1) {
                Set<Long>[] sets = task.get();
                for (int i = 0; i < sets.length; ++i) {
                    if (sets[i] == null) continue;
                    if (psm[i] == null) {
                        psm[i] = new HashSet(sets[i]);
                        continue;
                    }
                    psm[i].addAll(sets[i]);
                }
            }
            ionPsmMapCache = new SoftReference(psm);
            writeIonPsmMap(psm);
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    private static void collectPsmIons(String dir, Set<Long>[] ionPsmMap) {
        try {
            IonRecord[] ions = loadIons();
            Set<String> modTags = new HashSet<String>();
            List<String> psmProteinTags = new ArrayList<String>(1);

            String path = dir + File.separator + "psm.tsv";
            BufferedReader reader = new BufferedReader(new FileReader(path));
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (!line.startsWith("Spectrum\tSpectrum File")) continue;
                Matcher matcher = MODIFICATION_TAG_PATTERN.matcher(line);

                while (matcher.find()) {
                    modTags.add(matcher.group(0).trim());
                }

                if(WelviVan.performIsoQuant) {
                    String[] cols = line.split("\t");
                    for (int i = 0; i < cols.length; ++i) {
                        if (cols[i].trim()
                                .equalsIgnoreCase("Mapped Proteins")) {
                            for (int j = i + 1; j < cols.length; ++j) {
                                if (cols[j].trim()
                                        .equalsIgnoreCase("Quan Usage")) {
                                    continue;
                                }
                                psmProteinTags.add(cols[j].trim());
                            }
                            break;
                        }
                    }
                }
                break;
            }
            reader.close();

            Map<String, UnitData> map = new HashMap<String, UnitData>();
            TsvParserSettings settings = new TsvParserSettings();
            settings.setMaxCharsPerColumn(-1);
            settings.setLineSeparatorDetectionEnabled(true);
            settings.setHeaderExtractionEnabled(true);
            settings.getFormat().setComment('\u0000');
            settings.setMaxColumns(Utils.countColumns(path, "\t"));

            TsvParser parser = new TsvParser(settings);
            List<Record> allRecords = parser.parseAllRecords(new File(path));
            parser.getRecordMetadata().setDefaultValueOfColumns("", "Assigned Modifications", "Observed Modifications", "Protein", "Protein ID", "Entry Name", "Gene", "Protein Description", "Mapped Genes", "Mapped Proteins");
            parser.getRecordMetadata().setDefaultValueOfColumns("0", "Intensity", "Observed Mass", "Calibrated Observed Mass", "Observed M/Z", "Calibrated Observed M/Z");

            if(parser.getRecordMetadata().containsColumn("Purity"))
                parser.getRecordMetadata().setDefaultValueOfColumns("0", "Purity");
            if(parser.getRecordMetadata().containsColumn("Ion Mobility"))
                parser.getRecordMetadata().setDefaultValueOfColumns("0", "Ion Mobility");
            if(parser.getRecordMetadata().containsColumn("Parent Scan Number"))
                parser.getRecordMetadata().setDefaultValueOfColumns("0", "Parent Scan Number");
            if(parser.getRecordMetadata().containsColumn("Apex Retention Time")) {
                parser.getRecordMetadata().setDefaultValueOfColumns("0", "Apex Retention Time");
            }
            if(parser.getRecordMetadata().containsColumn("Apex Scan Number")) {
                parser.getRecordMetadata().setDefaultValueOfColumns("0", "Apex Scan Number");
            }
            if(parser.getRecordMetadata().containsColumn("Retention Time Start")) {
                parser.getRecordMetadata().setDefaultValueOfColumns("0", "Retention Time Start");
            }
            if(parser.getRecordMetadata().containsColumn("Retention Time End")) {
                parser.getRecordMetadata().setDefaultValueOfColumns("0", "Retention Time End");
            }
            if(parser.getRecordMetadata().containsColumn("Retention Time FWHM")) {
                parser.getRecordMetadata().setDefaultValueOfColumns("0", "Retention Time FWHM");
            }
            if(parser.getRecordMetadata().containsColumn("Traced Scans")) {
                parser.getRecordMetadata().setDefaultValueOfColumns("0", "Traced Scans");
            }
            if(parser.getRecordMetadata().containsColumn("Apex Ion Mobility")) {
                parser.getRecordMetadata().setDefaultValueOfColumns("0", "Apex Ion Mobility");
            }
            if(parser.getRecordMetadata().containsColumn("Ion Mobility Start")) {
                parser.getRecordMetadata().setDefaultValueOfColumns("0", "Ion Mobility Start");
            }
            if(parser.getRecordMetadata().containsColumn("Ion Mobility End")) {
                parser.getRecordMetadata().setDefaultValueOfColumns("0", "Ion Mobility End");
            }
            if(parser.getRecordMetadata().containsColumn("Ion Mobility FWHM")) {
                parser.getRecordMetadata().setDefaultValueOfColumns("0", "Ion Mobility FWHM");
            }

            for (Record r : allRecords) {

                if (r.getInt("Charge") > 7) {
                    Utils.log("Scan " + r.getString("Spectrum").trim() + " has the charge larger than 7. Ignore it.", "WARNING");
                    continue;
                }
                Utils.ScanKey scanKey = Utils.parseScanKey(r.getString("Spectrum").trim(), r.getString("Spectrum File").trim());
                if (scanKey.scanNumber > 8388608) {
                    Utils.log("Scan " + scanKey.scanNumber + " is larger than the maximum allowed value 8388608", "ERROR");
                    System.exit(1);
                }
                if (scanKey.rank > 128) {
                    Utils.log("Rank " + scanKey.rank + " is larger than the maximum allowed value 128", "ERROR");
                    System.exit(1);
                }

                String s;
                if (r.getString("Assigned Modifications") != null && !r.getString("Assigned Modifications").trim().isEmpty()) {
                    s = Localizations.localize(r.getString("Peptide").trim(), r.getString("Assigned Modifications").trim());
                } else {
                    s = r.getString("Peptide").trim();
                }
                int peptideIndex = SpectraIndex.findPeptideIndex(s);
                short cv;
                try {
                    cv = (short) Math.round(r.getFloat("Compensation Voltage"));
                } catch (Exception ignored) {
                    cv = 0;
                }

                int ionIndex = SpectraIndex.findIonIndex(peptideIndex, r.getInt("Charge"), cv);
                if (ionPsmMap != null) {
                    addPsmToSet(ionPsmMap, ionIndex, makeRunPsmKey(scanKey.runName, scanKey.scanNumber, scanKey.rank));
                }

                List<Protos.Record2> modifications = new ArrayList<Protos.Record2>();
                String value;
                if (modTags.isEmpty()) {
                    if (r.getString("Assigned Modifications") != null && !r.getString("Assigned Modifications").trim().isEmpty()) {
                        Map<String, String> ms = Utils.mapLocalizedSequences(r.getString("Peptide").trim(), r.getString("Assigned Modifications").trim());
                        for (Map.Entry<String, String> m : ms.entrySet())
                            modifications.add(Protos.Record2.newBuilder().setKey(m.getKey()).setValue(m.getValue()).build());
                    }
                } else {
                    for (String s1 : modTags) {
                        value = r.getString(s1);
                        if (value != null) {
                            String[] ss = s1.split(":");
                            modifications.add(Protos.Record2.newBuilder().setKey(String.format("%s:%.4f", ss[0], Utils.parseCorrectedMass(ss[1]))).setValue(r.getString(s1).trim()).build());
                        }
                    }
                }

                // The tag values are read but not stored.
                if (!psmProteinTags.isEmpty()) {
                    String[] tagColumns = psmProteinTags.toArray(new String[0]);
                    float[] tagValues = new float[tagColumns.length];
                    for (int i = 0; i < tagValues.length; ++i) {
                        if (r.getFloat(tagColumns[i]) != null) {
                            tagValues[i] = r.getFloat(tagColumns[i]);
                        }
                    }
                }

                UnitData psm = new UnitData(scanKey.runName, scanKey.scanNumber, scanKey.rank, r.getByte("Charge"),
                        cv, ionIndex, ions[ionIndex].peptideIndex, ions[ionIndex].sequenceIndex,
                        ions[ionIndex].proteinIndex,
                        r.getFloat("Expectation"), r.getFloat("Hyperscore"),
                        parser.getRecordMetadata().containsColumn("Probability") ? r.getFloat("Probability")
                                : r.getFloat("PeptideProphet Probability"),
                        0.0F, r.getFloat("Calculated M/Z"), r.getFloat("Calibrated Observed M/Z"),
                        r.getFloat("Observed M/Z"),
                        ((r.getFloat("Calibrated Observed M/Z") > 0)
                                ? (r.getFloat("Calculated M/Z") + r.getFloat("Observed M/Z") - r.getFloat("Calibrated Observed M/Z"))
                                : r.getFloat("Calculated M/Z")),
                        SpectraIndex.modifications.add(r.getString("Observed Modifications").trim()),
                        (int) Math.round(r.getDouble("Retention") * 1000),
                        parser.getRecordMetadata().containsColumn("Ion Mobility") ? r.getFloat("Ion Mobility") : 0,
                        0, 0.0F, 0, 0, 0, 0, 0, (short) 0, 0.0F, 0.0F, 0.0F, 0.0F,
                        modifications,
                        null, null);

                String key = psm.toString();
                map.put(key, psm);
            }
            parser.stopParsing();

            Path psm_path = Paths.get(dir).resolve("psm.bin");
            psm_path.toFile().deleteOnExit();
            UnitData[] psms = map.values().toArray(new UnitData[0]);
            Arrays.parallelSort(psms);
            writePsms(psms, psm_path);

        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    private static void indexExperiments(Map<String, String> experimentMap) {
        experiments = new Experiment[experimentMap.size()];
        isLibrary = new boolean[experiments.length];
        int cnt = 0;
        for (Map.Entry<String, String> entry : experimentMap.entrySet()) {
            isLibrary[cnt] = entry.getKey().toLowerCase().startsWith("lib");
            Experiment experiment = new Experiment(entry.getKey(), entry.getValue(), isLibrary[cnt]);
            experiments[cnt++] = experiment;
        }
        Arrays.parallelSort(experiments);
    }

    private static void indexRuns(ExecutorService executor, final TreeMap<String, String> mappings) {
        try {
            int numTasks = Math.min(Math.min(16, WelviVan.threadCount * 8), experiments.length);
            List<Future<Multimap<String, QuantSample>>> futures = new ArrayList<Future<Multimap<String, QuantSample>>>(numTasks);

            for (int taskIndex = 0; taskIndex < numTasks; ++taskIndex) {
                final int num = taskIndex;
                futures.add(executor.submit(() -> {
                    Multimap<String, QuantSample> multimap = TreeMultimap.create();
                    try {
                        int begin = (int)((long)num * experiments.length / numTasks);
                        int end = (int)((long)(num + 1) * experiments.length / numTasks);
                        for (int i = begin; i < end; ++i) {
                            String path = experiments[i].directory + File.separator + "psm.tsv";

                            TsvParserSettings settings = new TsvParserSettings();
                            settings.setMaxCharsPerColumn(-1);
                            settings.setLineSeparatorDetectionEnabled(true);
                            settings.setHeaderExtractionEnabled(true);
                            settings.getFormat().setComment('\u0000');
                            settings.setMaxColumns(Utils.countColumns(path, "\t"));

                            TsvParser parser = new TsvParser(settings);
                            List<Record> allRecords = parser.parseAllRecords(new File(path));
                            parser.getRecordMetadata().setDefaultValueOfColumns("", "Assigned Modifications", "Observed Modifications", "Protein",
                                    "Protein ID", "Entry Name", "Gene", "Protein Description", "Mapped Genes", "Mapped Proteins");
                            parser.getRecordMetadata().setDefaultValueOfColumns("0", "Intensity", "Observed Mass", "Calibrated Observed Mass",
                                    "Observed M/Z", "Calibrated Observed M/Z");

                            for (Record record : allRecords) {
                                Utils.ScanKey scanKey = Utils.parseScanKey(record.getString("Spectrum").trim(),
                                        record.getString("Spectrum File").trim());
                                QuantSample quantSample = new QuantSample(i, scanKey.runName, experiments[i].name,
                                        experiments[i].directory, experiments[i].library);
                                multimap.put(experiments[i].name, quantSample);
                            } // for (Record record : allRecords)

                            parser.stopParsing();
                        } // for (int i = begin; i < end; ++i)
                    } catch (Exception e) {
                        e.printStackTrace();
                        // A psm.tsv that fails to parse ends the indexing instead of leaving its runs out.
                        throw e;
                    }
                    return multimap;
                }));
            } // for (int taskIndex = 0; taskIndex < numTasks; ++taskIndex)
            for (Future<Multimap<String, QuantSample>> multimap : futures)
                runsByName.putAll(multimap.get());

            runs = runsByName.values().toArray(new QuantSample[0]);
            Arrays.parallelSort(runs);

            for (QuantSample run : runs) {
                if (mappings.containsKey(run.sampleName)) {
                    run.lcmsPath = mappings.get(run.sampleName);
                } else {
                    Utils.log("Please specify the directory containing the spectral file corresponding to " + run.sampleName, "ERROR");
                    System.exit(1);
                }
            }

            // check consistency of mass spectrometers
            for(QuantSample run : runs){
                if(WelviVan.noIonMobility &&
                        (run.lcmsPath.toLowerCase().endsWith(".d")
                                || run.lcmsPath.toLowerCase().endsWith(".d/")
                                || run.lcmsPath.toLowerCase().endsWith(".d\\"))){
                    Utils.log("ionmobility = 0 but the spectral file is from timsTOF (.d): "
                            + run.lcmsPath
                            + ". Change to ionmobility = 1", "WARNING");
                    WelviVan.noIonMobility = false;
                } else if(!WelviVan.noIonMobility && run.lcmsPath.toLowerCase().endsWith(".raw")){
                    Utils.log("ionmobility = 1 but the spectral file is from Thermo instrument (.raw): "
                            + run.lcmsPath
                            + ". Change to ionmobility = 0", "WARNING");
                    WelviVan.noIonMobility = true;
                }
                if(!Files.exists(Paths.get(run.lcmsPath))){
                    Utils.log("Cannot find " + run.lcmsPath + ".", "ERROR");
                    System.exit(1);
                }
            }

        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    private static void writeIons(IonRecord[] records) {
        try {
            DataOutputStream dataOutput = new DataOutputStream(new BufferedOutputStream(Files.newOutputStream(indexDir.resolve("ion.bin")), 16777216));
            dataOutput.writeInt(records.length);
            for (int i = 0; i < records.length; ++i) {
                byte[] data = records[i].toBytes();
                dataOutput.writeInt(i);
                dataOutput.writeInt(data.length);
                dataOutput.write(data);
            }
            dataOutput.close();
        } catch(Throwable ex) {
            throw sneakyThrow(ex);
        }
    }

    public static Map<String, Integer> getPeptideFormula(String peptide) {
        if(WelviVan.formulaMasses == null || WelviVan.formulaMasses.isEmpty()){
            return null;
        } else {
            Map formula = IsotopeDistribution.peptideToMonoFormula(Utils.stripNonUpperCase(peptide));
            Matcher matcher = MASS_SHIFT_PATTERN.matcher(peptide);

            while (matcher.find()){
                if(matcher.group(2) == null)
                    continue;
                addModificationMass(Float.parseFloat(matcher.group(3)), formula);
            }

            return formula;
        }
    }

    private static void addModificationMass(float mass, Map<String, Integer> formula) {
        if(Math.abs(mass) < 0.01){
            return;
        }

        Map<String, Integer> res = WelviVan.findFormula(mass, 0.01F);
        if(res == null){
            Utils.log("Could not get the formula for the modification mass " + mass, "ERROR");
            System.exit(1);
        } else {
            for(Map.Entry<String, Integer> entry : res.entrySet()){
                formula.put(entry.getKey(),
                        formula.getOrDefault(entry.getKey(), 0) + entry.getValue());
            }

        }
    }

    public static void writePsms(UnitData[] psms, Path path) {
        try {
            DataOutputStream dataOutput = new DataOutputStream(new BufferedOutputStream(Files.newOutputStream(path), 16777216));
            dataOutput.writeInt(psms.length);
            for (int i = 0; i < psms.length; ++i) {
                byte[] data = psms[i].toBytes();
                dataOutput.writeInt(i);
                dataOutput.writeInt(data.length);
                dataOutput.write(data);
            }
            dataOutput.close();
        } catch(Throwable ex) {
            throw sneakyThrow(ex);
        }
    }

    public static void writeIonPsmMap(Set<Long>[] map) {
        try {
            DataOutputStream dataOutput = new DataOutputStream(new BufferedOutputStream(Files.newOutputStream(indexDir.resolve("ion_psm_map.bin")), 16777216));
            dataOutput.writeInt(map.length);
            for (int i = 0; i < map.length; ++i) {
                dataOutput.writeInt(i);
                if (map[i] == null) {
                    dataOutput.writeInt(0);
                    continue;
                }
                dataOutput.writeInt(map[i].size());
                for (long p : map[i]) {
                    dataOutput.writeLong(p);
                }
            }
            dataOutput.close();
        } catch(Throwable ex) {
            throw sneakyThrow(ex);
        }
    }

    public static int findExperimentIndex(String experiment) {
        int first = 0;
        int last = experiments.length - 1;
        while (first <= last) {
            int mid = (first + last) / 2;
            int cmp = experiments[mid].name.compareTo(experiment);
            if (cmp > 0) {
                last = mid - 1;
                continue;
            }
            if (cmp < 0) {
                first = mid + 1;
                continue;
            }
            return mid;
        }
        throw new NullPointerException("Could not find experiment " + experiment + " from the experiment index.");
    }

    public static int findRunIndex(String runName) {
        int first = 0;
        int last = runs.length - 1;
        while (first <= last) {
            int mid = (first + last) / 2;
            int cmp = runs[mid].sampleName.compareTo(runName);
            if (cmp > 0) {
                last = mid - 1;
                continue;
            }
            if (cmp < 0) {
                first = mid + 1;
                continue;
            }
            return mid;
        }
        throw new NullPointerException("Could not find run " + runName + " from the run index.");
    }

    public static int findSequenceIndex(String sequence) {
        int first = 0;
        int last = sequences.length - 1;
        while (first <= last) {
            int mid = (first + last) / 2;
            int cmp = sequences[mid].sequence.compareTo(sequence);
            if (cmp > 0) {
                last = mid - 1;
                continue;
            }
            if (cmp < 0) {
                first = mid + 1;
                continue;
            }
            return mid;
        }
        throw new NullPointerException("Could not find sequence " + sequence + " from the sequence index.");
    }

    public static int findPeptideIndex(String peptide) {
        int first = 0;
        int last = peptides.length - 1;
        while (first <= last) {
            int mid = (first + last) / 2;
            int cmp = peptides[mid].name.compareTo(peptide);
            if (cmp > 0) {
                last = mid - 1;
                continue;
            }
            if (cmp < 0) {
                first = mid + 1;
                continue;
            }
            return mid;
        }
        throw new NullPointerException("Could not find peptide " + peptide + " from the peptide index.");
    }

    public static int findIonIndex(int peptideIndex, int charge, short cv) {
        int code = IonRecord.packKey(peptideIndex, charge, cv);
        int first = 0;
        int last = ions.length - 1;
        while (first <= last) {
            int mid = (first + last) / 2;
            int cmp = Integer.compare(ions[mid].key, code);
            if (cmp > 0) {
                last = mid - 1;
                continue;
            }
            if (cmp < 0) {
                first = mid + 1;
                continue;
            }
            return mid;
        }
        throw new NullPointerException("Could not find ion with peptide index " + peptideIndex + " charge " + charge + " compensation voltage " + cv + " from the ion index.");
    }

    private static void addIndexToSet(Set<Integer>[] map, int index, int value) {
        Set<Integer> s = map[index];
        if (s == null) {
            s = new HashSet<Integer>();
            s.add(value);
            map[index] = s;
        } else {
            s.add(value);
        }
    }

    private static void addPsmToSet(Set<Long>[] map, int index, long value) {
        Set<Long> s = map[index];
        if (s == null) {
            s = new HashSet<Long>();
            s.add(value);
            map[index] = s;
        } else {
            s.add(value);
        }
    }

    public static long makeRunPsmKey(String runName, int scanNumber, int rank) {
        int runIndex = findRunIndex(runName);
        if (runIndex >= 0) {
            return ((long)runIndex << 32) | ((long)scanNumber << 8) | rank;
        }
        throw new NullPointerException("Cannot find run " + runName + " from all run names.");
    }

    public static long makeRunKey(String runName, int scanNumber) {
        int runIndex = findRunIndex(runName);
        if (runIndex >= 0) {
            return ((long)runIndex << 32) | scanNumber;
        }
        throw new NullPointerException("Cannot find run " + runName + " from all run names.");
    }

    public static int packKey(int scanNumber, int rank) {
        return scanNumber << 8 | rank;
    }

    public static QuantSample getRunByKey(long code) {
        return runs[(int)(code >>> 32)];
    }

    public static int findCompensationVoltageIndex(short cv) {
        int i = Arrays.binarySearch(compensationVoltages, cv);
        if (i < 0) {
            throw new NullPointerException("Cannot find CV " + cv + " from all indexed CVs: " + Arrays.toString(compensationVoltages));
        }
        return i;
    }

    // Rethrows any throwable without declaring checked exceptions.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
