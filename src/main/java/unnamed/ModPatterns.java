package unnamed;

import java.util.regex.Pattern;

/**
 * Patterns for the "Assigned Modifications" text of a PSM table, such as
 * "N-term(42.0106), 5C(57.0215), C-term(-0.9840)".
 */
public class ModPatterns {
    /**
     * The N-term modification; group 1 is the mass.
     */
    public static final Pattern nTermPattern = Pattern.compile("N-term\\((-?[0-9.]+)\\)");
    /**
     * The C-term modification; group 1 is the mass.
     */
    public static final Pattern cTermPattern = Pattern.compile("C-term\\((-?[0-9.]+)\\)");
    /**
     * One residue modification, matched repeatedly; group 1 is the 1-based position, group 2 the
     * residue letter and group 3 the mass.
     */
    public static final Pattern residuePattern = Pattern.compile("([0-9]+)([A-Z])\\((-?[0-9.]+)\\)");
}
