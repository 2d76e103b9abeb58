package unnamed;

import com.google.common.collect.TreeBasedTable;

import welvivan.WelviVan;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.stream.IntStream;

import lombok.SneakyThrows;

import org.eclipse.collections.api.iterator.IntIterator;
import org.eclipse.collections.impl.list.mutable.primitive.DoubleArrayList;
import org.eclipse.collections.impl.list.mutable.primitive.FloatArrayList;
import org.eclipse.collections.impl.list.mutable.primitive.IntArrayList;
import org.eclipse.collections.impl.list.mutable.primitive.LongArrayList;
import org.eclipse.collections.impl.map.mutable.primitive.IntLongHashMap;
import org.eclipse.collections.impl.map.mutable.primitive.IntShortHashMap;
import org.eclipse.collections.impl.set.mutable.primitive.IntHashSet;
import org.eclipse.collections.impl.set.mutable.primitive.ShortHashSet;

/**
 * All fields are set in the constructor and only read afterwards, so the worker tasks submitted by
 * the methods below share them without writing to them.
 */
public class MatchBetweenRuns {

	/**
	 * Upper limit on correlated non-library runs chosen as sources for each run; it is zero when
	 * there is a single run, which leaves library runs as the only sources.
	 */
	private final int numNeighbors;
	
	/**
	 * log10(0.05), about -1.30; both shifted-isotope evaluations of a candidate must exceed it or
	 * the candidate is dropped.
	 */
	private static final double logKlCutoff = Math.log10(0.05);
	
	/**
	 * Runs in ascending name order, as produced by the TreeSet in the constructor, so every run
	 * index used below, including the rows and columns of the correlation matrix, follows that
	 * order.
	 */
	private final QuantSample[] runs;

	/**
	 * Packed key of each ion at the same index as ions; IonRecord.ionMass and IonRecord.ionCharge
	 * decode it when a neighbor's ion is transferred.
	 */
	private final long[] ionCodes;
	private final IonRecord[] ions;
	/**
	 * Looked up through each ion's peptideIndex to get the elemental formula used for isotope
	 * pattern queries and KL evaluation.
	 */
	private final ItemGroup[] peptides;
	
	@SneakyThrows
	public MatchBetweenRuns() {
		ions = SpectraIndex.loadIons();
		peptides = SpectraIndex.getPeptides();

		// Check input data.
		TreeSet<String> runNames = new TreeSet<>();
		HashMap<String, FloatArrayList> runIntensityMap = new HashMap<>();
		// Run names are gathered from the psm.bin of every experiment directory; the TreeSet
		// removes names repeated across directories and sorts them.
		for(String experimentDir : WelviVan.experimentDirs.values()) {
			for(UnitData psm : SpectraIndex.loadPsms(Paths.get(experimentDir).resolve("psm.bin"))) {
				String runName = psm.name;
				runNames.add(runName);
				if(psm.intensity > 0) {
					FloatArrayList arr = runIntensityMap.get(runName);
					if(arr == null) {
						arr = new FloatArrayList();
						arr.add(psm.intensity);
						runIntensityMap.put(runName, arr);
					} else {
						arr.add(psm.intensity);
					}
				}
			}
		}
		runs = new QuantSample[runNames.size()];
		int idx = 0;
		for(String runName : runNames) {
			// Each name is resolved to its entry in SpectraIndex.runs; the loop depends on
			// findRunIndex returning a valid index for every name that appears in the PSMs.
			int runIndex = SpectraIndex.findRunIndex(runName);
			runs[idx++] = SpectraIndex.runs[runIndex];
		}
		for(QuantSample run : runs) {
			// Every later step reads quantPath or paths derived from it, so the process exits at
			// the first run that has none.
			if(run.quantPath == null) {
				Utils.log("There is no intensity from run " + run, "ERROR");
				System.exit(1);
			}
		}
		// Checked after the runs array is built; with no names the array is empty and construction
		// stops here before numNeighbors is set.
		if(runNames.isEmpty()) {
			throw new NullPointerException("There is no run name info in psm.tsv files. "
					+ "Maybe there is no entry in the files.");
		}
		// Example: mbrTopRuns 3 with 10 runs gives 3, while mbrTopRuns 3 with 2 runs gives 1.
		numNeighbors = Math.min(WelviVan.mbrTopRuns, runs.length - 1);

		// Hash the ion codes.
		ionCodes = new long[ions.length];
		// ionCodes[i] pairs with ions[i], so worker threads can decode mass and charge from a
		// primitive array by ion index alone.
		for(int i = 0; i < ions.length; i++) {
			IonRecord ion = ions[i];
			ionCodes[i] = ion.packedKey();
		}
		
		// Initialize the thread pool.
		ExecutorService pool = Executors.newFixedThreadPool(WelviVan.threadCount);
		
		// Go through each run to transfer ids between runs.
		double[][] correlations = new double[runs.length][runs.length];
		// Library runs are skipped as targets of transfer here but still act as sources inside the
		// transfer methods; correlations is shared across all iterations.
		for(int runIndex = 0; runIndex < runs.length; runIndex++) {
			if(runs[runIndex].library) {
				Utils.log(runs[runIndex] + " is a library run. Skip transferring ions to it.", "INFO");
				continue;
			}
			Utils.log("Matching-between-runs: " + runs[runIndex] + "...", "INFO");
			TreeBasedTable<PrecursorFeature, Integer, SpectrumMatch> transferredIons;
			
			// Transfer IDs to a run.
			if(WelviVan.noIonMobility) {
				// Both methods return a table keyed by the matched feature in this run and the
				// transferred ion index, with one SpectrumMatch per cell.
				transferredIons = transferByRetentionTime(runIndex, pool, correlations);
			} else {
				transferredIons = transferByIonMobilityAndRetentionTime(runIndex, pool, correlations);
			}
			// An empty table means no bins, no identifications, no source run, or no candidate
			// passing the isotope checks.
			if(transferredIons.isEmpty()) {
				Utils.log("Run " + runs[runIndex] + " got nothing matched.", "WARNING");
				continue;
			}
			
			// Train a model on all matched features.
			Utils.log("Training LDA models for all matched features.", "INFO");
			// The first model is trained on every transferred match; an IllegalArgumentException
			// is logged and then handled the same way as a model without weights.
			DiscriminantModel model = null;
			try {
				model = new DiscriminantModel(transferredIons);
			} catch(IllegalArgumentException e) {
				Utils.log(e.getMessage(), "ERROR");
			}
			TreeMap<PrecursorFeature, SpectrumMatch> scoredIons;
			// Fallback weights are +1 for log10(ratio) and -1 for every other feature with
			// intercept 0, so a larger ratio and smaller KL, ppm, IM and RT terms all raise the
			// score. Example: log10 ratio 2 with other features 1, 0.5 and 1 scores 2 - 1 - 0.5 -
			// 1 = -0.5.
			if(model == null || model.weights == null) {
				double[] weights; // Use intensity as the only positive weight.
				if(WelviVan.noIonMobility) {
					weights = new double[4];
				} else {
					weights = new double[5];
				}
				Arrays.fill(weights, -1d);
				weights[0] = 1d;
				// Reduces the table to at most one match per feature and removes same-ion matches
				// of the same label sign that rank lower.
				scoredIons = selectBestMatches(pool, transferredIons, weights, 0d);
			} else {
				scoredIons = selectBestMatches(pool, transferredIons, model.weights, model.intercept);
			}
			// labelSize order is {+1, -1, +2, -2}, which is the order the log line prints.
			int[] labelSize = countLabels(scoredIons);
			Utils.log("#{+1} = " + labelSize[0] + ", #{-1} = " + labelSize[1] + 
					", #{+2} = " + labelSize[2] + ", #{-2} = " + labelSize[3], "INFO");

			// Compute coefficients.
			model = null;
			// A second model is trained on the reduced set; when it has weights they give the
			// final scores used for the mixture model.
			try {
				model = new DiscriminantModel(scoredIons);
			} catch(IllegalArgumentException e) {
				Utils.log(e.getMessage(), "ERROR");
			}
			if(model != null && model.weights == null) {
				// Ratio of unlabeled negatives to unlabeled positives; when unlabeledPos is zero
				// the double division gives infinity or NaN, the comparison fails and every
				// probability becomes zero. Example: 3 / 100 = 0.03 passes an ionFdr of 0.05.
				if((double) model.unlabeledNeg / model.unlabeledPos < WelviVan.ionFdr) {
					double[] weights; // Use intensity as the only positive weight.
					if(WelviVan.noIonMobility) {
						weights = new double[4];
					} else {
						weights = new double[5];
					}
					Arrays.fill(weights, -1d);
					weights[0] = 1d;
					// Scored with the fallback weights only to fill discriminantScore; the
					// probabilities then come from the labels alone.
					scoreMatches(scoredIons, weights, 0d);
					assignSimpleProbabilities(scoredIons);
				} else {
					zeroProbabilities(scoredIons);
				}
			} else if(model != null) {
				// direction indexes follow computeFeatures: 0 ratio, 1 KL, 2 ppm, then IM before
				// RT when ion mobility is used.
				Utils.log("Standardized coefficients:", "INFO");
				Utils.log("log10(intensity): " + model.direction[0], "INFO");
				Utils.log("log10(KL): " + model.direction[1], "INFO");
				Utils.log("abs(ppm): " + model.direction[2], "INFO");
				if(WelviVan.noIonMobility) {
					Utils.log("RT diff: " + model.direction[3], "INFO");
				} else {
					Utils.log("IM diff: " + model.direction[3], "INFO");
					Utils.log("RT diff: " + model.direction[4], "INFO");
				}
				scoreMatches(scoredIons, model.weights, model.intercept);

				// Create the mixture model object.
				Utils.log("Fitting a mixture model...", "INFO");
				// Scores are split by label: -1 for decoys of new targets, 1 for new targets, 2
				// for targets also identified in this run and -2 for their decoys; any other label
				// is not used.
				DoubleArrayList labelMinusOne = new DoubleArrayList(scoredIons.size() / 2);
				DoubleArrayList labelOne = new DoubleArrayList(scoredIons.size() / 2);
				DoubleArrayList labelTwo = new DoubleArrayList(scoredIons.size() / 2);
				DoubleArrayList labelMinusTwo = new DoubleArrayList(scoredIons.size() / 2);
				for(SpectrumMatch ionMatch : scoredIons.values()) {
					if(ionMatch.label == -1) {
						labelMinusOne.add(ionMatch.discriminantScore);
					} else if(ionMatch.label == 1) {
						labelOne.add(ionMatch.discriminantScore);
					} else if(ionMatch.label == 2) {
						labelTwo.add(ionMatch.discriminantScore);
					} else if(ionMatch.label == -2) {
						labelMinusTwo.add(ionMatch.discriminantScore);
					}
				}
				// The mixture needs more than 10 scores in each of groups -1, 1 and 2; group -2
				// may be any size, including empty.
				if(labelMinusOne.size() > 10 && labelOne.size() > 10 && labelTwo.size() > 10) {
					MixtureModel mix = new MixtureModel(pool, WelviVan.threadCount);
					mix.maxIterations = 1000;
					mix.fit(labelOne.toArray(), labelMinusOne.toArray(), labelTwo.toArray(), labelMinusTwo.toArray());
					mix.run();
					// Export prefix is quantPath with a trailing .quantbin2 removed.
					mix.export(runs[runIndex].quantPath.replaceFirst("\\.quantbin2$", ""), runs[runIndex].sampleName);
					// Each match's probability is read from the mixture posteriors at the position
					// of its discriminant score.
					assignProbabilities(scoredIons, mix.posteriors);
				} else {
					Utils.log(String.format("There are not enough data points to fix a mixture model (decoy = %d, target = %d, id = %d)."
							+ " Will estimate the probability using a simplified approach.", 
							labelMinusOne.size(), labelOne.size(), labelTwo.size()), "WARNING");
					// With no posteriors the probability is 1 for a positive discriminant score
					// and 0 otherwise.
					assignProbabilities(scoredIons, null);
				}
			}
			// Results are written beside the quant file with the suffix swapped, so run.quantbin2
			// becomes run.mbrbin.
			IonFileIO.writeSpectrumMap(scoredIons, Paths.get(runs[runIndex].quantPath.replaceFirst("\\.quantbin2$", ".mbrbin")));
		}
		// Waits up to 10 s for queued tasks, then interrupts running ones and waits another 10 s
		// before giving up with an exception that @SneakyThrows lets escape.
		pool.shutdown();
		if(!pool.awaitTermination(10, TimeUnit.SECONDS)) {
			pool.shutdownNow();
			if(!pool.awaitTermination(10, TimeUnit.SECONDS)) {
				throw new InterruptedException("Thread pool did not terminate normally.");
			}
		}
	}
	
