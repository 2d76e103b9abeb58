package umich.ms.datatypes.scan;

import java.util.ArrayList;
import java.util.List;

import umich.ms.datatypes.scan.props.PrecursorInfo;
import umich.ms.datatypes.spectrum.ISpectrum;

/**
 * Own replacement (stubs/) for the spectra library's scan: one scan as the mzML/mzXML readers
 * in stubs/ fill it. The spectrum is null when the run was loaded with STRUCTURE_ONLY.
 */
public class IScan {
    public int num;
    public Integer msLevel;
    public Double rt; // minutes
    public List<Double> compensationVoltages = new ArrayList<>();
    public List<PrecursorInfo> precursors = new ArrayList<>();
    public ISpectrum spectrum;

    public int getNum() {
        return num;
    }

    public Integer getMsLevel() {
        return msLevel;
    }

    public Double getRt() {
        return rt;
    }

    public List<Double> getCompensationVoltages() {
        return compensationVoltages;
    }

    public List<PrecursorInfo> getPrecursors() {
        return precursors;
    }

    public ISpectrum fetchSpectrum() {
        return spectrum;
    }
}
