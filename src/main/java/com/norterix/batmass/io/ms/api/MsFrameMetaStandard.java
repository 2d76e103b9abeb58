/*
 * Holds a metadata record as a protocol buffer message: a time in seconds, an MS level, a polarity
 * enum, a list of FragmentationInfo messages, a list of cv doubles and a filter string. A message
 * never changes once built, and every instance is made through the nested Builder, by setters, by
 * merging another message, or by PARSER, which runs Builder.mergeFrom(CodedInputStream) and then
 * buildPartial. Serialization calls getSerializedSize before writeTo so that the packed cv length
 * is cached before it is written. A field holding its default value is left out of the output and
 * ignored by merges.
 */
package com.norterix.batmass.io.ms.api;

import com.google.protobuf.AbstractMessageLite;
import com.google.protobuf.AbstractParser;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.Internal;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.Parser;
import com.google.protobuf.RepeatedFieldBuilderV3;
import com.google.protobuf.UninitializedMessageException;
import com.google.protobuf.UnknownFieldSet;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Protobuf type {@code com.norterix.batmass.io.ms.api.MsFrameMetaStandard}
 */
public final class MsFrameMetaStandard extends GeneratedMessageV3 implements
        MsFrameMetaStandardOrBuilder {
  private static final long serialVersionUID = 0L;
  // Use MsFrameMetaStandard.newBuilder() to construct.
  private MsFrameMetaStandard(GeneratedMessageV3.Builder<?> builder) {
    // Field values are filled in afterwards by Builder.buildPartial. Until
    // buildPartialRepeatedFields assigns it, fragmentationInfo_ is null here, because that field
    // has no initializer.
    super(builder);
  }
  /**
   * Used for DEFAULT_INSTANCE and newInstance. Unlike the builder constructor above, it sets
   * fragmentationInfo_, so a message made here never holds a null list.
   */
  private MsFrameMetaStandard() {
    polarity_ = 0;
    fragmentationInfo_ = Collections.emptyList();
    cv_ = emptyDoubleList();
    filterString_ = "";
  }

  /**
   * Lets the reflective base class create a blank message. Its state matches DEFAULT_INSTANCE, but
   * it is a separate object.
   */
  @Override
  @SuppressWarnings({"unused"})
  protected Object newInstance(
      UnusedPrivateParameter unused) {
    return new MsFrameMetaStandard();
  }

  public static final Descriptors.Descriptor
      getDescriptor() {
    return BatmassIoMsApi.internal_static_com_norterix_batmass_io_ms_api_MsFrameMetaStandard_descriptor;
  }

  /**
   * Binds the descriptor's fields to this class and its Builder for reflective get and set.
   * ensureFieldAccessorsInitialized completes that binding before the table is returned.
   */
  @Override
  protected FieldAccessorTable
      internalGetFieldAccessorTable() {
    return BatmassIoMsApi.internal_static_com_norterix_batmass_io_ms_api_MsFrameMetaStandard_fieldAccessorTable
        .ensureFieldAccessorsInitialized(
            MsFrameMetaStandard.class, MsFrameMetaStandard.Builder.class);
  }

  public static final int TIME_IN_SECONDS_FIELD_NUMBER = 1;
  /**
   * Zero is the default. writeTo skips the field when its raw bits are all zero.
   */
  private double timeInSeconds_ = 0D;
  /**
   * <code>double time_in_seconds = 1;</code>
   * @return The timeInSeconds.
   */
  @Override
  public double getTimeInSeconds() {
    return timeInSeconds_;
  }

  public static final int MS_LEVEL_FIELD_NUMBER = 2;
  private int msLevel_ = 0;
  /**
   * <code>int32 ms_level = 2;</code>
   * @return The msLevel.
   */
  @Override
  public int getMsLevel() {
    return msLevel_;
  }

  public static final int POLARITY_FIELD_NUMBER = 3;
  private int polarity_ = 0;
  /**
   * <code>.com.norterix.batmass.io.ms.api.Polarity.Type polarity = 3;</code>
   * @return The enum numeric value on the wire for polarity.
   */
  @Override public int getPolarityValue() {
    return polarity_;
  }
  /**
   * <code>.com.norterix.batmass.io.ms.api.Polarity.Type polarity = 3;</code>
   * @return The polarity.
   */
  @Override public Polarity.Type getPolarity() {
    // forNumber returns null for a wire value that Polarity.Type does not define. That case maps
    // to UNRECOGNIZED, while getPolarityValue still returns the raw number.
    Polarity.Type result = Polarity.Type.forNumber(polarity_);
    return result == null ? Polarity.Type.UNRECOGNIZED : result;
  }

  public static final int FRAGMENTATION_INFO_FIELD_NUMBER = 4;
  /**
   * Set by the no-argument constructor or by Builder.buildPartialRepeatedFields. The getters below
   * return this list object itself, with no copy.
   */
  private List<FragmentationInfo> fragmentationInfo_;
  /**
   * <code>repeated .com.norterix.batmass.io.ms.api.FragmentationInfo fragmentation_info = 4;</code>
   */
  @Override
  public List<FragmentationInfo> getFragmentationInfoList() {
    return fragmentationInfo_;
  }
  /**
   * <code>repeated .com.norterix.batmass.io.ms.api.FragmentationInfo fragmentation_info = 4;</code>
   */
  @Override
  public List<? extends FragmentationInfoOrBuilder>
      getFragmentationInfoOrBuilderList() {
    return fragmentationInfo_;
  }
  /**
   * <code>repeated .com.norterix.batmass.io.ms.api.FragmentationInfo fragmentation_info = 4;</code>
   */
  @Override
  public int getFragmentationInfoCount() {
    // Counts the stored list directly, so it agrees with getFragmentationInfoList().size().
    return fragmentationInfo_.size();
  }
  /**
   * <code>repeated .com.norterix.batmass.io.ms.api.FragmentationInfo fragmentation_info = 4;</code>
   */
  @Override
  public FragmentationInfo getFragmentationInfo(int index) {
    return fragmentationInfo_.get(index);
  }
  /**
   * <code>repeated .com.norterix.batmass.io.ms.api.FragmentationInfo fragmentation_info = 4;</code>
   */
  @Override
  public FragmentationInfoOrBuilder getFragmentationInfoOrBuilder(
      int index) {
    return fragmentationInfo_.get(index);
  }

  public static final int CV_FIELD_NUMBER = 5;
  /**
   * Holds either the shared empty list or a list the builder has made immutable (in buildPartial0
   * or in its mergeFrom). A builder that later changes its own cv therefore copies it first.
   */
  private Internal.DoubleList cv_ = emptyDoubleList();
  /**
   * <code>repeated double cv = 5 [packed = true];</code>
   * @return A list containing the cv.
   */
  @Override
  public List<Double>
      getCvList() {
    return cv_;
  }
  /**
   * <code>repeated double cv = 5 [packed = true];</code>
   * @return The count of cv.
   */
  @Override
  public int getCvCount() {
    return cv_.size();
  }
  /**
   * <code>repeated double cv = 5 [packed = true];</code>
   * @param index The index of the element to return.
   * @return The cv at the given index.
   */
  @Override
  public double getCv(int index) {
    return cv_.getDouble(index);
  }
  /**
   * Byte length of the packed cv payload, 8 per element. It is -1 until getSerializedSize runs,
   * and writeTo depends on that run having set it.
   */
  private int cvMemoizedSerializedSize = -1;

  public static final int FILTERSTRING_FIELD_NUMBER = 6;
  /**
   * Holds either a String or a ByteString of UTF-8. Each getter converts on first use and stores
   * its own form back, so calls that alternate between getFilterString and getFilterStringBytes
   * convert every time. volatile makes a stored conversion visible to other threads.
   */
  @SuppressWarnings("serial")
  private volatile Object filterString_ = "";
  /**
   * <code>string filterString = 6;</code>
   * @return The filterString.
   */
  @Override
  public String getFilterString() {
    // A value parsed from the wire is already a String, so this returns at once. A ByteString
    // given through setFilterStringBytes is decoded once here and then replaced by the String.
    Object ref = filterString_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      ByteString bs = (ByteString) ref;
      String s = bs.toStringUtf8();
      filterString_ = s;
      return s;
    }
  }
  /**
   * <code>string filterString = 6;</code>
   * @return The bytes for filterString.
   */
  @Override
  public ByteString
      getFilterStringBytes() {
    Object ref = filterString_;
    if (ref instanceof String) {
      ByteString b = 
          ByteString.copyFromUtf8((String) ref);
      filterString_ = b;
      return b;
    } else {
      return (ByteString) ref;
    }
  }

  /**
   * -1 means not yet checked, 0 false, 1 true. No field here is required, so the first call stores
   * 1 and every call returns true.
   */
  private byte memoizedIsInitialized = -1;
  @Override
  public final boolean isInitialized() {
    byte isInitialized = memoizedIsInitialized;
    if (isInitialized == 1) return true;
    if (isInitialized == 0) return false;

    memoizedIsInitialized = 1;
    return true;
  }

  /**
   * Writes the fields in field-number order, then the unknown fields. The getSerializedSize call
   * must come first because it fills cvMemoizedSerializedSize, the length prefix of the packed cv
   * block; on a fresh message that value would otherwise still be -1.
   */
  @Override
  public void writeTo(CodedOutputStream output)
                      throws IOException {
    getSerializedSize();
    // Comparing raw bits omits +0.0 but writes -0.0, whose sign bit is set.
    if (Double.doubleToRawLongBits(timeInSeconds_) != 0) {
      output.writeDouble(1, timeInSeconds_);
    }
    if (msLevel_ != 0) {
      output.writeInt32(2, msLevel_);
    }
    // Polarity is skipped only when it equals the number of the UNKNOWN constant, so an
    // unrecognized raw value is still written.
    if (polarity_ != Polarity.Type.UNKNOWN.getNumber()) {
      output.writeEnum(3, polarity_);
    }
    for (int i = 0; i < fragmentationInfo_.size(); i++) {
      output.writeMessage(4, fragmentationInfo_.get(i));
    }
    if (getCvList().size() > 0) {
      // 42 is field 5 with wire type 2 (5 << 3 | 2), which sends all cv values as one
      // length-delimited block. For example, three values produce tag 42, length 24, then 24 bytes
      // of little-endian doubles.
      output.writeUInt32NoTag(42);
      output.writeUInt32NoTag(cvMemoizedSerializedSize);
    }
    // Each element is written without a tag. For an empty list the loop runs zero times, which
    // matches the skipped header above.
    for (int i = 0; i < cv_.size(); i++) {
      output.writeDoubleNoTag(cv_.getDouble(i));
    }
    if (!GeneratedMessageV3.isStringEmpty(filterString_)) {
      GeneratedMessageV3.writeString(output, 6, filterString_);
    }
    getUnknownFields().writeTo(output);
  }

  /**
   * The result is cached in memoizedSize, which stays valid because a built message does not
   * change. Each field counts its tag and payload under exactly the condition writeTo uses to
   * write it, so the two methods must keep the same tests.
   */
  @Override
  public int getSerializedSize() {
    int size = memoizedSize;
    if (size != -1) return size;

    size = 0;
    if (Double.doubleToRawLongBits(timeInSeconds_) != 0) {
      size += CodedOutputStream
        .computeDoubleSize(1, timeInSeconds_);
    }
    if (msLevel_ != 0) {
      size += CodedOutputStream
        .computeInt32Size(2, msLevel_);
    }
    if (polarity_ != Polarity.Type.UNKNOWN.getNumber()) {
      size += CodedOutputStream
        .computeEnumSize(3, polarity_);
    }
    for (int i = 0; i < fragmentationInfo_.size(); i++) {
      size += CodedOutputStream
        .computeMessageSize(4, fragmentationInfo_.get(i));
    }
    {
      // Example: three cv values give dataSize 24, plus 1 byte for tag 42 and 1 byte for the
      // varint 24, so 26 bytes in all. An empty list adds nothing but still sets
      // cvMemoizedSerializedSize to 0.
      int dataSize = 0;
      dataSize = 8 * getCvList().size();
      size += dataSize;
      if (!getCvList().isEmpty()) {
        size += 1;
        size += CodedOutputStream
            .computeInt32SizeNoTag(dataSize);
      }
      cvMemoizedSerializedSize = dataSize;
    }
    if (!GeneratedMessageV3.isStringEmpty(filterString_)) {
      size += GeneratedMessageV3.computeStringSize(6, filterString_);
    }
    size += getUnknownFields().getSerializedSize();
    memoizedSize = size;
    return size;
  }

  /**
   * Compares field by field, then the unknown fields. Any object of another type falls back to the
   * base equals. Doubles are compared through doubleToLongBits, so NaN equals NaN but 0.0 differs
   * from -0.0. Polarity is compared by raw number, so two different unrecognized values are
   * unequal.
   */
  @Override
  public boolean equals(final Object obj) {
    if (obj == this) {
     return true;
    }
    if (!(obj instanceof MsFrameMetaStandard)) {
      return super.equals(obj);
    }
    MsFrameMetaStandard other = (MsFrameMetaStandard) obj;

    if (Double.doubleToLongBits(getTimeInSeconds())
        != Double.doubleToLongBits(
            other.getTimeInSeconds())) return false;
    if (getMsLevel()
        != other.getMsLevel()) return false;
    if (polarity_ != other.polarity_) return false;
    if (!getFragmentationInfoList()
        .equals(other.getFragmentationInfoList())) return false;
    if (!getCvList()
        .equals(other.getCvList())) return false;
    if (!getFilterString()
        .equals(other.getFilterString())) return false;
    if (!getUnknownFields().equals(other.getUnknownFields())) return false;
    return true;
  }

  /**
   * Mixes in the descriptor and then each field, keyed by its field number, using fixed prime
   * multipliers; empty repeated fields are left out. A memoized value of 0 means not yet computed,
   * so a hash that really is 0 is worked out again on every call.
   */
  @Override
  public int hashCode() {
    if (memoizedHashCode != 0) {
      return memoizedHashCode;
    }
    int hash = 41;
    hash = (19 * hash) + getDescriptor().hashCode();
    hash = (37 * hash) + TIME_IN_SECONDS_FIELD_NUMBER;
    hash = (53 * hash) + Internal.hashLong(
        Double.doubleToLongBits(getTimeInSeconds()));
    hash = (37 * hash) + MS_LEVEL_FIELD_NUMBER;
    hash = (53 * hash) + getMsLevel();
    hash = (37 * hash) + POLARITY_FIELD_NUMBER;
    hash = (53 * hash) + polarity_;
    if (getFragmentationInfoCount() > 0) {
      hash = (37 * hash) + FRAGMENTATION_INFO_FIELD_NUMBER;
      hash = (53 * hash) + getFragmentationInfoList().hashCode();
    }
    if (getCvCount() > 0) {
      hash = (37 * hash) + CV_FIELD_NUMBER;
      hash = (53 * hash) + getCvList().hashCode();
    }
    hash = (37 * hash) + FILTERSTRING_FIELD_NUMBER;
    hash = (53 * hash) + getFilterString().hashCode();
    hash = (29 * hash) + getUnknownFields().hashCode();
    memoizedHashCode = hash;
    return hash;
  }

  /**
   * Every parseFrom overload goes through PARSER. The byte-based ones throw
   * InvalidProtocolBufferException on malformed input. The stream-based ones further down use
   * parseWithIOException, so a read failure surfaces as a plain IOException.
   */
  public static MsFrameMetaStandard parseFrom(
      ByteBuffer data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static MsFrameMetaStandard parseFrom(
      ByteBuffer data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static MsFrameMetaStandard parseFrom(
      ByteString data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static MsFrameMetaStandard parseFrom(
      ByteString data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static MsFrameMetaStandard parseFrom(byte[] data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static MsFrameMetaStandard parseFrom(
      byte[] data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static MsFrameMetaStandard parseFrom(InputStream input)
      throws IOException {
    return GeneratedMessageV3.parseWithIOException(PARSER, input);
  }
  public static MsFrameMetaStandard parseFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
  }
  /**
   * Reads a varint length prefix first and then parses only that many bytes, so several messages
   * can be read one after another from one stream.
   */
  public static MsFrameMetaStandard parseDelimitedFrom(InputStream input)
      throws IOException {
    return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input);
  }
  public static MsFrameMetaStandard parseDelimitedFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input, extensionRegistry);
  }
  public static MsFrameMetaStandard parseFrom(
      CodedInputStream input)
      throws IOException {
    return GeneratedMessageV3.parseWithIOException(PARSER, input);
  }
  public static MsFrameMetaStandard parseFrom(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
  }

  /**
   * Same as the static newBuilder, reached through the Message interface.
   */
  @Override
  public Builder newBuilderForType() { return newBuilder(); }
  /**
   * toBuilder on DEFAULT_INSTANCE returns a new empty Builder, so this never merges anything.
   */
  public static Builder newBuilder() {
    return DEFAULT_INSTANCE.toBuilder();
  }
  /**
   * Starts empty and copies in each non-default field of prototype through
   * mergeFrom(MsFrameMetaStandard).
   */
  public static Builder newBuilder(MsFrameMetaStandard prototype) {
    return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
  }
  /**
   * The merge is skipped for the default instance because it would add nothing; mergeFrom also
   * returns early for it by identity.
   */
  @Override
  public Builder toBuilder() {
    return this == DEFAULT_INSTANCE
        ? new Builder() : new Builder().mergeFrom(this);
  }

  /**
   * Used when this message is built as a nested field of another builder. The parent is handed to
   * the base Builder, which reports changes to it.
   */
  @Override
  protected Builder newBuilderForType(
      BuilderParent parent) {
    Builder builder = new Builder(parent);
    return builder;
  }
  /**
   * Protobuf type {@code com.norterix.batmass.io.ms.api.MsFrameMetaStandard}
   */
  public static final class Builder extends
      GeneratedMessageV3.Builder<Builder> implements
      // @@protoc_insertion_point(builder_implements:com.norterix.batmass.io.ms.api.MsFrameMetaStandard)
      MsFrameMetaStandardOrBuilder {
    /**
     * Builder state mirrors the message fields, plus bitField0_, whose bits mark which fields
     * buildPartial0 copies: 0x01 timeInSeconds, 0x02 msLevel, 0x04 polarity, 0x10 cv, 0x20
     * filterString. Bit 0x08 instead means that fragmentationInfo_ is a private ArrayList this
     * builder may change in place.
     */
    public static final Descriptors.Descriptor
        getDescriptor() {
      return BatmassIoMsApi.internal_static_com_norterix_batmass_io_ms_api_MsFrameMetaStandard_descriptor;
    }

    @Override
    protected FieldAccessorTable
        internalGetFieldAccessorTable() {
      return BatmassIoMsApi.internal_static_com_norterix_batmass_io_ms_api_MsFrameMetaStandard_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              MsFrameMetaStandard.class, MsFrameMetaStandard.Builder.class);
    }

    // Construct using com.norterix.batmass.io.ms.api.MsFrameMetaStandard.newBuilder()
    private Builder() {

    }

    private Builder(
        BuilderParent parent) {
      super(parent);

    }
    /**
     * Resets every field to its default and every bit to zero. If a RepeatedFieldBuilderV3 is
     * already in use, it is cleared and kept, so the list field stays null in that mode.
     */
    @Override
    public Builder clear() {
      super.clear();
      bitField0_ = 0;
      timeInSeconds_ = 0D;
      msLevel_ = 0;
      polarity_ = 0;
      if (fragmentationInfoBuilder_ == null) {
        fragmentationInfo_ = Collections.emptyList();
      } else {
        fragmentationInfo_ = null;
        fragmentationInfoBuilder_.clear();
      }
      bitField0_ = (bitField0_ & ~0x00000008);
      cv_ = emptyDoubleList();
      filterString_ = "";
      return this;
    }

    @Override
    public Descriptors.Descriptor
        getDescriptorForType() {
      return BatmassIoMsApi.internal_static_com_norterix_batmass_io_ms_api_MsFrameMetaStandard_descriptor;
    }

    @Override
    public MsFrameMetaStandard getDefaultInstanceForType() {
      return MsFrameMetaStandard.getDefaultInstance();
    }

    /**
     * No field is required, so the isInitialized check always passes and this returns the same as
     * buildPartial.
     */
    @Override
    public MsFrameMetaStandard build() {
      MsFrameMetaStandard result = buildPartial();
      if (!result.isInitialized()) {
        throw newUninitializedMessageException(result);
      }
      return result;
    }

    /**
     * The repeated field is always transferred, because the new message's fragmentationInfo_
     * starts out null. Scalar, cv and string fields are copied only when their bit is set;
     * otherwise the message keeps its own field initializers. The builder stays usable afterwards.
     */
    @Override
    public MsFrameMetaStandard buildPartial() {
      MsFrameMetaStandard result = new MsFrameMetaStandard(this);
      buildPartialRepeatedFields(result);
      if (bitField0_ != 0) { buildPartial0(result); }
      onBuilt();
      return result;
    }

    /**
     * In list mode the list is wrapped as unmodifiable and the ownership bit is cleared. Message
     * and builder then share it, and the builder's next change copies it first through
     * ensureFragmentationInfoIsMutable. In field-builder mode, RepeatedFieldBuilderV3.build
     * produces the list.
     */
    private void buildPartialRepeatedFields(MsFrameMetaStandard result) {
      if (fragmentationInfoBuilder_ == null) {
        if (((bitField0_ & 0x00000008) != 0)) {
          fragmentationInfo_ = Collections.unmodifiableList(fragmentationInfo_);
          bitField0_ = (bitField0_ & ~0x00000008);
        }
        result.fragmentationInfo_ = fragmentationInfo_;
      } else {
        result.fragmentationInfo_ = fragmentationInfoBuilder_.build();
      }
    }

    private void buildPartial0(MsFrameMetaStandard result) {
      int from_bitField0_ = bitField0_;
      if (((from_bitField0_ & 0x00000001) != 0)) {
        result.timeInSeconds_ = timeInSeconds_;
      }
      if (((from_bitField0_ & 0x00000002) != 0)) {
        result.msLevel_ = msLevel_;
      }
      if (((from_bitField0_ & 0x00000004) != 0)) {
        result.polarity_ = polarity_;
      }
      if (((from_bitField0_ & 0x00000010) != 0)) {
        // makeImmutable lets the message share the builder's list. Any later builder change finds
        // it unmodifiable and copies it before writing.
        cv_.makeImmutable();
        result.cv_ = cv_;
      }
      if (((from_bitField0_ & 0x00000020) != 0)) {
        result.filterString_ = filterString_;
      }
    }

    /**
     * These overrides only narrow the return type to Builder so that reflective edits can be
     * chained. The behaviour is that of the base class.
     */
    @Override
    public Builder clone() {
      return super.clone();
    }
    @Override
    public Builder setField(
        Descriptors.FieldDescriptor field,
        Object value) {
      return super.setField(field, value);
    }
    @Override
    public Builder clearField(
        Descriptors.FieldDescriptor field) {
      return super.clearField(field);
    }
    @Override
    public Builder clearOneof(
        Descriptors.OneofDescriptor oneof) {
      return super.clearOneof(oneof);
    }
    @Override
    public Builder setRepeatedField(
        Descriptors.FieldDescriptor field,
        int index, Object value) {
      return super.setRepeatedField(field, index, value);
    }
    @Override
    public Builder addRepeatedField(
        Descriptors.FieldDescriptor field,
        Object value) {
      return super.addRepeatedField(field, value);
    }
    /**
     * A message of this type takes the typed path below. Any other message goes through the
     * reflective merge of the base class.
     */
    @Override
    public Builder mergeFrom(Message other) {
      if (other instanceof MsFrameMetaStandard) {
        return mergeFrom((MsFrameMetaStandard)other);
      } else {
        super.mergeFrom(other);
        return this;
      }
    }

    /**
     * Scalars and the string overwrite only when other holds a non-default value, so merging never
     * clears a field; repeated fields are appended. Example: a builder with cv [1.0] and msLevel 2
     * merged with other having cv [2.0, 3.0] and msLevel 0 ends with cv [1.0, 2.0, 3.0] and
     * msLevel 2. Unknown fields are merged too.
     */
    public Builder mergeFrom(MsFrameMetaStandard other) {
      if (other == MsFrameMetaStandard.getDefaultInstance()) return this;
      if (other.getTimeInSeconds() != 0D) {
        setTimeInSeconds(other.getTimeInSeconds());
      }
      if (other.getMsLevel() != 0) {
        setMsLevel(other.getMsLevel());
      }
      if (other.polarity_ != 0) {
        setPolarityValue(other.getPolarityValue());
      }
      if (fragmentationInfoBuilder_ == null) {
        if (!other.fragmentationInfo_.isEmpty()) {
          // When this builder's list is empty, other's list is adopted without a copy and the
          // ownership bit is cleared, so a later add copies it before changing it.
          if (fragmentationInfo_.isEmpty()) {
            fragmentationInfo_ = other.fragmentationInfo_;
            bitField0_ = (bitField0_ & ~0x00000008);
          } else {
            ensureFragmentationInfoIsMutable();
            fragmentationInfo_.addAll(other.fragmentationInfo_);
          }
          onChanged();
        }
      } else {
        if (!other.fragmentationInfo_.isEmpty()) {
          // An empty field builder is discarded so that other's list can be adopted as in list
          // mode. It is rebuilt at once only when alwaysUseFieldBuilders is set; otherwise it is
          // rebuilt on the next getFragmentationInfoFieldBuilder call.
          if (fragmentationInfoBuilder_.isEmpty()) {
            fragmentationInfoBuilder_.dispose();
            fragmentationInfoBuilder_ = null;
            fragmentationInfo_ = other.fragmentationInfo_;
            bitField0_ = (bitField0_ & ~0x00000008);
            fragmentationInfoBuilder_ = 
              GeneratedMessageV3.alwaysUseFieldBuilders ?
                 getFragmentationInfoFieldBuilder() : null;
          } else {
            fragmentationInfoBuilder_.addAllMessages(other.fragmentationInfo_);
          }
        }
      }
      if (!other.cv_.isEmpty()) {
        // Same sharing for cv: other's list is adopted and frozen, so ensureCvIsMutable copies it
        // before any change. The bit is set so that buildPartial0 transfers it.
        if (cv_.isEmpty()) {
          cv_ = other.cv_;
          cv_.makeImmutable();
          bitField0_ |= 0x00000010;
        } else {
          ensureCvIsMutable();
          cv_.addAll(other.cv_);
        }
        onChanged();
      }
      if (!other.getFilterString().isEmpty()) {
        filterString_ = other.filterString_;
        bitField0_ |= 0x00000020;
        onChanged();
      }
      this.mergeUnknownFields(other.getUnknownFields());
      onChanged();
      return this;
    }

    @Override
    public final boolean isInitialized() {
      return true;
    }

    /**
     * Reads tags until tag 0 (end of input) or an end-group tag. Each known field is applied to
     * the builder and any other field is kept in the unknown-field set. A repeated field appends;
     * a scalar seen twice is overwritten, so the last value wins.
     */
    @Override
    public Builder mergeFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      // A null registry is rejected before any byte is read.
      if (extensionRegistry == null) {
        throw new NullPointerException();
      }
      try {
        boolean done = false;
        while (!done) {
          int tag = input.readTag();
          switch (tag) {
            case 0:
              done = true;
              break;
            // Each case value is field number << 3 | wire type. 9 is field 1 as fixed64, 16 is
            // field 2 as varint, 24 is field 3 as varint, 34 is field 4 length-delimited, 41 and
            // 42 are field 5 as a single fixed64 or a packed block, and 50 is field 6
            // length-delimited.
            case 9: {
              timeInSeconds_ = input.readDouble();
              bitField0_ |= 0x00000001;
              break;
            } // case 9
            case 16: {
              msLevel_ = input.readInt32();
              bitField0_ |= 0x00000002;
              break;
            } // case 16
            case 24: {
              // readEnum keeps any number, even one not in Polarity.Type. getPolarity then reports
              // UNRECOGNIZED for it.
              polarity_ = input.readEnum();
              bitField0_ |= 0x00000004;
              break;
            } // case 24
            case 34: {
              FragmentationInfo m =
                  input.readMessage(
                      FragmentationInfo.parser(),
                      extensionRegistry);
              if (fragmentationInfoBuilder_ == null) {
                ensureFragmentationInfoIsMutable();
                fragmentationInfo_.add(m);
              } else {
                fragmentationInfoBuilder_.addMessage(m);
              }
              break;
            } // case 34
            // cv accepts both the unpacked form, one tagged double per element, and the packed
            // form below. Both encodings produce the same list, and they can be mixed in one
            // input.
            case 41: {
              double v = input.readDouble();
              ensureCvIsMutable();
              cv_.addDouble(v);
              break;
            } // case 41
            case 42: {
              int length = input.readRawVarint32();
              // pushLimit confines the loop to this block, and popLimit afterwards restores the
              // outer limit.
              int limit = input.pushLimit(length);
              // Pre-sizing is capped at 4096 bytes, which is 512 doubles. For example, length 80
              // pre-sizes 10 elements, while length 80000 pre-sizes 512 and the list grows from
              // there as values are read.
              int alloc = length > 4096 ? 4096 : length;
              ensureCvIsMutable(alloc / 8);
              while (input.getBytesUntilLimit() > 0) {
                cv_.addDouble(input.readDouble());
              }
              input.popLimit(limit);
              break;
            } // case 42
            case 50: {
              // readStringRequireUtf8 fails on bytes that are not valid UTF-8, so filterString_
              // holds a String after parsing.
              filterString_ = input.readStringRequireUtf8();
              bitField0_ |= 0x00000020;
              break;
            } // case 50
            default: {
              // parseUnknownField stores the field among the unknown fields. It returns false only
              // for an end-group tag, which ends this message.
              if (!super.parseUnknownField(input, extensionRegistry, tag)) {
                done = true; // was an endgroup tag
              }
              break;
            } // default:
          } // switch (tag)
        } // while (!done)
      } catch (InvalidProtocolBufferException e) {
        // unwrapIOException rethrows the underlying IOException with its own type when the parse
        // error wrapped one.
        throw e.unwrapIOException();
      } finally {
        // onChanged runs even when parsing fails, so a parent builder learns of the fields already
        // applied.
        onChanged();
      } // finally
      return this;
    }
    private int bitField0_;

    private double timeInSeconds_ ;
    /**
     * <code>double time_in_seconds = 1;</code>
     * @return The timeInSeconds.
     */
    @Override
    public double getTimeInSeconds() {
      return timeInSeconds_;
    }
    /**
     * <code>double time_in_seconds = 1;</code>
     * @param value The timeInSeconds to set.
     * @return This builder for chaining.
     */
    public Builder setTimeInSeconds(double value) {

      // Setting a field, even to 0, sets its bit so that buildPartial0 copies the value. Whether
      // the value reaches the wire is still decided by writeTo's default checks.
      timeInSeconds_ = value;
      bitField0_ |= 0x00000001;
      onChanged();
      return this;
    }
    /**
     * <code>double time_in_seconds = 1;</code>
     * @return This builder for chaining.
     */
    public Builder clearTimeInSeconds() {
      // Clearing the bit as well as the value lets buildPartial leave the message's default in
      // place.
      bitField0_ = (bitField0_ & ~0x00000001);
      timeInSeconds_ = 0D;
      onChanged();
      return this;
    }

    private int msLevel_ ;
    /**
     * <code>int32 ms_level = 2;</code>
     * @return The msLevel.
     */
    @Override
    public int getMsLevel() {
      return msLevel_;
    }
    /**
     * <code>int32 ms_level = 2;</code>
     * @param value The msLevel to set.
     * @return This builder for chaining.
     */
    public Builder setMsLevel(int value) {

      msLevel_ = value;
      bitField0_ |= 0x00000002;
      onChanged();
      return this;
    }
    /**
     * <code>int32 ms_level = 2;</code>
     * @return This builder for chaining.
     */
    public Builder clearMsLevel() {
      bitField0_ = (bitField0_ & ~0x00000002);
      msLevel_ = 0;
      onChanged();
      return this;
    }

    private int polarity_ = 0;
    /**
     * <code>.com.norterix.batmass.io.ms.api.Polarity.Type polarity = 3;</code>
     * @return The enum numeric value on the wire for polarity.
     */
    @Override public int getPolarityValue() {
      return polarity_;
    }
    /**
     * <code>.com.norterix.batmass.io.ms.api.Polarity.Type polarity = 3;</code>
     * @param value The enum numeric value on the wire for polarity to set.
     * @return This builder for chaining.
     */
    public Builder setPolarityValue(int value) {
      // Accepts any int without checking it against Polarity.Type. getPolarityValue and writeTo
      // carry it as given.
      polarity_ = value;
      bitField0_ |= 0x00000004;
      onChanged();
      return this;
    }
    /**
     * <code>.com.norterix.batmass.io.ms.api.Polarity.Type polarity = 3;</code>
     * @return The polarity.
     */
    @Override
    public Polarity.Type getPolarity() {
      Polarity.Type result = Polarity.Type.forNumber(polarity_);
      return result == null ? Polarity.Type.UNRECOGNIZED : result;
    }
    /**
     * <code>.com.norterix.batmass.io.ms.api.Polarity.Type polarity = 3;</code>
     * @param value The polarity to set.
     * @return This builder for chaining.
     */
    public Builder setPolarity(Polarity.Type value) {
      // Null is rejected before the bit is set, so a failed call leaves the builder unchanged.
      if (value == null) {
        throw new NullPointerException();
      }
      bitField0_ |= 0x00000004;
      polarity_ = value.getNumber();
      onChanged();
      return this;
    }
    /**
     * <code>.com.norterix.batmass.io.ms.api.Polarity.Type polarity = 3;</code>
     * @return This builder for chaining.
     */
    public Builder clearPolarity() {
      bitField0_ = (bitField0_ & ~0x00000004);
      polarity_ = 0;
      onChanged();
      return this;
    }

    /**
     * Starts as the shared empty list. ensureFragmentationInfoIsMutable replaces it with a private
     * ArrayList before the first in-place change, and it becomes null once
     * getFragmentationInfoFieldBuilder takes it over.
     */
    private List<FragmentationInfo> fragmentationInfo_ =
      Collections.emptyList();
    private void ensureFragmentationInfoIsMutable() {
      // Without bit 0x08 the list may be shared with a built message or with another message's
      // list adopted in mergeFrom, so it is copied first. With the bit set, nothing happens.
      if (!((bitField0_ & 0x00000008) != 0)) {
        fragmentationInfo_ = new ArrayList<FragmentationInfo>(fragmentationInfo_);
        bitField0_ |= 0x00000008;
       }
    }

    /**
     * Null while the field is kept as a plain list. Once created, every accessor below routes
     * through it and fragmentationInfo_ stays null, so each method handles both modes.
     */
    private RepeatedFieldBuilderV3<
        FragmentationInfo, FragmentationInfo.Builder, FragmentationInfoOrBuilder> fragmentationInfoBuilder_;

    /**
     * <code>repeated .com.norterix.batmass.io.ms.api.FragmentationInfo fragmentation_info = 4;</code>
     */
    public List<FragmentationInfo> getFragmentationInfoList() {
      // List mode returns a read-only view, so callers cannot change the builder's list through
      // it.
      if (fragmentationInfoBuilder_ == null) {
        return Collections.unmodifiableList(fragmentationInfo_);
      } else {
        return fragmentationInfoBuilder_.getMessageList();
      }
    }
    /**
     * <code>repeated .com.norterix.batmass.io.ms.api.FragmentationInfo fragmentation_info = 4;</code>
     */
    public int getFragmentationInfoCount() {
      if (fragmentationInfoBuilder_ == null) {
        return fragmentationInfo_.size();
      } else {
        return fragmentationInfoBuilder_.getCount();
      }
    }
    /**
     * <code>repeated .com.norterix.batmass.io.ms.api.FragmentationInfo fragmentation_info = 4;</code>
     */
    public FragmentationInfo getFragmentationInfo(int index) {
      if (fragmentationInfoBuilder_ == null) {
        return fragmentationInfo_.get(index);
      } else {
        return fragmentationInfoBuilder_.getMessage(index);
      }
    }
    /**
     * <code>repeated .com.norterix.batmass.io.ms.api.FragmentationInfo fragmentation_info = 4;</code>
     */
    public Builder setFragmentationInfo(
        int index, FragmentationInfo value) {
      // In list mode a null value throws here. In field-builder mode the value goes straight to
      // RepeatedFieldBuilderV3.setMessage.
      if (fragmentationInfoBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        ensureFragmentationInfoIsMutable();
        fragmentationInfo_.set(index, value);
        onChanged();
      } else {
        fragmentationInfoBuilder_.setMessage(index, value);
      }
      return this;
    }
    /**
     * <code>repeated .com.norterix.batmass.io.ms.api.FragmentationInfo fragmentation_info = 4;</code>
     */
    public Builder setFragmentationInfo(
        int index, FragmentationInfo.Builder builderForValue) {
      if (fragmentationInfoBuilder_ == null) {
        ensureFragmentationInfoIsMutable();
        // The nested builder is built at once, so later changes to builderForValue do not reach
        // this list.
        fragmentationInfo_.set(index, builderForValue.build());
        onChanged();
      } else {
        fragmentationInfoBuilder_.setMessage(index, builderForValue.build());
      }
      return this;
    }
    /**
     * <code>repeated .com.norterix.batmass.io.ms.api.FragmentationInfo fragmentation_info = 4;</code>
     */
    public Builder addFragmentationInfo(FragmentationInfo value) {
      if (fragmentationInfoBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        ensureFragmentationInfoIsMutable();
        fragmentationInfo_.add(value);
        onChanged();
      } else {
        fragmentationInfoBuilder_.addMessage(value);
      }
      return this;
    }
    /**
     * <code>repeated .com.norterix.batmass.io.ms.api.FragmentationInfo fragmentation_info = 4;</code>
     */
    public Builder addFragmentationInfo(
        int index, FragmentationInfo value) {
      if (fragmentationInfoBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        ensureFragmentationInfoIsMutable();
        fragmentationInfo_.add(index, value);
        onChanged();
      } else {
        fragmentationInfoBuilder_.addMessage(index, value);
      }
      return this;
    }
    /**
     * <code>repeated .com.norterix.batmass.io.ms.api.FragmentationInfo fragmentation_info = 4;</code>
     */
    public Builder addFragmentationInfo(
        FragmentationInfo.Builder builderForValue) {
      if (fragmentationInfoBuilder_ == null) {
        ensureFragmentationInfoIsMutable();
        fragmentationInfo_.add(builderForValue.build());
        onChanged();
      } else {
        fragmentationInfoBuilder_.addMessage(builderForValue.build());
      }
      return this;
    }
    /**
     * <code>repeated .com.norterix.batmass.io.ms.api.FragmentationInfo fragmentation_info = 4;</code>
     */
    public Builder addFragmentationInfo(
        int index, FragmentationInfo.Builder builderForValue) {
      if (fragmentationInfoBuilder_ == null) {
        ensureFragmentationInfoIsMutable();
        fragmentationInfo_.add(index, builderForValue.build());
        onChanged();
      } else {
        fragmentationInfoBuilder_.addMessage(index, builderForValue.build());
      }
      return this;
    }
    /**
     * <code>repeated .com.norterix.batmass.io.ms.api.FragmentationInfo fragmentation_info = 4;</code>
     */
    public Builder addAllFragmentationInfo(
        Iterable<? extends FragmentationInfo> values) {
      if (fragmentationInfoBuilder_ == null) {
        ensureFragmentationInfoIsMutable();
        // The list is made private first, so the added elements never land in a list shared with a
        // built message.
        AbstractMessageLite.Builder.addAll(
            values, fragmentationInfo_);
        onChanged();
      } else {
        fragmentationInfoBuilder_.addAllMessages(values);
      }
      return this;
    }
    /**
     * <code>repeated .com.norterix.batmass.io.ms.api.FragmentationInfo fragmentation_info = 4;</code>
     */
    public Builder clearFragmentationInfo() {
      if (fragmentationInfoBuilder_ == null) {
        // Replaces the list instead of emptying it in place, since it may be shared, and drops
        // ownership.
        fragmentationInfo_ = Collections.emptyList();
        bitField0_ = (bitField0_ & ~0x00000008);
        onChanged();
      } else {
        fragmentationInfoBuilder_.clear();
      }
      return this;
    }
    /**
     * <code>repeated .com.norterix.batmass.io.ms.api.FragmentationInfo fragmentation_info = 4;</code>
     */
    public Builder removeFragmentationInfo(int index) {
      if (fragmentationInfoBuilder_ == null) {
        ensureFragmentationInfoIsMutable();
        fragmentationInfo_.remove(index);
        onChanged();
      } else {
        fragmentationInfoBuilder_.remove(index);
      }
      return this;
    }
    /**
     * <code>repeated .com.norterix.batmass.io.ms.api.FragmentationInfo fragmentation_info = 4;</code>
     */
    public FragmentationInfo.Builder getFragmentationInfoBuilder(
        int index) {
      // Switches the field for good to field-builder mode, so the returned nested builder can be
      // edited in place and its changes show in this builder.
      return getFragmentationInfoFieldBuilder().getBuilder(index);
    }
    /**
     * <code>repeated .com.norterix.batmass.io.ms.api.FragmentationInfo fragmentation_info = 4;</code>
     */
    public FragmentationInfoOrBuilder getFragmentationInfoOrBuilder(
        int index) {
      if (fragmentationInfoBuilder_ == null) {
        return fragmentationInfo_.get(index);  } else {
        return fragmentationInfoBuilder_.getMessageOrBuilder(index);
      }
    }
    /**
     * <code>repeated .com.norterix.batmass.io.ms.api.FragmentationInfo fragmentation_info = 4;</code>
     */
    public List<? extends FragmentationInfoOrBuilder>
         getFragmentationInfoOrBuilderList() {
      if (fragmentationInfoBuilder_ != null) {
        return fragmentationInfoBuilder_.getMessageOrBuilderList();
      } else {
        return Collections.unmodifiableList(fragmentationInfo_);
      }
    }
    /**
     * <code>repeated .com.norterix.batmass.io.ms.api.FragmentationInfo fragmentation_info = 4;</code>
     */
    public FragmentationInfo.Builder addFragmentationInfoBuilder() {
      // Appends a default FragmentationInfo and returns its builder. This also forces
      // field-builder mode.
      return getFragmentationInfoFieldBuilder().addBuilder(
          FragmentationInfo.getDefaultInstance());
    }
    /**
     * <code>repeated .com.norterix.batmass.io.ms.api.FragmentationInfo fragmentation_info = 4;</code>
     */
    public FragmentationInfo.Builder addFragmentationInfoBuilder(
        int index) {
      return getFragmentationInfoFieldBuilder().addBuilder(
          index, FragmentationInfo.getDefaultInstance());
    }
    /**
     * <code>repeated .com.norterix.batmass.io.ms.api.FragmentationInfo fragmentation_info = 4;</code>
     */
    public List<FragmentationInfo.Builder>
         getFragmentationInfoBuilderList() {
      return getFragmentationInfoFieldBuilder().getBuilderList();
    }
    /**
     * Created on first use from the current list, whether this builder owns it (bit 0x08), the
     * parent for change notices, and the clean state. The list field is then nulled, so no method
     * reads it while the field builder exists.
     */
    private RepeatedFieldBuilderV3<
        FragmentationInfo, FragmentationInfo.Builder, FragmentationInfoOrBuilder>
        getFragmentationInfoFieldBuilder() {
      if (fragmentationInfoBuilder_ == null) {
        fragmentationInfoBuilder_ = new RepeatedFieldBuilderV3<
            FragmentationInfo, FragmentationInfo.Builder, FragmentationInfoOrBuilder>(
                fragmentationInfo_,
                ((bitField0_ & 0x00000008) != 0),
                getParentForChildren(),
                isClean());
        fragmentationInfo_ = null;
      }
      return fragmentationInfoBuilder_;
    }

    /**
     * Holds one of three things: the shared empty list, a frozen list shared with a built or
     * merged-in message, or a private modifiable list. ensureCvIsMutable tells them apart through
     * isModifiable.
     */
    private Internal.DoubleList cv_ = emptyDoubleList();
    private void ensureCvIsMutable() {
      // Copies only when the list cannot be modified, so a run of adds copies at most once. The
      // 0x10 bit is set even when no copy is needed.
      if (!cv_.isModifiable()) {
        cv_ = makeMutableCopy(cv_);
      }
      bitField0_ |= 0x00000010;
    }

    private void ensureCvIsMutable(int capacity) {
      // Same as above, but the copy is given room for capacity elements. The packed parse uses it
      // to pre-size.
      if (!cv_.isModifiable()) {
        cv_ = makeMutableCopy(cv_, capacity);
      }
      bitField0_ |= 0x00000010;
    }
    /**
     * <code>repeated double cv = 5 [packed = true];</code>
     * @return A list containing the cv.
     */
    @Override
    public List<Double>
        getCvList() {
      // Freezing the live list before returning it stops a caller from changing the builder
      // through it. The builder's next change then copies first instead of altering a list the
      // caller holds.
      cv_.makeImmutable();
      return cv_;
    }
    /**
     * <code>repeated double cv = 5 [packed = true];</code>
     * @return The count of cv.
     */
    @Override
    public int getCvCount() {
      return cv_.size();
    }
    /**
     * <code>repeated double cv = 5 [packed = true];</code>
     * @param index The index of the element to return.
     * @return The cv at the given index.
     */
    @Override
    public double getCv(int index) {
      return cv_.getDouble(index);
    }
    /**
     * <code>repeated double cv = 5 [packed = true];</code>
     * @param index The index to set the value at.
     * @param value The cv to set.
     * @return This builder for chaining.
     */
    public Builder setCv(
        int index, double value) {

      ensureCvIsMutable();
      // The list is made private before setDouble, so a list shared with a built message is never
      // changed.
      cv_.setDouble(index, value);
      bitField0_ |= 0x00000010;
      onChanged();
      return this;
    }
    /**
     * <code>repeated double cv = 5 [packed = true];</code>
     * @param value The cv to add.
     * @return This builder for chaining.
     */
    public Builder addCv(double value) {

      ensureCvIsMutable();
      cv_.addDouble(value);
      bitField0_ |= 0x00000010;
      onChanged();
      return this;
    }
    /**
     * <code>repeated double cv = 5 [packed = true];</code>
     * @param values The cv to add.
     * @return This builder for chaining.
     */
    public Builder addAllCv(
        Iterable<? extends Double> values) {
      ensureCvIsMutable();
      // Appends each value from values to the private list, after ensureCvIsMutable has made it
      // private.
      AbstractMessageLite.Builder.addAll(
          values, cv_);
      bitField0_ |= 0x00000010;
      onChanged();
      return this;
    }
    /**
     * <code>repeated double cv = 5 [packed = true];</code>
     * @return This builder for chaining.
     */
    public Builder clearCv() {
      // Drops the list instead of emptying it in place, since it may be shared with a built
      // message.
      cv_ = emptyDoubleList();
      bitField0_ = (bitField0_ & ~0x00000010);
      onChanged();
      return this;
    }

    private Object filterString_ = "";
    /**
     * <code>string filterString = 6;</code>
     * @return The filterString.
     */
    public String getFilterString() {
      Object ref = filterString_;
      // Decodes a ByteString once and stores the String back into the field. A following
      // getFilterStringBytes turns it back into bytes.
      if (!(ref instanceof String)) {
        ByteString bs = (ByteString) ref;
        String s = bs.toStringUtf8();
        filterString_ = s;
        return s;
      } else {
        return (String) ref;
      }
    }
    /**
     * <code>string filterString = 6;</code>
     * @return The bytes for filterString.
     */
    public ByteString
        getFilterStringBytes() {
      Object ref = filterString_;
      if (ref instanceof String) {
        ByteString b =
            ByteString.copyFromUtf8(
                (String) ref);
        filterString_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }
    /**
     * <code>string filterString = 6;</code>
     * @param value The filterString to set.
     * @return This builder for chaining.
     */
    public Builder setFilterString(
        String value) {
      // Null is rejected before the field or its bit changes.
      if (value == null) { throw new NullPointerException(); }
      filterString_ = value;
      bitField0_ |= 0x00000020;
      onChanged();
      return this;
    }
    /**
     * <code>string filterString = 6;</code>
     * @return This builder for chaining.
     */
    public Builder clearFilterString() {
      // The default instance's value is the empty string set by the no-argument constructor.
      filterString_ = getDefaultInstance().getFilterString();
      bitField0_ = (bitField0_ & ~0x00000020);
      onChanged();
      return this;
    }
    /**
     * <code>string filterString = 6;</code>
     * @param value The bytes for filterString to set.
     * @return This builder for chaining.
     */
    public Builder setFilterStringBytes(
        ByteString value) {
      if (value == null) { throw new NullPointerException(); }
      // checkByteStringIsUtf8 rejects invalid UTF-8 at this point, so getFilterString can later
      // decode the bytes.
      checkByteStringIsUtf8(value);
      filterString_ = value;
      bitField0_ |= 0x00000020;
      onChanged();
      return this;
    }
    /**
     * Only narrows the return type to Builder. The unknown fields are replaced by the base class.
     */
    @Override
    public final Builder setUnknownFields(
        final UnknownFieldSet unknownFields) {
      return super.setUnknownFields(unknownFields);
    }

    @Override
    public final Builder mergeUnknownFields(
        final UnknownFieldSet unknownFields) {
      return super.mergeUnknownFields(unknownFields);
    }


    // @@protoc_insertion_point(builder_scope:com.norterix.batmass.io.ms.api.MsFrameMetaStandard)
  }

  // @@protoc_insertion_point(class_scope:com.norterix.batmass.io.ms.api.MsFrameMetaStandard)
  private static final MsFrameMetaStandard DEFAULT_INSTANCE;
  static {
    // Shared instance with every field at its default. newBuilder, toBuilder and mergeFrom compare
    // against it by identity.
    DEFAULT_INSTANCE = new MsFrameMetaStandard();
  }

  public static MsFrameMetaStandard getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  /**
   * Parses into a new builder. IOExceptions that are not protobuf errors are wrapped into
   * InvalidProtocolBufferException.
   */
  private static final Parser<MsFrameMetaStandard>
      PARSER = new AbstractParser<MsFrameMetaStandard>() {
    @Override
    public MsFrameMetaStandard parsePartialFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      Builder builder = newBuilder();
      try {
        builder.mergeFrom(input, extensionRegistry);
      } catch (InvalidProtocolBufferException e) {
        // On failure the exception carries the partly filled message from buildPartial, so a
        // caller can see what was read before the error.
        throw e.setUnfinishedMessage(builder.buildPartial());
      } catch (UninitializedMessageException e) {
        throw e.asInvalidProtocolBufferException().setUnfinishedMessage(builder.buildPartial());
      } catch (IOException e) {
        throw new InvalidProtocolBufferException(e)
            .setUnfinishedMessage(builder.buildPartial());
      }
      // buildPartial skips the isInitialized check. With no required fields, this gives the same
      // result as build.
      return builder.buildPartial();
    }
  };

  /**
   * Returns the same PARSER that every parseFrom overload uses.
   */
  public static Parser<MsFrameMetaStandard> parser() {
    return PARSER;
  }

  @Override
  public Parser<MsFrameMetaStandard> getParserForType() {
    return PARSER;
  }

  @Override
  public MsFrameMetaStandard getDefaultInstanceForType() {
    return DEFAULT_INSTANCE;
  }

}
