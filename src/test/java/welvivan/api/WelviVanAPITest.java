package welvivan.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import welvivan.MadeRuns;

class WelviVanAPITest {

    @Test
    void findsTheMadePeptideIonAndNullWhereThereIsNone(@TempDir Path dir) throws Exception {
        MadeRuns.Peptide peptide = new MadeRuns.Peptide("PEPTIDEK", 2, "", "P1");
        Path run = dir.resolve("run.mzML");
        MadeRuns.writeRun(run, new double[0], new MadeRuns.Elution(peptide, 90, 1e6, null, false));
        WelviVanAPI api = new WelviVanAPI(run.toString(), 2, 10, 0.4f, 0.05f, 2, 3, true);
        // The index must be built before any query.
        api.buildIndex();
        float mz = (float) peptide.mz();

        // Intensity sums the apex scan and its two neighbours (1 s apart); quantXIC123 scales its most
        // abundant isotope to the whole envelope, quantXIC gives the monoisotopic peak alone.
        double envelope = 1e6 * (1 + 2 * Math.exp(-0.5 / (MadeRuns.SIGMA * MadeRuns.SIGMA)));
        Entry all = api.quantXIC123(mz, 1.4f, 0, 2, 0);
        assertEquals(envelope, all.intensity, envelope * 1e-4);
        // The made apex at 90 s is 1.5 min; apexRt is in minutes.
        assertEquals(1.5f, all.apexRt, 1e-6);
        Entry mono = api.quantXIC(mz, 1.4f, 0, 2, 0);
        // isotopes()[0] is the monoisotopic share of the envelope.
        assertEquals(envelope * peptide.isotopes()[0], mono.intensity, envelope * 1e-4);
        assertEquals(1.5f, mono.apexRt, 1e-6);

        // Near the largest m/z of the run the tolerance spans up to 256 units of 1/256 bin; an ion
        // 6 ppm above the query (about 150 units) is reported 6 ppm off.
        assertEquals(6, api.quantXIC(mz * (1 - 6e-6f), 1.4f, 0, 2, 0).ppm0, 0.5);

        // At 0.5 min the ion has not eluted yet.
        assertNull(api.quantXIC123(mz, 0.5f, 0, 2, 0));
        // Both methods give null, not an empty Entry, where no ion is found.
        assertNull(api.quantXIC(mz, 0.5f, 0, 2, 0));
    }
}
