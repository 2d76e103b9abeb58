/*
 * Writes and reads a binary cache with three sections: a fixed array of PrecursorFeature slots per
 * scan key, then the compensation voltage per scan, then the parent scan per scan. Checks frame
 * the data: each slot carries its index, each entry ends with its key negated, and the markers
 * 111, 222 and 333 follow the sections. readBins throws on any mismatch. It returns the feature
 * map and fills the two maps passed in, or skips their bytes when a map is null.
 */
package unnamed;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import lombok.Lombok;

import org.eclipse.collections.impl.map.mutable.primitive.IntIntHashMap;
import org.eclipse.collections.impl.map.mutable.primitive.IntShortHashMap;

public class QuantBinWriter {
    /**
     * Entries are written in the map's iteration order. A null slot is written with length 0 and
     * comes back as null.
     */
    public static void writeCache(Map<Integer, PrecursorFeature[]> peakIDMap, IntShortHashMap compensationVoltageByScan,
                                  IntIntHashMap parentScanByScan, String cacheFile) {
        try (DataOutputStream dos = new DataOutputStream(new BufferedOutputStream(Files.newOutputStream(Paths.get(cacheFile)), 1<<24))) {
            dos.writeInt(peakIDMap.size());
            for (Map.Entry<Integer, PrecursorFeature[]> entry : peakIDMap.entrySet()) {
                dos.writeInt(entry.getKey());
                // readBins reads exactly 8 slots per entry, so arrays of any other length cannot
                // be read back.
                for (int i = 0; i < entry.getValue().length; i ++ ) {
                    // The slot index before each slot lets the reader confirm it is at slot k.
                    dos.writeInt(i);
                    PrecursorFeature spec = entry.getValue()[i];
                    if (spec == null) dos.writeInt(0);
                    else {
                        byte[] peakBytes = spec.toBytes();
                        dos.writeInt(peakBytes.length);
                        dos.write(peakBytes);
                    }
                }
                dos.writeInt(-1 * entry.getKey()); // end marker of the entry, checked when reading
            }
            dos.writeInt(111);  //section marker, checked when reading
            // Each pair takes 6 bytes (int plus short), matching the 6 * n skip in readBins.
            dos.writeInt(compensationVoltageByScan.keySet().size());
            // The lambda cannot throw the checked IOException, so a write error is logged and the
            // program exits with code 1.
            compensationVoltageByScan.forEachKeyValue((k, v) -> {
                try {
                    dos.writeInt(k);
                    dos.writeShort(v);
                } catch (Exception e) {
                    Utils.log(e.getMessage(), "ERROR");
                    System.exit(1);
                }
            });
            dos.writeInt(222);
            // Each pair takes 8 bytes, matching the 8 * n skip in readBins.
            dos.writeInt(parentScanByScan.size());
            parentScanByScan.forEachKeyValue((k, v) -> {
                try {
                    dos.writeInt(k);
                    dos.writeInt(v);
                } catch (Exception e) {
                    Utils.log(e.getMessage(), "ERROR");
                    System.exit(1);
                }
            });
            dos.writeInt(333); //section marker, checked when reading
        } catch (Throwable ex) {
            throw Lombok.sneakyThrow(ex);
        }
    }

    public static Map<Integer, PrecursorFeature[]> readBins(IntShortHashMap compensationVoltageByScan, IntIntHashMap parentScanByScan, String cacheFile) {
        try (DataInputStream dis = new DataInputStream(new BufferedInputStream(Files.newInputStream(Paths.get(cacheFile)), 1 << 24))) {
            int size = dis.readInt();
            // A HashMap is rebuilt, so the writer's entry order is not kept.
            final Map<Integer, PrecursorFeature[]> allSpectra = new HashMap<>(size);

            for (int j = 0; j < size; j++) {
                int scan = dis.readInt();
                PrecursorFeature[] ms = new PrecursorFeature[8];
                for (int k = 0; k < ms.length; k++) {
                    int index = dis.readInt();
                    if (index != k) throw new Exception("File " + cacheFile + " was corrupted. Please delete it and re-run.");
                    // A length of 0 leaves the slot null.
                    int len = dis.readInt();
                    if (len > 0) {
                        byte[] specBytes = new byte[len];
                        dis.readFully(specBytes);
                        ms[index] = new PrecursorFeature(specBytes);
                    }
                }
                int endMarker = dis.readInt();   //end marker of the entry
                // The negated key must cancel the key: scan 57 must be followed by -57. A key of 0
                // is followed by 0.
                if (endMarker + scan != 0)
                    throw new Exception("File " + cacheFile + " was corrupted. Please delete it and re-run.");

                allSpectra.put(scan, ms);
            }
            // The markers confirm the reader is still aligned after the variable-length feature
            // section.
            if (dis.readInt() != 111)
                throw new Exception(cacheFile +" was corrupted. Please delete it and re-run.");
            int pairCount = dis.readInt();
            // With a null map the pairs are skipped. Otherwise they go into the caller's map, and
            // a scan already present takes the file's value.
            if (compensationVoltageByScan == null) {
                dis.skipBytes(6 * pairCount);
            } else {
                for (int i = 0; i < pairCount; i ++ ) {
                    int scan = dis.readInt();
                    short voltage = dis.readShort();
                    compensationVoltageByScan.put(scan, voltage);
                }
            }
            if (dis.readInt() != 222)
                throw new Exception(cacheFile +" was corrupted. Please delete it and re-run.");
            pairCount = dis.readInt();
            // Same rule as the voltage pairs, at 8 bytes per pair.
            if (parentScanByScan == null) {
                dis.skipBytes(8 * pairCount);
            } else {
                for (int i = 0; i < pairCount; i ++ ) {
                    int scan = dis.readInt();
                    int parentScan = dis.readInt();
                    parentScanByScan.put(scan, parentScan);
                }
            }
            if (dis.readInt() != 333)
                throw new Exception(cacheFile +" was corrupted. Please delete it and re-run.");
            // The map is returned only after the final 333 marker matches.
            return allSpectra;
        } catch (Throwable ex) {
            throw Lombok.sneakyThrow(ex);
        }
    }
}
