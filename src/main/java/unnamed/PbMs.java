package unnamed;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.WireFormat;
import lombok.SneakyThrows;
import org.eclipse.collections.impl.list.mutable.primitive.FloatArrayList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Messages of the temporary feature files (.quantbin2, .mbrbin): a PrecursorFeature with its
 * intensity matrix and optional isotope and label blocks. Written in the protobuf wire format
 * (every field, field numbers in declaration order, ints as sint32, nested messages as
 * length-delimited bytes, each attribute as a key field followed by its value field); an absent
 * block is not written, so has...() tells whether it was set. Only this program reads them back.
 */
public class PbMs {

	public static class FeatureMessage {
		private MatrixMessage matrix;
		private int startIndex;
		private int endIndex;
		private int startRt;
		private int endRt;
		private int mzOffset;
		private int rtBins;
		private float ppmTolerance;
		private float neutralMass;
		private float mzTolerance;
		private int mzIndex;
		private int charge;
		private int isotopeFlag;
		private float adjustedMass;
		private float monoMz;
		private float ionScore;
		private int bestMzIndex;
		private int bestScanIndex;
		private int scanNum;
		private int bestRt;
		private int rtSpan;
		private float mzWidth;
		private int apexIndex;
		private float area;
		private final List<Float> scanIntensities = new ArrayList<>();
		private final List<Float> mzValues = new ArrayList<>();
		private int status;
		private final Map<String, Integer> attributes = new HashMap<>();
		private double massError;
		private float ratio;
		private double baseline;
		private int baselineIndex;
		private int firstIndex;
		private int featureId;
		private IsotopeMessage isotope;
		private LabelMessage labelOne;
		private LabelMessage labelTwo;
		private LabelMessage labelThree;

		public MatrixMessage getMatrix() { return matrix; }
		public int getStartIndex() { return startIndex; }
		public int getEndIndex() { return endIndex; }
		public int getStartRt() { return startRt; }
		public int getEndRt() { return endRt; }
		public int getMzOffset() { return mzOffset; }
		public int getRtBins() { return rtBins; }
		public float getPpmTolerance() { return ppmTolerance; }
		public float getNeutralMass() { return neutralMass; }
		public float getMzTolerance() { return mzTolerance; }
		public int getMzIndex() { return mzIndex; }
		public int getCharge() { return charge; }
		public int getIsotopeFlag() { return isotopeFlag; }
		public float getAdjustedMass() { return adjustedMass; }
		public float getMonoMz() { return monoMz; }
		public float getIonScore() { return ionScore; }
		public int getBestMzIndex() { return bestMzIndex; }
		public int getBestScanIndex() { return bestScanIndex; }
		public int getScanNum() { return scanNum; }
		public int getBestRt() { return bestRt; }
		public int getRtSpan() { return rtSpan; }
		public float getMzWidth() { return mzWidth; }
		public int getApexIndex() { return apexIndex; }
		public float getArea() { return area; }
		public List<Float> getScanIntensitiesList() { return scanIntensities; }
		public List<Float> getMzValuesList() { return mzValues; }
		public int getStatus() { return status; }
		public Map<String, Integer> getAttributesMap() { return attributes; }
		public double getMassError() { return massError; }
		public float getRatio() { return ratio; }
		public double getBaseline() { return baseline; }
		public int getBaselineIndex() { return baselineIndex; }
		public int getFirstIndex() { return firstIndex; }
		public int getFeatureId() { return featureId; }
		public boolean hasIsotope() { return isotope != null; }
		public IsotopeMessage getIsotope() { return isotope; }
		public boolean hasLabelOne() { return labelOne != null; }
		public LabelMessage getLabelOne() { return labelOne; }
		public boolean hasLabelTwo() { return labelTwo != null; }
		public LabelMessage getLabelTwo() { return labelTwo; }
		public boolean hasLabelThree() { return labelThree != null; }
		public LabelMessage getLabelThree() { return labelThree; }

