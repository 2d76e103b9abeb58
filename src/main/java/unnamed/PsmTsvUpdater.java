/*
 * Rewrites psm.tsv in the given directory with isobaric quantification results, adding or renaming
 * Purity, Intensity, Resolution and SNR columns named after the channel annotations. It fills
 * these columns on each PSM row from a table keyed by run name and scan number. The header line,
 * which starts with Spectrum and a tab, must come first: handling it caches the column positions
 * that every data row relies on, and a data row before it is fatal. Output goes to psm2.tsv, which
 * then replaces psm.tsv, and psm.bin is deleted. Resolution and SNR columns follow the static
 * flags in Quantifier, so those must be set before construction.
 */
package unnamed;

import com.google.common.collect.Table;
import lombok.SneakyThrows;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PsmTsvUpdater {

    /**
     * Matches headers made of residue letters, a colon, a signed decimal mass and any tail; for
     * example M:15.9949 Intensity gives groups M, 15.9949 and a tail holding a space and
     * Intensity, and group 3 can be empty but never absent.
     */
    static final Pattern labelValuePattern = Pattern.compile("([ncA-Z]+):([0-9.-]+)(.*)");

    @SneakyThrows
    public PsmTsvUpdater(String psmPath, Table<String, Integer, IsobaricValue> results, String[] annotations) {
        String[] header = null;
        int scanNumColIdx = -1;
        int fileNameColIdx = -1;
        int purityColIdx = -1;
        boolean hasIntensity = false;
        boolean hasResolution = false;
        boolean hasSnr = false;
        // columnIndices[j] is the output column for annotation j; the resolution and SNR arrays
        // exist only when their flag is on, and every use below checks that flag first.
        int[] columnIndices = new int[annotations.length];
        int[] resolutionColumnIndices = Quantifier.resolutionEnabled ? new int[annotations.length] : null;
        int[] snrColumnIndices = Quantifier.snrEnabled ? new int[annotations.length] : null;

        // Both reader and writer use 16 MiB buffers (0x1000000 chars).
        BufferedReader reader = new BufferedReader(new FileReader(psmPath + "/psm.tsv"), 0x1000000);
        BufferedWriter writer = new BufferedWriter(new FileWriter(psmPath + "/psm2.tsv"), 0x1000000);
        String line;
        while ((line = reader.readLine()) != null) {
            line = line.trim();
            // Blank input lines are kept as blank lines in the output.
            if (line.isEmpty()) {
                writer.write("\n");
                continue;
            }
            // The header is recognised by its first column name, case-sensitively.
            if (line.startsWith("Spectrum\t")) {
                header = line.split("\t");
                // Identify key columns
                for (int i = 0; i < header.length; i++) {
                    // Column names are trimmed and matched case-insensitively here, unlike the
                    // annotation columns below.
                    String headerCol = header[i].trim().toLowerCase();
                    if (headerCol.contentEquals("spectrum")) {
                        scanNumColIdx = i;
                    } else if (headerCol.contentEquals("spectrum file")) {
                        fileNameColIdx = i;
                    } else if (headerCol.contentEquals("purity")) {
                        purityColIdx = i;
                    }
                }
                // The scan key for each row needs both of these columns.
                if (scanNumColIdx < 0 || fileNameColIdx < 0) {
                    throw new NullPointerException("Cannot find Spectrum or Spectrum File column from " + psmPath + "/psm.tsv.");
                }
                // Find TMT and reporter columns
                boolean missing = false;
                for (String expected : annotations) {
                    boolean found = false;
                    for (int i = 0; i < header.length; i++) {
                        // A column counts as an intensity column if it equals the annotation, with
                        // or without its unique suffix, either bare or with the Intensity prefix.
                        // The first match is renamed to the prefixed form so the index pass below
                        // recognises it.
                        if (matchesColumn(header[i], expected) || matchesPrefixedColumn(header[i], expected, "Intensity ")) {
                            header[i] = "Intensity " + expected;
                            found = true;
                            break;
                        }
                    }
                    // Either every annotation already has a column or none does; a partial set is
                    // fatal, whichever annotations lack one.
                    missing |= !found;
                    // Example with annotations A and B: if A has a column and B does not, B sets
                    // missing after hasIntensity is true and the run stops. If A lacks one and B
                    // has one, missing is already set when B sets hasIntensity, with the same
                    // result.
                    if (found && !hasIntensity) {
                        hasIntensity = true;
                    }
                    if (missing && hasIntensity) {
                        Utils.log("There are some TMT columns in " + psmPath + "/psm.tsv but not matched to the annotation file.", "ERROR");
                        System.exit(1);
                    }
                }
                if (Quantifier.resolutionEnabled) {
                    // Resolution and SNR columns follow the same all-or-none rule but accept only
                    // names carrying their prefix.
                    missing = false;
                    for (String expected : annotations) {
                        boolean found = false;
                        for (int i = 0; i < header.length; i++) {
                            if (matchesPrefixedColumn(header[i], expected, "Resolution ")) {
                                header[i] = "Resolution " + expected;
                                found = true;
                                break;
                            }
                        }
                        missing |= !found;
                        if (found && !hasResolution) {
                            hasResolution = true;
                        }
                        if (missing && hasResolution) {
                            Utils.log("There are some TMT columns in " + psmPath + "/psm.tsv but not matched to the annotation file.", "ERROR");
                            System.exit(1);
                        }
                    }
                }
                if (Quantifier.snrEnabled) {
                    missing = false;
                    for (String expected : annotations) {
                        boolean found = false;
                        for (int i = 0; i < header.length; i++) {
                            if (matchesPrefixedColumn(header[i], expected, "SNR ")) {
                                header[i] = "SNR " + expected;
                                found = true;
                                break;
                            }
                        }
                        missing |= !found;
                        if (found && !hasSnr) {
                            hasSnr = true;
                        }
                        if (missing && hasSnr) {
                            Utils.log("There are some TMT columns in " + psmPath + "/psm.tsv but not matched to the annotation file.", "ERROR");
                            System.exit(1);
                        }
                    }
                }
                // A missing Purity column is appended at the end, and purityColIdx points at it.
                if (purityColIdx < 0) {
                    // Append "Purity" to header
                    String[] newHeader = new String[header.length + 1];
                    System.arraycopy(header, 0, newHeader, 0, header.length);
                    newHeader[header.length] = "Purity";
                    purityColIdx = header.length;
                    header = newHeader;
                }
                // With no existing intensity columns, one column per annotation is appended in
                // annotation order, then resolution and SNR blocks the same way when enabled.
                if (!hasIntensity) {
                    // Append Intensity columns
                    String[] newHeader = new String[header.length + annotations.length];
                    System.arraycopy(header, 0, newHeader, 0, header.length);
                    for (int i = 0; i < annotations.length; i++) {
                        newHeader[header.length + i] = "Intensity " + annotations[i];
                    }
                    header = newHeader;
                }
                if (Quantifier.resolutionEnabled && !hasResolution) {
                    // Append Resolution columns
                    String[] newHeader = new String[header.length + annotations.length];
                    System.arraycopy(header, 0, newHeader, 0, header.length);
                    for (int i = 0; i < annotations.length; i++) {
                        newHeader[header.length + i] = "Resolution " + annotations[i];
                    }
                    header = newHeader;
                }
                if (Quantifier.snrEnabled && !hasSnr) {
                    // Append SNR columns
                    String[] newHeader = new String[header.length + annotations.length];
                    System.arraycopy(header, 0, newHeader, 0, header.length);
                    for (int i = 0; i < annotations.length; i++) {
                        newHeader[header.length + i] = "SNR " + annotations[i];
                    }
                    header = newHeader;
                }
                // Cache indices for lookup in data rows
                for (int i = 0; i < header.length; i++) {
                    // Each header column goes to at most one annotation, the first whose name it
                    // matches, and the intensity test is tried before resolution and SNR.
                    for (int j = 0; j < annotations.length; j++) {
                        if (matchesColumn(header[i], annotations[j]) || matchesPrefixedColumn(header[i], annotations[j], "Intensity ")) {
                            columnIndices[j] = i;
                            break;
                        } else if (Quantifier.resolutionEnabled && matchesPrefixedColumn(header[i], annotations[j], "Resolution ")) {
                            resolutionColumnIndices[j] = i;
                            break;
                        } else if (Quantifier.snrEnabled && matchesPrefixedColumn(header[i], annotations[j], "SNR ")) {
                            snrColumnIndices[j] = i;
                            break;
                        }
                    }
                }
                // Write updated header
                for (int i = 0; i < header.length; i++) {
                    // Indices were cached before this rewrite, so renaming headers here does not
                    // affect where row values are written.
                    Matcher matcher = labelValuePattern.matcher(header[i].trim());
                    if (matcher.matches()) {
                        // Round the mass in headers of the form <residues>:<mass> to four decimals
                        header[i] = String.format("%s:%.4f", matcher.group(1), Utils.parseCorrectedMass(matcher.group(2))) + (matcher.group(3) == null ? "" : matcher.group(3));
                    } else {
                        // Other headers lose any unique suffix, so an na channel is written out
                        // as, for example, Intensity na.
                        header[i] = AnnotationLoader.stripUniqueSuffix(header[i]);
                    }
                    writer.write(header[i]);
                    if (i < header.length - 1) {
                        writer.write("\t");
                    }
                }
                writer.write("\n");
                continue;
            }
            // Data rows can only be filled after a header line has set the column indices.
            if (header == null) {
                throw new NullPointerException("Something was wrong in updating psm.tsv");
            }
            String[] fields = new String[header.length];
            // Rows shorter than the header are padded with empty fields, which also leaves room
            // for appended columns; longer rows are fatal.
            Arrays.fill(fields, "");
            // split drops trailing empty fields, and the padding above puts them back.
            String[] tmpFields = line.split("\t");
            if (tmpFields.length > fields.length) {
                Utils.log("There are more columns of \"" + line + "\" than the header's", "ERROR");
                System.exit(1);
            }
            System.arraycopy(tmpFields, 0, fields, 0, tmpFields.length);
            Utils.ScanKey key = Utils.parseScanKey(fields[scanNumColIdx].trim(), fields[fileNameColIdx].trim());
            // A missing result writes zeros everywhere, purity included. A result with an empty or
            // null intensity array keeps its purity but writes zero intensities, resolutions and
            // SNRs.
            IsobaricValue value = results.get(key.runName, key.scanNumber);
            float purity;
            float[] intensities;
            int[] resolutions;
            float[] snrs;
            if (value == null) {
                purity = 0;
                intensities = new float[annotations.length];
                resolutions = new int[annotations.length];
                snrs = new float[annotations.length];
            } else {
                purity = value.purity;
                if (value.intensities == null || value.intensities.length == 0) {
                    intensities = new float[annotations.length];
                    resolutions = new int[annotations.length];
                    snrs = new float[annotations.length];
                } else {
                    intensities = value.intensities;
                    resolutions = value.resolutions;
                    snrs = value.snr;
                }
            }
            // Purity is written with two decimals, so 0.8765 becomes 0.88; intensities and SNRs
            // use Float.toString.
            fields[purityColIdx] = String.format("%.2f", purity);
            for (int i = 0; i < columnIndices.length; i++) {
                fields[columnIndices[i]] = Float.toString(intensities[i]);
            }
            if (Quantifier.resolutionEnabled) {
                for (int i = 0; i < resolutionColumnIndices.length; i++) {
                    fields[resolutionColumnIndices[i]] = Integer.toString(resolutions[i]);
                }
            }
            if (Quantifier.snrEnabled) {
                for (int i = 0; i < snrColumnIndices.length; i++) {
                    fields[snrColumnIndices[i]] = Float.toString(snrs[i]);
                }
            }
            writer.write(String.join("\t", fields) + "\n");
        }
        // The writer is closed first so that psm2.tsv is fully flushed before it replaces psm.tsv.
        writer.close();
        reader.close();

        // Replace old psm.tsv
        Files.move(Paths.get(psmPath + "/psm2.tsv"), Paths.get(psmPath + "/psm.tsv"), StandardCopyOption.REPLACE_EXISTING);
        // If the move throws, the exception leaves the constructor before this line, so psm.bin is
        // removed only after the replacement succeeds.
        Files.deleteIfExists(Paths.get(psmPath).resolve("psm.bin"));
    }

    private static boolean matchesColumn(String header, String expected) {
        // An empty prefix turns this into a plain name comparison.
        return matchesPrefixedColumn(header, expected, "");
    }

    private static boolean matchesPrefixedColumn(String header, String expected, String prefix) {
        // Both sides are trimmed, and a header matches either the full annotation with its unique
        // suffix or the stripped one, so an input that already has Intensity na columns still
        // matches a suffixed na annotation.
        return header.trim().contentEquals(prefix + expected.trim()) ||
                header.trim().contentEquals(prefix + AnnotationLoader.stripUniqueSuffix(expected.trim()));
    }
}
