package unnamed;

/**
 * Only the name counts for equality, hashing and ordering; two identifiers differing only in
 * namespace, scope, category or suffix are equal.
 */
public class Identifier implements Comparable {

    public final String name;
    public final String namespace;
    public final String scope;
    public final String category;
    public final String suffix;

    public Identifier(String name, String namespace, String scope, String category, String suffix) {
        this.name = name;
        this.namespace = namespace;
        this.scope = scope;
        this.category = category;
        this.suffix = suffix;
    }

    /**
     * Every part but the name is set to an empty string, never null.
     */
    public Identifier(String name) {
        this.name = name;
        this.namespace = "";
        this.scope = "";
        this.category = "";
        this.suffix = "";
    }

    public int compareIdentifiers(Identifier id) {
        return this.name.compareTo(id.name);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Identifier) {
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
        return this.compareIdentifiers((Identifier) o);
    }

}
