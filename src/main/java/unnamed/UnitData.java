/*
 * Holds one record of names, indices, scores, m/z and timing values, plus mutable grouping fields,
 * and converts it to and from a serialized Protos.Message2. The field constructor and the byte[]
 * constructor both pack key from scanNumber and rank, and toBytes writes every field back. Because
 * the narrow fields are widened on write and cast back on read, a unit parsed from toBytes output
 * has the same name, scan number, charge, rank and key, which are the values its identity string
 * is built from.
 */
package unnamed;

import com.google.common.primitives.Floats;

import java.util.List;

/**
 * Equality, hashing and ordering all go through toString, so two units with the same name,
 * scanNumber, charge and key are equal even if other fields differ.
 */
public class UnitData implements Comparable {

    public final String name;
    public final byte charge;
    public final short compensationVoltage;
    public final int scanNumber;
    public final byte rank;
    /**
     * Packed from scanNumber and rank at construction and never set independently.
     */
    public final int key;
    public final int ionIndex;
    public final int peptideIndex;
    public final int sequenceIndex;
    public final int proteinIndex;
    public final float expectation;
    public final float hyperscore;
    public final float probability;
    /**
     * intensity, level, the range, grouping and geometry fields, tags and values are mutable; none
     * of them feed toString, so changing them leaves equality and hash codes unchanged.
     */
    public float intensity;
    public final float calculatedMz;
    public final float calibratedObservedMz;
    public final float observedMz;
    public final float uncalibratedCalculatedMz;
    public final int observedModificationsIndex;
    public final int retentionMs;
    public final float ionMobility;
    public int level;
    public final float ratio;
    public int minValue;
    public int maxValue;
    public int limit;
    public int groupId;
    public int subId;
    public short tier;
    public float angle;
    public float tracedMz;
    public float pivotX;
    public float referenceMz;
    /**
     * toBytes iterates this list without a null check, so it must be non-null for serialization.
     */
    public final List<Protos.Record2> records;
    /**
     * tags and values may be null; toBytes then writes no entries, and parsing those bytes back
     * yields empty arrays rather than null.
     */
    public String[] tags;
    public float[] values;

    public UnitData(String name,
                    int scanNumber,
                    byte rank,
                    byte charge,
                    short compensationVoltage,
                    int ionIndex,
                    int peptideIndex,
                    int sequenceIndex,
                    int proteinIndex,
                    float expectation,
                    float hyperscore,
                    float probability,
                    float intensity,
                    float calculatedMz,
                    float calibratedObservedMz,
                    float observedMz,
                    float uncalibratedCalculatedMz,
                    int observedModificationsIndex,
                    int retentionMs,
                    float ionMobility,
                    int level,
                    float ratio,
                    int minValue,
                    int maxValue,
                    int limit,
                    int groupId,
                    int subId,
                    short tier,
                    float angle,
                    float tracedMz,
                    float pivotX,
                    float referenceMz,
                    List<Protos.Record2> records,
                    String[] tags,
                    float[] values) {
        // The arrays and the record list are stored as passed, so later changes by the caller show
        // through in this object.
        this.name = name;
        this.scanNumber = scanNumber;
        this.rank = rank;
        // The key is derived from scanNumber and rank, and both constructors compute it the same way.
        this.key = SpectraIndex.packKey(scanNumber, rank);
        this.charge = charge;
        this.compensationVoltage = compensationVoltage;
        this.ionIndex = ionIndex;
        this.peptideIndex = peptideIndex;
        this.sequenceIndex = sequenceIndex;
        this.proteinIndex = proteinIndex;
        this.expectation = expectation;
        this.hyperscore = hyperscore;
        this.probability = probability;
        this.intensity = intensity;
        this.calculatedMz = calculatedMz;
        this.calibratedObservedMz = calibratedObservedMz;
        this.observedMz = observedMz;
        this.uncalibratedCalculatedMz = uncalibratedCalculatedMz;
        this.observedModificationsIndex = observedModificationsIndex;
        this.retentionMs = retentionMs;
        this.ionMobility = ionMobility;
        this.level = level;
        this.ratio = ratio;
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.limit = limit;
        this.groupId = groupId;
        this.subId = subId;
        this.tier = tier;
        this.angle = angle;
        this.tracedMz = tracedMz;
        this.pivotX = pivotX;
        this.referenceMz = referenceMz;
        this.records = records;
        this.tags = tags;
        this.values = values;
    }

