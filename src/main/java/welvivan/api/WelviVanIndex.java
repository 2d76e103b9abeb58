/*
 * Loads spectra from a Bruker .d, mzML, mzXML or raw file and wraps them in an IndexBuilder, then
 * answers single-precursor queries against it. loadScans must run first. It sets
 * compensationVoltages and builder, which both query methods read. A query maps its voltage to an
 * index by binary search, converts rt and ion mobility into the builder's units, and copies the
 * returned PrecursorFeature into an Entry, or returns null when nothing is found.
 */
package welvivan.api;

import com.google.common.base.Joiner;
import com.google.common.primitives.Shorts;

import welvivan.WelviVan;

import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import lombok.SneakyThrows;

import org.eclipse.collections.impl.map.mutable.primitive.IntIntHashMap;
import org.eclipse.collections.impl.map.mutable.primitive.IntShortHashMap;

import unnamed.IndexBuilder;
import unnamed.MzReader;
import unnamed.PrecursorFeature;
import unnamed.Spectrum;
import unnamed.SpectrumLoader;
import unnamed.Utils;

class WelviVanIndex {
  
  private short[] compensationVoltages;
  private IndexBuilder builder;
  
  /**
   * Lets the checked InterruptedException from pool shutdown escape without a throws clause.
   */
  @SneakyThrows
  void loadScans(String filePath, String sampleName) {
    IntShortHashMap compensationVoltageByScan = new IntShortHashMap();
    IntIntHashMap parentScanByScan = new IntIntHashMap();
    
    Spectrum[] spectra = null;
    Spectrum[][] spectraByCV = null;
    float maxMz;
    int maxIm;
    boolean prmMode = false;
    int numMs1 = 0;
    
    ExecutorService threadPool = Executors.newFixedThreadPool(WelviVan.threadCount);
    try {
      SpectrumLoader spectrumLoader = null;
      MzReader mzReader = null;
      if (filePath.toLowerCase().endsWith(".d")) {
        spectrumLoader = new SpectrumLoader(filePath, threadPool);
        // Widens the largest m/z by a fixed offset plus 5 Da before it sizes the index.
        maxMz = spectrumLoader.getMaxMz() + 11.0055f + 5; // add 5 Da tolerance!
        maxIm = spectrumLoader.getMaxImBin();
        spectra = spectrumLoader.spectra;
        numMs1 = spectra.length;
        spectraByCV = null;
        // .d input has a single voltage, 0, so only that value passes the lookups.
        compensationVoltages = new short[] {0};
        prmMode = spectrumLoader.prmMode;
      } else if (filePath.toLowerCase().endsWith(".mzxml") || filePath.toLowerCase().endsWith(".mzml") || filePath.toLowerCase().endsWith(".raw")) {
        mzReader = new MzReader(filePath);
        maxMz = mzReader.getMaxMz() + 11.0055f + 5;// add 5 Da tolerance!
        maxIm = mzReader.getMaxIonMobility();
        // With ion mobility, only the first voltage group is indexed. With noIonMobility, every
        // group goes in as spectraByCV, spectra is null, and numMs1 sums all groups.
        if (!WelviVan.noIonMobility) {
          spectra = mzReader.scansByVoltage[0];
          numMs1 = spectra.length;
          spectraByCV = null;
        } else {
          spectra = null;
          spectraByCV = mzReader.scansByVoltage;
          for (Spectrum[] specs : spectraByCV) {
            numMs1 += specs.length;
          }
        }
        compensationVoltages = mzReader.compensationVoltages;
        compensationVoltageByScan = mzReader.compensationVoltageByScan;
        parentScanByScan = mzReader.parentScanByScan;
        if (Utils.hasNonZero(compensationVoltages)) {
          Utils.log(sampleName + " has " + compensationVoltages.length + " compensation voltages: " + Joiner.on(", ").join(Shorts.asList(compensationVoltages)), "INFO");
        }
      } else {
        throw new RuntimeException("Don't support file " + filePath + ". Only support .d, .mzML, .mzXML, and .raw.");
      }
      // Inputs with fewer than 10 spectra are rejected before any index is built.
      if (numMs1 < 10) {
        throw new RuntimeException("There are only " + numMs1 + " MS1 scans in " + filePath + ".");
      }
      // parse, extract, detect
      builder = new IndexBuilder(spectra, spectraByCV, compensationVoltages, compensationVoltageByScan, parentScanByScan, maxMz, maxIm, sampleName, prmMode, false);
      // The readers are released only after IndexBuilder has consumed their spectra.
      if (spectrumLoader!=null) spectrumLoader.clear();
      if (mzReader!=null) mzReader.release();
    } finally {
      // Waits up to 10 seconds, then forces shutdown and waits 10 more, throwing if the threads
      // still run. This happens even after a failed load.
      threadPool.shutdown();
      if (!threadPool.awaitTermination(10, TimeUnit.SECONDS)) {
        threadPool.shutdownNow();
        if (!threadPool.awaitTermination(10, TimeUnit.SECONDS))
          throw new InterruptedException("Thread pool did not terminate normally.");
      }
    }
  }
  
