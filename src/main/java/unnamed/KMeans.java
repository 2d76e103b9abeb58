/*
 * Runs k-means clustering. kMeans alternates assignClusters, which rebuilds every cluster list and
 * records each point's nearest centroid, with updateCentroids, which replaces each non-empty
 * cluster's centroid by its members' mean. The caller's centroids array is updated in place. The
 * loop stops once assignments repeat or after 30 rounds.
 */
package unnamed;

import java.util.Arrays;
import java.util.Vector;

public class KMeans {
	public static Vector<DataPoint>[] kMeans(DataPoint[] points, int numClusters, DataPoint[] centroids) {
		int[] assignments = new int[points.length];
		Vector<DataPoint>[] clusters = new Vector[numClusters];
		int iters = 0;
		int[] oldAssignments;
		do {
			// assignments starts all zero, so a first pass that puts every point in cluster 0 ends
			// the loop after one round.
			oldAssignments = assignments.clone();
			assignClusters(points, numClusters, centroids, assignments, clusters);
			updateCentroids(points, numClusters, centroids, clusters);
			iters++;
		}
		while(!Arrays.equals(assignments, oldAssignments) && iters < 30);

		// These lists come from the last assignment; the centroids were recomputed after it.
		return clusters;
	}

	private static void assignClusters(DataPoint[] points, int numClusters, DataPoint[] centroids, int[] assignments, Vector<DataPoint>[] clusters) {
		// init
		for(int i = 0; i < numClusters; i++)
			clusters[i] = new Vector<DataPoint>();

		for(int i = 0; i < points.length; i++) {
			int j = 0;
			double shortestDist = Double.MAX_VALUE;
			for(int k = 0; k < numClusters; k++) {
				double currentDist = points[i].minus(centroids[k]).norm();
				// Strict comparison keeps the lowest cluster index on a distance tie.
				if(currentDist < shortestDist) {
					shortestDist = currentDist;
					j = k;
				}
			}

			assignments[i] = j;
			clusters[j].add(points[i]);
		}
	}

	private static void updateCentroids(DataPoint[] points, int numClusters, DataPoint[] centroids, Vector<DataPoint>[] clusters) {
		for(int i = 0; i < numClusters; i++) {
			// An empty cluster keeps its centroid; a mean over no points would be NaN.
			if(clusters[i].isEmpty())
				continue;
			centroids[i] = new DataPoint(points[0].dimension);
			for(int j = 0; j < clusters[i].size(); j++)
				centroids[i] = centroids[i].plus(clusters[i].get(j));

			// points must not be empty because the dimension is read from points[0].
			centroids[i] = centroids[i].times(1.0 / clusters[i].size());
		}
	}
}
