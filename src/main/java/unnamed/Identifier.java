/*
 * Immutable holder for a name and four descriptive strings; compareTo forwards to
 * compareIdentifiers, which orders by name using case-sensitive String.compareTo.
 */
package unnamed;

/**
 * Only the name counts for equality, hashing and ordering; two identifiers differing only in
 * protein ID, entry name, gene or description are equal.
 */
public class Identifier implements Comparable {

    public final String name;
    public final String proteinId;
    public final String entryName;
    public final String gene;
    public final String description;

    public Identifier(String name, String proteinId, String entryName, String gene, String description) {
        this.name = name;
        this.proteinId = proteinId;
        this.entryName = entryName;
        this.gene = gene;
        this.description = description;
    }

    /**
     * The four non-name fields become empty strings, not null, so any reader can call String
     * methods on them.
     */
    public Identifier(String name) {
        this.name = name;
        this.proteinId = "";
        this.entryName = "";
        this.gene = "";
        this.description = "";
    }

    public int compareIdentifiers(Identifier id) {
        return this.name.compareTo(id.name);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Identifier) {
            // Against a String, contentEquals matches equals; a null name on either side throws
            // NullPointerException.
            return this.name.contentEquals(((Identifier) obj).name);
        }
        return false;
    }

    @Override
    public String toString() {
        return this.name;
    }

    @Override
    public int hashCode() {
        return this.name.hashCode();
    }

    @Override
    public int compareTo(Object o) {
        // The unchecked cast throws ClassCastException when given anything other than an
        // Identifier.
        return this.compareIdentifiers((Identifier) o);
    }

}
