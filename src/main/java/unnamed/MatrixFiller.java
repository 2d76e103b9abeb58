/*
 * Condenses per-row, per-run intensity data into dense output matrices that callers pass in and
 * that are written by index. fillPairSummaries sums the three largest values of each map cell,
 * while sumTopIons and sumRows add up the per-run arrays of each Guava Table row, the first over a
 * ranked, filtered and optionally capped set of columns, the second over every column. The two
 * estimateFactors methods turn pairwise log ratios between runs into one factor per run by solving
 * a small regularized least-squares system with a Cholesky decomposition. Their tasks each handle
 * a contiguous block of rows and write only those rows.
 */
package unnamed;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Table;
import com.google.common.collect.TreeMultimap;

import welvivan.WelviVan;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.ArrayRealVector;
import org.apache.commons.math3.linear.CholeskyDecomposition;
import org.apache.commons.math3.linear.RealVector;
import org.eclipse.collections.impl.list.mutable.primitive.DoubleArrayList;
import org.eclipse.collections.impl.list.mutable.primitive.IntArrayList;
import org.eclipse.collections.impl.map.mutable.primitive.IntFloatHashMap;

/**
 * Fill matrices
 */
public class MatrixFiller {

   /**
    * Stores for each non-empty map the sum of its top 3 values.
    */
   public static void fillPairSummaries(IntFloatHashMap[][] rawValueArrays, float[][] PSMIonMatricesSaved, String[] originalLCMSFileList, String[] cleanedLCMSFileList) {

      // Both bounds come from the file lists, not from the arrays, so rawValueArrays and
      // PSMIonMatricesSaved must be at least that large in both dimensions; null or empty cells
      // leave the output cell as it was.
      for (int i = 0; i < originalLCMSFileList.length; i++) {
         for (int j = 0; j < cleanedLCMSFileList.length; j++) {
            IntFloatHashMap cell = rawValueArrays[i][j];
            if (cell != null && !cell.isEmpty()) {
               PSMIonMatricesSaved[i][j] = sumTopThree(cell.values().toArray());
            }
         }
      }
   }

   /**
    * Sorts the array ascending in place, then adds its last three entries; with three or fewer
    * values it adds them all. Example: {5, 1, 9, 3} sorts to {1, 3, 5, 9}, giving 3 + 5 + 9 = 17.
    */
   private static float sumTopThree(float[] array) {
      float result = 0.0f;
      Arrays.parallelSort(array);
      if (array.length > 3) {
         // Runs from the last index down to length - 3 inclusive, which is exactly three entries.
         for (int i = array.length - 1; i > array.length - 4; --i) {
            result += array[i];
         }
      } else {
         for (float f : array) {
            result += f;
         }
      }
      return result;
   }