	/**
	 * Compute features used for classification.
	 */
	public static void computeFeatures(PrecursorFeature tf, SpectrumMatch ion, double[] feats) {
		// Fills feats in place; its length must be 4 without IM and 5 with IM, matching the weight
		// arrays built in the constructor. The square roots compress large errors, and feats[1]
		// keeps the sign of score, so -4 gives -2 and 9 gives 3.
		if(WelviVan.noIonMobility) { // Consider only retention time.
			feats[0] = Math.log10(tf.getRatio());
			feats[1] = (ion.score < 0 ? -1 : 1) * Math.sqrt(Math.abs(ion.score));
			feats[2] = Math.sqrt(Math.abs(ion.ppmError));
			feats[3] = Math.sqrt(Math.abs(ion.rtError));
		} else { // Consider both IM and RT.
			feats[0] = Math.log10(tf.getRatio());
			feats[1] = (ion.score < 0 ? -1 : 1) * Math.sqrt(Math.abs(ion.score));
			feats[2] = Math.sqrt(Math.abs(ion.ppmError));
			// This IM feature depends only on the IM error.
			feats[3] = Math.sqrt(Math.sqrt(Math.abs(Utils.binToIm(ion.imError))));
			// RT comes last in IM mode, so index 3 is IM here but RT without IM; the IM term is a
			// fourth root, so a converted value of 0.0016 gives 0.2.
			feats[4] = Math.sqrt(Math.abs(ion.rtError));
		}
	}

	/**
	 * Count the number of labels.
	 */
	private static int[] countLabels(TreeMap<PrecursorFeature, SpectrumMatch> map) {
		// Returned order is {+1, -1, +2, -2}, not the declaration order of the counters; labels
		// outside these four are not counted.
		int m1 = 0, p1 = 0, p2 = 0, m2 = 0;
		for(SpectrumMatch ionMatch : map.values()) {
			if(ionMatch.label == -1) {
				m1++;
			} else if(ionMatch.label == 1) {
				p1++;
			} else if(ionMatch.label == 2) {
				p2++;
			} else if(ionMatch.label == -2) {
				m2++;
			}
		}
		return new int[]{p1, m1, p2, m2};
	}
	
