/*
 * Turns chemical formulas into monoisotopic masses and isotope peak lists. Formulas are maps from
 * symbol to count, built by stringToFormula from text, by peptideToMonoFormula from an amino acid
 * sequence, by getElementMapFromMonoMass as an averagine estimate from a mass, or by
 * subtractFormula from two others. calculateMass sums ELEMENT_MASSES, while calculateIsotopePeaks
 * convolves the per-symbol isotope lists in ISOTOPE_TABLE, pruning with the instance's abundance
 * cutoff. The static tables are filled in static initialisers in textual order, and later entries
 * and AVERAGINE_SCALE read earlier ones, so declaration order matters.
 */
package precise;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IsotopeDistribution {
    /**
     * Proton mass in daltons; no method here adds it, so calculateMass and calculateIsotopePeaks
     * give masses of the neutral formula.
     */
    public static final double PROTON = 1.00727647;
    /**
     * Mass gap between carbon-13 and carbon-12, that is 13.0033548378 minus 12.0.
     */
    public static final double C13_DIFF = 1.0033548378;

    /**
     * Matches one symbol with an optional parenthesised count: group 1 is the symbol including any
     * leading digits, so "13C" stays one key, group 3 is the whole "(n)" and group 4 its digits,
     * which may carry a minus sign. "HexNAc(2)" gives group 1 "HexNAc" and group 4 "2".
     */
    private static final Pattern FORMULA_PATTERN = Pattern.compile("((\\d+)?[A-Z][a-z]*)(\\(([\\d-]+)\\))?");

    /**
     * Mass per unit for each symbol: elements, labelled isotopes such as "13C" and "2H", and
     * composite blocks built from elements. calculateMass and the averagine estimate read it,
     * while calculateIsotopePeaks uses ISOTOPE_TABLE instead. For element symbols the value is the
     * mass of the first isotope listed for that symbol in ISOTOPE_TABLE.
     */
    private static final Map<String, Double> ELEMENT_MASSES = new HashMap<>();
    static {
        // monoisotopic masses
        ELEMENT_MASSES.put("-", 0.0);
        ELEMENT_MASSES.put("H", 1.0078246);
        ELEMENT_MASSES.put("He", 3.01603);
        ELEMENT_MASSES.put("Li", 6.015121);
        ELEMENT_MASSES.put("Be", 9.012182);
        ELEMENT_MASSES.put("B", 10.012937);
        ELEMENT_MASSES.put("C", 12.0);
        ELEMENT_MASSES.put("N", 14.0030732);
        ELEMENT_MASSES.put("N15", 15.0001088);
        ELEMENT_MASSES.put("O", 15.9949141);
        ELEMENT_MASSES.put("F", 18.9984032);
        ELEMENT_MASSES.put("Ne", 19.992435);
        ELEMENT_MASSES.put("Na", 22.989767);
        ELEMENT_MASSES.put("Mg", 23.985042);
        ELEMENT_MASSES.put("Al", 26.981539);
        ELEMENT_MASSES.put("Si", 27.976927);
        ELEMENT_MASSES.put("P", 30.973762);
        ELEMENT_MASSES.put("S", 31.97207);
        ELEMENT_MASSES.put("Cl", 34.9688531);
        ELEMENT_MASSES.put("Ar", 35.967545);
        ELEMENT_MASSES.put("K", 38.963707);
        ELEMENT_MASSES.put("Ca", 39.962591);
        ELEMENT_MASSES.put("Sc", 44.95591);
        ELEMENT_MASSES.put("Ti", 45.952629);
        ELEMENT_MASSES.put("V", 49.947161);
        ELEMENT_MASSES.put("Cr", 49.946046);
        ELEMENT_MASSES.put("Mn", 54.938047);
        ELEMENT_MASSES.put("Fe", 53.939612);
        ELEMENT_MASSES.put("Co", 58.933198);
        ELEMENT_MASSES.put("Ni", 57.935346);
        ELEMENT_MASSES.put("Cu", 62.939598);
        ELEMENT_MASSES.put("Zn", 63.929145);
        ELEMENT_MASSES.put("Ga", 68.92558);
        ELEMENT_MASSES.put("Ge", 69.92425);
        ELEMENT_MASSES.put("As", 74.921594);
        ELEMENT_MASSES.put("Se", 73.922475);
        ELEMENT_MASSES.put("Br", 78.918336);
        ELEMENT_MASSES.put("Kr", 77.914);
        ELEMENT_MASSES.put("Rb", 84.911794);
        ELEMENT_MASSES.put("Sr", 83.91343);
        ELEMENT_MASSES.put("Y", 88.905849);
        ELEMENT_MASSES.put("Zr", 89.904703);
        ELEMENT_MASSES.put("Nb", 92.906377);
        ELEMENT_MASSES.put("Mo", 91.906808);
        ELEMENT_MASSES.put("Tc", 98.0);
        ELEMENT_MASSES.put("Ru", 95.907599);
        ELEMENT_MASSES.put("Rh", 102.9055);
        ELEMENT_MASSES.put("Pd", 101.905634);
        ELEMENT_MASSES.put("Ag", 106.905092);
        ELEMENT_MASSES.put("Cd", 105.906461);
        ELEMENT_MASSES.put("In", 112.904061);
        ELEMENT_MASSES.put("Sn", 111.904826);
        ELEMENT_MASSES.put("Sb", 120.903821);
        ELEMENT_MASSES.put("Te", 119.904048);
        ELEMENT_MASSES.put("I", 126.904473);
        ELEMENT_MASSES.put("Xe", 123.905894);
        ELEMENT_MASSES.put("Cs", 132.905429);
        ELEMENT_MASSES.put("Ba", 129.906282);
        ELEMENT_MASSES.put("La", 137.90711);
        ELEMENT_MASSES.put("Ce", 135.90714);
        ELEMENT_MASSES.put("Pr", 140.907647);
        ELEMENT_MASSES.put("Nd", 141.907719);
        ELEMENT_MASSES.put("Pm", 145.0);
        ELEMENT_MASSES.put("Sm", 143.911998);
        ELEMENT_MASSES.put("Eu", 150.919847);
        ELEMENT_MASSES.put("Gd", 151.919786);
        ELEMENT_MASSES.put("Tb", 158.925342);
        ELEMENT_MASSES.put("Dy", 155.925277);
        ELEMENT_MASSES.put("Ho", 164.930319);
        ELEMENT_MASSES.put("Er", 161.928775);
        ELEMENT_MASSES.put("Tm", 168.934212);
        ELEMENT_MASSES.put("Yb", 167.933894);
        ELEMENT_MASSES.put("Lu", 174.94077);
        ELEMENT_MASSES.put("Hf", 173.940044);
        ELEMENT_MASSES.put("Ta", 179.947462);
        ELEMENT_MASSES.put("W", 179.946701);
        ELEMENT_MASSES.put("Re", 184.952951);
        ELEMENT_MASSES.put("Os", 183.952488);
        ELEMENT_MASSES.put("Ir", 190.960584);
        ELEMENT_MASSES.put("Pt", 189.959917);
        ELEMENT_MASSES.put("Au", 196.966543);
        ELEMENT_MASSES.put("Hg", 195.965807);
        ELEMENT_MASSES.put("Tl", 202.97232);
        ELEMENT_MASSES.put("Pb", 203.97302);
        ELEMENT_MASSES.put("Bi", 208.980374);
        ELEMENT_MASSES.put("Po", 209.0);
        ELEMENT_MASSES.put("At", 210.0);
        ELEMENT_MASSES.put("Rn", 222.0);
        ELEMENT_MASSES.put("Fr", 223.0);
        ELEMENT_MASSES.put("Ra", 226.025);
        ELEMENT_MASSES.put("Th", 232.038054);
        ELEMENT_MASSES.put("Pa", 231.0359);
        ELEMENT_MASSES.put("U", 234.040946);
        ELEMENT_MASSES.put("Np", 237.048);
        ELEMENT_MASSES.put("Pu", 244.0);
        ELEMENT_MASSES.put("Am", 243.0);
        ELEMENT_MASSES.put("Cm", 247.0);
        ELEMENT_MASSES.put("Bk", 247.0);
        ELEMENT_MASSES.put("Cf", 251.0);
        ELEMENT_MASSES.put("Es", 252.0);
        ELEMENT_MASSES.put("Fm", 257.0);
        ELEMENT_MASSES.put("Md", 258.0);
        ELEMENT_MASSES.put("No", 259.0);
        ELEMENT_MASSES.put("Lr", 260.0);
        ELEMENT_MASSES.put("13C", 13.0033554);
        ELEMENT_MASSES.put("15N", 15.0001088);
        ELEMENT_MASSES.put("18O", 17.9991616);
        ELEMENT_MASSES.put("2H", 2.0141021);

        // glycan building blocks
        ELEMENT_MASSES.put("dHex", ELEMENT_MASSES.get("C") * 6 + ELEMENT_MASSES.get("O") * 4 + ELEMENT_MASSES.get("H") * 10);
        // The composite entries from the line above onward read C, H, O, N, P and S, so they must
        // stay after the element puts; a missing key would unbox null and throw
        // NullPointerException during class initialisation.
        ELEMENT_MASSES.put("Hep", ELEMENT_MASSES.get("C") * 7 + ELEMENT_MASSES.get("O") * 6 + ELEMENT_MASSES.get("H") * 12);
        // Hex works out to 6 × 12 + 5 × 15.9949141 + 10 × 1.0078246 = 162.0528165.
        ELEMENT_MASSES.put("Hex", ELEMENT_MASSES.get("C") * 6 + ELEMENT_MASSES.get("O") * 5 + ELEMENT_MASSES.get("H") * 10);
        ELEMENT_MASSES.put("HexA", ELEMENT_MASSES.get("C") * 6 + ELEMENT_MASSES.get("O") * 6 + ELEMENT_MASSES.get("H") * 8);
        ELEMENT_MASSES.put("HexN", ELEMENT_MASSES.get("C") * 6 + ELEMENT_MASSES.get("O") * 4 + ELEMENT_MASSES.get("H") * 11 + ELEMENT_MASSES.get("N") * 1);
        ELEMENT_MASSES.put("HexNAc", ELEMENT_MASSES.get("C") * 8 + ELEMENT_MASSES.get("O") * 5 + ELEMENT_MASSES.get("N") * 1 + ELEMENT_MASSES.get("H") * 13);
        ELEMENT_MASSES.put("Kdn", ELEMENT_MASSES.get("C") * 9 + ELEMENT_MASSES.get("H") * 14 + ELEMENT_MASSES.get("O") * 8);
        ELEMENT_MASSES.put("Kdo", ELEMENT_MASSES.get("C") * 8 + ELEMENT_MASSES.get("H") * 12 + ELEMENT_MASSES.get("O") * 7);
        ELEMENT_MASSES.put("NeuAc", ELEMENT_MASSES.get("C") * 11 + ELEMENT_MASSES.get("H") * 17 + ELEMENT_MASSES.get("O") * 8 + ELEMENT_MASSES.get("N") * 1);
        ELEMENT_MASSES.put("NeuGc", ELEMENT_MASSES.get("C") * 11 + ELEMENT_MASSES.get("H") * 17 + ELEMENT_MASSES.get("O") * 9 + ELEMENT_MASSES.get("N") * 1);
        ELEMENT_MASSES.put("Pent", ELEMENT_MASSES.get("C") * 5 + ELEMENT_MASSES.get("O") * 4 + ELEMENT_MASSES.get("H") * 8);

        // other modifications
        ELEMENT_MASSES.put("Phos", ELEMENT_MASSES.get("O") * 3 + ELEMENT_MASSES.get("H") * 1 + ELEMENT_MASSES.get("P") * 1);
        ELEMENT_MASSES.put("Sulf", ELEMENT_MASSES.get("S") * 1 + ELEMENT_MASSES.get("O") * 3);

        // special modifications
        ELEMENT_MASSES.put("Water", ELEMENT_MASSES.get("H") * 2 + ELEMENT_MASSES.get("O") * 1);
        // Me is one C plus two H, and Ac is C2H2O; ISOTOPE_TABLE builds its "Ac" pattern from that
        // same composition.
        ELEMENT_MASSES.put("Me", ELEMENT_MASSES.get("C") + ELEMENT_MASSES.get("H") * 2);
        ELEMENT_MASSES.put("Ac", ELEMENT_MASSES.get("C") * 2 + ELEMENT_MASSES.get("H") * 2 + ELEMENT_MASSES.get("O") * 1);
    }

    /**
     * One line of an isotope pattern: a mass and its abundance. Both fields are final, so peak
     * lists are pruned or replaced but no peak changes in place; convolve uses mass -1 to mark a
     * bin whose abundance is zero.
     */
    static final class Peak {
        public final double mass;
        public final double abundance;

        public Peak(final double m, final double a) {
            this.mass = m;
            this.abundance = a;
        }
    }
    /**
     * Isotope masses and natural abundances for each symbol calculateIsotopePeaks can expand. That
     * method wraps these arrays in Arrays.asList views and only ever prunes lists built by
     * convolve, so the shared arrays are not altered; pruning such a fixed-size view directly
     * would throw UnsupportedOperationException once a peak fell below the cutoff.
     */
    private static final Map<String, Peak[]> ISOTOPE_TABLE = new HashMap<>();
    static {
        // isotope masses and natural abundances per element
        ISOTOPE_TABLE.put("H", new Peak[]{
                new Peak(1.0078246, 0.99985),
                new Peak(2.0141021, 0.00015)
        });
        // A labelled entry has a single peak of abundance 1, so every atom of it lands at the
        // labelled mass without scaling the pattern.
        ISOTOPE_TABLE.put("2H", new Peak[]{new Peak(2.0141021, 1.0)});
        ISOTOPE_TABLE.put("He", new Peak[]{
                new Peak(3.01603, 1.38e-6),
                new Peak(4.0026, 0.99999862)
        });
        ISOTOPE_TABLE.put("Li", new Peak[]{
                new Peak(6.015121, 0.075),
                new Peak(7.016003, 0.925)
        });
        ISOTOPE_TABLE.put("Be", new Peak[]{new Peak(9.012182, 1.0)});
        ISOTOPE_TABLE.put("B", new Peak[]{
                new Peak(10.012937, 0.199),
                new Peak(11.009305, 0.801)
        });
        // Two carbons convolve to 24.0 at 0.977983, 25.0033554 at 0.021895 and 26.0067108 at
        // 0.000123, which is the first step of the "Ac" entry below.
        ISOTOPE_TABLE.put("C", new Peak[]{
                new Peak(12.0, 0.98893),
                new Peak(13.0033554, 0.01107)
        });
        // A formula holding both "C" and "13C" treats them as separate symbols, so labelled and
        // natural carbons are expanded apart.
        ISOTOPE_TABLE.put("13C", new Peak[]{new Peak(13.0033554, 1.0)});
        ISOTOPE_TABLE.put("N", new Peak[]{
                new Peak(14.0030732, 0.996337),
                new Peak(15.0001088, 0.003663)
        });
        // "N15" and "15N" carry the same single labelled peak; stringToFormula can produce "15N",
        // but it reads "N15(2)" as N with count 1 followed by a skipped "15(2)".
        ISOTOPE_TABLE.put("N15", new Peak[]{new Peak(15.0001088, 1.0)});
        ISOTOPE_TABLE.put("15N", new Peak[]{new Peak(15.0001088, 1.0)});
        ISOTOPE_TABLE.put("O", new Peak[]{
                new Peak(15.9949141, 0.99759),
                new Peak(16.9991322, 0.000374),
                new Peak(17.9991616, 0.002036)
        });
        ISOTOPE_TABLE.put("18O", new Peak[]{new Peak(17.9991616, 1.0)});
        ISOTOPE_TABLE.put("F", new Peak[]{new Peak(18.9984032, 1.0)});
        ISOTOPE_TABLE.put("Ne", new Peak[]{
                new Peak(19.992435, 0.9048),
                new Peak(20.993843, 0.0027),
                new Peak(21.991383, 0.0925)
        });
        ISOTOPE_TABLE.put("Na", new Peak[]{new Peak(22.989767, 1.0)});
        ISOTOPE_TABLE.put("Mg", new Peak[]{
                new Peak(23.985042, 0.7899),
                new Peak(24.985837, 0.1),
                new Peak(25.982593, 0.1101)
        });
        ISOTOPE_TABLE.put("Al", new Peak[]{new Peak(26.981539, 1.0)});
        ISOTOPE_TABLE.put("Si", new Peak[]{
                new Peak(27.976927, 0.9223),
                new Peak(28.976495, 0.0467),
                new Peak(29.97377, 0.031)
        });
        ISOTOPE_TABLE.put("P", new Peak[]{new Peak(30.973762, 1.0)});
        ISOTOPE_TABLE.put("S", new Peak[]{
                new Peak(31.97207, 0.9502),
                new Peak(32.971456, 0.0075),
                new Peak(33.967866, 0.0421),
                new Peak(35.96708, 0.0002)
        });
        ISOTOPE_TABLE.put("Cl", new Peak[]{
                new Peak(34.9688531, 0.75529),
                new Peak(36.9659034, 0.24471)
        });
        ISOTOPE_TABLE.put("Ar", new Peak[]{
                new Peak(35.967545, 0.00337),
                new Peak(37.962732, 0.00063),
                new Peak(39.962384, 0.996)
        });
        ISOTOPE_TABLE.put("K", new Peak[]{
                new Peak(38.963707, 0.932581),
                new Peak(39.963999, 0.000117),
                new Peak(40.961825, 0.067302)
        });
        ISOTOPE_TABLE.put("Ca", new Peak[]{
                new Peak(39.962591, 0.96941),
                new Peak(41.958618, 0.00647),
                new Peak(42.958766, 0.00135),
                new Peak(43.95548, 0.02086),
                new Peak(45.953689, 0.00004),
                new Peak(47.952533, 0.00187)
        });
        ISOTOPE_TABLE.put("Sc", new Peak[]{new Peak(44.95591, 1.0)});
        ISOTOPE_TABLE.put("Ti", new Peak[]{
                new Peak(45.952629, 0.08),
                new Peak(46.951764, 0.073),
                new Peak(47.947947, 0.738),
                new Peak(48.947871, 0.055),
                new Peak(49.944792, 0.054)
        });
        ISOTOPE_TABLE.put("V", new Peak[]{
                new Peak(49.947161, 0.0025),
                new Peak(50.943962, 0.9975)
        });
        ISOTOPE_TABLE.put("Cr", new Peak[]{
                new Peak(49.946046, 0.04345),
                new Peak(51.940509, 0.8379),
                new Peak(52.940651, 0.095),
                new Peak(53.938882, 0.02365)
        });
        ISOTOPE_TABLE.put("Mn", new Peak[]{new Peak(54.938047, 1.0)});
        ISOTOPE_TABLE.put("Fe", new Peak[]{
                new Peak(53.939612, 0.059),
                new Peak(55.934939, 0.9172),
                new Peak(56.935396, 0.021),
                new Peak(57.933277, 0.0028)
        });
        ISOTOPE_TABLE.put("Co", new Peak[]{new Peak(58.933198, 1.0)});
        ISOTOPE_TABLE.put("Ni", new Peak[]{
                new Peak(57.935346, 0.6827),
                new Peak(59.930788, 0.261),
                new Peak(60.931058, 0.0113),
                new Peak(61.928346, 0.0359),
                new Peak(63.927968, 0.0091)
        });
        ISOTOPE_TABLE.put("Cu", new Peak[]{
                new Peak(62.939598, 0.6917),
                new Peak(64.927793, 0.3083)
        });
        ISOTOPE_TABLE.put("Zn", new Peak[]{
                new Peak(63.929145, 0.486),
                new Peak(65.926034, 0.279),
                new Peak(66.927129, 0.041),
                new Peak(67.924846, 0.188),
                new Peak(69.925325, 0.006)
        });
        ISOTOPE_TABLE.put("Ga", new Peak[]{
                new Peak(68.92558, 0.60108),
                new Peak(70.9247, 0.39892)
        });
        ISOTOPE_TABLE.put("Ge", new Peak[]{
                new Peak(69.92425, 0.205),
                new Peak(71.922079, 0.274),
                new Peak(72.923463, 0.078),
                new Peak(73.921177, 0.365),
                new Peak(75.921401, 0.078)
        });
        ISOTOPE_TABLE.put("As", new Peak[]{new Peak(74.921594, 1.0)});
        ISOTOPE_TABLE.put("Se", new Peak[]{
                new Peak(73.922475, 0.009),
                new Peak(75.919212, 0.091),
                new Peak(76.919912, 0.076),
                new Peak(77.919, 0.236),
                new Peak(79.91652, 0.499),
                new Peak(81.916698, 0.089)
        });
        ISOTOPE_TABLE.put("Br", new Peak[]{
                new Peak(78.918336, 0.5069),
                new Peak(80.916289, 0.4931)
        });
        ISOTOPE_TABLE.put("Kr", new Peak[]{
                new Peak(77.914, 0.0035),
                new Peak(79.91638, 0.0225),
                new Peak(81.913482, 0.116),
                new Peak(82.914135, 0.115),
                new Peak(83.911507, 0.57),
                new Peak(85.910616, 0.173)
        });
        ISOTOPE_TABLE.put("Rb", new Peak[]{
                new Peak(84.911794, 0.7217),
                new Peak(86.909187, 0.2783)
        });
        ISOTOPE_TABLE.put("Sr", new Peak[]{
                new Peak(83.91343, 0.0056),
                new Peak(85.909267, 0.0986),
                new Peak(86.908884, 0.07),
                new Peak(87.905619, 0.8258)
        });
        ISOTOPE_TABLE.put("Y", new Peak[]{new Peak(88.905849, 1.0)});
        ISOTOPE_TABLE.put("Zr", new Peak[]{
                new Peak(89.904703, 0.5145),
                new Peak(90.905644, 0.1122),
                new Peak(91.905039, 0.1715),
                new Peak(93.906314, 0.1738),
                new Peak(95.908275, 0.028)
        });
        ISOTOPE_TABLE.put("Nb", new Peak[]{new Peak(92.906377, 1.0)});
        ISOTOPE_TABLE.put("Mo", new Peak[]{
                new Peak(91.906808, 0.1484),
                new Peak(93.905085, 0.0925),
                new Peak(94.90584, 0.1592),
                new Peak(95.904678, 0.1668),
                new Peak(96.90602, 0.0955),
                new Peak(97.905406, 0.2413),
                new Peak(99.907477, 0.0963)
        });
        ISOTOPE_TABLE.put("Tc", new Peak[]{new Peak(98.0, 1.0)});
        ISOTOPE_TABLE.put("Ru", new Peak[]{
                new Peak(95.907599, 0.0554),
                new Peak(97.905287, 0.0186),
                new Peak(98.905939, 0.127),
                new Peak(99.904219, 0.126),
                new Peak(100.905582, 0.171),
                new Peak(101.904348, 0.316),
                new Peak(103.905424, 0.186)
        });
        ISOTOPE_TABLE.put("Rh", new Peak[]{new Peak(102.9055, 1.0)});
        ISOTOPE_TABLE.put("Pd", new Peak[]{
                new Peak(101.905634, 0.0102),
                new Peak(103.904029, 0.1114),
                new Peak(104.905079, 0.2233),
                new Peak(105.903478, 0.2733),
                new Peak(107.903895, 0.2646),
                new Peak(109.905167, 0.1172)
        });
        ISOTOPE_TABLE.put("Ag", new Peak[]{
                new Peak(106.905092, 0.51839),
                new Peak(108.904757, 0.48161)
        });
        ISOTOPE_TABLE.put("Cd", new Peak[]{
                new Peak(105.906461, 0.0125),
                new Peak(107.904176, 0.0089),
                new Peak(109.903005, 0.1249),
                new Peak(110.904182, 0.128),
                new Peak(111.902758, 0.2413),
                new Peak(112.9044, 0.1222),
                new Peak(113.903357, 0.2873),
                new Peak(115.904754, 0.0749)
        });
        ISOTOPE_TABLE.put("In", new Peak[]{
                new Peak(112.904061, 0.043),
                new Peak(114.90388, 0.957)
        });
        ISOTOPE_TABLE.put("Sn", new Peak[]{
                new Peak(111.904826, 0.0097),
                new Peak(113.902784, 0.0065),
                new Peak(114.903348, 0.0036),
                new Peak(115.901747, 0.1453),
                new Peak(116.902956, 0.0768),
                new Peak(117.901609, 0.2422),
                new Peak(118.90331, 0.0858),
                new Peak(119.9022, 0.3259),
                new Peak(121.90344, 0.0463),
                new Peak(123.905274, 0.0579)
        });
        ISOTOPE_TABLE.put("Sb", new Peak[]{
                new Peak(120.903821, 0.574),
                new Peak(122.904216, 0.426)
        });
        ISOTOPE_TABLE.put("Te", new Peak[]{
                new Peak(119.904048, 0.00095),
                new Peak(121.903054, 0.0259),
                new Peak(122.904271, 0.00905),
                new Peak(123.902823, 0.0479),
                new Peak(124.904433, 0.0712),
                new Peak(125.903314, 0.1893),
                new Peak(127.904463, 0.317),
                new Peak(129.906229, 0.3387)
        });
        ISOTOPE_TABLE.put("I", new Peak[]{new Peak(126.904473, 1.0)});
        ISOTOPE_TABLE.put("Xe", new Peak[]{
                new Peak(123.905894, 0.001),
                new Peak(125.904281, 0.0009),
                new Peak(127.903531, 0.0191),
                new Peak(128.90478, 0.264),
                new Peak(129.903509, 0.041),
                new Peak(130.905072, 0.212),
                new Peak(131.904144, 0.269),
                new Peak(133.905395, 0.104),
                new Peak(135.907214, 0.089)
        });
        ISOTOPE_TABLE.put("Cs", new Peak[]{new Peak(132.905429, 1.0)});
        ISOTOPE_TABLE.put("Ba", new Peak[]{
                new Peak(129.906282, 0.00106),
                new Peak(131.905042, 0.00101),
                new Peak(133.904486, 0.0242),
                new Peak(134.905665, 0.06593),
                new Peak(135.904553, 0.0785),
                new Peak(136.905812, 0.1123),
                new Peak(137.905232, 0.717)
        });
        ISOTOPE_TABLE.put("La", new Peak[]{
                new Peak(137.90711, 0.0009),
                new Peak(138.906347, 0.9991)
        });
        ISOTOPE_TABLE.put("Ce", new Peak[]{
                new Peak(135.90714, 0.0019),
                new Peak(137.905985, 0.0025),
                new Peak(139.905433, 0.8843),
                new Peak(141.909241, 0.1113)
        });
        ISOTOPE_TABLE.put("Pr", new Peak[]{new Peak(140.907647, 1.0)});
        ISOTOPE_TABLE.put("Nd", new Peak[]{
                new Peak(141.907719, 0.2713),
                new Peak(142.90981, 0.1218),
                new Peak(143.910083, 0.238),
                new Peak(144.91257, 0.083),
                new Peak(145.913113, 0.1719),
                new Peak(147.916889, 0.0576),
                new Peak(149.920887, 0.0564)
        });
        ISOTOPE_TABLE.put("Pm", new Peak[]{new Peak(145.0, 1.0)});
        ISOTOPE_TABLE.put("Sm", new Peak[]{
                new Peak(143.911998, 0.031),
                new Peak(146.914895, 0.15),
                new Peak(147.91482, 0.113),
                new Peak(148.917181, 0.138),
                new Peak(149.917273, 0.074),
                new Peak(151.919729, 0.267),
                new Peak(153.922206, 0.227)
        });
        ISOTOPE_TABLE.put("Eu", new Peak[]{
                new Peak(150.919847, 0.478),
                new Peak(152.921225, 0.522)
        });
        ISOTOPE_TABLE.put("Gd", new Peak[]{
                new Peak(151.919786, 0.002),
                new Peak(153.920861, 0.0218),
                new Peak(154.922618, 0.148),
                new Peak(155.922118, 0.2047),
                new Peak(156.923956, 0.1565),
                new Peak(157.924099, 0.2484),
                new Peak(159.927049, 0.2186)
        });
        ISOTOPE_TABLE.put("Tb", new Peak[]{new Peak(158.925342, 1.0)});
        ISOTOPE_TABLE.put("Dy", new Peak[]{
                new Peak(155.925277, 0.0006),
                new Peak(157.924403, 0.001),
                new Peak(159.925193, 0.0234),
                new Peak(160.92693, 0.189),
                new Peak(161.926795, 0.255),
                new Peak(162.928728, 0.249),
                new Peak(163.929171, 0.282)
        });
        ISOTOPE_TABLE.put("Ho", new Peak[]{new Peak(164.930319, 1.0)});
        ISOTOPE_TABLE.put("Er", new Peak[]{
                new Peak(161.928775, 0.0014),
                new Peak(163.929198, 0.0161),
                new Peak(165.93029, 0.336),
                new Peak(166.932046, 0.2295),
                new Peak(167.932368, 0.268),
                new Peak(169.935461, 0.149)
        });
        ISOTOPE_TABLE.put("Tm", new Peak[]{new Peak(168.934212, 1.0)});
        ISOTOPE_TABLE.put("Yb", new Peak[]{
                new Peak(167.933894, 0.0013),
                new Peak(169.934759, 0.0305),
                new Peak(170.936323, 0.143),
                new Peak(171.936378, 0.219),
                new Peak(172.938208, 0.1612),
                new Peak(173.938859, 0.318),
                new Peak(175.942564, 0.127)
        });
        ISOTOPE_TABLE.put("Lu", new Peak[]{
                new Peak(174.94077, 0.9741),
                new Peak(175.942679, 0.0259)
        });
        ISOTOPE_TABLE.put("Hf", new Peak[]{
                new Peak(173.940044, 0.00162),
                new Peak(175.941406, 0.05206),
                new Peak(176.943217, 0.18606),
                new Peak(177.943696, 0.27297),
                new Peak(178.945812, 0.13629),
                new Peak(179.946545, 0.351)
        });
        ISOTOPE_TABLE.put("Ta", new Peak[]{
                new Peak(179.947462, 0.00012),
                new Peak(180.947992, 0.99988)
        });
        ISOTOPE_TABLE.put("W", new Peak[]{
                new Peak(179.946701, 0.0012),
                new Peak(181.948202, 0.263),
                new Peak(182.95022, 0.1428),
                new Peak(183.950928, 0.307),
                new Peak(185.954357, 0.286)
        });
        ISOTOPE_TABLE.put("Re", new Peak[]{
                new Peak(184.952951, 0.374),
                new Peak(186.955744, 0.626)
        });
        ISOTOPE_TABLE.put("Os", new Peak[]{
                new Peak(183.952488, 0.0002),
                new Peak(185.95383, 0.0158),
                new Peak(186.955741, 0.016),
                new Peak(187.95586, 0.133),
                new Peak(188.958137, 0.161),
                new Peak(189.958436, 0.264),
                new Peak(191.961467, 0.41)
        });
        ISOTOPE_TABLE.put("Ir", new Peak[]{
                new Peak(190.960584, 0.373),
                new Peak(192.962917, 0.627)
        });
        ISOTOPE_TABLE.put("Pt", new Peak[]{
                new Peak(189.959917, 0.0001),
                new Peak(191.961019, 0.0079),
                new Peak(193.962655, 0.329),
                new Peak(194.964766, 0.338),
                new Peak(195.964926, 0.253),
                new Peak(197.967869, 0.072)
        });
        ISOTOPE_TABLE.put("Au", new Peak[]{new Peak(196.966543, 1.0)});
        ISOTOPE_TABLE.put("Hg", new Peak[]{
                new Peak(195.965807, 0.0015),
                new Peak(197.966743, 0.1),
                new Peak(198.968254, 0.169),
                new Peak(199.9683, 0.231),
                new Peak(200.970277, 0.132),
                new Peak(201.970617, 0.298),
                new Peak(203.973467, 0.0685)
        });
        ISOTOPE_TABLE.put("Tl", new Peak[]{
                new Peak(202.97232, 0.29524),
                new Peak(204.974401, 0.70476)
        });
        ISOTOPE_TABLE.put("Pb", new Peak[]{
                new Peak(203.97302, 0.014),
                new Peak(205.97444, 0.241),
                new Peak(206.975872, 0.221),
                new Peak(207.976627, 0.524)
        });
        ISOTOPE_TABLE.put("Bi", new Peak[]{new Peak(208.980374, 1.0)});
        ISOTOPE_TABLE.put("Po", new Peak[]{new Peak(209.0, 1.0)});
        ISOTOPE_TABLE.put("At", new Peak[]{new Peak(210.0, 1.0)});
        ISOTOPE_TABLE.put("Rn", new Peak[]{new Peak(222.0, 1.0)});
        ISOTOPE_TABLE.put("Fr", new Peak[]{new Peak(223.0, 1.0)});
        ISOTOPE_TABLE.put("Ra", new Peak[]{new Peak(226.025, 1.0)});
        // "Ac" is the acetyl block C2H2O here, as in ELEMENT_MASSES, so mass and pattern agree.
        ISOTOPE_TABLE.put("Ac", convolve(convolve(Arrays.asList(ISOTOPE_TABLE.get("C")), Arrays.asList(ISOTOPE_TABLE.get("C"))),
                convolve(convolve(Arrays.asList(ISOTOPE_TABLE.get("H")), Arrays.asList(ISOTOPE_TABLE.get("H"))),
                        Arrays.asList(ISOTOPE_TABLE.get("O")))).toArray(new Peak[0]));
        ISOTOPE_TABLE.put("Th", new Peak[]{new Peak(232.038054, 1.0)});
        ISOTOPE_TABLE.put("Pa", new Peak[]{new Peak(231.0359, 1.0)});
        ISOTOPE_TABLE.put("U", new Peak[]{
                new Peak(234.040946, 0.000055),
                new Peak(235.043924, 0.0072),
                new Peak(238.050784, 0.992745)
        });
        ISOTOPE_TABLE.put("Np", new Peak[]{new Peak(237.048, 1.0)});
        ISOTOPE_TABLE.put("Pu", new Peak[]{new Peak(244.0, 1.0)});
        ISOTOPE_TABLE.put("Am", new Peak[]{new Peak(243.0, 1.0)});
        ISOTOPE_TABLE.put("Cm", new Peak[]{new Peak(247.0, 1.0)});
        ISOTOPE_TABLE.put("Bk", new Peak[]{new Peak(247.0, 1.0)});
        ISOTOPE_TABLE.put("Cf", new Peak[]{new Peak(251.0, 1.0)});
        ISOTOPE_TABLE.put("Es", new Peak[]{new Peak(252.0, 1.0)});
        ISOTOPE_TABLE.put("Fm", new Peak[]{new Peak(257.0, 1.0)});
        ISOTOPE_TABLE.put("Md", new Peak[]{new Peak(258.0, 1.0)});
        ISOTOPE_TABLE.put("No", new Peak[]{new Peak(259.0, 1.0)});
        ISOTOPE_TABLE.put("Lr", new Peak[]{new Peak(260.0, 1.0)});
    }
    /**
     * Absolute abundance threshold: after every convolution in calculateIsotopePeaks, peaks at or
     * below it are dropped. It is not scaled to the largest peak.
     */
    private final double cutoff;

    /**
     * Reciprocal of the mass of one averagine unit C4.9384 H7.7583 N1.3577 O1.4773 S0.0417, about
     * 111.054, so multiplying a mass by it gives the number of units. It reads ELEMENT_MASSES, so
     * it must stay after that table's static block.
     */
    private static final double AVERAGINE_SCALE = 1.0 / (4.9384 * ELEMENT_MASSES.get("C") + 7.7583 * ELEMENT_MASSES.get("H")
            + 1.3577 * ELEMENT_MASSES.get("N") + 1.4773 * ELEMENT_MASSES.get("O") + 0.0417 * ELEMENT_MASSES.get("S"));

    /**
     * The cutoff is fixed for the object's life; a cutoff of 0 still removes zero-abundance bins,
     * and a negative one keeps every bin until the final relative pruning.
     */
    public IsotopeDistribution(final double cutoff) {
        this.cutoff = cutoff;
    }

    /**
     * Estimates a formula for monoisotopic mass m from the averagine composition: C, N, O and S
     * are the rounded multiples of the unit count, and H takes whatever mass is left. For m =
     * 1000, x is about 9.0046, giving C44, N12, O13 and S0 (0.375 rounds to 0), then H =
     * round(96.029 / 1.0078246) = 95.
     */
    public Map<String, Integer> getElementMapFromMonoMass(final double m) {
        final double x = m * AVERAGINE_SCALE;
        final int numC = (int) Math.round(4.9384 * x);
        final int numN = (int) Math.round(1.3577 * x);
        final int numO = (int) Math.round(1.4773 * x);
        final int numS = (int) Math.round(0.0417 * x);
        // Fitting H to the remainder keeps the formula's mass within half a hydrogen of m, so mass
        // lost by rounding C, N, O and S down moves onto extra hydrogens, as in the 1000 example
        // where H rises from about 70 to 95.
        final int numH = (int) Math.round((m - numC * ELEMENT_MASSES.get("C")
                - numN * ELEMENT_MASSES.get("N") - numO * ELEMENT_MASSES.get("O")
                - numS * ELEMENT_MASSES.get("S")) / ELEMENT_MASSES.get("H"));
        final Map<String, Integer> map = new HashMap<>();
        // Counts of zero or below are left out, so m = 0 gives an empty map; every key that can
        // appear has an ISOTOPE_TABLE entry, so the map can go straight to calculateIsotopePeaks.
        if (numC > 0) {
            map.put("C", numC);
        }
        if (numN > 0) {
            map.put("N", numN);
        }
        if (numO > 0) {
            map.put("O", numO);
        }
        if (numS > 0) {
            map.put("S", numS);
        }
        if (numH > 0) {
            map.put("H", numH);
        }
        return map;
    }

    /**
     * Builds the isotope pattern of a formula by convolving, symbol by symbol, the distribution
     * for its atom count into a running result. Each count is handled by binary exponentiation:
     * lists for 1, 2, 4, ... atoms are squared from the previous one, and those matching set bits
     * of the count are convolved in, pruning at cutoff after each convolution. Peak masses start
     * at 0, so they are neutral masses, and abundances stay absolute rather than scaled to the
     * largest peak. An empty map returns the single peak (0.0, 1.0).
     */
    public List<Peak> calculateIsotopePeaks(final Map<String, Integer> elMap) {
        List<Peak> result = new ArrayList<>();
        // A peak at mass 0 with abundance 1 is the identity for convolve, so the first symbol's
        // list passes through unchanged.
        result.add(new Peak(0.0, 1.0)); // start at 0 mass
        // convolve the distribution of each element in, by repeated squaring of its peak table
        for (String element : elMap.keySet()) {
            // Entry k holds the pruned distribution of 2^k atoms of the current symbol; entry 0 is
            // the raw table view and is never pruned.
            final List<List<Peak>> peakTable = new ArrayList<>();
            // Every key in elMap must be present in ISOTOPE_TABLE. A missing key yields a null
            // array, and Arrays.asList rejects that with a NullPointerException. The glycan and
            // modification names in ELEMENT_MASSES have no entry here, except "Ac", the acetyl group
            // in both maps.
            peakTable.add(Arrays.asList(ISOTOPE_TABLE.get(element)));
            // A count of zero or below runs the loop below zero times, so such a symbol adds
            // nothing, though its table lookup above still runs.
            final int num = elMap.get(element);
            // a walks the bits of the count from lowest, x is the current bit and k its position.
            // For num = 5 (binary 101): k = 0 convolves in the one-atom list; k = 1 squares it
            // into the two-atom list but skips it; k = 2 squares again into the four-atom list and
            // convolves that in, giving 1 + 4 = 5 atoms in four convolutions.
            for (int k = 0, a = num, x = a & 1; a > 0; a >>= 1, k++, x = a & 1) {
                // The table is rebuilt for each symbol, so k reaches its size on every iteration
                // after the first; the square is needed even when the current bit is 0 because
                // higher bits build on it.
                if (k == peakTable.size()) { // peak table must be extended and pruned when needed
                    peakTable.add(convolve(peakTable.get(k - 1), peakTable.get(k - 1)));
                    removeBelow(peakTable.get(k), cutoff);
                }
                // Pruning right after each product bounds growth, since convolve returns al + bl -
                // 1 peaks and the lists would otherwise lengthen with every step.
                if (x != 0) { // this is odd: remainder is 1
                    removeBelow((result = convolve(result, peakTable.get(k))), cutoff);
                }
            }
        }
        // The largest abundance sets the final threshold: it is 1e-6 unless that peak is below
        // 0.01, when it becomes peak × 1e-4, e.g. 5e-7 for a largest peak of 0.005.
        double maxPeak = 0.0;
        for (Peak p : result) {
            if (p.abundance > maxPeak) {
                maxPeak = p.abundance;
            }
        }
        // drop peaks that are negligible relative to the largest one
        removeBelow(result, Math.min(1e-6, maxPeak * 1e-4));
        // Peaks stay in the order convolve produced them, by summed table index; zero-abundance
        // bins with mass -1 are gone here because the final threshold is never negative.
        return result;
    }

    /**
     * Sums unit mass times count over the map, so negative counts subtract. Water {H=2, O=1} gives
     * 2 × 1.0078246 + 15.9949141 = 18.0105633. A key missing from ELEMENT_MASSES unboxes null and
     * throws NullPointerException.
     */
    public static double calculateMass(final Map<String, Integer> elements) {
        double result = 0.0;
        for (Map.Entry<String, Integer> e : elements.entrySet()) {
            result += ELEMENT_MASSES.get(e.getKey()) * e.getValue();
        }
        return result;
    }

    /**
     * Returns a new map with the subtrahend's counts taken away, leaving both inputs unchanged.
     * Keys absent from the minuend come out negative, and counts that reach zero stay as 0
     * entries; calculateMass subtracts negative counts, while calculateIsotopePeaks ignores counts
     * of zero or below.
     */
    public static Map<String, Integer> subtractFormula(Map<String, Integer> minuend, Map<String, Integer> subtrahend) {
        Map<String, Integer> result = new HashMap<>(minuend);
        for (Map.Entry<String, Integer> formulaEl : subtrahend.entrySet()) {
            // must return 0 by default
            result.put(formulaEl.getKey(),
                    result.getOrDefault(formulaEl.getKey(), 0) - formulaEl.getValue());
        }
        return result;
    }


    private static final Map<Character, Map<String, Integer>> AMINO_ACID_FORMULAS = new HashMap<>();
    static {
        // standard amino acids
        AMINO_ACID_FORMULAS.put('A', Map.of("C", 3, "H", 5, "N", 1, "O", 1));
        AMINO_ACID_FORMULAS.put('R', Map.of("C", 6, "H", 12, "N", 4, "O", 1));
        AMINO_ACID_FORMULAS.put('N', Map.of("C", 4, "H", 6, "N", 2, "O", 2));
        AMINO_ACID_FORMULAS.put('D', Map.of("C", 4, "H", 5, "N", 1, "O", 3));
        AMINO_ACID_FORMULAS.put('C', Map.of("C", 3, "H", 5, "N", 1, "O", 1, "S", 1));
        AMINO_ACID_FORMULAS.put('E', Map.of("C", 5, "H", 7, "N", 1, "O", 3));
        AMINO_ACID_FORMULAS.put('Q', Map.of("C", 5, "H", 8, "N", 2, "O", 2));
        AMINO_ACID_FORMULAS.put('G', Map.of("C", 2, "H", 3, "N", 1, "O", 1));
        AMINO_ACID_FORMULAS.put('H', Map.of("C", 6, "H", 7, "N", 3, "O", 1));
        AMINO_ACID_FORMULAS.put('I', Map.of("C", 6, "H", 11, "N", 1, "O", 1));
        AMINO_ACID_FORMULAS.put('L', Map.of("C", 6, "H", 11, "N", 1, "O", 1));
        AMINO_ACID_FORMULAS.put('K', Map.of("C", 6, "H", 12, "N", 2, "O", 1));
        AMINO_ACID_FORMULAS.put('M', Map.of("C", 5, "H", 9, "N", 1, "O", 1, "S", 1));
        AMINO_ACID_FORMULAS.put('F', Map.of("C", 9, "H", 9, "N", 1, "O", 1));
        AMINO_ACID_FORMULAS.put('P', Map.of("C", 5, "H", 7, "N", 1, "O", 1));
        AMINO_ACID_FORMULAS.put('S', Map.of("C", 3, "H", 5, "N", 1, "O", 2));
        AMINO_ACID_FORMULAS.put('T', Map.of("C", 4, "H", 7, "N", 1, "O", 2));
        AMINO_ACID_FORMULAS.put('W', Map.of("C", 11, "H", 10, "N", 2, "O", 1));
        AMINO_ACID_FORMULAS.put('Y', Map.of("C", 9, "H", 9, "N", 1, "O", 2));
        AMINO_ACID_FORMULAS.put('V', Map.of("C", 5, "H", 9, "N", 1, "O", 1));

        // non-standard
        AMINO_ACID_FORMULAS.put('O', Map.of("C", 12, "H", 19, "N", 3, "O", 2));
        // selenocysteine
        AMINO_ACID_FORMULAS.put('U', Map.of("C", 3, "H", 5, "N", 1, "O", 1, "Se", 1));
    }

    /**
     * Sums residue formulas and adds one H2O for the two termini, so "G" gives C2H5NO2 and an
     * empty sequence gives H2O alone. Letters are upper-cased first, so lower case is accepted.
     * Any other character throws IllegalArgumentException.
     */
    public static Map<String, Integer> peptideToMonoFormula (String sequence) {
        Map<String, Integer> result = new HashMap<>();
        // Upper-casing before lookup lets the table hold upper-case keys only; codes with no
        // entry, such as B, X or Z, reach the throw below.
        for (char c : sequence.toUpperCase().toCharArray()) {
            Map<String, Integer> aaFormula = AMINO_ACID_FORMULAS.get(c);
            if (aaFormula == null) {
                throw new IllegalArgumentException("Could not find amino acid formula for " + c);
            } else {
                for (Map.Entry<String, Integer> formulaEl : aaFormula.entrySet()) {
                    // must return 0 by default
                    result.put(formulaEl.getKey(),
                            result.getOrDefault(formulaEl.getKey(), 0) + formulaEl.getValue());
                }
            }
        }

        // terminal hydrogen and oxygen
        result.put("H", result.getOrDefault("H", 0) + 2);
        result.put("O", result.getOrDefault("O", 0) + 1);

        return result;
    }

    /**
     * Parses text such as "C(6)H(12)O(6)" or "Hex(5)HexNAc(4)" into symbol counts. A symbol
     * without a parenthesised count counts as 1, and counts must be in parentheses: in "C6H12" the
     * 6 is read as a prefix of the next symbol, giving {C=1, 6H=1}. A symbol seen twice keeps only
     * its last count, characters the pattern cannot match are skipped, and an empty string gives
     * an empty map.
     */
    public static Map<String, Integer> stringToFormula (String formulaString) {
        Map<String, Integer> result = new HashMap<>();
        Matcher m = FORMULA_PATTERN.matcher(formulaString.trim()); // possible whitespace around molecular formula
        while (m.find()) {
            if (m.group(3) == null) {
                // no parentheses
                result.put(m.group(1), 1);
            } else {
                // Group 4 admits minus signs, so "H(-2)" yields -2, which calculateMass then
                // subtracts; a count such as "(2-1)" or "(-)" makes Integer.parseInt throw
                // NumberFormatException.
                result.put(m.group(1), Integer.parseInt(m.group(4)));
            }
        }
        return result;
    }

    /**
     * Multiplies two isotope distributions: output index k collects every pair (i, j) with i + j =
     * k, summing their abundance products and taking the abundance-weighted mean of their summed
     * masses, so peaks are binned by list position rather than by mass. The result is a new list
     * of al + bl - 1 peaks, and an empty input gives an empty list. For two carbon tables, k = 1
     * merges (0,1) and (1,0), each 0.98893 × 0.01107 = 0.010947, into one peak of 0.021895 at
     * 25.0033554.
     */
    private static List<Peak> convolve(final List<Peak> a, final List<Peak> b) {
        List<Peak> c = new ArrayList<>();
        int i, j, k, im, ip;
        double h, r, cm, cp;
        final int al = a.size();
        final int bl = b.size();
        if (al == 0 || bl == 0) {
            return c;
        }
        for (k = 0; k < al + bl - 1; k++) {
            h = r = 0;
            // ip and im bound i so that j = k - i stays within 0..bl-1; with al = 2 and bl = 3, k
            // = 3 allows only i = 1, j = 2.
            ip = Math.max(0, k - bl + 1);
            im = Math.min(al - 1, k);
            for (i = ip; i <= im; i++) {
                j = k - i;
                cp = a.get(i).abundance * b.get(j).abundance;
                cm = a.get(i).mass + b.get(j).mass;
                h += cp;
                r += cp * cm;
            }
            // A bin whose products are all zero has no weighted mean, so it gets mass -1 and
            // abundance 0; removeBelow drops it whenever the threshold is 0 or more.
            if (h == 0) {
                c.add(new Peak(-1, h));
            } else {
                c.add(new Peak(r / h, h));
            }
        }
        return c;
    }

    /**
     * Removes in place every peak whose abundance is at or below c, so equal values go too and a
     * negative c removes nothing. Matches are gathered first and removed afterwards, since
     * removing inside the for-each loop could throw ConcurrentModificationException; removeAll
     * matches by identity because Peak does not override equals. The list must support removal,
     * which Arrays.asList views do not.
     */
    private static void removeBelow(final List<Peak> list, final double c) {
        List<Peak> toRemove = new LinkedList<>();
        for (Peak p : list) {
            if (p.abundance <= c) {
                toRemove.add(p);
            }
        }
        list.removeAll(toRemove);
    }
}