   /**
    * Solves a regularized least squares problem to estimate relative abundances from pairwise log-ratios for each molecular species among all runs.
    *
    */
   public static void estimateFactorsParallel(IntFloatHashMap[][] array, float[][] maxIntensityMatrices, String[] runNames) {
      try {
         ExecutorService service = Executors.newFixedThreadPool(WelviVan.threadCount);
         int totalLength = array.length;

         // Determine number of chunks (8 times the number of threads for more granular tasks)
         int numChunks = Math.min(WelviVan.threadCount * 8, totalLength);

         List<Future<?>> futures = new ArrayList<>(numChunks);

         // Submit each chunk as a separate task
         for (int threadID = 0; threadID < numChunks; threadID++) {
            final int finalThreadID = threadID;
            futures.add(service.submit(() -> {
               // Calculate the start and end indices of the chunk
               int chunkStart = (int) ((long) finalThreadID * totalLength / numChunks);
               int chunkEnd = (int) ((long) (finalThreadID + 1) * totalLength / numChunks);

               for (int i = chunkStart; i < chunkEnd; i++) {
                  // Each task reads and writes only row i, so no two tasks touch the same output
                  // row.
                  IntFloatHashMap[] runAB = array[i];
                  // Process each chunk of the array
                  if (runAB != null) {
                     // Pairwise median log-ratios between runs
                     Double[][] logRatios = new Double[runNames.length][runNames.length];
                     double[] maxIntensities = new double[runNames.length];
                     for (int j = 0; j < runNames.length; j++) {
                        // A null or empty run gets no maximum and no ratio; this variant has no
                        // minIons cut-off.
                        if (runAB[j] != null && !runAB[j].isEmpty()) {
                           maxIntensities[j] = runAB[j].values().max();
                           for (int k = j + 1; k < runNames.length; k++) {
                              if (runAB[k] != null && !runAB[k].isEmpty()) {
                                 DoubleArrayList values = new DoubleArrayList();
                                 int finalJ = j;
                                 int finalK = k;
                                 // Keeps only keys present in both runs and records log(j / k) for
                                 // each. Example: 200 in run j and 50 in run k gives ln 4, about
                                 // 1.386.
                                 runAB[k].forEachKeyValue((key, value) -> {
                                    if (runAB[finalJ].containsKey(key)) {
                                       values.add(Math.log(runAB[finalJ].get(key) / runAB[finalK].get(key)));
                                    }
                                 });
                                 if (!values.isEmpty()) {
                                    // The ratio for (j, k) is stored and its negation for (k, j),
                                    // so the table stays antisymmetric.
                                    double medianRatio = Utils.medianDoubleList(values);
                                    logRatios[j][k] = medianRatio;
                                    logRatios[k][j] = -medianRatio;
                                 }
                              }
                           }
                        }
                     }

                     // Lists, in ascending order, the runs that have at least one ratio; a run's
                     // position in this list is its row and column in A.
                     IntArrayList inputKeys = new IntArrayList();
                     for (int j = 0; j < logRatios.length; j++) {
                        for (Double logRatio : logRatios[j]) {
                           if (logRatio != null) {
                              inputKeys.add(j);
                              break;
                           }
                        }
                     }

                     // Least squares factor estimation
                     if (!inputKeys.isEmpty()) {
                        int sizeNNLSMatrix = inputKeys.size();
                        double[][] A = new double[sizeNNLSMatrix][sizeNNLSMatrix];
                        double[] b = new double[sizeNNLSMatrix];
                        // Builds the normal equations for minimizing the sum of (x_j - x_k -
                        // r_jk)^2 over all pairs that have a ratio. Only pairs with j < k are
                        // visited, which antisymmetry makes sufficient. Example: two runs with r =
                        // ln 4 give A = [[1, -1], [-1, 1]] and b = [ln 4, -ln 4].
                        for (int j = 0; j < sizeNNLSMatrix - 1; j++) {
                           for (int k = j + 1; k < sizeNNLSMatrix; k++) {
                              if (logRatios[inputKeys.get(j)][inputKeys.get(k)] != null) {
                                 A[j][j]++;
                                 A[k][k]++;
                                 A[j][k] = -1;
                                 A[k][j] = -1;
                                 b[j] += logRatios[inputKeys.get(j)][inputKeys.get(k)];
                                 b[k] -= logRatios[inputKeys.get(j)][inputKeys.get(k)];
                              }
                           }
                        }
                        for (int j = 0; j < sizeNNLSMatrix; j++) {
                           // Without this term A is singular, because adding one constant to every
                           // x leaves all differences unchanged. The small diagonal term makes A
                           // positive definite for Cholesky and pulls each x toward the log of its
                           // run's maximum. Example: maxima 400 and 100 with r = ln 4 solve
                           // exactly to x = (ln 400, ln 100).
                           double d = 0.0001 * Math.max(1.0, A[j][j]);
                           A[j][j] += d;
                           b[j] += d * Math.log(maxIntensities[inputKeys.get(j)]);
                        }
                        Array2DRowRealMatrix AMatrix = new Array2DRowRealMatrix(A);
                        RealVector BVector = new ArrayRealVector(b);
                        CholeskyDecomposition cd = new CholeskyDecomposition(AMatrix);
                        RealVector solution = cd.getSolver().solve(BVector);

                        for (int j = 0; j < sizeNNLSMatrix; j++) {
                           // Exponentiates the log-scale solution; runs absent from inputKeys keep
                           // their previous value.
                           maxIntensityMatrices[i][inputKeys.get(j)] = (float) Math.exp(solution.getEntry(j));
                        }
                     }
                  }
               }
            }));
         }

         // Wait for all chunk processing tasks to complete
         for (Future<?> future : futures) {
            // A failure inside a task is rethrown here, wrapped by the Future, and reaches the
            // catch below.
            future.get();
         }
         service.shutdown(); // Shut down the thread pool
         // Waits a bounded time, then interrupts, and raises InterruptedException if the pool
         // still has not stopped.
         if (!service.awaitTermination(10, TimeUnit.SECONDS)) {
            service.shutdownNow();
            if (!service.awaitTermination(10, TimeUnit.SECONDS)) {
               throw new InterruptedException("Thread pool did not terminate normally.");
            }
         }
      } catch (Throwable e) {
         throw sneakyThrow(e);
      }
   }

