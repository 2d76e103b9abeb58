/*
 * Holds one scan: its number, MS level, retention time in milliseconds, compensation voltage and
 * precursor details, with peaks either packed into longs or split into parallel m/z and intensity
 * arrays. The MZBIN constructor converts the retention time, sorts the peaks by m/z through
 * packing and keeps only the unpacked arrays. clearPeaks drops peak data while the scan metadata
 * stays. Equality, hashing and ordering all use scanNum alone.
 */
package unnamed;

import java.util.Arrays;

import umich.ms.fileio.filetypes.mzbin.MZBINFile;

public class Spectrum implements Comparable {
	public final int scanNum;
	public final byte msLevel; // MS level
	public final int retentionMs; // retention time, in milliseconds
	public final short compensationVoltage;
	public long[] packedPeaks; // all peaks packed: mz in the high 32 bits, intensity in the low 32 bits
	public float[] peakMz = null; // mz of the peaks
	public float[] peakIntensity = null; // intensity of the peaks
	public int[] peakResolutions = null;
	public float[] peakNoises = null;

	public byte charge = 0;
	public int parentScan = 0;
	public int childScan = 0;
	public float[] isolatedMz = new float[0];
	public float isolationLow = Float.NaN;
	public float isolationHigh = Float.NaN;

	/**
	 * Fills only packedPeaks; peakMz and peakIntensity stay null.
	 */
	public Spectrum(int scanNum, byte msLevel, int retentionMs, short compensationVoltage, long[] packedPeaks) {
		this.scanNum = scanNum;
		this.msLevel = msLevel;
		this.compensationVoltage = compensationVoltage;
		this.retentionMs = retentionMs;
		this.packedPeaks = packedPeaks;
	}

	/**
	 * Fills the parallel arrays; packedPeaks stays null.
	 */
	public Spectrum(int scanNum, byte msLevel, int retentionMs, short compensationVoltage, byte charge, float[] peakMz, float[] peakIntensity, int[] peakResolutions, float[] peakNoises) {
		this.scanNum = scanNum;
		this.msLevel = msLevel;
		this.compensationVoltage = compensationVoltage;
		this.charge = charge;
		this.retentionMs = retentionMs;
		this.peakMz = peakMz;
		this.peakIntensity = peakIntensity;
		this.peakResolutions = peakResolutions;
		this.peakNoises = peakNoises;
	}

	public Spectrum(MZBINFile.MZBINSpectrum spec) {
		this.scanNum = spec.scanNum;
		this.msLevel = (byte)spec.msLevel;
		// Multiplies by 60000 to turn minutes into milliseconds: 1.5 becomes 90000.
		this.retentionMs = Math.round(spec.retentionTime * 60000f);
		this.compensationVoltage = (short)Math.round(spec.compensationVoltage);

		// Packing below is only a local step for sorting; this field stays null.
		this.packedPeaks = null;

		long[] packedPeaks = new long[spec.peakMZ.length];
		for(int i = 0; i < spec.peakMZ.length; i++)
			packedPeaks[i] = ((long) Float.floatToRawIntBits(spec.peakMZ[i]) << 32) | Float.floatToRawIntBits(spec.peakInt[i]);

		// For non-negative floats the raw bit patterns order like the values, so this sorts peaks
		// by m/z, then by intensity for equal m/z.
		Arrays.sort(packedPeaks);
		this.peakMz = new float[packedPeaks.length];
		this.peakIntensity = new float[packedPeaks.length];
		for(int i = 0; i < this.peakMz.length; i++) {
			// Shifting down 32 bits and narrowing recovers the m/z bits, while narrowing alone
			// keeps the intensity bits.
			this.peakMz[i] = Float.intBitsToFloat((int)(packedPeaks[i] >> 32));
			this.peakIntensity[i] = Float.intBitsToFloat((int)packedPeaks[i]);
		}

		this.peakResolutions = null;
		this.peakNoises = null;
		this.charge = (byte)spec.charge;
		this.parentScan = spec.parentScan;
		this.childScan = 0;
		// Holds exactly one isolated m/z, taken from the MZBIN record.
		this.isolatedMz = new float[] {(float)spec.isolatedMz};
		this.isolationLow = (float)spec.isolationWindowLow;
		this.isolationHigh = (float)spec.isolationWindowHigh;
	}

	public int compareScan(Spectrum peer) {
		return Integer.compare(this.scanNum, peer.scanNum);
	}

	public boolean equals(Object peer) {
		if(peer instanceof Spectrum)
			return ((Spectrum)peer).scanNum == this.scanNum;
		else
			return false;
	}

	public int hashCode() {
		return this.scanNum;
	}

	public String toString() {
		// The retention time is shown in whole seconds, truncated: 90500 ms prints as 90.
		return String.format("%d %d %d %d %d %d", this.scanNum, this.msLevel, this.retentionMs / 1000, this.compensationVoltage, this.parentScan, this.childScan);
	}

	/**
	 * Leaves peakResolutions and peakNoises in place.
	 */
	public void clearPeaks() {
		this.packedPeaks = null;
		this.peakMz = null;
		this.peakIntensity = null;
	}

	public int compareTo(Object o) {
		return this.compareScan((Spectrum)o);
	}
}
