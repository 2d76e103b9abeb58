/*
 * Checks the isotope calculator from several entry points: the elemental formula and monoisotopic
 * mass of a peptide, the peak list computed from a formula, how labelled atoms and the acetyl
 * block enter that list, the averagine formula for a bare mass, and the normalized distribution
 * that the API class returns. Peaks are checked through masses, mass differences and abundance
 * ratios, and once through a direct abundance comparison between two formulas.
 */
package precise;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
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
        // The residues of PEPTIDE plus one water give C34H53N7O15, whose monoisotopic mass is
        // about 799.36 Da.
        assertEquals(Map.of("C", 34, "H", 53, "N", 7, "O", 15), formula);
        assertEquals(799.35996, IsotopeDistribution.calculateMass(formula), 1e-4);

        List<IsotopeDistribution.Peak> peaks = new IsotopeDistribution(1e-32).calculateIsotopePeaks(formula);
        // The first peak is the monoisotopic one, so its mass must equal calculateMass of the same
        // formula.
        assertEquals(799.35996, peaks.get(0).mass, 1e-4);
        // isotope spacing is about 1.003 Da
        assertEquals(1.0030, peaks.get(1).mass - peaks.get(0).mass, 1e-3);
        // M+1 / M = sum over elements of count * heavy / light abundance: 0.4199 for C34H53N7O15
        assertEquals(0.4199, peaks.get(1).abundance / peaks.get(0).abundance, 1e-3);
    }

    @Test
    void labelledAtomsAndTheAcetylBlockShiftThePatternWithoutScalingIt() {
        IsotopeDistribution calculator = new IsotopeDistribution(1e-32);
        // The unlabelled formula here is the same as the labelled one minus its 8 deuterium and 2
        // oxygen-18 atoms, so it serves as the reference.
        List<IsotopeDistribution.Peak> plain = calculator.calculateIsotopePeaks(Map.of("C", 34, "H", 45, "N", 7, "O", 13));
        Map<String, Integer> labelled = Map.of("C", 34, "H", 45, "2H", 8, "N", 7, "O", 13, "18O", 2);
        List<IsotopeDistribution.Peak> peaks = calculator.calculateIsotopePeaks(labelled);
        // Equal monoisotopic abundance means the labelled atoms shift the mass without adding
        // spread of their own to the pattern.
        assertEquals(plain.get(0).abundance, peaks.get(0).abundance, 1e-9);
        // Expected mass: the unlabelled monoisotopic mass plus 8 × 2.0141021 for deuterium plus 2
        // × 17.9991616 for oxygen-18.
        assertEquals(IsotopeDistribution.calculateMass(Map.of("C", 34, "H", 45, "N", 7, "O", 13)) + 8 * 2.0141021 + 2 * 17.9991616, peaks.get(0).mass, 1e-4);

        Map<String, Integer> acetylated = Map.of("C", 34, "H", 53, "N", 7, "O", 15, "Ac", 1);
        // With the Ac key present, the monoisotopic peak and calculateMass must still agree.
        assertEquals(IsotopeDistribution.calculateMass(acetylated), calculator.calculateIsotopePeaks(acetylated).get(0).mass, 1e-4);
    }

    @Test
    void unknownResidueThrowsInsteadOfEndingTheProgram() {
        // X has no residue entry, so the conversion must fail with an exception the caller can
        // catch.
        assertThrows(IllegalArgumentException.class, () -> IsotopeDistribution.peptideToMonoFormula("PEPTXDE"));
    }

    @Test
    void formulaOfAMassFollowsAveragineProportions() {
        Map<String, Integer> formula = new IsotopeDistribution(1e-32).getElementMapFromMonoMass(1000);
        assertEquals(Map.of("C", 44, "H", 95, "N", 12, "O", 13), formula);
        // Integer atom counts cannot hit 1000 Da exactly, so the mass of the derived formula only
        // has to come within 0.6 Da.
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
        // The API normalizes the distribution, so its entries sum to 1.
        assertEquals(1.0, sum, 1e-9);
        // the monoisotopic peak is the largest for 1000 Da but not for 4000 Da
        assertTrue(small[0] > small[1]);
        // At 4000 Da the extra carbons make M+1 more abundant than the monoisotopic peak.
        assertTrue(large[0] < large[1]);
    }
}
