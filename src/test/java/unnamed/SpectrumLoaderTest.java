/*
 * Writes a small .d folder with two MS1 frames and one MS2 frame, then loads it with
 * SpectrumLoader on a two-thread pool. The test checks that only the MS1 frames become spectra,
 * with retention in milliseconds and peaks packed into longs.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static unnamed.TestSpectra.ms1;
import static unnamed.TestSpectra.ms2;

import java.nio.file.Path;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SpectrumLoaderTest {

    @Test
    void readsMs1FramesOfDotD(@TempDir Path dir) throws Exception {
        TestSpectra.Scan frame1 = ms1(1, 1.0, null, 600.0, 1000, 500.0, 9e6, 20000.0, 100);
        frame1.im = new double[]{0.6, 1.0, 0.8};
        TestSpectra.Scan frame2 = ms2(2, 1.05, null, 600.0, 2, 1, 200.0, 10);
        frame2.im = new double[]{0.6};
        TestSpectra.Scan frame3 = ms1(3, 1.1, null, 300.0, 200);
        frame3.im = new double[]{0.9};
        Path d = TestSpectra.writeDotD(dir.resolve("run.d"), frame1, frame2, frame3);

        ExecutorService executor = Executors.newFixedThreadPool(2);
        SpectrumLoader loader = new SpectrumLoader(d.toString(), executor);
        executor.shutdown();

        assertFalse(loader.prmMode);
        // Frame 2 is MS2, so only frames 1 and 3 become spectra.
        assertEquals(2, loader.spectra.length);
        Spectrum spectrum = loader.spectra[0];
        assertEquals(1, spectrum.scanNum);
        // 1.0 minute is 60 s, which is 60000 ms.
        assertEquals(60000, spectrum.retentionMs);
        // m/z 20000 is dropped; peaks sort by mobility bin first (0.6 before 1.0), then m/z.
        assertEquals(2, spectrum.packedPeaks.length);
        // Bits 23 and up hold m/z times 100000, so 600.0 becomes 60000000. The low 23 bits hold
        // the intensity.
        assertEquals(60000000, (spectrum.packedPeaks[0] >> 23) & 0x1FFFFFFF);
        assertEquals(1000, spectrum.packedPeaks[0] & 0x7FFFFF);
        // An intensity above 2^23 - 1 is capped.
        assertEquals(50000000, (spectrum.packedPeaks[1] >> 23) & 0x1FFFFFFF);
        // 9e6 exceeds 8388607 (2^23 - 1), so the intensity is stored as that maximum.
        assertEquals(8388607, spectrum.packedPeaks[1] & 0x7FFFFF);
        assertEquals(3, loader.spectra[1].scanNum);
        // 1.1 minutes is 66 s, which is 66000 ms.
        assertEquals(66000, loader.spectra[1].retentionMs);
        assertEquals(600.0f, loader.getMaxMz());
    }
}
