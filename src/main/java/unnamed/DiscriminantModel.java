/*
 * Trains a two-class linear discriminant from spectrum matches. Matches labelled 2 are positive,
 * -2 negative, and 1 or -1 are only counted as unlabelled. Each constructor counts the labels and
 * stops with null weights if there are too few of either class. Otherwise it fills one feature row
 * per labelled match through MatchBetweenRuns.computeFeatures and z-scores each column.
 * solveDirection then eigendecomposes inverse(within-class covariance)·(between-class scatter),
 * and pickDirection picks the eigenvector that best separates the projected class means, oriented
 * so that positives score higher. That direction is then converted back into raw-feature weights
 * and an intercept.
 */
package unnamed;

import com.google.common.collect.TreeBasedTable;

import welvivan.WelviVan;

import java.util.Arrays;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.EigenDecomposition;
import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.stat.correlation.Covariance;

/**
 * A projection is weights·features minus intercept, which equals direction·(standardized
 * features); it is undefined when weights is null.
 */
public class DiscriminantModel {

   /**
    * Seeded with 0 and shared by every instance, so the values that fill constant columns depend
    * on how many draws earlier models already took.
    */
   public static final Random random = new Random(0);
   /**
    * Per-feature weights in raw units, as direction[i]/sds[i]; null when training was rejected or
    * no direction could be picked.
    */
   final public double[] weights;
   /**
    * Discriminant vector in standardized feature space; null in the same cases as weights.
    */
   final public double[] direction;
   /**
    * Counters filled by the constructors' first pass; only matches labelled 2 or -2 become
    * training rows.
    */
   public int unlabeledPos;
   public int unlabeledNeg;
   public int numPositive;
   public int numNegative;
   /**
    * Sum of means[i]*weights[i], subtracted from weights·x so that raw projections match
    * standardized ones.
    */
   public double intercept = 0;

   public DiscriminantModel(TreeBasedTable<PrecursorFeature, Integer, SpectrumMatch> pfRunSpms) {
      int numPsms = 0;
      // First pass only counts labels; null table cells are skipped, and the row count numPsms
      // sizes the arrays below.
      for (Map.Entry<PrecursorFeature, Map<Integer, SpectrumMatch>> pf_runBestMatch : pfRunSpms.rowMap().entrySet()) {
         for (Map.Entry<Integer, SpectrumMatch> run_match : pf_runBestMatch.getValue().entrySet()) {
            SpectrumMatch match = run_match.getValue();
            if (match != null) {
               if (match.label == 2) {
                  ++numPsms;
                  ++numPositive;
               } else if (match.label == -2) {
                  ++numPsms;
                  ++numNegative;
               } else if (match.label == 1) {
                  ++unlabeledPos;
               } else if (match.label == -1) {
                  ++unlabeledNeg;
               }
            }
         }
      }

      // At least 10 positives and 4 negatives are required; otherwise both vectors stay null and
      // intercept stays 0.
      if (numPositive < 10) {
         Utils.log("There are only " + numPositive + " positive data points in training. We need at least " + 10 + ".", "WARNING");
         weights = null;
         direction = null;
         return;
      } else if (numNegative < 4) {
         Utils.log("There are only " + numNegative + " negative data points in training. We need at least " + 4 + ".", "WARNING");
         weights = null;
         direction = null;
         return;
      }

      // There are 4 features when WelviVan.noIonMobility is set and 5 otherwise. computeFeatures
      // must fill exactly that many columns.
      final double[][] x = WelviVan.noIonMobility ? new double[numPsms][4] : new double[numPsms][5];
      // Keeps the raw labels 2 and -2; projectedMeans only looks at their sign.
      final int[] y = new int[numPsms];
      int row = 0;
      for (Map.Entry<PrecursorFeature, Map<Integer, SpectrumMatch>> pf_runBestMatch : pfRunSpms.rowMap().entrySet()) {
         for (Map.Entry<Integer, SpectrumMatch> run_match : pf_runBestMatch.getValue().entrySet()) {
            SpectrumMatch match = run_match.getValue();
            // Same iteration order and filter as the counting pass, so exactly numPsms rows are
            // filled.
            if (match == null || (match.label != 2 && match.label != -2)) {
               continue;
            }
            // computeFeatures writes into the preallocated row in place.
            MatchBetweenRuns.computeFeatures(pf_runBestMatch.getKey(), match, x[row]);
            y[row] = match.label;
            ++row;
         }
      }

      double[][] stdX = new double[x.length][x[0].length];
      double[] means = new double[x[0].length];
      double[] sds = new double[x[0].length];
      // Fills stdX, means and sds; a constant column of x is overwritten here with random values.
      standardize(x, stdX, means, sds);
      direction = solveDirection(stdX, y);

      // solveDirection gives null only when neither candidate eigenvector yields finite class
      // means.
      if (direction == null) {
         weights = null;
         return;
      }


      // Example: direction 0.6 on a column with sd 2 and mean 5 gives weight 0.3 and adds 1.5 to
      // the intercept.
      weights = new double[direction.length];
      for (int i = 0; i < direction.length; ++i) {
         weights[i] = direction[i] / sds[i];
      }
      for (int i = 0; i < weights.length; ++i) {
         intercept += means[i] * weights[i];
      }
   }

