/*
 * Before each test the shared static table Utils.theoreticalMasses is loaded with four known
 * masses, and it is cleared afterwards so the table does not leak into other tests. Each test
 * calls one static Utils method on small inputs whose expected results can be worked out by hand.
 * Several assertions expect RuntimeException when a mass has no close known value.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The modification-mass rules behind the modified-peptide keys, and the Spearman correlations
 * that rank runs for match-between-runs.
 */
class UtilsTest {

    @BeforeEach
    void setMasses() {
        // The snapping checks below rely on exactly these four masses.
        Utils.theoreticalMasses = new double[]{-0.9840, 15.9949, 42.0106, 57.0215};
    }

    @AfterEach
    void clearMasses() {
        Utils.theoreticalMasses = null;
    }

    @Test
    void measuredMassSnapsToTheNearestKnownMassWithin0001() {
        // 57.0214 is 0.0001 from 57.0215 and snaps to it. 0.0004 reads as 0.
        assertEquals(57.0215f, Utils.parseCorrectedMass("57.0214"));
        assertEquals(0f, Utils.parseCorrectedMass("0.0004"));
        // 57.03 is about 0.0085 from 57.0215 and has no known mass close enough, so it throws.
        assertThrows(RuntimeException.class, () -> Utils.parseCorrectedMass("57.03"));
    }

    @Test
    void modifiedPeptideKeyIsSnappedAndReadsBackAsMassVector() {
        // 'n' and 'c' mark the termini at the first and last index, and mods is a parallel array
        // of the same length.
        char[] residues = "nPEPCKc".toCharArray();
        float[] mods = {42.01062f, 0, 0, 0, 57.02146f, 0, 0};
        String key = Utils.formatModString(residues, mods);
        assertEquals("n[42.0106]PEPC[57.0215]K", key);
        // The key reads back as the 7-slot array carrying the snapped masses.
        assertArrayEquals(new float[]{42.0106f, 0, 0, 0, 57.0215f, 0, 0}, Utils.massVector(key, 5));

        float[] cTerm = {0, 0, 0, 0, 0, 0, -0.98402f};
        // An unmodified N-terminus leaves out 'n', while a modified C-terminus is written as
        // c[...] after the last residue.
        assertEquals("PEPCKc[-0.9840]", Utils.formatModString(residues, cTerm));
    }

    @Test
    void modDescriptionNumbersResiduesFromOne() {
        float[] mods = {42.0106f, 0, 0, 0, 57.0215f, 0, 0};
        // 'n' is not counted, so C is residue 4 of PEPCK.
        assertEquals("N-term(42.0106), 4C(57.0215)", Utils.describeMods("nPEPCKc".toCharArray(), mods));
    }

    @Test
    void assignedModificationsAreSnappedAndRewritten() {
        // Spaces after commas are dropped, masses snap to four decimals, and the input order is
        // kept.
        assertEquals("N-term(42.0106),5C(57.0215),2M(15.9949),C-term(-0.9840)",
                Utils.formatModDescriptions("N-term(42.0106), 5C(57.02146), 2M(15.99492), C-term(-0.98402)"));
        assertEquals("", Utils.formatModDescriptions(""));
        // 58.5 has no known mass nearby, so it throws.
        assertThrows(RuntimeException.class, () -> Utils.formatModDescriptions("3C(58.5)"));
    }

    @Test
    void eachResidueModificationMarksAllItsSites() {
        Map<String, String> localized = Utils.mapLocalizedSequences("PEPCKMC", "4C(57.02146), 6M(15.9949), 7C(57.0215)");
        // Keys take the form residue:snapped mass. Both C sites are marked (1) in a single string,
        // and M gets its own entry.
        assertEquals(Map.of("C:57.0215", "PEPC(1)KMC(1)", "M:15.9949", "PEPCKM(1)C"), localized);
    }

    @Test
    void closeMassesAreMergedKeepingTheShorterText() {
        // 1.0006 merges into 1.0, which has the shorter text, while 1.0012 stays separate. In the
        // second set, 15.99491 merges into 15.9949.
        assertArrayEquals(new double[]{1.0, 1.0012}, Utils.mergeCloseMasses(new TreeSet<>(List.of(1.0, 1.0006, 1.0012))));
        assertArrayEquals(new double[]{15.9949, 57.0215}, Utils.mergeCloseMasses(new TreeSet<>(List.of(15.99491, 15.9949, 57.0215))));
    }

    @Test
    void resampledPositionPastTheLastInputTakesTheLastValue() {
        // step ceil(5 / 4) = 2: positions 0, 2, 4, 6, 8; 6 lies past the last input position 5
        int[] resampled = new int[5];
        float[] profile = new float[5];
        // Positions 0 and 2 take input values 1 and 3. Position 4 lies halfway between inputs 3
        // (value 4) and 5 (value 6), giving 5. Positions 6 and 8 take the last value, 6.
        Utils.resampleLinear(new int[]{0, 1, 2, 3, 5}, new float[]{1, 2, 3, 4, 6}, resampled, profile);
        assertArrayEquals(new int[]{0, 2, 4, 6, 8}, resampled);
        assertArrayEquals(new float[]{1, 3, 5, 6, 6}, profile);
    }

    @Test
    void retentionOrderAgreementOfTwoRunsIsASpearmanCorrelation() {
        // sorted by the neighbour's RT in the high 16 bits; this run's RT in the low 16 bits
        int[] sameOrder = {1 << 16 | 10, 2 << 16 | 20, 3 << 16 | 30};
        int[] reversed = {1 << 16 | 30, 2 << 16 | 20, 3 << 16 | 10};
        // Identical rank orders give 1 and fully reversed orders give -1.
        assertEquals(1.0, Utils.spearmanCorrelation(sameOrder), 1e-12);
        assertEquals(-1.0, Utils.spearmanCorrelation(reversed), 1e-12);
    }

    @Test
    void intensityAgreementOfTwoRunsIsASpearmanCorrelation() {
        // the neighbour's intensity bits in the high 32 bits, this run's in the low 32 bits
        long[] packed = new long[3];
        float[] neighbour = {1f, 2f, 3f};
        float[] here = {10f, 30f, 20f};
        for (int i = 0; i < 3; i++) {
            packed[i] = (long) Float.floatToRawIntBits(neighbour[i]) << 32 | Float.floatToRawIntBits(here[i]);
        }
        // Neighbour ranks are 1, 2, 3 and local ranks are 1, 3, 2, so the squared rank differences
        // sum to 2. Then rho = 1 - 6·2 / (3·(9-1)) = 0.5.
        assertEquals(0.5, Utils.spearmanCorrelationLong(packed), 1e-12);
        // no spread: 0 rather than NaN
        assertEquals(0.0, Utils.spearmanCorrelationLong(new long[]{5L, 5L, 5L}), 0.0);
    }
}
