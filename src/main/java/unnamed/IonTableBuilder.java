/*
 * For each sample and position, collects the sequence each ion profile maps to, read from the
 * entry names that the profile's match indices point at.
 */
package unnamed;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.util.Arrays;

public class IonTableBuilder {

	/**
	 * Maps (sample index, position) to one slot per profile, holding that profile's sequence for
	 * that position. Entry names are ';'-separated "position@sequence" items, and library
	 * experiments are skipped. Every non-library experiment name must be in the sorted sample_list.
	 */
	public static Table<Integer, String, Localizations.LocalizedSequence[]> buildAnnotationTable(IonRecord[] combined_profiles, String[] sample_list) {
		Table<Integer, String, Localizations.LocalizedSequence[]> localization_map = HashBasedTable.create();
		String[] position_parts;
		Localizations.LocalizedSequence inside;
		Localizations.LocalizedSequence[] entry;

		for (int j = 0; j < combined_profiles.length; j++) {
			IonRecord profile = combined_profiles[j];
			for (Experiment experiment : SpectraIndex.experiments) {
				if (!experiment.library) {
					// A name absent from sample_list gives a negative index, and getMatchIndex
					// then throws on it.
					int target_index = Arrays.binarySearch(sample_list, experiment.name);
					if (profile.getMatchIndex(target_index) != -1) {
						String[] arr = SpectraIndex.entryNames.get(profile.getMatchIndex(target_index)).split(";");
						for (String position_peptide : arr) {
							if (!position_peptide.isEmpty()) {
								// Each non-empty item needs an '@', or position_parts[1] throws;
								// both parts are trimmed before use.
								position_parts = position_peptide.split("@");

								entry = localization_map.get(target_index, position_parts[0].trim());
								if (entry == null) {
									// The array has one slot per profile. Slot j belongs to this
									// profile, and the other slots stay null until their profiles
									// reach the same key.
									Localizations.LocalizedSequence[] entries = new Localizations.LocalizedSequence[combined_profiles.length];
									inside = new Localizations.LocalizedSequence(position_parts[1].trim());
									entries[j] = inside;
									localization_map.put(target_index, position_parts[0].trim(), entries);
								} else {
									inside = new Localizations.LocalizedSequence(position_parts[1].trim());
									if (entry[j] == null) {
										entry[j] = inside;
									} else if (entry[j].compareWith(inside) < 0) {
										entry[j] = inside;
									}
								}
							}
						}
					}
				}
			}
		}
		return localization_map;
	}
}
