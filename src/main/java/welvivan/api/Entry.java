/*
 * Immutable result of one XIC query, filled by WelviVanIndex. Retention times are divided back by
 * 60000 and ion-mobility bins are converted back through Utils.binToIm. findXic sets ppm1 and ppm2
 * to 0 and kl to NaN. findXic123 sets them from isotope errors and KL divergence.
 */
package welvivan.api;

public class Entry {
  public final float intensity;
  public final float apexRt;
  public final float apexIm;
  public final int apexScanNum;
  public final float rtStart;
  public final float rtEnd;
  public final float imStart;
  public final float imEnd;
  public final float ppm0;
  public final float ppm1;
  public final float ppm2;
  public final double kl;
  
  public Entry(float intensity, float apexRt, float apexIm, int apexScanNum, float rtStart, float rtEnd, float imStart, float imEnd, float ppm0, float ppm1, float ppm2, double kl) {
    this.intensity = intensity;
    this.apexRt = apexRt;
    this.apexIm = apexIm;
    this.apexScanNum = apexScanNum;
    this.rtStart = rtStart;
    this.rtEnd = rtEnd;
    this.imStart = imStart;
    this.imEnd = imEnd;
    this.ppm0 = ppm0;
    this.ppm1 = ppm1;
    this.ppm2 = ppm2;
    this.kl = kl;
  }
}
