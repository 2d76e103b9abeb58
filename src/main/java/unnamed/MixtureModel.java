package unnamed;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import lombok.SneakyThrows;

/**
 * Two-component Gaussian mixture over transfer scores with one shared variance: a null component
 * for false transfers and a true component. Decoy scores belong to the null component and
 * id-confirmed scores to the true component; the target scores are split between the two by EM.
 * With a shared variance the probability of the true component rises with the score.
 */
public class MixtureModel {

   private final ExecutorService pool;
   private final int threadCount;
   /**
    * Must be set before run(). With 0 the loop stops after the first E-step, so the posteriors
    * come from the starting parameters that fit() set.
    */
   public int maxIterations;
   /**
    * One row per fitted score, sorted by score (column 0) descending; column 1 is the probability
    * of a false transfer and column 2 that of a true transfer.
    */
   public float[][] posteriors;
   private double[] targets;
   private double[] scores;
   private int numNull;
   private int numTrue;
   private double nullSum, nullSumSq, trueSum, trueSumSq, targetSum, targetSumSq;
   private double weight, nullMean, trueMean, sd, logLikelihood;
   private int iterations;

   public MixtureModel(ExecutorService pool, int threadCount) {
      this.pool = pool;
      this.threadCount = threadCount;
   }

   /**
    * Takes the target scores (label 1), decoy scores (label -1), id-confirmed target scores
    * (label 2) and id-confirmed decoy scores (label -2), and starts the null and true components
    * at the decoy and id means with their pooled variance and an even target split.
    */
   public void fit(double[] targets, double[] decoys, double[] ids, double[] decoyIds) {
      // Call fit once per instance: the sums below add onto fields that start at zero. It needs at
      // least one decoy and one id score, or a mean becomes 0 / 0.
      this.targets = targets;
      scores = new double[targets.length + decoys.length + ids.length + decoyIds.length];
      System.arraycopy(targets, 0, scores, 0, targets.length);
      System.arraycopy(decoys, 0, scores, targets.length, decoys.length);
      System.arraycopy(ids, 0, scores, targets.length + decoys.length, ids.length);
      System.arraycopy(decoyIds, 0, scores, targets.length + decoys.length + ids.length, decoyIds.length);
      // Sorted ascending here. run() reads this array back to front so the posteriors list the
      // scores in descending order.
      Arrays.sort(scores);

      numNull = decoys.length + decoyIds.length;
      numTrue = ids.length;
      for (double x : decoys) {
         nullSum += x;
         nullSumSq += x * x;
      }
      for (double x : decoyIds) {
         nullSum += x;
         nullSumSq += x * x;
      }
      for (double x : ids) {
         trueSum += x;
         trueSumSq += x * x;
      }
      for (double x : targets) {
         targetSum += x;
         targetSumSq += x * x;
      }
      nullMean = nullSum / numNull;
      trueMean = trueSum / numTrue;
      // Pooled variance, divided by the full labeled count. Example: decoys {0, 2} and ids {4, 6}
      // give means 1 and 5 and squared deviations 2 + 2, so sd = sqrt(4 / 4) = 1.
      sd = Math.sqrt((nullSumSq - numNull * nullMean * nullMean + trueSumSq - numTrue * trueMean * trueMean) / (numNull + numTrue));
      weight = 0.5;
   }

