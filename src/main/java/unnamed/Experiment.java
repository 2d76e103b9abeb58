package unnamed;

/**
 * Identity, hashing and ordering use the name only; directory and the library flag are ignored.
 * The name must not be null.
 */
public class Experiment implements Comparable {
    public final String name;
    public final String directory;
    public final boolean library;

    public Experiment(String name, String directory, boolean library) {
        this.name = name;
        this.directory = directory;
        this.library = library;
    }

    public int compareName(Experiment o2) {
        return this.name.compareTo(o2.name);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Experiment) {
            return this.name.contentEquals(((Experiment) obj).name);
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
    public int compareTo(Object o2) {
        return compareName((Experiment) o2);
    }
}
