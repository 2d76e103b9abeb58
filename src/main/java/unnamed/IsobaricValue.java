package unnamed;

/**
 * Reporter-ion values of one MS2 scan. The arrays run parallel to the isobaric channels.
 */
public class IsobaricValue {
    public final float[] intensities;
    public final int[] resolutions;
    public final float[] snr;
    public final float purity;

    public IsobaricValue(float[] intensities, int[] resolutions, float[] snr, float purity) {
        // The arrays are kept as passed, not copied. Later changes by the caller show through.
        this.intensities = intensities;
        this.resolutions = resolutions;
        this.snr = snr;
        this.purity = purity;
    }
}
