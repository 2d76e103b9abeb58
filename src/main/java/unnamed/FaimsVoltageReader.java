/*
 * Collects the FAIMS compensation voltages used across a batch of runs, reading them either from
 * LC-MS files or from a prebuilt binary index. collectCompensationVoltages chooses a reader for
 * each sample by file extension. Each reader adds rounded voltages into a set that the caller
 * supplies, and the union comes back as a sorted short array. The LC-MS reader samples only the
 * first MS1 scans, while the index reader walks fixed sections checked by marker integers. Any
 * failure is rethrown unchanged as an unchecked throwable.
 */
package unnamed;

import com.google.common.primitives.Shorts;

import welvivan.WelviVan;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import umich.ms.datatypes.LCMSDataSubset;
import umich.ms.datatypes.scan.IScan;
import umich.ms.datatypes.scan.StorageStrategy;
import umich.ms.datatypes.scancollection.impl.ScanCollectionDefault;
import umich.ms.fileio.filetypes.AbstractLCMSDataSource;
import umich.ms.fileio.filetypes.mzml.MZMLFile;
import umich.ms.fileio.filetypes.mzxml.MZXMLFile;
import umich.ms.fileio.filetypes.thermo.ThermoRawFile;

import static unnamed.Utils.log;
import static unnamed.Utils.splitNameAndExtension;

public class FaimsVoltageReader {
    /**
     * Extensions are matched case-insensitively, and a path with any other extension leaves its
     * set empty, so it is treated as a run without FAIMS. The TreeSet keeps the voltages unique
     * and ascending, so Shorts.toArray returns them sorted, each narrowed to a short.
     */
    public static short[] collectCompensationVoltages(QuantSample[] samples) {
        Set<Integer> compensationVoltages = new TreeSet<>();
        for (QuantSample sample : samples) {
            Set<Integer> cv = new TreeSet<>();
            if (sample.lcmsPath.toLowerCase().endsWith(".mzxml") || sample.lcmsPath.toLowerCase().endsWith(".mzml") ||
                    sample.lcmsPath.toLowerCase().endsWith(".raw")) {
                collectFromLcmsFile(sample.lcmsPath, cv);
            } else if (sample.lcmsPath.toLowerCase().endsWith(".quantindex")) {
                collectFromIndex(sample.lcmsPath, cv);
            }

            // A run counts as lacking FAIMS when it yields no voltages or only 0, which is the
            // value recorded for scans that have none. The loop then stops, so later samples are
            // never read, but voltages already gathered from earlier samples are kept.
            if (cv.isEmpty() || (cv.size() == 1 && cv.iterator().next() == 0)) {
                log(sample.sampleName + " does not have FAIMS. If there are any other runs having FAIMS, WelviVan will crash.", "INFO");
                break;
            }
            compensationVoltages.addAll(cv);
        }

        // An empty union, for example when the first sample lacks FAIMS, yields the single voltage
        // 0.
        if (compensationVoltages.isEmpty()) {
            return new short[]{0};
        } else {
            return Shorts.toArray(compensationVoltages);
        }
    }