	/**
	 * Transfer matches to an unflagged run.
	 */
	@SneakyThrows
	private TreeBasedTable<PrecursorFeature, Integer, SpectrumMatch> transferByRetentionTime(
			int runIndex, ExecutorService pool, double[][] corrMatrix) {
		// Index in SpectraIndex.runs passed to isotope pattern queries; it differs from runIndex,
		// which indexes this class's runs array.
		int sampleIndex = SpectraIndex.findRunIndex(runs[runIndex].sampleName);
		TreeBasedTable<PrecursorFeature, Integer, SpectrumMatch> transferredIons = TreeBasedTable.create();
		// Filled by readBins for this run; its values are compared with each other run's values to
		// require at least one shared compensation voltage.
		IntShortHashMap compensationVoltages = new IntShortHashMap();
		Map<Integer, PrecursorFeature[]> ionIndexToBins = QuantBinWriter.readBins(
				compensationVoltages, null, runs[runIndex].quantPath);
		// A run with no bins yields an empty table, which the constructor reports as nothing
		// matched.
		if(ionIndexToBins.isEmpty()) {
			return transferredIons;
		}

		// Collect ions getting ids.
		IntLongHashMap ionMap = new IntLongHashMap();
		// ionMap gets one packed entry per ion identified in this run; massErrorPpm is the run's
		// mean ppm shift, later applied to every transferred m/z.
		float massErrorPpm = collectRunMatches(ionMap, new IntShortHashMap(), ionIndexToBins, 
				runs[runIndex].sampleName, runs[runIndex].outputDir + "/psm.bin");
		if(ionMap.isEmpty()) {
			return transferredIons;
		}
		
		// Compute correlations between runs.
		TreeSet<Integer> closeNeighbors = new TreeSet<>();
		// Correlated neighbors are chosen only when numNeighbors allows at least one; library runs
		// are added afterwards either way.
		if(numNeighbors > 0) {
			Utils.log("Calculating correlations between all other runs...", "INFO");
			// Runs are split into contiguous blocks; with 20 runs and 4 blocks, block 1 covers
			// indexes 5 to 9.
			int blocks = Math.min(WelviVan.threadCount * 8, runs.length);
			final List<Future<LongArrayList>> futureTransfers = new ArrayList<>(blocks);
			for(int b = 0; b < blocks; b++) {
				final int block = b;
				futureTransfers.add(pool.submit(() -> {
					LongArrayList transferList = new LongArrayList();
					int bStart = (int) ((long) block * runs.length / blocks);
					int bStop = (int) ((long) (block + 1) * runs.length / blocks);
					for(int neighbor = bStart; neighbor < bStop; neighbor++) {
						QuantSample otherSample = runs[neighbor];
						// Neither this run nor a library run is scored as a correlated neighbor.
						if(neighbor == runIndex || otherSample.library) {
							continue;
						}

						// Read the bins of the other run.
						IntShortHashMap otherCompensationVoltages = new IntShortHashMap();
						Map<Integer, PrecursorFeature[]> otherIndexBins = QuantBinWriter.readBins(
								otherCompensationVoltages, null, otherSample.quantPath);

						// Ignore runs with no overlapping ions.
						ShortHashSet sharedIndexes = new ShortHashSet();
						sharedIndexes.addAll(otherCompensationVoltages.values());
						sharedIndexes.retainAll(compensationVoltages.values());
						// A run with no compensation voltage in common, or with 10 or fewer bins,
						// is skipped and never becomes a correlated neighbor.
						if(sharedIndexes.isEmpty() || otherIndexBins.size() <= 10) {
							continue;
						}

						// Find ids from an unflagged run.
						IntLongHashMap otherIonMap = new IntLongHashMap();
						collectRunMatches(otherIonMap, new IntShortHashMap(), otherIndexBins, 
								otherSample.sampleName, otherSample.outputDir + "/psm.bin");
						if(otherIonMap.size() <= 10) { // Ignore runs with too few matched ions.
							continue;
						}
						IntHashSet sharedIons = new IntHashSet(otherIonMap.size());
						sharedIons.addAll(otherIonMap.keySet());
						sharedIons.retainAll(ionMap.keySet());
						IntArrayList rtPairs = new IntArrayList(sharedIons.size());
						LongArrayList ratioPairs = new LongArrayList(sharedIons.size());
						sharedIons.forEach(ionIdx -> {
							long transEntry = ionMap.get(ionIdx), neighborEntry = otherIonMap.get(ionIdx);
							// Each shared ion becomes one int: neighbor RT in bits 16..30 and this
							// run's RT in bits 0..14. Bit 31 stays clear, so sorting the ints
							// orders pairs by neighbor RT first. Example: neighbor 600 s and this
							// run 604 s give 600 << 16 | 604.
							int transRt = (int) (transEntry >> 37 & 0x7fffL), neighborRt = (int) (neighborEntry >> 21 & 0x7fff0000L);
							rtPairs.add(neighborRt | transRt);
							// Ratio pair with the neighbor's float bits high and this run's low;
							// raw bits of non-negative floats sort like their values, so the
							// sorted longs order by neighbor ratio.
							ratioPairs.add((neighborEntry & 0xffffffffL) << 32 | (transEntry & 0xffffffffL));
						});
						
						// Sort the offsets and intensities.
						int[] ionScanIdx = rtPairs.toSortedArray();
						long[] ionRatioPairs = ratioPairs.toSortedArray();
						
						// Rank correlations of the shared ions between the two runs.
						double rtCorrelation = Utils.spearmanCorrelation(ionScanIdx), intensityCorrelation = Utils.spearmanCorrelationLong(ionRatioPairs);
						IntHashSet allIons = new IntHashSet(ionMap.size() + otherIonMap.size());
						allIons.addAll(ionMap.keySet());
						allIons.addAll(otherIonMap.keySet());
						// Jaccard overlap of identified ions; 300 shared out of 500 distinct gives
						// 0.6.
						double overlapRatio = (double) sharedIons.size() / allIons.size();
						// Score is overlap times the mean of the two rank correlations, e.g. 0.6 *
						// (0.9 + 0.7) / 2 = 0.48.
						corrMatrix[runIndex][neighbor] = overlapRatio * (rtCorrelation + intensityCorrelation) * 0.5;
						// Each task writes only the two cells of its own neighbors, so no two
						// tasks write the same cell.
						corrMatrix[neighbor][runIndex] = corrMatrix[runIndex][neighbor];
						// Correlation float bits go in the high 32 bits and the run index in the
						// low bits, so sorting the longs orders positive correlations ascending
						// with the run index attached.
						transferList.add((long) Float.floatToRawIntBits((float) corrMatrix[runIndex][neighbor]) << 32 | neighbor);
					}
					return transferList;
				}));
			}
			LongArrayList neighborArr = new LongArrayList();
			for(Future<LongArrayList> future : futureTransfers) {
				neighborArr.addAll(future.get());
			}
			long[] neighborCorrs = neighborArr.toArray();
			Arrays.parallelSort(neighborCorrs);
			// Walks from the largest packed value downward until numNeighbors runs are chosen; a
			// run is kept only when its correlation is strictly above mbrMinCorr, and a NaN
			// correlation fails that test.
			for(int t = 0; t < neighborCorrs.length && closeNeighbors.size() < numNeighbors; t++) {
				int neighbor = (int) neighborCorrs[neighborCorrs.length - 1 - t];
				if(runs[neighbor].library || !(Float.intBitsToFloat((int) (neighborCorrs[neighborCorrs.length - 1 - t] >> 32)) > WelviVan.mbrMinCorr)) {
					continue;
				}
				closeNeighbors.add(neighbor);
			}
		}
		// Every library run other than this one is a source, even beyond numNeighbors and without
		// any correlation check.
		for(int alienIndex = 0; alienIndex < runs.length; alienIndex++) {
			if(runs[alienIndex].library && alienIndex != runIndex) {
				closeNeighbors.add(alienIndex);
			}
		}
		if(closeNeighbors.isEmpty()) {
			Utils.log("There is no run passing the minimum correlation threshold " + WelviVan.mbrMinCorr, "WARNING");
			return transferredIons;
		}

		// Read all index entries.
		String mzIndexPath = runs[runIndex].getQuantIndexPath();
		Utils.log("Reading index from " + mzIndexPath, "INFO");
		// The index of this run is opened only after at least one source run exists.
		IndexBuilder mzIndexGrid = new IndexBuilder(mzIndexPath, runs[runIndex].sampleName, true);
		// The binary search on voltages below needs this array sorted ascending.
		short[] indexedVoltages = mzIndexGrid.compensationVoltages;
		
		// Prepare a look-up table of precursors.
		TreeMap<Float, List<PrecursorFeature>> precursorMap = new TreeMap<>();
		// Groups this run's own features by monoisotopic m/z so hasNearbyPrecursor can range-query
		// a 0.01 m/z window when vetting decoys.
		for(PrecursorFeature[] precurStorage : ionIndexToBins.values()) {
			for(PrecursorFeature precursor : precurStorage) {
				if(precursor != null) {
					List<PrecursorFeature> precursorArr = precursorMap.get(precursor.monoMz);
					if(precursorArr == null) {
						precursorArr = new ArrayList<>(1);
						precursorArr.add(precursor);
						precursorMap.put(precursor.monoMz, precursorArr);
					} else {
						precursorArr.add(precursor);
					}
				}
			}
		}

		// Sources run in ascending run index; putAll replaces an existing (feature, ion) cell, so
		// a later source overwrites an earlier source's match for the same pair.
		for(int neighbor : closeNeighbors) {
			Utils.log("Transferring " + runs[neighbor] + "...", "INFO");

			// Get the mapping for the neighbor run.
			Map<Integer, PrecursorFeature[]> neighborBinStorage = QuantBinWriter.readBins(
					new IntShortHashMap(), null, runs[neighbor].quantPath);
			IntLongHashMap neighborIonMap = new IntLongHashMap();
			IntShortHashMap neighborVoltages = new IntShortHashMap();
			// neighborVoltages records the compensation voltage of the neighbor's bin for each
			// ion, which selects the matching row of this run's index below.
			collectRunMatches(neighborIonMap, neighborVoltages, neighborBinStorage, 
					runs[neighbor].sampleName, runs[neighbor].outputDir + "/psm.bin");

			// Get overlapping ions between two runs.
			IntHashSet sharedIons = new IntHashSet(ionMap.size());
			sharedIons.addAll(ionMap.keySet());
			sharedIons.retainAll(neighborIonMap.keySet());
			
			// Get representative offsets of these ions.
			int[] transScanIdx = new int[sharedIons.size()];
			IntIterator sharedIonIterator = sharedIons.intIterator();
			int arrIdx = 0;
			// Same packing as in the correlation step, with neighbor RT high and this run's RT
			// low; sorted so estimateWindow can binary-search on the neighbor RT.
			while(sharedIonIterator.hasNext()) {
				int ionIndex = sharedIonIterator.next();
				long transEntry = ionMap.get(ionIndex);
				int rtPair = (int) (neighborIonMap.get(ionIndex) >> 21 & 0x7fff0000L);
				rtPair |= (int) (transEntry >> 37 & 0x7fffL);
				transScanIdx[arrIdx++] = rtPair;
			}
			Arrays.parallelSort(transScanIdx);

			// Get a list of ions that can be transferred.
			int[] neighborIons = neighborIonMap.keySet().toArray(); // Indexes of ions with IDs.
			// Blocks over the neighbor's identified ions; each task builds its own table and the
			// tables are merged only after their futures complete, so no table is shared between
			// threads.
			final int numBlocks = Math.min(WelviVan.threadCount * 8, neighborIonMap.size());
			final List<Future<TreeBasedTable<PrecursorFeature, Integer, SpectrumMatch>>> futureTransfers = new ArrayList<>(numBlocks);
			for(int b = 0; b < numBlocks; b++) {
				final int block = b;
				futureTransfers.add(pool.submit(() -> {
					int bStart = (int) ((long) neighborIons.length * block / numBlocks);
					int bStop = (int) ((long) neighborIons.length * (block + 1) / numBlocks);
					TreeBasedTable<PrecursorFeature, Integer, SpectrumMatch> transferredBlock = TreeBasedTable.create();
					for(int i = bStart; i < bStop; i++) {
						// An ion missing from neighborVoltages falls back to voltage 0.
						short voltage = neighborVoltages.getIfAbsent(neighborIons[i], (short) 0);

						// Only transfer ions whose bin is indexed in this run.
						int flatIndex = Arrays.binarySearch(indexedVoltages, voltage);
						// Ions whose voltage has no row in this run's index are not transferred.
						if(flatIndex < 0) {
							continue;
						}
						float transMz = IonRecord.ionMass(ionCodes[neighborIons[i]]);
						// Shift by this run's mean mass error, so 500 m/z at +2 ppm becomes
						// 500.001.
						float calibratedMz = transMz * (1 + 1e-6f * massErrorPpm);
						ItemGroup peptide = peptides[ions[neighborIons[i]].peptideIndex];
						Map<String, Integer> elementMap = peptide.formula;
						int ionCharge = IonRecord.ionCharge(ionCodes[neighborIons[i]]);
						long neighborEntry = neighborIonMap.get(neighborIons[i]);
						int neighborRt = (int) (neighborEntry >> 37 & 0x7fffL);
						// Predicted RT window in this run; null only when this run and the
						// neighbor share no identified ion, since the window is otherwise built
						// around the nearest shared key.
						Window rtWindow = estimateWindow(transScanIdx, neighborRt, WelviVan.mbrRtTolSec, WelviVan.rtTolScans);
						if(rtWindow == null) {
							continue;
						}
						// Bounds are whole seconds; the end is capped at the retention time of the
						// last spectrum in this voltage row.
						rtWindow.start = Math.max(0, rtWindow.start);
						rtWindow.end = Math.min((int) (mzIndexGrid.spectraByBin[flatIndex][mzIndexGrid.spectraByBin[flatIndex].length - 1].retentionMs * 1e-3f), rtWindow.end);

						// Get candidate segments.
						int startIndex = mzIndexGrid.findSpectrumIndexInBin(rtWindow.start * 1000, flatIndex);
						// Spectrum indexes span [start, end + 1) seconds converted to ms, so
						// spectra inside the final second are included.
						int endIndex = mzIndexGrid.findSpectrumIndexInBin((rtWindow.end + 1) * 1000, flatIndex);
						if(startIndex >= endIndex) {
							continue;
						}
						// One similarity per spectrum in the window, evaluated at calibratedMz.
						float[] windowSims = fillRowScores(mzIndexGrid, flatIndex, startIndex, endIndex, calibratedMz);

						// Select segments with the best similarity.
						TreeMap<PrecursorFeature, Byte> precursorArr = new TreeMap<>();
						// Greedy search: take the highest remaining similarity, query an isotope
						// pattern at that spectrum's RT, then zero the feature's spectra so the
						// next pass finds another region; it stops when no similarity reaches 1e-4
						// or no pattern is found.
						while(true) {
							int scoreIndex = 0;
							float sim = -1f;
							for(int j = 0; j < windowSims.length; j++) {
								if(windowSims[j] > sim) {
									sim = windowSims[j];
									scoreIndex = j;
								}
							}
							if(sim < 1e-4f) {
								break;
							}
							PrecursorFeature precursor = mzIndexGrid.queryIsotopePattern(
									calibratedMz, elementMap, 
									mzIndexGrid.spectraByBin[flatIndex][startIndex + scoreIndex].retentionMs, 
									0, transMz, ionCharge, flatIndex, (byte) 1, -1, sampleIndex, -1);
							if(precursor == null) {
								break;
							}
							for(int j = startIndex; j < endIndex; j++) {
								// Only spectra inside both the search window and the feature's
								// [startIndex, endIndex] range are cleared.
								if(j >= precursor.startIndex && j <= precursor.endIndex) {
									windowSims[j - startIndex] = 0;
								}
							}
							// Ignore segments already assigned.
							Byte level = precursorArr.get(precursor);
							// A feature already stored with level 1, 2 or 3 is not reconsidered,
							// while one stored as a decoy with a negative level can still become a
							// target.
							if(level != null && level > 0) {
								continue;
							}

							// Check overlap between precursor and neighbor ion offsets.
							if(!isWithinRt(precursor, neighborEntry, rtWindow.shift)) {
								continue;
							}
							
							// Check if the ion is also identified in this run.
							if(ionMap.containsKey(neighborIons[i])) {
								if(!isCompatibleIon(precursor, ionMap.get(neighborIons[i]))) {
									// A level 3 feature gets no decoy.
									precursorArr.put(precursor, (byte) 3);
									continue;
								} else {
									level = 2;
									precursorArr.put(precursor, level);
								}
							} else {
								level = 1;
								precursorArr.put(precursor, level);
							}
							
							// Generate decoy locations.
							for(float offset = 11.0055f; offset > 7f; offset -= 1.0005) {
								precursor = mzIndexGrid.queryIsotopePattern(
										calibratedMz + offset / ionCharge, elementMap, 
										mzIndexGrid.spectraByBin[flatIndex][startIndex + scoreIndex].retentionMs, 
										0, transMz, ionCharge, flatIndex, (byte) 1, -1, sampleIndex, -1);
								if(precursor == null || !isWithinRt(precursor, neighborEntry, rtWindow.shift) 
										|| precursorArr.containsKey(precursor)) {
									continue;
								}
								if(!hasNearbyPrecursor(precursorMap, precursor.compensationVoltage, 
										precursor.monoMz, precursor.bestRt, precursor.apexIm)) {
									precursorArr.put(precursor, (byte) (-level));
									break;
								}
							}
						}
						if(precursorArr.isEmpty()) {
							continue;
						}
						// Every stored feature, targets and decoys alike, must pass the isotope
						// checks below before it becomes a match.
						for(Entry<PrecursorFeature, Byte> entry : precursorArr.entrySet()) {
							PrecursorFeature target = entry.getKey();
							// Neutral mass is (monoMz - proton mass) * charge, so 500.5 at charge
							// 2 gives about 998.985.
							double monoMassNo = (target.monoMz - 1.0072764f) * ionCharge;
							// Two extra slots hold hypothetical peaks one and two isotope spacings
							// below the monoisotopic peak.
							int stepNum = target.isotopeAreas.length + 2;

							// Make hypothesized precursors for KL divergence.
							float[] klMzArr = new float[stepNum];
							for(int j = 0; j < klMzArr.length; j++) {
								// Example at charge 2 with monoMz 500.5: slots 0 and 1 sit at
								// about 499.497 and 499.998, slot 2 at 500.5.
								klMzArr[j] = target.monoMz + (j - 2) * 1.0033548f / ionCharge;
							}
							float[] klIntensityArr = new float[stepNum];
							// Observed areas start at slot 2; slots 0 and 1 stay zero unless the
							// lower peaks are found.
							System.arraycopy(target.isotopeAreas, 0, klIntensityArr, 2, target.isotopeAreas.length);
							PrecursorFeature lftMinus = mzIndexGrid.queryPeak(
									klMzArr[1], -1, target.bestRt, target.apexImBin, target.calculatedMz, 
									flatIndex, target.charge, (byte) 1, target.ionIndex, runIndex);
							// The M-1 peak counts only if its ppm error is within mzTol of the
							// first isotope's, and M-2 is searched only after M-1 is accepted and
							// must agree with M-1 in the same way.
							if(lftMinus != null && Math.abs(lftMinus.ppmError - target.isotopePpmErrors[0]) < WelviVan.mzTol) {
								klIntensityArr[1] = lftMinus.area;
								PrecursorFeature lftLftMinus = mzIndexGrid.queryPeak(
										klMzArr[0], -2, target.bestRt, target.apexImBin, target.calculatedMz, 
										flatIndex, target.charge, (byte) 1, target.ionIndex, runIndex);
								if(lftLftMinus != null && Math.abs(lftLftMinus.ppmError - lftMinus.ppmError) < WelviVan.mzTol) {
									klIntensityArr[0] = lftLftMinus.area;
								}
							}

							// Compute the KL divergence.
							double[] kernel = Density.isotopeDistribution(monoMassNo, elementMap);
							// Three evaluations: the observed pattern alone, then with the M-1
							// slot and with both lower slots prepended.
							double klObservedVal = Math.log10(Density.evaluate(kernel, Arrays.copyOfRange(klIntensityArr, 2, klIntensityArr.length)));
							double klFromM1Val = Math.log10(Density.evaluate(kernel, Arrays.copyOfRange(klIntensityArr, 1, klIntensityArr.length)));
							double klFromM2Val = Math.log10(Density.evaluate(kernel, klIntensityArr));
							// Both extended evaluations must exceed logKlCutoff; a NaN or negative
							// infinity from log10 fails the test.
							if(!(klFromM1Val > logKlCutoff && klFromM2Val > logKlCutoff)) {
								continue;
							}

							// Make the match.
							PrecursorFeature cleanTarget = new PrecursorFeature(target);
							// The IM shift is 0 in this RT-only method.
							SpectrumMatch ionMatch = new SpectrumMatch(
									neighborEntry, cleanTarget.bestRt, cleanTarget.apexImBin, target.ppmError, 
									rtWindow.shift, 0, entry.getValue(), neighborIons[i], klObservedVal);
							SpectrumMatch currentMatch = transferredBlock.get(cleanTarget, neighborIons[i]);
							// Within one block a (feature, ion) cell keeps the match
							// compareMatches ranks higher; on a tie the earlier match stays.
							if(currentMatch != null && compareMatches(ionMatch, currentMatch) <= 0) {
								continue;
							}
							transferredBlock.put(cleanTarget, neighborIons[i], ionMatch);
						}
					}
					return transferredBlock;
				}));
			}
			for(Future<TreeBasedTable<PrecursorFeature, Integer, SpectrumMatch>> future : futureTransfers) {
				transferredIons.putAll(future.get());
			}
		}
		return transferredIons;
	}
	