		public static FeatureMessageBuilder newBuilder() {
			return new FeatureMessageBuilder();
		}

		public byte[] toByteArray() {
			return Protos.encode(out -> {
				out.writeByteArray(1, matrix.toByteArray());
				out.writeSInt32(2, startIndex);
				out.writeSInt32(3, endIndex);
				out.writeSInt32(4, startRt);
				out.writeSInt32(5, endRt);
				out.writeSInt32(6, mzOffset);
				out.writeSInt32(7, rtBins);
				out.writeFloat(8, ppmTolerance);
				out.writeFloat(9, neutralMass);
				out.writeFloat(10, mzTolerance);
				out.writeSInt32(11, mzIndex);
				out.writeSInt32(12, charge);
				out.writeSInt32(13, isotopeFlag);
				out.writeFloat(14, adjustedMass);
				out.writeFloat(15, monoMz);
				out.writeFloat(16, ionScore);
				out.writeSInt32(17, bestMzIndex);
				out.writeSInt32(18, bestScanIndex);
				out.writeSInt32(19, scanNum);
				out.writeSInt32(20, bestRt);
				out.writeSInt32(21, rtSpan);
				out.writeFloat(22, mzWidth);
				out.writeSInt32(23, apexIndex);
				out.writeFloat(24, area);
				for(float v : scanIntensities)
					out.writeFloat(25, v);
				for(float v : mzValues)
					out.writeFloat(26, v);
				out.writeSInt32(27, status);
				for(Map.Entry<String, Integer> e : attributes.entrySet()) {
					out.writeString(28, e.getKey());
					out.writeSInt32(29, e.getValue());
				}
				out.writeDouble(30, massError);
				out.writeFloat(31, ratio);
				out.writeDouble(32, baseline);
				out.writeSInt32(33, baselineIndex);
				out.writeSInt32(34, firstIndex);
				out.writeSInt32(35, featureId);
				if(isotope != null)
					out.writeByteArray(36, isotope.toByteArray());
				if(labelOne != null)
					out.writeByteArray(37, labelOne.toByteArray());
				if(labelTwo != null)
					out.writeByteArray(38, labelTwo.toByteArray());
				if(labelThree != null)
					out.writeByteArray(39, labelThree.toByteArray());
			});
		}

		@SneakyThrows
		public static FeatureMessage parseFrom(byte[] bytes) {
			CodedInputStream in = CodedInputStream.newInstance(bytes);
			FeatureMessage f = new FeatureMessage();
			String key = null;
			for(int tag = in.readTag(); tag != 0; tag = in.readTag()) {
				switch(WireFormat.getTagFieldNumber(tag)) {
					case 1: f.matrix = MatrixMessage.parseFrom(in.readByteArray()); break;
					case 2: f.startIndex = in.readSInt32(); break;
					case 3: f.endIndex = in.readSInt32(); break;
					case 4: f.startRt = in.readSInt32(); break;
					case 5: f.endRt = in.readSInt32(); break;
					case 6: f.mzOffset = in.readSInt32(); break;
					case 7: f.rtBins = in.readSInt32(); break;
					case 8: f.ppmTolerance = in.readFloat(); break;
					case 9: f.neutralMass = in.readFloat(); break;
					case 10: f.mzTolerance = in.readFloat(); break;
					case 11: f.mzIndex = in.readSInt32(); break;
					case 12: f.charge = in.readSInt32(); break;
					case 13: f.isotopeFlag = in.readSInt32(); break;
					case 14: f.adjustedMass = in.readFloat(); break;
					case 15: f.monoMz = in.readFloat(); break;
					case 16: f.ionScore = in.readFloat(); break;
					case 17: f.bestMzIndex = in.readSInt32(); break;
					case 18: f.bestScanIndex = in.readSInt32(); break;
					case 19: f.scanNum = in.readSInt32(); break;
					case 20: f.bestRt = in.readSInt32(); break;
					case 21: f.rtSpan = in.readSInt32(); break;
					case 22: f.mzWidth = in.readFloat(); break;
					case 23: f.apexIndex = in.readSInt32(); break;
					case 24: f.area = in.readFloat(); break;
					case 25: f.scanIntensities.add(in.readFloat()); break;
					case 26: f.mzValues.add(in.readFloat()); break;
					case 27: f.status = in.readSInt32(); break;
					case 28: key = in.readString(); break;
					case 29: f.attributes.put(key, in.readSInt32()); break;
					case 30: f.massError = in.readDouble(); break;
					case 31: f.ratio = in.readFloat(); break;
					case 32: f.baseline = in.readDouble(); break;
					case 33: f.baselineIndex = in.readSInt32(); break;
					case 34: f.firstIndex = in.readSInt32(); break;
					case 35: f.featureId = in.readSInt32(); break;
					case 36: f.isotope = IsotopeMessage.parseFrom(in.readByteArray()); break;
					case 37: f.labelOne = LabelMessage.parseFrom(in.readByteArray()); break;
					case 38: f.labelTwo = LabelMessage.parseFrom(in.readByteArray()); break;
					case 39: f.labelThree = LabelMessage.parseFrom(in.readByteArray()); break;
					default: in.skipField(tag);
				}
			}
			return f;
		}

