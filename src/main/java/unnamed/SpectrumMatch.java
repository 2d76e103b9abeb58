package unnamed;

import com.google.common.collect.ComparisonChain;

import java.util.Comparator;
import java.util.Objects;

/**
 * Equality and ordering use only qValue, mass and score, so two matches from different scans with
 * equal values compare equal.
 */
public class SpectrumMatch implements Comparable {

   public final float mass;
   public final float rtError;
   final public int imError;
   final public byte label;
   final public int scan;
   final public double score;
   public double qValue = -1;
   public double posteriorError = -1;

   public SpectrumMatch(long neighborKey, int rtMs, int imBin, float peptideMass, int rtOffset, int imOffset, byte myLabel, int myScan, double myScore) {
      mass = peptideMass;
      // Bits 37 to 51 of neighborKey, masked to 15 bits, are subtracted along with rtOffset from
      // rtMs scaled by 0.001.
      rtError = (float) (rtMs * 0.001 - ((int) (neighborKey >> 37) & 0x7fff) - rtOffset);
      // The value of neighborKey shifted right by 52 is subtracted from imBin, and imOffset
      // is subtracted after that.
      imError = imBin - (int) (neighborKey >> 52) - imOffset;
      label = myLabel;
      scan = myScan;
      score = myScore;
   }

   public int compareWith(SpectrumMatch o) {
      //increasing q value, decreasing peptide mass, decreasing scores
      return ComparisonChain.start().compare(qValue, o.qValue)
              .compare(mass, o.mass, Comparator.reverseOrder())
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
      return Objects.hash(qValue, mass, score);
   }

   @Override
   public int compareTo(Object other) {
      return compareWith((SpectrumMatch) other);
   }
}
