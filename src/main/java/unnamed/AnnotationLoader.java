/*
 * Reads a whitespace-separated annotation file that maps each isobaric channel label of the
 * current isotype to an annotation, and keeps one annotation per channel in the order of the
 * configured label list. An unknown label, a missing channel, a repeated label or a repeated
 * annotation logs an error and ends the process. An annotation equal to na (any case) gets a
 * random UUID suffix, so several na channels pass the duplicate check. stripUniqueSuffix and
 * stripUniqueSuffixes remove that suffix again, both for messages and for matching column names
 * elsewhere.
 */
package unnamed;

import welvivan.WelviVan;
import lombok.SneakyThrows;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.Arrays;
import java.util.UUID;
import java.util.regex.Pattern;

public class AnnotationLoader {

    private static final Pattern whitespacePattern = Pattern.compile("\\s+");
    /**
     * Matches the marker appended to na annotations plus everything after it up to the end of the
     * string, so a single replace removes the whole UUID suffix.
     */
    private static final Pattern uniqueSuffixPattern = Pattern.compile("_ry8f6c_.+$");

    /**
     * Holds one entry per channel, indexed like the isotype's label array; once the constructor
     * returns, no entry is null and all entries are distinct.
     */
    public final String[] annotations;

    @SneakyThrows
    public AnnotationLoader(String file) {
        // The label list fixes both the length and the order of annotations, so a file line for
        // channel i fills position i whatever line it appears on.
        String[] labels = WelviVan.isobaricChannels.get(WelviVan.isoType);
        annotations = new String[labels.length];

        BufferedReader reader = new BufferedReader(new FileReader(file));
        String line;
        while ((line = reader.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty()) {
                continue;
            }

            // Each non-empty line needs at least two tokens; a label alone counts as not found.
            String[] parts = whitespacePattern.split(line);
            boolean found = false;
            for (int i = 0; i < labels.length; i++) {
                // Labels are compared case-insensitively, and only the first two tokens are read,
                // so any extra tokens after the annotation are ignored.
                if (parts.length > 1 && parts[0].equalsIgnoreCase(labels[i])) {
                    // A second line for the same label is fatal; it never overwrites the first.
                    if (annotations[i] == null) {
                        if (parts[1].equalsIgnoreCase("na")) { // Add a unique suffix to all "na" because they may appear multiple times
                            annotations[i] = parts[1] + "_ry8f6c_" + UUID.randomUUID();
                        } else {
                            annotations[i] = parts[1];
                        }
                        found = true;
                        break;
                    } else {
                        // The earlier annotation is shown without its UUID suffix.
                        Utils.log("Duplicate annotation for " + labels[i] + ": " + parts[1] + " and " + stripUniqueSuffix(annotations[i]) + " in " + file, "ERROR");
                        System.exit(1);
                    }
                }
            }

            // Any label not among the isotype's channels, or without an annotation, is fatal.
            if (!found) {
                Utils.log("Label " + parts[0] + " does not have annotation in " + file, "ERROR");
                System.exit(1);
            }
        }
        reader.close();

        // Every channel of the isotype needs an annotation.
        for (int i = 0; i < labels.length; i++) {
            if (annotations[i] == null) {
                Utils.log("Label " + labels[i] + " does not have annotation in " + file, "ERROR");
                System.exit(1);
            }
        }
        // The check compares raw strings, so two na channels never collide because their UUIDs
        // differ; two channels both given sample1 leave the distinct count below the length and
        // stop the run.
        if (Arrays.stream(annotations).distinct().count() < annotations.length) {
            Utils.log("There are duplicated annotations in " + file + ": " + String.join("\t", stripUniqueSuffixes(annotations)), "ERROR");
            System.exit(1);
        }
    }

    public static String stripUniqueSuffix(String annotation) {
        // An annotation ending in the marker and a UUID comes back as plain na, and a string
        // without the marker is returned unchanged.
        return uniqueSuffixPattern.matcher(annotation).replaceAll("");
    }

    public static String[] stripUniqueSuffixes(String[] annotations) {
        // Fills a new array and leaves the argument as it was.
        String[] stripped = new String[annotations.length];
        for (int i = 0; i < annotations.length; i++) {
            stripped[i] = stripUniqueSuffix(annotations[i]);
        }
        return stripped;
    }
}
