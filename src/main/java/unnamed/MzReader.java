/*
 * Parses an mzML, mzXML or Thermo RAW run, chosen by file extension, into Spectrum objects. A
 * first pass over all scans stores filtered, m/z-sorted peak lists by scan number, with charge,
 * isolation window and parent scan taken from the precursor records. ScanLinker then completes the
 * parent and child links, and parentScanByScan is filled from the result. When MS1 quantification
 * is on, a second pass packs each MS1 peak into one long, groups the MS1 spectra by compensation
 * voltage and records the voltage of each MS2 scan. Static switches in WelviVan and Quantifier
 * decide what is loaded and kept, and release later drops the peak data.
 */
package unnamed;

import com.google.common.collect.Multimap;
import com.google.common.collect.TreeMultimap;
import com.google.common.primitives.Floats;
import com.google.common.primitives.Shorts;

import welvivan.WelviVan;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import lombok.Lombok;

import org.eclipse.collections.api.tuple.primitive.LongIntPair;
import org.eclipse.collections.impl.map.mutable.primitive.IntIntHashMap;
import org.eclipse.collections.impl.map.mutable.primitive.IntShortHashMap;
import org.eclipse.collections.impl.map.mutable.primitive.LongIntHashMap;

import umich.ms.datatypes.LCMSDataSubset;
import umich.ms.datatypes.scan.IScan;
import umich.ms.datatypes.scan.StorageStrategy;
import umich.ms.datatypes.scan.props.PrecursorInfo;
import umich.ms.datatypes.scancollection.impl.ScanCollectionDefault;
import umich.ms.datatypes.spectrum.ISpectrum;
import umich.ms.fileio.filetypes.AbstractLCMSDataSource;
import umich.ms.fileio.filetypes.mzml.MZMLFile;
import umich.ms.fileio.filetypes.mzxml.MZXMLFile;
import umich.ms.fileio.filetypes.thermo.ThermoRawFile;

