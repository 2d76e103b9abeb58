package umich.ms.datatypes.scancollection.impl;

import java.util.TreeMap;

import umich.ms.datatypes.LCMSDataSubset;
import umich.ms.datatypes.scan.IScan;
import umich.ms.datatypes.scan.StorageStrategy;
import umich.ms.fileio.filetypes.AbstractLCMSDataSource;

/**
 * Own replacement (stubs/) for the spectra library's scan collection: the scans of one data
 * source by scan number, ascending. Spectra are decoded while loading and always kept in memory,
 * so the storage strategy and autoload settings change nothing.
 */
public class ScanCollectionDefault {
    private AbstractLCMSDataSource<?> dataSource;
    private TreeMap<Integer, IScan> mapNum2scan = new TreeMap<>();

    public void setDefaultStorageStrategy(StorageStrategy storageStrategy) {
    }

    public void isAutoloadSpectra(boolean autoload) {
    }

    public void setDataSource(AbstractLCMSDataSource<?> dataSource) {
        this.dataSource = dataSource;
    }

    public void loadData(LCMSDataSubset subset) throws Exception {
        mapNum2scan = dataSource.load(subset);
    }

    public TreeMap<Integer, IScan> getMapNum2scan() {
        return mapNum2scan;
    }

    public void reset() {
        mapNum2scan = new TreeMap<>();
    }
}