   /**
    * Runs EM until the log-likelihood stops rising or maxIterations M-steps are done, then fills
    * posteriors. The E-step over the target scores is split into blocks run on the pool.
    */
   @SneakyThrows
   public void run() {
      final int numTasks = Math.min(threadCount, targets.length);
      double previous = Double.NEGATIVE_INFINITY;
      iterations = 0;
      while (true) {
         // Snapshot of the parameters. The lambdas need effectively final values, and the M-step
         // overwrites the fields before the next pass.
         final double w = weight, m0 = nullMean, m1 = trueMean, s = sd;
         List<Future<double[]>> futures = new ArrayList<>(numTasks);
         for (int t = 0; t < numTasks; ++t) {
            // The long product keeps t * length from overflowing int. For example, 10 targets on 3
            // tasks give the blocks [0,3), [3,6) and [6,10).
            final int start = (int) ((long) t * targets.length / numTasks);
            final int stop = (int) ((long) (t + 1) * targets.length / numTasks);
            futures.add(pool.submit(() -> {
               // Sums of the true-component responsibility r, r * x, r * x^2 and the log mixture
               // density without its normalizing constant.
               double[] sums = new double[4];
               for (int i = start; i < stop; ++i) {
                  double x = targets[i];
                  double z = logOdds(x, w, m0, m1, s);
                  double r = 1 / (1 + Math.exp(-z));
                  sums[0] += r;
                  sums[1] += r * x;
                  sums[2] += r * x * x;
                  // The branch follows the larger of the two weighted densities, so the exp
                  // argument is never above zero and cannot overflow: log(a + b) = log(a) +
                  // log1p(b / a).
                  sums[3] += z > 0 ? Math.log(w) - (x - m1) * (x - m1) / (2 * s * s) + Math.log1p(Math.exp(-z))
                          : Math.log(1 - w) - (x - m0) * (x - m0) / (2 * s * s) + Math.log1p(Math.exp(z));
               }
               return sums;
            }));
         }
         double[] sums = new double[4];
         for (Future<double[]> future : futures) {
            double[] part = future.get();
            for (int k = 0; k < sums.length; ++k) {
               sums[k] += part[k];
            }
         }
         // The labeled scores add the log density of their own component.
         logLikelihood = sums[3]
                 - (trueSumSq - 2 * m1 * trueSum + numTrue * m1 * m1) / (2 * s * s)
                 - (nullSumSq - 2 * m0 * nullSum + numNull * m0 * m0) / (2 * s * s)
                 - (targets.length + numTrue + numNull) * Math.log(s * Math.sqrt(2 * Math.PI));
         // The check runs before the M-step, so the fields keep the parameters this log-likelihood
         // was computed for. The first pass never stops on the tolerance, because previous starts
         // at negative infinity.
         if (iterations >= maxIterations || logLikelihood - previous <= 1e-10 * Math.abs(logLikelihood)) {
            break;
         }
         previous = logLikelihood;

         // M-step: the mixing weight comes from the targets alone, the means and the shared
         // variance from all scores.
         double nTrue = numTrue + sums[0];
         double nNull = numNull + targets.length - sums[0];
         weight = sums[0] / targets.length;
         trueMean = (trueSum + sums[1]) / nTrue;
         nullMean = (nullSum + targetSum - sums[1]) / nNull;
         sd = Math.sqrt((trueSumSq + sums[2] - nTrue * trueMean * trueMean
                 + nullSumSq + targetSumSq - sums[2] - nNull * nullMean * nullMean)
                 / (targets.length + numTrue + numNull));
         ++iterations;
      }
      Utils.log(String.format("Mixture model: %d iterations, true fraction of targets = %.4f.", iterations, weight), "INFO");

      posteriors = new float[scores.length][3];
      for (int i = 0; i < scores.length; ++i) {
         // The reversed index turns the ascending scores into rows in descending order.
         float[] row = posteriors[scores.length - 1 - i];
         row[0] = (float) scores[i];
         row[2] = (float) (1 / (1 + Math.exp(-logOdds(scores[i], weight, nullMean, trueMean, sd))));
         row[1] = 1 - row[2];
      }
   }

   /**
    * Writes the fitted parameters to pathPrefix + ".mixture.txt".
    */
   @SneakyThrows
   public void export(String pathPrefix, String runName) {
      try (BufferedWriter writer = new BufferedWriter(new FileWriter(pathPrefix + ".mixture.txt"))) {
         writer.write("run\t" + runName + "\n");
         writer.write("targets\t" + targets.length + "\n");
         // numNull also counts the id-confirmed decoys.
         writer.write("decoys\t" + numNull + "\n");
         writer.write("ids\t" + numTrue + "\n");
         writer.write("iterations\t" + iterations + "\n");
         writer.write("log_likelihood\t" + logLikelihood + "\n");
         writer.write("true_fraction\t" + weight + "\n");
         writer.write("null_mean\t" + nullMean + "\n");
         writer.write("true_mean\t" + trueMean + "\n");
         writer.write("sd\t" + sd + "\n");
      }
   }

   // Log odds of the true component at score x; with a shared variance it is linear in x.
   private static double logOdds(double x, double w, double m0, double m1, double s) {
      // w must lie strictly between 0 and 1. Example: w = 0.5, m0 = 0, m1 = 2 and s = 1 give 2x -
      // 2, so x = 1 maps to probability 0.5.
      return Math.log(w / (1 - w)) + ((x - m0) * (x - m0) - (x - m1) * (x - m1)) / (2 * s * s);
   }
}
