package umich.ms.fileio.filetypes.mzxml;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Callable;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;

import umich.ms.datatypes.LCMSDataSubset;
import umich.ms.datatypes.scan.IScan;
import umich.ms.datatypes.scan.props.PrecursorInfo;
import umich.ms.datatypes.spectrum.ISpectrum;
import umich.ms.fileio.filetypes.AbstractLCMSDataSource;

/**
 * Own replacement (stubs/) for the spectra library's mzXML reader, one StAX pass. Per scan (nested
 * or not): num, msLevel, retentionTime (xs:duration, kept in minutes), compensationVoltage, every
 * precursorMz (target, precursorCharge, precursorScanNum, windowWideness as target +- half) and the
 * peaks (precision 32/64, network byte order, zlib or none, interleaved m/z-int).
 */
public class MZXMLFile extends AbstractLCMSDataSource<IScan> {

    public MZXMLFile(String path) {
        super(path);
    }

    @Override
    public TreeMap<Integer, IScan> load(LCMSDataSubset subset) throws Exception {
        XMLInputFactory factory = XMLInputFactory.newInstance();
        factory.setProperty(XMLInputFactory.IS_COALESCING, true);
        List<IScan> scans = new ArrayList<>();
        Set<Integer> emptyScans = new HashSet<>();
        List<Callable<Object>> jobs = new ArrayList<>();
        IScan scan = null;

        try (InputStream in = new BufferedInputStream(Files.newInputStream(Paths.get(path)), 1 << 20)) {
            XMLStreamReader reader = factory.createXMLStreamReader(in);
            while (reader.hasNext()) {
                if (reader.next() != XMLStreamConstants.START_ELEMENT)
                    continue;
                switch (reader.getLocalName()) {
                    case "scan":
                        scan = new IScan();
                        scan.num = Integer.parseInt(reader.getAttributeValue(null, "num"));
                        scan.msLevel = Integer.parseInt(reader.getAttributeValue(null, "msLevel"));
                        String rt = reader.getAttributeValue(null, "retentionTime");
                        // plain "PT<seconds>S" may carry more fraction digits than Duration takes
                        if (rt != null)
                            scan.rt = rt.matches("PT[0-9.]+S") ? Double.parseDouble(rt.substring(2, rt.length() - 1)) / 60 : Duration.parse(rt).toNanos() / 6e10;
                        String cv = reader.getAttributeValue(null, "compensationVoltage");
                        if (cv != null)
                            scan.compensationVoltages.add(Double.parseDouble(cv));
                        if ("0".equals(reader.getAttributeValue(null, "peaksCount")))
                            emptyScans.add(scan.num);
                        scans.add(scan);
                        break;
                    case "precursorMz":
                        PrecursorInfo precursor = new PrecursorInfo();
                        String charge = reader.getAttributeValue(null, "precursorCharge");
                        String parent = reader.getAttributeValue(null, "precursorScanNum");
                        String width = reader.getAttributeValue(null, "windowWideness");
                        precursor.charge = charge == null ? null : Integer.valueOf(charge);
                        precursor.parentScanNum = parent == null ? null : Integer.valueOf(parent);
                        precursor.mzTarget = Double.parseDouble(reader.getElementText().trim());
                        if (width != null) {
                            precursor.mzRangeStart = precursor.mzTarget - Double.parseDouble(width) / 2;
                            precursor.mzRangeEnd = precursor.mzTarget + Double.parseDouble(width) / 2;
                        }
                        scan.precursors.add(precursor);
                        break;
                    case "peaks":
                        if (subset.loadSpectra) {
                            IScan thisScan = scan;
                            boolean zlib = "zlib".equals(reader.getAttributeValue(null, "compressionType"));
                            boolean is64 = "64".equals(reader.getAttributeValue(null, "precision"));
                            String text = reader.getElementText();
                            jobs.add(() -> thisScan.spectrum = spectrum(text, zlib, is64));
                        }
                        break;
                }
            }
            reader.close();
        }
        return collect(scans, emptyScans, jobs);
    }

    private static ISpectrum spectrum(String text, boolean zlib, boolean is64) throws Exception {
        double[] pairs = decode(text, zlib, is64, ByteOrder.BIG_ENDIAN);
        ISpectrum spectrum = new ISpectrum();
        spectrum.mzs = new double[pairs.length / 2];
        spectrum.intensities = new double[pairs.length / 2];
        for (int i = 0; i < spectrum.mzs.length; i++) {
            spectrum.mzs[i] = pairs[2 * i];
            spectrum.intensities[i] = pairs[2 * i + 1];
        }
        return spectrum;
    }
}
