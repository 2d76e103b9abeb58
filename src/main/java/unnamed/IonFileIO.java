/*
 * Writes and reads a flat binary list of PrecursorFeature records. The file holds a record count,
 * then for each record its run index, the payload length, the payload from toBytes and a fixed int
 * sentinel. Both writers produce this layout, and readRecords reads it back, optionally dropping
 * records whose run index is not in a given set. Written files are deleted when the JVM exits, and
 * checked exceptions are rethrown unchecked through Lombok.sneakyThrow.
 */
package unnamed;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import lombok.Lombok;

public class IonFileIO {
    /**
     * Returns the kept records in file order. A sentinel mismatch throws, so a shifted stream
     * fails at its first bad record instead of decoding garbage. A truncated stream ends in an
     * EOFException from the read calls, and a count of 0 gives an empty list.
     */
    public static List<PrecursorFeature> readRecords(Path path, Set<Integer> allowedRunIndices) {
        // A 16 MiB buffer (1<<24 bytes) serves the many small readInt calls.
        try (DataInputStream dis = new DataInputStream(new BufferedInputStream(Files.newInputStream(path), 1<<24))) {
            int size = dis.readInt();
            // The header count only presizes the list; with a filter the result can be shorter.
            List<PrecursorFeature> allPeaks = new ArrayList<>(size);

            for (int j = 0; j < size; j++) {
                int runIndex = dis.readInt();
                int byteCount = dis.readInt();

                // A null allowedRunIndices keeps every record. A skipped record still has its sentinel
                // checked.
                if(allowedRunIndices == null || allowedRunIndices.contains(runIndex)) {
                    byte[] featureBytes = new byte[byteCount];
                    dis.readFully(featureBytes);

                    //checksum
                    if (dis.readInt() != 12345678)
                        throw new Exception("File " + path + " was corrupted. Please delete it and re-run.");

                    allPeaks.add(new PrecursorFeature(featureBytes));
                }
                else {
                    dis.skipBytes(byteCount);

                    //checksum
                    if (dis.readInt() != 12345678)
                        throw new Exception("File " + path + " was corrupted. Please delete it and re-run.");
                }
            }

            return allPeaks;
        } catch (Throwable ex) {
            throw Lombok.sneakyThrow(ex);
        }
    }

    /**
     * Writes one record per entry, in the map's key order. Each record's feature carries the match
     * label, probability and ion index from the entry's SpectrumMatch, so readRecords returns
     * features already annotated with their matches.
     */
    public static void writeSpectrumMap(TreeMap<PrecursorFeature, SpectrumMatch> peakMapToID, Path writeTo) {
        try (DataOutputStream dos = new DataOutputStream(new BufferedOutputStream(Files.newOutputStream(writeTo), 1<<24))) {
            dos.writeInt(peakMapToID.size());
            for (Map.Entry<PrecursorFeature, SpectrumMatch> entry : peakMapToID.entrySet()) {
                SpectrumMatch match = entry.getValue();
                PrecursorFeature feature = new PrecursorFeature(entry.getKey());
                feature.matchLabel = match.label;
                feature.matchProbability = match.probability;
                feature.ionIndex = match.ionIndex;

                byte[] peakBytes = feature.toBytes();
                // This id is what readRecords matches against allowedRunIndices.
                dos.writeInt(feature.runIndex);
                dos.writeInt(peakBytes.length);
                dos.write(peakBytes);

                //checksum
                dos.writeInt(12345678);
            }

            // The file lives only for the current JVM run.
            writeTo.toFile().deleteOnExit();
        } catch (Throwable ex) {
            throw Lombok.sneakyThrow(ex);
        }
    }

    /**
     * Uses the same layout as writeSpectrumMap, but writes each feature as given, in list order.
     */
    public static void writeSpectra(List<PrecursorFeature> spectra, Path writeTo) {
        try (DataOutputStream dos = new DataOutputStream(new BufferedOutputStream(Files.newOutputStream(writeTo), 1<<24))) {
            dos.writeInt(spectra.size());
            for (PrecursorFeature feature : spectra) {
                byte[] peakBytes = feature.toBytes();
                dos.writeInt(feature.runIndex);
                dos.writeInt(peakBytes.length);
                dos.write(peakBytes);

                //checksum
                dos.writeInt(12345678);
            }

            writeTo.toFile().deleteOnExit();
        } catch (Throwable ex) {
            throw Lombok.sneakyThrow(ex);
        }
    }
}
