/*
 * Loads an MZBIN file and indexes its spectra by scan number. It also records each scan's rounded
 * compensation voltage and parent scan, the distinct voltages in ascending order, and the largest
 * m/z and ion-mobility bin seen.
 */
package unnamed;

import welvivan.WelviVan;

import lombok.Lombok;

import org.eclipse.collections.impl.map.mutable.primitive.IntIntHashMap;
import org.eclipse.collections.impl.map.mutable.primitive.IntShortHashMap;

import umich.ms.fileio.filetypes.mzbin.MZBINFile;

public class MzBinReader {
    public short[] compensationVoltages;
    public IntShortHashMap compensationVoltageByScan = new IntShortHashMap();
    public IntIntHashMap parentScanByScan = new IntIntHashMap();
    private float maxMz = -1;
    private int maxIonMobility = -1;
    public Spectrum[] scansByNumber;    //indexed by scan number

    public MzBinReader(String binFileStr) {
        try {
            MZBINFile binFile = new MZBINFile(WelviVan.threadCount, binFileStr, true);
            // The array is sized to the largest scan number plus one, so scan numbers index it
            // directly and missing numbers stay null.
            scansByNumber = new Spectrum[binFile.maxScan + 1];
            for (MZBINFile.MZBINSpectrum spec : binFile.specs) {
                compensationVoltageByScan.put(spec.scanNum, (short) Math.round(spec.compensationVoltage));
                parentScanByScan.put(spec.scanNum, spec.parentScan);
                Spectrum spectrum = new Spectrum(spec);
                // Taking the last peak as the largest m/z expects each peak list to be ascending
                // and non-empty.
                maxMz = Math.max(maxMz, spectrum.peakMz[spectrum.peakMz.length - 1]);
                maxIonMobility = Math.max(maxIonMobility, Utils.imToBin(spec.precursorIM));

                scansByNumber[spec.scanNum] = spectrum;
            }

            // The set removes repeated voltages before they are sorted ascending.
            compensationVoltages = compensationVoltageByScan.values().toSet().toSortedArray();
        } catch (Throwable ex) {
            throw Lombok.sneakyThrow(ex);
        }
    }
}
