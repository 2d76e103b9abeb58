/*
 * Holds a request made of two int32 values and eleven boolean flags, and converts it to and from
 * the protocol buffers wire format. The message itself has only getters. Values are set on the
 * nested Builder, which records each assigned field in a bit mask, and buildPartial copies only
 * the marked fields into a fresh message. Parsing goes through the static PARSER, which fills a
 * Builder tag by tag from a CodedInputStream and keeps any unrecognised fields so that writeTo
 * emits them again. A field equal to 0 or false is never written, so such a value and an absent
 * field look the same to a reader. The message caches its serialized size and hash code after the
 * first computation.
 */
package com.norterix.batmass.io.ms.api;

import com.google.protobuf.GeneratedMessageV3;

/**
 * Builder implements the same OrBuilder interface, so code that only reads the thirteen values can
 * take either a built message or a builder still being filled.
 */
public final class GetFramesByIndexRequest extends
    GeneratedMessageV3 implements
    // @@protoc_insertion_point(message_implements:com.norterix.batmass.io.ms.api.GetFramesByIndexRequest)
    GetFramesByIndexRequestOrBuilder {
private static final long serialVersionUID = 0L;
  // Use GetFramesByIndexRequest.newBuilder() to construct.
  private GetFramesByIndexRequest(GeneratedMessageV3.Builder<?> builder) {
    super(builder);
  }
  /**
   * Used for DEFAULT_INSTANCE and by newInstance, so every value starts at 0 or false.
   */
  private GetFramesByIndexRequest() {
  }

  @java.lang.Override
  @SuppressWarnings({"unused"})
  protected java.lang.Object newInstance(
      UnusedPrivateParameter unused) {
    // Lets the protobuf runtime create an empty instance without going through a Builder.
    return new GetFramesByIndexRequest();
  }

  public static final com.google.protobuf.Descriptors.Descriptor
      getDescriptor() {
    // The descriptor is held by the BatmassIoMsApi class. hashCode mixes it in, so a message of
    // another type with equal values still gets a different hash.
    return com.norterix.batmass.io.ms.api.BatmassIoMsApi.internal_static_com_norterix_batmass_io_ms_api_GetFramesByIndexRequest_descriptor;
  }

  @java.lang.Override
  protected FieldAccessorTable
      internalGetFieldAccessorTable() {
    // The accessor table maps each field descriptor to this class's getters and the Builder's
    // setters. ensureFieldAccessorsInitialized fills it on first use, and the reflective Builder
    // methods such as setField depend on it.
    return com.norterix.batmass.io.ms.api.BatmassIoMsApi.internal_static_com_norterix_batmass_io_ms_api_GetFramesByIndexRequest_fieldAccessorTable
        .ensureFieldAccessorsInitialized(
            com.norterix.batmass.io.ms.api.GetFramesByIndexRequest.class, com.norterix.batmass.io.ms.api.GetFramesByIndexRequest.Builder.class);
  }

  /**
   * These field numbers are what goes on the wire. With varint wire type 0 the tag is the number
   * times 8, so field 1 arrives as tag 8, which is case 8 in Builder.mergeFrom.
   */
  public static final int FRAME_INDEX_LO_FIELD_NUMBER = 1;
  /**
   * The initializers of 0 and false are what a message keeps for any field the builder never
   * assigned, and for any field absent from parsed input.
   */
  private int frameIndexLo_ = 0;
  /**
   * <code>int32 frame_index_lo = 1;</code>
   * @return The frameIndexLo.
   */
  @java.lang.Override
  public int getFrameIndexLo() {
    return frameIndexLo_;
  }

  public static final int FRAME_INDEX_HI_FIELD_NUMBER = 2;
  private int frameIndexHi_ = 0;
  /**
   * <code>int32 frame_index_hi = 2;</code>
   * @return The frameIndexHi.
   */
  @java.lang.Override
  public int getFrameIndexHi() {
    return frameIndexHi_;
  }

  public static final int INCLUDE_DATA_FIELD_NUMBER = 3;
  private boolean includeData_ = false;
  /**
   * <code>bool include_data = 3;</code>
   * @return The includeData.
   */
  @java.lang.Override
  public boolean getIncludeData() {
    return includeData_;
  }

  public static final int INCLUDE_META_STANDARD_FIELD_NUMBER = 4;
  private boolean includeMetaStandard_ = false;
  /**
   * <code>bool include_meta_standard = 4;</code>
   * @return The includeMetaStandard.
   */
  @java.lang.Override
  public boolean getIncludeMetaStandard() {
    return includeMetaStandard_;
  }

  public static final int INCLUDE_META_EXTRAS_FIELD_NUMBER = 5;
  private boolean includeMetaExtras_ = false;
  /**
   * <code>bool include_meta_extras = 5;</code>
   * @return The includeMetaExtras.
   */
  @java.lang.Override
  public boolean getIncludeMetaExtras() {
    return includeMetaExtras_;
  }

  public static final int INCLUDE_MS1_FIELD_NUMBER = 7;
  private boolean includeMs1_ = false;
  /**
   * <code>bool include_ms1 = 7;</code>
   * @return The includeMs1.
   */
  @java.lang.Override
  public boolean getIncludeMs1() {
    return includeMs1_;
  }

  public static final int INCLUDE_MS2_FIELD_NUMBER = 8;
  private boolean includeMs2_ = false;
  /**
   * <code>bool include_ms2 = 8;</code>
   * @return The includeMs2.
   */
  @java.lang.Override
  public boolean getIncludeMs2() {
    return includeMs2_;
  }

  public static final int INCLUDE_MS3_FIELD_NUMBER = 9;
  private boolean includeMs3_ = false;
  /**
   * <code>bool include_ms3 = 9;</code>
   * @return The includeMs3.
   */
  @java.lang.Override
  public boolean getIncludeMs3() {
    return includeMs3_;
  }

  public static final int LOAD_MS2_RESOLUTIONS_FIELD_NUMBER = 10;
  private boolean loadMs2Resolutions_ = false;
  /**
   * <code>bool load_ms2_resolutions = 10;</code>
   * @return The loadMs2Resolutions.
   */
  @java.lang.Override
  public boolean getLoadMs2Resolutions() {
    return loadMs2Resolutions_;
  }

  public static final int LOAD_MS3_RESOLUTIONS_FIELD_NUMBER = 11;
  private boolean loadMs3Resolutions_ = false;
  /**
   * <code>bool load_ms3_resolutions = 11;</code>
   * @return The loadMs3Resolutions.
   */
  @java.lang.Override
  public boolean getLoadMs3Resolutions() {
    return loadMs3Resolutions_;
  }

  public static final int LOAD_MS2_NOISES_FIELD_NUMBER = 13;
  private boolean loadMs2Noises_ = false;
  /**
   * <code>bool load_ms2_noises = 13;</code>
   * @return The loadMs2Noises.
   */
  @java.lang.Override
  public boolean getLoadMs2Noises() {
    return loadMs2Noises_;
  }

  public static final int LOAD_MS3_NOISES_FIELD_NUMBER = 14;
  private boolean loadMs3Noises_ = false;
  /**
   * <code>bool load_ms3_noises = 14;</code>
   * @return The loadMs3Noises.
   */
  @java.lang.Override
  public boolean getLoadMs3Noises() {
    return loadMs3Noises_;
  }

  /**
   * Declared after fields 13 and 14 but numbered 12. writeTo and getSerializedSize emit it by
   * number, between 11 and 13, while the Builder gives it the last presence bit, 0x1000.
   */
  public static final int ISFORCERECENTROID_FIELD_NUMBER = 12;
  private boolean isForceRecentroid_ = false;
  /**
   * <code>bool isForceRecentroid = 12;</code>
   * @return The isForceRecentroid.
   */
  @java.lang.Override
  public boolean getIsForceRecentroid() {
    return isForceRecentroid_;
  }

  /**
   * -1 means not yet checked and 1 means checked. With no required fields, the first call stores 1
   * and returns true, and later calls return at once from the cache.
   */
  private byte memoizedIsInitialized = -1;
  @java.lang.Override
  public final boolean isInitialized() {
    byte isInitialized = memoizedIsInitialized;
    if (isInitialized == 1) return true;
    if (isInitialized == 0) return false;

    memoizedIsInitialized = 1;
    return true;
  }

  @java.lang.Override
  public void writeTo(com.google.protobuf.CodedOutputStream output)
                      throws java.io.IOException {
    // Each field is written only when it differs from 0 or false, so an all-default message
    // without unknown fields serializes to zero bytes. Fields go out in ascending field number,
    // each as a varint under its own tag.
    if (frameIndexLo_ != 0) {
      output.writeInt32(1, frameIndexLo_);
    }
    if (frameIndexHi_ != 0) {
      output.writeInt32(2, frameIndexHi_);
    }
    if (includeData_ != false) {
      output.writeBool(3, includeData_);
    }
    if (includeMetaStandard_ != false) {
      output.writeBool(4, includeMetaStandard_);
    }
    if (includeMetaExtras_ != false) {
      output.writeBool(5, includeMetaExtras_);
    }
    if (includeMs1_ != false) {
      output.writeBool(7, includeMs1_);
    }
    if (includeMs2_ != false) {
      output.writeBool(8, includeMs2_);
    }
    if (includeMs3_ != false) {
      output.writeBool(9, includeMs3_);
    }
    if (loadMs2Resolutions_ != false) {
      output.writeBool(10, loadMs2Resolutions_);
    }
    if (loadMs3Resolutions_ != false) {
      output.writeBool(11, loadMs3Resolutions_);
    }
    if (isForceRecentroid_ != false) {
      output.writeBool(12, isForceRecentroid_);
    }
    if (loadMs2Noises_ != false) {
      output.writeBool(13, loadMs2Noises_);
    }
    if (loadMs3Noises_ != false) {
      output.writeBool(14, loadMs3Noises_);
    }
    // Fields this class does not recognise, kept from an earlier parse, are appended after the
    // known ones, so they survive a parse-and-write round trip.
    getUnknownFields().writeTo(output);
  }

  @java.lang.Override
  public int getSerializedSize() {
    // memoizedSize starts at -1 in the base class. The first call computes and stores the size,
    // and later calls return the stored value, which holds because a built message's values are
    // not reassigned afterwards.
    int size = memoizedSize;
    if (size != -1) return size;

    size = 0;
    // Example: frameIndexLo 5, frameIndexHi 300 and includeData true give 2 bytes for field 1 (tag
    // plus a 1-byte varint), 3 bytes for field 2 (300 needs a 2-byte varint) and 2 bytes for field
    // 3, so 7 bytes in total. A negative int32 is sign-extended to a 10-byte varint, so
    // frameIndexLo -1 alone costs 11 bytes.
    if (frameIndexLo_ != 0) {
      size += com.google.protobuf.CodedOutputStream
        .computeInt32Size(1, frameIndexLo_);
    }
    if (frameIndexHi_ != 0) {
      size += com.google.protobuf.CodedOutputStream
        .computeInt32Size(2, frameIndexHi_);
    }
    if (includeData_ != false) {
      size += com.google.protobuf.CodedOutputStream
        .computeBoolSize(3, includeData_);
    }
    if (includeMetaStandard_ != false) {
      size += com.google.protobuf.CodedOutputStream
        .computeBoolSize(4, includeMetaStandard_);
    }
    if (includeMetaExtras_ != false) {
      size += com.google.protobuf.CodedOutputStream
        .computeBoolSize(5, includeMetaExtras_);
    }
    if (includeMs1_ != false) {
      size += com.google.protobuf.CodedOutputStream
        .computeBoolSize(7, includeMs1_);
    }
    if (includeMs2_ != false) {
      size += com.google.protobuf.CodedOutputStream
        .computeBoolSize(8, includeMs2_);
    }
    if (includeMs3_ != false) {
      size += com.google.protobuf.CodedOutputStream
        .computeBoolSize(9, includeMs3_);
    }
    if (loadMs2Resolutions_ != false) {
      size += com.google.protobuf.CodedOutputStream
        .computeBoolSize(10, loadMs2Resolutions_);
    }
    if (loadMs3Resolutions_ != false) {
      size += com.google.protobuf.CodedOutputStream
        .computeBoolSize(11, loadMs3Resolutions_);
    }
    if (isForceRecentroid_ != false) {
      size += com.google.protobuf.CodedOutputStream
        .computeBoolSize(12, isForceRecentroid_);
    }
    if (loadMs2Noises_ != false) {
      size += com.google.protobuf.CodedOutputStream
        .computeBoolSize(13, loadMs2Noises_);
    }
    if (loadMs3Noises_ != false) {
      size += com.google.protobuf.CodedOutputStream
        .computeBoolSize(14, loadMs3Noises_);
    }
    // Unknown fields count toward the size, matching what writeTo appends last.
    size += getUnknownFields().getSerializedSize();
    memoizedSize = size;
    return size;
  }

  @java.lang.Override
  public boolean equals(final java.lang.Object obj) {
    // Identity is checked first. An object of another type is passed to the base class comparison
    // rather than rejected here.
    if (obj == this) {
     return true;
    }
    if (!(obj instanceof com.norterix.batmass.io.ms.api.GetFramesByIndexRequest)) {
      return super.equals(obj);
    }
    com.norterix.batmass.io.ms.api.GetFramesByIndexRequest other = (com.norterix.batmass.io.ms.api.GetFramesByIndexRequest) obj;

    // All thirteen values are compared, then the unknown fields, so two messages that differ only
    // in unrecognised data are not equal.
    if (getFrameIndexLo()
        != other.getFrameIndexLo()) return false;
    if (getFrameIndexHi()
        != other.getFrameIndexHi()) return false;
    if (getIncludeData()
        != other.getIncludeData()) return false;
    if (getIncludeMetaStandard()
        != other.getIncludeMetaStandard()) return false;
    if (getIncludeMetaExtras()
        != other.getIncludeMetaExtras()) return false;
    if (getIncludeMs1()
        != other.getIncludeMs1()) return false;
    if (getIncludeMs2()
        != other.getIncludeMs2()) return false;
    if (getIncludeMs3()
        != other.getIncludeMs3()) return false;
    if (getLoadMs2Resolutions()
        != other.getLoadMs2Resolutions()) return false;
    if (getLoadMs3Resolutions()
        != other.getLoadMs3Resolutions()) return false;
    if (getLoadMs2Noises()
        != other.getLoadMs2Noises()) return false;
    if (getLoadMs3Noises()
        != other.getLoadMs3Noises()) return false;
    if (getIsForceRecentroid()
        != other.getIsForceRecentroid()) return false;
    if (!getUnknownFields().equals(other.getUnknownFields())) return false;
    return true;
  }

  @java.lang.Override
  public int hashCode() {
    // 0 means not cached. If the mixed hash itself comes out as 0, it is recomputed on every call,
    // still giving the same value.
    if (memoizedHashCode != 0) {
      return memoizedHashCode;
    }
    // Each field adds its number and then its value with different multipliers, so moving a value
    // to another field changes the hash. Booleans are turned into ints by Internal.hashBoolean,
    // and unknown fields are mixed in last.
    int hash = 41;
    hash = (19 * hash) + getDescriptor().hashCode();
    hash = (37 * hash) + FRAME_INDEX_LO_FIELD_NUMBER;
    hash = (53 * hash) + getFrameIndexLo();
    hash = (37 * hash) + FRAME_INDEX_HI_FIELD_NUMBER;
    hash = (53 * hash) + getFrameIndexHi();
    hash = (37 * hash) + INCLUDE_DATA_FIELD_NUMBER;
    hash = (53 * hash) + com.google.protobuf.Internal.hashBoolean(
        getIncludeData());
    hash = (37 * hash) + INCLUDE_META_STANDARD_FIELD_NUMBER;
    hash = (53 * hash) + com.google.protobuf.Internal.hashBoolean(
        getIncludeMetaStandard());
    hash = (37 * hash) + INCLUDE_META_EXTRAS_FIELD_NUMBER;
    hash = (53 * hash) + com.google.protobuf.Internal.hashBoolean(
        getIncludeMetaExtras());
    hash = (37 * hash) + INCLUDE_MS1_FIELD_NUMBER;
    hash = (53 * hash) + com.google.protobuf.Internal.hashBoolean(
        getIncludeMs1());
    hash = (37 * hash) + INCLUDE_MS2_FIELD_NUMBER;
    hash = (53 * hash) + com.google.protobuf.Internal.hashBoolean(
        getIncludeMs2());
    hash = (37 * hash) + INCLUDE_MS3_FIELD_NUMBER;
    hash = (53 * hash) + com.google.protobuf.Internal.hashBoolean(
        getIncludeMs3());
    hash = (37 * hash) + LOAD_MS2_RESOLUTIONS_FIELD_NUMBER;
    hash = (53 * hash) + com.google.protobuf.Internal.hashBoolean(
        getLoadMs2Resolutions());
    hash = (37 * hash) + LOAD_MS3_RESOLUTIONS_FIELD_NUMBER;
    hash = (53 * hash) + com.google.protobuf.Internal.hashBoolean(
        getLoadMs3Resolutions());
    hash = (37 * hash) + LOAD_MS2_NOISES_FIELD_NUMBER;
    hash = (53 * hash) + com.google.protobuf.Internal.hashBoolean(
        getLoadMs2Noises());
    hash = (37 * hash) + LOAD_MS3_NOISES_FIELD_NUMBER;
    hash = (53 * hash) + com.google.protobuf.Internal.hashBoolean(
        getLoadMs3Noises());
    hash = (37 * hash) + ISFORCERECENTROID_FIELD_NUMBER;
    hash = (53 * hash) + com.google.protobuf.Internal.hashBoolean(
        getIsForceRecentroid());
    hash = (29 * hash) + getUnknownFields().hashCode();
    memoizedHashCode = hash;
    return hash;
  }

  /**
   * The byte-based overloads hand the input to PARSER. On malformed input they throw
   * InvalidProtocolBufferException, and the partly read message is attached to the exception.
   */
  public static com.norterix.batmass.io.ms.api.GetFramesByIndexRequest parseFrom(
      java.nio.ByteBuffer data)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static com.norterix.batmass.io.ms.api.GetFramesByIndexRequest parseFrom(
      java.nio.ByteBuffer data,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static com.norterix.batmass.io.ms.api.GetFramesByIndexRequest parseFrom(
      com.google.protobuf.ByteString data)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static com.norterix.batmass.io.ms.api.GetFramesByIndexRequest parseFrom(
      com.google.protobuf.ByteString data,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static com.norterix.batmass.io.ms.api.GetFramesByIndexRequest parseFrom(byte[] data)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static com.norterix.batmass.io.ms.api.GetFramesByIndexRequest parseFrom(
      byte[] data,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  /**
   * The stream overloads go through parseWithIOException, so a plain IOException from the stream
   * reaches the caller as itself rather than wrapped as a protocol error.
   */
  public static com.norterix.batmass.io.ms.api.GetFramesByIndexRequest parseFrom(java.io.InputStream input)
      throws java.io.IOException {
    return com.google.protobuf.GeneratedMessageV3
        .parseWithIOException(PARSER, input);
  }
  public static com.norterix.batmass.io.ms.api.GetFramesByIndexRequest parseFrom(
      java.io.InputStream input,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return com.google.protobuf.GeneratedMessageV3
        .parseWithIOException(PARSER, input, extensionRegistry);
  }
  /**
   * Reads a varint length prefix, then exactly that many bytes, so several messages can be read
   * one after another from one stream. It returns null when the stream is already at its end.
   */
  public static com.norterix.batmass.io.ms.api.GetFramesByIndexRequest parseDelimitedFrom(java.io.InputStream input)
      throws java.io.IOException {
    return com.google.protobuf.GeneratedMessageV3
        .parseDelimitedWithIOException(PARSER, input);
  }
  public static com.norterix.batmass.io.ms.api.GetFramesByIndexRequest parseDelimitedFrom(
      java.io.InputStream input,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return com.google.protobuf.GeneratedMessageV3
        .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
  }
  public static com.norterix.batmass.io.ms.api.GetFramesByIndexRequest parseFrom(
      com.google.protobuf.CodedInputStream input)
      throws java.io.IOException {
    return com.google.protobuf.GeneratedMessageV3
        .parseWithIOException(PARSER, input);
  }
  public static com.norterix.batmass.io.ms.api.GetFramesByIndexRequest parseFrom(
      com.google.protobuf.CodedInputStream input,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return com.google.protobuf.GeneratedMessageV3
        .parseWithIOException(PARSER, input, extensionRegistry);
  }

  @java.lang.Override
  public Builder newBuilderForType() { return newBuilder(); }
  /**
   * On DEFAULT_INSTANCE, toBuilder takes the short branch, so this returns an empty Builder with
   * no bits set.
   */
  public static Builder newBuilder() {
    return DEFAULT_INSTANCE.toBuilder();
  }
  public static Builder newBuilder(com.norterix.batmass.io.ms.api.GetFramesByIndexRequest prototype) {
    // Starts from an empty builder and merges the prototype, so only its nonzero or true values
    // and its unknown fields are carried over.
    return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
  }
  @java.lang.Override
  public Builder toBuilder() {
    // A non-default message is copied through mergeFrom, so its 0 and false values leave the new
    // builder's presence bits clear.
    return this == DEFAULT_INSTANCE
        ? new Builder() : new Builder().mergeFrom(this);
  }

  @java.lang.Override
  protected Builder newBuilderForType(
      BuilderParent parent) {
    // Used when this message is edited as a field inside a parent builder. The parent passed here
    // is then told of changes through onChanged.
    Builder builder = new Builder(parent);
    return builder;
  }
  /**
   * Protobuf type {@code com.norterix.batmass.io.ms.api.GetFramesByIndexRequest}
   */
  public static final class Builder extends
      GeneratedMessageV3.Builder<Builder> implements
      // @@protoc_insertion_point(builder_implements:com.norterix.batmass.io.ms.api.GetFramesByIndexRequest)
      com.norterix.batmass.io.ms.api.GetFramesByIndexRequestOrBuilder {
    public static final com.google.protobuf.Descriptors.Descriptor
        getDescriptor() {
      return com.norterix.batmass.io.ms.api.BatmassIoMsApi.internal_static_com_norterix_batmass_io_ms_api_GetFramesByIndexRequest_descriptor;
    }

    @java.lang.Override
    protected FieldAccessorTable
        internalGetFieldAccessorTable() {
      return com.norterix.batmass.io.ms.api.BatmassIoMsApi.internal_static_com_norterix_batmass_io_ms_api_GetFramesByIndexRequest_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              com.norterix.batmass.io.ms.api.GetFramesByIndexRequest.class, com.norterix.batmass.io.ms.api.GetFramesByIndexRequest.Builder.class);
    }

    // Construct using com.norterix.batmass.io.ms.api.GetFramesByIndexRequest.newBuilder()
    private Builder() {

    }

    /**
     * Builder tied to a parent builder, so each setter's onChanged call reaches that parent.
     */
    private Builder(
        BuilderParent parent) {
      super(parent);

    }
    @java.lang.Override
    public Builder clear() {
      // bitField0_ is reset together with the values, so a following buildPartial copies nothing
      // and yields all defaults. super.clear also drops the unknown fields.
      super.clear();
      bitField0_ = 0;
      frameIndexLo_ = 0;
      frameIndexHi_ = 0;
      includeData_ = false;
      includeMetaStandard_ = false;
      includeMetaExtras_ = false;
      includeMs1_ = false;
      includeMs2_ = false;
      includeMs3_ = false;
      loadMs2Resolutions_ = false;
      loadMs3Resolutions_ = false;
      loadMs2Noises_ = false;
      loadMs3Noises_ = false;
      isForceRecentroid_ = false;
      return this;
    }

    @java.lang.Override
    public com.google.protobuf.Descriptors.Descriptor
        getDescriptorForType() {
      return com.norterix.batmass.io.ms.api.BatmassIoMsApi.internal_static_com_norterix_batmass_io_ms_api_GetFramesByIndexRequest_descriptor;
    }

    @java.lang.Override
    public com.norterix.batmass.io.ms.api.GetFramesByIndexRequest getDefaultInstanceForType() {
      return com.norterix.batmass.io.ms.api.GetFramesByIndexRequest.getDefaultInstance();
    }

    @java.lang.Override
    public com.norterix.batmass.io.ms.api.GetFramesByIndexRequest build() {
      // With no required fields the check passes, so build returns the same message as
      // buildPartial.
      com.norterix.batmass.io.ms.api.GetFramesByIndexRequest result = buildPartial();
      if (!result.isInitialized()) {
        throw newUninitializedMessageException(result);
      }
      return result;
    }

    @java.lang.Override
    public com.norterix.batmass.io.ms.api.GetFramesByIndexRequest buildPartial() {
      // The builder is not reset here. Later setter calls do not touch messages already built,
      // because their primitive values were copied, and calling buildPartial twice gives two
      // distinct but equal messages.
      com.norterix.batmass.io.ms.api.GetFramesByIndexRequest result = new com.norterix.batmass.io.ms.api.GetFramesByIndexRequest(this);
      // When no bit is set, the copy step is skipped and the result keeps its initializer
      // defaults.
      if (bitField0_ != 0) { buildPartial0(result); }
      onBuilt();
      return result;
    }

    /**
     * Bits follow declaration order, not field number: 0x1 is field 1, up to 0x400 for field 13,
     * 0x800 for field 14 and 0x1000 for field 12. Changing a mask here means changing the matching
     * setter, clear method and parse case as well.
     */
    private void buildPartial0(com.norterix.batmass.io.ms.api.GetFramesByIndexRequest result) {
      int from_bitField0_ = bitField0_;
      if (((from_bitField0_ & 0x00000001) != 0)) {
        result.frameIndexLo_ = frameIndexLo_;
      }
      if (((from_bitField0_ & 0x00000002) != 0)) {
        result.frameIndexHi_ = frameIndexHi_;
      }
      if (((from_bitField0_ & 0x00000004) != 0)) {
        result.includeData_ = includeData_;
      }
      if (((from_bitField0_ & 0x00000008) != 0)) {
        result.includeMetaStandard_ = includeMetaStandard_;
      }
      if (((from_bitField0_ & 0x00000010) != 0)) {
        result.includeMetaExtras_ = includeMetaExtras_;
      }
      if (((from_bitField0_ & 0x00000020) != 0)) {
        result.includeMs1_ = includeMs1_;
      }
      if (((from_bitField0_ & 0x00000040) != 0)) {
        result.includeMs2_ = includeMs2_;
      }
      if (((from_bitField0_ & 0x00000080) != 0)) {
        result.includeMs3_ = includeMs3_;
      }
      if (((from_bitField0_ & 0x00000100) != 0)) {
        result.loadMs2Resolutions_ = loadMs2Resolutions_;
      }
      if (((from_bitField0_ & 0x00000200) != 0)) {
        result.loadMs3Resolutions_ = loadMs3Resolutions_;
      }
      if (((from_bitField0_ & 0x00000400) != 0)) {
        result.loadMs2Noises_ = loadMs2Noises_;
      }
      if (((from_bitField0_ & 0x00000800) != 0)) {
        result.loadMs3Noises_ = loadMs3Noises_;
      }
      if (((from_bitField0_ & 0x00001000) != 0)) {
        result.isForceRecentroid_ = isForceRecentroid_;
      }
    }

    @java.lang.Override
    public Builder clone() {
      return super.clone();
    }
    /**
     * The reflective setters defer to the base class, which reaches this Builder's typed setters
     * through the field accessor table, so they set the same presence bits.
     */
    @java.lang.Override
    public Builder setField(
        com.google.protobuf.Descriptors.FieldDescriptor field,
        java.lang.Object value) {
      return super.setField(field, value);
    }
    @java.lang.Override
    public Builder clearField(
        com.google.protobuf.Descriptors.FieldDescriptor field) {
      return super.clearField(field);
    }
    @java.lang.Override
    public Builder clearOneof(
        com.google.protobuf.Descriptors.OneofDescriptor oneof) {
      return super.clearOneof(oneof);
    }
    @java.lang.Override
    public Builder setRepeatedField(
        com.google.protobuf.Descriptors.FieldDescriptor field,
        int index, java.lang.Object value) {
      return super.setRepeatedField(field, index, value);
    }
    @java.lang.Override
    public Builder addRepeatedField(
        com.google.protobuf.Descriptors.FieldDescriptor field,
        java.lang.Object value) {
      return super.addRepeatedField(field, value);
    }
    @java.lang.Override
    public Builder mergeFrom(com.google.protobuf.Message other) {
      // A message of this same type takes the typed merge below. Any other Message goes to the
      // base class's reflective, field-by-field merge.
      if (other instanceof com.norterix.batmass.io.ms.api.GetFramesByIndexRequest) {
        return mergeFrom((com.norterix.batmass.io.ms.api.GetFramesByIndexRequest)other);
      } else {
        super.mergeFrom(other);
        return this;
      }
    }

    public Builder mergeFrom(com.norterix.batmass.io.ms.api.GetFramesByIndexRequest other) {
      // Merging the shared default instance changes nothing, so it returns early by identity.
      if (other == com.norterix.batmass.io.ms.api.GetFramesByIndexRequest.getDefaultInstance()) return this;
      // Only values that differ from 0 or false are copied, so a merge can never reset a field.
      // With includeData true here and false in other, includeData stays true, while nonzero
      // values overwrite and the last merge wins.
      if (other.getFrameIndexLo() != 0) {
        setFrameIndexLo(other.getFrameIndexLo());
      }
      if (other.getFrameIndexHi() != 0) {
        setFrameIndexHi(other.getFrameIndexHi());
      }
      if (other.getIncludeData() != false) {
        setIncludeData(other.getIncludeData());
      }
      if (other.getIncludeMetaStandard() != false) {
        setIncludeMetaStandard(other.getIncludeMetaStandard());
      }
      if (other.getIncludeMetaExtras() != false) {
        setIncludeMetaExtras(other.getIncludeMetaExtras());
      }
      if (other.getIncludeMs1() != false) {
        setIncludeMs1(other.getIncludeMs1());
      }
      if (other.getIncludeMs2() != false) {
        setIncludeMs2(other.getIncludeMs2());
      }
      if (other.getIncludeMs3() != false) {
        setIncludeMs3(other.getIncludeMs3());
      }
      if (other.getLoadMs2Resolutions() != false) {
        setLoadMs2Resolutions(other.getLoadMs2Resolutions());
      }
      if (other.getLoadMs3Resolutions() != false) {
        setLoadMs3Resolutions(other.getLoadMs3Resolutions());
      }
      if (other.getLoadMs2Noises() != false) {
        setLoadMs2Noises(other.getLoadMs2Noises());
      }
      if (other.getLoadMs3Noises() != false) {
        setLoadMs3Noises(other.getLoadMs3Noises());
      }
      if (other.getIsForceRecentroid() != false) {
        setIsForceRecentroid(other.getIsForceRecentroid());
      }
      // The other message's unknown fields are added to those already held, not substituted for
      // them.
      this.mergeUnknownFields(other.getUnknownFields());
      onChanged();
      return this;
    }

    @java.lang.Override
    public final boolean isInitialized() {
      // No field is required, so any builder state can be built.
      return true;
    }

    @java.lang.Override
    public Builder mergeFrom(
        com.google.protobuf.CodedInputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      // A null registry is rejected before any input is read, so a failing call leaves the builder
      // untouched.
      if (extensionRegistry == null) {
        throw new NullPointerException();
      }
      try {
        boolean done = false;
        while (!done) {
          // readTag returns 0 at the end of the input, which ends the loop. A field seen twice
          // keeps its last value. A known field number sent with another wire type, such as tag 10
          // for field 1 as length-delimited data, matches no case and is kept as an unknown field.
          int tag = input.readTag();
          switch (tag) {
            case 0:
              done = true;
              break;
            case 8: {
              frameIndexLo_ = input.readInt32();
              bitField0_ |= 0x00000001;
              break;
            } // case 8
            case 16: {
              frameIndexHi_ = input.readInt32();
              bitField0_ |= 0x00000002;
              break;
            } // case 16
            case 24: {
              includeData_ = input.readBool();
              bitField0_ |= 0x00000004;
              break;
            } // case 24
            case 32: {
              includeMetaStandard_ = input.readBool();
              bitField0_ |= 0x00000008;
              break;
            } // case 32
            case 40: {
              includeMetaExtras_ = input.readBool();
              bitField0_ |= 0x00000010;
              break;
            } // case 40
            case 56: {
              includeMs1_ = input.readBool();
              bitField0_ |= 0x00000020;
              break;
            } // case 56
            case 64: {
              includeMs2_ = input.readBool();
              bitField0_ |= 0x00000040;
              break;
            } // case 64
            case 72: {
              includeMs3_ = input.readBool();
              bitField0_ |= 0x00000080;
              break;
            } // case 72
            case 80: {
              loadMs2Resolutions_ = input.readBool();
              bitField0_ |= 0x00000100;
              break;
            } // case 80
            case 88: {
              loadMs3Resolutions_ = input.readBool();
              bitField0_ |= 0x00000200;
              break;
            } // case 88
            // Tag 96 is field 12, which sets bit 0x1000 because bits follow declaration order
            // rather than field number.
            case 96: {
              isForceRecentroid_ = input.readBool();
              bitField0_ |= 0x00001000;
              break;
            } // case 96
            case 104: {
              loadMs2Noises_ = input.readBool();
              bitField0_ |= 0x00000400;
              break;
            } // case 104
            case 112: {
              loadMs3Noises_ = input.readBool();
              bitField0_ |= 0x00000800;
              break;
            } // case 112
            default: {
              // parseUnknownField stores the field in the builder's unknown set. It returns false
              // only for an end-group tag, which ends this message.
              if (!super.parseUnknownField(input, extensionRegistry, tag)) {
                done = true; // was an endgroup tag
              }
              break;
            } // default:
          } // switch (tag)
        } // while (!done)
      } catch (com.google.protobuf.InvalidProtocolBufferException e) {
        // unwrapIOException rethrows an underlying IOException from the input as itself, so a
        // stream failure is not reported as malformed data.
        throw e.unwrapIOException();
      } finally {
        // onChanged runs even when parsing fails, so a parent builder learns of the fields already
        // read into this one.
        onChanged();
      } // finally
      return this;
    }
    /**
     * Holds one presence bit per field, set by setters and parse cases and cleared by the clear
     * methods. buildPartial0 copies a field into the message only when its bit is set.
     */
    private int bitField0_;

    private int frameIndexLo_ ;
    /**
     * <code>int32 frame_index_lo = 1;</code>
     * @return The frameIndexLo.
     */
    @java.lang.Override
    public int getFrameIndexLo() {
      return frameIndexLo_;
    }
    /**
     * <code>int32 frame_index_lo = 1;</code>
     * @param value The frameIndexLo to set.
     * @return This builder for chaining.
     */
    public Builder setFrameIndexLo(int value) {

      // No range check is made. Any int is stored, including negative values and a lo greater than
      // hi, and an explicit 0 still sets the bit.
      frameIndexLo_ = value;
      bitField0_ |= 0x00000001;
      // Tells a parent builder, if there is one, that this builder's content has changed.
      onChanged();
      return this;
    }
    /**
     * <code>int32 frame_index_lo = 1;</code>
     * @return This builder for chaining.
     */
    public Builder clearFrameIndexLo() {
      // Clearing the bit as well as the value means buildPartial0 skips this field, leaving the
      // message's 0 initializer.
      bitField0_ = (bitField0_ & ~0x00000001);
      frameIndexLo_ = 0;
      onChanged();
      return this;
    }

    private int frameIndexHi_ ;
    /**
     * <code>int32 frame_index_hi = 2;</code>
     * @return The frameIndexHi.
     */
    @java.lang.Override
    public int getFrameIndexHi() {
      return frameIndexHi_;
    }
    /**
     * <code>int32 frame_index_hi = 2;</code>
     * @param value The frameIndexHi to set.
     * @return This builder for chaining.
     */
    public Builder setFrameIndexHi(int value) {

      // Stored unchecked like frameIndexLo, under bit 0x2.
      frameIndexHi_ = value;
      bitField0_ |= 0x00000002;
      onChanged();
      return this;
    }
    /**
     * <code>int32 frame_index_hi = 2;</code>
     * @return This builder for chaining.
     */
    public Builder clearFrameIndexHi() {
      bitField0_ = (bitField0_ & ~0x00000002);
      frameIndexHi_ = 0;
      onChanged();
      return this;
    }

    private boolean includeData_ ;
    /**
     * <code>bool include_data = 3;</code>
     * @return The includeData.
     */
    @java.lang.Override
    public boolean getIncludeData() {
      return includeData_;
    }
    /**
     * <code>bool include_data = 3;</code>
     * @param value The includeData to set.
     * @return This builder for chaining.
     */
    public Builder setIncludeData(boolean value) {

      // Like the int setters: it stores the value, sets presence bit 0x4 and notifies, and even
      // false sets the bit.
      includeData_ = value;
      bitField0_ |= 0x00000004;
      onChanged();
      return this;
    }
    /**
     * <code>bool include_data = 3;</code>
     * @return This builder for chaining.
     */
    public Builder clearIncludeData() {
      bitField0_ = (bitField0_ & ~0x00000004);
      includeData_ = false;
      onChanged();
      return this;
    }

    private boolean includeMetaStandard_ ;
    /**
     * <code>bool include_meta_standard = 4;</code>
     * @return The includeMetaStandard.
     */
    @java.lang.Override
    public boolean getIncludeMetaStandard() {
      return includeMetaStandard_;
    }
    /**
     * <code>bool include_meta_standard = 4;</code>
     * @param value The includeMetaStandard to set.
     * @return This builder for chaining.
     */
    public Builder setIncludeMetaStandard(boolean value) {

      includeMetaStandard_ = value;
      bitField0_ |= 0x00000008;
      onChanged();
      return this;
    }
    /**
     * <code>bool include_meta_standard = 4;</code>
     * @return This builder for chaining.
     */
    public Builder clearIncludeMetaStandard() {
      bitField0_ = (bitField0_ & ~0x00000008);
      includeMetaStandard_ = false;
      onChanged();
      return this;
    }

    private boolean includeMetaExtras_ ;
    /**
     * <code>bool include_meta_extras = 5;</code>
     * @return The includeMetaExtras.
     */
    @java.lang.Override
    public boolean getIncludeMetaExtras() {
      return includeMetaExtras_;
    }
    /**
     * <code>bool include_meta_extras = 5;</code>
     * @param value The includeMetaExtras to set.
     * @return This builder for chaining.
     */
    public Builder setIncludeMetaExtras(boolean value) {

      includeMetaExtras_ = value;
      bitField0_ |= 0x00000010;
      onChanged();
      return this;
    }
    /**
     * <code>bool include_meta_extras = 5;</code>
     * @return This builder for chaining.
     */
    public Builder clearIncludeMetaExtras() {
      bitField0_ = (bitField0_ & ~0x00000010);
      includeMetaExtras_ = false;
      onChanged();
      return this;
    }

    private boolean includeMs1_ ;
    /**
     * <code>bool include_ms1 = 7;</code>
     * @return The includeMs1.
     */
    @java.lang.Override
    public boolean getIncludeMs1() {
      return includeMs1_;
    }
    /**
     * <code>bool include_ms1 = 7;</code>
     * @param value The includeMs1 to set.
     * @return This builder for chaining.
     */
    public Builder setIncludeMs1(boolean value) {

      includeMs1_ = value;
      bitField0_ |= 0x00000020;
      onChanged();
      return this;
    }
    /**
     * <code>bool include_ms1 = 7;</code>
     * @return This builder for chaining.
     */
    public Builder clearIncludeMs1() {
      bitField0_ = (bitField0_ & ~0x00000020);
      includeMs1_ = false;
      onChanged();
      return this;
    }

    private boolean includeMs2_ ;
    /**
     * <code>bool include_ms2 = 8;</code>
     * @return The includeMs2.
     */
    @java.lang.Override
    public boolean getIncludeMs2() {
      return includeMs2_;
    }
    /**
     * <code>bool include_ms2 = 8;</code>
     * @param value The includeMs2 to set.
     * @return This builder for chaining.
     */
    public Builder setIncludeMs2(boolean value) {

      // Bit 0x40 belongs to field 8, one step behind the field number because bits count declared
      // fields only.
      includeMs2_ = value;
      bitField0_ |= 0x00000040;
      onChanged();
      return this;
    }
    /**
     * <code>bool include_ms2 = 8;</code>
     * @return This builder for chaining.
     */
    public Builder clearIncludeMs2() {
      bitField0_ = (bitField0_ & ~0x00000040);
      includeMs2_ = false;
      onChanged();
      return this;
    }

    private boolean includeMs3_ ;
    /**
     * <code>bool include_ms3 = 9;</code>
     * @return The includeMs3.
     */
    @java.lang.Override
    public boolean getIncludeMs3() {
      return includeMs3_;
    }
    /**
     * <code>bool include_ms3 = 9;</code>
     * @param value The includeMs3 to set.
     * @return This builder for chaining.
     */
    public Builder setIncludeMs3(boolean value) {

      includeMs3_ = value;
      bitField0_ |= 0x00000080;
      onChanged();
      return this;
    }
    /**
     * <code>bool include_ms3 = 9;</code>
     * @return This builder for chaining.
     */
    public Builder clearIncludeMs3() {
      bitField0_ = (bitField0_ & ~0x00000080);
      includeMs3_ = false;
      onChanged();
      return this;
    }

    private boolean loadMs2Resolutions_ ;
    /**
     * <code>bool load_ms2_resolutions = 10;</code>
     * @return The loadMs2Resolutions.
     */
    @java.lang.Override
    public boolean getLoadMs2Resolutions() {
      return loadMs2Resolutions_;
    }
    /**
     * <code>bool load_ms2_resolutions = 10;</code>
     * @param value The loadMs2Resolutions to set.
     * @return This builder for chaining.
     */
    public Builder setLoadMs2Resolutions(boolean value) {

      // Bit 0x100 is the ninth declared field, field number 10.
      loadMs2Resolutions_ = value;
      bitField0_ |= 0x00000100;
      onChanged();
      return this;
    }
    /**
     * <code>bool load_ms2_resolutions = 10;</code>
     * @return This builder for chaining.
     */
    public Builder clearLoadMs2Resolutions() {
      bitField0_ = (bitField0_ & ~0x00000100);
      loadMs2Resolutions_ = false;
      onChanged();
      return this;
    }

    private boolean loadMs3Resolutions_ ;
    /**
     * <code>bool load_ms3_resolutions = 11;</code>
     * @return The loadMs3Resolutions.
     */
    @java.lang.Override
    public boolean getLoadMs3Resolutions() {
      return loadMs3Resolutions_;
    }
    /**
     * <code>bool load_ms3_resolutions = 11;</code>
     * @param value The loadMs3Resolutions to set.
     * @return This builder for chaining.
     */
    public Builder setLoadMs3Resolutions(boolean value) {

      loadMs3Resolutions_ = value;
      bitField0_ |= 0x00000200;
      onChanged();
      return this;
    }
    /**
     * <code>bool load_ms3_resolutions = 11;</code>
     * @return This builder for chaining.
     */
    public Builder clearLoadMs3Resolutions() {
      bitField0_ = (bitField0_ & ~0x00000200);
      loadMs3Resolutions_ = false;
      onChanged();
      return this;
    }

    private boolean loadMs2Noises_ ;
    /**
     * <code>bool load_ms2_noises = 13;</code>
     * @return The loadMs2Noises.
     */
    @java.lang.Override
    public boolean getLoadMs2Noises() {
      return loadMs2Noises_;
    }
    /**
     * <code>bool load_ms2_noises = 13;</code>
     * @param value The loadMs2Noises to set.
     * @return This builder for chaining.
     */
    public Builder setLoadMs2Noises(boolean value) {

      // Field 13 takes bit 0x400, the bit that field 12 would have by number order, because field
      // 12 is declared last.
      loadMs2Noises_ = value;
      bitField0_ |= 0x00000400;
      onChanged();
      return this;
    }
    /**
     * <code>bool load_ms2_noises = 13;</code>
     * @return This builder for chaining.
     */
    public Builder clearLoadMs2Noises() {
      bitField0_ = (bitField0_ & ~0x00000400);
      loadMs2Noises_ = false;
      onChanged();
      return this;
    }

    private boolean loadMs3Noises_ ;
    /**
     * <code>bool load_ms3_noises = 14;</code>
     * @return The loadMs3Noises.
     */
    @java.lang.Override
    public boolean getLoadMs3Noises() {
      return loadMs3Noises_;
    }
    /**
     * <code>bool load_ms3_noises = 14;</code>
     * @param value The loadMs3Noises to set.
     * @return This builder for chaining.
     */
    public Builder setLoadMs3Noises(boolean value) {

      loadMs3Noises_ = value;
      // Field 14 takes bit 0x800.
      bitField0_ |= 0x00000800;
      onChanged();
      return this;
    }
    /**
     * <code>bool load_ms3_noises = 14;</code>
     * @return This builder for chaining.
     */
    public Builder clearLoadMs3Noises() {
      bitField0_ = (bitField0_ & ~0x00000800);
      loadMs3Noises_ = false;
      onChanged();
      return this;
    }

    private boolean isForceRecentroid_ ;
    /**
     * <code>bool isForceRecentroid = 12;</code>
     * @return The isForceRecentroid.
     */
    @java.lang.Override
    public boolean getIsForceRecentroid() {
      return isForceRecentroid_;
    }
    /**
     * <code>bool isForceRecentroid = 12;</code>
     * @param value The isForceRecentroid to set.
     * @return This builder for chaining.
     */
    public Builder setIsForceRecentroid(boolean value) {

      isForceRecentroid_ = value;
      // Field 12 takes the highest bit, 0x1000, matching buildPartial0 and parse case 96.
      bitField0_ |= 0x00001000;
      onChanged();
      return this;
    }
    /**
     * <code>bool isForceRecentroid = 12;</code>
     * @return This builder for chaining.
     */
    public Builder clearIsForceRecentroid() {
      // Only bit 0x1000 is cleared, and the other presence bits are kept.
      bitField0_ = (bitField0_ & ~0x00001000);
      isForceRecentroid_ = false;
      onChanged();
      return this;
    }
    @java.lang.Override
    public final Builder setUnknownFields(
        final com.google.protobuf.UnknownFieldSet unknownFields) {
      // The unknown-field overrides are final and only defer to the base class, so subclasses of
      // Builder cannot change how unknown data is kept.
      return super.setUnknownFields(unknownFields);
    }

    @java.lang.Override
    public final Builder mergeUnknownFields(
        final com.google.protobuf.UnknownFieldSet unknownFields) {
      return super.mergeUnknownFields(unknownFields);
    }


    // @@protoc_insertion_point(builder_scope:com.norterix.batmass.io.ms.api.GetFramesByIndexRequest)
  }

  // @@protoc_insertion_point(class_scope:com.norterix.batmass.io.ms.api.GetFramesByIndexRequest)
  private static final com.norterix.batmass.io.ms.api.GetFramesByIndexRequest DEFAULT_INSTANCE;
  static {
    // Created once when the class loads, with all values 0 or false. newBuilder starts from it,
    // and mergeFrom compares against it by identity.
    DEFAULT_INSTANCE = new com.norterix.batmass.io.ms.api.GetFramesByIndexRequest();
  }

  public static com.norterix.batmass.io.ms.api.GetFramesByIndexRequest getDefaultInstance() {
    // Always returns the same shared instance, which is why the identity check in mergeFrom works.
    return DEFAULT_INSTANCE;
  }

  private static final com.google.protobuf.Parser<GetFramesByIndexRequest>
      PARSER = new com.google.protobuf.AbstractParser<GetFramesByIndexRequest>() {
    @java.lang.Override
    public GetFramesByIndexRequest parsePartialFrom(
        com.google.protobuf.CodedInputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      // Parses into a fresh builder. The failure paths below all attach whatever was read so far,
      // through buildPartial, so callers can inspect the partial message from the exception.
      Builder builder = newBuilder();
      try {
        builder.mergeFrom(input, extensionRegistry);
      } catch (com.google.protobuf.InvalidProtocolBufferException e) {
        throw e.setUnfinishedMessage(builder.buildPartial());
      } catch (com.google.protobuf.UninitializedMessageException e) {
        // A missing required field would surface here as UninitializedMessageException. It is
        // converted so that every failure reaches the caller as InvalidProtocolBufferException.
        throw e.asInvalidProtocolBufferException().setUnfinishedMessage(builder.buildPartial());
      } catch (java.io.IOException e) {
        // A plain I/O failure is wrapped in the same exception type, so all failures carry the
        // unfinished message.
        throw new com.google.protobuf.InvalidProtocolBufferException(e)
            .setUnfinishedMessage(builder.buildPartial());
      }
      // No initialization check is done here. AbstractParser's public parseFrom methods perform
      // that check after calling parsePartialFrom.
      return builder.buildPartial();
    }
  };

  public static com.google.protobuf.Parser<GetFramesByIndexRequest> parser() {
    // Exposes the single shared parser, which keeps no per-call state and can be reused for every
    // parse.
    return PARSER;
  }

  @java.lang.Override
  public com.google.protobuf.Parser<GetFramesByIndexRequest> getParserForType() {
    return PARSER;
  }

  @java.lang.Override
  public com.norterix.batmass.io.ms.api.GetFramesByIndexRequest getDefaultInstanceForType() {
    return DEFAULT_INSTANCE;
  }

}
