/*
 * Gathers the modification masses seen in a set of tab-separated result files and settles the
 * final mass list. The constructor splits the files among tasks on the given executor. Each task
 * parses its tables and collects masses from the Assigned Modifications column into its own set,
 * and the sets are merged once all futures finish. Without a supplied list, the merged masses are
 * sorted and passed to mergeCloseMasses. With a list, the list is kept as it is and unmatched
 * observed masses are reported. ModMass makes sets treat masses within 0.001 of each other as one.
 */
package unnamed;

import com.google.common.base.Joiner;
import com.univocity.parsers.common.record.Record;
import com.univocity.parsers.tsv.TsvParser;
import com.univocity.parsers.tsv.TsvParserSettings;

import welvivan.WelviVan;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.stream.Collectors;

import static unnamed.ModPatterns.cTermPattern;
import static unnamed.ModPatterns.nTermPattern;
import static unnamed.ModPatterns.residuePattern;
import static unnamed.Utils.countColumns;
import static unnamed.Utils.log;
import static unnamed.Utils.mergeCloseMasses;

public class ModMassReader {
    /**
     * Set once in the constructor, either from the observed masses or from the supplied list.
     */
    public final double[] modMasses;

    public ModMassReader(ExecutorService executorService, String modMassListFilePath, double[] modMassList, String[] fileFullPathList) {
        Set<ModMass> observedMasses = new TreeSet<>();
        // There are never more tasks than files; with an empty file list no task runs and the set
        // stays empty.
        int numParser = Math.min(WelviVan.threadCount, fileFullPathList.length);
        List<Future> futures = new ArrayList<>(numParser);
        for (int i = 0; i < numParser; i += 1) {
            final int index = i;
            futures.add(executorService.submit(() -> {
                Set<ModMass> taskMasses = new TreeSet<>();

                try {
                    // Contiguous slices are computed in long to avoid overflow. For example, 10
                    // files over 4 tasks give 0-2, 2-5, 5-7 and 7-10, so every file is parsed
                    // exactly once.
                    int start = (int) ((long) index * fileFullPathList.length / numParser);
                    int end = (int) ((long) (index + 1) * fileFullPathList.length / numParser);
                    for (int j = start; j < end; j += 1) {
                        TsvParserSettings settings = new TsvParserSettings();
                        settings.setMaxCharsPerColumn(-1);
                        settings.setLineSeparatorDetectionEnabled(true);
                        settings.setHeaderExtractionEnabled(true);
                        // Setting the comment character to '\0' stops lines that begin with '#'
                        // from being skipped as comments.
                        settings.getFormat().setComment('\0');
                        settings.setMaxColumns(countColumns(fileFullPathList[j], "\t"));

                        TsvParser parser = new TsvParser(settings);

                        List<Record> records = parser.parseAllRecords(new File(fileFullPathList[j]));
                        // Gives the column an empty-string default, so rows without a value fall
                        // through the isEmpty check.
                        parser.getRecordMetadata().setDefaultValueOfColumns("", "Assigned Modifications");
                        for (Record record : records) {
                            String assignedModification = record.getString("Assigned Modifications").trim();
                            if (!assignedModification.isEmpty()) {
                                // Each terminal pattern is applied once, taking group 1 of its
                                // first match. The residue pattern is applied to every match,
                                // taking group 3.
                                Matcher m = nTermPattern.matcher(assignedModification);
                                if (m.find()) {
                                    taskMasses.add(new ModMass(Double.parseDouble(m.group(1))));
                                }
                                m = cTermPattern.matcher(assignedModification);
                                if (m.find()) {
                                    taskMasses.add(new ModMass(Double.parseDouble(m.group(1))));
                                }
                                m = residuePattern.matcher(assignedModification);
                                while (m.find()) {
                                    taskMasses.add(new ModMass(Double.parseDouble(m.group(3))));
                                }
                            }
                        }
                        parser.stopParsing();
                    }
                } catch (Exception e) {
                    log(e.getMessage(), "ERROR");
                    System.exit(1);
                }
                return taskMasses;
            }));
        }

        try {
            for (Future future : futures) {
                // Each task returns its own set, so no set is shared between threads. Merging
                // happens here, after get has waited on every task.
                observedMasses.addAll((Collection<? extends ModMass>) future.get());
            }
        } catch (Exception e) {
            log(e.getMessage(), "ERROR");
            System.exit(1);
        }

        if (modMassList == null) {
            // The masses pass through a plain Double set into a TreeSet, so mergeCloseMasses
            // receives distinct values in ascending order.
            modMasses = mergeCloseMasses(new TreeSet<Double>(observedMasses.stream().mapToDouble(modMass -> modMass.mass).
                    boxed().collect(Collectors.toSet())));
        } else {
            // Removal uses ModMass comparison, so a listed mass removes any observed mass within
            // 0.001 of it. Whatever remains is only warned about and is not added to modMasses.
            for (double modMass : modMassList) {
                observedMasses.remove(new ModMass(modMass));
            }
            if (!observedMasses.isEmpty()) {
                log("There are modification masses not in the mod masses list " + modMassListFilePath +
                        ": " + Joiner.on(", ").join(observedMasses.stream().map(modMass -> modMass.mass).collect(Collectors.toList()))
                        , "WARNING");
            }
            modMasses = modMassList;
        }
    }

    /**
     * Wraps a mass so that TreeSet ordering and equals treat values within 0.001 as equal. For
     * example, 15.9949 and 15.9951 collapse into whichever one was added first.
     */
    public static class ModMass implements Comparable {
        final double mass;
        public ModMass(double mass) {
            this.mass = mass;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof ModMass) {
                return Math.abs(mass - ((ModMass) obj).mass) < 0.001;
            }
            return false;
        }

        /**
         * Returns 0 unless the masses differ by more than 0.001, and TreeSet uses this result to
         * decide duplicates.
         */
        public int compareMass(ModMass modMass2) {
            if (mass - modMass2.mass > 0.001) {
                return 1;
            }
            if (modMass2.mass - mass > 0.001) {
                return -1;
            }
            return 0;
        }

        @Override
        public int compareTo(Object o) {
            return this.compareMass((ModMass) o);
        }
    }
}