    /**
     * Narrow fields are cast down from the message values, so charge, rank, compensationVoltage
     * and tier keep only their low bits.
     */
    public UnitData(byte[] data) {
        final Protos.Message2 msg = Protos.Message2.parseFrom(data);
        this.name = msg.getName();
        // For example, a message charge of 258 becomes (byte) 2, since only the low eight bits
        // survive.
        this.charge = (byte) msg.getCharge();
        this.compensationVoltage = (short) msg.getCompensationVoltage();
        this.scanNumber = msg.getScanNumber();
        this.rank = (byte) msg.getRank();
        // Uses the already narrowed rank, so the key equals what the field constructor computes
        // for the same stored values.
        this.key = SpectraIndex.packKey(this.scanNumber, this.rank);
        this.ionIndex = msg.getIonIndex();
        this.peptideIndex = msg.getPeptideIndex();
        this.sequenceIndex = msg.getSequenceIndex();
        this.proteinIndex = msg.getProteinIndex();
        this.expectation = msg.getExpectation();
        this.hyperscore = msg.getHyperscore();
        this.probability = msg.getProbability();
        this.intensity = msg.getIntensity();
        this.calculatedMz = msg.getCalculatedMz();
        this.calibratedObservedMz = msg.getCalibratedObservedMz();
        this.observedMz = msg.getObservedMz();
        this.uncalibratedCalculatedMz = msg.getUncalibratedCalculatedMz();
        this.observedModificationsIndex = msg.getObservedModificationsIndex();
        this.retentionMs = msg.getRetentionMs();
        this.ionMobility = msg.getIonMobility();
        this.level = msg.getLevel();
        this.ratio = msg.getRatio();
        this.minValue = msg.getMinValue();
        this.maxValue = msg.getMaxValue();
        this.limit = msg.getLimit();
        this.groupId = msg.getGroupId();
        this.subId = msg.getSubId();
        this.tier = (short) msg.getTier();
        this.angle = msg.getAngle();
        this.tracedMz = msg.getTracedMz();
        this.pivotX = msg.getPivotX();
        this.referenceMz = msg.getReferenceMz();
        this.records = msg.getRecordsList();
        // The repeated tags and values come back as lists and are copied into a fresh String array
        // and a primitive float array, empty when the message holds none.
        this.tags = msg.getTagsList().toArray(new String[0]);
        this.values = Floats.toArray(msg.getValuesList());
    }

    /**
     * Writes every field, including the widened narrow ones, into a new Protos.Message2 and
     * serializes it; the byte[] constructor reads the same layout back.
     */
    public byte[] toBytes() {
        final Protos.Message2.MessageBuilder builder = Protos.Message2.newBuilder()
                .setName(this.name)
                .setScanNumber(this.scanNumber)
                .setRank(this.rank)
                .setCharge(this.charge)
                .setCompensationVoltage(this.compensationVoltage)
                .setIonIndex(this.ionIndex)
                .setPeptideIndex(this.peptideIndex)
                .setSequenceIndex(this.sequenceIndex)
                .setProteinIndex(this.proteinIndex)
                .setExpectation(this.expectation)
                .setHyperscore(this.hyperscore)
                .setProbability(this.probability)
                .setIntensity(this.intensity)
                .setCalculatedMz(this.calculatedMz)
                .setCalibratedObservedMz(this.calibratedObservedMz)
                .setObservedMz(this.observedMz)
                .setUncalibratedCalculatedMz(this.uncalibratedCalculatedMz)
                .setObservedModificationsIndex(this.observedModificationsIndex)
                .setRetentionMs(this.retentionMs)
                .setIonMobility(this.ionMobility)
                .setLevel(this.level)
                .setRatio(this.ratio)
                .setMinValue(this.minValue)
                .setMaxValue(this.maxValue)
                .setLimit(this.limit)
                .setGroupId(this.groupId)
                .setSubId(this.subId)
                .setTier(this.tier)
                .setAngle(this.angle)
                .setTracedMz(this.tracedMz)
                .setPivotX(this.pivotX)
                .setReferenceMz(this.referenceMz);
        // Records are appended in list order, so their order survives a round trip.
        for (Protos.Record2 record : this.records) {
            builder.addRecords(record);
        }
        // These null checks make a missing tags or values array encode the same as an empty one.
        if (this.tags != null) {
            for (String tag : this.tags) {
                builder.addTags(tag);
            }
        }
        if (this.values != null) {
            for (float value : values) {
                builder.addValues(value);
            }
        }
        return builder.build().toByteArray();
    }

    /**
     * Compares the toString strings as text, not field by field: with the same prefix, key 12
     * sorts before key 3 because '1' precedes '3'.
     */
    public int compareUnits(UnitData other) {
        return this.toString().compareTo(other.toString());
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof UnitData) {
            return this.compareUnits((UnitData) obj) == 0;
        }
        return false;
    }

    @Override
    public String toString() {
        // Built fresh on each call from name, scanNumber, charge and key; equals, hashCode and
        // compareTo all rebuild it, so each of those calls allocates strings.
        return Utils.formatSpectrumId(this.name, this.scanNumber, this.charge) + "_" + this.key;
    }

    @Override
    public int hashCode() {
        // Hashing the same string that equals compares keeps hash codes consistent with equals.
        return this.toString().hashCode();
    }

    @Override
    public int compareTo(Object obj) {
        // The unchecked cast throws ClassCastException for any other type.
        return this.compareUnits((UnitData) obj);
    }

}
