package umich.ms.datatypes.spectrum;

/**
 * Own replacement (stubs/) for the spectra library's spectrum: index-aligned peak arrays. Ion
 * mobilities (1/K0), resolutions and noises are null when the source has none.
 */
public class ISpectrum {
    public double[] mzs = new double[0];
    public double[] intensities = new double[0];
    public double[] ims, resolutions, noises;

    public double[] getMZs() {
        return mzs;
    }

    public double[] getIntensities() {
        return intensities;
    }

    public double[] getIMs() {
        return ims;
    }

    public double[] getResolutions() {
        return resolutions;
    }

    public double[] getNoises() {
        return noises;
    }
}
