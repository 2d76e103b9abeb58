/*
 * Hand-built protobuf messages with no generated code: a builder fills one instance in place,
 * toByteArray passes a lambda to the shared encode helper, and a parse method walks the tags to
 * fill a fresh instance. A nested message is first encoded to its own byte array and then embedded
 * in its parent. Parsing reverses this by decoding each embedded array with the nested class's
 * parser. For each class, the encode and parse methods must agree on both the number and the wire
 * method of every field, because parsing dispatches on the number alone. The static encode helper
 * holds no state, so the message objects themselves are the only state.
 */
package unnamed;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.WireFormat;
import lombok.SneakyThrows;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Messages of the temporary index files: Section/Metrics hold an IonRecord and its per-experiment
 * slots, Message2/Record2 a UnitData and its localization records. Written in the protobuf wire
 * format (every field, field numbers in declaration order, ints as sint32, nested messages as
 * length-delimited bytes); only this program reads them back.
 */
public class Protos {

    /**
     * Callback that writes one message's fields to a coded stream; it declares IOException so
     * lambdas can call the CodedOutputStream write methods, which declare it too.
     */
    interface Writer {
        void writeTo(CodedOutputStream out) throws IOException;
    }

    /**
     * Runs the writer into an in-memory buffer and returns the bytes. The flush is required
     * because CodedOutputStream keeps its own buffer, and without it the returned array could lack
     * trailing fields or be empty. An IOException is rethrown unchecked through SneakyThrows, so
     * callers handle no checked exception.
     */
    @SneakyThrows
    static byte[] encode(Writer writer) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        CodedOutputStream out = CodedOutputStream.newInstance(bytes);
        writer.writeTo(out);
        out.flush();
        return bytes.toByteArray();
    }

    /**
     * One ion entry: eight scalar fields plus a repeated list of Metrics under field 9, filled
     * either through SectionBuilder or by parseBytes.
     */
    public static class Section {
        private int peptideIndex;
        private int sequenceIndex;
        private int proteinIndex;
        private String sequence = "";
        private int charge;
        private int compensationVoltage;
        private float mz;
        private int slotCount;
        /**
         * Final, and returned as the same list by getPeaksList, so anything a caller adds to that
         * list is written by toByteArray.
         */
        private final List<Metrics> peaks = new ArrayList<>();

        public int getPeptideIndex() { return peptideIndex; }
        public int getSequenceIndex() { return sequenceIndex; }
        public int getProteinIndex() { return proteinIndex; }
        public String getSequence() { return sequence; }
        public int getCharge() { return charge; }
        public int getCompensationVoltage() { return compensationVoltage; }
        public float getMz() { return mz; }
        public int getSlotCount() { return slotCount; }
        public List<Metrics> getPeaksList() { return peaks; }

        public static SectionBuilder newBuilder() {
            return new SectionBuilder();
        }

        /**
         * Writes every scalar even when it is zero or empty, so an encoded Section always carries
         * fields 1 to 8, followed by one field-9 entry per peak in list order. sint32 uses zigzag
         * coding: a charge of 2 is stored as 4 and a compensation voltage of -1 as 1, each in one
         * varint byte, while mz always takes four fixed bytes.
         */
        public byte[] toByteArray() {
            return encode(out -> {
                out.writeSInt32(1, peptideIndex);
                out.writeSInt32(2, sequenceIndex);
                out.writeSInt32(3, proteinIndex);
                out.writeString(4, sequence);
                out.writeSInt32(5, charge);
                out.writeSInt32(6, compensationVoltage);
                out.writeFloat(7, mz);
                out.writeSInt32(8, slotCount);
                // Each Metrics is encoded alone and embedded as a length-prefixed byte field, so
                // the reader can cut out one peak's bytes before decoding them.
                for (Metrics m : peaks) {
                    out.writeByteArray(9, m.toByteArray());
                }
            });
        }

        /**
         * Rebuilds a Section from bytes written by toByteArray. readTag returns 0 at the end of
         * input, which ends the loop. If a field number occurs twice, a scalar keeps the last
         * value but peaks gets a second entry, so peak order follows byte order. Unknown numbers
         * are skipped according to their wire type, so bytes with extra fields still parse.
         * Malformed bytes raise the protobuf IOException, rethrown unchecked.
         */
        @SneakyThrows
        public static Section parseBytes(byte[] bytes) {
            CodedInputStream in = CodedInputStream.newInstance(bytes);
            Section s = new Section();
            for (int tag = in.readTag(); tag != 0; tag = in.readTag()) {
                // Only the field number is used here and the tag's wire type is ignored, so each
                // number must keep the type toByteArray writes for it.
                switch (WireFormat.getTagFieldNumber(tag)) {
                    case 1: s.peptideIndex = in.readSInt32(); break;
                    case 2: s.sequenceIndex = in.readSInt32(); break;
                    case 3: s.proteinIndex = in.readSInt32(); break;
                    case 4: s.sequence = in.readString(); break;
                    case 5: s.charge = in.readSInt32(); break;
                    case 6: s.compensationVoltage = in.readSInt32(); break;
                    case 7: s.mz = in.readFloat(); break;
                    case 8: s.slotCount = in.readSInt32(); break;
                    // readByteArray takes the length-prefixed chunk. Metrics.parseFrom is private,
                    // but it can be called here because nested classes share access within Protos.
                    case 9: s.peaks.add(Metrics.parseFrom(in.readByteArray())); break;
                    default: in.skipField(tag);
                }
            }
            return s;
        }

        /**
         * Wraps one Section created up front; each setter writes straight into it and returns the
         * builder for chaining.
         */
        public static class SectionBuilder {
            private final Section s = new Section();

            public SectionBuilder setPeptideIndex(int v) { s.peptideIndex = v; return this; }
            public SectionBuilder setSequenceIndex(int v) { s.sequenceIndex = v; return this; }
            public SectionBuilder setProteinIndex(int v) { s.proteinIndex = v; return this; }
            public SectionBuilder setSequence(String v) { s.sequence = v; return this; }
            public SectionBuilder setCharge(int v) { s.charge = v; return this; }
            public SectionBuilder setCompensationVoltage(int v) { s.compensationVoltage = v; return this; }
            public SectionBuilder setMz(float v) { s.mz = v; return this; }
            public SectionBuilder setSlotCount(int v) { s.slotCount = v; return this; }
            public SectionBuilder addPeaks(Metrics v) { s.peaks.add(v); return this; }

            /**
             * Returns the wrapped instance itself, not a copy. Setters called on the builder after
             * build still change that Section, and calling build twice yields the same object.
             */
            public Section build() {
                return s;
            }
        }
    }

    /**
     * One per-experiment slot of a Section. Its encode and parse methods are private, so it is
     * serialized only from within Protos, which here means only as field 9 of a Section.
     */
    public static class Metrics {
        private int rank;
        private int count;
        private int matchIndex;
        private float nearestMass;
        private float intensity;
        private int fragments;
        private int scans;
        private int isotopes;
        private int charge;
        private int peaksUsed;
        private float ppmError;
        private float ppmLow;
        private float ppmHigh;
        private float ratio;
        private int flags;
        private int partner;
        private float score;
        private float minMass;
        private int slot;

        public int getRank() { return rank; }
        public int getCount() { return count; }
        public int getMatchIndex() { return matchIndex; }
        public float getNearestMass() { return nearestMass; }
        public float getIntensity() { return intensity; }
        public int getFragments() { return fragments; }
        public int getScans() { return scans; }
        public int getIsotopes() { return isotopes; }
        public int getCharge() { return charge; }
        public int getPeaksUsed() { return peaksUsed; }
        public float getPpmError() { return ppmError; }
        public float getPpmLow() { return ppmLow; }
        public float getPpmHigh() { return ppmHigh; }
        public float getRatio() { return ratio; }
        public int getFlags() { return flags; }
        public int getPartner() { return partner; }
        public float getScore() { return score; }
        public float getMinMass() { return minMass; }
        public int getSlot() { return slot; }

        public static MetricsBuilder newBuilder() {
            return new MetricsBuilder();
        }

        /**
         * Writes all nineteen fields in number order, floats as fixed 4-byte values and ints as
         * zigzag varints. Even an all-default Metrics therefore encodes to a non-empty array
         * holding every tag.
         */
        private byte[] toByteArray() {
            return encode(out -> {
                out.writeSInt32(1, rank);
                out.writeSInt32(2, count);
                out.writeSInt32(3, matchIndex);
                out.writeFloat(4, nearestMass);
                out.writeFloat(5, intensity);
                out.writeSInt32(6, fragments);
                out.writeSInt32(7, scans);
                out.writeSInt32(8, isotopes);
                out.writeSInt32(9, charge);
                out.writeSInt32(10, peaksUsed);
                out.writeFloat(11, ppmError);
                out.writeFloat(12, ppmLow);
                out.writeFloat(13, ppmHigh);
                out.writeFloat(14, ratio);
                out.writeSInt32(15, flags);
                out.writeSInt32(16, partner);
                out.writeFloat(17, score);
                out.writeFloat(18, minMass);
                out.writeSInt32(19, slot);
            });
        }

        /**
         * Same tag loop as Section.parseBytes: it stops at tag 0, a repeated number keeps its last
         * value, and unknown numbers are skipped. Fields missing from the bytes stay at their Java
         * defaults of zero.
         */
        @SneakyThrows
        private static Metrics parseFrom(byte[] bytes) {
            CodedInputStream in = CodedInputStream.newInstance(bytes);
            Metrics m = new Metrics();
            for (int tag = in.readTag(); tag != 0; tag = in.readTag()) {
                switch (WireFormat.getTagFieldNumber(tag)) {
                    case 1: m.rank = in.readSInt32(); break;
                    case 2: m.count = in.readSInt32(); break;
                    case 3: m.matchIndex = in.readSInt32(); break;
                    case 4: m.nearestMass = in.readFloat(); break;
                    case 5: m.intensity = in.readFloat(); break;
                    case 6: m.fragments = in.readSInt32(); break;
                    case 7: m.scans = in.readSInt32(); break;
                    case 8: m.isotopes = in.readSInt32(); break;
                    case 9: m.charge = in.readSInt32(); break;
                    case 10: m.peaksUsed = in.readSInt32(); break;
                    case 11: m.ppmError = in.readFloat(); break;
                    case 12: m.ppmLow = in.readFloat(); break;
                    case 13: m.ppmHigh = in.readFloat(); break;
                    case 14: m.ratio = in.readFloat(); break;
                    case 15: m.flags = in.readSInt32(); break;
                    case 16: m.partner = in.readSInt32(); break;
                    case 17: m.score = in.readFloat(); break;
                    case 18: m.minMass = in.readFloat(); break;
                    case 19: m.slot = in.readSInt32(); break;
                    default: in.skipField(tag);
                }
            }
            return m;
        }

        /**
         * Same in-place pattern as SectionBuilder: one Metrics built up front and changed by every
         * setter.
         */
        public static class MetricsBuilder {
            private final Metrics m = new Metrics();

            public MetricsBuilder setRank(int v) { m.rank = v; return this; }
            public MetricsBuilder setCount(int v) { m.count = v; return this; }
            public MetricsBuilder setMatchIndex(int v) { m.matchIndex = v; return this; }
            public MetricsBuilder setNearestMass(float v) { m.nearestMass = v; return this; }
            public MetricsBuilder setIntensity(float v) { m.intensity = v; return this; }
            public MetricsBuilder setFragments(int v) { m.fragments = v; return this; }
            public MetricsBuilder setScans(int v) { m.scans = v; return this; }
            public MetricsBuilder setIsotopes(int v) { m.isotopes = v; return this; }
            public MetricsBuilder setCharge(int v) { m.charge = v; return this; }
            public MetricsBuilder setPeaksUsed(int v) { m.peaksUsed = v; return this; }
            public MetricsBuilder setPpmError(float v) { m.ppmError = v; return this; }
            public MetricsBuilder setPpmLow(float v) { m.ppmLow = v; return this; }
            public MetricsBuilder setPpmHigh(float v) { m.ppmHigh = v; return this; }
            public MetricsBuilder setRatio(float v) { m.ratio = v; return this; }
            public MetricsBuilder setFlags(int v) { m.flags = v; return this; }
            public MetricsBuilder setPartner(int v) { m.partner = v; return this; }
            public MetricsBuilder setScore(float v) { m.score = v; return this; }
            public MetricsBuilder setMinMass(float v) { m.minMass = v; return this; }
            public MetricsBuilder setSlot(int v) { m.slot = v; return this; }

            /**
             * Hands out the wrapped instance, so later setter calls still change it.
             */
            public Metrics build() {
                return m;
            }
        }
    }

    /**
     * One unit: thirty-two scalar fields plus three repeated lists, with nested Record2 entries
     * under 33, strings under 34 and floats under 35.
     */
    public static class Message2 {
        /**
         * Starts as an empty string, so a Message2 whose name is never set encodes field 1 with
         * zero length.
         */
        private String name = "";
        private int charge;
        private int compensationVoltage;
        private int scanNumber;
        private int rank;
        private int ionIndex;
        private int peptideIndex;
        private int sequenceIndex;
        private int proteinIndex;
        private float expectation;
        private float hyperscore;
        private float probability;
        private float intensity;
        private float calculatedMz;
        private float calibratedObservedMz;
        private float observedMz;
        private float uncalibratedCalculatedMz;
        private int observedModificationsIndex;
        private int retentionMs;
        private float ionMobility;
        private int level;
        private float ratio;
        private int minValue;
        private int maxValue;
        private int limit;
        private int groupId;
        private int subId;
        private int tier;
        private float angle;
        private float tracedMz;
        private float pivotX;
        private float referenceMz;
        /**
         * The three lists are final and their getters return them directly, so additions through
         * either a getter or the builder end up in toByteArray.
         */
        private final List<Record2> records = new ArrayList<>();
        private final List<String> tags = new ArrayList<>();
        private final List<Float> values = new ArrayList<>();

        public String getName() { return name; }
        public int getCharge() { return charge; }
        public int getCompensationVoltage() { return compensationVoltage; }
        public int getScanNumber() { return scanNumber; }
        public int getRank() { return rank; }
        public int getIonIndex() { return ionIndex; }
        public int getPeptideIndex() { return peptideIndex; }
        public int getSequenceIndex() { return sequenceIndex; }
        public int getProteinIndex() { return proteinIndex; }
        public float getExpectation() { return expectation; }
        public float getHyperscore() { return hyperscore; }
        public float getProbability() { return probability; }
        public float getIntensity() { return intensity; }
        public float getCalculatedMz() { return calculatedMz; }
        public float getCalibratedObservedMz() { return calibratedObservedMz; }
        public float getObservedMz() { return observedMz; }
        public float getUncalibratedCalculatedMz() { return uncalibratedCalculatedMz; }
        public int getObservedModificationsIndex() { return observedModificationsIndex; }
        public int getRetentionMs() { return retentionMs; }
        public float getIonMobility() { return ionMobility; }
        public int getLevel() { return level; }
        public float getRatio() { return ratio; }
        public int getMinValue() { return minValue; }
        public int getMaxValue() { return maxValue; }
        public int getLimit() { return limit; }
        public int getGroupId() { return groupId; }
        public int getSubId() { return subId; }
        public int getTier() { return tier; }
        public float getAngle() { return angle; }
        public float getTracedMz() { return tracedMz; }
        public float getPivotX() { return pivotX; }
        public float getReferenceMz() { return referenceMz; }
        public List<Record2> getRecordsList() { return records; }
        public List<String> getTagsList() { return tags; }
        public List<Float> getValuesList() { return values; }

        public static MessageBuilder newBuilder() {
            return new MessageBuilder();
        }

        /**
         * Writes fields 1 to 32 unconditionally and then the three lists, one tag per element.
         * Field numbers from 16 upward need two-byte tags. Field 35 is not packed, so three values
         * take three entries of a 2-byte tag plus 4 float bytes, 18 bytes in all; an empty list
         * writes nothing.
         */
        public byte[] toByteArray() {
            return encode(out -> {
                out.writeString(1, name);
                out.writeSInt32(2, charge);
                out.writeSInt32(3, compensationVoltage);
                out.writeSInt32(4, scanNumber);
                out.writeSInt32(5, rank);
                out.writeSInt32(6, ionIndex);
                out.writeSInt32(7, peptideIndex);
                out.writeSInt32(8, sequenceIndex);
                out.writeSInt32(9, proteinIndex);
                out.writeFloat(10, expectation);
                out.writeFloat(11, hyperscore);
                out.writeFloat(12, probability);
                out.writeFloat(13, intensity);
                out.writeFloat(14, calculatedMz);
                out.writeFloat(15, calibratedObservedMz);
                out.writeFloat(16, observedMz);
                out.writeFloat(17, uncalibratedCalculatedMz);
                out.writeSInt32(18, observedModificationsIndex);
                out.writeSInt32(19, retentionMs);
                out.writeFloat(20, ionMobility);
                out.writeSInt32(21, level);
                out.writeFloat(22, ratio);
                out.writeSInt32(23, minValue);
                out.writeSInt32(24, maxValue);
                out.writeSInt32(25, limit);
                out.writeSInt32(26, groupId);
                out.writeSInt32(27, subId);
                out.writeSInt32(28, tier);
                out.writeFloat(29, angle);
                out.writeFloat(30, tracedMz);
                out.writeFloat(31, pivotX);
                out.writeFloat(32, referenceMz);
                // Each Record2 is encoded separately and embedded as a length-delimited field 33,
                // in list order.
                for (Record2 r : records) {
                    out.writeByteArray(33, r.toByteArray());
                }
                for (String t : tags) {
                    out.writeString(34, t);
                }
                // Each Float is unboxed into a primitive before being written as a fixed 4-byte
                // value.
                for (float v : values) {
                    out.writeFloat(35, v);
                }
            });
        }

        /**
         * Reads the bytes in whatever order the tags appear, so it does not rely on the ascending
         * order toByteArray writes. Each list grows in byte order, so an encode-then-parse round
         * trip keeps the order of records, tags and values. A repeated scalar number keeps its
         * last value, and unknown numbers are skipped.
         */
        @SneakyThrows
        public static Message2 parseFrom(byte[] bytes) {
            CodedInputStream in = CodedInputStream.newInstance(bytes);
            Message2 m = new Message2();
            for (int tag = in.readTag(); tag != 0; tag = in.readTag()) {
                switch (WireFormat.getTagFieldNumber(tag)) {
                    case 1: m.name = in.readString(); break;
                    case 2: m.charge = in.readSInt32(); break;
                    case 3: m.compensationVoltage = in.readSInt32(); break;
                    case 4: m.scanNumber = in.readSInt32(); break;
                    case 5: m.rank = in.readSInt32(); break;
                    case 6: m.ionIndex = in.readSInt32(); break;
                    case 7: m.peptideIndex = in.readSInt32(); break;
                    case 8: m.sequenceIndex = in.readSInt32(); break;
                    case 9: m.proteinIndex = in.readSInt32(); break;
                    case 10: m.expectation = in.readFloat(); break;
                    case 11: m.hyperscore = in.readFloat(); break;
                    case 12: m.probability = in.readFloat(); break;
                    case 13: m.intensity = in.readFloat(); break;
                    case 14: m.calculatedMz = in.readFloat(); break;
                    case 15: m.calibratedObservedMz = in.readFloat(); break;
                    case 16: m.observedMz = in.readFloat(); break;
                    case 17: m.uncalibratedCalculatedMz = in.readFloat(); break;
                    case 18: m.observedModificationsIndex = in.readSInt32(); break;
                    case 19: m.retentionMs = in.readSInt32(); break;
                    case 20: m.ionMobility = in.readFloat(); break;
                    case 21: m.level = in.readSInt32(); break;
                    case 22: m.ratio = in.readFloat(); break;
                    case 23: m.minValue = in.readSInt32(); break;
                    case 24: m.maxValue = in.readSInt32(); break;
                    case 25: m.limit = in.readSInt32(); break;
                    case 26: m.groupId = in.readSInt32(); break;
                    case 27: m.subId = in.readSInt32(); break;
                    case 28: m.tier = in.readSInt32(); break;
                    case 29: m.angle = in.readFloat(); break;
                    case 30: m.tracedMz = in.readFloat(); break;
                    case 31: m.pivotX = in.readFloat(); break;
                    case 32: m.referenceMz = in.readFloat(); break;
                    // The length-prefixed chunk is decoded by Record2's private parser, reachable
                    // here through shared access within Protos.
                    case 33: m.records.add(Record2.parseFrom(in.readByteArray())); break;
                    case 34: m.tags.add(in.readString()); break;
                    // Each field-35 entry holds a single float, matching the unpacked way
                    // toByteArray writes them; a packed run of floats under this number is not
                    // handled by this branch.
                    case 35: m.values.add(in.readFloat()); break;
                    default: in.skipField(tag);
                }
            }
            return m;
        }

        /**
         * Builds one Message2 in place; repeated fields are only ever appended to, never replaced,
         * so calling addTags twice with the same string stores it twice.
         */
        public static class MessageBuilder {
            private final Message2 m = new Message2();

            public MessageBuilder setName(String v) { m.name = v; return this; }
            public MessageBuilder setCharge(int v) { m.charge = v; return this; }
            public MessageBuilder setCompensationVoltage(int v) { m.compensationVoltage = v; return this; }
            public MessageBuilder setScanNumber(int v) { m.scanNumber = v; return this; }
            public MessageBuilder setRank(int v) { m.rank = v; return this; }
            public MessageBuilder setIonIndex(int v) { m.ionIndex = v; return this; }
            public MessageBuilder setPeptideIndex(int v) { m.peptideIndex = v; return this; }
            public MessageBuilder setSequenceIndex(int v) { m.sequenceIndex = v; return this; }
            public MessageBuilder setProteinIndex(int v) { m.proteinIndex = v; return this; }
            public MessageBuilder setExpectation(float v) { m.expectation = v; return this; }
            public MessageBuilder setHyperscore(float v) { m.hyperscore = v; return this; }
            public MessageBuilder setProbability(float v) { m.probability = v; return this; }
            public MessageBuilder setIntensity(float v) { m.intensity = v; return this; }
            public MessageBuilder setCalculatedMz(float v) { m.calculatedMz = v; return this; }
            public MessageBuilder setCalibratedObservedMz(float v) { m.calibratedObservedMz = v; return this; }
            public MessageBuilder setObservedMz(float v) { m.observedMz = v; return this; }
            public MessageBuilder setUncalibratedCalculatedMz(float v) { m.uncalibratedCalculatedMz = v; return this; }
            public MessageBuilder setObservedModificationsIndex(int v) { m.observedModificationsIndex = v; return this; }
            public MessageBuilder setRetentionMs(int v) { m.retentionMs = v; return this; }
            public MessageBuilder setIonMobility(float v) { m.ionMobility = v; return this; }
            public MessageBuilder setLevel(int v) { m.level = v; return this; }
            public MessageBuilder setRatio(float v) { m.ratio = v; return this; }
            public MessageBuilder setMinValue(int v) { m.minValue = v; return this; }
            public MessageBuilder setMaxValue(int v) { m.maxValue = v; return this; }
            public MessageBuilder setLimit(int v) { m.limit = v; return this; }
            public MessageBuilder setGroupId(int v) { m.groupId = v; return this; }
            public MessageBuilder setSubId(int v) { m.subId = v; return this; }
            public MessageBuilder setTier(int v) { m.tier = v; return this; }
            public MessageBuilder setAngle(float v) { m.angle = v; return this; }
            public MessageBuilder setTracedMz(float v) { m.tracedMz = v; return this; }
            public MessageBuilder setPivotX(float v) { m.pivotX = v; return this; }
            public MessageBuilder setReferenceMz(float v) { m.referenceMz = v; return this; }
            public MessageBuilder addRecords(Record2 v) { m.records.add(v); return this; }
            public MessageBuilder addTags(String v) { m.tags.add(v); return this; }
            public MessageBuilder addValues(float v) { m.values.add(v); return this; }

            /**
             * Returns the builder's own instance, so later setter or add calls still change the
             * returned message.
             */
            public Message2 build() {
                return m;
            }
        }
    }

    /**
     * One localization entry of a unit: key "residues:mass", value the localized sequence.
     */
    public static class Record2 {
        /**
         * Both fields start empty, so an unset key or value still encodes as a tag followed by a
         * zero length byte.
         */
        private String key = "";
        private String value = "";

        public String getKey() { return key; }
        public String getValue() { return value; }

        public static Record2Builder newBuilder() {
            return new Record2Builder();
        }

        /**
         * Always writes key as field 1 and then value as field 2, with no check on their content.
         */
        private byte[] toByteArray() {
            return encode(out -> {
                out.writeString(1, key);
                out.writeString(2, value);
            });
        }

        /**
         * Fills a fresh Record2 from one embedded field-33 chunk. Tag 0 ends the loop, a repeated
         * number keeps its last string, and other numbers are skipped.
         */
        @SneakyThrows
        private static Record2 parseFrom(byte[] bytes) {
            CodedInputStream in = CodedInputStream.newInstance(bytes);
            Record2 r = new Record2();
            for (int tag = in.readTag(); tag != 0; tag = in.readTag()) {
                switch (WireFormat.getTagFieldNumber(tag)) {
                    case 1: r.key = in.readString(); break;
                    case 2: r.value = in.readString(); break;
                    default: in.skipField(tag);
                }
            }
            return r;
        }

        /**
         * Same in-place pattern as the other builders, wrapping a single Record2.
         */
        public static class Record2Builder {
            private final Record2 r = new Record2();

            public Record2Builder setKey(String v) { r.key = v; return this; }
            public Record2Builder setValue(String v) { r.value = v; return this; }

            /**
             * Returns the wrapped instance itself, shared with the builder rather than copied.
             */
            public Record2 build() {
                return r;
            }
        }
    }
}
