/*
 * Reads an mzML file in one streaming XML pass into scans keyed by scan number. The open spectrum,
 * its current precursor, the isolation offsets and the kind, compression and width of the current
 * binary array are held in instance fields; the element handlers and cvParam set and read them, so
 * a cvParam is applied only while a spectrum is open. Params inside a referenceableParamGroup are
 * stored and replayed at each referenceableParamGroupRef, which requires the group to come earlier
 * in the file. Binary text is kept as it is and decoded later by jobs that collect runs on the
 * parsing threads. Precursor parents are resolved by spectrumRef id after the pass, and a window's
 * bounds are set when its precursor element closes, as target minus the lower offset and target
 * plus the upper.
 */
package umich.ms.fileio.filetypes.mzml;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;

import umich.ms.datatypes.LCMSDataSubset;
import umich.ms.datatypes.scan.IScan;
import umich.ms.datatypes.scan.props.PrecursorInfo;
import umich.ms.datatypes.spectrum.ISpectrum;
import umich.ms.fileio.filetypes.AbstractLCMSDataSource;

/**
 * Own replacement (stubs/) for the spectra library's mzML reader, one StAX pass over plain or
 * indexed mzML. Per spectrum: MS level, scan start time (seconds or minutes, kept in minutes),
 * FAIMS compensation voltage, every precursor (isolation window, selected ion m/z, charge, parent
 * from spectrumRef) and the m/z, intensity and ion-mobility arrays (32/64-bit, zlib or none).
 * The scan number is N of "scan=N" in the native id, else index + 1.
 */
public class MZMLFile extends AbstractLCMSDataSource<IScan> {
    private static final Pattern SCAN_NUMBER = Pattern.compile("\\bscan=(\\d+)");
    // mean ion mobility, mean and raw inverse reduced ion mobility arrays
    private static final Set<String> ION_MOBILITY_ARRAYS = Set.of("MS:1002816", "MS:1003006", "MS:1003008");

    private IScan scan;
    private PrecursorInfo precursor;
    private Double lowerOffset, upperOffset;
    private String arrayKind;
    private boolean zlib, is64;

    private record BinaryArray(String kind, String text, boolean zlib, boolean is64) {
    }

    public MZMLFile(String path) {
        super(path);
    }

    /**
     * Whether an array of this kind is decoded. "resolution" and "noise" arrays (userParam
     * "resolution array" / "noise array") belong to the .raw stand-in; mzML leaves them out.
     */
    protected boolean keepsArray(String kind, int msLevel, LCMSDataSubset subset) {
        return !kind.equals("resolution") && !kind.equals("noise");
    }

