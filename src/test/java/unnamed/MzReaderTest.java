package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static unnamed.TestSpectra.ms1;
import static unnamed.TestSpectra.ms2;

import java.nio.file.Path;

import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import welvivan.WelviVan;

class MzReaderTest {

    /**
     * A FAIMS run with two voltages and a gap in the scan numbers (no scan 4): MS1 grouped by
     * voltage, MS2 with the first reported charge, every target, and parents of the same voltage.
     */
    static Path writeRun(Path dir, String format) throws Exception {
        TestSpectra.Scan[] scans = {
                ms1(1, 1.0, -45.0, 400.0, 1000, 300.0, 500, 450.0, 0),
                // An intensity past the largest int is capped there, leaving the m/z intact.
                ms1(2, 1.01, -65.4, 700.4, 3e9),
                ms2(3, 1.02, -45.0, 500.25, null, 1, 200.0, 10, 150.0, 20).precursor(600.3, 3, 1),
                ms2(5, 1.03, -65.0, 710.4, 2, 2, 300.0, 30, 5.0, 40, 250.0, 0, 120.0, 50),
                // Its stated parent (2) has the other voltage; the MS1 of its own voltage holding 400.0 is taken.
                ms2(6, 1.04, -45.0, 400.0, 2, 2, 100.0, 60)};
        Path file = dir.resolve("run." + format);
        return format.equals("mzML") ? TestSpectra.writeMzML(file, scans) : TestSpectra.writeMzXML(file, scans);
    }

    @ParameterizedTest
    @ValueSource(strings = {"mzML", "mzXML"})
    void readsScansVoltagesParentsAndPeaks(String format, @TempDir Path dir) throws Exception {
        WelviVan.threadCount = 2;
        WelviVan.noIonMobility = true;
        WelviVan.performMs1Quant = true;
        WelviVan.performIsoQuant = true;
        WelviVan.isoLevel = 2;
        WelviVan.mzTol = 10;

        MzReader reader = new MzReader(writeRun(dir, format).toString());

        // Index 0 of scansByVoltage is -65, the lower voltage, so [0][0] is scan 2.
        assertArrayEquals(new short[]{-65, -45}, reader.compensationVoltages);
        assertEquals(2, reader.scansByVoltage[0][0].scanNum);
        assertEquals(700.4f, Float.intBitsToFloat((int) (reader.scansByVoltage[0][0].packedPeaks[0] >> 32)));
        // The low 32 bits hold the intensity: 3e9 is above 2147483647 and is capped there.
        assertEquals(Integer.MAX_VALUE, (int) reader.scansByVoltage[0][0].packedPeaks[0]);
        Spectrum scan1 = reader.scansByVoltage[1][0];
        // Retention is given in minutes: 1.0 min = 60000 ms, and 1.03 min below = 61800 ms.
        assertEquals(60000, scan1.retentionMs);
        // The zero-intensity peak is dropped; packed peaks sort by m/z, intensity in the low bits.
        assertEquals(2, scan1.packedPeaks.length);
        assertEquals(300.0f, Float.intBitsToFloat((int) (scan1.packedPeaks[0] >> 32)));
        assertEquals(500, (int) scan1.packedPeaks[0]);

        // The array runs to the highest scan number, 6, so its length is 7, and the missing scan 4
        // stays null.
        assertEquals(7, reader.scansByNumber.length);
        assertNull(reader.scansByNumber[4]);
        Spectrum scan3 = reader.scansByNumber[3];
        // Scan 3 itself gives no charge, so the precursor's charge 3 is used.
        assertEquals(3, scan3.charge);
        // Both targets are kept: the scan's own 500.25 and the extra precursor's 600.3.
        assertArrayEquals(new float[]{500.25f, 600.3f}, scan3.isolatedMz);
        // The isolation window is 600.3 ± 0.5.
        assertEquals(599.8f, scan3.isolationLow, 1e-3);
        assertEquals(600.8f, scan3.isolationHigh, 1e-3);
        // m/z 5 and the zero-intensity peak are dropped, the rest sorted by m/z.
        assertArrayEquals(new float[]{120.0f, 300.0f}, reader.scansByNumber[5].peakMz);
        assertArrayEquals(new float[]{50.0f, 30.0f}, reader.scansByNumber[5].peakIntensity);
        assertEquals(61800, reader.scansByNumber[5].retentionMs);

        assertEquals(1, reader.parentScanByScan.get(3));
        assertEquals(2, reader.parentScanByScan.get(5));
        assertEquals(1, reader.parentScanByScan.get(6));
        assertEquals(-45, reader.compensationVoltageByScan.get(3));
        assertEquals(-65, reader.compensationVoltageByScan.get(5));
    }
}