		public static class FeatureMessageBuilder {
			private final FeatureMessage f = new FeatureMessage();

			public FeatureMessageBuilder setMatrix(MatrixMessage v) { f.matrix = v; return this; }
			public FeatureMessageBuilder setStartIndex(int v) { f.startIndex = v; return this; }
			public FeatureMessageBuilder setEndIndex(int v) { f.endIndex = v; return this; }
			public FeatureMessageBuilder setStartRt(int v) { f.startRt = v; return this; }
			public FeatureMessageBuilder setEndRt(int v) { f.endRt = v; return this; }
			public FeatureMessageBuilder setMzOffset(int v) { f.mzOffset = v; return this; }
			public FeatureMessageBuilder setRtBins(int v) { f.rtBins = v; return this; }
			public FeatureMessageBuilder setPpmTolerance(float v) { f.ppmTolerance = v; return this; }
			public FeatureMessageBuilder setNeutralMass(float v) { f.neutralMass = v; return this; }
			public FeatureMessageBuilder setMzTolerance(float v) { f.mzTolerance = v; return this; }
			public FeatureMessageBuilder setMzIndex(int v) { f.mzIndex = v; return this; }
			public FeatureMessageBuilder setCharge(int v) { f.charge = v; return this; }
			public FeatureMessageBuilder setIsotopeFlag(int v) { f.isotopeFlag = v; return this; }
			public FeatureMessageBuilder setAdjustedMass(float v) { f.adjustedMass = v; return this; }
			public FeatureMessageBuilder setMonoMz(float v) { f.monoMz = v; return this; }
			public FeatureMessageBuilder setIonScore(float v) { f.ionScore = v; return this; }
			public FeatureMessageBuilder setBestMzIndex(int v) { f.bestMzIndex = v; return this; }
			public FeatureMessageBuilder setBestScanIndex(int v) { f.bestScanIndex = v; return this; }
			public FeatureMessageBuilder setScanNum(int v) { f.scanNum = v; return this; }
			public FeatureMessageBuilder setBestRt(int v) { f.bestRt = v; return this; }
			public FeatureMessageBuilder setRtSpan(int v) { f.rtSpan = v; return this; }
			public FeatureMessageBuilder setMzWidth(float v) { f.mzWidth = v; return this; }
			public FeatureMessageBuilder setApexIndex(int v) { f.apexIndex = v; return this; }
			public FeatureMessageBuilder setArea(float v) { f.area = v; return this; }
			public FeatureMessageBuilder addAllScanIntensities(List<Float> v) { f.scanIntensities.addAll(v); return this; }
			public FeatureMessageBuilder addAllMzValues(List<Float> v) { f.mzValues.addAll(v); return this; }
			public FeatureMessageBuilder setStatus(int v) { f.status = v; return this; }
			public FeatureMessageBuilder putAllAttributes(Map<String, Integer> v) { f.attributes.putAll(v); return this; }
			public FeatureMessageBuilder setMassError(double v) { f.massError = v; return this; }
			public FeatureMessageBuilder setRatio(float v) { f.ratio = v; return this; }
			public FeatureMessageBuilder setBaseline(double v) { f.baseline = v; return this; }
			public FeatureMessageBuilder setBaselineIndex(int v) { f.baselineIndex = v; return this; }
			public FeatureMessageBuilder setFirstIndex(int v) { f.firstIndex = v; return this; }
			public FeatureMessageBuilder setFeatureId(int v) { f.featureId = v; return this; }
			public FeatureMessageBuilder setIsotope(IsotopeMessage v) { f.isotope = v; return this; }
			public FeatureMessageBuilder setLabelOne(LabelMessage v) { f.labelOne = v; return this; }
			public FeatureMessageBuilder setLabelTwo(LabelMessage v) { f.labelTwo = v; return this; }
			public FeatureMessageBuilder setLabelThree(LabelMessage v) { f.labelThree = v; return this; }