   /**
    * Same steps as the table constructor, over one match per precursor feature.
    */
   public DiscriminantModel(TreeMap<PrecursorFeature, SpectrumMatch> pfSpmMap) {
      int numSpms = 0;
      for (SpectrumMatch match : pfSpmMap.values()) {
         if (match.label == 2) {
            ++numSpms;
            ++numPositive;
         } else if (match.label == -2) {
            ++numSpms;
            ++numNegative;
         } else if (match.label == 1) {
            ++unlabeledPos;
         } else if (match.label == -1) {
            ++unlabeledNeg;
         }
      }

      if (numPositive < 10) {
         Utils.log("There are only " + numPositive + " positive data points in training. We need at least " + 10 + ".", "WARNING");
         weights = null;
         direction = null;
         return;
      } else if (numNegative < 4) {
         Utils.log("There are only " + numNegative + " negative data points in training. We need at least " + 4 + ".", "WARNING");
         weights = null;
         direction = null;
         return;
      }

      final double[][] x = WelviVan.noIonMobility ? new double[numSpms][4] : new double[numSpms][5];
      final int[] y = new int[numSpms];
      int row = 0;
      for (Map.Entry<PrecursorFeature, SpectrumMatch> entry : pfSpmMap.entrySet()) {
         if (entry.getValue().label != 2 && entry.getValue().label != -2) {
            continue;
         }
         MatchBetweenRuns.computeFeatures(entry.getKey(), entry.getValue(), x[row]);
         y[row] = entry.getValue().label;
         ++row;
      }

      double[][] stdX = new double[x.length][x[0].length];
      double[] means = new double[x[0].length];
      double[] sds = new double[x[0].length];
      standardize(x, stdX, means, sds);
      direction = solveDirection(stdX, y);

      if (direction == null) {
         weights = null;
         return;
      }

      weights = new double[direction.length];
      for (int i = 0; i < direction.length; ++i) {
         weights[i] = direction[i] / sds[i];
      }
      for (int i = 0; i < weights.length; ++i) {
         intercept += means[i] * weights[i];
      }
   }