   /**
    * For each table row, ranks columns by the share of runs with a positive value, keeps those
    * that pass the WelviVan thresholds, and sums up to topIonCount of them per run.
    */
   public static void sumTopIons(Table<Integer, Integer, float[]> table, HashMultimap<Integer, Integer> oldToNew, float[][] PSMIonMatricesSaved,
                                     int[][] PSMIonNumMatrices, String[] cleanedLCMSFileList) {
      float[] rollingSums = new float[cleanedLCMSFileList.length];
      int[] rollingCounts = new int[cleanedLCMSFileList.length];
      TreeMultimap<Float, Long> ionsByFraction;
      for (Map.Entry<Integer, Map<Integer, float[]>> row : table.rowMap().entrySet()) {
         // The denominator is the number of values oldToNew holds for the row key. Example: 7
         // positive runs out of 10 gives a fraction of 0.7.
         int totalIons = oldToNew.get(row.getKey()).size();
         // Both orders are reversed, so values come out by descending fraction. The long packs the
         // float bits of intensitySum above the column key, and since these sums are of positive
         // values, ties on fraction favour the larger summed intensity.
         ionsByFraction = TreeMultimap.create(Comparator.reverseOrder(), Comparator.reverseOrder()); // inserted in reverse order
         for (Map.Entry<Integer, float[]> rawIon : row.getValue().entrySet()) {
            int ionCount = 0;
            float intensitySum = 0.0f;
            for (float aFloat : rawIon.getValue()) {
               if (aFloat > 0.0f) {
                  ionCount++;
                  intensitySum += aFloat;
               }
            }

            // The ion count must be strictly above minExps, while the fraction only needs to reach
            // minFreq.
            if (ionCount > WelviVan.minExps && ((float) ionCount / totalIons) >= WelviVan.minFreq) {
               ionsByFraction.put(((float) ionCount / totalIons), ((long) Float.floatToIntBits(intensitySum) << 32 | rawIon.getKey()));
            }
         }
         if (!ionsByFraction.isEmpty()) {
            // The scratch arrays are shared across rows and reset only here, so a row with no
            // qualifying column leaves its output rows untouched.
            Arrays.fill(rollingSums, 0.0f);
            Arrays.fill(rollingCounts, 0);
            int topN = 0;
            for (long newIonCode : ionsByFraction.values()) {
               // The int cast recovers the low 32 bits, which hold the column key.
               int newIon = (int)newIonCode;
               float[] tmp = table.get(row.getKey(), newIon);
               // Missing cells are skipped and do not count toward topIonCount.
               if (tmp == null) {
                  continue;
               }
               for (int i = 0; i < cleanedLCMSFileList.length; i++) {
                  if (tmp[i] > 0.0f) {
                     rollingSums[i] += tmp[i];
                     rollingCounts[i]++;
                  }
               }
               topN++;
               // topIonCount <= 0 means every qualifying ion is used.
               if (WelviVan.topIonCount > 0 && topN >= WelviVan.topIonCount) {
                  break;
               }
            }
            // Runs that had no positive value get a zero sum and keep their previous ion count.
            for (int i = 0; i < cleanedLCMSFileList.length; i++) {
               if (rollingCounts[i] <= 0) {
                  rollingSums[i] = 0.0f;
               } else {
                  PSMIonNumMatrices[row.getKey()][i] = rollingCounts[i];
               }
            }
            // The table row key is used directly as an index, so every key must be a valid row of
            // both output matrices.
            System.arraycopy(rollingSums, 0, PSMIonMatricesSaved[row.getKey()], 0, rollingSums.length);
         }
      }
   }

