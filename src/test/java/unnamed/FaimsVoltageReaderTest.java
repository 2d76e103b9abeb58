/*
 * Checks that FaimsVoltageReader finds the compensation voltages of a run, for both mzML and mzXML
 * files written by TestSpectra. One test alternates two voltages across MS1 and MS2 scans and
 * expects both voltages back, sorted and as whole numbers; the other writes a scan without a
 * voltage and expects a single 0. Thread count is a static option, so each test sets it first.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static unnamed.TestSpectra.ms1;
import static unnamed.TestSpectra.ms2;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import welvivan.WelviVan;

class FaimsVoltageReaderTest {

    private static QuantSample sample(Path lcms) {
        // lcmsPath is assigned again after the constructor so the reader finds the written file
        // through that field.
        QuantSample sample = new QuantSample(0, "run", lcms.toString(), lcms.getParent().toString(), false);
        sample.lcmsPath = lcms.toString();
        return sample;
    }

    /** 16 MS1 scans alternating between two voltages (with MS2 between them): the first 16 / 8 + 1 MS1 scans are read. */
    @ParameterizedTest
    @ValueSource(strings = {"mzML", "mzXML"})
    void collectsVoltagesOfSampledMs1Scans(String format, @TempDir Path dir) throws Exception {
        WelviVan.threadCount = 2;
        List<TestSpectra.Scan> scans = new ArrayList<>();
        for (int i = 0; i < 16; i++) {
            // Even MS1 scans get -45.0 and odd ones -65.4, so both voltages occur among the
            // sampled scans.
            double cv = i % 2 == 0 ? -45.0 : -65.4;
            scans.add(ms1(2 * i + 1, i * 0.1, cv, 400.0, 1000));
            // Each MS2 takes the following scan number and names the MS1 just before it as its
            // parent, sharing its voltage.
            scans.add(ms2(2 * i + 2, i * 0.1 + 0.05, cv, 400.0, 2, 2 * i + 1, 200.0, 10));
        }
        Path file = dir.resolve("run." + format);
        TestSpectra.Scan[] array = scans.toArray(new TestSpectra.Scan[0]);
        if (format.equals("mzML"))
            TestSpectra.writeMzML(file, array);
        else
            TestSpectra.writeMzXML(file, array);

        // -65.4 comes back as -65, and the voltages come out in ascending order.
        assertArrayEquals(new short[]{-65, -45}, FaimsVoltageReader.collectCompensationVoltages(new QuantSample[]{sample(file)}));
    }

    @Test
    void runWithoutVoltagesGivesZero(@TempDir Path dir) throws Exception {
        WelviVan.threadCount = 1;
        Path file = TestSpectra.writeMzML(dir.resolve("run.mzML"), ms1(1, 0.1, null, 400.0, 1000));
        // A scan with a null voltage yields the single value 0.
        assertArrayEquals(new short[]{0}, FaimsVoltageReader.collectCompensationVoltages(new QuantSample[]{sample(file)}));
    }
}
