import welvivan.api.Entry;
import welvivan.api.WelviVanAPI;

/**
 * Opens a run without ion mobility, builds its index and asks both XIC calls for one peptide ion.
 * Run after `mvn -B package`:
 * java -cp target/WelviVan.jar examples/XicExample.java run.mzML 464.7347 1.5 2
 * (m/z of the monoisotopic peak, retention time in minutes, charge).
 */
public class XicExample {
    public static void main(String[] args) {
        // args[0] is the run path, then m/z, retention time in minutes and charge. Fewer arguments
        // throw ArrayIndexOutOfBoundsException.
        float mz = Float.parseFloat(args[1]);
        float rt = Float.parseFloat(args[2]);
        int charge = Integer.parseInt(args[3]);
        // threads, m/z tolerance 10 ppm, RT tolerance 0.4 min, IM tolerance 0.05, at least 2 isotopes, at least 3 scans, no ion mobility
        WelviVanAPI api = new WelviVanAPI(args[0], Runtime.getRuntime().availableProcessors(), 10, 0.4f, 0.05f, 2, 3, true);
        // The index has to be built before either XIC call.
        api.buildIndex();
        // ion mobility 0 and compensation voltage 0: the run has neither
        print("quantXIC123 (isotope envelope)", api.quantXIC123(mz, rt, 0, charge, 0));
        print("quantXIC (monoisotopic peak)", api.quantXIC(mz, rt, 0, charge, 0));
    }

    static void print(String call, Entry e) {
        // Either call may return null. That prints "none" rather than the fields.
        if (e == null) {
            System.out.println(call + ": none");
            return;
        }
        System.out.println(call + ":");
        System.out.println("  intensity " + e.intensity + ", apex RT " + e.apexRt + " min (scan " + e.apexScanNum + "), RT range " + e.rtStart + "-" + e.rtEnd + " min");
        System.out.println("  apex IM " + e.apexIm + ", IM range " + e.imStart + "-" + e.imEnd);
        System.out.println("  ppm errors " + e.ppm0 + ", " + e.ppm1 + ", " + e.ppm2 + ", KL score " + e.kl);
    }
}
