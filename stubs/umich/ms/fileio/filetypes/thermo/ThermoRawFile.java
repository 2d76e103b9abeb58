package umich.ms.fileio.filetypes.thermo;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import umich.ms.datatypes.LCMSDataSubset;
import umich.ms.fileio.filetypes.mzml.MZMLFile;

/**
 * Stand-in (stubs/) for the spectra library's Thermo .raw reader. The real one needs the vendor's
 * raw-file reader, which cannot be had for this build. This class reads a file named .raw whose
 * content is mzML, with the mzML reader, and refuses anything else (real .raw files must be
 * converted to mzML). Unlike mzML it also returns per-peak resolutions and noises, from
 * binaryDataArrays marked with userParam name="resolution array" / name="noise array" (same
 * length as the m/z array), at the MS levels the LCMSDataSubset flags ask for.
 */
public class ThermoRawFile extends MZMLFile {

    public ThermoRawFile(String path) throws IOException {
        super(path);
        try (InputStream in = Files.newInputStream(Paths.get(path))) {
            // Unlike the library, which reads real .raw, this throws unless the first 256 bytes,
            // trimmed, start with '<'.
            if (!new String(in.readNBytes(256), StandardCharsets.ISO_8859_1).trim().startsWith("<"))
                throw new IOException("Thermo .raw needs the vendor library, not available in this build; convert " + path + " to mzML.");
        }
    }

    @Override
    protected boolean keepsArray(String kind, int msLevel, LCMSDataSubset subset) {
        switch (kind) {
            case "resolution":
                return msLevel == 2 ? subset.loadMs2Resolutions : msLevel == 3 && subset.loadMs3Resolutions;
            case "noise":
                return msLevel == 2 ? subset.loadMs2Noises : msLevel == 3 && subset.loadMs3Noises;
            default:
                return true;
        }
    }
}
