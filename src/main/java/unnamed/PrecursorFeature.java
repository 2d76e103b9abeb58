/*
 * Represents one precursor feature traced over a window of scans and ion-mobility bins in one run.
 * The main constructor stores the intensity window and scan bounds, derives a ppm-corrected m/z
 * and a monoisotopic m/z, then calls initFromSpectra, which uses the spectra and WelviVan settings
 * to find the apex bin and scan, retention span, mobility width and area. The byte constructor and
 * toBytes map the feature to and from PbMs messages, and the copy constructor duplicates it.
 * Ordering, equality and hashing all use adjustedMz, apexImBin, scanNum, compensationVoltage,
 * charge and runIndex.
 */
package unnamed;

import com.google.common.collect.ComparisonChain;
import com.google.common.primitives.Floats;

import welvivan.WelviVan;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class PrecursorFeature implements Comparable {
	/**
	 * Rows are ion-mobility bins counted from imBinStart, and columns are scans counted from
	 * startIndex, as initFromSpectra reads them.
	 */
	public final float[][] intensities;
	// The start scan index (inclusive)
	public final int startIndex;
	// The end scan index (exclusive)
	public final int endIndex;
	// The start RT (milliseconds)
	public final int startRt;
	// The end RT (milliseconds)
	public final int endRt;
	/**
	 * Added to a row index to give the absolute mobility bin.
	 */
	public final int imBinStart;
	public final int imBinEnd;
	public final float ppmError;
	public final float isotopeMz;
	public final float calculatedMz;
	public final short compensationVoltage;
	public final byte charge;
	public final byte sourceCode;
	/**
	 * The ppm-corrected isotope m/z; it is the first key in compareWith and hashCode.
	 */
	private final float adjustedMz;
	public final float monoMz;

	/**
	 * Stays -1 until initFromSpectra finds an apex row.
	 */
	public float apexIm = -1f;
	public int apexImBin = -1;
	public int bestScanIndex = -1;
	public int scanNum;
	public int bestRt = 0;
	public int rtSpan = 0;
	public float imWidth = 0f;
	/**
	 * Stays 0 when the ion-mobility branch of initFromSpectra rejects the peak.
	 */
	public short tracedScans = 0;
	public float area = 0f;
	public float[] isotopeAreas = null;
	public float[] isotopePpmErrors = null;
	public byte status = 0;
	/**
	 * May be null; the byte constructor turns an empty map into null, and toBytes writes null as
	 * an empty map.
	 */
	public Map<String, Integer> attributes;
	public double klDivergence = Double.NaN;
	// Lazily computed by getRatio()
	private float cachedRatio = -1f;
	public double maxDensity = Double.NaN;
	/**
	 * Index into isotopeAreas that getRatio divides by maxDensity.
	 */
	public int maxIsotopeIndex = -1;
	public int ionIndex;
	public final int runIndex;

	/**
	 * These match fields travel in the isotope block, which toBytes writes only when sourceCode is
	 * 1; otherwise the defaults here survive a round trip.
	 */
	public byte matchLabel = 2;
	public double matchProbability = 0;
	public double ionQValue = 1;
	public double peptideQValue = 1;
	public double proteinQValue = 1;

	/**
	 * A non-null labelOne marks the first label block as present; the first* fields are serialized
	 * only in that case, and likewise for the second and third blocks.
	 */
	public String labelOne = null;
	public float firstMz = -1f;
	public float firstError = 0f;
	public float firstIm = -1f;
	public int firstRt = -1;
	public float firstRatio = -1f;
	public short firstTracedScans = -1;
	public byte firstIsotopesMatched = -1;
	public float firstValue = Float.NaN;

	public String labelTwo = null;
	public float secondMz = -1f;
	public float secondError = 0f;
	public float secondIm = -1f;
	public int secondRt = -1;
	public float secondRatio = -1f;
	public short secondTracedScans = -1;
	public byte secondIsotopesMatched = -1;
	public float secondValue = Float.NaN;

	public String labelThree = null;
	public float thirdMz = -1f;
	public float thirdError = 0f;
	public float thirdIm = -1f;
	public int thirdRt = -1;
	public float thirdRatio = -1f;
	public short thirdTracedScans = -1;
	public byte thirdIsotopesMatched = -1;
	public float thirdValue = Float.NaN;

	// Normalized 3x3 Gaussian smoothing kernel
	private static final double[][] smoothingKernel = {{0.07511361, 0.1238414, 0.07511361}, {0.1238414, 0.20418, 0.1238414},
			{0.07511361, 0.1238414, 0.07511361}};

	/**
	 * Builds a feature from a mobility-bin-by-scan intensity window: rtLow and rtHigh become the inclusive
	 * start and exclusive end scan indices, so rtHigh must be at least rtLow + 1 or the endRt
	 * lookup fails. Every row of intensities must be as long as the scan range, since
	 * initFromSpectra adds column indices to startIndex.
	 */
	public PrecursorFeature(float[][] intensities, int[] apexColumns, Spectrum[] spectra, float isotopeMz, int isotopeIndex, float ppmError, int scanIndex, int rtLow, int rtHigh, int imBinStart, int imBinEnd, float calculatedMz, short compensationVoltage, byte charge, byte sourceCode, int ionIndex, int runIndex, int precLow, int precHigh) {
		this.intensities = intensities;
		this.isotopeMz = isotopeMz;
		this.ppmError = ppmError;
		this.startIndex = rtLow;
		this.endIndex = rtHigh;
		// rtLow and rtHigh - 1 must both be valid spectrum indices.
		this.startRt = spectra[rtLow].retentionMs;
		this.endRt = spectra[rtHigh - 1].retentionMs;
		this.imBinStart = imBinStart;
		this.imBinEnd = imBinEnd;
		this.calculatedMz = calculatedMz;
		this.compensationVoltage = compensationVoltage;
		this.charge = charge;
		this.sourceCode = sourceCode;
		this.ionIndex = ionIndex;
		this.runIndex = runIndex;
		// Scales the isotope m/z by (1 + ppmError * 1e-6); for example an error of 5 on an
		// m/z of 1000 gives 1000.005.
		this.adjustedMz = (float)((ppmError * 1e-6 + 1.0) * isotopeMz);
		// 1.0033548 is the 13C - 12C mass difference
		this.monoMz = (float)((ppmError * 1e-6 + 1.0) * isotopeMz - isotopeIndex * 1.0033548F / charge);
		// Runs last because it reads intensities, startIndex and imBinStart, which are assigned
		// above.
		initFromSpectra(apexColumns, spectra, scanIndex, precLow, precHigh);
	}

	/**
	 * Copy constructor: the intensity matrix, isotopeAreas, isotopePpmErrors and attributes are copied,
	 * while label strings are shared because String is immutable. It assumes isotopeAreas and
	 * isotopePpmErrors are not null and that every row has the length of the first row.
	 */
	public PrecursorFeature(PrecursorFeature obj) {
		// Every copied row takes the length of row 0.
		this.intensities = new float[obj.intensities.length][obj.intensities[0].length];
		for(int i = 0; i < intensities.length; i++)
			System.arraycopy(obj.intensities[i], 0, intensities[i], 0, intensities[0].length);

		this.startIndex = obj.startIndex;
		this.endIndex = obj.endIndex;
		this.startRt = obj.startRt;
		this.endRt = obj.endRt;
		this.imBinStart = obj.imBinStart;
		this.imBinEnd = obj.imBinEnd;
		this.ppmError = obj.ppmError;
		this.isotopeMz = obj.isotopeMz;
		this.calculatedMz = obj.calculatedMz;
		this.compensationVoltage = obj.compensationVoltage;
		this.charge = obj.charge;
		this.sourceCode = obj.sourceCode;
		this.adjustedMz = obj.adjustedMz;
		this.monoMz = obj.monoMz;
		this.apexIm = obj.apexIm;
		this.apexImBin = obj.apexImBin;
		this.bestScanIndex = obj.bestScanIndex;
		this.scanNum = obj.scanNum;
		this.bestRt = obj.bestRt;
		this.rtSpan = obj.rtSpan;
		this.imWidth = obj.imWidth;
		this.tracedScans = obj.tracedScans;
		this.area = obj.area;
		this.isotopeAreas = Arrays.copyOf(obj.isotopeAreas, obj.isotopeAreas.length);
		this.isotopePpmErrors = Arrays.copyOf(obj.isotopePpmErrors, obj.isotopePpmErrors.length);
		this.status = obj.status;

		// A new HashMap, so later edits to either feature's attributes do not reach the other.
		if(obj.attributes == null)
			this.attributes = null;
		else
			this.attributes = new HashMap<String, Integer>(obj.attributes);

		this.klDivergence = obj.klDivergence;
		// Copies the cached ratio, so getRatio on the copy does not recompute it.
		this.cachedRatio = obj.cachedRatio;
		this.maxDensity = obj.maxDensity;
		this.maxIsotopeIndex = obj.maxIsotopeIndex;
		this.ionIndex = obj.ionIndex;
		this.runIndex = obj.runIndex;

		this.matchLabel = obj.matchLabel;
		this.matchProbability = obj.matchProbability;
		this.ionQValue = obj.ionQValue;
		this.peptideQValue = obj.peptideQValue;
		this.proteinQValue = obj.proteinQValue;

		this.labelOne = obj.labelOne;
		this.firstMz = obj.firstMz;
		this.firstError = obj.firstError;
		this.firstIm = obj.firstIm;
		this.firstRt = obj.firstRt;
		this.firstRatio = obj.firstRatio;
		this.firstTracedScans = obj.firstTracedScans;
		this.firstIsotopesMatched = obj.firstIsotopesMatched;
		this.firstValue = obj.firstValue;

		this.labelTwo = obj.labelTwo;
		this.secondMz = obj.secondMz;
		this.secondError = obj.secondError;
		this.secondIm = obj.secondIm;
		this.secondRt = obj.secondRt;
		this.secondRatio = obj.secondRatio;
		this.secondTracedScans = obj.secondTracedScans;
		this.secondIsotopesMatched = obj.secondIsotopesMatched;
		this.secondValue = obj.secondValue;

		this.labelThree = obj.labelThree;
		this.thirdMz = obj.thirdMz;
		this.thirdError = obj.thirdError;
		this.thirdIm = obj.thirdIm;
		this.thirdRt = obj.thirdRt;
		this.thirdRatio = obj.thirdRatio;
		this.thirdTracedScans = obj.thirdTracedScans;
		this.thirdIsotopesMatched = obj.thirdIsotopesMatched;
		this.thirdValue = obj.thirdValue;
	}

	/**
	 * Restores the fields that toBytes writes; any block absent from the message leaves that
	 * block's field defaults in place.
	 */
	public PrecursorFeature(byte[] featureBytes) {
		PbMs.FeatureMessage featureMsg = PbMs.FeatureMessage.parseFrom(featureBytes);

		PbMs.MatrixMessage mtx = featureMsg.getMatrix();
		// The matrix values are row-major: with 3 columns, element (1, 2) sits at 1 * 3 + 2 = 5.
		int x = mtx.getRows();
		int y = mtx.getCols();
		this.intensities = new float[x][y];
		for(int i = 0; i < x; i++)
			for(int j = 0; j < y; j++)
				this.intensities[i][j] = mtx.getValues(i * y + j);

		this.startIndex = featureMsg.getStartIndex();
		this.endIndex = featureMsg.getEndIndex();
		this.startRt = featureMsg.getStartRt();
		this.endRt = featureMsg.getEndRt();
		this.imBinStart = featureMsg.getImBinStart();
		this.imBinEnd = featureMsg.getImBinEnd();
		this.ppmError = featureMsg.getPpmError();
		this.isotopeMz = featureMsg.getIsotopeMz();
		this.calculatedMz = featureMsg.getCalculatedMz();
		this.compensationVoltage = (short)featureMsg.getCompensationVoltage();
		this.charge = (byte)featureMsg.getCharge();
		this.sourceCode = (byte)featureMsg.getSourceCode();
		this.adjustedMz = featureMsg.getAdjustedMz();
		this.monoMz = featureMsg.getMonoMz();
		this.apexIm = featureMsg.getApexIm();
		this.apexImBin = featureMsg.getApexImBin();
		this.bestScanIndex = featureMsg.getBestScanIndex();
		this.scanNum = featureMsg.getScanNum();
		this.bestRt = featureMsg.getBestRt();
		this.rtSpan = featureMsg.getRtSpan();
		this.imWidth = featureMsg.getImWidth();
		this.tracedScans = (short)featureMsg.getTracedScans();
		this.area = featureMsg.getArea();
		this.isotopeAreas = Floats.toArray(featureMsg.getIsotopeAreasList());
		this.isotopePpmErrors = Floats.toArray(featureMsg.getIsotopePpmErrorsList());
		this.status = (byte)featureMsg.getStatus();

		// An empty map becomes null, undoing toBytes, which writes a null map as an empty one.
		this.attributes = featureMsg.getAttributesMap();
		if(this.attributes.isEmpty())
			this.attributes = null;

		this.klDivergence = featureMsg.getKlDivergence();
		// The cached ratio is restored as written, so a stored -1 makes getRatio compute afresh.
		this.cachedRatio = featureMsg.getRatio();
		this.maxDensity = featureMsg.getMaxDensity();
		this.maxIsotopeIndex = featureMsg.getMaxIsotopeIndex();
		this.ionIndex = featureMsg.getIonIndex();
		this.runIndex = featureMsg.getRunIndex();

		// Without this block matchLabel stays 2 and all q-values stay 1.
		if(featureMsg.hasIsotope()) {
			PbMs.IsotopeMessage isotope = featureMsg.getIsotope();
			this.matchLabel = (byte)isotope.getMatchLabel();
			this.matchProbability = isotope.getMatchProbability();
			this.ionQValue = isotope.getIonQValue();
			this.peptideQValue = isotope.getPeptideQValue();
			this.proteinQValue = isotope.getProteinQValue();
		}

		if(featureMsg.hasLabelOne()) {
			PbMs.LabelMessage label = featureMsg.getLabelOne();
			this.labelOne = label.getLabel();
			this.firstMz = label.getMz();
			this.firstError = label.getError();
			this.firstIm = label.getIm();
			this.firstRt = label.getRt();
			this.firstRatio = label.getRatio();
			this.firstTracedScans = (short)label.getTracedScans();
			this.firstIsotopesMatched = (byte)label.getIsotopesMatched();
			this.firstValue = label.getValue();
		}

		if(featureMsg.hasLabelTwo()) {
			PbMs.LabelMessage label = featureMsg.getLabelTwo();
			this.labelTwo = label.getLabel();
			this.secondMz = label.getMz();
			this.secondError = label.getError();
			this.secondIm = label.getIm();
			this.secondRt = label.getRt();
			this.secondRatio = label.getRatio();
			this.secondTracedScans = (short)label.getTracedScans();
			this.secondIsotopesMatched = (byte)label.getIsotopesMatched();
			this.secondValue = label.getValue();
		}

		if(featureMsg.hasLabelThree()) {
			PbMs.LabelMessage label = featureMsg.getLabelThree();
			this.labelThree = label.getLabel();
			this.thirdMz = label.getMz();
			this.thirdError = label.getError();
			this.thirdIm = label.getIm();
			this.thirdRt = label.getRt();
			this.thirdRatio = label.getRatio();
			this.thirdTracedScans = (short)label.getTracedScans();
			this.thirdIsotopesMatched = (byte)label.getIsotopesMatched();
			this.thirdValue = label.getValue();
		}
	}

	/**
	 * Serializes every field that the byte constructor reads back. The isotope block is written
	 * only when sourceCode is 1, and each label block only when its label is not null. It
	 * requires at least one intensity row and non-null isotopeAreas and isotopePpmErrors.
	 */
	public byte[] toBytes() {
		PbMs.MatrixMessage.MatrixMessageBuilder mtxBuilder = PbMs.MatrixMessage.newBuilder();
		mtxBuilder.setRows(intensities.length);
		// Column count comes from row 0, while every row's values are appended in order, matching
		// the row-major read in the byte constructor.
		mtxBuilder.setCols(intensities[0].length);
		for(float[] row : intensities)
			for(float element : row)
				mtxBuilder.addValues(element);

		PbMs.IsotopeMessage.IsotopeMessageBuilder isotopeBuilder = null;
		if(this.sourceCode == 1) {
			isotopeBuilder = PbMs.IsotopeMessage.newBuilder();
			isotopeBuilder.setMatchLabel(this.matchLabel);
			isotopeBuilder.setMatchProbability(this.matchProbability);
			isotopeBuilder.setIonQValue(this.ionQValue);
			isotopeBuilder.setPeptideQValue(this.peptideQValue);
			isotopeBuilder.setProteinQValue(this.proteinQValue);
		}

		PbMs.LabelMessage.LabelMessageBuilder labelBuilderOne = null;
		if(this.labelOne != null) {
			labelBuilderOne = PbMs.LabelMessage.newBuilder();
			labelBuilderOne.setLabel(this.labelOne);
			labelBuilderOne.setMz(this.firstMz);
			labelBuilderOne.setError(this.firstError);
			labelBuilderOne.setIm(this.firstIm);
			labelBuilderOne.setRt(this.firstRt);
			labelBuilderOne.setRatio(this.firstRatio);
			labelBuilderOne.setTracedScans(this.firstTracedScans);
			labelBuilderOne.setIsotopesMatched(this.firstIsotopesMatched);
			labelBuilderOne.setValue(this.firstValue);
		}

		PbMs.LabelMessage.LabelMessageBuilder labelBuilderTwo = null;
		if(this.labelTwo != null) {
			labelBuilderTwo = PbMs.LabelMessage.newBuilder();
			labelBuilderTwo.setLabel(this.labelTwo);
			labelBuilderTwo.setMz(this.secondMz);
			labelBuilderTwo.setError(this.secondError);
			labelBuilderTwo.setIm(this.secondIm);
			labelBuilderTwo.setRt(this.secondRt);
			labelBuilderTwo.setRatio(this.secondRatio);
			labelBuilderTwo.setTracedScans(this.secondTracedScans);
			labelBuilderTwo.setIsotopesMatched(this.secondIsotopesMatched);
			labelBuilderTwo.setValue(this.secondValue);
		}

		PbMs.LabelMessage.LabelMessageBuilder labelBuilderThree = null;
		if(this.labelThree != null) {
			labelBuilderThree = PbMs.LabelMessage.newBuilder();
			labelBuilderThree.setLabel(this.labelThree);
			labelBuilderThree.setMz(this.thirdMz);
			labelBuilderThree.setError(this.thirdError);
			labelBuilderThree.setIm(this.thirdIm);
			labelBuilderThree.setRt(this.thirdRt);
			labelBuilderThree.setRatio(this.thirdRatio);
			labelBuilderThree.setTracedScans(this.thirdTracedScans);
			labelBuilderThree.setIsotopesMatched(this.thirdIsotopesMatched);
			labelBuilderThree.setValue(this.thirdValue);
		}

		PbMs.FeatureMessage.FeatureMessageBuilder featureBuilder = PbMs.FeatureMessage.newBuilder();
		featureBuilder.setMatrix(mtxBuilder.build());
		featureBuilder.setStartIndex(this.startIndex);
		featureBuilder.setEndIndex(this.endIndex);
		featureBuilder.setStartRt(this.startRt);
		featureBuilder.setEndRt(this.endRt);
		featureBuilder.setImBinStart(this.imBinStart);
		featureBuilder.setImBinEnd(this.imBinEnd);
		featureBuilder.setPpmError(this.ppmError);
		featureBuilder.setIsotopeMz(this.isotopeMz);
		featureBuilder.setCalculatedMz(this.calculatedMz);
		featureBuilder.setCompensationVoltage(this.compensationVoltage);
		featureBuilder.setCharge(this.charge);
		featureBuilder.setSourceCode(this.sourceCode);
		featureBuilder.setAdjustedMz(this.adjustedMz);
		featureBuilder.setMonoMz(this.monoMz);
		featureBuilder.setApexIm(this.apexIm);
		featureBuilder.setApexImBin(this.apexImBin);
		featureBuilder.setBestScanIndex(this.bestScanIndex);
		featureBuilder.setScanNum(this.scanNum);
		featureBuilder.setBestRt(this.bestRt);
		featureBuilder.setRtSpan(this.rtSpan);
		featureBuilder.setImWidth(this.imWidth);
		featureBuilder.setTracedScans(this.tracedScans);
		featureBuilder.setArea(this.area);
		featureBuilder.addAllIsotopeAreas(Floats.asList(this.isotopeAreas));
		featureBuilder.addAllIsotopePpmErrors(Floats.asList(this.isotopePpmErrors));
		featureBuilder.setStatus(this.status);

		// A null map is written as an empty one; the byte constructor maps it back to null.
		if(this.attributes == null)
			featureBuilder.putAllAttributes(new HashMap<String, Integer>());
		else
			featureBuilder.putAllAttributes(this.attributes);

		featureBuilder.setKlDivergence(this.klDivergence);
		// Writes the raw cache, including the -1 that means not yet computed.
		featureBuilder.setRatio(this.cachedRatio);
		featureBuilder.setMaxDensity(this.maxDensity);
		featureBuilder.setMaxIsotopeIndex(this.maxIsotopeIndex);
		featureBuilder.setIonIndex(this.ionIndex);
		featureBuilder.setRunIndex(this.runIndex);
		if(isotopeBuilder != null)
			featureBuilder.setIsotope(isotopeBuilder.build());

		if(labelBuilderOne != null)
			featureBuilder.setLabelOne(labelBuilderOne.build());

		if(labelBuilderTwo != null)
			featureBuilder.setLabelTwo(labelBuilderTwo.build());

		if(labelBuilderThree != null)
			featureBuilder.setLabelThree(labelBuilderThree.build());

		return featureBuilder.build().toByteArray();
	}

	/**
	 * Equal exactly when compareWith returns 0, which keeps equals consistent with compareTo and
	 * hashCode.
	 */
	public boolean equals(Object peer) {
		if(peer instanceof PrecursorFeature)
			return compareWith((PrecursorFeature)peer) == 0;
		return false;
	}

	/**
	 * Casts without checking, so a non-feature argument throws ClassCastException.
	 */
	public int compareTo(Object peer) {
		return compareWith((PrecursorFeature)peer);
	}

	public String toString() {
		return runIndex + "-" + adjustedMz + "-" + charge + "-" + apexIm + "-" + scanNum + "-" + compensationVoltage + "-" + area;
	}

	/**
	 * Compares field by field and stops at the first difference, so adjustedMz decides first and
	 * runIndex last; the float overload orders like Float.compare.
	 */
	public int compareWith(PrecursorFeature peer) {
		return ComparisonChain.start()
				.compare(adjustedMz, peer.adjustedMz)
				.compare(apexImBin, peer.apexImBin)
				.compare(scanNum, peer.scanNum)
				.compare(compensationVoltage, peer.compensationVoltage)
				.compare(charge, peer.charge)
				.compare(runIndex, peer.runIndex)
				.result();
	}

	/**
	 * The hash comes from the same key fields as compareWith, so features that compare equal share
	 * it.
	 */
	public int hashCode() {
		return Objects.hash(adjustedMz, apexImBin, scanNum, compensationVoltage, charge, runIndex);
	}

	/**
	 * Applies the 3x3 kernel only where it fits entirely, so the output loses one row and one
	 * column at each edge; a 5x7 input gives 3x5. Output cell (r-1, c-1) is the weighted sum of
	 * the 3x3 block centred on raw[r][c], and the kernel's symmetry makes the orientation
	 * irrelevant. Column counts come from row 0.
	 */
	public static float[][] smooth(float[][] raw) {
		if(raw.length < 3)
			throw new RuntimeException(String.format("Row number (= %d) should be larger than 2.", raw.length));

		if(raw[0].length < 3)
			throw new RuntimeException(String.format("Column number (= %d) should be larger than 2.", raw[0].length));

		float[][] smoothed = new float[raw.length - 2][raw[0].length - 2];
		for(int r = 1; r < raw.length - 1; r++)
			for(int c = 1; c < raw[0].length - 1; c++) {
				double x = 0.0;
				for(int dr = 0; dr < smoothingKernel.length; dr++)
					for(int dc = 0; dc < smoothingKernel.length; dc++)
						x += raw[r - 1 + dr][c - 1 + dc] * smoothingKernel[dr][dc];
				smoothed[r - 1][c - 1] = (float)x;
			}

		return smoothed;
	}

	/**
	 * Must run after startIndex, imBinStart and intensities are assigned, because it offsets the
	 * indices it finds by them. When the peak-bound checks fail in the ion-mobility branch it
	 * returns early, leaving tracedScans, rtSpan, imWidth and area at their defaults.
	 */
	private void initFromSpectra(int[] apexColumns, Spectrum[] spectra, int scanIndex, int precLow, int precHigh) {
		// Initialize apexImBin, bestScanIndex, apexIm
		float maxIntensity = -1f;
		// Keeps the row whose apex-column value is largest; strict comparison keeps the earliest
		// row on a tie, and the -1 start lets a zero apex still be recorded.
		for(int i = 0; i < intensities.length; i++)
			if(intensities[i][apexColumns[i]] > maxIntensity) {
				maxIntensity = intensities[i][apexColumns[i]];
				this.apexImBin = i + imBinStart;
				this.apexIm = Utils.binToIm(this.apexImBin);
				// apexColumns holds window-relative columns, so startIndex is added to get an
				// absolute spectrum index.
				this.bestScanIndex = apexColumns[i] + startIndex;
			}

		// Initialize bestRt and scanNum
		this.bestRt = spectra[this.bestScanIndex].retentionMs;
		this.scanNum = spectra[this.bestScanIndex].scanNum;

		// Initialize tracedScans, rtSpan and area
		if(WelviVan.noIonMobility) {
			this.tracedScans = IndexBuilder.countPositive(this.intensities[0]);
			int[] rtEdges = Utils.findEdges(this.intensities[0]);
			// The span is the retention time at the right edge minus that at the left edge, with
			// each window column shifted by startIndex and clamped into spectra; edges 2 and 6
			// with startIndex 100 read spectra 102 and 106, so times of 60000 and 62400 ms give
			// 2400 ms.
			this.rtSpan = Math.max(0, spectra[Utils.clampInt(rtEdges[1] + startIndex, 0,
							spectra.length - 1)].retentionMs - spectra[Utils.clampInt(rtEdges[0] + startIndex, 0,
							spectra.length - 1)].retentionMs);

			if(WelviVan.intensityMode == 1) {
				this.area = 0.0f;
				// Trapezoid rule over retention time in seconds (ms times 1e-3); neighbouring
				// intensities 10 and 20 one second apart add 0.5 * 30 * 1 = 15.
				for(int i = 0; i < this.intensities[0].length - 1; i++)
					this.area = (float)(this.area +
							0.5 * (this.intensities[0][i] + this.intensities[0][i + 1]) *
							(spectra[startIndex + i + 1].retentionMs - spectra[startIndex + i].retentionMs) *
							1e-3);

				// The same trapezoid sum with every point capped at the lower of the two end
				// intensities; subtracting it removes the baseline under the peak.
				float fakeArea = 0.0f;
				// With end values 4 and 6 the cap is 4, so a point of 9 counts as 4 and a point of
				// 3 counts as 3.
				float fakeLob = Math.min(this.intensities[0][0], this.intensities[0][this.intensities[0].length - 1]);
				for(int i = 0; i < this.intensities[0].length - 1; i++)
					fakeArea = (float)(fakeArea +
							0.5 * (Math.min(fakeLob, this.intensities[0][i]) +
									Math.min(fakeLob, this.intensities[0][i + 1])) *
							(spectra[startIndex + i + 1].retentionMs - spectra[startIndex + i].retentionMs) *
							1e-3);

				// Floored at zero so a peak sitting below its baseline reports no area.
				this.area = Math.max(0.0f, this.area - fakeArea);
			} else {
				// Sum the three points around the center above the lower bound
				float lowerBound = Math.min(this.intensities[0][0], this.intensities[0][this.intensities[0].length - 1]);
				this.area = 0.0f;
				// For row [2, 5, 9, 6, 3] with apex column 2 the bound is 2, giving (5-2) + (9-2)
				// + (6-2) = 14; neighbours outside the row are skipped.
				for(int i = -1; i < 2; i++)
					if(apexColumns[0] + i >= 0 && apexColumns[0] + i < this.intensities[0].length)
						this.area = this.area + Math.max(0.0f, this.intensities[0][apexColumns[0] + i] - lowerBound);
			}
		} else {
			// One entry per scan column.
			float[] weightedIntensities = new float[intensities[0].length];
			// Sums all ion-mobility rows into one retention-time trace before finding the peak.
			for(int i = 0; i < intensities[0].length; i++) {
				float sum = 0.0f;
				for (float[] intensity : intensities)
					sum = sum + intensity[i];
				weightedIntensities[i] = sum;
			}

			// Scan indices are made window-relative by subtracting startIndex; the returned bounds
			// hold the apex, an inclusive start and an exclusive end in that frame, as the checks
			// below use them.
			int[] bounds = IndexBuilder.findPeaks(weightedIntensities, scanIndex - this.startIndex, precLow - this.startIndex, precHigh - this.startIndex, 5);
			// The feature is kept only when the bounds exist, the apex is not negative, the peak
			// spans at least WelviVan.minScans scans, and the requested scan lies within
			// [bounds[1], bounds[2]).
			if(bounds == null || bounds[0] < 0 || bounds[2] - bounds[1] <= WelviVan.minScans - 1 ||
					bounds[1] > scanIndex - this.startIndex || bounds[2] - 1 < scanIndex - this.startIndex)
				return;

			// Initialize tracedScans and rtSpan
			this.tracedScans = IndexBuilder.countPositiveInRange(weightedIntensities, bounds[1], bounds[2]);
			int[] rtEdges = Utils.findPeakRange(weightedIntensities, bounds[0], bounds[1], bounds[2]);

			// Same clamped edge-to-edge retention span as in the branch without ion mobility, but
			// with edges from the chosen peak range.
			this.rtSpan = Math.max(0, spectra[Utils.clampInt(rtEdges[1] + startIndex, 0,
							spectra.length - 1)].retentionMs - spectra[Utils.clampInt(rtEdges[0] + startIndex, 0,
							spectra.length - 1)].retentionMs);

			// Initialize imWidth
			float[] sumIntensities = new float[this.intensities.length];
			for(int i = 0; i < this.intensities.length; i++) {
				float sum = 0.0f;
				// Sums each ion-mobility row only inside the chosen retention-time bounds, so the width
				// reflects the peak and not the whole window.
				for(int j = bounds[1]; j < bounds[2]; j++)
					sum += this.intensities[i][j];
				sumIntensities[i] = sum;
			}
			int[] edges = Utils.findEdges(sumIntensities);
			// Passes the bin distance between the edges of the summed mobility profile to
			// Utils.binToIm, floored at zero.
			this.imWidth = Math.max(0.0f, Utils.binToIm(edges[1] - edges[0]));

			if(WelviVan.intensityMode == 1) {
				this.area = 0.0f;
				// Trapezoid area over the chosen peak only; the loop stops one before bounds[2]
				// because each step reads i + 1.
				for(int i = bounds[1]; i < bounds[2] - 1; i++)
					this.area = (float)(this.area + 0.5 * (weightedIntensities[i] + weightedIntensities[i + 1]) *
							(spectra[startIndex + i + 1].retentionMs - spectra[startIndex + i].retentionMs) * 1e-3);

				float fakeArea = 0.0f;
				// The baseline cap is the lower of the summed trace's values at the first and last
				// scans inside the peak.
				float fakeLob = Math.min(weightedIntensities[bounds[1]], weightedIntensities[bounds[2] - 1]);
				for(int i = bounds[1]; i < bounds[2] - 1; i++)
					fakeArea = (float)(fakeArea + 0.5 * (Math.min(fakeLob, weightedIntensities[i]) +
							Math.min(fakeLob, weightedIntensities[i + 1])) *
							(spectra[startIndex + i + 1].retentionMs - spectra[startIndex + i].retentionMs) * 1e-3);

				// Floored at zero so a peak below its baseline reports no area.
				this.area = Math.max(0.0f, this.area - fakeArea);
			} else {
				// Sum the three points around the apex above the lower bound
				float lowerBound = Math.min(weightedIntensities[bounds[1]], weightedIntensities[bounds[2] - 1]);
				this.area = 0.0f;
				for(int i = -1; i < 2; i++)
					if(bounds[0] + i >= 0 && bounds[0] + i < weightedIntensities.length)
						this.area = this.area + Math.max(0.0f, weightedIntensities[bounds[0] + i] - lowerBound);
			}
		}
	}

	/**
	 * A negative cache value means not yet computed. A computed negative ratio is never cached,
	 * and maxDensity must be set first or the result is NaN.
	 */
	public float getRatio() {
		// Divides the area of the isotope at maxIsotopeIndex by maxDensity: an area of 200 and a
		// density of 50 cache 4.0. maxIsotopeIndex must point into isotopeAreas.
		if(cachedRatio < 0f)
			cachedRatio = (float)(isotopeAreas[maxIsotopeIndex] / maxDensity);

		return cachedRatio;
	}
}
