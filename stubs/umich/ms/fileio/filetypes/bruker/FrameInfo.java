package umich.ms.fileio.filetypes.bruker;

/**
 * Stand-in (stubs/) for the spectra library's Bruker frame row (the vendor timsdata library cannot
 * be had): one row of the .d stand-in's frames.tsv, see BrukerTdfFileBase.
 */
public class FrameInfo {
    private final int frameId, msLevel, scanMode;
    private final double rtInSeconds;

    public FrameInfo(int frameId, int msLevel, int scanMode, double rtInSeconds) {
        this.frameId = frameId;
        this.msLevel = msLevel;
        this.scanMode = scanMode;
        this.rtInSeconds = rtInSeconds;
    }

    public int getFrameId() {
        return frameId;
    }

    public int getMsLevel() {
        return msLevel;
    }

    public int getScanMode() {
        return scanMode;
    }

    public double getRtInSeconds() {
        return rtInSeconds;
    }
}
