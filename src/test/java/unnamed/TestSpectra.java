/*
 * Scans are built through ms1 and ms2, which split the flat m/z, intensity argument list into
 * parallel arrays; precursors are added by chaining. Each writer then serialises the scans in one
 * pass into its format. The mzML and mzXML writers send their binary arrays through encode, which
 * produces Base64 of doubles or floats, optionally zlib-compressed. Every precursor's isolation
 * window is fixed at target ± 0.5 in the mzML and .mzBIN writers; mzXML states it as a 1.0 window
 * width.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.zip.Deflater;

/**
 * Writes small spectra files for tests: mzML (also the .raw stand-in form: mzML under a .raw name),
 * mzXML, a .d folder in the stand-in form and an .mzBIN file in the stand-in layout (see
 * stubs/umich/ms/fileio/filetypes). Scans are built with ms1/ms2 and written in the given order.
 */
public class TestSpectra {

    /** One precursor: isolation window targetMz +- 0.5; charge null = none; parentScan 0 = none. */
    public record Precursor(double targetMz, Integer charge, int parentScan) {
    }

    /** One scan (for .d: one frame, num = frame id). Peaks are m/z, intensity pairs. */
    public static class Scan {
        public final int num, msLevel;
        public final double rtMinutes;
        public final Double cv;
        public final double[] mz, intensity;
        /**
         * Filled through precursor(...). The mzML and mzXML writers emit every entry, while
         * writeMzBin uses only the first.
         */
        public final List<Precursor> precursors = new ArrayList<>();
        public double[] im, resolution, noise; // optional per-peak arrays: 1/K0 (mzML, .d), resolution and noise (.raw)
        /**
         * Written as is into the scanMode column of frames.tsv.
         */
        public int scanMode = 8; // .d only
        public float precursorIm; // .mzBIN only

        Scan(int num, int msLevel, double rtMinutes, Double cv, double... peaks) {
            this.num = num;
            this.msLevel = msLevel;
            this.rtMinutes = rtMinutes;
            this.cv = cv;
            // Integer division pairs the values, so an odd trailing value is dropped: five values
            // give two peaks.
            mz = new double[peaks.length / 2];
            intensity = new double[peaks.length / 2];
            for (int i = 0; i < mz.length; i++) {
                mz[i] = peaks[2 * i];
                intensity[i] = peaks[2 * i + 1];
            }
        }

        public Scan precursor(double targetMz, Integer charge, int parentScan) {
            precursors.add(new Precursor(targetMz, charge, parentScan));
            // Returns this so that calls chain, as ms2 does.
            return this;
        }
    }

    /** An MS1 scan; cv null = no compensation voltage. */
    public static Scan ms1(int num, double rtMinutes, Double cv, double... peaks) {
        return new Scan(num, 1, rtMinutes, cv, peaks);
    }

    /** An MS2 scan with one precursor; more with precursor(...). */
    public static Scan ms2(int num, double rtMinutes, Double cv, double targetMz, Integer charge, int parentScan, double... peaks) {
        return new Scan(num, 2, rtMinutes, cv, peaks).precursor(targetMz, charge, parentScan);
    }

