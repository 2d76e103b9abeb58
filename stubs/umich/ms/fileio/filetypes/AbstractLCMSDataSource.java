package umich.ms.fileio.filetypes;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import umich.ms.datatypes.LCMSDataSubset;
import umich.ms.datatypes.scan.IScan;
import umich.ms.datatypes.scan.props.PrecursorInfo;

/**
 * Own replacement (stubs/) for the spectra library's data source: one LC-MS file, read whole by
 * load(). Peak arrays are decoded after parsing on setNumThreadsForParsing threads. T is unused;
 * it stays because callers declare AbstractLCMSDataSource<?>.
 */
public abstract class AbstractLCMSDataSource<T> {
    protected final String path;
    protected int numThreads = 1;
    protected boolean excludeEmptyScans = false;

    protected AbstractLCMSDataSource(String path) {
        this.path = path;
    }

    public void setNumThreadsForParsing(Integer numThreads) {
        this.numThreads = Math.max(1, numThreads);
    }

    public void setExcludeEmptyScans(boolean excludeEmptyScans) {
        this.excludeEmptyScans = excludeEmptyScans;
    }

    /**
     * Nothing stays open: load() reads the file whole.
     */
    public void close() {
    }

    /**
     * Reads the file: scans by scan number, ascending.
     */
    public abstract TreeMap<Integer, IScan> load(LCMSDataSubset subset) throws Exception;

    /**
     * Runs the decoding jobs, sets each precursor's MS level from its parent scan, and collects the
     * scans by number, leaving out the empty ones when asked.
     */
    protected TreeMap<Integer, IScan> collect(List<IScan> scans, Set<Integer> emptyScans, List<Callable<Object>> jobs) throws Exception {
        ExecutorService pool = Executors.newFixedThreadPool(numThreads);
        try {
            for (Future<Object> future : pool.invokeAll(jobs))
                future.get();
        } catch (ExecutionException e) {
            throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
        } finally {
            pool.shutdown();
        }

        Map<Integer, IScan> byNum = new HashMap<>();
        for (IScan scan : scans)
            byNum.put(scan.num, scan);
        TreeMap<Integer, IScan> map = new TreeMap<>();
        for (IScan scan : scans) {
            for (PrecursorInfo precursor : scan.precursors) {
                IScan parent = precursor.parentScanNum == null ? null : byNum.get(precursor.parentScanNum);
                if (parent != null)
                    precursor.precursorMsLevel = parent.msLevel;
            }
            if (!excludeEmptyScans || !emptyScans.contains(scan.num))
                map.put(scan.num, scan);
        }
        return map;
    }

    /**
     * Base64 text (whitespace ignored), zlib-inflated when asked, read as 32- or 64-bit floats.
     */
    protected static double[] decode(String text, boolean zlib, boolean is64, ByteOrder order) throws DataFormatException {
        byte[] bytes = Base64.getMimeDecoder().decode(text);
        if (zlib) {
            Inflater inflater = new Inflater();
            inflater.setInput(bytes);
            ByteArrayOutputStream out = new ByteArrayOutputStream(bytes.length * 4);
            byte[] chunk = new byte[65536];
            while (!inflater.finished()) {
                int n = inflater.inflate(chunk);
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary()))
                    throw new DataFormatException("Truncated zlib data.");
                out.write(chunk, 0, n);
            }
            inflater.end();
            bytes = out.toByteArray();
        }
        ByteBuffer buffer = ByteBuffer.wrap(bytes).order(order);
        double[] values = new double[bytes.length / (is64 ? 8 : 4)];
        for (int i = 0; i < values.length; i++)
            values[i] = is64 ? buffer.getDouble() : buffer.getFloat();
        return values;
    }
}
