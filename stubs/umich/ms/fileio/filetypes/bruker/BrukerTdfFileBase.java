package umich.ms.fileio.filetypes.bruker;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import umich.ms.datatypes.spectrum.ISpectrum;

/**
 * Stand-in (stubs/) for the spectra library's Bruker timsTOF .d reader. The real one needs the
 * vendor's native timsdata library, which cannot be had for this build. This class reads a .d
 * folder in the project's own plain form instead (tab-separated, one header line each):
 *   frames.tsv           frameId, msLevel, scanMode (8 = PASEF, 10 = PRM), rtSeconds; one row per frame
 *   frame_[frameId].tsv  mz, intensity, inverse ion mobility (1/K0); one row per peak of that frame
 * A folder without frames.tsv (such as a real .d) is refused; convert it to mzML.
 */
public class BrukerTdfFileBase {
    public enum MS2_REPORTING {
        FULL_2D_SPECTRUM_AS_ONE_SCAN
    }

    private final Path folder;

    public BrukerTdfFileBase(String analysisPath, MS2_REPORTING ms2Reporting, int numThreads) throws IOException {
        folder = Paths.get(analysisPath);
        if (!Files.exists(folder.resolve("frames.tsv")))
            throw new IOException("Bruker .d needs the vendor timsdata library, not available in this build; convert " + analysisPath + " to mzML.");
    }

    public List<FrameInfo> readFrameInfos() throws IOException {
        List<FrameInfo> frameInfos = new ArrayList<>();
        for (String[] row : rows(folder.resolve("frames.tsv")))
            frameInfos.add(new FrameInfo(Integer.parseInt(row[0]), Integer.parseInt(row[1]), Integer.parseInt(row[2]), Double.parseDouble(row[3])));
        return frameInfos;
    }

    public ISpectrum readRawSpectrum(int frameId) throws IOException {
        List<String[]> rows = rows(folder.resolve("frame_" + frameId + ".tsv"));
        ISpectrum spectrum = new ISpectrum();
        spectrum.mzs = new double[rows.size()];
        spectrum.intensities = new double[rows.size()];
        spectrum.ims = new double[rows.size()];
        for (int i = 0; i < rows.size(); i++) {
            spectrum.mzs[i] = Double.parseDouble(rows.get(i)[0]);
            spectrum.intensities[i] = Double.parseDouble(rows.get(i)[1]);
            spectrum.ims[i] = Double.parseDouble(rows.get(i)[2]);
        }
        return spectrum;
    }

    /**
     * Nothing stays open: each call reads its file whole.
     */
    public void close() {
    }

    private static List<String[]> rows(Path file) throws IOException {
        List<String[]> rows = new ArrayList<>();
        List<String> lines = Files.readAllLines(file);
        for (String line : lines.subList(1, lines.size())) {
            if (!line.isBlank())
                rows.add(line.trim().split("\t"));
        }
        return rows;
    }
}