  Entry findXic123(float mz, float rt, float im, int charge, int compensationVoltage) { 
    // Arrays.binarySearch needs compensationVoltages sorted ascending, and a voltage not present
    // throws.
    int cvIndex = Arrays.binarySearch(compensationVoltages, (short) compensationVoltage);
    if (cvIndex < 0)
      throw new RuntimeException("Cannot find compensation voltage "+compensationVoltage+" for mz "+mz+", rt "+rt+", im "+im+", and charge "+charge);
    // rt is multiplied by 60000 and im is binned to match the index. The feature's ratio becomes
    // Entry.intensity.
    PrecursorFeature precursorFeature = builder.queryIsotopePattern(mz, null, Math.round(rt*60000f), Utils.imToBin(im), mz, charge, cvIndex, (byte)4, 0, 0, 0);
    // The first three isotopePpmErrors fill ppm0 to ppm2, and any missing position becomes NaN.
    return precursorFeature==null? null : new Entry(precursorFeature.getRatio(), precursorFeature.bestRt/60000f, precursorFeature.apexIm, precursorFeature.scanNum, 
        precursorFeature.startRt/60000f, precursorFeature.endRt/60000f, Utils.binToIm(precursorFeature.imBinStart), Utils.binToIm(precursorFeature.imBinEnd),
        
        precursorFeature.isotopePpmErrors.length>0? precursorFeature.isotopePpmErrors[0] : Float.NaN, 
        precursorFeature.isotopePpmErrors.length>1? precursorFeature.isotopePpmErrors[1] : Float.NaN, 
        precursorFeature.isotopePpmErrors.length>2? precursorFeature.isotopePpmErrors[2] : Float.NaN, 
            
        precursorFeature.klDivergence);
  }
  
  /**
   * Uses queryPeak instead of isotope-pattern matching, and reports the feature's area as
   * intensity with a single ppm error.
   */
  Entry findXic(float mz, float rt, float im, int charge, int compensationVoltage) { 
    int cvIndex = Arrays.binarySearch(compensationVoltages, (short) compensationVoltage);
    if (cvIndex < 0)
      throw new RuntimeException("Cannot find compensation voltage "+compensationVoltage+" for mz "+mz+", rt "+rt+", im "+im+", and charge "+charge);
    PrecursorFeature precursorFeature = builder.queryPeak(mz, 0, Math.round(rt*60000f), Utils.imToBin(im), mz, cvIndex, (byte)charge, (byte)4, 0, 0);
    return precursorFeature==null? null : new Entry(precursorFeature.area, precursorFeature.bestRt/60000f, precursorFeature.apexIm, precursorFeature.scanNum, 
        precursorFeature.startRt/60000f, precursorFeature.endRt/60000f, Utils.binToIm(precursorFeature.imBinStart), Utils.binToIm(precursorFeature.imBinEnd),
        precursorFeature.ppmError, 0, 0, Double.NaN);
  }
}
