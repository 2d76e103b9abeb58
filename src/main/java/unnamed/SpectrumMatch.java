package unnamed;

import com.google.common.collect.ComparisonChain;

import java.util.Comparator;
import java.util.Objects;

/**
 * Equality and ordering use only discriminantScore, ppmError and score, so two matches of different
 * ions with equal values compare equal.
 */
public class SpectrumMatch implements Comparable {

   public final float ppmError;
   public final float rtError;
   final public int imError;
   final public byte label;
   final public int ionIndex;
   final public double score;
   public double discriminantScore = -1;
   public double probability = -1;

   public SpectrumMatch(long neighborKey, int rtMs, int imBin, float myPpmError, int rtOffset, int imOffset, byte myLabel, int myIonIndex, double myScore) {
      ppmError = myPpmError;
      // Bits 37 to 51 of neighborKey, masked to 15 bits, are subtracted along with rtOffset from
      // rtMs scaled by 0.001.
      rtError = (float) (rtMs * 0.001 - ((int) (neighborKey >> 37) & 0x7fff) - rtOffset);
      // The value of neighborKey shifted right by 52 is subtracted from imBin, and imOffset
      // is subtracted after that.
      imError = imBin - (int) (neighborKey >> 52) - imOffset;
      label = myLabel;
      ionIndex = myIonIndex;
      score = myScore;
   }

   public int compareWith(SpectrumMatch o) {
      //increasing discriminant score, decreasing ppm error, decreasing scores
      return ComparisonChain.start().compare(discriminantScore, o.discriminantScore)
              .compare(ppmError, o.ppmError, Comparator.reverseOrder())
              .compare(score, o.score, Comparator.reverseOrder()).result();
   }

   @Override
   public boolean equals(Object o) {
      if (o instanceof SpectrumMatch) {
         return compareWith((SpectrumMatch) o) == 0;
      } else {
         return false;
      }
   }

   @Override
   public int hashCode() {
      return Objects.hash(discriminantScore, ppmError, score);
   }

   @Override
   public int compareTo(Object other) {
      return compareWith((SpectrumMatch) other);
   }
}
