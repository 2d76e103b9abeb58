package umich.ms.datatypes;

/**
 * Own replacement (stubs/) for the spectra library's data subset: what a data source loads.
 * WHOLE_RUN decodes every spectrum; STRUCTURE_ONLY reads scan numbers, MS levels, retention times,
 * compensation voltages and precursors without decoding peaks. The resolution and noise flags are
 * read only by the Thermo .raw stand-in and stay set for the JVM.
 */
public class LCMSDataSubset {
    public static final LCMSDataSubset WHOLE_RUN = new LCMSDataSubset(true);
    public static final LCMSDataSubset STRUCTURE_ONLY = new LCMSDataSubset(false);

    public final boolean loadSpectra;
    public boolean loadMs2Resolutions, loadMs3Resolutions, loadMs2Noises, loadMs3Noises;

    private LCMSDataSubset(boolean loadSpectra) {
        this.loadSpectra = loadSpectra;
    }

    public void setLoadMs2Resolutions(boolean load) {
        loadMs2Resolutions = load;
    }

    public void setLoadMs3Resolutions(boolean load) {
        loadMs3Resolutions = load;
    }

    public void setLoadMs2Noises(boolean load) {
        loadMs2Noises = load;
    }

    public void setLoadMs3Noises(boolean load) {
        loadMs3Noises = load;
    }
}