	/**
	 * Transfer IDs to a run using both ion mobility and retention time.
	 */
	@SneakyThrows
	private TreeBasedTable<PrecursorFeature, Integer, SpectrumMatch> transferByIonMobilityAndRetentionTime(
			int runIndex, ExecutorService pool, double[][] corrMatrix) {
		// Same flow as transferByRetentionTime but without voltage rows: 0 is passed where that
		// method passes the row, and candidates are searched over a range of IM bins as well as
		// RT.
		int sampleIndex = SpectraIndex.findRunIndex(runs[runIndex].sampleName);
		TreeBasedTable<PrecursorFeature, Integer, SpectrumMatch> transferredIons = TreeBasedTable.create();
		Map<Integer, PrecursorFeature[]> ionIndexToBins = QuantBinWriter.readBins(
				new IntShortHashMap(), null, runs[runIndex].quantPath);
		if(ionIndexToBins.isEmpty()) {
			return transferredIons;
		}
		
		// Collect ions getting ids.
		IntLongHashMap ionMap = new IntLongHashMap();
		float massErrorPpm = collectRunMatches(ionMap, new IntShortHashMap(), ionIndexToBins, 
				runs[runIndex].sampleName, runs[runIndex].outputDir + "/psm.bin");
		if(ionMap.isEmpty()) {
			return transferredIons;
		}

		// Compute correlations between runs.
		TreeSet<Integer> closeNeighbors = new TreeSet<>();
		if(numNeighbors > 0) {
			Utils.log("Calculating correlations between all other runs...", "INFO");
			int blocks = Math.min(WelviVan.threadCount * 8, runs.length);
			final List<Future<LongArrayList>> futureTransfers = new ArrayList<>(blocks);
			for(int b = 0; b < blocks; b++) {
				final int block = b;
				futureTransfers.add(pool.submit(() -> {
					LongArrayList transferList = new LongArrayList();
					int bStart = (int) ((long) block * runs.length / blocks);
					int bStop = (int) ((long) (block + 1) * runs.length / blocks);
					for(int neighbor = bStart; neighbor < bStop; neighbor++) {
						QuantSample otherSample = runs[neighbor];
						if(neighbor == runIndex || otherSample.library) {
							continue;
						}

						// Read the bins of the other run.
						Map<Integer, PrecursorFeature[]> otherIndexBins = QuantBinWriter.readBins(
								new IntShortHashMap(), null, otherSample.quantPath);
						// No shared-voltage check here; only the bin count gates a run.
						if(otherIndexBins.size() <= 10) {
							continue;
						}
						
						// Find ids from an unflagged run.
						IntLongHashMap otherIonMap = new IntLongHashMap();
						collectRunMatches(otherIonMap, new IntShortHashMap(), otherIndexBins, 
								otherSample.sampleName, otherSample.outputDir + "/psm.bin");
						if(otherIonMap.size() <= 10) { // Ignore runs with too few matched ions.
							continue;
						}
						IntHashSet sharedIons = new IntHashSet(otherIonMap.size());
						sharedIons.addAll(otherIonMap.keySet());
						sharedIons.retainAll(ionMap.keySet());
						IntArrayList imPairs = new IntArrayList(sharedIons.size());
						IntArrayList rtPairs = new IntArrayList(sharedIons.size());
						LongArrayList ratioPairs = new LongArrayList(sharedIons.size());
						sharedIons.forEach(ionIdx -> {
							long transEntry = ionMap.get(ionIdx), neighborEntry = otherIonMap.get(ionIdx);
							int transRt = (int) (transEntry >> 37 & 0x7fffL), neighborRt = (int) (neighborEntry >> 21 & 0x7fff0000L);
							// IM pair: neighbor IM bin in bits 16..27 and this run's IM bin in
							// bits 0..11, both read from bits 52..63 of the packed entries.
							imPairs.add((int) (neighborEntry >>> 36 & 0xfff0000L) | (int) (transEntry >>> 52));
							rtPairs.add(neighborRt | transRt);
							ratioPairs.add((neighborEntry & 0xffffffffL) << 32 | transEntry & 0xffffffffL);
						});
						
						// Compute IM and RT offsets.
						int[] ionImScanOffsets = imPairs.toSortedArray();
						int[] ionRtScanOffsets = rtPairs.toSortedArray();
						long[] ionRatioPairs = ratioPairs.toSortedArray();
						
						// Rank correlations of the shared ions between the two runs.
						double imCorrelation = Utils.spearmanCorrelation(ionImScanOffsets), rtCorrelation = Utils.spearmanCorrelation(ionRtScanOffsets);
						double intensityCorrelation = Utils.spearmanCorrelationLong(ionRatioPairs);
						IntHashSet allIons = new IntHashSet(ionMap.size() + otherIonMap.size());
						allIons.addAll(ionMap.keySet());
						allIons.addAll(otherIonMap.keySet());
						double overlapRatio = (double) sharedIons.size() / allIons.size();
						// Three correlations are averaged, e.g. 0.6 * (0.8 + 0.9 + 0.7) / 3 =
						// 0.48.
						corrMatrix[runIndex][neighbor] = overlapRatio * (imCorrelation + rtCorrelation + intensityCorrelation) / 3;
						corrMatrix[neighbor][runIndex] = corrMatrix[runIndex][neighbor];
						transferList.add((long) Float.floatToRawIntBits((float) corrMatrix[runIndex][neighbor]) << 32 | neighbor);
					}
					return transferList;
				}));
			}
			LongArrayList neighborArr = new LongArrayList();
			for(Future<LongArrayList> future : futureTransfers) {
				neighborArr.addAll(future.get());
			}
			long[] neighborCorrs = neighborArr.toArray();
			Arrays.parallelSort(neighborCorrs);
			for(int t = 0; t < neighborCorrs.length && closeNeighbors.size() < numNeighbors; t++) {
				int neighbor = (int) neighborCorrs[neighborCorrs.length - 1 - t];
				if(runs[neighbor].library || !(Float.intBitsToFloat((int) (neighborCorrs[neighborCorrs.length - 1 - t] >> 32)) > WelviVan.mbrMinCorr)) {
					continue;
				}
				closeNeighbors.add(neighbor);
			}
		}
		for(int alienIndex = 0; alienIndex < runs.length; alienIndex++) {
			if(runs[alienIndex].library && alienIndex != runIndex) {
				closeNeighbors.add(alienIndex);
			}
		}
		if(closeNeighbors.isEmpty()) {
			Utils.log("There is no run passing the minimum correlation threshold " + WelviVan.mbrMinCorr, "WARNING");
			return transferredIons;
		}

		// Read all index entries.
		String mzIndexPath = runs[runIndex].getQuantIndexPath();
		Utils.log("Reading index from " + mzIndexPath, "INFO");
		IndexBuilder mzIndexGrid = new IndexBuilder(mzIndexPath, runs[runIndex].sampleName, true);
		
		// Prepare a look-up table of precursors.
		TreeMap<Float, List<PrecursorFeature>> precursorMap = new TreeMap<>();
		for(PrecursorFeature[] precurStorage : ionIndexToBins.values()) {
			for(PrecursorFeature precursor : precurStorage) {
				if(precursor != null) {
					List<PrecursorFeature> precursorArr = precursorMap.get(precursor.monoMz);
					if(precursorArr == null) {
						precursorArr = new ArrayList<>(1);
						precursorArr.add(precursor);
						precursorMap.put(precursor.monoMz, precursorArr);
					} else {
						precursorArr.add(precursor);
					}
				}
			}
		}
		
		for(int neighbor : closeNeighbors) {
			Utils.log("Transferring " + runs[neighbor] + "...", "INFO");

			// Get the mapping for the neighbor run.
			Map<Integer, PrecursorFeature[]> neighborBinStorage = QuantBinWriter.readBins(
					new IntShortHashMap(), null, runs[neighbor].quantPath);
			IntLongHashMap neighborIonMap = new IntLongHashMap();
			collectRunMatches(neighborIonMap, new IntShortHashMap(), neighborBinStorage, 
					runs[neighbor].sampleName, runs[neighbor].outputDir + "/psm.bin");
			
			// Get overlapping ions between two runs.
			IntHashSet sharedIons = new IntHashSet(ionMap.size());
			sharedIons.addAll(ionMap.keySet());
			sharedIons.retainAll(neighborIonMap.keySet());
			
			// Get representative offsets of these ions.
			int[] currentImScanIndexes = new int[sharedIons.size()];
			int[] currentRtScanIndexes = new int[sharedIons.size()];
			IntIterator sharedIonIterator = sharedIons.intIterator();
			int arrIdx = 0;
			while(sharedIonIterator.hasNext()) {
				int ionIndex = sharedIonIterator.next();
				long transEntry = ionMap.get(ionIndex), neighborEntry = neighborIonMap.get(ionIndex);
				int imPair = (int) (neighborEntry >>> 36 & 0xfff0000L) | (int) (transEntry >>> 52);
				int rtPair = (int) (neighborEntry >> 21 & 0x7fff0000L);
				rtPair = rtPair | (int) (transEntry >> 37 & 0x7fffL);
				currentImScanIndexes[arrIdx] = imPair;
				currentRtScanIndexes[arrIdx] = rtPair;
				arrIdx += 1;
			}
			// IM and RT pairs are sorted separately, each ordered by the neighbor's coordinate in
			// the high bits.
			Arrays.parallelSort(currentImScanIndexes);
			Arrays.parallelSort(currentRtScanIndexes);
			
			// Get a list of ions that can be transferred.
			int[] neighborIons = neighborIonMap.keySet().toArray(); // Indexes of ions with IDs.
			final int numBlocks = Math.min(WelviVan.threadCount * 8, neighborIonMap.size());
			final List<Future<TreeBasedTable<PrecursorFeature, Integer, SpectrumMatch>>> futureTransfers = new ArrayList<>(numBlocks);
			for(int b = 0; b < numBlocks; b++) {
				final int block = b;
				futureTransfers.add(pool.submit(() -> {
					int bStart = (int) ((long) neighborIons.length * block / numBlocks);
					int bStop = (int) ((long) neighborIons.length * (block + 1) / numBlocks);
					TreeBasedTable<PrecursorFeature, Integer, SpectrumMatch> transferredBlock = TreeBasedTable.create();
					for(int i = bStart; i < bStop; i++) {
						float transMz = IonRecord.ionMass(ionCodes[neighborIons[i]]);
						float calibratedMz = transMz * (1 + 1e-6f * massErrorPpm);
						ItemGroup peptide = peptides[ions[neighborIons[i]].peptideIndex];
						Map<String, Integer> elementMap = peptide.formula;
						int ionCharge = IonRecord.ionCharge(ionCodes[neighborIons[i]]);
						long neighborEntry = neighborIonMap.get(neighborIons[i]);
						int neighborIm = (int) (neighborEntry >>> 52);
						int neighborRt = (int) (neighborEntry >> 37 & 0x7fffL);
						// mbrImTolBins limits which shared ions inform the IM window and imTolBins
						// caps its half-width, matching the roles the RT tolerances play in the
						// next call.
						Window imWindow = estimateWindow(currentImScanIndexes, neighborIm, WelviVan.mbrImTolBins, WelviVan.imTolBins);
						Window rtWindow = estimateWindow(currentRtScanIndexes, neighborRt, WelviVan.mbrRtTolSec, WelviVan.rtTolScans);
						if(imWindow == null || rtWindow == null) {
							continue;
						}
						imWindow.start = Math.max(0, imWindow.start);
						// The IM window is clamped to valid rows of binnedPeaks.
						imWindow.end = Math.min(mzIndexGrid.binnedPeaks.length - 1, imWindow.end);
						rtWindow.start = Math.max(0, rtWindow.start);
						rtWindow.end = Math.min((int) (mzIndexGrid.spectra[mzIndexGrid.spectra.length - 1].retentionMs * 1e-3f), rtWindow.end);

						// Get candidate segments.
						int startIndex = mzIndexGrid.findSpectrumIndex(rtWindow.start * 1000);
						int endIndex = mzIndexGrid.findSpectrumIndex((rtWindow.end + 1) * 1000);
						// The IM range is half-open, so a window whose start equals its end has no
						// rows and is skipped.
						if(imWindow.start >= imWindow.end || startIndex >= endIndex) {
							continue;
						}
						// Rows are IM bins [start, end) and columns are spectra [startIndex,
						// endIndex).
						float[][] windowSims = fillScoreMatrix(mzIndexGrid, imWindow.start, 
								imWindow.end, startIndex, endIndex, calibratedMz);

						// Select segments with the best similarity.
						TreeMap<PrecursorFeature, Byte> precursorArr = new TreeMap<>();
						// Same greedy search as the RT-only method, over the IM-by-RT matrix.
						while(true) {
							int mIndex = 0, scoreIndex = 0;
							float sim = -1f;
							for(int j = 0; j < windowSims.length; j++) {
								for(int k = 0; k < windowSims[j].length; k++) {
									if(windowSims[j][k] > sim) {
										sim = windowSims[j][k];
										mIndex = j;
										scoreIndex = k;
									}
								}
							}
							if(sim < 1e-4f) {
								break;
							}
							PrecursorFeature precursor = mzIndexGrid.queryIsotopePattern(
									calibratedMz, elementMap, 
									mzIndexGrid.spectra[startIndex + scoreIndex].retentionMs, 
									imWindow.start + mIndex, transMz, ionCharge, 0, (byte) 1, -1, sampleIndex, -1);
							if(precursor == null) {
								break;
							}
							for(int j = imWindow.start; j < imWindow.end; j++) {
								// Cells are zeroed only for rows between imBinStart and imBinEnd and
								// columns within the precursor's index range.
								if(j >= precursor.imBinStart && j <= precursor.imBinEnd) {
									for(int k = startIndex; k < endIndex; k++) {
										if(k >= precursor.startIndex && k <= precursor.endIndex) {
											windowSims[j - imWindow.start][k - startIndex] = 0;
										}
									}
								}
							}
							// Ignore segments already assigned.
							Byte level = precursorArr.get(precursor);
							if(level != null && level > 0) {
								continue;
							}

							// Check overlap between precursor and neighbor ion offsets.
							if(!isWithinWindow(precursor, neighborEntry, rtWindow.shift, imWindow.shift)) {
								continue;
							}
							
							// Check if the ion is also identified in this run.
							if(ionMap.containsKey(neighborIons[i])) {
								if(!isCompatibleIon(precursor, ionMap.get(neighborIons[i]))) {
									precursorArr.put(precursor, (byte) 3);
									continue;
								} else {
									level = 2;
									precursorArr.put(precursor, level);
								}
							} else {
								level = 1;
								precursorArr.put(precursor, level);
							}
							
							// Generate decoy locations.
							for(float offset = 11.0055f; offset > 7f; offset -= 1.0005) {
								precursor = mzIndexGrid.queryIsotopePattern(
										calibratedMz + offset / ionCharge, elementMap, 
										mzIndexGrid.spectra[startIndex + scoreIndex].retentionMs, 
										imWindow.start + mIndex, transMz, ionCharge, 0, (byte) 1, -1, sampleIndex, -1);
								if(precursor == null || !isWithinRt(precursor, neighborEntry, rtWindow.shift) 
										|| precursorArr.containsKey(precursor)) {
									continue;
								}
								if(!hasNearbyPrecursor(precursorMap, precursor.compensationVoltage, precursor.monoMz, 
										precursor.bestRt, precursor.apexIm)) {
									precursorArr.put(precursor, (byte) (-level));
									break;
								}
							}
						}
						if(precursorArr.isEmpty()) {
							continue;
						}
						for(Entry<PrecursorFeature, Byte> entry : precursorArr.entrySet()) {
							PrecursorFeature target = entry.getKey();
							double monoMassNo = (target.monoMz - 1.0072764f) * ionCharge;
							int stepNum = target.isotopeAreas.length + 2;

							// Make hypothesized precursors for KL divergence.
							float[] klMzArr = new float[stepNum];
							for(int j = 0; j < klMzArr.length; j++) {
								klMzArr[j] = target.monoMz + (j - 2) * 1.0033548f / ionCharge;
							}
							float[] klIntensityArr = new float[stepNum];
							System.arraycopy(target.isotopeAreas, 0, klIntensityArr, 2, target.isotopeAreas.length);
							PrecursorFeature lftMinus = mzIndexGrid.queryPeak(
									klMzArr[1], -1, target.bestRt, target.apexImBin, target.calculatedMz, 
									0, target.charge, (byte) 1, target.ionIndex, runIndex);
							if(lftMinus != null && Math.abs(lftMinus.ppmError - target.isotopePpmErrors[0]) < WelviVan.mzTol) {
								klIntensityArr[1] = lftMinus.area;
								PrecursorFeature lftLftMinus = mzIndexGrid.queryPeak(
										klMzArr[0], -2, target.bestRt, target.apexImBin, target.calculatedMz, 
										0, target.charge, (byte) 1, target.ionIndex, runIndex);
								if(lftLftMinus != null && Math.abs(lftLftMinus.ppmError - lftMinus.ppmError) < WelviVan.mzTol) {
									klIntensityArr[0] = lftLftMinus.area;
								}
							}

							// Compute the KL divergence.
							double[] kernel = Density.isotopeDistribution(monoMassNo, elementMap);
							double klObservedVal = Math.log10(Density.evaluate(kernel, Arrays.copyOfRange(klIntensityArr, 2, klIntensityArr.length)));
							double klFromM1Val = Math.log10(Density.evaluate(kernel, Arrays.copyOfRange(klIntensityArr, 1, klIntensityArr.length)));
							double klFromM2Val = Math.log10(Density.evaluate(kernel, klIntensityArr));
							if(!(klFromM1Val > logKlCutoff && klFromM2Val > logKlCutoff)) {
								continue;
							}

							// Make the match.
							PrecursorFeature cleanTarget = new PrecursorFeature(target);
							// Both the RT and IM shifts are stored with the match.
							SpectrumMatch ionMatch = new SpectrumMatch(
									neighborEntry, cleanTarget.bestRt, cleanTarget.apexImBin, target.ppmError, rtWindow.shift, imWindow.shift, 
									entry.getValue(), neighborIons[i], klObservedVal);
							SpectrumMatch currentMatch = transferredBlock.get(cleanTarget, neighborIons[i]);
							if(currentMatch != null && compareMatches(ionMatch, currentMatch) <= 0) {
								continue;
							}
							transferredBlock.put(cleanTarget, neighborIons[i], ionMatch);
						}
					}
					return transferredBlock;
				}));
			}
			for(Future<TreeBasedTable<PrecursorFeature, Integer, SpectrumMatch>> future : futureTransfers) {
				transferredIons.putAll(future.get());
			}
		}
		return transferredIons;
	}