   /**
    * Does the same work as estimateFactorsParallel but on the caller's service, with totalThreads
    * chunks, and never shuts the service down. Example: 5 rows and 2 threads gives the row blocks
    * [0, 2) and [2, 5).
    */
   public static void estimateFactorsWithService(IntFloatHashMap[][] array, float[][] maxIntensityMatrices, int[][] ionNumMatrices, ExecutorService service, int totalThreads, String[] runNames) {
      try {
         int totalLength = array.length;
         List<Future<?>> futures = new ArrayList<>(totalThreads);
         for (int i = 0; i < totalThreads; i++) {
            final int threadID = i;
            futures.add(service.submit(() -> {
               int chunkStart = (int) ((long) threadID * totalLength / totalThreads);
               int chunkEnd = (int) ((long) (threadID + 1) * totalLength / totalThreads);

               for (int n = chunkStart; n < chunkEnd; n++) {
                  IntFloatHashMap[] runAB = array[n];
                  if (runAB == null) {
                     continue;
                  }

                  Double[][] logRatios = new Double[runNames.length][runNames.length];
                  double[] maxIntensities = new double[runNames.length];
                  // Pairwise median log-ratios between runs
                  for (int j = 0; j < runNames.length; j++) {
                     // Runs with minIons or fewer ions are left out of every ratio. They
                     // also get no ion count and no factor.
                     if (runAB[j] == null || runAB[j].size() <= WelviVan.minIons) {
                        continue;
                     }
                     maxIntensities[j] = runAB[j].values().max();
                     // The map size is recorded for every run that passes the minIons filter, even
                     // if that run ends up with no ratio.
                     ionNumMatrices[n][j] = runAB[j].size();
                     for (int k = j + 1; k < runNames.length; k++) {
                        if (runAB[k] == null || runAB[k].size() <= WelviVan.minIons) {
                           continue;
                        }
                        DoubleArrayList values = new DoubleArrayList();
                        int finalJ = j;
                        int finalK = k;
                        runAB[k].forEachKeyValue((key, value) -> {
                           if (runAB[finalJ].containsKey(key)) {
                              values.add(Math.log(runAB[finalJ].get(key) / runAB[finalK].get(key)));
                           }
                        });
                        if (!values.isEmpty()) {
                           double ratio = Utils.medianDoubleList(values);
                           logRatios[j][k] = ratio;
                           logRatios[k][j] = -1 * ratio;
                        }
                     }
                  }

                  IntArrayList inputKeys = new IntArrayList();
                  for (int j = 0; j < logRatios.length; j++) {
                     for (Double logRatio : logRatios[j]) {
                        if (logRatio != null) {
                           inputKeys.add(j);
                           break;
                        }
                     }
                  }
                  // A row with no usable pair writes neither factors nor anything else beyond the
                  // ion counts above.
                  if (inputKeys.isEmpty()) {
                     continue;
                  }
                  int sizeNNLSMatrix = inputKeys.size();
                  double[][] A = new double[sizeNNLSMatrix][sizeNNLSMatrix];
                  double[] b = new double[sizeNNLSMatrix];
                  for (int k = 0; k < sizeNNLSMatrix - 1; k++) {
                     for (int k1 = k + 1; k1 < sizeNNLSMatrix; k1++) {
                        if (logRatios[inputKeys.get(k)][inputKeys.get(k1)] != null) {
                           A[k][k]++;
                           A[k1][k1]++;
                           A[k][k1] = -1;
                           A[k1][k] = -1;
                           b[k] += logRatios[inputKeys.get(k)][inputKeys.get(k1)];
                           b[k1] -= logRatios[inputKeys.get(k)][inputKeys.get(k1)];
                        }
                     }
                  }
                  for (int k = 0; k < sizeNNLSMatrix; k++) {
                     double value = 0.0001 * Math.max(1.0, A[k][k]);
                     A[k][k] += value;
                     b[k] += value * Math.log(maxIntensities[inputKeys.get(k)]);
                  }
                  Array2DRowRealMatrix AMatrix = new Array2DRowRealMatrix(A);
                  RealVector BVector = new ArrayRealVector(b);
                  CholeskyDecomposition cd = new CholeskyDecomposition(AMatrix);
                  RealVector solution = cd.getSolver().solve(BVector);

                  for (int j = 0; j < sizeNNLSMatrix; j++) {
                     maxIntensityMatrices[n][inputKeys.get(j)] = (float) Math.exp(solution.getEntry(j));
                  }
               }
            }));
         }
         // Waiting here until all tasks are done
         for (Future<?> future : futures) {
            future.get();  // This blocks until the task completes
         }
      } catch (Throwable e) {
         throw sneakyThrow(e);
      }
   }

   /**
    * Sums every non-null column of each row per run, with no ranking or filter. Scratch arrays are
    * reset for each row, so each row's output is fully overwritten, with zeros where no value was
    * positive.
    */
   public static void sumRows(Table<Integer, Integer, float[]> table, float[][] PSMIonMatricesSaved, int[][] PSMIonNumMatrices, String[] cleanedLCMSFileList) {
      float[] rollingSums = new float[cleanedLCMSFileList.length];
      int[] rollingCounts = new int[cleanedLCMSFileList.length];
      for (Map.Entry<Integer, Map<Integer, float[]>> row : table.rowMap().entrySet()) {
         Arrays.fill(rollingSums, 0.0f);
         Arrays.fill(rollingCounts, 0);
         for (float[] tmp2 : row.getValue().values()) {
            if (tmp2 == null) {
               continue;
            }
            for (int i = 0; i < cleanedLCMSFileList.length; i++) {
               if (tmp2[i] > 0.0f) {
                  rollingSums[i] += tmp2[i];
                  rollingCounts[i]++;
               }
            }
         }
         for (int i = 0; i < cleanedLCMSFileList.length; i++) {
            if (rollingCounts[i] <= 0) {
               rollingSums[i] = 0.0f;
            } else {
               PSMIonNumMatrices[row.getKey()][i] = rollingCounts[i];
            }
         }
         System.arraycopy(rollingSums, 0, PSMIonMatricesSaved[row.getKey()], 0, rollingSums.length);
      }
   }

   // Rethrows any throwable, checked or not, without declaring it.
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      // The cast to T is erased, so a checked throwable escapes without being declared. The
      // RuntimeException return type only lets callers write throw sneakyThrow(e); the method
      // never returns normally.
      throw (T) thrown;
   }
}
