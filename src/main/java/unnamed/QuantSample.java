/*
 * Describes one quantification sample: index, sample and experiment names, output directory and
 * library flag, plus LC-MS and quant paths assigned after construction. getMbrBinPath,
 * getQuantIndexPath and getPsmPath derive other file paths from these. Identity and ordering
 * follow sampleName alone.
 */
package unnamed;

import java.nio.file.Path;
import java.nio.file.Paths;

public class QuantSample implements Comparable {
	public final int index;
	public final String sampleName;
	public final String experimentName;
	public final String outputDir;
	public final boolean library;
	public String lcmsPath = null;
	public String quantPath = null;

	public QuantSample(int index, String sampleName, String experimentName, String outputDir, boolean library) {
		this.index = index;
		this.sampleName = sampleName;
		this.experimentName = experimentName;
		this.outputDir = outputDir;
		this.library = library;
	}

	public String getMbrBinPath() {
		// Fails with a message rather than letting replaceFirst dereference null.
		if(this.quantPath == null)
			throw new NullPointerException("The quant file path is null");

		// Replaces only a trailing .quantbin2: s.quantbin2 becomes s.mbrbin, and any other path
		// comes back unchanged.
		return this.quantPath.replaceFirst("\\.quantbin2$", ".mbrbin");
	}

	public String getQuantIndexPath() {
		if(this.lcmsPath == null)
			throw new NullPointerException("The LC-MS file path is null");

		// Keeps the LC-MS path's name part and replaces its extension with .quantindex.
		return Utils.splitNameAndExtension(lcmsPath, true)[0] + ".quantindex";
	}

	public Path getPsmPath() {
		return Paths.get(this.outputDir).resolve("psm.tsv");
	}

	public int compareSample(QuantSample peer) {
		return sampleName.compareTo(peer.sampleName);
	}

	@Override
	public boolean equals(Object obj) {
		if(obj instanceof QuantSample)
			return this.sampleName.contentEquals(((QuantSample)obj).sampleName);
		else
			return false;
	}

	@Override
	public String toString() {
		return this.sampleName;
	}

	@Override
	public int hashCode() {
		return this.sampleName.hashCode();
	}

	@Override
	public int compareTo(Object o) {
		return this.compareSample((QuantSample)o);
	}
}
