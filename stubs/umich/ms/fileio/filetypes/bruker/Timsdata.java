package umich.ms.fileio.filetypes.bruker;

/**
 * Stand-in (stubs/) for the spectra library's binding to the vendor's native timsdata library,
 * which cannot be had for this build: no native library is loaded; .d folders are read in the
 * stand-in form of BrukerTdfFileBase.
 */
public class Timsdata {
    public static String getLoadedLibName() {
        return "none (stand-in .d reader)";
    }
}
