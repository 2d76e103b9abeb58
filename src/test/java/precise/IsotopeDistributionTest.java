package precise;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The isotope patterns that the KL-divergence scores compare observed isotope peaks with.
 */
class IsotopeDistributionTest {

    @Test
    void peptideFormulaGivesKnownMonoisotopicMassAndFirstIsotopeRatio() {
        Map<String, Integer> formula = IsotopeDistribution.peptideToMonoFormula("PEPTIDE");
        assertEquals(Map.of("C", 34, "H", 53, "N", 7, "O", 15), formula);
        assertEquals(799.35996, IsotopeDistribution.calculateMass(formula), 1e-4);

        List<IsotopeDistribution.Peak> peaks = new IsotopeDistribution(1e-32).calculateIsotopePeaks(formula);
        assertEquals(799.35996, peaks.get(0).mass, 1e-4);
        // isotope spacing is about 1.003 Da
        assertEquals(1.0030, peaks.get(1).mass - peaks.get(0).mass, 1e-3);
        // M+1 / M = sum over elements of count * heavy / light abundance: 0.4199 for C34H53N7O15
        assertEquals(0.4199, peaks.get(1).abundance / peaks.get(0).abundance, 1e-3);
    }

    @Test
    void formulaOfAMassFollowsAveragineProportions() {
        Map<String, Integer> formula = new IsotopeDistribution(1e-32).getElementMapFromMonoMass(1000);
        assertEquals(Map.of("C", 44, "H", 95, "N", 12, "O", 13), formula);
        assertEquals(1000.0, IsotopeDistribution.calculateMass(formula), 0.6);
    }

    @Test
    void normalizedDistributionSumsToOneAndDropsAtHigherMass() {
        double[] small = new IsotopeDistributionApi().getTheoIsotopeDistribution(1000.0);
        double[] large = new IsotopeDistributionApi().getTheoIsotopeDistribution(4000.0);
        double sum = 0;
        for (double v : small) {
            sum += v;
        }
        assertEquals(1.0, sum, 1e-9);
        // the monoisotopic peak is the largest for 1000 Da but not for 4000 Da
        assertTrue(small[0] > small[1]);
        assertTrue(large[0] < large[1]);
    }
}