public class MzReader {
    /**
     * One array per entry of compensationVoltages, at the same index, holding that voltage's MS1
     * spectra. It stays null unless the MS1 pass runs.
     */
    public Spectrum[][] scansByVoltage;
    /**
     * Holds the distinct MS1 voltages in ascending order.
     */
    public short[] compensationVoltages;
    /**
     * Filled only for MS2 scans, and only during the MS1 pass.
     */
    public IntShortHashMap compensationVoltageByScan = new IntShortHashMap();
    public IntIntHashMap parentScanByScan = new IntIntHashMap();
    /**
     * Updated only in the MS1 pass. The value -1 means no MS1 peak was kept.
     */
    private float maxMz = -1;
    private int maxIonMobility = -1;
    /**
     * Slots for skipped scan numbers stay null. The whole array is dropped when isobaric
     * quantification is off.
     */
    public Spectrum[] scansByNumber;

public MzReader(String file) {
    try {
        File lcmsFile = new File(file);
        //parse file extension
        String fileExt = Utils.splitNameAndExtension(file, false)[1];

        ScanCollectionDefault scans = new ScanCollectionDefault();
        // STRONG storage keeps each loaded spectrum referenced until reset is called at the end.
        scans.setDefaultStorageStrategy(StorageStrategy.STRONG);
        scans.isAutoloadSpectra(true);

        AbstractLCMSDataSource<?> lcMsRun;


        // The extension is compared in lower case, so "mzML" and "MZML" both select the mzML
        // parser. Any other extension throws before parsing.
        if (fileExt.toLowerCase().contentEquals("mzml")) {
            lcMsRun = new MZMLFile(lcmsFile.getAbsolutePath());
        } else if (fileExt.toLowerCase().contentEquals("mzxml")) {
            lcMsRun = new MZXMLFile(lcmsFile.getAbsolutePath());
        } else if (fileExt.toLowerCase().contentEquals("raw")) {
            lcMsRun = new ThermoRawFile(lcmsFile.getAbsolutePath());
        } else throw new Exception("Don't support file format " + fileExt);

        lcMsRun.setNumThreadsForParsing(WelviVan.threadCount);
        lcMsRun.setExcludeEmptyScans(true);
        scans.setDataSource(lcMsRun);

        //trying everything
        LCMSDataSubset whatToParse = LCMSDataSubset.WHOLE_RUN;
        // Resolution and noise arrays are requested only for the quantified MS level, 2 or 3. Any
        // other level logs an error and loads neither.
        if (Quantifier.resolutionEnabled) {
            if (WelviVan.isoLevel == 2) {
                whatToParse.setLoadMs2Resolutions(true);
            } else if (WelviVan.isoLevel == 3) {
                whatToParse.setLoadMs3Resolutions(true);
            } else
                Utils.log("isolevel " + WelviVan.isoLevel + " is not supported.", "ERROR");
        }

        if (Quantifier.snrEnabled) {
            if (WelviVan.isoLevel == 2) {
                whatToParse.setLoadMs2Noises(true);
            } else if (WelviVan.isoLevel == 3) {
                whatToParse.setLoadMs3Noises(true);
            } else
                Utils.log("isolevel " + WelviVan.isoLevel + " is not supported.", "ERROR");
        }

        scans.loadData(whatToParse);

        TreeMap<Integer, IScan> scanMap = scans.getMapNum2scan();
        //indexed by scan number
        scansByNumber = new Spectrum[scanMap.lastKey() + 1];

        for (IScan s : scanMap.values()) {
            // Only the first reported compensation voltage is used, rounded to a short. Scans
            // without one get 0.
            short compensationVoltage = 0;
            if (s.getCompensationVoltages() != null && !s.getCompensationVoltages().isEmpty()) {
                compensationVoltage = (short) Math.round(s.getCompensationVoltages().get(0).floatValue());
            }

            ISpectrum thisSpec = s.fetchSpectrum();
            if (thisSpec == null)
                throw new NullPointerException(String.format("Cannot parse scan %d.", s.getNum()));
            // When ion mobility is expected, a scan without mobility data or peaks is skipped
            // entirely and its slot in scansByNumber stays null.
            if (!WelviVan.noIonMobility && (thisSpec.getIMs() == null || thisSpec.getMZs().length == 0)) //deem as unusable
                continue;

            // Stays 0 for MS1 scans and when no precursor reports a charge.
            byte charge = 0;
            //a spectrum can have its own charge information; the first one found is used
            if (s.getMsLevel() > 1) {
                List<PrecursorInfo> precursors = s.getPrecursors();
                if (precursors != null && !precursors.isEmpty()) {
                    for (PrecursorInfo precursor : precursors) {
                        if (precursor != null && precursor.getCharge() != null) {
                            charge = precursor.getCharge().byteValue();
                            break;
                        }
                    }
                }
            }

            //filter mz >10 and <10000
            double[] mzs = thisSpec.getMZs();
            double[] intensities = thisSpec.getIntensities();


            // Slots for filtered-out peaks stay 0. Kept m/z values are above 10, so their float
            // bits are positive and every kept entry is non-zero.
            long[] mzIdx = new long[thisSpec.getMZs().length];

            int numPeaks = 0;  //ignoring some peaks
            for(int j = 0; j < mzs.length; ++j){
                if(intensities[j]>1e-5 && mzs[j] > 10 && mzs[j]< 10000){
                    //convert float to sign + 8-bit exponent + 23-bit significand
                    int mz = Float.floatToRawIntBits((float) mzs[j]);
                    // The low 32 bits keep the original index j. Positive floats order like their
                    // bit patterns, so sorting the longs orders peaks by m/z, with ties broken by
                    // original position. For example, m/z 500.25 at index 7 becomes (bits of
                    // 500.25f << 32) | 7.
                    mzIdx[j] = ((long) mz <<32) | j;   //left most 32 bits are mz.
                    numPeaks++;
                }

            }
            if(numPeaks == 0)
                continue;
            // Sorting puts all zero slots first, so the loop below fills the arrays in ascending
            // m/z order.
            Arrays.parallelSort(mzIdx);
            float[] peakMz = new float[numPeaks];
            float[] peakInten = new float[numPeaks];
            int[] peakIdx = new int[numPeaks];

            int i = 0;
            for(long m: mzIdx){
                // A zero marks a dropped peak. The low 32 bits give the index into the raw arrays,
                // which is used for intensity here and for resolution and noise below.
                if(m != 0) {
                    peakMz[i] = Float.intBitsToFloat((int) (m >> 32));
                    peakInten[i] = (float) intensities[(int)m];
                    peakIdx[i] = (int) m;
                    i++;
                }
            }

            // These arrays stay null for scans outside the quantified MS level.
            int[] peakRes = null;
            float[] peakSnr = null;
            if (s.getMsLevel() == WelviVan.isoLevel) {
                double[] res = thisSpec.getResolutions();
                // Values are looked up through peakIdx so they follow the sorted order. If a scan
                // at this level lacks the array, or its length differs from the raw m/z count, the
                // static switch is turned off and every later scan skips it too.
                if (Quantifier.resolutionEnabled && res != null && res.length == mzs.length) {
                    peakRes = new int[peakIdx.length];
                    for (int j = 0; j < peakIdx.length; j++)
                        peakRes[j] = (int) Math.round(res[peakIdx[j]]);
                } else Quantifier.resolutionEnabled = false;

                double[] snr = thisSpec.getNoises();
                if (Quantifier.snrEnabled && snr != null && snr.length == mzs.length) {
                    peakSnr = new float[peakIdx.length];
                    for (int j = 0; j < peakIdx.length; j++)
                        peakSnr[j] = (float) snr[peakIdx[j]];
                } else Quantifier.snrEnabled = false;
            }

            // Retention time is multiplied by 60 × 1000 and rounded, so 1.5 becomes 90000.
            Spectrum curScan = new Spectrum(s.getNum(), s.getMsLevel().byteValue(), (int) Math.round(s.getRt() * 60.0 * 1000.0), compensationVoltage, charge, peakMz, peakInten,
                    peakRes, peakSnr);

            //add precursor isolation window m/z
            if (curScan.msLevel > 1) {
                List<PrecursorInfo> precursors = s.getPrecursors();
                if (precursors != null && !precursors.isEmpty()) {
                    // The TreeSet drops repeated targets and returns them in ascending order.
                    Set<Float> isolatedMz = new TreeSet<>();
                    for (PrecursorInfo precursor : precursors) {
                        if (precursor != null) {
                            int parentMsLevel = 0;
                            // Without a stated precursor level, an MS2 scan is taken as coming
                            // from MS1 and an MS3 scan from MS2. Other levels get 0 and match
                            // neither branch below.
                            if (precursor.getPrecursorMsLevel() == null) {
                                if (curScan.msLevel == 2) {
                                    parentMsLevel = 1;
                                } else if (curScan.msLevel == 3) {
                                    parentMsLevel = 2;
                                }
                            } else {
                                parentMsLevel = precursor.getPrecursorMsLevel();
                            }

                            if (curScan.msLevel == 2 && parentMsLevel == 1) {
                                if (precursor.getMzRangeStart() != null) {
                                    curScan.isolationLow = precursor.getMzRangeStart().floatValue();
                                }
                                if (precursor.getMzRangeEnd() != null){
                                    curScan.isolationHigh = precursor.getMzRangeEnd().floatValue();
                                }

                                if (precursor.getParentScanNum() != null && precursor.getParentScanNum() > 0) {
                                    // Scans are visited in ascending scan number, so only a parent
                                    // with a lower number is stored yet. The parent must also have
                                    // the expected level and the same compensation voltage. The
                                    // first accepted parent is kept, and a later different one
                                    // only logs a warning.
                                    Spectrum parent = scansByNumber[precursor.getParentScanNum()];
                                    if (parent != null && parent.msLevel == parentMsLevel && parent.compensationVoltage == curScan.compensationVoltage) {
                                        if (curScan.parentScan <= 0) {
                                            curScan.parentScan = precursor.getParentScanNum();
                                        } else if (curScan.parentScan != precursor.getParentScanNum()) {
                                            Utils.log("Found multiple parent MS1 scans for the MS2 scan " + s.getNum() + ": " + curScan.parentScan + " and " + precursor.getParentScanNum() + ". Assign " + curScan.parentScan + " to it.", "WARNING");
                                        }
                                    }
                                }
                                if (precursor.getMzTarget() != null) {
                                    isolatedMz.add(precursor.getMzTarget().floatValue());
                                }
                            } else if (curScan.msLevel == 3 && parentMsLevel == 2) {
                                // Uses the same parent rule with MS2 parents for MS3 scans. MS3
                                // scans take no isolation window bounds.
                                if (precursor.getParentScanNum() != null && precursor.getParentScanNum() > 0) {
                                    Spectrum parent = scansByNumber[precursor.getParentScanNum()];
                                    if (parent != null && parent.msLevel == parentMsLevel && parent.compensationVoltage == curScan.compensationVoltage) {
                                        if (curScan.parentScan <= 0) {
                                            curScan.parentScan = precursor.getParentScanNum();
                                        } else if (curScan.parentScan != precursor.getParentScanNum()) {
                                            Utils.log("Found multiple parent MS2 scans for the MS3 scan " + s.getNum() + ": " + curScan.parentScan + " and " + precursor.getParentScanNum() + ". Assign " + curScan.parentScan + " to it.", "WARNING");
                                        }
                                    }
                                }
                                if (precursor.getMzTarget() != null) {
                                    isolatedMz.add(precursor.getMzTarget().floatValue());
                                }
                            }
                        }
                    }
                    curScan.isolatedMz = Floats.toArray(isolatedMz);
                }

            }
            scansByNumber[s.getNum()] = curScan;
        }

        //link parent scans
        ScanLinker.assignPrecursors(scansByNumber);
        if (WelviVan.isoLevel == 3)
            ScanLinker.assignChildScans(scansByNumber);
        // Filled after linking, so it reflects both the precursor records and ScanLinker's
        // assignments. Parent values of 0 or below are stored as they are.
        for (Spectrum spec : scansByNumber) {
            if (spec != null && spec.msLevel > 1)
                parentScanByScan.put(spec.scanNum, spec.parentScan);
        }

        //release MS2/MS3 scans
        if (!WelviVan.performIsoQuant) {
            // This happens only after parentScanByScan is built, which is the last use of the
            // array in the constructor.
            scansByNumber = null;
        }

        //MS1 spectra
        if (WelviVan.performMs1Quant) {
            // Keys sort ascending and values follow Spectrum's natural ordering. Values that
            // compare equal under that ordering are kept once.
            Multimap<Short, Spectrum> tempScans = TreeMultimap.create();
            // Second pass over the same scans. Only MS1 scans yield spectra, and MS2 scans
            // contribute just their voltage.
            for (IScan s : scanMap.values()) {
                short compensationVoltage = 0;
                if (s.getCompensationVoltages() != null && !s.getCompensationVoltages().isEmpty()) {
                    compensationVoltage = (short) Math.round(s.getCompensationVoltages().get(0));
                }
                if (s.getMsLevel() == 1) {
                    ISpectrum thisSpec = s.fetchSpectrum();
                    if(thisSpec==null)
                        throw new NullPointerException(String.format("Cannot parse scan %d.", s.getNum()));
                    if(!WelviVan.noIonMobility && (thisSpec.getIMs()==null || thisSpec.getMZs().length == 0)) //deem as unusable
                        continue;

                    // Maps each packed m/z (and mobility) key to the highest intensity seen for
                    // it. The intensity is later ORed into the key's low bits.
                    LongIntHashMap thisPeaks = new LongIntHashMap(thisSpec.getMZs().length);   //store <interleaved mz and mobility, intensity>
                    int mobility;
                    for (int i = 0; i < thisSpec.getMZs().length; i++) {
                        double mz = thisSpec.getMZs()[i];
                        double intensity = thisSpec.getIntensities()[i];
                        if (intensity > 1e-5) {
                            if (WelviVan.noIonMobility){
                                mobility = 0;
                                // Without mobility, the key is the float bits of m/z in the top 32
                                // bits, which leaves the low 32 bits for the intensity.
                                long key = (long) Float.floatToRawIntBits((float) mz) << 32;
                                int oldValue = thisPeaks.getIfAbsent(key, 0);
                                // Several peaks can map to the same key. Only the highest
                                // intensity is kept, capped at the largest int so that it stays
                                // positive and leaves the m/z half intact.
                                if(intensity > oldValue){  //keep the most intense peak per key
                                    thisPeaks.put(key, (int) Math.min(Math.round(intensity), Integer.MAX_VALUE));
                                }
                            }

                            else {
                                if (thisSpec.getIMs() == null || thisSpec.getIMs().length == 0) {
                                    // In mobility mode, an empty mobility array ends the program
                                    // with exit code 1.
                                    Utils.log("No ion mobility information for scan " + s.getNum() + ".", "ERROR");
                                    System.exit(1);
                                }
                                mobility = Utils.imToBin((float) thisSpec.getIMs()[i]);
                                long mzLong = Math.round(mz * 1e5);
                                // These limits keep each part inside its bit field: mobility bin
                                // up to 2047 (11 bits), m/z in units of 1e-5 up to 536870911 (29
                                // bits) and intensity up to 8388607 (23 bits).
                                if(mobility > 2047)
                                    throw new Exception("ion mobility (" + thisSpec.getIMs()[i] + ") is larger than the maximum allowed value " + Utils.binToIm(2047) + ".");
                                if(mzLong > 536870911)
                                    throw new Exception("mz (" + mz + ") is larger than the maximum allowed value 5368.709.");
                                if(intensity > 8388607)
                                    throw new Exception("intensity (" + (int) Math.round(intensity) + ") is larger than the maximum allowed value 8388607.");

                                // Mobility takes bits 52 to 62, m/z bits 23 to 51, and intensity,
                                // added later, bits 0 to 22. Sorting the longs therefore orders
                                // peaks by mobility, then m/z, then intensity. For example, m/z
                                // 500.25 gives mzLong 50025000.
                                long key = ( (long) mobility <<52) | (mzLong <<23);
                                int oldValue = thisPeaks.getIfAbsent(key, 0);
                                if(intensity > oldValue){  //keep the most intense peak per key
                                    thisPeaks.put(key, (int) Math.round(intensity));
                                }
                            }

                            // The maxima count only kept MS1 peaks. In no-mobility mode the
                            // mobility is 0, so maxIonMobility becomes 0 once a peak is kept.
                            if (mz > maxMz) maxMz = (float) mz;
                            if (mobility > maxIonMobility) maxIonMobility = mobility;
                        }
                    }
                    // A scan whose peaks were all dropped produces no MS1 spectrum.
                    if(!thisPeaks.isEmpty()) {
                        long[] peaks = new long[thisPeaks.size()];
                        int i = 0;
                        for (LongIntPair p : thisPeaks.keyValuesView()) {
                            // The intensity is non-negative and fits in an int, so widening it
                            // sets no high bits and the OR fills only the low field.
                            peaks[i++] = p.getOne() | p.getTwo();
                        }
                        Arrays.parallelSort(peaks);

                        Spectrum ms1Scan = new Spectrum(s.getNum(), s.getMsLevel().byteValue(), (int) Math.round(s.getRt() * 60.0 * 1000.0), compensationVoltage, peaks);
                        tempScans.put(compensationVoltage, ms1Scan);
                    }

                } else if (s.getMsLevel() == 2) {
                    compensationVoltageByScan.put(s.getNum(), compensationVoltage);
                }
            }
            // Caps the total number of MS1 spectra across all voltages.
            if (tempScans.size() > 16777215)
                throw new Exception("Spectrum number (" + tempScans.size() + ") is larger than the maximum allowed value 16777215.");

            // The key set is already ascending, so scansByVoltage[i] holds the spectra for
            // compensationVoltages[i].
            compensationVoltages = Shorts.toArray(tempScans.keySet());
            this.scansByVoltage = new Spectrum[compensationVoltages.length][];
            for (int i = 0; i < compensationVoltages.length; i++) {
                this.scansByVoltage[i] = tempScans.get(compensationVoltages[i]).toArray(new Spectrum[0]);
            }
        }


        // All needed data now lives in Spectrum objects, so the data source and the parsed scan
        // collection are released. System.gc only requests a collection.
        lcMsRun.close();
        scans.reset();
        System.gc();
    } catch (Throwable ex) {
        throw Lombok.sneakyThrow(ex);
    }
}

    /**
     * Clears the peak data of every spectrum still held in either array. Either array may be null.
     * The per-voltage arrays come from the multimap and hold no null entries, while scansByNumber
     * has null gaps.
     */
    public void  release() {
        if (scansByVoltage != null) {
            for (Spectrum[] scansWithOneVoltage : scansByVoltage) {
                if (scansWithOneVoltage != null) {
                    for (Spectrum scan : scansWithOneVoltage) {
                        scan.clearPeaks();
                    }
                }
            }
        }
        if (scansByNumber != null) {
            for (Spectrum scan : scansByNumber) {
                if (scan != null) {
                    scan.clearPeaks();
                }
            }
        }
        System.gc();
    }

    /**
     * Returns -1 when the MS1 pass did not run or kept no peak.
     */
    public float getMaxMz() {
        return maxMz;
    }

    /**
     * Returns -1 when the MS1 pass did not run or kept no peak, and 0 in no-mobility mode once a
     * peak is kept.
     */
    public int getMaxIonMobility() {
        return maxIonMobility;
    }
}
