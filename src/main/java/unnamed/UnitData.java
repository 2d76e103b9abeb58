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
    public final float chance;
    public final float rangeMin;
    public final float rangeMax;
    public float weight;
    public final float scaleX;
    public final float scaleY;
    public final float offsetX;
    public final float offsetY;
    public final int width;
    public final int height;
    public final float speed;
    public int level;
    public final float ratio;
    public int minValue;
    public int maxValue;
    public int limit;
    public int groupId;
    public int subId;
    public short tier;
    public float angle;
    public float tilt;
    public float pivotX;
    public float pivotY;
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
                    float chance,
                    float rangeMin,
                    float rangeMax,
                    float weight,
                    float scaleX,
                    float scaleY,
                    float offsetX,
                    float offsetY,
                    int width,
                    int height,
                    float speed,
                    int level,
                    float ratio,
                    int minValue,
                    int maxValue,
                    int limit,
                    int groupId,
                    int subId,
                    short tier,
                    float angle,
                    float tilt,
                    float pivotX,
                    float pivotY,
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
        this.chance = chance;
        this.rangeMin = rangeMin;
        this.rangeMax = rangeMax;
        this.weight = weight;
        this.scaleX = scaleX;
        this.scaleY = scaleY;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.width = width;
        this.height = height;
        this.speed = speed;
        this.level = level;
        this.ratio = ratio;
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.limit = limit;
        this.groupId = groupId;
        this.subId = subId;
        this.tier = tier;
        this.angle = angle;
        this.tilt = tilt;
        this.pivotX = pivotX;
        this.pivotY = pivotY;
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
        this.chance = msg.getChance();
        this.rangeMin = msg.getRangeMin();
        this.rangeMax = msg.getRangeMax();
        this.weight = msg.getWeight();
        this.scaleX = msg.getScaleX();
        this.scaleY = msg.getScaleY();
        this.offsetX = msg.getOffsetX();
        this.offsetY = msg.getOffsetY();
        this.width = msg.getWidth();
        this.height = msg.getHeight();
        this.speed = msg.getSpeed();
        this.level = msg.getLevel();
        this.ratio = msg.getRatio();
        this.minValue = msg.getMinValue();
        this.maxValue = msg.getMaxValue();
        this.limit = msg.getLimit();
        this.groupId = msg.getGroupId();
        this.subId = msg.getSubId();
        this.tier = (short) msg.getTier();
        this.angle = msg.getAngle();
        this.tilt = msg.getTilt();
        this.pivotX = msg.getPivotX();
        this.pivotY = msg.getPivotY();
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
                .setChance(this.chance)
                .setRangeMin(this.rangeMin)
                .setRangeMax(this.rangeMax)
                .setWeight(this.weight)
                .setScaleX(this.scaleX)
                .setScaleY(this.scaleY)
                .setOffsetX(this.offsetX)
                .setOffsetY(this.offsetY)
                .setWidth(this.width)
                .setHeight(this.height)
                .setSpeed(this.speed)
                .setLevel(this.level)
                .setRatio(this.ratio)
                .setMinValue(this.minValue)
                .setMaxValue(this.maxValue)
                .setLimit(this.limit)
                .setGroupId(this.groupId)
                .setSubId(this.subId)
                .setTier(this.tier)
                .setAngle(this.angle)
                .setTilt(this.tilt)
                .setPivotX(this.pivotX)
                .setPivotY(this.pivotY);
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
