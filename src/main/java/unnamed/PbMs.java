/*
 * Holds a feature record and its nested matrix, isotope and label records as plain fields, filled
 * through builders and turned to and from bytes by hand-written code on the protobuf coded
 * streams. Each message's toByteArray hands a writing callback to Protos.encode, and its static
 * parseFrom walks the tags back one at a time, choosing the target field by field number. A nested
 * message is first serialized to its own byte array and stored as one length-delimited field, so
 * its parser only ever sees its own bytes. The numbers in each toByteArray must match the cases in
 * the same class's parseFrom, with paired read and write types, or values land in the wrong
 * fields.
 */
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

	/**
	 * Fields are declared in the order of their field numbers 1 to 39. Numeric fields that were
	 * never set stay 0 and are still written, so after parsing only the four optional blocks can
	 * tell "unset" from "zero".
	 */
	public static class FeatureMessage {
		private MatrixMessage matrix;
		private int startIndex;
		private int endIndex;
		private int startRt;
		private int endRt;
		private int imBinStart;
		private int imBinEnd;
		private float ppmError;
		private float isotopeMz;
		private float calculatedMz;
		private int compensationVoltage;
		private int charge;
		private int sourceCode;
		private float adjustedMz;
		private float monoMz;
		private float apexIm;
		private int apexImBin;
		private int bestScanIndex;
		private int scanNum;
		private int bestRt;
		private int rtSpan;
		private float imWidth;
		private int tracedScans;
		private float area;
		/**
		 * Repeated fields: each element goes out under its own tag and is appended on reading, so
		 * element order survives a round trip.
		 */
		private final List<Float> isotopeAreas = new ArrayList<>();
		private final List<Float> isotopePpmErrors = new ArrayList<>();
		private int status;
		/**
		 * A HashMap, so pairs are written in the map's iteration order rather than insertion
		 * order; parsing rebuilds a map, so that order does not matter.
		 */
		private final Map<String, Integer> attributes = new HashMap<>();
		private double klDivergence;
		private float ratio;
		private double maxDensity;
		private int maxIsotopeIndex;
		private int ionIndex;
		private int runIndex;
		private IsotopeMessage isotope;
		private LabelMessage labelOne;
		private LabelMessage labelTwo;
		private LabelMessage labelThree;

		public MatrixMessage getMatrix() { return matrix; }
		public int getStartIndex() { return startIndex; }
		public int getEndIndex() { return endIndex; }
		public int getStartRt() { return startRt; }
		public int getEndRt() { return endRt; }
		public int getImBinStart() { return imBinStart; }
		public int getImBinEnd() { return imBinEnd; }
		public float getPpmError() { return ppmError; }
		public float getIsotopeMz() { return isotopeMz; }
		public float getCalculatedMz() { return calculatedMz; }
		public int getCompensationVoltage() { return compensationVoltage; }
		public int getCharge() { return charge; }
		public int getSourceCode() { return sourceCode; }
		public float getAdjustedMz() { return adjustedMz; }
		public float getMonoMz() { return monoMz; }
		public float getApexIm() { return apexIm; }
		public int getApexImBin() { return apexImBin; }
		public int getBestScanIndex() { return bestScanIndex; }
		public int getScanNum() { return scanNum; }
		public int getBestRt() { return bestRt; }
		public int getRtSpan() { return rtSpan; }
		public float getImWidth() { return imWidth; }
		public int getTracedScans() { return tracedScans; }
		public float getArea() { return area; }
		/**
		 * Returns the message's own list, not a copy, so changes made through it alter the message
		 * and what toByteArray later writes.
		 */
		public List<Float> getIsotopeAreasList() { return isotopeAreas; }
		public List<Float> getIsotopePpmErrorsList() { return isotopePpmErrors; }
		public int getStatus() { return status; }
		public Map<String, Integer> getAttributesMap() { return attributes; }
		public double getKlDivergence() { return klDivergence; }
		public float getRatio() { return ratio; }
		public double getMaxDensity() { return maxDensity; }
		public int getMaxIsotopeIndex() { return maxIsotopeIndex; }
		public int getIonIndex() { return ionIndex; }
		public int getRunIndex() { return runIndex; }
		/**
		 * True only when the builder or the parser stored a non-null block; getIsotope returns
		 * null otherwise.
		 */
		public boolean hasIsotope() { return isotope != null; }
		public IsotopeMessage getIsotope() { return isotope; }
		public boolean hasLabelOne() { return labelOne != null; }
		public LabelMessage getLabelOne() { return labelOne; }
		public boolean hasLabelTwo() { return labelTwo != null; }
		public LabelMessage getLabelTwo() { return labelTwo; }
		public boolean hasLabelThree() { return labelThree != null; }
		public LabelMessage getLabelThree() { return labelThree; }

		/**
		 * Each call makes a new builder around a fresh, empty FeatureMessage.
		 */
		public static FeatureMessageBuilder newBuilder() {
			return new FeatureMessageBuilder();
		}

		/**
		 * The matrix is dereferenced unconditionally, so setMatrix must have been called before
		 * this, unlike the four optional blocks that are checked for null.
		 */
		public byte[] toByteArray() {
			return Protos.encode(out -> {
				// MatrixMessage.toByteArray is private but reachable here because both classes are
				// nested in PbMs.
				out.writeByteArray(1, matrix.toByteArray());
				out.writeSInt32(2, startIndex);
				out.writeSInt32(3, endIndex);
				out.writeSInt32(4, startRt);
				out.writeSInt32(5, endRt);
				out.writeSInt32(6, imBinStart);
				out.writeSInt32(7, imBinEnd);
				out.writeFloat(8, ppmError);
				out.writeFloat(9, isotopeMz);
				out.writeFloat(10, calculatedMz);
				out.writeSInt32(11, compensationVoltage);
				out.writeSInt32(12, charge);
				out.writeSInt32(13, sourceCode);
				out.writeFloat(14, adjustedMz);
				out.writeFloat(15, monoMz);
				out.writeFloat(16, apexIm);
				out.writeSInt32(17, apexImBin);
				out.writeSInt32(18, bestScanIndex);
				out.writeSInt32(19, scanNum);
				out.writeSInt32(20, bestRt);
				out.writeSInt32(21, rtSpan);
				out.writeFloat(22, imWidth);
				out.writeSInt32(23, tracedScans);
				out.writeFloat(24, area);
				// One tag per element, not a packed block; parseFrom's cases 25 and 26 read
				// exactly one float per tag to match.
				for(float v : isotopeAreas)
					out.writeFloat(25, v);
				for(float v : isotopePpmErrors)
					out.writeFloat(26, v);
				out.writeSInt32(27, status);
				// Each key is followed at once by its value, so the reader can pair a field 29
				// with the field 28 just before it.
				for(Map.Entry<String, Integer> e : attributes.entrySet()) {
					out.writeString(28, e.getKey());
					out.writeSInt32(29, e.getValue());
				}
				out.writeDouble(30, klDivergence);
				out.writeFloat(31, ratio);
				out.writeDouble(32, maxDensity);
				out.writeSInt32(33, maxIsotopeIndex);
				out.writeSInt32(34, ionIndex);
				out.writeSInt32(35, runIndex);
				// An absent block writes nothing at all; on reading its field then stays null and
				// the matching has...() returns false.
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

		/**
		 * SneakyThrows lets the IOException declared by CodedInputStream escape without a throws
		 * clause.
		 */
		@SneakyThrows
		public static FeatureMessage parseFrom(byte[] bytes) {
			CodedInputStream in = CodedInputStream.newInstance(bytes);
			FeatureMessage f = new FeatureMessage();
			// Holds the most recent attribute key between reading field 28 and its value in field
			// 29.
			String key = null;
			// readTag returns 0 at the end of the input, which ends the loop; there is no explicit
			// length or end marker.
			for(int tag = in.readTag(); tag != 0; tag = in.readTag()) {
				// Only the field number picks the case; the wire type in the tag is used only by
				// skipField in the default branch.
				switch(WireFormat.getTagFieldNumber(tag)) {
					// The nested bytes are read whole and parsed by a separate stream, so the
					// nested parser stops at the end of that block.
					case 1: f.matrix = MatrixMessage.parseFrom(in.readByteArray()); break;
					case 2: f.startIndex = in.readSInt32(); break;
					case 3: f.endIndex = in.readSInt32(); break;
					case 4: f.startRt = in.readSInt32(); break;
					case 5: f.endRt = in.readSInt32(); break;
					case 6: f.imBinStart = in.readSInt32(); break;
					case 7: f.imBinEnd = in.readSInt32(); break;
					case 8: f.ppmError = in.readFloat(); break;
					case 9: f.isotopeMz = in.readFloat(); break;
					case 10: f.calculatedMz = in.readFloat(); break;
					case 11: f.compensationVoltage = in.readSInt32(); break;
					case 12: f.charge = in.readSInt32(); break;
					case 13: f.sourceCode = in.readSInt32(); break;
					case 14: f.adjustedMz = in.readFloat(); break;
					case 15: f.monoMz = in.readFloat(); break;
					case 16: f.apexIm = in.readFloat(); break;
					case 17: f.apexImBin = in.readSInt32(); break;
					case 18: f.bestScanIndex = in.readSInt32(); break;
					case 19: f.scanNum = in.readSInt32(); break;
					case 20: f.bestRt = in.readSInt32(); break;
					case 21: f.rtSpan = in.readSInt32(); break;
					case 22: f.imWidth = in.readFloat(); break;
					case 23: f.tracedScans = in.readSInt32(); break;
					case 24: f.area = in.readFloat(); break;
					// Appends, so a list grows by one for every occurrence of its field number in
					// the input.
					case 25: f.isotopeAreas.add(in.readFloat()); break;
					case 26: f.isotopePpmErrors.add(in.readFloat()); break;
					case 27: f.status = in.readSInt32(); break;
					case 28: key = in.readString(); break;
					// Stores the value under the last key read; a repeated key overwrites its
					// earlier value, and a 29 seen before any 28 goes under a null key, which
					// HashMap accepts.
					case 29: f.attributes.put(key, in.readSInt32()); break;
					case 30: f.klDivergence = in.readDouble(); break;
					case 31: f.ratio = in.readFloat(); break;
					case 32: f.maxDensity = in.readDouble(); break;
					case 33: f.maxIsotopeIndex = in.readSInt32(); break;
					case 34: f.ionIndex = in.readSInt32(); break;
					case 35: f.runIndex = in.readSInt32(); break;
					case 36: f.isotope = IsotopeMessage.parseFrom(in.readByteArray()); break;
					case 37: f.labelOne = LabelMessage.parseFrom(in.readByteArray()); break;
					case 38: f.labelTwo = LabelMessage.parseFrom(in.readByteArray()); break;
					case 39: f.labelThree = LabelMessage.parseFrom(in.readByteArray()); break;
					// Unknown field numbers are skipped using the wire type carried in the tag, so
					// extra fields in the input do not stop parsing.
					default: in.skipField(tag);
				}
			}
			// A scalar field that occurs more than once keeps its last value, since each case
			// simply reassigns.
			return f;
		}

		/**
		 * Setters write straight into one FeatureMessage instance held by the builder.
		 */
		public static class FeatureMessageBuilder {
			private final FeatureMessage f = new FeatureMessage();

			public FeatureMessageBuilder setMatrix(MatrixMessage v) { f.matrix = v; return this; }
			public FeatureMessageBuilder setStartIndex(int v) { f.startIndex = v; return this; }
			public FeatureMessageBuilder setEndIndex(int v) { f.endIndex = v; return this; }
			public FeatureMessageBuilder setStartRt(int v) { f.startRt = v; return this; }
			public FeatureMessageBuilder setEndRt(int v) { f.endRt = v; return this; }
			public FeatureMessageBuilder setImBinStart(int v) { f.imBinStart = v; return this; }
			public FeatureMessageBuilder setImBinEnd(int v) { f.imBinEnd = v; return this; }
			public FeatureMessageBuilder setPpmError(float v) { f.ppmError = v; return this; }
			public FeatureMessageBuilder setIsotopeMz(float v) { f.isotopeMz = v; return this; }
			public FeatureMessageBuilder setCalculatedMz(float v) { f.calculatedMz = v; return this; }
			public FeatureMessageBuilder setCompensationVoltage(int v) { f.compensationVoltage = v; return this; }
			public FeatureMessageBuilder setCharge(int v) { f.charge = v; return this; }
			public FeatureMessageBuilder setSourceCode(int v) { f.sourceCode = v; return this; }
			public FeatureMessageBuilder setAdjustedMz(float v) { f.adjustedMz = v; return this; }
			public FeatureMessageBuilder setMonoMz(float v) { f.monoMz = v; return this; }
			public FeatureMessageBuilder setApexIm(float v) { f.apexIm = v; return this; }
			public FeatureMessageBuilder setApexImBin(int v) { f.apexImBin = v; return this; }
			public FeatureMessageBuilder setBestScanIndex(int v) { f.bestScanIndex = v; return this; }
			public FeatureMessageBuilder setScanNum(int v) { f.scanNum = v; return this; }
			public FeatureMessageBuilder setBestRt(int v) { f.bestRt = v; return this; }
			public FeatureMessageBuilder setRtSpan(int v) { f.rtSpan = v; return this; }
			public FeatureMessageBuilder setImWidth(float v) { f.imWidth = v; return this; }
			public FeatureMessageBuilder setTracedScans(int v) { f.tracedScans = v; return this; }
			public FeatureMessageBuilder setArea(float v) { f.area = v; return this; }
			/**
			 * Appends rather than replaces, so calling it twice concatenates both lists.
			 */
			public FeatureMessageBuilder addAllIsotopeAreas(List<Float> v) { f.isotopeAreas.addAll(v); return this; }
			public FeatureMessageBuilder addAllIsotopePpmErrors(List<Float> v) { f.isotopePpmErrors.addAll(v); return this; }
			public FeatureMessageBuilder setStatus(int v) { f.status = v; return this; }
			/**
			 * Merges into the existing map; keys already present take the new value.
			 */
			public FeatureMessageBuilder putAllAttributes(Map<String, Integer> v) { f.attributes.putAll(v); return this; }
			public FeatureMessageBuilder setKlDivergence(double v) { f.klDivergence = v; return this; }
			public FeatureMessageBuilder setRatio(float v) { f.ratio = v; return this; }
			public FeatureMessageBuilder setMaxDensity(double v) { f.maxDensity = v; return this; }
			public FeatureMessageBuilder setMaxIsotopeIndex(int v) { f.maxIsotopeIndex = v; return this; }
			public FeatureMessageBuilder setIonIndex(int v) { f.ionIndex = v; return this; }
			public FeatureMessageBuilder setRunIndex(int v) { f.runIndex = v; return this; }
			public FeatureMessageBuilder setIsotope(IsotopeMessage v) { f.isotope = v; return this; }
			public FeatureMessageBuilder setLabelOne(LabelMessage v) { f.labelOne = v; return this; }
			public FeatureMessageBuilder setLabelTwo(LabelMessage v) { f.labelTwo = v; return this; }
			public FeatureMessageBuilder setLabelThree(LabelMessage v) { f.labelThree = v; return this; }

			/**
			 * Hands out the builder's own instance without copying, so setters called on this
			 * builder after build still change the returned message.
			 */
			public FeatureMessage build() {
				return f;
			}
		}
	}

	/**
	 * Intensity matrix, values row-major.
	 */
	public static class MatrixMessage {
		/**
		 * Nothing here checks that rows * cols equals the number of values added.
		 */
		private int rows;
		private int cols;
		/**
		 * A primitive float list, so values are stored without boxing each float.
		 */
		private final FloatArrayList values = new FloatArrayList();

		public int getRows() { return rows; }
		public int getCols() { return cols; }
		/**
		 * With row-major values the element at (row, col) is at index row * cols + col; for rows 3
		 * and cols 4, row 1 col 2 is index 1 * 4 + 2 = 6.
		 */
		public float getValues(int index) { return values.get(index); }

		public static MatrixMessageBuilder newBuilder() {
			return new MatrixMessageBuilder();
		}

		/**
		 * Private: only FeatureMessage.toByteArray, at field 1, calls this.
		 */
		private byte[] toByteArray() {
			return Protos.encode(out -> {
				out.writeSInt32(1, rows);
				out.writeSInt32(2, cols);
				// Each value is written under field 3 in list order, and parseFrom appends them
				// back in that same order, keeping the row-major layout.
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
					// Appends; the count of values read equals the count of field 3 tags in the
					// block.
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
			/**
			 * Call rows * cols times, row by row, for getValues indexing to line up.
			 */
			public MatrixMessageBuilder addValues(float v) { m.values.add(v); return this; }

			public MatrixMessage build() {
				return m;
			}
		}
	}

	/**
	 * Stored inside FeatureMessage as field 36 and present only when setIsotope was given a
	 * non-null value.
	 */
	public static class IsotopeMessage {
		private int matchLabel;
		private double matchProbability;
		private double ionQValue;
		private double peptideQValue;
		private double proteinQValue;

		public int getMatchLabel() { return matchLabel; }
		public double getMatchProbability() { return matchProbability; }
		public double getIonQValue() { return ionQValue; }
		public double getPeptideQValue() { return peptideQValue; }
		public double getProteinQValue() { return proteinQValue; }

		public static IsotopeMessageBuilder newBuilder() {
			return new IsotopeMessageBuilder();
		}

		/**
		 * All five fields are written every time, including zero values.
		 */
		private byte[] toByteArray() {
			return Protos.encode(out -> {
				out.writeSInt32(1, matchLabel);
				out.writeDouble(2, matchProbability);
				out.writeDouble(3, ionQValue);
				out.writeDouble(4, peptideQValue);
				out.writeDouble(5, proteinQValue);
			});
		}

		@SneakyThrows
		private static IsotopeMessage parseFrom(byte[] bytes) {
			CodedInputStream in = CodedInputStream.newInstance(bytes);
			IsotopeMessage m = new IsotopeMessage();
			for(int tag = in.readTag(); tag != 0; tag = in.readTag()) {
				switch(WireFormat.getTagFieldNumber(tag)) {
					// Read as sint32 to match writeSInt32 on the writing side; reading it as a
					// plain int32 would give wrong values.
					case 1: m.matchLabel = in.readSInt32(); break;
					case 2: m.matchProbability = in.readDouble(); break;
					case 3: m.ionQValue = in.readDouble(); break;
					case 4: m.peptideQValue = in.readDouble(); break;
					case 5: m.proteinQValue = in.readDouble(); break;
					default: in.skipField(tag);
				}
			}
			return m;
		}

		public static class IsotopeMessageBuilder {
			private final IsotopeMessage m = new IsotopeMessage();

			public IsotopeMessageBuilder setMatchLabel(int v) { m.matchLabel = v; return this; }
			public IsotopeMessageBuilder setMatchProbability(double v) { m.matchProbability = v; return this; }
			public IsotopeMessageBuilder setIonQValue(double v) { m.ionQValue = v; return this; }
			public IsotopeMessageBuilder setPeptideQValue(double v) { m.peptideQValue = v; return this; }
			public IsotopeMessageBuilder setProteinQValue(double v) { m.proteinQValue = v; return this; }

			public IsotopeMessage build() {
				return m;
			}
		}
	}

	/**
	 * Used for the three label blocks at fields 37, 38 and 39 of FeatureMessage, each optional on
	 * its own.
	 */
	public static class LabelMessage {
		/**
		 * Starts as an empty string, so a label built without setLabel still has a string to write
		 * at field 1.
		 */
		private String label = "";
		private float mz;
		private float error;
		private float im;
		private int rt;
		private float ratio;
		private int tracedScans;
		private int isotopesMatched;
		private float value;

		public String getLabel() { return label; }
		public float getMz() { return mz; }
		public float getError() { return error; }
		public float getIm() { return im; }
		public int getRt() { return rt; }
		public float getRatio() { return ratio; }
		public int getTracedScans() { return tracedScans; }
		public int getIsotopesMatched() { return isotopesMatched; }
		public float getValue() { return value; }

		public static LabelMessageBuilder newBuilder() {
			return new LabelMessageBuilder();
		}

		/**
		 * All nine fields are written every time, the label first.
		 */
		private byte[] toByteArray() {
			return Protos.encode(out -> {
				out.writeString(1, label);
				out.writeFloat(2, mz);
				out.writeFloat(3, error);
				out.writeFloat(4, im);
				out.writeSInt32(5, rt);
				out.writeFloat(6, ratio);
				out.writeSInt32(7, tracedScans);
				out.writeSInt32(8, isotopesMatched);
				out.writeFloat(9, value);
			});
		}

		@SneakyThrows
		private static LabelMessage parseFrom(byte[] bytes) {
			CodedInputStream in = CodedInputStream.newInstance(bytes);
			LabelMessage m = new LabelMessage();
			for(int tag = in.readTag(); tag != 0; tag = in.readTag()) {
				switch(WireFormat.getTagFieldNumber(tag)) {
					// readString decodes the bytes as UTF-8, matching writeString on the writing
					// side.
					case 1: m.label = in.readString(); break;
					case 2: m.mz = in.readFloat(); break;
					case 3: m.error = in.readFloat(); break;
					case 4: m.im = in.readFloat(); break;
					case 5: m.rt = in.readSInt32(); break;
					case 6: m.ratio = in.readFloat(); break;
					case 7: m.tracedScans = in.readSInt32(); break;
					case 8: m.isotopesMatched = in.readSInt32(); break;
					case 9: m.value = in.readFloat(); break;
					default: in.skipField(tag);
				}
			}
			return m;
		}

		public static class LabelMessageBuilder {
			/**
			 * Like the other builders, setters write directly into the single instance that build
			 * returns.
			 */
			private final LabelMessage m = new LabelMessage();

			public LabelMessageBuilder setLabel(String v) { m.label = v; return this; }
			public LabelMessageBuilder setMz(float v) { m.mz = v; return this; }
			public LabelMessageBuilder setError(float v) { m.error = v; return this; }
			public LabelMessageBuilder setIm(float v) { m.im = v; return this; }
			public LabelMessageBuilder setRt(int v) { m.rt = v; return this; }
			public LabelMessageBuilder setRatio(float v) { m.ratio = v; return this; }
			public LabelMessageBuilder setTracedScans(int v) { m.tracedScans = v; return this; }
			public LabelMessageBuilder setIsotopesMatched(int v) { m.isotopesMatched = v; return this; }
			public LabelMessageBuilder setValue(float v) { m.value = v; return this; }

			public LabelMessage build() {
				return m;
			}
		}
	}
}