    /** mzML: native ids "scan=N", RT in seconds, m/z 64-bit zlib, other arrays 32-bit uncompressed. */
    public static Path writeMzML(Path file, Scan... scans) throws IOException {
        // The spectrumList count and each spectrum index follow the order of the scans array, not
        // the scan numbers.
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<mzML xmlns=\"http://psi.hupo.org/ms/mzml\" version=\"1.1.0\">\n<run id=\"test\">\n<spectrumList count=\"" + scans.length + "\">\n");
        for (int i = 0; i < scans.length; i++) {
            Scan s = scans[i];
            sb.append("<spectrum index=\"").append(i).append("\" id=\"").append(nativeId(s.num)).append("\" defaultArrayLength=\"").append(s.mz.length).append("\">\n");
            sb.append(cvParam("MS:1000511", "ms level", s.msLevel)).append("<scanList count=\"1\"><scan>\n");
            // Minutes are converted to seconds (1.0 becomes 60.0). The replace call inserts the
            // unit attributes into the self-closing cvParam tag.
            sb.append(cvParam("MS:1000016", "scan start time", s.rtMinutes * 60).replace("/>", " unitCvRef=\"UO\" unitAccession=\"UO:0000010\" unitName=\"second\"/>"));
            if (s.cv != null)
                sb.append(cvParam("MS:1001581", "FAIMS compensation voltage", s.cv));
            sb.append("</scan></scanList>\n");
            if (!s.precursors.isEmpty()) {
                sb.append("<precursorList count=\"").append(s.precursors.size()).append("\">\n");
                for (Precursor p : s.precursors) {
                    // A spectrumRef to the parent's native id is written only when parentScan is
                    // positive.
                    sb.append(p.parentScan > 0 ? "<precursor spectrumRef=\"" + nativeId(p.parentScan) + "\">\n" : "<precursor>\n");
                    // The window offsets are 0.5 on both sides, and the selected ion m/z equals
                    // the target m/z.
                    sb.append("<isolationWindow>").append(cvParam("MS:1000827", "isolation window target m/z", p.targetMz))
                            .append(cvParam("MS:1000828", "isolation window lower offset", 0.5)).append(cvParam("MS:1000829", "isolation window upper offset", 0.5))
                            .append("</isolationWindow>\n<selectedIonList count=\"1\"><selectedIon>").append(cvParam("MS:1000744", "selected ion m/z", p.targetMz));
                    if (p.charge != null)
                        sb.append(cvParam("MS:1000041", "charge state", p.charge));
                    sb.append("</selectedIon></selectedIonList>\n</precursor>\n");
                }
                sb.append("</precursorList>\n");
            }
            sb.append("<binaryDataArrayList>\n");
            // The m/z array is always 64-bit and zlib-compressed; every other array is 32-bit and
            // uncompressed.
            sb.append(mzmlArray(s.mz, true, "<cvParam cvRef=\"MS\" accession=\"MS:1000514\" name=\"m/z array\"/>"));
            sb.append(mzmlArray(s.intensity, false, "<cvParam cvRef=\"MS\" accession=\"MS:1000515\" name=\"intensity array\"/>"));
            // The optional arrays are written only when set. Their length is not checked against
            // mz.
            if (s.im != null)
                sb.append(mzmlArray(s.im, false, "<cvParam cvRef=\"MS\" accession=\"MS:1003006\" name=\"mean inverse reduced ion mobility array\"/>"));
            if (s.resolution != null)
                sb.append(mzmlArray(s.resolution, false, "<userParam name=\"resolution array\"/>"));
            if (s.noise != null)
                sb.append(mzmlArray(s.noise, false, "<userParam name=\"noise array\"/>"));
            sb.append("</binaryDataArrayList>\n</spectrum>\n");
        }
        return Files.writeString(file, sb.append("</spectrumList>\n</run>\n</mzML>\n"));
    }

    /** mzXML: RT as PT..S, MS1 peaks 64-bit zlib, other peaks 32-bit uncompressed. */
    public static Path writeMzXML(Path file, Scan... scans) throws IOException {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n<mzXML xmlns=\"http://sashimi.sourceforge.net/schema_revision/mzXML_3.2\">\n<msRun scanCount=\"" + scans.length + "\">\n");
        for (Scan s : scans) {
            // Retention time is written as PT followed by seconds and S, so 1.0 minutes gives
            // PT60.0S.
            sb.append("<scan num=\"").append(s.num).append("\" msLevel=\"").append(s.msLevel).append("\" peaksCount=\"").append(s.mz.length)
                    .append("\" retentionTime=\"PT").append(s.rtMinutes * 60).append("S\"").append(s.cv == null ? "" : " compensationVoltage=\"" + s.cv + "\"").append(">\n");
            for (Precursor p : s.precursors) {
                // Parent and charge attributes are written only when set. windowWideness 1.0
                // matches the ± 0.5 window of the other writers.
                sb.append("<precursorMz").append(p.parentScan > 0 ? " precursorScanNum=\"" + p.parentScan + "\"" : "")
                        .append(p.charge != null ? " precursorCharge=\"" + p.charge + "\"" : "")
                        .append(" activationMethod=\"HCD\" windowWideness=\"1.0\">").append(p.targetMz).append("</precursorMz>\n");
            }
            // mzXML stores a single interleaved array: m/z, intensity, m/z, intensity, and so on.
            double[] pairs = new double[2 * s.mz.length];
            for (int i = 0; i < s.mz.length; i++) {
                pairs[2 * i] = s.mz[i];
                pairs[2 * i + 1] = s.intensity[i];
            }
            boolean ms1 = s.msLevel == 1;
            // MS level picks the precision and compression together. "network" byte order is
            // big-endian, matching the encode call.
            sb.append("<peaks precision=\"").append(ms1 ? 64 : 32).append("\" byteOrder=\"network\" contentType=\"m/z-int\" compressionType=\"").append(ms1 ? "zlib" : "none")
                    .append("\">").append(encode(pairs, ms1, ms1, ByteOrder.BIG_ENDIAN)).append("</peaks>\n</scan>\n");
        }
        return Files.writeString(file, sb.append("</msRun>\n</mzXML>\n"));
    }

    /** A .d folder in the stand-in form: frames.tsv and one frame_[num].tsv per frame (im required). */
    public static Path writeDotD(Path folder, Scan... frames) throws IOException {
        Files.createDirectories(folder);
        StringBuilder table = new StringBuilder("frameId\tmsLevel\tscanMode\trtSeconds\n");
        for (Scan f : frames) {
            // Retention time is in seconds; frame ids come from Scan.num.
            table.append(f.num).append('\t').append(f.msLevel).append('\t').append(f.scanMode).append('\t').append(f.rtMinutes * 60).append('\n');
            StringBuilder peaks = new StringBuilder("mz\tintensity\tinverseMobility\n");
            for (int i = 0; i < f.mz.length; i++)
                peaks.append(f.mz[i]).append('\t').append(f.intensity[i]).append('\t').append(f.im[i]).append('\n');
            Files.writeString(folder.resolve("frame_" + f.num + ".tsv"), peaks);
        }
        Files.writeString(folder.resolve("frames.tsv"), table);
        return folder;
    }

    /** An .mzBIN file in the stand-in layout; charge, parent and isolation come from the first precursor. */
    public static Path writeMzBin(Path file, Scan... scans) throws IOException {
        try (DataOutputStream out = new DataOutputStream(Files.newOutputStream(file))) {
            // An 8-byte ASCII tag. DataOutputStream writes every number that follows in big-endian
            // order.
            out.writeBytes("SPECBIN1");
            out.writeInt(scans.length);
            // The highest scan number is written after the scan count, so the scans need not be
            // sorted.
            int maxScan = 0;
            for (Scan s : scans)
                maxScan = Math.max(maxScan, s.num);
            out.writeInt(maxScan);
            for (Scan s : scans) {
                // A scan without precursors gets zero charge, parent and target, so an MS1 record
                // gets an isolation window of -0.5 to 0.5.
                Precursor p = s.precursors.isEmpty() ? new Precursor(0, 0, 0) : s.precursors.get(0);
                out.writeInt(s.num);
                out.writeInt(s.msLevel);
                out.writeInt(p.charge == null ? 0 : p.charge);
                out.writeInt(p.parentScan);
                // Retention time stays in minutes here, unlike the seconds used in mzML, mzXML and
                // .d.
                out.writeFloat((float) s.rtMinutes);
                out.writeFloat(s.cv == null ? 0 : s.cv.floatValue());
                out.writeFloat(s.precursorIm);
                out.writeDouble(p.targetMz);
                out.writeDouble(p.targetMz - 0.5);
                out.writeDouble(p.targetMz + 0.5);
                // The peak count comes first, then all m/z values, then all intensities, as two
                // blocks rather than interleaved.
                out.writeInt(s.mz.length);
                for (double v : s.mz)
                    out.writeFloat((float) v);
                for (double v : s.intensity)
                    out.writeFloat((float) v);
            }
        }
        return file;
    }

    private static String nativeId(int num) {
        return "controllerType=0 controllerNumber=1 scan=" + num;
    }

    private static String cvParam(String accession, String name, Object value) {
        // The value goes through string concatenation, so a double like 60.0 appears as "60.0".
        return "<cvParam cvRef=\"MS\" accession=\"" + accession + "\" name=\"" + name + "\" value=\"" + value + "\"/>\n";
    }

    private static String mzmlArray(double[] values, boolean is64Zlib, String kind) {
        // mzML arrays are little-endian. One flag sets both 64-bit precision and zlib compression.
        String text = encode(values, is64Zlib, is64Zlib, ByteOrder.LITTLE_ENDIAN);
        // encodedLength is the length of the Base64 text, not the byte count.
        return "<binaryDataArray encodedLength=\"" + text.length() + "\">\n"
                + (is64Zlib ? "<cvParam cvRef=\"MS\" accession=\"MS:1000523\" name=\"64-bit float\"/>\n<cvParam cvRef=\"MS\" accession=\"MS:1000574\" name=\"zlib compression\"/>\n"
                : "<cvParam cvRef=\"MS\" accession=\"MS:1000521\" name=\"32-bit float\"/>\n<cvParam cvRef=\"MS\" accession=\"MS:1000576\" name=\"no compression\"/>\n")
                + kind + "\n<binary>" + text + "</binary>\n</binaryDataArray>\n";
    }

    private static String encode(double[] values, boolean is64, boolean zlib, ByteOrder order) {
        // Four or eight bytes per value: three 32-bit values need 12 bytes.
        ByteBuffer buffer = ByteBuffer.allocate(values.length * (is64 ? 8 : 4)).order(order);
        for (double v : values) {
            if (is64)
                buffer.putDouble(v);
            else
                buffer.putFloat((float) v);
        }
        byte[] bytes = buffer.array();
        if (zlib) {
            // A default Deflater writes the zlib format, with header and checksum, that both mzML
            // and mzXML call zlib.
            Deflater deflater = new Deflater();
            deflater.setInput(bytes);
            deflater.finish();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            // Each deflate call fills up to 4096 bytes. The loop runs until all input is flushed,
            // and end releases the deflater's native memory.
            while (!deflater.finished())
                out.write(chunk, 0, deflater.deflate(chunk));
            deflater.end();
            bytes = out.toByteArray();
        }
        return Base64.getEncoder().encodeToString(bytes);
    }
}