			public FeatureMessage build() {
				return f;
			}
		}
	}

	/**
	 * Intensity matrix, values row-major.
	 */
	public static class MatrixMessage {
		private int rows;
		private int cols;
		private final FloatArrayList values = new FloatArrayList();

		public int getRows() { return rows; }
		public int getCols() { return cols; }
		public float getValues(int index) { return values.get(index); }

		public static MatrixMessageBuilder newBuilder() {
			return new MatrixMessageBuilder();
		}

		private byte[] toByteArray() {
			return Protos.encode(out -> {
				out.writeSInt32(1, rows);
				out.writeSInt32(2, cols);
				for(int i = 0; i < values.size(); i++)
					out.writeFloat(3, values.get(i));
			});
		}

		@SneakyThrows
		private static MatrixMessage parseFrom(byte[] bytes) {
			CodedInputStream in = CodedInputStream.newInstance(bytes);
			MatrixMessage m = new MatrixMessage();
			for(int tag = in.readTag(); tag != 0; tag = in.readTag()) {
				switch(WireFormat.getTagFieldNumber(tag)) {
					case 1: m.rows = in.readSInt32(); break;
					case 2: m.cols = in.readSInt32(); break;
					case 3: m.values.add(in.readFloat()); break;
					default: in.skipField(tag);
				}
			}
			return m;
		}

		public static class MatrixMessageBuilder {
			private final MatrixMessage m = new MatrixMessage();

			public MatrixMessageBuilder setRows(int v) { m.rows = v; return this; }
			public MatrixMessageBuilder setCols(int v) { m.cols = v; return this; }
			public MatrixMessageBuilder addValues(float v) { m.values.add(v); return this; }

			public MatrixMessage build() {
				return m;
			}
		}
	}

	public static class IsotopeMessage {
		private int isotopeCount;
		private double fitMean;
		private double fitSigma;
		private double fitHeight;
		private double fitBaseline;

		public int getIsotopeCount() { return isotopeCount; }
		public double getFitMean() { return fitMean; }
		public double getFitSigma() { return fitSigma; }
		public double getFitHeight() { return fitHeight; }
		public double getFitBaseline() { return fitBaseline; }

		public static IsotopeMessageBuilder newBuilder() {
			return new IsotopeMessageBuilder();
		}

		private byte[] toByteArray() {
			return Protos.encode(out -> {
				out.writeSInt32(1, isotopeCount);
				out.writeDouble(2, fitMean);
				out.writeDouble(3, fitSigma);
				out.writeDouble(4, fitHeight);
				out.writeDouble(5, fitBaseline);
			});
		}