    /**
     * Loads only the scan structure, not the peaks, and records the rounded first compensation
     * voltage of a small number of MS1 scans.
     */
    private static void collectFromLcmsFile(String lcmsFilePath, Set<Integer> compensationVoltages) {
        try {
            File lcmsFile = new File(lcmsFilePath);
            String[] filenameArr = splitNameAndExtension(lcmsFilePath, false);

            ScanCollectionDefault scans = new ScanCollectionDefault();
            scans.setDefaultStorageStrategy(StorageStrategy.STRONG);
            scans.isAutoloadSpectra(true);

            AbstractLCMSDataSource dataSource;
            // filenameArr[1] is compared as the extension; an unknown one throws here and is
            // rethrown through sneakyThrow.
            if (filenameArr[1].toLowerCase().contentEquals("mzml")) {
                dataSource = new MZMLFile(lcmsFile.getAbsolutePath());
            } else if (filenameArr[1].toLowerCase().contentEquals("mzxml")) {
                dataSource = new MZXMLFile(lcmsFile.getAbsolutePath());
            } else if (filenameArr[1].toLowerCase().contentEquals("raw")){
                dataSource = new ThermoRawFile(lcmsFile.getAbsolutePath());
            } else {
                throw new Exception("Don't support file format " + filenameArr[1]);
            }

            dataSource.setNumThreadsForParsing(WelviVan.threadCount);
            dataSource.setExcludeEmptyScans(true);
            scans.setDataSource(dataSource);

            scans.loadData(LCMSDataSubset.STRUCTURE_ONLY);
            Map<Integer, IScan> structs = scans.getMapNum2scan();

            // MS1 scans are counted first so that the sample size can scale with the run.
            int ms1Num = 0;
            for (IScan structure : structs.values()) {
                if (structure.getMsLevel() == 1) {
                    ms1Num += 1;
                }
            }

            // Because i is checked after the add, maxSpectra + 1 scans are read. With 400 MS1
            // scans, min(128, 50) = 50 and 51 scans are read; with 2000, it is 128 and 129; with
            // fewer than 8, it is 0 and a single scan.
            int maxSpectra = Math.min(128, ms1Num / 8);
            int i = 0;
            for (IScan structure : structs.values()) {
                if (structure.getMsLevel() != 1) {
                    continue;
                }
                int compensationVoltage;
                if (structure.getCompensationVoltages() == null || structure.getCompensationVoltages().isEmpty()) {
                    compensationVoltage = 0;
                } else {
                    // Only the first listed voltage is used, rounded to the nearest integer, so
                    // -45.4 becomes -45.
                    compensationVoltage = Math.round(structure.getCompensationVoltages().get(0).floatValue());
                }
                compensationVoltages.add(compensationVoltage);
                i += 1;
                if (i > maxSpectra) {
                    break;
                }
            }

            // Closing the source and resetting the collection drop the loaded scans before the
            // next sample is read.
            dataSource.close();
            scans.reset();
            System.gc();
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Validates the index and skips through its layout up to the scan section, then adds every
     * scan's voltage. The markers 111, 222 and 333 confirm that each section ended where expected.
     */
    private static void collectFromIndex(String indexFilePath, Set<Integer> compensationVoltages) {
        try (DataInputStream dis = new DataInputStream(new BufferedInputStream(Files.newInputStream(Paths.get(indexFilePath)), 1024 * 1024 * 16))) {
            // The first int must equal the hash of a string built from fixed parameters, the
            // current m/z tolerance, the ion-mobility flag and the file's base name. An index
            // built under other settings or for another file is therefore rejected.
            int metadataHash = ("1.3.0 --imBinWidth 0.002 --inverseMzFactor 1.0E-5 --mztol " + WelviVan.mzTol +
                    " --ionmobility " + !WelviVan.noIonMobility + " " +
                    splitNameAndExtension(indexFilePath, false)[0]).hashCode();
            if (dis.readInt() != metadataHash) {
                throw new Exception("Invalid index file: " + indexFilePath + ". The hash doesn't match.");
            }

            // Skips a block whose byte length is stored just before it, plus four more bytes, and
            // then one boolean.
            dis.skipBytes(dis.readInt() + 4);
            dis.readBoolean();

            if (dis.readInt() != 111) {
                throw new Exception("The index was corrupted. Abort.");
            }
            // Nested counts whose entries are 8 bytes each; this data is only skipped, never kept.
            int length = dis.readInt();
            if (length != 0) {
                for (int j = 0; j < length; j += 1) {
                    int length1 = dis.readInt();
                    if (length1 != 0) {
                        for (int k = 0; k < length1; k += 1) {
                            int length2 = dis.readInt();
                            if (length2 != 0) {
                                dis.skipBytes(length2 * 8);
                            }
                        }
                    }
                }
            }

            if (dis.readInt() != 222) {
                throw new Exception("The index was corrupted. Abort.");
            }
            // Each group holds a count followed by that many 10-byte scan records.
            int groupCount = dis.readInt();
            for (int j = 0; j < groupCount; j += 1) {
                int length2 = dis.readInt();
                if (length2 > 0) {
                    for (int k = 0; k < length2; k += 1) {
                        // Each scan record is scanNum and retentionMs (8 bytes) followed by a short compensation voltage.
                        dis.skipBytes(8);
                        compensationVoltages.add((int) dis.readShort());
                    }
                }
            }

            if (dis.readInt() != 333) {
                throw new Exception("The index was corrupted. Abort.");
            }

            System.gc();
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Casting to the inferred type parameter lets a checked throwable escape without being
     * declared or wrapped. The RuntimeException return type exists only so that callers can write
     * throw and the compiler sees the branch end.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
