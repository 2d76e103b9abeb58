/*
 * Pairs a one-character symbol with a float value. Equality and hashing compare the toString text,
 * which includes the value to four decimals only when its magnitude exceeds 0.1. So 'C' with 0.05
 * equals 'C' with -0.02, and values that print alike compare equal.
 */
package unnamed;

public class ElementAbundance implements Comparable {
    public final char symbol;
    public final float value;

    public ElementAbundance(char symbol, float value) {
        this.symbol = symbol;
        this.value = value;
    }

    public boolean isSignificant() {
        return Math.abs(value) > 0.1;
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof ElementAbundance) {
            return obj.toString().contentEquals(toString());
        }
        return false;
    }

    public ElementAbundance copy() {
        return new ElementAbundance(symbol, value);
    }

    @Override
    public String toString() {
        if (isSignificant()) {
            // For example, 'N' with 0.5 prints as N[0.5000].
            return String.format("%c[%.4f]", symbol, value);
        }
        return String.valueOf(symbol);
    }

    public int compareSymbol(ElementAbundance o1) {
        if (symbol < o1.symbol) {
            return -1;
        }
        if (symbol > o1.symbol) {
            return 1;
        }
        return Float.compare(value, o1.value);
    }

    @Override
    public Object clone() {
        return this.copy();
    }

    @Override
    public int compareTo(Object o) {
        return compareSymbol((ElementAbundance) o);
    }
}
