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
    public final int key;
    public final int ionIndex;
    public final int peptideIndex;
    public final int sequenceIndex;
    public final int proteinIndex;
    public final float expectation;
    public final float hyperscore;
    public final float probability;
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
    public final List<Protos.Record2> records;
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
        this.charge = (byte) msg.getKind();
        this.compensationVoltage = (short) msg.getFlags();
        this.scanNumber = msg.getId();
        this.rank = (byte) msg.getVariant();
        this.key = SpectraIndex.packKey(this.scanNumber, this.rank);
        this.ionIndex = msg.getCost();
        this.peptideIndex = msg.getPower();
        this.sequenceIndex = msg.getAccuracy();
        this.proteinIndex = msg.getPriority();
        this.expectation = msg.getChance();
        this.hyperscore = msg.getRangeMin();
        this.probability = msg.getRangeMax();
        this.intensity = msg.getWeight();
        this.calculatedMz = msg.getScaleX();
        this.calibratedObservedMz = msg.getScaleY();
        this.observedMz = msg.getOffsetX();
        this.uncalibratedCalculatedMz = msg.getOffsetY();
        this.observedModificationsIndex = msg.getWidth();
        this.retentionMs = msg.getHeight();
        this.ionMobility = msg.getSpeed();
        this.level = msg.getLevel();
        this.ratio = msg.getRatio();
        this.minValue = msg.getMinValue();
        this.maxValue = msg.getMaxValue();
        this.limit = msg.getLimit();
        this.groupId = msg.getGroupId();
        this.subId = msg.getSubId();
        this.tier = (short) msg.getTier();
        this.angle = msg.getAngle();
        this.tracedMz = msg.getTilt();
        this.pivotX = msg.getPivotX();
        this.referenceMz = msg.getPivotY();
        // The records list comes straight from the parsed message.
        this.records = msg.getRecordsList();
        // Tags and values are copied into arrays here, so they are never null after parsing.
        this.tags = msg.getTagsList().toArray(new String[0]);
        this.values = Floats.toArray(msg.getValuesList());
    }

    /**
     * Writes every scalar field, including the mutable ones, so their current values are
     * serialized.
     */
    public byte[] toBytes() {
        final Protos.Message2.MessageBuilder builder = Protos.Message2.newBuilder()
                .setName(this.name)
                .setId(this.scanNumber)
                .setVariant(this.rank)
                .setKind(this.charge)
                .setFlags(this.compensationVoltage)
                .setCost(this.ionIndex)
                .setPower(this.peptideIndex)
                .setAccuracy(this.sequenceIndex)
                .setPriority(this.proteinIndex)
                .setChance(this.expectation)
                .setRangeMin(this.hyperscore)
                .setRangeMax(this.probability)
                .setWeight(this.intensity)
                .setScaleX(this.calculatedMz)
                .setScaleY(this.calibratedObservedMz)
                .setOffsetX(this.observedMz)
                .setOffsetY(this.uncalibratedCalculatedMz)
                .setWidth(this.observedModificationsIndex)
                .setHeight(this.retentionMs)
                .setSpeed(this.ionMobility)
                .setLevel(this.level)
                .setRatio(this.ratio)
                .setMinValue(this.minValue)
                .setMaxValue(this.maxValue)
                .setLimit(this.limit)
                .setGroupId(this.groupId)
                .setSubId(this.subId)
                .setTier(this.tier)
                .setAngle(this.angle)
                .setTilt(this.tracedMz)
                .setPivotX(this.pivotX)
                .setPivotY(this.referenceMz);
        // records has no null check, unlike tags and values below; a unit built with null records
        // throws here.
        for (Protos.Record2 record : this.records) {
            builder.addRecords(record);
        }
        // Null tags or values are written as empty repeated fields.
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
     * Compares the strings from toString, so the order is by built key first, then by the packed
     * key as text.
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
        return Utils.formatSpectrumId(this.name, this.scanNumber, this.charge) + "_" + this.key;
    }

    @Override
    public int hashCode() {
        return this.toString().hashCode();
    }

    @Override
    public int compareTo(Object obj) {
        return this.compareUnits((UnitData) obj);
    }

}
