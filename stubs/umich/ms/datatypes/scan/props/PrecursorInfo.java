package umich.ms.datatypes.scan.props;

/**
 * Own replacement (stubs/) for the spectra library's precursor: isolation window (absolute m/z
 * bounds and target), charge, and the parent scan with its MS level. Null means "not in the file".
 */
public class PrecursorInfo {
    public Integer charge;
    public Double mzTarget, mzRangeStart, mzRangeEnd;
    public Integer parentScanNum, precursorMsLevel;

    public Integer getCharge() {
        return charge;
    }

    public Double getMzTarget() {
        return mzTarget;
    }

    public Double getMzRangeStart() {
        return mzRangeStart;
    }

    public Double getMzRangeEnd() {
        return mzRangeEnd;
    }

    public Integer getParentScanNum() {
        return parentScanNum;
    }

    public Integer getPrecursorMsLevel() {
        return precursorMsLevel;
    }
}
