package umich.ms.datatypes.scan;

/**
 * Own replacement (stubs/) for the spectra library's storage strategy. The replacement always keeps
 * decoded spectra in memory, which is what STRONG asks for.
 */
public enum StorageStrategy {
    STRONG
}
