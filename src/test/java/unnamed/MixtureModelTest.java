/*
 * Fits MixtureModel to four score groups drawn from a seeded generator, with targets split between
 * a decoy-like cluster near -3 and an id-like cluster near 3. It then checks that the posterior
 * table holds one row per score, sorted by descending score, and that clear scores get posteriors
 * near 1 or near 0. The model needs fit before run, and export writes the named mixture file.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MixtureModelTest {

   @TempDir
   Path dir;

   @Test
   void separatedGroupsGetSortedPosteriors() throws Exception {
      // A fixed seed keeps the draws, and so the asserted posteriors, the same on every run.
      Random random = new Random(1);
      double[] targets = new double[100];
      double[] decoys = new double[40];
      double[] ids = new double[40];
      double[] decoyIds = new double[5];
      // Three in four targets lie with the decoys around -3, the rest with the ids around 3.
      for (int i = 0; i < targets.length; ++i) {
         // i % 4 != 0 sends three of every four targets to -3; for 100 targets that is 75 near -3
         // and 25 near 3.
         targets[i] = (i % 4 != 0 ? -3 : 3) + 0.5 * random.nextGaussian();
      }
      for (int i = 0; i < decoys.length; ++i) {
         decoys[i] = -3 + 0.5 * random.nextGaussian();
         ids[i] = 3 + 0.5 * random.nextGaussian();
      }
      for (int i = 0; i < decoyIds.length; ++i) {
         decoyIds[i] = -3 + 0.5 * random.nextGaussian();
      }

      ExecutorService pool = Executors.newFixedThreadPool(2);
      MixtureModel mix = new MixtureModel(pool, 2);
      mix.maxIterations = 1000;
      mix.fit(targets, decoys, ids, decoyIds);
      mix.run();
      mix.export(dir.resolve("run1").toString(), "run1");
      pool.shutdown();

      // Rows count 100 + 40 + 40 + 5 = 185, one per score from all four groups.
      assertEquals(targets.length + decoys.length + ids.length + decoyIds.length, mix.posteriors.length);
      for (int i = 1; i < mix.posteriors.length; ++i) {
         // Column 0 holds the score, and consecutive rows must not increase.
         assertTrue(mix.posteriors[i - 1][0] >= mix.posteriors[i][0]);
      }
      // With the clusters six standard deviations apart, only scores between -1 and 1 are left
      // unchecked; column 2 must be above 0.99 past 1 and below 0.01 under -1.
      for (float[] row : mix.posteriors) {
         if (row[0] > 1) {
            assertTrue(row[2] > 0.99, "score " + row[0] + " -> " + row[2]);
         } else if (row[0] < -1) {
            assertTrue(row[2] < 0.01, "score " + row[0] + " -> " + row[2]);
         }
      }
      assertTrue(Files.readString(dir.resolve("run1.mixture.txt")).contains("run1"));
   }
}