		@SneakyThrows
		private static IsotopeMessage parseFrom(byte[] bytes) {
			CodedInputStream in = CodedInputStream.newInstance(bytes);
			IsotopeMessage m = new IsotopeMessage();
			for(int tag = in.readTag(); tag != 0; tag = in.readTag()) {
				switch(WireFormat.getTagFieldNumber(tag)) {
					case 1: m.isotopeCount = in.readSInt32(); break;
					case 2: m.fitMean = in.readDouble(); break;
					case 3: m.fitSigma = in.readDouble(); break;
					case 4: m.fitHeight = in.readDouble(); break;
					case 5: m.fitBaseline = in.readDouble(); break;
					default: in.skipField(tag);
				}
			}
			return m;
		}

		public static class IsotopeMessageBuilder {
			private final IsotopeMessage m = new IsotopeMessage();

			public IsotopeMessageBuilder setIsotopeCount(int v) { m.isotopeCount = v; return this; }
			public IsotopeMessageBuilder setFitMean(double v) { m.fitMean = v; return this; }
			public IsotopeMessageBuilder setFitSigma(double v) { m.fitSigma = v; return this; }
			public IsotopeMessageBuilder setFitHeight(double v) { m.fitHeight = v; return this; }
			public IsotopeMessageBuilder setFitBaseline(double v) { m.fitBaseline = v; return this; }

			public IsotopeMessage build() {
				return m;
			}
		}
	}

	public static class LabelMessage {
		private String label = "";
		private float score;
		private float error;
		private float width;
		private int count;
		private float ratio;
		private int order;
		private int kind;
		private float value;

		public String getLabel() { return label; }
		public float getScore() { return score; }
		public float getError() { return error; }
		public float getWidth() { return width; }
		public int getCount() { return count; }
		public float getRatio() { return ratio; }
		public int getOrder() { return order; }
		public int getKind() { return kind; }
		public float getValue() { return value; }

		public static LabelMessageBuilder newBuilder() {
			return new LabelMessageBuilder();
		}

		private byte[] toByteArray() {
			return Protos.encode(out -> {
				out.writeString(1, label);
				out.writeFloat(2, score);
				out.writeFloat(3, error);
				out.writeFloat(4, width);
				out.writeSInt32(5, count);
				out.writeFloat(6, ratio);
				out.writeSInt32(7, order);
				out.writeSInt32(8, kind);
				out.writeFloat(9, value);
			});
		}

		@SneakyThrows
		private static LabelMessage parseFrom(byte[] bytes) {
			CodedInputStream in = CodedInputStream.newInstance(bytes);
			LabelMessage m = new LabelMessage();
			for(int tag = in.readTag(); tag != 0; tag = in.readTag()) {
				switch(WireFormat.getTagFieldNumber(tag)) {
					case 1: m.label = in.readString(); break;
					case 2: m.score = in.readFloat(); break;
					case 3: m.error = in.readFloat(); break;
					case 4: m.width = in.readFloat(); break;
					case 5: m.count = in.readSInt32(); break;
					case 6: m.ratio = in.readFloat(); break;
					case 7: m.order = in.readSInt32(); break;
					case 8: m.kind = in.readSInt32(); break;
					case 9: m.value = in.readFloat(); break;
					default: in.skipField(tag);
				}
			}
			return m;
		}

		public static class LabelMessageBuilder {
			private final LabelMessage m = new LabelMessage();

			public LabelMessageBuilder setLabel(String v) { m.label = v; return this; }
			public LabelMessageBuilder setScore(float v) { m.score = v; return this; }
			public LabelMessageBuilder setError(float v) { m.error = v; return this; }
			public LabelMessageBuilder setWidth(float v) { m.width = v; return this; }
			public LabelMessageBuilder setCount(int v) { m.count = v; return this; }
			public LabelMessageBuilder setRatio(float v) { m.ratio = v; return this; }
			public LabelMessageBuilder setOrder(int v) { m.order = v; return this; }
			public LabelMessageBuilder setKind(int v) { m.kind = v; return this; }
			public LabelMessageBuilder setValue(float v) { m.value = v; return this; }

			public LabelMessage build() {
				return m;
			}
		}
	}
}