   /**
    * Z-scores each column of x into stdX and records the mean and sd used. A column with sd at or
    * below 1e-6 is refilled in x with uniform draws in [0,1) and then standardized, because a
    * zero-variance column would make the summed covariance singular for MatrixUtils.inverse.
    */
   private void standardize(double[][] x, double[][] stdX, double[] means, double[] sds) {
      try {
         // Every dimension must agree, otherwise an exception is thrown and passed on through
         // rethrow.
         if (x.length != stdX.length || x[0].length != stdX[0].length || x[0].length != means.length || x[0].length != sds.length)
            throw new Exception("The size of input matrix and output.");

         // work on each column
         for (int j = 0; j < x[0].length; ++j) {
            double mean = 0;
            double sd;
            // average
            for (int i = 0; i < x.length; i++) {
               mean += x[i][j];
            }
            mean /= x.length;
            // sd
            sd = Utils.standardDeviation(x, j, mean);
            // Example: a column of all 3.0 has sd 0, so it takes the random branch instead of
            // dividing by zero.
            if (sd > 1e-6) {
               means[j] = mean;
               sds[j] = sd;
               for (int i = 0; i < x.length; ++i) {
                  stdX[i][j] = (x[i][j] - means[j]) / sds[j];
               }
            } else {
               // constant column: replace it with random values
               for (int i = 0; i < x.length; ++i) {
                  // Mutates the caller's x, so the raw feature matrix no longer holds the original
                  // constant.
                  x[i][j] = random.nextDouble();
               }
               mean = 0; //reset means and sds
               for (int i = 0; i < x.length; i++) {
                  mean += x[i][j];
               }
               mean /= x.length;
               sd = Utils.standardDeviation(x, j, mean);
               means[j] = mean;
               sds[j] = sd;
               for (int i = 0; i < x.length; ++i) {
                  stdX[i][j] = (x[i][j] - means[j]) / sds[j];
               }
            }
         }
      } catch (Throwable throwable) {
         // Passes any throwable on unchanged without declaring it.
         throw rethrow(throwable);
      }
   }

   /**
    * Fisher discriminant: covs is the sum of the per-class covariance matrices and scatters is the
    * sum of n_k·(m_k−m)ᵀ(m_k−m) over classes; the eigenvectors of covs⁻¹·scatters are the
    * candidate directions.
    */
   private double[] solveDirection(double[][] x, int[] y) {
      final int numFeatures = x[0].length;
      // Distinct labels in first-seen order; with both classes present this has length 2, and row
      // i of means belongs to labels[i].
      int[] labels = Arrays.stream(y).distinct().toArray();
      RealMatrix means = new Array2DRowRealMatrix(labels.length, numFeatures);
      RealMatrix covs = new Array2DRowRealMatrix(numFeatures, numFeatures);
      for (int i = 0; i < labels.length; ++i) {
         //get X of labels[i]
         int classSize = 0;
         for (int label : y) {
            if (label == labels[i]) {
               ++classSize;
            }
         }
         double[][] xOfClass = new double[classSize][];
         int row = 0;
         for (int r = 0; r < x.length; ++r) {
            if (y[r] == labels[i]) {
               xOfClass[row++] = x[r];
            }
         }
         //find means and covs
         setGroupMean(xOfClass, means, i);
         // Commons Math Covariance needs at least two rows per class, which the 10/4 minimums
         // guarantee.
         covs = covs.add(new Covariance(xOfClass).getCovarianceMatrix());
      }

      //get global means
      Array2DRowRealMatrix globalMeans = new Array2DRowRealMatrix(labels.length, numFeatures);
      // Every row holds the overall column means, so the subtraction leaves each class mean's
      // offset from the global mean.
      fillColumnMeans(x, globalMeans);
      //calculate means - globalMeans
      RealMatrix subMeans = means.subtract(globalMeans);
      RealMatrix scatters = new Array2DRowRealMatrix(numFeatures, numFeatures);
      for (int i = 0; i < labels.length; ++i) {
         int classSize = 0;
         for (int label : y) {
            if (label == labels[i]) {
               ++classSize;
            }
         }
         RealMatrix meanMatrix = subMeans.getRowMatrix(i);
         scatters = scatters.add(meanMatrix.transpose().multiply(meanMatrix).scalarMultiply(classSize));
      }

      // Throws if the summed covariance is singular.
      RealMatrix invMatrix = MatrixUtils.inverse(covs);

      RealMatrix fMatrix = invMatrix.multiply(scatters);

      return pickDirection(x, y, new EigenDecomposition(fMatrix));
   }

