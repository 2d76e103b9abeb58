/*
 * Holds one peptide's sequence, flanking residues, start and end positions, mapped gene and
 * protein indices, and one optional Site per label index, each with a level byte and a count.
 * raiseLevel and setCount create a Site only for a nonzero value, and getLevel and getCount report
 * 0 for a label index with no Site, so an untouched label costs one null slot. Identity and
 * ordering follow the sequence string alone.
 */
package unnamed;

public class Peptide implements Comparable {
	public final int razorProteinIndex;
	public final String sequence;
	public final boolean isUnique;
	public final char prefixResidue;
	public final char suffixResidue;
	public final int startPos;
	public final int endPos;
	public final int[] mappedGenes;
	public final int[] mappedProteins;
	private final Site[] sites;

	public Peptide(int razorProteinIndex, String sequence, boolean isUnique, char prefixResidue, char suffixResidue, int startPos, int endPos, int[] mappedGenes, int[] mappedProteins, int labelCount) {
		this.razorProteinIndex = razorProteinIndex;
		this.sequence = sequence;
		this.isUnique = isUnique;
		this.prefixResidue = prefixResidue;
		this.suffixResidue = suffixResidue;
		this.startPos = startPos;
		this.endPos = endPos;
		this.mappedGenes = mappedGenes;
		this.mappedProteins = mappedProteins;
		// One slot per label, all null until a nonzero level or count arrives; every index used
		// later must be below labelCount.
		this.sites = new Site[labelCount];
	}

	public int compareSequence(Peptide peer) {
		return this.sequence.compareTo(peer.sequence);
	}

	/**
	 * Equality, hashing and ordering use only the sequence string, so mapped proteins and
	 * uniqueness do not tell peptides apart.
	 */
	@Override
	public boolean equals(Object obj) {
		if(obj instanceof Peptide)
			return this.sequence.contentEquals(((Peptide)obj).sequence);
		else
			return false;
	}

	@Override
	public String toString() {
		return this.sequence;
	}

	@Override
	public int hashCode() {
		return this.sequence.hashCode();
	}

	/**
	 * Only raises: levels 3 then 2 leave 3 stored, and level 0 on an empty slot creates nothing.
	 */
	public void raiseLevel(int index, byte level) {
		if(sites[index] == null) {
			if(level == 0)
				return;

			sites[index] = new Site();
		}

		if(sites[index].level < level)
			sites[index].level = level;
	}

	/**
	 * Overwrites rather than adds; a count of 0 on an existing Site stores 0 but keeps the Site.
	 */
	public void setCount(int index, int count) {
		if(sites[index] == null) {
			if(count == 0)
				return;

			sites[index] = new Site();
		}

		sites[index].count = count;
	}

	public byte getLevel(int index) {
		Site site = sites[index];
		if(site == null)
			return 0;
		return site.level;
	}

	public String getLevelName(int index) {
		return Utils.flagString(getLevel(index));
	}

	public int getCount(int index) {
		Site site = sites[index];
		if(site == null)
			return 0;
		return site.count;
	}

	@Override
	public int compareTo(Object o) {
		return this.compareSequence((Peptide)o);
	}

	static class Site {
		byte level;
		int count;
	}

}
