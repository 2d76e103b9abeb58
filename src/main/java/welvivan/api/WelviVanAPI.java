/*
 * Front end for quantifying precursor signals in one input file. The constructor stores tolerances
 * globally. buildIndex reads and indexes the file. The two quant methods then query that index and
 * return an Entry or null.
 */
package welvivan.api;

import welvivan.WelviVan;

import unnamed.Utils;

public class WelviVanAPI {
  private final String filePath;
  private final String sampleName;
  private WelviVanIndex index;
  /**
   * Settings are written to static fields of WelviVan, so every instance in the process shares the
   * most recently constructed values.
   */
  public WelviVanAPI(String file, int threadCount, float mzTol, float rtTol, float imTol, int minIsotopes, int minScans, boolean noIonMobility) {
    WelviVan.threadCount = threadCount;
    WelviVan.mzTol = mzTol;
    // rtTol is multiplied by 60000, and rtTolScans is rtTolMs divided by 1000, e.g. 0.5 gives
    // 30000 and then 30.
    WelviVan.rtTolMs = Math.round(rtTol*60000f);
    WelviVan.rtTolScans = Math.round(WelviVan.rtTolMs*0.001f);
    WelviVan.imTol = imTol;
    WelviVan.imTolBins = Utils.imToBin(imTol);
    WelviVan.minIsotopes = (byte)minIsotopes;
    WelviVan.minScans = minScans;
    WelviVan.noIonMobility = noIonMobility;
    this.filePath = file;
    this.sampleName = Utils.splitNameAndExtension(filePath, false)[0];
  }

  /**
   * Must run before either quant method, because index stays null until then.
   */
  public void buildIndex() {
    index = new WelviVanIndex();
    index.loadScans(filePath, sampleName);
  }
  
  /**
   * rt is given in the same unit as rtTol and is multiplied by 60000 inside. compensationVoltage
   * must be one of the file's voltages.
   */
  public Entry quantXIC123(float mz, float rt, float im, int charge, int compensationVoltage) {
    return index.findXic123(mz, rt, im, charge , compensationVoltage);
  }
  
  public Entry quantXIC(float mz, float rt, float im, int charge, int compensationVoltage) {
    return index.findXic(mz, rt, im, charge , compensationVoltage);
  }
}
