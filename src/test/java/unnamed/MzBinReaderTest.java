package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static unnamed.TestSpectra.ms2;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import welvivan.WelviVan;

class MzBinReaderTest {

    @Test
    void readsSpectraByScanNumber(@TempDir Path dir) throws Exception {
        WelviVan.threadCount = 1;
        TestSpectra.Scan scan3 = ms2(3, 1.5, -45.0, 500.25, 2, 1, 300.0, 30, 150.0, 20);
        scan3.precursorIm = 0.9f;
        Path file = TestSpectra.writeMzBin(dir.resolve("run.mzBIN"), scan3, ms2(7, 1.6, -65.4, 700.4, 3, 5, 700.0, 70));

        MzBinReader reader = new MzBinReader(file.toString());

        assertEquals(8, reader.scansByNumber.length);
        Spectrum spectrum = reader.scansByNumber[3];
        // Peaks are sorted by m/z.
        assertArrayEquals(new float[]{150.0f, 300.0f}, spectrum.peakMz);
        assertArrayEquals(new float[]{20.0f, 30.0f}, spectrum.peakIntensity);
        assertEquals(90000, spectrum.retentionMs);
        assertEquals(2, spectrum.charge);
        assertArrayEquals(new float[]{500.25f}, spectrum.isolatedMz);
        assertEquals(499.75f, spectrum.isolationLow);
        assertEquals(1, reader.parentScanByScan.get(3));
        assertEquals(5, reader.parentScanByScan.get(7));
        assertArrayEquals(new short[]{-65, -45}, reader.compensationVoltages);
    }
}
