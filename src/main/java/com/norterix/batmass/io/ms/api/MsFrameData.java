package com.norterix.batmass.io.ms.api;

/**
 * Protobuf type {@code com.norterix.batmass.io.ms.api.MsFrameData}
 */
public final class MsFrameData extends
    com.google.protobuf.GeneratedMessageV3 implements
    // @@protoc_insertion_point(message_implements:com.norterix.batmass.io.ms.api.MsFrameData)
    MsFrameDataOrBuilder {
/**
 * The message is serializable through the protobuf base class; this field only fixes the Java
 * serialization id.
 */
private static final long serialVersionUID = 0L;
  /**
   * This holds presence bits only for the four optional fields: 0x1 resolutions, 0x2
   * resolutions_data_type, 0x4 noises, 0x8 noises_data_type.
   */
  private int bitField0_;
  // Use MsFrameData.newBuilder() to construct.
  private MsFrameData(com.google.protobuf.GeneratedMessageV3.Builder<?> builder) {
    super(builder);
  }
  /**
   * Builds the default instance; every field holds its default, and no presence bit is set.
   */
  private MsFrameData() {
    isProfile_ = 0;
    spectraLengths_ = emptyIntList();
    intensities_ = com.google.protobuf.ByteString.EMPTY;
    intensitiesDataType_ = 0;
    masses_ = com.google.protobuf.ByteString.EMPTY;
    massesDataType_ = 0;
    resolutions_ = com.google.protobuf.ByteString.EMPTY;
    resolutionsDataType_ = 0;
    noises_ = com.google.protobuf.ByteString.EMPTY;
    noisesDataType_ = 0;
    byteOrder_ = 0;
  }

  @java.lang.Override
  @SuppressWarnings({"unused"})
  protected java.lang.Object newInstance(
      UnusedPrivateParameter unused) {
    return new MsFrameData();
  }

  /**
   * The descriptor comes from the generated outer class and is shared by the message and its
   * builder.
   */
  public static final com.google.protobuf.Descriptors.Descriptor
      getDescriptor() {
    return BatmassIoMsApi.internal_static_com_norterix_batmass_io_ms_api_MsFrameData_descriptor;
  }

  /**
   * The accessor table is initialized lazily, on first reflective access.
   */
  @java.lang.Override
  protected FieldAccessorTable
      internalGetFieldAccessorTable() {
    return BatmassIoMsApi.internal_static_com_norterix_batmass_io_ms_api_MsFrameData_fieldAccessorTable
        .ensureFieldAccessorsInitialized(
            MsFrameData.class, MsFrameData.Builder.class);
  }

  public static final int IS_PROFILE_FIELD_NUMBER = 1;
  private int isProfile_ = 0;
  /**
   * <code>.com.norterix.batmass.io.ms.api.TriState is_profile = 1;</code>
   * @return The enum numeric value on the wire for isProfile.
   */
  @java.lang.Override public int getIsProfileValue() {
    return isProfile_;
  }
  /**
   * <code>.com.norterix.batmass.io.ms.api.TriState is_profile = 1;</code>
   * @return The isProfile.
   */
  @java.lang.Override public com.norterix.batmass.io.ms.api.TriState getIsProfile() {
    // A wire number with no matching constant, for example one from a newer schema, maps to
    // UNRECOGNIZED rather than null; getIsProfileValue still returns the raw number.
    com.norterix.batmass.io.ms.api.TriState result = com.norterix.batmass.io.ms.api.TriState.forNumber(isProfile_);
    return result == null ? com.norterix.batmass.io.ms.api.TriState.UNRECOGNIZED : result;
  }

  public static final int COUNT_SPECTRA_FIELD_NUMBER = 2;
  private int countSpectra_ = 0;
  /**
   * <code>int32 count_spectra = 2;</code>
   * @return The countSpectra.
   */
  @java.lang.Override
  public int getCountSpectra() {
    return countSpectra_;
  }

  public static final int SPECTRA_LENGTHS_FIELD_NUMBER = 3;
  private com.google.protobuf.Internal.IntList spectraLengths_ =
      emptyIntList();
  /**
   * <code>repeated int32 spectra_lengths = 3;</code>
   * @return A list containing the spectraLengths.
   */
  @java.lang.Override
  public java.util.List<java.lang.Integer>
      getSpectraLengthsList() {
    return spectraLengths_;
  }
  /**
   * <code>repeated int32 spectra_lengths = 3;</code>
   * @return The count of spectraLengths.
   */
  public int getSpectraLengthsCount() {
    return spectraLengths_.size();
  }
  /**
   * <code>repeated int32 spectra_lengths = 3;</code>
   * @param index The index of the element to return.
   * @return The spectraLengths at the given index.
   */
  public int getSpectraLengths(int index) {
    return spectraLengths_.getInt(index);
  }
  /**
   * -1 until getSerializedSize has run; writeTo depends on it being filled first.
   */
  private int spectraLengthsMemoizedSerializedSize = -1;

  public static final int INTENSITIES_FIELD_NUMBER = 4;
  private com.google.protobuf.ByteString intensities_ = com.google.protobuf.ByteString.EMPTY;
  /**
   * <pre>
   * bytes
   * </pre>
   *
   * <code>bytes intensities = 4;</code>
   * @return The intensities.
   */
  @java.lang.Override
  public com.google.protobuf.ByteString getIntensities() {
    return intensities_;
  }

  public static final int INTENSITIES_DATA_TYPE_FIELD_NUMBER = 5;
  private int intensitiesDataType_ = 0;
  /**
   * <code>.com.norterix.batmass.io.ms.api.DataType intensities_data_type = 5;</code>
   * @return The enum numeric value on the wire for intensitiesDataType.
   */
  @java.lang.Override public int getIntensitiesDataTypeValue() {
    return intensitiesDataType_;
  }
  /**
   * <code>.com.norterix.batmass.io.ms.api.DataType intensities_data_type = 5;</code>
   * @return The intensitiesDataType.
   */
  @java.lang.Override public com.norterix.batmass.io.ms.api.DataType getIntensitiesDataType() {
    com.norterix.batmass.io.ms.api.DataType result = com.norterix.batmass.io.ms.api.DataType.forNumber(intensitiesDataType_);
    return result == null ? com.norterix.batmass.io.ms.api.DataType.UNRECOGNIZED : result;
  }

  public static final int MASSES_FIELD_NUMBER = 6;
  private com.google.protobuf.ByteString masses_ = com.google.protobuf.ByteString.EMPTY;
  /**
   * <pre>
   * bytes
   * </pre>
   *
   * <code>bytes masses = 6;</code>
   * @return The masses.
   */
  @java.lang.Override
  public com.google.protobuf.ByteString getMasses() {
    return masses_;
  }

  public static final int MASSES_DATA_TYPE_FIELD_NUMBER = 7;
  private int massesDataType_ = 0;
  /**
   * <code>.com.norterix.batmass.io.ms.api.DataType masses_data_type = 7;</code>
   * @return The enum numeric value on the wire for massesDataType.
   */
  @java.lang.Override public int getMassesDataTypeValue() {
    return massesDataType_;
  }
  /**
   * <code>.com.norterix.batmass.io.ms.api.DataType masses_data_type = 7;</code>
   * @return The massesDataType.
   */
  @java.lang.Override public com.norterix.batmass.io.ms.api.DataType getMassesDataType() {
    com.norterix.batmass.io.ms.api.DataType result = com.norterix.batmass.io.ms.api.DataType.forNumber(massesDataType_);
    return result == null ? com.norterix.batmass.io.ms.api.DataType.UNRECOGNIZED : result;
  }

  public static final int RESOLUTIONS_FIELD_NUMBER = 9;
  private com.google.protobuf.ByteString resolutions_ = com.google.protobuf.ByteString.EMPTY;
  /**
   * <pre>
   * bytes; optional
   * </pre>
   *
   * <code>optional bytes resolutions = 9;</code>
   * @return Whether the resolutions field is set.
   */
  @java.lang.Override
  public boolean hasResolutions() {
    // Only the optional fields have a has-method; the other scalar fields cannot tell unset apart
    // from an explicit default.
    return ((bitField0_ & 0x00000001) != 0);
  }
  /**
   * <pre>
   * bytes; optional
   * </pre>
   *
   * <code>optional bytes resolutions = 9;</code>
   * @return The resolutions.
   */
  @java.lang.Override
  public com.google.protobuf.ByteString getResolutions() {
    return resolutions_;
  }

  public static final int RESOLUTIONS_DATA_TYPE_FIELD_NUMBER = 10;
  private int resolutionsDataType_ = 0;
  /**
   * <code>optional .com.norterix.batmass.io.ms.api.DataType resolutions_data_type = 10;</code>
   * @return Whether the resolutionsDataType field is set.
   */
  @java.lang.Override public boolean hasResolutionsDataType() {
    return ((bitField0_ & 0x00000002) != 0);
  }
  /**
   * <code>optional .com.norterix.batmass.io.ms.api.DataType resolutions_data_type = 10;</code>
   * @return The enum numeric value on the wire for resolutionsDataType.
   */
  @java.lang.Override public int getResolutionsDataTypeValue() {
    return resolutionsDataType_;
  }
  /**
   * <code>optional .com.norterix.batmass.io.ms.api.DataType resolutions_data_type = 10;</code>
   * @return The resolutionsDataType.
   */
  @java.lang.Override public com.norterix.batmass.io.ms.api.DataType getResolutionsDataType() {
    com.norterix.batmass.io.ms.api.DataType result = com.norterix.batmass.io.ms.api.DataType.forNumber(resolutionsDataType_);
    return result == null ? com.norterix.batmass.io.ms.api.DataType.UNRECOGNIZED : result;
  }

  public static final int NOISES_FIELD_NUMBER = 11;
  private com.google.protobuf.ByteString noises_ = com.google.protobuf.ByteString.EMPTY;
  /**
   * <pre>
   * bytes; optional
   * </pre>
   *
   * <code>optional bytes noises = 11;</code>
   * @return Whether the noises field is set.
   */
  @java.lang.Override
  public boolean hasNoises() {
    return ((bitField0_ & 0x00000004) != 0);
  }
  /**
   * <pre>
   * bytes; optional
   * </pre>
   *
   * <code>optional bytes noises = 11;</code>
   * @return The noises.
   */
  @java.lang.Override
  public com.google.protobuf.ByteString getNoises() {
    return noises_;
  }

  public static final int NOISES_DATA_TYPE_FIELD_NUMBER = 12;
  private int noisesDataType_ = 0;
  /**
   * <code>optional .com.norterix.batmass.io.ms.api.DataType noises_data_type = 12;</code>
   * @return Whether the noisesDataType field is set.
   */
  @java.lang.Override public boolean hasNoisesDataType() {
    return ((bitField0_ & 0x00000008) != 0);
  }
  /**
   * <code>optional .com.norterix.batmass.io.ms.api.DataType noises_data_type = 12;</code>
   * @return The enum numeric value on the wire for noisesDataType.
   */
  @java.lang.Override public int getNoisesDataTypeValue() {
    return noisesDataType_;
  }
  /**
   * <code>optional .com.norterix.batmass.io.ms.api.DataType noises_data_type = 12;</code>
   * @return The noisesDataType.
   */
  @java.lang.Override public com.norterix.batmass.io.ms.api.DataType getNoisesDataType() {
    com.norterix.batmass.io.ms.api.DataType result = com.norterix.batmass.io.ms.api.DataType.forNumber(noisesDataType_);
    return result == null ? com.norterix.batmass.io.ms.api.DataType.UNRECOGNIZED : result;
  }

  public static final int BYTE_ORDER_FIELD_NUMBER = 8;
  private int byteOrder_ = 0;
  /**
   * <code>.com.norterix.batmass.io.ms.api.ByteOrder byte_order = 8;</code>
   * @return The enum numeric value on the wire for byteOrder.
   */
  @java.lang.Override public int getByteOrderValue() {
    return byteOrder_;
  }
  /**
   * <code>.com.norterix.batmass.io.ms.api.ByteOrder byte_order = 8;</code>
   * @return The byteOrder.
   */
  @java.lang.Override public com.norterix.batmass.io.ms.api.ByteOrder getByteOrder() {
    com.norterix.batmass.io.ms.api.ByteOrder result = com.norterix.batmass.io.ms.api.ByteOrder.forNumber(byteOrder_);
    return result == null ? com.norterix.batmass.io.ms.api.ByteOrder.UNRECOGNIZED : result;
  }

  private byte memoizedIsInitialized = -1;
  @java.lang.Override
  public final boolean isInitialized() {
    // Memoized as 1 for true, 0 for false and -1 for not yet checked; this message has no required
    // fields, so the check always ends in true.
    byte isInitialized = memoizedIsInitialized;
    if (isInitialized == 1) return true;
    if (isInitialized == 0) return false;

    memoizedIsInitialized = 1;
    return true;
  }

  @java.lang.Override
  public void writeTo(com.google.protobuf.CodedOutputStream output)
                      throws java.io.IOException {
    // Sizes are computed first because this call also fills spectraLengthsMemoizedSerializedSize,
    // which the packed spectra_lengths header below writes as its length prefix; skipping it would
    // write a stale length on the first call.
    getSerializedSize();
    // Fields equal to their default value are left off the wire, so a reader sees them as defaults
    // either way; getSerializedSize must apply the same checks or the sizes will disagree.
    if (isProfile_ != com.norterix.batmass.io.ms.api.TriState.UNKNOWN.getNumber()) {
      output.writeEnum(1, isProfile_);
    }
    if (countSpectra_ != 0) {
      output.writeInt32(2, countSpectra_);
    }
    if (getSpectraLengthsList().size() > 0) {
      // Tag 26 is field 3 with wire type 2 (3 << 3 | 2 = 26): spectra_lengths is written packed,
      // as one length-prefixed block rather than one tag per element.
      output.writeUInt32NoTag(26);
      // The payload length is the varint byte count summed in getSerializedSize, not the element
      // count; for example, lengths 5 and 300 give 1 + 2 = 3 bytes.
      output.writeUInt32NoTag(spectraLengthsMemoizedSerializedSize);
    }
    // Elements are written without tags because they sit inside the packed block opened above; on
    // an empty list neither the header nor any element is written.
    for (int i = 0; i < spectraLengths_.size(); i++) {
      output.writeInt32NoTag(spectraLengths_.getInt(i));
    }
    if (!intensities_.isEmpty()) {
      output.writeBytes(4, intensities_);
    }
    if (intensitiesDataType_ != com.norterix.batmass.io.ms.api.DataType.DOUBLE.getNumber()) {
      output.writeEnum(5, intensitiesDataType_);
    }
    if (!masses_.isEmpty()) {
      output.writeBytes(6, masses_);
    }
    if (massesDataType_ != com.norterix.batmass.io.ms.api.DataType.DOUBLE.getNumber()) {
      output.writeEnum(7, massesDataType_);
    }
    // byte_order is field 8, so it is written here between fields 7 and 9, keeping ascending
    // field-number order even though it is declared after field 12.
    if (byteOrder_ != com.norterix.batmass.io.ms.api.ByteOrder.LE.getNumber()) {
      output.writeEnum(8, byteOrder_);
    }
    // The optional fields are written whenever their presence bit is set, even when the value
    // equals the default, so an explicitly set empty value survives a round trip.
    if (((bitField0_ & 0x00000001) != 0)) {
      output.writeBytes(9, resolutions_);
    }
    if (((bitField0_ & 0x00000002) != 0)) {
      output.writeEnum(10, resolutionsDataType_);
    }
    if (((bitField0_ & 0x00000004) != 0)) {
      output.writeBytes(11, noises_);
    }
    if (((bitField0_ & 0x00000008) != 0)) {
      output.writeEnum(12, noisesDataType_);
    }
    // Unknown fields kept from parsing are written back last, so data from a newer schema is not
    // lost on re-serialization.
    getUnknownFields().writeTo(output);
  }

  @java.lang.Override
  public int getSerializedSize() {
    // The size is memoized; -1 means not yet computed. This is only valid because a built message
    // never changes.
    int size = memoizedSize;
    if (size != -1) return size;

    size = 0;
    if (isProfile_ != com.norterix.batmass.io.ms.api.TriState.UNKNOWN.getNumber()) {
      size += com.google.protobuf.CodedOutputStream
        .computeEnumSize(1, isProfile_);
    }
    if (countSpectra_ != 0) {
      size += com.google.protobuf.CodedOutputStream
        .computeInt32Size(2, countSpectra_);
    }
    {
      // dataSize holds only the packed element bytes; the tag and length prefix are added
      // separately below.
      int dataSize = 0;
      for (int i = 0; i < spectraLengths_.size(); i++) {
        dataSize += com.google.protobuf.CodedOutputStream
          .computeInt32SizeNoTag(spectraLengths_.getInt(i));
      }
      size += dataSize;
      if (!getSpectraLengthsList().isEmpty()) {
        // One byte for the tag 26, which always fits in a single varint byte.
        size += 1;
        size += com.google.protobuf.CodedOutputStream
            .computeInt32SizeNoTag(dataSize);
      }
      // Stored for writeTo, which needs the payload length before it writes the elements; it is
      // refreshed on every real computation.
      spectraLengthsMemoizedSerializedSize = dataSize;
    }
    if (!intensities_.isEmpty()) {
      size += com.google.protobuf.CodedOutputStream
        .computeBytesSize(4, intensities_);
    }
    if (intensitiesDataType_ != com.norterix.batmass.io.ms.api.DataType.DOUBLE.getNumber()) {
      size += com.google.protobuf.CodedOutputStream
        .computeEnumSize(5, intensitiesDataType_);
    }
    if (!masses_.isEmpty()) {
      size += com.google.protobuf.CodedOutputStream
        .computeBytesSize(6, masses_);
    }
    if (massesDataType_ != com.norterix.batmass.io.ms.api.DataType.DOUBLE.getNumber()) {
      size += com.google.protobuf.CodedOutputStream
        .computeEnumSize(7, massesDataType_);
    }
    if (byteOrder_ != com.norterix.batmass.io.ms.api.ByteOrder.LE.getNumber()) {
      size += com.google.protobuf.CodedOutputStream
        .computeEnumSize(8, byteOrder_);
    }
    if (((bitField0_ & 0x00000001) != 0)) {
      size += com.google.protobuf.CodedOutputStream
        .computeBytesSize(9, resolutions_);
    }
    if (((bitField0_ & 0x00000002) != 0)) {
      size += com.google.protobuf.CodedOutputStream
        .computeEnumSize(10, resolutionsDataType_);
    }
    if (((bitField0_ & 0x00000004) != 0)) {
      size += com.google.protobuf.CodedOutputStream
        .computeBytesSize(11, noises_);
    }
    if (((bitField0_ & 0x00000008) != 0)) {
      size += com.google.protobuf.CodedOutputStream
        .computeEnumSize(12, noisesDataType_);
    }
    size += getUnknownFields().getSerializedSize();
    memoizedSize = size;
    return size;
  }

  @java.lang.Override
  public boolean equals(final java.lang.Object obj) {
    // Same reference short-cuts the whole comparison.
    if (obj == this) {
     return true;
    }
    // Other message types fall back to the generic descriptor-based comparison.
    if (!(obj instanceof com.norterix.batmass.io.ms.api.MsFrameData)) {
      return super.equals(obj);
    }
    com.norterix.batmass.io.ms.api.MsFrameData other = (com.norterix.batmass.io.ms.api.MsFrameData) obj;

    if (isProfile_ != other.isProfile_) return false;
    if (getCountSpectra()
        != other.getCountSpectra()) return false;
    if (!getSpectraLengthsList()
        .equals(other.getSpectraLengthsList())) return false;
    if (!getIntensities()
        .equals(other.getIntensities())) return false;
    if (intensitiesDataType_ != other.intensitiesDataType_) return false;
    if (!getMasses()
        .equals(other.getMasses())) return false;
    if (massesDataType_ != other.massesDataType_) return false;
    // Optional fields must match in presence first, and their values are compared only when set,
    // so a set-but-empty value differs from an unset one.
    if (hasResolutions() != other.hasResolutions()) return false;
    if (hasResolutions()) {
      if (!getResolutions()
          .equals(other.getResolutions())) return false;
    }
    if (hasResolutionsDataType() != other.hasResolutionsDataType()) return false;
    if (hasResolutionsDataType()) {
      if (resolutionsDataType_ != other.resolutionsDataType_) return false;
    }
    if (hasNoises() != other.hasNoises()) return false;
    if (hasNoises()) {
      if (!getNoises()
          .equals(other.getNoises())) return false;
    }
    if (hasNoisesDataType() != other.hasNoisesDataType()) return false;
    if (hasNoisesDataType()) {
      if (noisesDataType_ != other.noisesDataType_) return false;
    }
    // Fields are compared in declaration order, so byte_order comes last even though its field
    // number is 8.
    if (byteOrder_ != other.byteOrder_) return false;
    // Unknown fields take part in equality, so two messages with the same known fields but
    // different unknown data are not equal.
    if (!getUnknownFields().equals(other.getUnknownFields())) return false;
    return true;
  }

  @java.lang.Override
  public int hashCode() {
    // 0 marks an uncomputed hash; a message whose real hash is 0 is simply recomputed each time,
    // with the same result.
    if (memoizedHashCode != 0) {
      return memoizedHashCode;
    }
    int hash = 41;
    // The descriptor is mixed in so messages of different types with equal fields are unlikely to
    // collide.
    hash = (19 * hash) + getDescriptor().hashCode();
    hash = (37 * hash) + IS_PROFILE_FIELD_NUMBER;
    hash = (53 * hash) + isProfile_;
    hash = (37 * hash) + COUNT_SPECTRA_FIELD_NUMBER;
    hash = (53 * hash) + getCountSpectra();
    // An empty repeated field adds nothing, matching equals, which treats an empty list the same
    // whether it was never set or cleared.
    if (getSpectraLengthsCount() > 0) {
      hash = (37 * hash) + SPECTRA_LENGTHS_FIELD_NUMBER;
      hash = (53 * hash) + getSpectraLengthsList().hashCode();
    }
    hash = (37 * hash) + INTENSITIES_FIELD_NUMBER;
    hash = (53 * hash) + getIntensities().hashCode();
    hash = (37 * hash) + INTENSITIES_DATA_TYPE_FIELD_NUMBER;
    hash = (53 * hash) + intensitiesDataType_;
    hash = (37 * hash) + MASSES_FIELD_NUMBER;
    hash = (53 * hash) + getMasses().hashCode();
    hash = (37 * hash) + MASSES_DATA_TYPE_FIELD_NUMBER;
    hash = (53 * hash) + massesDataType_;
    // Optional fields contribute only when present, in line with equals.
    if (hasResolutions()) {
      hash = (37 * hash) + RESOLUTIONS_FIELD_NUMBER;
      hash = (53 * hash) + getResolutions().hashCode();
    }
    if (hasResolutionsDataType()) {
      hash = (37 * hash) + RESOLUTIONS_DATA_TYPE_FIELD_NUMBER;
      hash = (53 * hash) + resolutionsDataType_;
    }
    if (hasNoises()) {
      hash = (37 * hash) + NOISES_FIELD_NUMBER;
      hash = (53 * hash) + getNoises().hashCode();
    }
    if (hasNoisesDataType()) {
      hash = (37 * hash) + NOISES_DATA_TYPE_FIELD_NUMBER;
      hash = (53 * hash) + noisesDataType_;
    }
    hash = (37 * hash) + BYTE_ORDER_FIELD_NUMBER;
    hash = (53 * hash) + byteOrder_;
    // Unknown fields are hashed too, since equals compares them.
    hash = (29 * hash) + getUnknownFields().hashCode();
    memoizedHashCode = hash;
    return hash;
  }

  public static com.norterix.batmass.io.ms.api.MsFrameData parseFrom(
      java.nio.ByteBuffer data)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static com.norterix.batmass.io.ms.api.MsFrameData parseFrom(
      java.nio.ByteBuffer data,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static com.norterix.batmass.io.ms.api.MsFrameData parseFrom(
      com.google.protobuf.ByteString data)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static com.norterix.batmass.io.ms.api.MsFrameData parseFrom(
      com.google.protobuf.ByteString data,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static com.norterix.batmass.io.ms.api.MsFrameData parseFrom(byte[] data)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static com.norterix.batmass.io.ms.api.MsFrameData parseFrom(
      byte[] data,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  /**
   * Stream parsing reads to the end of the stream; parseDelimitedFrom instead reads a varint
   * length prefix first and then only that many bytes.
   */
  public static com.norterix.batmass.io.ms.api.MsFrameData parseFrom(java.io.InputStream input)
      throws java.io.IOException {
    return com.google.protobuf.GeneratedMessageV3
        .parseWithIOException(PARSER, input);
  }
  public static com.norterix.batmass.io.ms.api.MsFrameData parseFrom(
      java.io.InputStream input,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return com.google.protobuf.GeneratedMessageV3
        .parseWithIOException(PARSER, input, extensionRegistry);
  }
  public static com.norterix.batmass.io.ms.api.MsFrameData parseDelimitedFrom(java.io.InputStream input)
      throws java.io.IOException {
    return com.google.protobuf.GeneratedMessageV3
        .parseDelimitedWithIOException(PARSER, input);
  }
  public static com.norterix.batmass.io.ms.api.MsFrameData parseDelimitedFrom(
      java.io.InputStream input,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return com.google.protobuf.GeneratedMessageV3
        .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
  }
  public static com.norterix.batmass.io.ms.api.MsFrameData parseFrom(
      com.google.protobuf.CodedInputStream input)
      throws java.io.IOException {
    return com.google.protobuf.GeneratedMessageV3
        .parseWithIOException(PARSER, input);
  }
  public static com.norterix.batmass.io.ms.api.MsFrameData parseFrom(
      com.google.protobuf.CodedInputStream input,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return com.google.protobuf.GeneratedMessageV3
        .parseWithIOException(PARSER, input, extensionRegistry);
  }

  @java.lang.Override
  public Builder newBuilderForType() { return newBuilder(); }
  public static Builder newBuilder() {
    // Every new builder starts from the shared default instance, which holds all default values.
    return DEFAULT_INSTANCE.toBuilder();
  }
  public static Builder newBuilder(com.norterix.batmass.io.ms.api.MsFrameData prototype) {
    return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
  }
  @java.lang.Override
  public Builder toBuilder() {
    // Building from the default instance skips the merge, since there is nothing to copy.
    return this == DEFAULT_INSTANCE
        ? new Builder() : new Builder().mergeFrom(this);
  }

  @java.lang.Override
  protected Builder newBuilderForType(
      BuilderParent parent) {
    Builder builder = new Builder(parent);
    return builder;
  }
  /**
   * Protobuf type {@code com.norterix.batmass.io.ms.api.MsFrameData}
   */
  public static final class Builder extends
      com.google.protobuf.GeneratedMessageV3.Builder<Builder> implements
      // @@protoc_insertion_point(builder_implements:com.norterix.batmass.io.ms.api.MsFrameData)
      com.norterix.batmass.io.ms.api.MsFrameDataOrBuilder {
    public static final com.google.protobuf.Descriptors.Descriptor
        getDescriptor() {
      return BatmassIoMsApi.internal_static_com_norterix_batmass_io_ms_api_MsFrameData_descriptor;
    }

    @java.lang.Override
    protected FieldAccessorTable
        internalGetFieldAccessorTable() {
      return BatmassIoMsApi.internal_static_com_norterix_batmass_io_ms_api_MsFrameData_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              com.norterix.batmass.io.ms.api.MsFrameData.class, com.norterix.batmass.io.ms.api.MsFrameData.Builder.class);
    }

    // Construct using com.norterix.batmass.io.ms.api.MsFrameData.newBuilder()
    private Builder() {

    }

    private Builder(
        BuilderParent parent) {
      super(parent);

    }
    @java.lang.Override
    public Builder clear() {
      // Clearing the bit field together with the values makes every has-method report false again.
      super.clear();
      bitField0_ = 0;
      isProfile_ = 0;
      countSpectra_ = 0;
      spectraLengths_ = emptyIntList();
      intensities_ = com.google.protobuf.ByteString.EMPTY;
      intensitiesDataType_ = 0;
      masses_ = com.google.protobuf.ByteString.EMPTY;
      massesDataType_ = 0;
      resolutions_ = com.google.protobuf.ByteString.EMPTY;
      resolutionsDataType_ = 0;
      noises_ = com.google.protobuf.ByteString.EMPTY;
      noisesDataType_ = 0;
      byteOrder_ = 0;
      return this;
    }

    @java.lang.Override
    public com.google.protobuf.Descriptors.Descriptor
        getDescriptorForType() {
      return BatmassIoMsApi.internal_static_com_norterix_batmass_io_ms_api_MsFrameData_descriptor;
    }

    @java.lang.Override
    public com.norterix.batmass.io.ms.api.MsFrameData getDefaultInstanceForType() {
      return com.norterix.batmass.io.ms.api.MsFrameData.getDefaultInstance();
    }

    @java.lang.Override
    public com.norterix.batmass.io.ms.api.MsFrameData build() {
      com.norterix.batmass.io.ms.api.MsFrameData result = buildPartial();
      // Never throws for this type, because isInitialized is always true, but the check keeps
      // build consistent with the general contract.
      if (!result.isInitialized()) {
        throw newUninitializedMessageException(result);
      }
      return result;
    }

    @java.lang.Override
    public com.norterix.batmass.io.ms.api.MsFrameData buildPartial() {
      // The constructor copies only the base builder state; the field values are copied by
      // buildPartial0, and only when some builder bit is set.
      com.norterix.batmass.io.ms.api.MsFrameData result = new com.norterix.batmass.io.ms.api.MsFrameData(this);
      // With no bits set the result keeps all field defaults from its initializers, which makes
      // copying pointless.
      if (bitField0_ != 0) { buildPartial0(result); }
      onBuilt();
      return result;
    }

    /**
     * Builder bits mark every field touched (0x1 to 0x800, one per field in declaration order).
     * The message keeps only the four optional bits, so builder bits 0x80, 0x100, 0x200 and 0x400
     * are remapped to 0x1, 0x2, 0x4 and 0x8.
     */
    private void buildPartial0(com.norterix.batmass.io.ms.api.MsFrameData result) {
      int from_bitField0_ = bitField0_;
      if (((from_bitField0_ & 0x00000001) != 0)) {
        result.isProfile_ = isProfile_;
      }
      if (((from_bitField0_ & 0x00000002) != 0)) {
        result.countSpectra_ = countSpectra_;
      }
      if (((from_bitField0_ & 0x00000004) != 0)) {
        // The list is frozen before it is handed over, so the message and builder can share it;
        // any later builder edit copies it first through ensureSpectraLengthsIsMutable.
        spectraLengths_.makeImmutable();
        result.spectraLengths_ = spectraLengths_;
      }
      if (((from_bitField0_ & 0x00000008) != 0)) {
        result.intensities_ = intensities_;
      }
      if (((from_bitField0_ & 0x00000010) != 0)) {
        result.intensitiesDataType_ = intensitiesDataType_;
      }
      if (((from_bitField0_ & 0x00000020) != 0)) {
        result.masses_ = masses_;
      }
      if (((from_bitField0_ & 0x00000040) != 0)) {
        result.massesDataType_ = massesDataType_;
      }
      // Collects the presence bits the message keeps; the non-optional bits above only decide
      // whether a value is copied.
      int to_bitField0_ = 0;
      if (((from_bitField0_ & 0x00000080) != 0)) {
        result.resolutions_ = resolutions_;
        to_bitField0_ |= 0x00000001;
      }
      if (((from_bitField0_ & 0x00000100) != 0)) {
        result.resolutionsDataType_ = resolutionsDataType_;
        to_bitField0_ |= 0x00000002;
      }
      if (((from_bitField0_ & 0x00000200) != 0)) {
        result.noises_ = noises_;
        to_bitField0_ |= 0x00000004;
      }
      if (((from_bitField0_ & 0x00000400) != 0)) {
        result.noisesDataType_ = noisesDataType_;
        to_bitField0_ |= 0x00000008;
      }
      if (((from_bitField0_ & 0x00000800) != 0)) {
        result.byteOrder_ = byteOrder_;
      }
      // OR-ed in so presence bits already on the result are kept.
      result.bitField0_ |= to_bitField0_;
    }

    @java.lang.Override
    public Builder clone() {
      return super.clone();
    }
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
      // Same-type messages take the direct field-by-field merge; any other message goes through
      // the generic reflective merge.
      if (other instanceof com.norterix.batmass.io.ms.api.MsFrameData) {
        return mergeFrom((com.norterix.batmass.io.ms.api.MsFrameData)other);
      } else {
        super.mergeFrom(other);
        return this;
      }
    }

    public Builder mergeFrom(com.norterix.batmass.io.ms.api.MsFrameData other) {
      // Merging the default instance would change nothing, so it returns early.
      if (other == com.norterix.batmass.io.ms.api.MsFrameData.getDefaultInstance()) return this;
      // Non-optional scalars are merged only when non-default in the source, so a default in other
      // never overwrites a value already set here.
      if (other.isProfile_ != 0) {
        setIsProfileValue(other.getIsProfileValue());
      }
      if (other.getCountSpectra() != 0) {
        setCountSpectra(other.getCountSpectra());
      }
      // Repeated values are appended, not replaced: merging lengths [1, 2] into [3] gives [3, 1,
      // 2].
      if (!other.spectraLengths_.isEmpty()) {
        if (spectraLengths_.isEmpty()) {
          // When this list is empty it takes the source list directly instead of copying; it is
          // frozen so neither side can change the shared list, and a later add copies it.
          spectraLengths_ = other.spectraLengths_;
          spectraLengths_.makeImmutable();
          bitField0_ |= 0x00000004;
        } else {
          ensureSpectraLengthsIsMutable();
          spectraLengths_.addAll(other.spectraLengths_);
        }
        onChanged();
      }
      // This is a reference check against the shared EMPTY constant, not a length check; a source
      // holding any other zero-length ByteString would still be copied.
      if (other.getIntensities() != com.google.protobuf.ByteString.EMPTY) {
        setIntensities(other.getIntensities());
      }
      if (other.intensitiesDataType_ != 0) {
        setIntensitiesDataTypeValue(other.getIntensitiesDataTypeValue());
      }
      if (other.getMasses() != com.google.protobuf.ByteString.EMPTY) {
        setMasses(other.getMasses());
      }
      if (other.massesDataType_ != 0) {
        setMassesDataTypeValue(other.getMassesDataTypeValue());
      }
      // Optional fields are copied whenever the source has them set, even with default values, so
      // presence carries over.
      if (other.hasResolutions()) {
        setResolutions(other.getResolutions());
      }
      if (other.hasResolutionsDataType()) {
        setResolutionsDataType(other.getResolutionsDataType());
      }
      if (other.hasNoises()) {
        setNoises(other.getNoises());
      }
      if (other.hasNoisesDataType()) {
        setNoisesDataType(other.getNoisesDataType());
      }
      if (other.byteOrder_ != 0) {
        setByteOrderValue(other.getByteOrderValue());
      }
      // The source's unknown fields are merged into this builder's, not swapped in.
      this.mergeUnknownFields(other.getUnknownFields());
      onChanged();
      return this;
    }

    @java.lang.Override
    public final boolean isInitialized() {
      return true;
    }

    @java.lang.Override
    public Builder mergeFrom(
        com.google.protobuf.CodedInputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      // A registry is required even though this message declares no extensions; callers pass an
      // empty one.
      if (extensionRegistry == null) {
        throw new NullPointerException();
      }
      try {
        boolean done = false;
        while (!done) {
          int tag = input.readTag();
          switch (tag) {
            // Tag 0 means end of input, or end of the current length limit.
            case 0:
              done = true;
              break;
            case 8: {
              isProfile_ = input.readEnum();
              bitField0_ |= 0x00000001;
              break;
            } // case 8
            case 16: {
              countSpectra_ = input.readInt32();
              bitField0_ |= 0x00000002;
              break;
            } // case 16
            // Tag 24 is field 3 as a single unpacked varint (3 << 3 | 0 = 24); both the unpacked
            // form and the packed form in case 26 are accepted, and both append.
            case 24: {
              int v = input.readInt32();
              ensureSpectraLengthsIsMutable();
              spectraLengths_.addInt(v);
              break;
            } // case 24
            // The packed block is read under a pushed limit so the inner loop stops exactly at its
            // declared length; popLimit restores the outer limit for the fields that follow.
            case 26: {
              int length = input.readRawVarint32();
              int limit = input.pushLimit(length);
              ensureSpectraLengthsIsMutable();
              while (input.getBytesUntilLimit() > 0) {
                spectraLengths_.addInt(input.readInt32());
              }
              input.popLimit(limit);
              break;
            } // case 26
            case 34: {
              intensities_ = input.readBytes();
              bitField0_ |= 0x00000008;
              break;
            } // case 34
            case 40: {
              intensitiesDataType_ = input.readEnum();
              bitField0_ |= 0x00000010;
              break;
            } // case 40
            case 50: {
              masses_ = input.readBytes();
              bitField0_ |= 0x00000020;
              break;
            } // case 50
            case 56: {
              massesDataType_ = input.readEnum();
              bitField0_ |= 0x00000040;
              break;
            } // case 56
            // byte_order arrives as tag 64 (8 << 3 | 0) and sets builder bit 0x800, since the
            // builder bits follow declaration order, not field numbers.
            case 64: {
              byteOrder_ = input.readEnum();
              bitField0_ |= 0x00000800;
              break;
            } // case 64
            // Reading an optional field sets its presence bit even when the value read is empty.
            case 74: {
              resolutions_ = input.readBytes();
              bitField0_ |= 0x00000080;
              break;
            } // case 74
            case 80: {
              resolutionsDataType_ = input.readEnum();
              bitField0_ |= 0x00000100;
              break;
            } // case 80
            case 90: {
              noises_ = input.readBytes();
              bitField0_ |= 0x00000200;
              break;
            } // case 90
            case 96: {
              noisesDataType_ = input.readEnum();
              bitField0_ |= 0x00000400;
              break;
            } // case 96
            // Unknown tags are stored as unknown fields rather than dropped; a false return means
            // an end-group tag, which ends this message.
            default: {
              if (!super.parseUnknownField(input, extensionRegistry, tag)) {
                done = true; // was an endgroup tag
              }
              break;
            } // default:
          } // switch (tag)
        } // while (!done)
      } catch (com.google.protobuf.InvalidProtocolBufferException e) {
        // Wrapped I/O errors are unwrapped so callers see the underlying IOException.
        throw e.unwrapIOException();
      } finally {
        // Runs even on failure, so fields already read stay in the builder and listeners are told
        // of the change.
        onChanged();
      } // finally
      return this;
    }
    private int bitField0_;

    private int isProfile_ = 0;
    /**
     * <code>.com.norterix.batmass.io.ms.api.TriState is_profile = 1;</code>
     * @return The enum numeric value on the wire for isProfile.
     */
    @java.lang.Override public int getIsProfileValue() {
      return isProfile_;
    }
    /**
     * <code>.com.norterix.batmass.io.ms.api.TriState is_profile = 1;</code>
     * @param value The enum numeric value on the wire for isProfile to set.
     * @return This builder for chaining.
     */
    public Builder setIsProfileValue(int value) {
      isProfile_ = value;
      bitField0_ |= 0x00000001;
      onChanged();
      return this;
    }
    /**
     * <code>.com.norterix.batmass.io.ms.api.TriState is_profile = 1;</code>
     * @return The isProfile.
     */
    @java.lang.Override
    public com.norterix.batmass.io.ms.api.TriState getIsProfile() {
      com.norterix.batmass.io.ms.api.TriState result = com.norterix.batmass.io.ms.api.TriState.forNumber(isProfile_);
      return result == null ? com.norterix.batmass.io.ms.api.TriState.UNRECOGNIZED : result;
    }
    /**
     * <code>.com.norterix.batmass.io.ms.api.TriState is_profile = 1;</code>
     * @param value The isProfile to set.
     * @return This builder for chaining.
     */
    public Builder setIsProfile(com.norterix.batmass.io.ms.api.TriState value) {
      // A null enum is refused; to store an unrecognized number, use setIsProfileValue.
      if (value == null) {
        throw new NullPointerException();
      }
      bitField0_ |= 0x00000001;
      isProfile_ = value.getNumber();
      onChanged();
      return this;
    }
    /**
     * <code>.com.norterix.batmass.io.ms.api.TriState is_profile = 1;</code>
     * @return This builder for chaining.
     */
    public Builder clearIsProfile() {
      // Clearing drops the bit as well as the value, so buildPartial0 leaves the message default
      // untouched.
      bitField0_ = (bitField0_ & ~0x00000001);
      isProfile_ = 0;
      onChanged();
      return this;
    }

    private int countSpectra_ ;
    /**
     * <code>int32 count_spectra = 2;</code>
     * @return The countSpectra.
     */
    @java.lang.Override
    public int getCountSpectra() {
      return countSpectra_;
    }
    /**
     * <code>int32 count_spectra = 2;</code>
     * @param value The countSpectra to set.
     * @return This builder for chaining.
     */
    public Builder setCountSpectra(int value) {
      
      countSpectra_ = value;
      bitField0_ |= 0x00000002;
      onChanged();
      return this;
    }
    /**
     * <code>int32 count_spectra = 2;</code>
     * @return This builder for chaining.
     */
    public Builder clearCountSpectra() {
      bitField0_ = (bitField0_ & ~0x00000002);
      countSpectra_ = 0;
      onChanged();
      return this;
    }

    private com.google.protobuf.Internal.IntList spectraLengths_ = emptyIntList();
    /**
     * Copies a frozen or shared list before the first write, so a list handed out by
     * getSpectraLengthsList or shared with a message is never changed in place.
     */
    private void ensureSpectraLengthsIsMutable() {
      if (!spectraLengths_.isModifiable()) {
        spectraLengths_ = makeMutableCopy(spectraLengths_);
      }
      // Marks the field as touched even if nothing is added yet, so buildPartial0 copies the list.
      bitField0_ |= 0x00000004;
    }
    /**
     * <code>repeated int32 spectra_lengths = 3;</code>
     * @return A list containing the spectraLengths.
     */
    public java.util.List<java.lang.Integer>
        getSpectraLengthsList() {
      // The returned list is frozen so callers cannot change builder state through it; the next
      // add copies it first.
      spectraLengths_.makeImmutable();
      return spectraLengths_;
    }
    /**
     * <code>repeated int32 spectra_lengths = 3;</code>
     * @return The count of spectraLengths.
     */
    public int getSpectraLengthsCount() {
      return spectraLengths_.size();
    }
    /**
     * <code>repeated int32 spectra_lengths = 3;</code>
     * @param index The index of the element to return.
     * @return The spectraLengths at the given index.
     */
    public int getSpectraLengths(int index) {
      return spectraLengths_.getInt(index);
    }
    /**
     * <code>repeated int32 spectra_lengths = 3;</code>
     * @param index The index to set the value at.
     * @param value The spectraLengths to set.
     * @return This builder for chaining.
     */
    public Builder setSpectraLengths(
        int index, int value) {
      ensureSpectraLengthsIsMutable();
      // setInt throws for an index outside 0 to count minus 1; the list does not grow.
      spectraLengths_.setInt(index, value);
      bitField0_ |= 0x00000004;
      onChanged();
      return this;
    }
    /**
     * <code>repeated int32 spectra_lengths = 3;</code>
     * @param value The spectraLengths to add.
     * @return This builder for chaining.
     */
    public Builder addSpectraLengths(int value) {
      ensureSpectraLengthsIsMutable();
      spectraLengths_.addInt(value);
      bitField0_ |= 0x00000004;
      onChanged();
      return this;
    }
    /**
     * <code>repeated int32 spectra_lengths = 3;</code>
     * @param values The spectraLengths to add.
     * @return This builder for chaining.
     */
    public Builder addAllSpectraLengths(
        java.lang.Iterable<? extends java.lang.Integer> values) {
      ensureSpectraLengthsIsMutable();
      // The library helper checks the elements for null while adding them.
      com.google.protobuf.AbstractMessageLite.Builder.addAll(
          values, spectraLengths_);
      bitField0_ |= 0x00000004;
      onChanged();
      return this;
    }
    /**
     * <code>repeated int32 spectra_lengths = 3;</code>
     * @return This builder for chaining.
     */
    public Builder clearSpectraLengths() {
      // Replaced with the shared empty list instead of being emptied in place, since the old list
      // may be shared with a built message.
      spectraLengths_ = emptyIntList();
      bitField0_ = (bitField0_ & ~0x00000004);
      onChanged();
      return this;
    }

    private com.google.protobuf.ByteString intensities_ = com.google.protobuf.ByteString.EMPTY;
    /**
     * <pre>
     * bytes
     * </pre>
     *
     * <code>bytes intensities = 4;</code>
     * @return The intensities.
     */
    @java.lang.Override
    public com.google.protobuf.ByteString getIntensities() {
      return intensities_;
    }
    /**
     * <pre>
     * bytes
     * </pre>
     *
     * <code>bytes intensities = 4;</code>
     * @param value The intensities to set.
     * @return This builder for chaining.
     */
    public Builder setIntensities(com.google.protobuf.ByteString value) {
      // Null is refused; use clearIntensities to return to the default.
      if (value == null) {
    throw new NullPointerException();
  }
  intensities_ = value;
      bitField0_ |= 0x00000008;
      onChanged();
      return this;
    }
    /**
     * <pre>
     * bytes
     * </pre>
     *
     * <code>bytes intensities = 4;</code>
     * @return This builder for chaining.
     */
    public Builder clearIntensities() {
      bitField0_ = (bitField0_ & ~0x00000008);
      // Reset to the default instance's value, which is the shared empty ByteString.
      intensities_ = getDefaultInstance().getIntensities();
      onChanged();
      return this;
    }

    private int intensitiesDataType_ = 0;
    /**
     * <code>.com.norterix.batmass.io.ms.api.DataType intensities_data_type = 5;</code>
     * @return The enum numeric value on the wire for intensitiesDataType.
     */
    @java.lang.Override public int getIntensitiesDataTypeValue() {
      return intensitiesDataType_;
    }
    /**
     * <code>.com.norterix.batmass.io.ms.api.DataType intensities_data_type = 5;</code>
     * @param value The enum numeric value on the wire for intensitiesDataType to set.
     * @return This builder for chaining.
     */
    public Builder setIntensitiesDataTypeValue(int value) {
      intensitiesDataType_ = value;
      bitField0_ |= 0x00000010;
      onChanged();
      return this;
    }
    /**
     * <code>.com.norterix.batmass.io.ms.api.DataType intensities_data_type = 5;</code>
     * @return The intensitiesDataType.
     */
    @java.lang.Override
    public com.norterix.batmass.io.ms.api.DataType getIntensitiesDataType() {
      com.norterix.batmass.io.ms.api.DataType result = com.norterix.batmass.io.ms.api.DataType.forNumber(intensitiesDataType_);
      return result == null ? com.norterix.batmass.io.ms.api.DataType.UNRECOGNIZED : result;
    }
    /**
     * <code>.com.norterix.batmass.io.ms.api.DataType intensities_data_type = 5;</code>
     * @param value The intensitiesDataType to set.
     * @return This builder for chaining.
     */
    public Builder setIntensitiesDataType(com.norterix.batmass.io.ms.api.DataType value) {
      if (value == null) {
        throw new NullPointerException();
      }
      bitField0_ |= 0x00000010;
      intensitiesDataType_ = value.getNumber();
      onChanged();
      return this;
    }
    /**
     * <code>.com.norterix.batmass.io.ms.api.DataType intensities_data_type = 5;</code>
     * @return This builder for chaining.
     */
    public Builder clearIntensitiesDataType() {
      bitField0_ = (bitField0_ & ~0x00000010);
      intensitiesDataType_ = 0;
      onChanged();
      return this;
    }

    private com.google.protobuf.ByteString masses_ = com.google.protobuf.ByteString.EMPTY;
    /**
     * <pre>
     * bytes
     * </pre>
     *
     * <code>bytes masses = 6;</code>
     * @return The masses.
     */
    @java.lang.Override
    public com.google.protobuf.ByteString getMasses() {
      return masses_;
    }
    /**
     * <pre>
     * bytes
     * </pre>
     *
     * <code>bytes masses = 6;</code>
     * @param value The masses to set.
     * @return This builder for chaining.
     */
    public Builder setMasses(com.google.protobuf.ByteString value) {
      if (value == null) {
    throw new NullPointerException();
  }
  masses_ = value;
      bitField0_ |= 0x00000020;
      onChanged();
      return this;
    }
    /**
     * <pre>
     * bytes
     * </pre>
     *
     * <code>bytes masses = 6;</code>
     * @return This builder for chaining.
     */
    public Builder clearMasses() {
      bitField0_ = (bitField0_ & ~0x00000020);
      masses_ = getDefaultInstance().getMasses();
      onChanged();
      return this;
    }

    private int massesDataType_ = 0;
    /**
     * <code>.com.norterix.batmass.io.ms.api.DataType masses_data_type = 7;</code>
     * @return The enum numeric value on the wire for massesDataType.
     */
    @java.lang.Override public int getMassesDataTypeValue() {
      return massesDataType_;
    }
    /**
     * <code>.com.norterix.batmass.io.ms.api.DataType masses_data_type = 7;</code>
     * @param value The enum numeric value on the wire for massesDataType to set.
     * @return This builder for chaining.
     */
    public Builder setMassesDataTypeValue(int value) {
      massesDataType_ = value;
      bitField0_ |= 0x00000040;
      onChanged();
      return this;
    }
    /**
     * <code>.com.norterix.batmass.io.ms.api.DataType masses_data_type = 7;</code>
     * @return The massesDataType.
     */
    @java.lang.Override
    public com.norterix.batmass.io.ms.api.DataType getMassesDataType() {
      com.norterix.batmass.io.ms.api.DataType result = com.norterix.batmass.io.ms.api.DataType.forNumber(massesDataType_);
      return result == null ? com.norterix.batmass.io.ms.api.DataType.UNRECOGNIZED : result;
    }
    /**
     * <code>.com.norterix.batmass.io.ms.api.DataType masses_data_type = 7;</code>
     * @param value The massesDataType to set.
     * @return This builder for chaining.
     */
    public Builder setMassesDataType(com.norterix.batmass.io.ms.api.DataType value) {
      if (value == null) {
        throw new NullPointerException();
      }
      bitField0_ |= 0x00000040;
      massesDataType_ = value.getNumber();
      onChanged();
      return this;
    }
    /**
     * <code>.com.norterix.batmass.io.ms.api.DataType masses_data_type = 7;</code>
     * @return This builder for chaining.
     */
    public Builder clearMassesDataType() {
      bitField0_ = (bitField0_ & ~0x00000040);
      massesDataType_ = 0;
      onChanged();
      return this;
    }

    private com.google.protobuf.ByteString resolutions_ = com.google.protobuf.ByteString.EMPTY;
    /**
     * <pre>
     * bytes; optional
     * </pre>
     *
     * <code>optional bytes resolutions = 9;</code>
     * @return Whether the resolutions field is set.
     */
    @java.lang.Override
    public boolean hasResolutions() {
      return ((bitField0_ & 0x00000080) != 0);
    }
    /**
     * <pre>
     * bytes; optional
     * </pre>
     *
     * <code>optional bytes resolutions = 9;</code>
     * @return The resolutions.
     */
    @java.lang.Override
    public com.google.protobuf.ByteString getResolutions() {
      return resolutions_;
    }
    /**
     * <pre>
     * bytes; optional
     * </pre>
     *
     * <code>optional bytes resolutions = 9;</code>
     * @param value The resolutions to set.
     * @return This builder for chaining.
     */
    public Builder setResolutions(com.google.protobuf.ByteString value) {
      // Setting a value, even an empty one, marks resolutions present.
      if (value == null) {
    throw new NullPointerException();
  }
  resolutions_ = value;
      bitField0_ |= 0x00000080;
      onChanged();
      return this;
    }
    /**
     * <pre>
     * bytes; optional
     * </pre>
     *
     * <code>optional bytes resolutions = 9;</code>
     * @return This builder for chaining.
     */
    public Builder clearResolutions() {
      // Clearing drops presence, so hasResolutions is false and the field is no longer written.
      bitField0_ = (bitField0_ & ~0x00000080);
      resolutions_ = getDefaultInstance().getResolutions();
      onChanged();
      return this;
    }

    private int resolutionsDataType_ = 0;
    /**
     * <code>optional .com.norterix.batmass.io.ms.api.DataType resolutions_data_type = 10;</code>
     * @return Whether the resolutionsDataType field is set.
     */
    @java.lang.Override public boolean hasResolutionsDataType() {
      return ((bitField0_ & 0x00000100) != 0);
    }
    /**
     * <code>optional .com.norterix.batmass.io.ms.api.DataType resolutions_data_type = 10;</code>
     * @return The enum numeric value on the wire for resolutionsDataType.
     */
    @java.lang.Override public int getResolutionsDataTypeValue() {
      return resolutionsDataType_;
    }
    /**
     * <code>optional .com.norterix.batmass.io.ms.api.DataType resolutions_data_type = 10;</code>
     * @param value The enum numeric value on the wire for resolutionsDataType to set.
     * @return This builder for chaining.
     */
    public Builder setResolutionsDataTypeValue(int value) {
      resolutionsDataType_ = value;
      bitField0_ |= 0x00000100;
      onChanged();
      return this;
    }
    /**
     * <code>optional .com.norterix.batmass.io.ms.api.DataType resolutions_data_type = 10;</code>
     * @return The resolutionsDataType.
     */
    @java.lang.Override
    public com.norterix.batmass.io.ms.api.DataType getResolutionsDataType() {
      com.norterix.batmass.io.ms.api.DataType result = com.norterix.batmass.io.ms.api.DataType.forNumber(resolutionsDataType_);
      return result == null ? com.norterix.batmass.io.ms.api.DataType.UNRECOGNIZED : result;
    }
    /**
     * <code>optional .com.norterix.batmass.io.ms.api.DataType resolutions_data_type = 10;</code>
     * @param value The resolutionsDataType to set.
     * @return This builder for chaining.
     */
    public Builder setResolutionsDataType(com.norterix.batmass.io.ms.api.DataType value) {
      if (value == null) {
        throw new NullPointerException();
      }
      bitField0_ |= 0x00000100;
      resolutionsDataType_ = value.getNumber();
      onChanged();
      return this;
    }
    /**
     * <code>optional .com.norterix.batmass.io.ms.api.DataType resolutions_data_type = 10;</code>
     * @return This builder for chaining.
     */
    public Builder clearResolutionsDataType() {
      bitField0_ = (bitField0_ & ~0x00000100);
      resolutionsDataType_ = 0;
      onChanged();
      return this;
    }

    private com.google.protobuf.ByteString noises_ = com.google.protobuf.ByteString.EMPTY;
    /**
     * <pre>
     * bytes; optional
     * </pre>
     *
     * <code>optional bytes noises = 11;</code>
     * @return Whether the noises field is set.
     */
    @java.lang.Override
    public boolean hasNoises() {
      return ((bitField0_ & 0x00000200) != 0);
    }
    /**
     * <pre>
     * bytes; optional
     * </pre>
     *
     * <code>optional bytes noises = 11;</code>
     * @return The noises.
     */
    @java.lang.Override
    public com.google.protobuf.ByteString getNoises() {
      return noises_;
    }
    /**
     * <pre>
     * bytes; optional
     * </pre>
     *
     * <code>optional bytes noises = 11;</code>
     * @param value The noises to set.
     * @return This builder for chaining.
     */
    public Builder setNoises(com.google.protobuf.ByteString value) {
      if (value == null) {
    throw new NullPointerException();
  }
  noises_ = value;
      bitField0_ |= 0x00000200;
      onChanged();
      return this;
    }
    /**
     * <pre>
     * bytes; optional
     * </pre>
     *
     * <code>optional bytes noises = 11;</code>
     * @return This builder for chaining.
     */
    public Builder clearNoises() {
      bitField0_ = (bitField0_ & ~0x00000200);
      noises_ = getDefaultInstance().getNoises();
      onChanged();
      return this;
    }

    private int noisesDataType_ = 0;
    /**
     * <code>optional .com.norterix.batmass.io.ms.api.DataType noises_data_type = 12;</code>
     * @return Whether the noisesDataType field is set.
     */
    @java.lang.Override public boolean hasNoisesDataType() {
      return ((bitField0_ & 0x00000400) != 0);
    }
    /**
     * <code>optional .com.norterix.batmass.io.ms.api.DataType noises_data_type = 12;</code>
     * @return The enum numeric value on the wire for noisesDataType.
     */
    @java.lang.Override public int getNoisesDataTypeValue() {
      return noisesDataType_;
    }
    /**
     * <code>optional .com.norterix.batmass.io.ms.api.DataType noises_data_type = 12;</code>
     * @param value The enum numeric value on the wire for noisesDataType to set.
     * @return This builder for chaining.
     */
    public Builder setNoisesDataTypeValue(int value) {
      noisesDataType_ = value;
      bitField0_ |= 0x00000400;
      onChanged();
      return this;
    }
    /**
     * <code>optional .com.norterix.batmass.io.ms.api.DataType noises_data_type = 12;</code>
     * @return The noisesDataType.
     */
    @java.lang.Override
    public com.norterix.batmass.io.ms.api.DataType getNoisesDataType() {
      com.norterix.batmass.io.ms.api.DataType result = com.norterix.batmass.io.ms.api.DataType.forNumber(noisesDataType_);
      return result == null ? com.norterix.batmass.io.ms.api.DataType.UNRECOGNIZED : result;
    }
    /**
     * <code>optional .com.norterix.batmass.io.ms.api.DataType noises_data_type = 12;</code>
     * @param value The noisesDataType to set.
     * @return This builder for chaining.
     */
    public Builder setNoisesDataType(com.norterix.batmass.io.ms.api.DataType value) {
      if (value == null) {
        throw new NullPointerException();
      }
      bitField0_ |= 0x00000400;
      noisesDataType_ = value.getNumber();
      onChanged();
      return this;
    }
    /**
     * <code>optional .com.norterix.batmass.io.ms.api.DataType noises_data_type = 12;</code>
     * @return This builder for chaining.
     */
    public Builder clearNoisesDataType() {
      bitField0_ = (bitField0_ & ~0x00000400);
      noisesDataType_ = 0;
      onChanged();
      return this;
    }

    private int byteOrder_ = 0;
    /**
     * <code>.com.norterix.batmass.io.ms.api.ByteOrder byte_order = 8;</code>
     * @return The enum numeric value on the wire for byteOrder.
     */
    @java.lang.Override public int getByteOrderValue() {
      return byteOrder_;
    }
    /**
     * <code>.com.norterix.batmass.io.ms.api.ByteOrder byte_order = 8;</code>
     * @param value The enum numeric value on the wire for byteOrder to set.
     * @return This builder for chaining.
     */
    public Builder setByteOrderValue(int value) {
      byteOrder_ = value;
      bitField0_ |= 0x00000800;
      onChanged();
      return this;
    }
    /**
     * <code>.com.norterix.batmass.io.ms.api.ByteOrder byte_order = 8;</code>
     * @return The byteOrder.
     */
    @java.lang.Override
    public com.norterix.batmass.io.ms.api.ByteOrder getByteOrder() {
      com.norterix.batmass.io.ms.api.ByteOrder result = com.norterix.batmass.io.ms.api.ByteOrder.forNumber(byteOrder_);
      return result == null ? com.norterix.batmass.io.ms.api.ByteOrder.UNRECOGNIZED : result;
    }
    /**
     * <code>.com.norterix.batmass.io.ms.api.ByteOrder byte_order = 8;</code>
     * @param value The byteOrder to set.
     * @return This builder for chaining.
     */
    public Builder setByteOrder(com.norterix.batmass.io.ms.api.ByteOrder value) {
      if (value == null) {
        throw new NullPointerException();
      }
      bitField0_ |= 0x00000800;
      byteOrder_ = value.getNumber();
      onChanged();
      return this;
    }
    /**
     * <code>.com.norterix.batmass.io.ms.api.ByteOrder byte_order = 8;</code>
     * @return This builder for chaining.
     */
    public Builder clearByteOrder() {
      bitField0_ = (bitField0_ & ~0x00000800);
      byteOrder_ = 0;
      onChanged();
      return this;
    }
    @java.lang.Override
    public final Builder setUnknownFields(
        final com.google.protobuf.UnknownFieldSet unknownFields) {
      return super.setUnknownFields(unknownFields);
    }

    @java.lang.Override
    public final Builder mergeUnknownFields(
        final com.google.protobuf.UnknownFieldSet unknownFields) {
      return super.mergeUnknownFields(unknownFields);
    }


    // @@protoc_insertion_point(builder_scope:com.norterix.batmass.io.ms.api.MsFrameData)
  }

  // @@protoc_insertion_point(class_scope:com.norterix.batmass.io.ms.api.MsFrameData)
  private static final com.norterix.batmass.io.ms.api.MsFrameData DEFAULT_INSTANCE;
  static {
    // Built in a static block so newBuilder and getDefaultInstance have a single shared empty
    // message to start from.
    DEFAULT_INSTANCE = new com.norterix.batmass.io.ms.api.MsFrameData();
  }

  public static com.norterix.batmass.io.ms.api.MsFrameData getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  private static final com.google.protobuf.Parser<MsFrameData>
      PARSER = new com.google.protobuf.AbstractParser<MsFrameData>() {
    @java.lang.Override
    public MsFrameData parsePartialFrom(
        com.google.protobuf.CodedInputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      // Parsing goes through a fresh builder; the finished message is produced by buildPartial
      // without an initialization check.
      Builder builder = newBuilder();
      try {
        builder.mergeFrom(input, extensionRegistry);
      } catch (com.google.protobuf.InvalidProtocolBufferException e) {
        // On failure, the fields read so far are attached to the exception as an unfinished
        // message for inspection.
        throw e.setUnfinishedMessage(builder.buildPartial());
      } catch (com.google.protobuf.UninitializedMessageException e) {
        throw e.asInvalidProtocolBufferException().setUnfinishedMessage(builder.buildPartial());
      } catch (java.io.IOException e) {
        // Plain I/O errors are wrapped so the parser only ever throws
        // InvalidProtocolBufferException.
        throw new com.google.protobuf.InvalidProtocolBufferException(e)
            .setUnfinishedMessage(builder.buildPartial());
      }
      return builder.buildPartial();
    }
  };

  public static com.google.protobuf.Parser<MsFrameData> parser() {
    return PARSER;
  }

  @java.lang.Override
  public com.google.protobuf.Parser<MsFrameData> getParserForType() {
    return PARSER;
  }

  @java.lang.Override
  public com.norterix.batmass.io.ms.api.MsFrameData getDefaultInstanceForType() {
    return DEFAULT_INSTANCE;
  }

}