    @Override
    public TreeMap<Integer, IScan> load(LCMSDataSubset subset) throws Exception {
        XMLInputFactory factory = XMLInputFactory.newInstance();
        factory.setProperty(XMLInputFactory.IS_COALESCING, true);
        Map<String, List<String[]>> paramGroups = new HashMap<>();
        List<String[]> paramGroup = null;
        Map<String, Integer> numById = new HashMap<>();
        Map<PrecursorInfo, String> spectrumRefs = new HashMap<>();
        List<IScan> scans = new ArrayList<>();
        Set<Integer> emptyScans = new HashSet<>();
        List<Callable<Object>> jobs = new ArrayList<>();
        List<BinaryArray> arrays = new ArrayList<>();
        boolean numberingLogged = false;
        scan = null;
        precursor = null;

        try (InputStream in = new BufferedInputStream(Files.newInputStream(Paths.get(path)), 1 << 20)) {
            XMLStreamReader reader = factory.createXMLStreamReader(in);
            while (reader.hasNext()) {
                int event = reader.next();
                if (event == XMLStreamConstants.START_ELEMENT) {
                    switch (reader.getLocalName()) {
                        case "referenceableParamGroup":
                            paramGroup = new ArrayList<>();
                            paramGroups.put(reader.getAttributeValue(null, "id"), paramGroup);
                            break;
                        case "cvParam":
                            String[] param = {reader.getAttributeValue(null, "accession"), reader.getAttributeValue(null, "name"),
                                    reader.getAttributeValue(null, "value"), reader.getAttributeValue(null, "unitAccession"),
                                    reader.getAttributeValue(null, "unitName")};
                            if (paramGroup != null)
                                paramGroup.add(param);
                            else if (scan != null)
                                cvParam(param);
                            break;
                        case "referenceableParamGroupRef":
                            if (scan != null) {
                                for (String[] groupParam : paramGroups.getOrDefault(reader.getAttributeValue(null, "ref"), List.of()))
                                    cvParam(groupParam);
                            }
                            break;
                        case "userParam":
                            String name = reader.getAttributeValue(null, "name");
                            if ("resolution array".equals(name) || "noise array".equals(name))
                                arrayKind = name.substring(0, name.indexOf(' '));
                            break;
                        case "spectrum":
                            scan = new IScan();
                            String id = reader.getAttributeValue(null, "id");
                            int index = Integer.parseInt(reader.getAttributeValue(null, "index"));
                            Matcher matcher = SCAN_NUMBER.matcher(id);
                            scan.num = matcher.find() ? Integer.parseInt(matcher.group(1)) : index + 1;
                            if (scan.num != index + 1 && !numberingLogged) {
                                System.out.println(LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")) + " [INFO] - " + path + ": scan numbers are taken from the spectrum ids (" + id + " is at index " + index + ").");
                                numberingLogged = true;
                            }
                            numById.put(id, scan.num);
                            if ("0".equals(reader.getAttributeValue(null, "defaultArrayLength")))
                                emptyScans.add(scan.num);
                            arrays = new ArrayList<>();
                            break;
                        case "precursor":
                            if (scan != null) {
                                precursor = new PrecursorInfo();
                                scan.precursors.add(precursor);
                                spectrumRefs.put(precursor, reader.getAttributeValue(null, "spectrumRef"));
                                lowerOffset = upperOffset = null;
                            }
                            break;
                        case "binaryDataArray":
                            arrayKind = null;
                            zlib = is64 = false;
                            break;
                        case "binary":
                            if (scan != null && subset.loadSpectra)
                                arrays.add(new BinaryArray(arrayKind, reader.getElementText(), zlib, is64));
                            break;
                    }
                } else if (event == XMLStreamConstants.END_ELEMENT) {
                    switch (reader.getLocalName()) {
                        case "referenceableParamGroup":
                            paramGroup = null;
                            break;
                        case "precursor":
                            if (precursor != null && precursor.mzTarget != null) {
                                precursor.mzRangeStart = lowerOffset == null ? null : precursor.mzTarget - lowerOffset;
                                precursor.mzRangeEnd = upperOffset == null ? null : precursor.mzTarget + upperOffset;
                            }
                            precursor = null;
                            break;
                        case "spectrum":
                            IScan thisScan = scan;
                            List<BinaryArray> thisArrays = arrays;
                            scans.add(thisScan);
                            if (subset.loadSpectra)
                                jobs.add(() -> thisScan.spectrum = spectrum(thisScan, thisArrays, subset));
                            scan = null;
                            break;
                    }
                }
            }
            reader.close();
        }

        for (Map.Entry<PrecursorInfo, String> ref : spectrumRefs.entrySet()) {
            if (ref.getValue() != null)
                ref.getKey().parentScanNum = numById.get(ref.getValue());
        }
        return collect(scans, emptyScans, jobs);
    }

    private void cvParam(String[] param) throws IOException {
        String accession = param[0], value = param[2];
        if (param[1] != null && param[1].contains("Numpress"))
            throw new IOException(path + ": MS-Numpress compressed arrays are not supported; convert the file without Numpress.");
        switch (accession) {
            case "MS:1000511": // ms level
                scan.msLevel = Integer.parseInt(value);
                break;
            case "MS:1000016": // scan start time
                boolean minutes = "UO:0000031".equals(param[3]) || "minute".equals(param[4]);
                scan.rt = minutes ? Double.parseDouble(value) : Double.parseDouble(value) / 60.0;
                break;
            case "MS:1001581": // FAIMS compensation voltage
                scan.compensationVoltages.add(Double.parseDouble(value));
                break;
            case "MS:1000827": // isolation window target m/z
                if (precursor != null)
                    precursor.mzTarget = Double.parseDouble(value);
                break;
            case "MS:1000828": // isolation window lower offset
                lowerOffset = Double.parseDouble(value);
                break;
            case "MS:1000829": // isolation window upper offset
                upperOffset = Double.parseDouble(value);
                break;
            case "MS:1000744": // selected ion m/z, the target when the window has none
                if (precursor != null && precursor.mzTarget == null)
                    precursor.mzTarget = Double.parseDouble(value);
                break;
            case "MS:1000041": // charge state
                if (precursor != null)
                    precursor.charge = Integer.parseInt(value);
                break;
            case "MS:1000514": // m/z array
                arrayKind = "mz";
                break;
            case "MS:1000515": // intensity array
                arrayKind = "intensity";
                break;
            case "MS:1000521": // 32-bit float
                is64 = false;
                break;
            case "MS:1000523": // 64-bit float
                is64 = true;
                break;
            case "MS:1000574": // zlib compression
                zlib = true;
                break;
            case "MS:1000576": // no compression
                zlib = false;
                break;
            default:
                if (ION_MOBILITY_ARRAYS.contains(accession))
                    arrayKind = "im";
        }
    }

    private ISpectrum spectrum(IScan scan, List<BinaryArray> arrays, LCMSDataSubset subset) throws Exception {
        ISpectrum spectrum = new ISpectrum();
        for (BinaryArray array : arrays) {
            if (array.kind == null || !keepsArray(array.kind, scan.msLevel, subset))
                continue;
            double[] values = decode(array.text, array.zlib, array.is64, ByteOrder.LITTLE_ENDIAN);
            switch (array.kind) {
                case "mz":
                    spectrum.mzs = values;
                    break;
                case "intensity":
                    spectrum.intensities = values;
                    break;
                case "im":
                    spectrum.ims = values;
                    break;
                case "resolution":
                    spectrum.resolutions = values;
                    break;
                case "noise":
                    spectrum.noises = values;
                    break;
            }
        }
        return spectrum;
    }
}