	/**
	 * Check if the run already has a precursor close to the given one.
	 */
	private boolean hasNearbyPrecursor(TreeMap<Float, List<PrecursorFeature>> precursorMap, int i, 
			float monoMz, float monoRt, float monoIm) {
		// The m/z window is [monoMz - 0.01, monoMz + 0.01) because subMap excludes its upper
		// bound. A feature counts as nearby when it has the same compensation voltage, bestRt
		// within 2000 (units the rest of the class divides by 1000 to get seconds) and apexImBin
		// within 0.004 of the given value.
		float firstMz = monoMz - 0.01f;
		float endMz = monoMz + 0.01f;
		for(Entry<Float, List<PrecursorFeature>> entry : precursorMap.subMap(firstMz, endMz).entrySet()) {
			for(PrecursorFeature precursor : entry.getValue()) {
				if(precursor.compensationVoltage == i && Math.abs(precursor.bestRt - monoRt) < 2000f 
						&& Math.abs(precursor.apexImBin - monoIm) < 0.004f) {
					// A true result rejects the decoy candidate, so decoys are placed only where
					// this run has no feature of its own.
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Compare two matches giving priority to actual matches.
	 */
	private int compareMatches(SpectrumMatch o1, SpectrumMatch o2) {
		// Ranks matches by label, 2 above 1 above -2 above -1, and uses compareWith only when the
		// labels tie within that order; any non-null match beats null and two nulls compare equal.
		// Example: -2 against -1 returns 1.
		if(o1 != null && o2 == null) {
			return 1;
		} else if(o1 == null && o2 != null) {
			return -1;
		} else if(o1 != null) {
			if(o1.label == 2) {
				if(o2.label != 2) {
					return 1;
				} else {
					return o1.compareWith(o2);
				}
			} else if(o1.label == 1) {
				if(o2.label < 0) {
					return 1;
				} else if(o2.label == 2) {
					return -1;
				} else {
					return o1.compareWith(o2);
				}
			} else if(o1.label == -2) {
				if(o2.label == -1) {
					return 1;
				} else if(o2.label > 0) {
					return -1;
				} else {
					return o1.compareWith(o2);
				}
			} else if(o1.label == -1) {
				if(o2.label != -1) {
					return -1;
				} else {
					return o1.compareWith(o2);
				}
			} else {
				// A label outside 2, 1, -2 and -1 in o1, such as level 3, always wins.
				return 1;
			}
		} else {
			return 0;
		}
	}

	/**
	 * Obtain the run's mass error and IM-RT information.
	 */
	private float collectRunMatches(IntLongHashMap ionMap, IntShortHashMap ionVoltages, 
			Map<Integer, PrecursorFeature[]> ionIndexToBins, String runName, String psmPath) {
		// Collect ids for the run.
		for(PrecursorFeature[] precursors : ionIndexToBins.values()) {
			// Null slots in a bin array are skipped.
			for(PrecursorFeature precursor : precursors) {
				if(precursor == null) {
					continue;
				}
				// Packed entry: ratio float bits in bits 0..31, RT in whole seconds from bit 37
				// and, with IM, apexImBin from bit 52. Readers take RT as 15 bits (0..32767 s) and
				// IM as the top 12 bits. Example: bestRt 605400 rounds to 605 s.
				if(WelviVan.noIonMobility) {
					// One entry is kept per ionIndex; duplicates across bins keep the one with
					// the larger getRatio(), but the compensationVoltage put below is always the last seen,
					// not necessarily the kept one's.
					if(ionMap.containsKey(precursor.ionIndex)) {
						if(precursor.getRatio() > Float.intBitsToFloat((int) ionMap.get(precursor.ionIndex))) {
							// Keep the entry with the higher value.
							ionMap.put(precursor.ionIndex, 
									Math.round(precursor.bestRt * 1e-3) << 37 | Float.floatToRawIntBits(precursor.getRatio()));
						}
					} else {
						ionMap.put(precursor.ionIndex, 
								Math.round(precursor.bestRt * 1e-3) << 37 | Float.floatToRawIntBits(precursor.getRatio()));
					}
				} else {
					if(ionMap.containsKey(precursor.ionIndex)) {
						if(precursor.getRatio() > Float.intBitsToFloat((int) ionMap.get(precursor.ionIndex))) {
							// Keep the entry with the higher value.
							ionMap.put(precursor.ionIndex, 
									((long) precursor.apexImBin) << 52 | 
									Math.round(precursor.bestRt * 1e-3) << 37 | Float.floatToRawIntBits(precursor.getRatio()));
						}
					} else {
						ionMap.put(precursor.ionIndex, 
								((long) precursor.apexImBin) << 52 | 
								Math.round(precursor.bestRt * 1e-3) << 37 | Float.floatToRawIntBits(precursor.getRatio()));
					}
				}
				ionVoltages.put(precursor.ionIndex, precursor.compensationVoltage);
			}
		}
		
		// Collect mass errors.
		FloatArrayList massErrorsPpm = new FloatArrayList();
		Path psmPathObj = Paths.get(psmPath);
		for(UnitData psm : SpectraIndex.loadPsms(psmPathObj)) {
			if(!psm.name.contentEquals(runName)) {
				continue;
			}
			// Per-PSM mass deviation in ppm, (tracedMz - referenceMz) / referenceMz * 1e6; for example
			// tracedMz 500.001 with referenceMz 500 gives 2 ppm. The mean is the run's shift applied to
			// transferred masses.
			massErrorsPpm.add((psm.tracedMz - psm.referenceMz) * 1000000f / psm.referenceMz);
		}
		// Only PSMs whose name equals runName count; if none match, the mean is taken over an
		// empty list.
		return Utils.mean(massErrorsPpm);
	}

	/**
	 * Get the first index whose upper 16 bits are greater than or equal to the given value.
	 */
	private int lowerBound(int[] arr, int val) {
		// Binary search on the high 16 bits of an array sorted by them; returns arr.length when
		// every key is below val. Example: keys 3, 5, 5, 9 with val 5 give 1, and with val 10 give
		// 4.
		int lowPtr = 0, highPtr = arr.length;
		while(lowPtr < highPtr) {
			int mid = (lowPtr + highPtr) / 2;
			if((arr[mid] >>> 16) < val) {
				lowPtr = mid + 1;
			} else {
				highPtr = mid;
			}
		}
		return lowPtr;
	}
	
	/**
	 * Estimate the overlapping window between reference and transfer ions.
	 */
	private Window estimateWindow(int[] arr, int neighborKey, int tol, int maxTol) {
		// No shared ions, no window.
		if(arr.length == 0) {
			return null;
		}
		IntArrayList offsets = new IntArrayList();
		// Index of the first key at or above neighborKey, or the last entry when every key is
		// smaller.
		int index = Utils.clampInt(lowerBound(arr, neighborKey), 0, arr.length - 1);
		int currentIndex = arr[index] >>> 16;
		// Collects pairs whose neighbor key lies strictly within tol of currentIndex on either
		// side, walking down from the found index and then up.
		for(int scanIndex = index - 1; scanIndex >= 0 && currentIndex - (arr[scanIndex] >>> 16) < tol; scanIndex--) {
			offsets.add(arr[scanIndex]);
		}
		for(int scanIndex = index; scanIndex < arr.length; scanIndex++) {
			if((arr[scanIndex] >>> 16) - currentIndex >= tol) {
				break;
			}
			offsets.add(arr[scanIndex]);
		}
		
		if(!offsets.isEmpty()) {
			// Fit a sub-scan center.
			int[] win = new int[offsets.size()];
			for(int i = 0; i < win.length; i++) {
				// Offset is this run's coordinate minus the neighbor's, so pairs (100, 104), (101,
				// 106) and (103, 105) give 4, 5 and 2.
				win[i] = (offsets.get(i) & 0xffff) - (offsets.get(i) >>> 16);
			}
			int medianOffset = Utils.medianInt(win);
			float mad = 2f * Utils.scaledMedianDeviationInt(win, medianOffset, 1.4826f);
			// Half-width is twice the scaled deviation, kept between 1 and maxTol. Example:
			// currentIndex 101, median 4 and half-width 3 give the window [102, 108] with shift 4.
			mad = Utils.clamp(mad, 1f, (float) maxTol);
			// The window is centered on the key found in arr plus the median offset, not on neighborKey
			// itself, and shift holds the median offset that the callers later subtract.
			return new Window((int) Math.floor(currentIndex + medianOffset - mad), 
					(int) Math.ceil(currentIndex + medianOffset + mad), medianOffset);
		}
		return null;
	}

	/**
	 * Compute similarity scores for one row of the index.
	 */
	private float[] fillRowScores(IndexBuilder indexGrid, int rowIndex, int startIndex, int endIndex, float isoMass) {
		// Spectra [startIndex, endIndex) map to slots from 0; a null row leaves every slot zero,
		// which ends the caller's search loop at once.
		int windowSize = endIndex - startIndex;
		float[] mzScores = new float[windowSize];
		// Fill in each tile.
		if(indexGrid.binnedPeaks[rowIndex] != null) {
			indexGrid.fillBin(indexGrid.binnedPeaks[rowIndex], isoMass, startIndex, endIndex, mzScores);
		}
		return mzScores;
	}

	/**
	 * Compute similarity scores for a block of rows of the index.
	 */
	private float[][] fillScoreMatrix(IndexBuilder indexGrid, int startK1, int endK1, 
			int startK2, int endK2, float isoMass) {
		// Rows cover IM bins [startK1, endK1) and columns spectra [startK2, endK2); null rows stay
		// all zero.
		int rowSize = endK1 - startK1, windowSize = endK2 - startK2;
		final float[][] mzScores = new float[rowSize][windowSize];
		// Fill in each tile.
		for(int k1 = startK1; k1 < endK1; k1++) {
			if(indexGrid.binnedPeaks[k1] == null) {
				continue;
			}
			indexGrid.fillBin(indexGrid.binnedPeaks[k1], isoMass, startK2, endK2, mzScores[k1 - startK1]);
		}
		return mzScores;
	}
	
	/**
	 * Check if an ion appears compatible in two runs.
	 */
	private boolean isCompatibleIon(PrecursorFeature precursor, long transEntry) {
		// Compatible when this run's own identification lies within 2 IM bins (skipped without IM)
		// and 2 s of the feature; bestRt is converted to seconds unrounded while the stored RT is
		// already rounded. Example: 605.4 s against a stored 604 passes, 606.5 does not.
		return (WelviVan.noIonMobility || Math.abs(precursor.apexImBin - (int) (transEntry >>> 52)) < 2) 
				&& Math.abs(precursor.bestRt * 1e-3 - (int) (transEntry >> 37 & 0x7fffL)) < 2;
	}

	/**
	 * Check if a segment is within the retention time frame of the reference.
	 */
	private boolean isWithinRt(PrecursorFeature precursor, long neighborEntry, int rtShift) {
		// Example: neighbor RT 600, shift 4 and bestRt 605500 give 605.5 - 600 - 4 = 1.5, which
		// passes when mbrRtTolSec exceeds 1.5.
		return Math.abs(precursor.bestRt * 1e-3 - (int) (neighborEntry >> 37 & 0x7fffL) - rtShift) < WelviVan.mbrRtTolSec;
	}
	
	/**
	 * Check if a segment is within the ion mobility and retention time frame of the reference.
	 */
	private boolean isWithinWindow(PrecursorFeature precursor, long neighborEntry, int rtShift, float imShift) {
		// The same test as isWithinRt plus an IM test that subtracts the IM shift from the bin
		// difference.
		return Math.abs(precursor.apexImBin - (int) (neighborEntry >>> 52) - imShift) < WelviVan.mbrImTolBins 
				&& Math.abs(precursor.bestRt * 1e-3 - (int) (neighborEntry >> 37 & 0x7fffL) - rtShift) < WelviVan.mbrRtTolSec;
	}
	
	/**
	 * Select the best transferred ion in a conflicting region.
	 */
	@SneakyThrows
	private TreeMap<PrecursorFeature, SpectrumMatch> selectBestMatches(ExecutorService pool, 
			TreeBasedTable<PrecursorFeature, Integer, SpectrumMatch> transferredIons, 
			final double[] coefs, final double intercept) {
		// Transposed table keyed by ion index then feature, holding one best match per feature.
		TreeBasedTable<Integer, PrecursorFeature, SpectrumMatch> bestTransferredIons = TreeBasedTable.create();
		
		// Get the best match for each feature.
		for(Entry<PrecursorFeature, Map<Integer, SpectrumMatch>> entry : transferredIons.rowMap().entrySet()) {
			SpectrumMatch bestMatch = null;
			for(Entry<Integer, SpectrumMatch> peakEntry : entry.getValue().entrySet()) {
				SpectrumMatch ionMatch = peakEntry.getValue();

				// Compute the weighted sum of the features.
				double[] feats;
				if(WelviVan.noIonMobility) {
					feats = new double[4];
				} else {
					feats = new double[5];
				}
				computeFeatures(entry.getKey(), ionMatch, feats);
				double prob = 0d;
				for(int i = 0; i < feats.length; i++) {
					prob += feats[i] * coefs[i];
				}
				// The score is stored in discriminantScore; assignProbabilities later maps it onto the
				// mixture posteriors.
				ionMatch.discriminantScore = prob - intercept;
				// bestMatch starts as null, so the first candidate always wins its first
				// comparison.
				if(compareMatches(ionMatch, bestMatch) > 0) {
					bestMatch = ionMatch;
				}
			}
			if(bestMatch != null) {
				bestTransferredIons.put(bestMatch.ionIndex, entry.getKey(), bestMatch);
			}
		}
		IntStream rowKeys = bestTransferredIons.rowKeySet().stream().mapToInt(Integer::intValue);
		int[] rowKeyArr = rowKeys.toArray();
		
		// Keep matches not outranked by another match of the same ion.
		int rowSize = rowKeyArr.length, numTasks = Math.min(WelviVan.threadCount * 8, rowSize);
		final List<Future<TreeMap<PrecursorFeature, SpectrumMatch>>> futureMatches = new ArrayList<>(numTasks);
		for(int t = 0; t < numTasks; t++) {
			final int task = t;
			futureMatches.add(pool.submit(() -> {
				TreeMap<PrecursorFeature, SpectrumMatch> bestMatches = new TreeMap<>();
				int bStart = (int) ((long) task * rowSize / numTasks);
				int bStop = (int) ((long) (task + 1) * rowSize / numTasks);
				for(int i = bStart; i < bStop; i++) {
					Map<PrecursorFeature, SpectrumMatch> bestMap = bestTransferredIons.row(rowKeyArr[i]);
					for(Entry<PrecursorFeature, SpectrumMatch> entry : bestMap.entrySet()) {
						boolean isCompatible = true;
						SpectrumMatch ionMatch = entry.getValue();
						// A feature's match is dropped when another feature of the same ion has a
						// label of the same sign and compareWith ranks this match lower, so
						// targets never remove decoys or the reverse. Example: ion 7 with label 1
						// on features A and B keeps only the better unless compareWith ties, while
						// label 1 on A and -1 on B keeps both.
						for(Entry<PrecursorFeature, SpectrumMatch> peakEntry : bestMap.entrySet()) {
							if(entry.getKey().compareWith(peakEntry.getKey()) == 0) {
								continue;
							}
							SpectrumMatch otherMatch = peakEntry.getValue();
							double labelProduct = ionMatch.label * otherMatch.label;

							// Solve ambiguity assignment issue.
							if(labelProduct > 0) {
								if(ionMatch.compareWith(otherMatch) < 0) {
									isCompatible = false;
									break;
								}
							}
						}
						if(isCompatible) {
							bestMatches.put(entry.getKey(), entry.getValue());
						}
					}
				}
				return bestMatches;
			}));
		}
		// Each feature appears under one ion only, so merging the task results never replaces an
		// entry.
		TreeMap<PrecursorFeature, SpectrumMatch> bestMatches = new TreeMap<>();
		for(Future<TreeMap<PrecursorFeature, SpectrumMatch>> future : futureMatches) {
			bestMatches.putAll(future.get());
		}
		return bestMatches;
	}

	/**
	 * Compute score values for transferred ions.
	 */
	private void scoreMatches(TreeMap<PrecursorFeature, SpectrumMatch> matches, final double[] coefs, final double intercept) {
		// Same linear score as in selectBestMatches, overwriting discriminantScore in place.
		matches.forEach((target, ionMatch) -> {
			double[] feats;
			if(WelviVan.noIonMobility) {
				feats = new double[4];
			} else {
				feats = new double[5];
			}
			computeFeatures(target, ionMatch, feats);
			double prob = 0d;
			for(int i = 0; i < feats.length; i++) {
				prob += feats[i] * coefs[i];
			}
			ionMatch.discriminantScore = prob - intercept;
		});
	}

	/**
	 * Approximate the probability being a true hit.
	 */
	private void assignProbabilities(TreeMap<PrecursorFeature, SpectrumMatch> bestTransferredIons,
			float[][] posteriors) {
		if(posteriors == null) {
			for(SpectrumMatch ionMatch : bestTransferredIons.values()) {
				ionMatch.probability = ionMatch.discriminantScore > 0 ? 1d : 0d;
			}
		} else {
			// Sort the scores.
			float[] scores = new float[posteriors.length];
			// Column 0 of posteriors is taken as the score axis and sorted ascending.
			for(int i = 0; i < posteriors.length; i++) {
				scores[i] = posteriors[i][0];
			}
			Arrays.parallelSort(scores);
			
			// Fill out the probabilities.
			for(SpectrumMatch ionMatch : bestTransferredIons.values()) {
				// Insertion points past the end are clamped to the last slot.
				int valIndex = Arrays.binarySearch(scores, (float) ionMatch.discriminantScore);
				if(valIndex < 0) {
					valIndex = Math.min(scores.length - 1, -1 * valIndex - 1);
				}
				// Position k in the ascending scores reads row length - 1 - k, which pairs
				// correctly when posteriors rows run in descending column 0; column 2 is clamped
				// to [0, 1]. Example: sorted scores -1, 0.5 and 2 with score 0.7 give insertion
				// point 2 and row 0.
				ionMatch.probability = Utils.clamp(posteriors[posteriors.length - 1 - valIndex][2], 0d, 1d);
			}
		}
	}
	
	/**
	 * Approximate the probability being a true hit.
	 */
	private void assignSimpleProbabilities(TreeMap<PrecursorFeature, SpectrumMatch> bestTransferredIons) {
		// Positive labels get probability 1 and every other label gets 0.
		for(SpectrumMatch ionMatch : bestTransferredIons.values()) {
			ionMatch.probability = ionMatch.label > 0 ? 1d : 0d;
		}
	}
	
	/**
	 * Simply give zero probabilities.
	 */
	private void zeroProbabilities(TreeMap<PrecursorFeature, SpectrumMatch> bestTransferredIons) {
		for(SpectrumMatch ionMatch : bestTransferredIons.values()) {
			ionMatch.probability = 0d;
		}
	}
	
	/**
	 * start and end bound the search in whole seconds or IM bins and are clamped by the callers;
	 * shift is the median offset of this run's coordinate from the neighbor's, subtracted again in
	 * isWithinRt and isWithinWindow.
	 */
	static class Window {
		int start, end, shift;

		Window(int start, int end, int shift) {
			this.start = start;
			this.end = end;
			this.shift = shift;
		}
	}

}
