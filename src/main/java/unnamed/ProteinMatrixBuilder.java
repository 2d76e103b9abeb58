/*
 * Turns a sample-by-ion intensity table into a samples × columns float matrix. Rows are placed by
 * binary search in the sorted samples array, and columns by either the packed ion key in
 * sample_keys or the raw column name in columnList; cells with no value stay -1. When
 * WelviVan.normalize is set, the sample with the most entries becomes the reference. Every other
 * sample that shares at least 100 ions with it is rescaled by median log10 ratios binned by
 * intensity; otherwise values are copied unchanged.
 */
package unnamed;

import com.google.common.collect.Table;

import welvivan.WelviVan;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.collections.impl.list.mutable.primitive.FloatArrayList;

public class ProteinMatrixBuilder {

	public static float[][] normalizeIntensities(Table<String, String, Float> sample_intensity_map
			, String[] samples
			, int[] sample_keys
			, String[] charges
			, String[] columnList
			, boolean usingSampleKeys) {
		// sample_keys and columnList must each be sorted and hold every key met. Otherwise
		// binarySearch returns a negative index and the store throws.
		float[][] values;
		if (usingSampleKeys) {
			values = new float[samples.length][sample_keys.length];
		} else {
			values = new float[samples.length][columnList.length];
		}
		if (WelviVan.normalize) {
			float ratio, ratio_mad;
			String sample_with_most_objects = null;
			int max_size = 0, index;
			float[] ratios;
			for (Map.Entry<String, Map<String, Float>> entry : sample_intensity_map.rowMap().entrySet()) {
				// The test is strictly greater, so on a tie the first row in iteration order stays
				// the reference.
				if (entry.getValue().size() > max_size) {
					max_size = entry.getValue().size();
					sample_with_most_objects = entry.getKey();
				}
			}
			if (sample_with_most_objects != null) {
				Map<String, Float> reference_intensities = sample_intensity_map.row(sample_with_most_objects);
				for (float[] f : values) {
					Arrays.fill(f, -1);
				}
				for (Map.Entry<String, Map<String, Float>> sample_entry : sample_intensity_map.rowMap().entrySet()) {
					if (sample_entry.getKey().contentEquals(sample_with_most_objects)) {
						if (usingSampleKeys) {
							for (Map.Entry<String, Float> entry : sample_entry.getValue().entrySet()) {
								String[] key_parts = entry.getKey().split("@yu@");
								// Parts 1 to 3 of a joinKey-style column key go to keyFromStrings,
								// with charges as its sorted search array.
								index = IonRecord.keyFromStrings(charges, key_parts[1], key_parts[2], key_parts[3]);
								values[Arrays.binarySearch(samples, sample_entry.getKey())][Arrays.binarySearch(sample_keys, index)] = entry.getValue();
							}
						} else {
							for (Map.Entry<String, Float> entry : sample_entry.getValue().entrySet()) {
								values[Arrays.binarySearch(samples, sample_entry.getKey())][Arrays.binarySearch(columnList, entry.getKey())] = entry.getValue();
							}
						}
					} else {
						Set<String> shared_samples = new HashSet<>(sample_entry.getValue().keySet());
						shared_samples.retainAll(reference_intensities.keySet());
						// With fewer than 100 shared ions, the sample is copied without scaling.
						if (shared_samples.size() < 100) {
							if (usingSampleKeys) {
								for (Map.Entry<String, Float> entry : sample_entry.getValue().entrySet()) {
									String[] key_parts = entry.getKey().split("@yu@");
									index = IonRecord.keyFromStrings(charges, key_parts[1], key_parts[2], key_parts[3]);
									values[Arrays.binarySearch(samples, sample_entry.getKey())][Arrays.binarySearch(sample_keys, index)] = entry.getValue();
								}
							} else {
								for (Map.Entry<String, Float> entry : sample_entry.getValue().entrySet()) {
									values[Arrays.binarySearch(samples, sample_entry.getKey())][Arrays.binarySearch(columnList, entry.getKey())] = entry.getValue();
								}
							}
							continue;
						}
						ratios = new float[shared_samples.size()];
						index = 0;
						for (String sample_id : shared_samples) {
							// Takes log10(sample / reference) for each shared ion; 2000 against
							// 1000 gives about 0.301.
							ratios[index++] = (float) Math.log10(sample_entry.getValue().get(sample_id) / reference_intensities.get(sample_id));
						}
						ratio = Utils.medianFloatArray(ratios);
						// The median and the scaled median deviation (factor 1.4826) of these
						// ratios set the band used below to drop outliers.
						ratio_mad = Utils.scaledMedianDeviationFloat(ratios, ratio, 1.4826F);
						List<Float> pool = new ArrayList<>();
						float log_intensity, log_ratio;
						for (String sample_id : shared_samples) {
							log_intensity = (float) Math.log10(sample_entry.getValue().get(sample_id));
							log_ratio = log_intensity - (float) Math.log10(reference_intensities.get(sample_id));
							// The bounds are strict, so ratios exactly at median ± deviation are
							// dropped, and a zero deviation drops every ratio.
							if (log_ratio > (ratio - ratio_mad) && log_ratio < (ratio + ratio_mad)) {
								pool.add(log_intensity);
							}
						}
						int bins = 10;
						int bin_size = (int) Math.ceil(pool.size() / ((float) bins));
						// bin_size is ceil(n/10), so scaling needs at least 91 pooled ions; with
						// fewer, the sample is copied without scaling in the branches below.
						if (bin_size >= 10) {
							Collections.sort(pool);
							float[] breaks = new float[bins];
							for (index = 1; index < breaks.length; index++) {
								// breaks[0] stays 0, and breaks[k] is the pooled log intensity at
								// rank k·bin_size. With 100 pooled ions, breaks[9] is the 91st
								// value.
								breaks[index] = pool.get(Math.min(pool.size() - 1, index * bin_size));
							}

							FloatArrayList[] bin_ratios = new FloatArrayList[bins];
							for (index = 0; index < bin_ratios.length; index++) {
								bin_ratios[index] = new FloatArrayList();
							}
							for (String sample_id : shared_samples) {
								log_intensity = (float) Math.log10(sample_entry.getValue().get(sample_id));
								log_ratio = log_intensity - (float) Math.log10(reference_intensities.get(sample_id));

								if (log_ratio > (ratio - ratio_mad) && log_ratio < (ratio + ratio_mad)) {
									index = Arrays.binarySearch(breaks, log_intensity);
									if (index < 0) {
										// A miss returns −(insertion point)−1, so this gives the
										// bin whose break is the largest at or below the value. A
										// value between breaks[3] and breaks[4] returns −5, which
										// becomes 3, and clamping keeps the result in 0–9.
										index = (-1 * index) - 2;
									}
									bin_ratios[Utils.clampInt(index, 0, bins - 1)].add(log_ratio);
								}
							}
							float[] bin_medians = new float[bins];
							for (index = 0; index < bins; index++) {
								if (!bin_ratios[index].isEmpty()) {
									// A bin left empty keeps a median of 0, so its ions are
									// divided by 10^0 and stay unchanged.
									bin_medians[index] = Utils.medianFloatList(bin_ratios[index]);
								}
							}
							for (Map.Entry<String, Float> entry : sample_entry.getValue().entrySet()) {
								log_intensity = (float) Math.log10(entry.getValue());
								index = Arrays.binarySearch(breaks, log_intensity);
								if (index < 0) {
									index = (-1 * index) - 2;
								}
								// Every entry of the sample, not only the shared ones, is binned
								// by its own log intensity.
								ratio = bin_medians[Utils.clampInt(index, 0, bins - 1)];
								if (usingSampleKeys) {
									String[] key_parts = entry.getKey().split("@yu@");
									index = IonRecord.keyFromStrings(charges, key_parts[1], key_parts[2], key_parts[3]);
									// Dividing by 10^median moves the sample toward the reference;
									// a median of 0.301 turns 1000 into about 500.
									values[Arrays.binarySearch(samples, sample_entry.getKey())][Arrays.binarySearch(sample_keys, index)] = (float) (entry.getValue() / Math.pow(10, ratio));
								} else {
									values[Arrays.binarySearch(samples, sample_entry.getKey())][Arrays.binarySearch(columnList, entry.getKey())] = (float) (entry.getValue() / Math.pow(10, ratio));
								}
							}
						} else if (usingSampleKeys) {
							for (Map.Entry<String, Float> entry : sample_entry.getValue().entrySet()) {
								String[] key_parts = entry.getKey().split("@yu@");
								index = IonRecord.keyFromStrings(charges, key_parts[1], key_parts[2], key_parts[3]);
								values[Arrays.binarySearch(samples, sample_entry.getKey())][Arrays.binarySearch(sample_keys, index)] = entry.getValue();
							}
						} else {
							for (Map.Entry<String, Float> entry : sample_entry.getValue().entrySet()) {
								values[Arrays.binarySearch(samples, sample_entry.getKey())][Arrays.binarySearch(columnList, entry.getKey())] = entry.getValue();
							}
						}
					}
				}
			} else {
				// This is reached only when no row has any entry, so no reference could be picked.
				throw new NullPointerException("Had an error in normalization ion intensities.");
			}
		} else {
			for (float[] f : values) {
				Arrays.fill(f, -1);
			}
			for (Map.Entry<String, Map<String, Float>> sample_entry : sample_intensity_map.rowMap().entrySet()) {
				if (usingSampleKeys) {
					for (Map.Entry<String, Float> entry : sample_entry.getValue().entrySet()) {
						String[] key_parts = entry.getKey().split("@yu@");
						int index = IonRecord.keyFromStrings(charges, key_parts[1], key_parts[2], key_parts[3]);
						values[Arrays.binarySearch(samples, sample_entry.getKey())][Arrays.binarySearch(sample_keys, index)] = entry.getValue();
					}
				} else {
					for (Map.Entry<String, Float> entry : sample_entry.getValue().entrySet()) {
						// Only this branch catches failures. A name missing from samples or
						// columnList is printed, and its cell stays at -1.
						try {
							values[Arrays.binarySearch(samples,
									sample_entry.getKey())][Arrays.binarySearch(columnList, entry.getKey())] = entry.getValue();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
		return values;
	}
}
