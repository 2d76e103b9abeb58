package umich.ms.fileio.filetypes.mzbin;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Stand-in (stubs/) for the spectra library's mzBIN reader. mzBIN files are written by another
 * program, in a layout not used here; this class reads a layout of this project's own choosing
 * instead, so files from that program are refused. Layout (big-endian, as DataOutputStream writes):
 *   8 bytes ASCII "SPECBIN1"
 *   int n (spectrum count), int maxScan (largest scan number)
 *   n records: int scanNum, int msLevel, int charge, int parentScan,
 *              float retentionTime (minutes), float compensationVoltage, float precursorIM (1/K0),
 *              double isolatedMz, double isolationWindowLow, double isolationWindowHigh,
 *              int k (peak count, at least 1), float[k] peakMZ, float[k] peakInt (each >= 0)
 * The file is read in one pass, so nThreads is not used; without loadScans the peaks stay null.
 */
public class MZBINFile {
    public int maxScan;
    public MZBINSpectrum[] specs;

    public static class MZBINSpectrum {
        public int scanNum, msLevel, charge, parentScan;
        public float retentionTime, compensationVoltage, precursorIM;
        public double isolatedMz, isolationWindowLow, isolationWindowHigh;
        public float[] peakMZ, peakInt;
    }

    public MZBINFile(int nThreads, String path, boolean loadScans) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(Files.newInputStream(Paths.get(path)), 1 << 20))) {
            if (!"SPECBIN1".equals(new String(in.readNBytes(8), StandardCharsets.US_ASCII)))
                throw new IOException(path + " is not in the SPECBIN1 layout this build reads (see MZBINFile).");
            specs = new MZBINSpectrum[in.readInt()];
            maxScan = in.readInt();
            for (int i = 0; i < specs.length; i++) {
                MZBINSpectrum spec = specs[i] = new MZBINSpectrum();
                spec.scanNum = in.readInt();
                spec.msLevel = in.readInt();
                spec.charge = in.readInt();
                spec.parentScan = in.readInt();
                spec.retentionTime = in.readFloat();
                spec.compensationVoltage = in.readFloat();
                spec.precursorIM = in.readFloat();
                spec.isolatedMz = in.readDouble();
                spec.isolationWindowLow = in.readDouble();
                spec.isolationWindowHigh = in.readDouble();
                int k = in.readInt();
                if (loadScans) {
                    spec.peakMZ = new float[k];
                    spec.peakInt = new float[k];
                    for (int j = 0; j < k; j++)
                        spec.peakMZ[j] = in.readFloat();
                    for (int j = 0; j < k; j++)
                        spec.peakInt[j] = in.readFloat();
                } else {
                    in.skipNBytes(8L * k);
                }
            }
        }
    }
}
