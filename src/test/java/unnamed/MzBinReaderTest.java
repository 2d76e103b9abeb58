/*
 * Writes a two-scan mzBIN file with TestSpectra and reads it with MzBinReader. The checks cover
 * peak sorting and voltage collection: the peaks of scan 3 are written out of m/z order and must
 * come back sorted, with each intensity moving with its m/z, and the two scans' voltages must come
 * back sorted.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static unnamed.TestSpectra.ms2;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import welvivan.WelviVan;

class MzBinReaderTest {

    /** What the .d run of the whole-program isobaric test does not reach: peaks out of order, and voltages. */
    @Test
    void sortsPeaksAndCollectsVoltages(@TempDir Path dir) throws Exception {
        WelviVan.threadCount = 1;
        // Scan 3 lists m/z 300 before 150, so sorting has to move intensity 30 along with 300.
        Path file = TestSpectra.writeMzBin(dir.resolve("run.mzBIN"), ms2(3, 1.5, -45.0, 500.25, 2, 1, 300.0, 30, 150.0, 20),
                ms2(7, 1.6, -65.4, 700.4, 3, 5, 700.0, 70));

        MzBinReader reader = new MzBinReader(file.toString());

        assertArrayEquals(new float[]{150.0f, 300.0f}, reader.scansByNumber[3].peakMz);
        assertArrayEquals(new float[]{20.0f, 30.0f}, reader.scansByNumber[3].peakIntensity);
        // The voltages -45.0 and -65.4 come back in ascending order, -65.4 as -65.
        assertArrayEquals(new short[]{-65, -45}, reader.compensationVoltages);
    }
}