   /**
    * Takes the eigenvectors with the largest and second-largest real eigenvalues and keeps the one
    * whose projected positive and negative means lie farther apart.
    */
   private double[] pickDirection(double[][] x, int[] y, EigenDecomposition eigen) {
      double[] eigenValues = eigen.getRealEigenvalues();
      int bestIndex = 0;
      int sndIndex = 0;
      // Starts below any expected eigenvalue so that index 0 is replaced by the first comparison.
      double bestEigenValue = -99999;
      double sndEigenValue = -99999;
      for (int i = 0; i < eigenValues.length; ++i) {
         if (eigenValues[i] > bestEigenValue) {
            bestEigenValue = eigenValues[i];
            bestIndex = i;
         }
      }
      // Skips bestIndex; with a single eigenvalue sndIndex stays 0, the same vector as the best.
      for (int i = 0; i < eigenValues.length; ++i) {
         if (i == bestIndex) {
            continue;
         }
         if (eigenValues[i] > sndEigenValue){
            sndEigenValue = eigenValues[i];
            sndIndex = i;
         }
      }
      double[] direction = eigen.getEigenvector(bestIndex).toArray();
      double[] sndDirection = eigen.getEigenvector(sndIndex).toArray();
      double[] bestMean = projectedMeans(direction, x, y);
      double[] sndMean = projectedMeans(sndDirection, x, y);
      boolean best = false; //false, choose sndDirection
      if (bestMean != null && sndMean != null) {
         // On a tie in separation the top eigenvector wins.
         if (Math.abs(bestMean[0]-bestMean[1]) >= Math.abs(sndMean[0]-sndMean[1])){
            best = true; //true, choose bestDirection
         }
      } else if (bestMean != null){
         best = true;
      } else if (sndMean == null){
         return null;
      }
      if (best) {
         // Eigenvector sign is arbitrary, so it is flipped until positives project higher.
         // Example: means (−1.2, 0.8) become (1.2, −0.8).
         if (bestMean[0] < bestMean[1]) { //positive sample should have large value than negative sample
            for (int i=0; i<direction.length; ++i){
               direction[i] = -direction[i];
            }
         }
         return direction;
      } else {
         if (sndMean[0] < sndMean[1]) { //positive sample should have large value than negative sample
            for (int i=0; i<sndDirection.length; ++i){
               sndDirection[i] = -sndDirection[i];
            }
         }
         return sndDirection;
      }
   }

   /**
    * Mean projection of rows with y>0 and y<0; an empty class gives 0/0 = NaN, and a non-finite
    * mean makes the result null.
    */
   private double[] projectedMeans(double[] eigenVector, double[][] x, int[] y) {
      double meanPos = 0;
      double meanNeg = 0;
      double cntPos = 0;
      double cntNeg = 0;
      for (int i = 0; i < x.length; ++i) {
         double value = 0;
         for (int j = 0; j < x[i].length; ++j) {
            value += x[i][j] * eigenVector[j];
         }
         if (y[i] > 0) {
            meanPos += value;
            ++cntPos;
         } else if (y[i] < 0){
            meanNeg += value;
            ++cntNeg;
         }
      }
      meanPos /= cntPos;
      meanNeg /= cntNeg;
      if (Double.isFinite(meanPos) && Double.isFinite(meanNeg)) {
         return new double[]{meanPos, meanNeg};
      } else {
         return null;
      }
   }

   /**
    * Writes the overall mean of each column into every row of means, matching the shape of the
    * per-class means matrix.
    */
   private void fillColumnMeans(double[][] x, RealMatrix means) {
      int rowSize = x.length;
      int columnSize = x[0].length;
      for (int c = 0; c < columnSize; ++c) {
         double mean = 0;
         for (int r = 0; r < rowSize; ++r) {
            mean += x[r][c];
         }
         int meanCount = means.getRowDimension();
         for (int i = 0; i < meanCount; ++i) {
            means.setEntry(i, c, mean / rowSize);
         }
      }
   }

   /**
    * Stores the column means of one class into row labelIndex.
    */
   private void setGroupMean(double[][] x, RealMatrix means, int labelIndex) {
      int rowSize = x.length;
      int columnSize = x[0].length;
      for (int c = 0; c < columnSize; ++c) {
         double mean = 0;
         for (int r = 0; r < rowSize; ++r) {
            mean += x[r][c];
         }
         means.setEntry(labelIndex, c, mean / rowSize);
      }
   }

   /**
    * The unchecked cast to T is erased, so any throwable, including a checked one, escapes
    * undeclared; the return type lets callers write throw rethrow(t).
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T)thrown;
   }
}
