package umich.ms.msfiletoolbox;

/**
 * Own replacement (stubs/) for the spectra library's version info: the version of this replacement.
 */
public class MsftbxInfo {
    public static String getVersion() {
        // Fixed text, unlike the library's own version string.
        return "1.0 (own mzML/mzXML readers and stand-ins in stubs/)";
    }
}
