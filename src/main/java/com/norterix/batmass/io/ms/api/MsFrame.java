/*
 * A Protocol Buffers message with an int32 scan number (field 4) and three optional nested
 * messages (fields 1 to 3), split into an immutable message and a mutable Builder. Incoming bytes
 * go through PARSER. PARSER fills a fresh Builder by reading wire tags in Builder.mergeFrom, then
 * calls buildPartial to copy the builder's fields into a new message. Outgoing bytes come from
 * writeTo, and the message caches the results of getSerializedSize and hashCode. The two classes
 * number their presence bits in bitField0_ differently: the Builder spends bit 0x1 on the scan
 * number and keeps the nested messages at 0x2, 0x4 and 0x8, while the message has no scan-number
 * bit and keeps them at 0x1, 0x2 and 0x4, so buildPartial0 remaps them. One shared
 * DEFAULT_INSTANCE, with every field zero or absent, is what getDefaultInstance returns and where
 * newBuilder starts.
 */
package com.norterix.batmass.io.ms.api;

import com.google.protobuf.AbstractParser;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.Parser;
import com.google.protobuf.UninitializedMessageException;

import java.io.IOException;

/**
 * Immutable once built: its field values are written only by Builder.buildPartial0 or left at
 * their defaults, and reading methods change nothing apart from the cached size, hash and
 * initialization flag.
 */
public final class MsFrame extends
        GeneratedMessageV3 implements
        // @@protoc_insertion_point(message_implements:com.norterix.batmass.io.ms.api.MsFrame)
        MsFrameOrBuilder {
private static final long serialVersionUID = 0L;
    // Use MsFrame.newBuilder() to construct.
    private MsFrame(GeneratedMessageV3.Builder<?> builder) {
        // The builder goes only to the base class; Builder.buildPartial0 copies the field values
        // in afterwards, so a message fresh from this constructor still has every field at its
        // default.
        super(builder);
    }
    /**
     * Leaves every field at zero, null or absent; used for DEFAULT_INSTANCE and by newInstance.
     */
    private MsFrame() {
    }

    @Override
    @SuppressWarnings({"unused"})
    protected Object newInstance(
            UnusedPrivateParameter unused) {
        // Returns a blank message whose contents match DEFAULT_INSTANCE but which is a distinct
        // object.
        return new MsFrame();
    }

    public static final com.google.protobuf.Descriptors.Descriptor
    getDescriptor() {
        // The descriptor describes the schema (field names, numbers and types) used by reflective
        // access, and hashCode mixes its hash into every frame's hash.
        return BatmassIoMsApi.internal_static_com_norterix_batmass_io_ms_api_MsFrame_descriptor;
    }

    @Override
    protected FieldAccessorTable
    internalGetFieldAccessorTable() {
        // ensureFieldAccessorsInitialized binds the reflective accessors to MsFrame and its
        // Builder on first use, and later calls reuse the same table.
        return BatmassIoMsApi.internal_static_com_norterix_batmass_io_ms_api_MsFrame_fieldAccessorTable
                .ensureFieldAccessorsInitialized(
                        MsFrame.class, MsFrame.Builder.class);
    }

    /**
     * Presence bits in the built message: 0x1 data, 0x2 meta_standard, 0x4 meta_extras. The scan
     * number has no bit because a zero scan number counts as unset.
     */
    private int bitField0_;
    public static final int SCAN_NUMBER_FIELD_NUMBER = 4;
    /**
     * Zero doubles as unset: writeTo skips it and mergeFrom(MsFrame) does not copy it, so a frame
     * with scan number 0 and one that never had a scan number are indistinguishable.
     */
    private int scanNumber_ = 0;
    /**
     * <code>int32 scan_number = 4;</code>
     * @return The scanNumber.
     */
    @Override
    public int getScanNumber() {
        return scanNumber_;
    }

    public static final int DATA_FIELD_NUMBER = 1;
    /**
     * Null when the field was never set; the getters then return MsFrameData's default instance,
     * so only hasData tells an absent field from an empty one.
     */
    private MsFrameData data_;
    /**
     * <code>optional .com.norterix.batmass.io.ms.api.MsFrameData data = 1;</code>
     * @return Whether the data field is set.
     */
    @Override
    public boolean hasData() {
        return ((bitField0_ & 0x00000001) != 0);
    }
    /**
     * <code>optional .com.norterix.batmass.io.ms.api.MsFrameData data = 1;</code>
     * @return The data.
     */
    @Override
    public MsFrameData getData() {
        // Never returns null. For example, a frame parsed from bytes with no tag 10 gives
        // hasData() false but still a non-null, empty getData().
        return data_ == null ? MsFrameData.getDefaultInstance() : data_;
    }
    /**
     * <code>optional .com.norterix.batmass.io.ms.api.MsFrameData data = 1;</code>
     */
    @Override
    public MsFrameDataOrBuilder getDataOrBuilder() {
        // A built message holds no nested builder, so the OrBuilder view is just the stored
        // message or the default.
        return data_ == null ? MsFrameData.getDefaultInstance() : data_;
    }

    public static final int META_STANDARD_FIELD_NUMBER = 2;
    /**
     * Same storage rule as data_, with message presence bit 0x2.
     */
    private MsFrameMetaStandard metaStandard_;
    /**
     * <code>optional .com.norterix.batmass.io.ms.api.MsFrameMetaStandard meta_standard = 2;</code>
     * @return Whether the metaStandard field is set.
     */
    @Override
    public boolean hasMetaStandard() {
        return ((bitField0_ & 0x00000002) != 0);
    }
    /**
     * <code>optional .com.norterix.batmass.io.ms.api.MsFrameMetaStandard meta_standard = 2;</code>
     * @return The metaStandard.
     */
    @Override
    public MsFrameMetaStandard getMetaStandard() {
        return metaStandard_ == null ? MsFrameMetaStandard.getDefaultInstance() : metaStandard_;
    }
    /**
     * <code>optional .com.norterix.batmass.io.ms.api.MsFrameMetaStandard meta_standard = 2;</code>
     */
    @Override
    public MsFrameMetaStandardOrBuilder getMetaStandardOrBuilder() {
        return metaStandard_ == null ? MsFrameMetaStandard.getDefaultInstance() : metaStandard_;
    }

    public static final int META_EXTRAS_FIELD_NUMBER = 3;
    /**
     * Same storage rule as data_, with message presence bit 0x4.
     */
    private MsFrameMetaExtras metaExtras_;
    /**
     * <code>optional .com.norterix.batmass.io.ms.api.MsFrameMetaExtras meta_extras = 3;</code>
     * @return Whether the metaExtras field is set.
     */
    @Override
    public boolean hasMetaExtras() {
        return ((bitField0_ & 0x00000004) != 0);
    }
    /**
     * <code>optional .com.norterix.batmass.io.ms.api.MsFrameMetaExtras meta_extras = 3;</code>
     * @return The metaExtras.
     */
    @Override
    public MsFrameMetaExtras getMetaExtras() {
        return metaExtras_ == null ? MsFrameMetaExtras.getDefaultInstance() : metaExtras_;
    }
    /**
     * <code>optional .com.norterix.batmass.io.ms.api.MsFrameMetaExtras meta_extras = 3;</code>
     */
    @Override
    public MsFrameMetaExtrasOrBuilder getMetaExtrasOrBuilder() {
        return metaExtras_ == null ? MsFrameMetaExtras.getDefaultInstance() : metaExtras_;
    }

    /**
     * Cache for isInitialized: -1 means not yet computed, 1 true, 0 false.
     */
    private byte memoizedIsInitialized = -1;
    @Override
    public final boolean isInitialized() {
        byte isInitialized = memoizedIsInitialized;
        if (isInitialized == 1) return true;
        if (isInitialized == 0) return false;

        // No field of this message is checked, so the first call simply caches true.
        memoizedIsInitialized = 1;
        return true;
    }

    @Override
    public void writeTo(CodedOutputStream output)
            throws java.io.IOException {
        // Fields are written in field-number order and only when present. Each nested message is
        // length-delimited, so writeMessage writes a tag, the nested size and then the nested
        // bytes.
        if (((bitField0_ & 0x00000001) != 0)) {
            output.writeMessage(1, getData());
        }
        if (((bitField0_ & 0x00000002) != 0)) {
            output.writeMessage(2, getMetaStandard());
        }
        if (((bitField0_ & 0x00000004) != 0)) {
            output.writeMessage(3, getMetaExtras());
        }
        // A zero scan number is omitted and costs no bytes. Scan number 7 adds tag byte 32 (field
        // 4 shifted left three bits, wire type 0) and then the varint byte 7.
        if (scanNumber_ != 0) {
            output.writeInt32(4, scanNumber_);
        }
        // Fields not recognised during parsing are written back after the known ones, so a frame
        // passed through this code keeps them.
        getUnknownFields().writeTo(output);
    }

    @Override
    public int getSerializedSize() {
        // memoizedSize starts at -1 in the base class, and because the message is immutable a size
        // once computed stays valid.
        int size = memoizedSize;
        if (size != -1) return size;

        // This calculation must mirror writeTo exactly, including the zero-skip for the scan
        // number. Otherwise length prefixes written ahead of this message, by a parent message or
        // by delimited writing, would not match the bytes that follow.
        size = 0;
        if (((bitField0_ & 0x00000001) != 0)) {
            size += CodedOutputStream.computeMessageSize(1, getData());
        }
        if (((bitField0_ & 0x00000002) != 0)) {
            size += CodedOutputStream.computeMessageSize(2, getMetaStandard());
        }
        if (((bitField0_ & 0x00000004) != 0)) {
            size += CodedOutputStream.computeMessageSize(3, getMetaExtras());
        }
        if (scanNumber_ != 0) {
            size += CodedOutputStream.computeInt32Size(4, scanNumber_);
        }
        size += getUnknownFields().getSerializedSize();
        memoizedSize = size;
        return size;
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        // Other Message types fall back to the base class comparison.
        if (!(obj instanceof MsFrame)) {
            return super.equals(obj);
        }
        MsFrame other = (MsFrame) obj;

        // The scan number is compared by value with no presence check, consistent with zero
        // meaning unset.
        if (getScanNumber()
                != other.getScanNumber()) return false;
        // Presence must match before contents are compared: an absent data field and a present but
        // empty one are unequal, although both getters return the same default instance.
        if (hasData() != other.hasData()) return false;
        if (hasData()) {
            if (!getData()
                    .equals(other.getData())) return false;
        }
        if (hasMetaStandard() != other.hasMetaStandard()) return false;
        if (hasMetaStandard()) {
            if (!getMetaStandard()
                    .equals(other.getMetaStandard())) return false;
        }
        if (hasMetaExtras() != other.hasMetaExtras()) return false;
        if (hasMetaExtras()) {
            if (!getMetaExtras()
                    .equals(other.getMetaExtras())) return false;
        }
        // Unknown fields count toward equality, so frames with the same known fields but different
        // unrecognised bytes differ.
        if (!getUnknownFields().equals(other.getUnknownFields())) return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Zero means not yet computed, so a hash that happens to come out as 0 is recomputed on
        // each call, always to the same value.
        if (memoizedHashCode != 0) {
            return memoizedHashCode;
        }
        int hash = 41;
        // Each field adds its field number and then its value, so the same value in different
        // fields hashes differently. The scan number is always mixed in, even when zero, while
        // absent nested messages add nothing.
        hash = (19 * hash) + getDescriptor().hashCode();
        hash = (37 * hash) + SCAN_NUMBER_FIELD_NUMBER;
        hash = (53 * hash) + getScanNumber();
        if (hasData()) {
            hash = (37 * hash) + DATA_FIELD_NUMBER;
            hash = (53 * hash) + getData().hashCode();
        }
        if (hasMetaStandard()) {
            hash = (37 * hash) + META_STANDARD_FIELD_NUMBER;
            hash = (53 * hash) + getMetaStandard().hashCode();
        }
        if (hasMetaExtras()) {
            hash = (37 * hash) + META_EXTRAS_FIELD_NUMBER;
            hash = (53 * hash) + getMetaExtras().hashCode();
        }
        hash = (29 * hash) + getUnknownFields().hashCode();
        memoizedHashCode = hash;
        return hash;
    }

    public static MsFrame parseFrom(
            java.nio.ByteBuffer data)
            throws InvalidProtocolBufferException {
        // The byte-oriented overloads delegate to PARSER, which throws
        // InvalidProtocolBufferException on malformed input. AbstractParser's parseFrom also
        // checks isInitialized, which always passes for this type.
        return PARSER.parseFrom(data);
    }
    public static MsFrame parseFrom(
            java.nio.ByteBuffer data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        // The registry is handed to the nested builders while reading, and Builder.mergeFrom
        // rejects a null registry.
        return PARSER.parseFrom(data, extensionRegistry);
    }
    public static MsFrame parseFrom(
            ByteString data)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }
    public static MsFrame parseFrom(
            ByteString data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }
    public static MsFrame parseFrom(byte[] data)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }
    public static MsFrame parseFrom(
            byte[] data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }
    public static MsFrame parseFrom(java.io.InputStream input)
            throws IOException {
        // Stream overloads go through parseWithIOException, so a failure of the underlying stream
        // surfaces as its own IOException rather than wrapped.
        return GeneratedMessageV3
                .parseWithIOException(PARSER, input);
    }
    public static MsFrame parseFrom(
            java.io.InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return GeneratedMessageV3
                .parseWithIOException(PARSER, input, extensionRegistry);
    }

    public static MsFrame parseDelimitedFrom(java.io.InputStream input)
            throws IOException {
        // Reads a varint length prefix and then exactly that many bytes, so frames can be stored
        // back to back in one stream. At a clean end of stream it returns null instead of a frame.
        return GeneratedMessageV3
                .parseDelimitedWithIOException(PARSER, input);
    }

    public static MsFrame parseDelimitedFrom(
            java.io.InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return GeneratedMessageV3
                .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
    }
    public static MsFrame parseFrom(
            CodedInputStream input)
            throws IOException {
        // Reading continues until the stream or its current limit ends, or an end-group tag
        // appears, so a caller whose stream carries other data afterwards must bound it first.
        return GeneratedMessageV3
                .parseWithIOException(PARSER, input);
    }
    public static MsFrame parseFrom(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return GeneratedMessageV3
                .parseWithIOException(PARSER, input, extensionRegistry);
    }

    @Override
    public Builder newBuilderForType() { return newBuilder(); }
    public static Builder newBuilder() {
        // Seeded from the default instance, which toBuilder turns into an empty Builder without
        // any merge.
        return DEFAULT_INSTANCE.toBuilder();
    }
    public static Builder newBuilder(MsFrame prototype) {
        // Copies the prototype by merging into an empty builder, so merge rules apply: a zero scan
        // number in the prototype stays unset.
        return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
    }
    @Override
    public Builder toBuilder() {
        // The default instance has nothing to copy, so the merge is skipped; any other frame is
        // copied field by field through mergeFrom(MsFrame).
        return this == DEFAULT_INSTANCE
                ? new Builder() : new Builder().mergeFrom(this);
    }

    @Override
    protected Builder newBuilderForType(
            BuilderParent parent) {
        // The parent hears of every change through onChanged, so an enclosing builder knows to
        // rebuild its cached message.
        Builder builder = new Builder(parent);
        return builder;
    }
    /**
     * Protobuf type {@code com.norterix.batmass.io.ms.api.MsFrame}
     */
    public static final class Builder extends
            GeneratedMessageV3.Builder<Builder> implements
            // @@protoc_insertion_point(builder_implements:com.norterix.batmass.io.ms.api.MsFrame)
            MsFrameOrBuilder {
        public static final com.google.protobuf.Descriptors.Descriptor
        getDescriptor() {
            return BatmassIoMsApi.internal_static_com_norterix_batmass_io_ms_api_MsFrame_descriptor;
        }

        @Override
        protected FieldAccessorTable
        internalGetFieldAccessorTable() {
            return BatmassIoMsApi.internal_static_com_norterix_batmass_io_ms_api_MsFrame_fieldAccessorTable
                    .ensureFieldAccessorsInitialized(
                            MsFrame.class, MsFrame.Builder.class);
        }

        // Construct using MsFrame.newBuilder()
        private Builder() {
            maybeForceBuilderInitialization();
        }

        private Builder(
                BuilderParent parent) {
            super(parent);
            maybeForceBuilderInitialization();
        }
        private void maybeForceBuilderInitialization() {
            // alwaysUseFieldBuilders is a static switch in the library's base class; when it is
            // on, the three nested field builders are created eagerly instead of on first use.
            if (MsFrame.alwaysUseFieldBuilders) {
                getDataFieldBuilder();
                getMetaStandardFieldBuilder();
                getMetaExtrasFieldBuilder();
            }
        }
        @Override
        public Builder clear() {
            super.clear();
            // Resets presence bits, values and nested builders. Disposing a nested builder
            // detaches it, so edits through a builder handed out earlier no longer reach this one.
            bitField0_ = 0;
            scanNumber_ = 0;
            data_ = null;
            if (dataBuilder_ != null) {
                dataBuilder_.dispose();
                dataBuilder_ = null;
            }
            metaStandard_ = null;
            if (metaStandardBuilder_ != null) {
                metaStandardBuilder_.dispose();
                metaStandardBuilder_ = null;
            }
            metaExtras_ = null;
            if (metaExtrasBuilder_ != null) {
                metaExtrasBuilder_.dispose();
                metaExtrasBuilder_ = null;
            }
            return this;
        }

        @Override
        public com.google.protobuf.Descriptors.Descriptor
        getDescriptorForType() {
            return BatmassIoMsApi.internal_static_com_norterix_batmass_io_ms_api_MsFrame_descriptor;
        }

        @Override
        public MsFrame getDefaultInstanceForType() {
            return MsFrame.getDefaultInstance();
        }

        @Override
        public MsFrame build() {
            // isInitialized always returns true here, so build never throws and behaves like
            // buildPartial.
            MsFrame result = buildPartial();
            if (!result.isInitialized()) {
                throw newUninitializedMessageException(result);
            }
            return result;
        }

        @Override
        public MsFrame buildPartial() {
            // The new message starts at defaults, and when no builder bit is set nothing is
            // copied. For example, build() on a fresh builder gives a frame equal to the default
            // instance but not the same object.
            MsFrame result = new MsFrame(this);
            if (bitField0_ != 0) { buildPartial0(result); }
            // onBuilt marks this builder clean for its parent's change tracking.
            onBuilt();
            return result;
        }

        private void buildPartial0(MsFrame result) {
            // Copies only fields whose builder bit is set; unset fields keep the message's
            // defaults.
            int from_bitField0_ = bitField0_;
            if (((from_bitField0_ & 0x00000001) != 0)) {
                // The scan number has no message bit, so only its value is copied. A builder that
                // explicitly set it to 0 still yields a frame whose scan number reads as unset.
                result.scanNumber_ = scanNumber_;
            }
            // Each nested field's message bit is one position lower than its builder bit because
            // the scan number's builder bit is dropped. For example, builder bit 0x4
            // (meta_standard) becomes message bit 0x2.
            int to_bitField0_ = 0;
            if (((from_bitField0_ & 0x00000002) != 0)) {
                // When a nested builder is live it holds the value and data_ is null, so the value
                // is built from it, giving the frame its own immutable snapshot.
                result.data_ = dataBuilder_ == null
                        ? data_ : dataBuilder_.build();
                to_bitField0_ |= 0x00000001;
            }
            if (((from_bitField0_ & 0x00000004) != 0)) {
                result.metaStandard_ = metaStandardBuilder_ == null
                        ? metaStandard_ : metaStandardBuilder_.build();
                to_bitField0_ |= 0x00000002;
            }
            if (((from_bitField0_ & 0x00000008) != 0)) {
                result.metaExtras_ = metaExtrasBuilder_ == null
                        ? metaExtras_ : metaExtrasBuilder_.build();
                to_bitField0_ |= 0x00000004;
            }
            // OR-ed into the result, whose bits start at 0 because it was just constructed.
            result.bitField0_ |= to_bitField0_;
        }

        @Override
        public Builder clone() {
            return super.clone();
        }
        @Override
        public Builder setField(
                com.google.protobuf.Descriptors.FieldDescriptor field,
                Object value) {
            // These reflective overrides only narrow the return type to Builder; the behaviour is
            // the base class's.
            return super.setField(field, value);
        }
        @Override
        public Builder clearField(
                com.google.protobuf.Descriptors.FieldDescriptor field) {
            return super.clearField(field);
        }
        @Override
        public Builder clearOneof(
                com.google.protobuf.Descriptors.OneofDescriptor oneof) {
            return super.clearOneof(oneof);
        }
        @Override
        public Builder setRepeatedField(
                com.google.protobuf.Descriptors.FieldDescriptor field,
                int index, Object value) {
            return super.setRepeatedField(field, index, value);
        }
        @Override
        public Builder addRepeatedField(
                com.google.protobuf.Descriptors.FieldDescriptor field,
                Object value) {
            return super.addRepeatedField(field, value);
        }
        @Override
        public Builder mergeFrom(Message other) {
            // Frames take the typed merge below; any other Message goes through the base class's
            // descriptor-driven merge.
            if (other instanceof MsFrame) {
                return mergeFrom((MsFrame) other);
            } else {
                super.mergeFrom(other);
                return this;
            }
        }

        public Builder mergeFrom(MsFrame other) {
            // Merging the shared default instance is a no-op, detected by identity only. An equal
            // but distinct empty frame still runs the steps below and calls onChanged.
            if (other == MsFrame.getDefaultInstance()) {
                return this;
            }
            // The scalar overwrites only when nonzero, so a merge cannot reset the scan number to
            // 0. For example, merging a frame with 0 into a builder holding 12 keeps 12.
            if (other.getScanNumber() != 0) {
                setScanNumber(other.getScanNumber());
            }
            // Nested messages merge recursively instead of being replaced: fields set in the other
            // frame's data overwrite or extend those already held here.
            if (other.hasData()) {
                mergeData(other.getData());
            }
            if (other.hasMetaStandard()) {
                mergeMetaStandard(other.getMetaStandard());
            }
            if (other.hasMetaExtras()) {
                mergeMetaExtras(other.getMetaExtras());
            }
            // Unknown fields from both sides are combined.
            this.mergeUnknownFields(other.getUnknownFields());
            onChanged();
            return this;
        }

        @Override
        public final boolean isInitialized() {
            // No field is required, so a builder always counts as complete.
            return true;
        }

        @Override
        public Builder mergeFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            // A null registry is rejected before any bytes are consumed.
            if (extensionRegistry == null) {
                throw new NullPointerException();
            }
            try {
                boolean done = false;
                while (!done) {
                    // readTag returns 0 at the end of input or of the current length limit, which
                    // ends the loop normally.
                    int tag = input.readTag();
                    switch (tag) {
                        case 0:
                            done = true;
                            break;
                        // Tag 10 is field 1 with wire type 2 (1 << 3 | 2), a length-delimited
                        // nested message. Reading into the field builder merges, so the same field
                        // appearing twice in the input is combined, not replaced.
                        case 10: {
                            input.readMessage(
                                    getDataFieldBuilder().getBuilder(),
                                    extensionRegistry);
                            bitField0_ |= 0x00000002;
                            break;
                        } // case 10
                        // Tag 18 is field 2 with wire type 2 (2 << 3 | 2), meta_standard, merged
                        // the same way.
                        case 18: {
                            input.readMessage(
                                    getMetaStandardFieldBuilder().getBuilder(),
                                    extensionRegistry);
                            bitField0_ |= 0x00000004;
                            break;
                        } // case 18
                        // Tag 26 is field 3 with wire type 2 (3 << 3 | 2), meta_extras, merged the
                        // same way.
                        case 26: {
                            input.readMessage(
                                    getMetaExtrasFieldBuilder().getBuilder(),
                                    extensionRegistry);
                            bitField0_ |= 0x00000008;
                            break;
                        } // case 26
                        // Tag 32 is field 4 with wire type 0 (4 << 3 | 0), a varint. A later
                        // occurrence replaces an earlier one, and a 0 read from the wire still
                        // sets the builder bit.
                        case 32: {
                            scanNumber_ = input.readInt32();
                            bitField0_ |= 0x00000001;
                            break;
                        } // case 32
                        // Any other tag, including a known field number with an unexpected wire
                        // type (such as 34 for field 4), is kept as an unknown field.
                        // parseUnknownField returns false only for an end-group tag, which ends
                        // this message.
                        default: {
                            if (!super.parseUnknownField(input, extensionRegistry, tag)) {
                                done = true; // was an endgroup tag
                            }
                            break;
                        } // default:
                    } // switch (tag)
                } // while (!done)
            } catch (InvalidProtocolBufferException e) {
                // unwrapIOException rethrows an underlying stream failure as its original
                // IOException, while malformed data still throws InvalidProtocolBufferException.
                throw e.unwrapIOException();
            } finally {
                // Runs on success and on failure, so fields filled before an error are still
                // reported to a parent builder.
                onChanged();
            } // finally
            return this;
        }
        /**
         * Builder presence bits: 0x1 scan number, 0x2 data, 0x4 meta_standard, 0x8 meta_extras.
         */
        private int bitField0_;

        private int scanNumber_ ;
        /**
         * <code>int32 scan_number = 4;</code>
         * @return The scanNumber.
         */
        @Override
        public int getScanNumber() {
            return scanNumber_;
        }
        /**
         * <code>int32 scan_number = 4;</code>
         * @param value The scanNumber to set.
         * @return This builder for chaining.
         */
        public Builder setScanNumber(int value) {

            // Sets the builder bit even for 0, but the built frame's writeTo still omits a zero
            // scan number.
            scanNumber_ = value;
            bitField0_ |= 0x00000001;
            onChanged();
            return this;
        }
        /**
         * <code>int32 scan_number = 4;</code>
         * @return This builder for chaining.
         */
        public Builder clearScanNumber() {
            // Clears both the bit and the value, so buildPartial0 leaves the frame's scan number
            // at 0.
            bitField0_ = (bitField0_ & ~0x00000001);
            scanNumber_ = 0;
            onChanged();
            return this;
        }

        /**
         * Holds the value while no nested builder exists. Once getDataFieldBuilder creates
         * dataBuilder_, data_ becomes null and dataBuilder_ alone holds the value until clearData
         * disposes it.
         */
        private MsFrameData data_;
        private com.google.protobuf.SingleFieldBuilderV3<
                MsFrameData, MsFrameData.Builder, MsFrameDataOrBuilder> dataBuilder_;
        /**
         * <code>optional .com.norterix.batmass.io.ms.api.MsFrameData data = 1;</code>
         * @return Whether the data field is set.
         */
        @Override
        public boolean hasData() {
            return ((bitField0_ & 0x00000002) != 0);
        }
        /**
         * <code>optional .com.norterix.batmass.io.ms.api.MsFrameData data = 1;</code>
         * @return The data.
         */
        @Override
        public MsFrameData getData() {
            // Reads from whichever holder is active and never returns null.
            if (dataBuilder_ == null) {
                return data_ == null ? MsFrameData.getDefaultInstance() : data_;
            } else {
                return dataBuilder_.getMessage();
            }
        }
        /**
         * <code>optional .com.norterix.batmass.io.ms.api.MsFrameData data = 1;</code>
         */
        public Builder setData(MsFrameData value) {
            // In plain mode a null value is rejected here, before the presence bit is set.
            if (dataBuilder_ == null) {
                if (value == null) {
                    throw new NullPointerException();
                }
                data_ = value;
            } else {
                // In nested-builder mode the field builder takes the new value in place of what it
                // held.
                dataBuilder_.setMessage(value);
            }
            bitField0_ |= 0x00000002;
            onChanged();
            return this;
        }
        /**
         * <code>optional .com.norterix.batmass.io.ms.api.MsFrameData data = 1;</code>
         */
        public Builder setData(
                MsFrameData.Builder builderForValue) {
            if (dataBuilder_ == null) {
                // The given builder is built at once, so later edits to it do not reach this
                // frame.
                data_ = builderForValue.build();
            } else {
                dataBuilder_.setMessage(builderForValue.build());
            }
            bitField0_ |= 0x00000002;
            onChanged();
            return this;
        }
        /**
         * <code>optional .com.norterix.batmass.io.ms.api.MsFrameData data = 1;</code>
         */
        public Builder mergeData(MsFrameData value) {
            if (dataBuilder_ == null) {
                // Merges field by field only when a real, non-default value is already present;
                // otherwise the incoming value is simply stored, with no nested builder. Merging
                // into a builder without data stores the value as is, while merging into one
                // holding data switches to nested-builder mode through getDataBuilder.
                if (((bitField0_ & 0x00000002) != 0) &&
                        data_ != null &&
                        data_ != MsFrameData.getDefaultInstance()) {
                    getDataBuilder().mergeFrom(value);
                } else {
                    data_ = value;
                }
            } else {
                dataBuilder_.mergeFrom(value);
            }
            // data_ is non-null only when the value stayed in plain form, and in that case the bit
            // is raised here; the getDataBuilder branch raises it itself.
            if (data_ != null) {
                bitField0_ |= 0x00000002;
                onChanged();
            }
            return this;
        }
        /**
         * <code>optional .com.norterix.batmass.io.ms.api.MsFrameData data = 1;</code>
         */
        public Builder clearData() {
            // Also disposes the nested builder, so any MsFrameData.Builder handed out earlier is
            // detached from this frame.
            bitField0_ = (bitField0_ & ~0x00000002);
            data_ = null;
            if (dataBuilder_ != null) {
                dataBuilder_.dispose();
                dataBuilder_ = null;
            }
            onChanged();
            return this;
        }
        /**
         * <code>optional .com.norterix.batmass.io.ms.api.MsFrameData data = 1;</code>
         */
        public MsFrameData.Builder getDataBuilder() {
            // Marks the field present before returning, so just asking for the builder makes
            // hasData true, and the built frame carries data even if it stays empty.
            bitField0_ |= 0x00000002;
            onChanged();
            return getDataFieldBuilder().getBuilder();
        }
        /**
         * <code>optional .com.norterix.batmass.io.ms.api.MsFrameData data = 1;</code>
         */
        @Override
        public MsFrameDataOrBuilder getDataOrBuilder() {
            // Returns a live view without building a message, which avoids a build when a nested
            // builder is active.
            if (dataBuilder_ != null) {
                return dataBuilder_.getMessageOrBuilder();
            } else {
                return data_ == null ?
                        MsFrameData.getDefaultInstance() : data_;
            }
        }
        /**
         * <code>optional .com.norterix.batmass.io.ms.api.MsFrameData data = 1;</code>
         */
        private com.google.protobuf.SingleFieldBuilderV3<
                MsFrameData, MsFrameData.Builder, MsFrameDataOrBuilder>
        getDataFieldBuilder() {
            // Created lazily and seeded with the current value, and getParentForChildren routes
            // its change notices back to this builder. data_ is cleared right after so only one
            // holder owns the value.
            if (dataBuilder_ == null) {
                dataBuilder_ =
                        new com.google.protobuf.SingleFieldBuilderV3<
                                MsFrameData, MsFrameData.Builder, MsFrameDataOrBuilder>(
                                getData(),
                                getParentForChildren(),
                                isClean());
                data_ = null;
            }
            return dataBuilder_;
        }

        /**
         * Same two-holder scheme as data_, using builder bit 0x4.
         */
        private MsFrameMetaStandard metaStandard_;
        private com.google.protobuf.SingleFieldBuilderV3<
                MsFrameMetaStandard, MsFrameMetaStandard.Builder, MsFrameMetaStandardOrBuilder> metaStandardBuilder_;
        /**
         * <code>optional .com.norterix.batmass.io.ms.api.MsFrameMetaStandard meta_standard = 2;</code>
         * @return Whether the metaStandard field is set.
         */
        @Override
        public boolean hasMetaStandard() {
            return ((bitField0_ & 0x00000004) != 0);
        }
        /**
         * <code>optional .com.norterix.batmass.io.ms.api.MsFrameMetaStandard meta_standard = 2;</code>
         * @return The metaStandard.
         */
        @Override
        public MsFrameMetaStandard getMetaStandard() {
            if (metaStandardBuilder_ == null) {
                return metaStandard_ == null ? MsFrameMetaStandard.getDefaultInstance() : metaStandard_;
            } else {
                return metaStandardBuilder_.getMessage();
            }
        }
        /**
         * <code>optional .com.norterix.batmass.io.ms.api.MsFrameMetaStandard meta_standard = 2;</code>
         */
        public Builder setMetaStandard(MsFrameMetaStandard value) {
            if (metaStandardBuilder_ == null) {
                if (value == null) {
                    throw new NullPointerException();
                }
                metaStandard_ = value;
            } else {
                metaStandardBuilder_.setMessage(value);
            }
            bitField0_ |= 0x00000004;
            onChanged();
            return this;
        }
        /**
         * <code>optional .com.norterix.batmass.io.ms.api.MsFrameMetaStandard meta_standard = 2;</code>
         */
        public Builder setMetaStandard(
                MsFrameMetaStandard.Builder builderForValue) {
            if (metaStandardBuilder_ == null) {
                metaStandard_ = builderForValue.build();
            } else {
                metaStandardBuilder_.setMessage(builderForValue.build());
            }
            bitField0_ |= 0x00000004;
            onChanged();
            return this;
        }
        /**
         * <code>optional .com.norterix.batmass.io.ms.api.MsFrameMetaStandard meta_standard = 2;</code>
         */
        public Builder mergeMetaStandard(MsFrameMetaStandard value) {
            if (metaStandardBuilder_ == null) {
                // Same rule as mergeData: an absent or default value is replaced, a real one is
                // merged field by field.
                if (((bitField0_ & 0x00000004) != 0) &&
                        metaStandard_ != null &&
                        metaStandard_ != MsFrameMetaStandard.getDefaultInstance()) {
                    getMetaStandardBuilder().mergeFrom(value);
                } else {
                    metaStandard_ = value;
                }
            } else {
                metaStandardBuilder_.mergeFrom(value);
            }
            if (metaStandard_ != null) {
                bitField0_ |= 0x00000004;
                onChanged();
            }
            return this;
        }
        /**
         * <code>optional .com.norterix.batmass.io.ms.api.MsFrameMetaStandard meta_standard = 2;</code>
         */
        public Builder clearMetaStandard() {
            bitField0_ = (bitField0_ & ~0x00000004);
            metaStandard_ = null;
            if (metaStandardBuilder_ != null) {
                metaStandardBuilder_.dispose();
                metaStandardBuilder_ = null;
            }
            onChanged();
            return this;
        }
        /**
         * <code>optional .com.norterix.batmass.io.ms.api.MsFrameMetaStandard meta_standard = 2;</code>
         */
        public MsFrameMetaStandard.Builder getMetaStandardBuilder() {
            // Asking for this builder marks meta_standard present, even if it is never edited.
            bitField0_ |= 0x00000004;
            onChanged();
            return getMetaStandardFieldBuilder().getBuilder();
        }
        /**
         * <code>optional .com.norterix.batmass.io.ms.api.MsFrameMetaStandard meta_standard = 2;</code>
         */
        @Override
        public MsFrameMetaStandardOrBuilder getMetaStandardOrBuilder() {
            if (metaStandardBuilder_ != null) {
                return metaStandardBuilder_.getMessageOrBuilder();
            } else {
                return metaStandard_ == null ?
                        MsFrameMetaStandard.getDefaultInstance() : metaStandard_;
            }
        }
        /**
         * <code>optional .com.norterix.batmass.io.ms.api.MsFrameMetaStandard meta_standard = 2;</code>
         */
        private com.google.protobuf.SingleFieldBuilderV3<
                MsFrameMetaStandard, MsFrameMetaStandard.Builder, MsFrameMetaStandardOrBuilder>
        getMetaStandardFieldBuilder() {
            // Lazy creation as for data; metaStandard_ is nulled so only the field builder holds
            // the value.
            if (metaStandardBuilder_ == null) {
                metaStandardBuilder_ =
                        new com.google.protobuf.SingleFieldBuilderV3<
                                MsFrameMetaStandard, MsFrameMetaStandard.Builder, MsFrameMetaStandardOrBuilder>(
                                getMetaStandard(),
                                getParentForChildren(),
                                isClean());
                metaStandard_ = null;
            }
            return metaStandardBuilder_;
        }

        /**
         * Same two-holder scheme with builder bit 0x8, which buildPartial0 maps to message bit
         * 0x4.
         */
        private MsFrameMetaExtras metaExtras_;
        private com.google.protobuf.SingleFieldBuilderV3<
                MsFrameMetaExtras, MsFrameMetaExtras.Builder, MsFrameMetaExtrasOrBuilder> metaExtrasBuilder_;
        /**
         * <code>optional .com.norterix.batmass.io.ms.api.MsFrameMetaExtras meta_extras = 3;</code>
         * @return Whether the metaExtras field is set.
         */
        @Override
        public boolean hasMetaExtras() {
            return ((bitField0_ & 0x00000008) != 0);
        }
        /**
         * <code>optional .com.norterix.batmass.io.ms.api.MsFrameMetaExtras meta_extras = 3;</code>
         * @return The metaExtras.
         */
        @Override
        public MsFrameMetaExtras getMetaExtras() {
            if (metaExtrasBuilder_ == null) {
                return metaExtras_ == null ? MsFrameMetaExtras.getDefaultInstance() : metaExtras_;
            } else {
                return metaExtrasBuilder_.getMessage();
            }
        }
        /**
         * <code>optional .com.norterix.batmass.io.ms.api.MsFrameMetaExtras meta_extras = 3;</code>
         */
        public Builder setMetaExtras(MsFrameMetaExtras value) {
            if (metaExtrasBuilder_ == null) {
                if (value == null) {
                    throw new NullPointerException();
                }
                metaExtras_ = value;
            } else {
                metaExtrasBuilder_.setMessage(value);
            }
            bitField0_ |= 0x00000008;
            onChanged();
            return this;
        }
        /**
         * <code>optional .com.norterix.batmass.io.ms.api.MsFrameMetaExtras meta_extras = 3;</code>
         */
        public Builder setMetaExtras(
                MsFrameMetaExtras.Builder builderForValue) {
            if (metaExtrasBuilder_ == null) {
                metaExtras_ = builderForValue.build();
            } else {
                metaExtrasBuilder_.setMessage(builderForValue.build());
            }
            bitField0_ |= 0x00000008;
            onChanged();
            return this;
        }
        /**
         * <code>optional .com.norterix.batmass.io.ms.api.MsFrameMetaExtras meta_extras = 3;</code>
         */
        public Builder mergeMetaExtras(MsFrameMetaExtras value) {
            if (metaExtrasBuilder_ == null) {
                // Same merge rule as for data: replace when absent or default, otherwise merge
                // through the nested builder.
                if (((bitField0_ & 0x00000008) != 0) &&
                        metaExtras_ != null &&
                        metaExtras_ != MsFrameMetaExtras.getDefaultInstance()) {
                    getMetaExtrasBuilder().mergeFrom(value);
                } else {
                    metaExtras_ = value;
                }
            } else {
                metaExtrasBuilder_.mergeFrom(value);
            }
            if (metaExtras_ != null) {
                bitField0_ |= 0x00000008;
                onChanged();
            }
            return this;
        }
        /**
         * <code>optional .com.norterix.batmass.io.ms.api.MsFrameMetaExtras meta_extras = 3;</code>
         */
        public Builder clearMetaExtras() {
            bitField0_ = (bitField0_ & ~0x00000008);
            metaExtras_ = null;
            if (metaExtrasBuilder_ != null) {
                metaExtrasBuilder_.dispose();
                metaExtrasBuilder_ = null;
            }
            onChanged();
            return this;
        }
        /**
         * <code>optional .com.norterix.batmass.io.ms.api.MsFrameMetaExtras meta_extras = 3;</code>
         */
        public MsFrameMetaExtras.Builder getMetaExtrasBuilder() {
            // Marks meta_extras present before handing out the nested builder.
            bitField0_ |= 0x00000008;
            onChanged();
            return getMetaExtrasFieldBuilder().getBuilder();
        }
        /**
         * <code>optional .com.norterix.batmass.io.ms.api.MsFrameMetaExtras meta_extras = 3;</code>
         */
        @Override
        public MsFrameMetaExtrasOrBuilder getMetaExtrasOrBuilder() {
            if (metaExtrasBuilder_ != null) {
                return metaExtrasBuilder_.getMessageOrBuilder();
            } else {
                return metaExtras_ == null ?
                        MsFrameMetaExtras.getDefaultInstance() : metaExtras_;
            }
        }
        /**
         * <code>optional .com.norterix.batmass.io.ms.api.MsFrameMetaExtras meta_extras = 3;</code>
         */
        private com.google.protobuf.SingleFieldBuilderV3<
                MsFrameMetaExtras, MsFrameMetaExtras.Builder, MsFrameMetaExtrasOrBuilder>
        getMetaExtrasFieldBuilder() {
            // Lazy creation as for data; metaExtras_ is nulled once the field builder holds the
            // value.
            if (metaExtrasBuilder_ == null) {
                metaExtrasBuilder_ =
                        new com.google.protobuf.SingleFieldBuilderV3<
                                MsFrameMetaExtras, MsFrameMetaExtras.Builder, MsFrameMetaExtrasOrBuilder>(
                                getMetaExtras(),
                                getParentForChildren(),
                                isClean());
                metaExtras_ = null;
            }
            return metaExtrasBuilder_;
        }
        @Override
        public final Builder setUnknownFields(
                final com.google.protobuf.UnknownFieldSet unknownFields) {
            // Only narrows the return type; unknown fields set here are written after the known
            // fields by the built frame's writeTo.
            return super.setUnknownFields(unknownFields);
        }

        @Override
        public final Builder mergeUnknownFields(
                final com.google.protobuf.UnknownFieldSet unknownFields) {
            return super.mergeUnknownFields(unknownFields);
        }


        // @@protoc_insertion_point(builder_scope:com.norterix.batmass.io.ms.api.MsFrame)
    }

    // @@protoc_insertion_point(class_scope:com.norterix.batmass.io.ms.api.MsFrame)
    private static final MsFrame DEFAULT_INSTANCE;
    static {
        // Built once when the class loads, with every field at its default. It is shared by
        // getDefaultInstance and newBuilder, and by the identity checks in toBuilder and
        // mergeFrom(MsFrame).
        DEFAULT_INSTANCE = new MsFrame();
    }

    public static MsFrame getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    private static final Parser<MsFrame>
            PARSER = new AbstractParser<MsFrame>() {
        @Override
        public MsFrame parsePartialFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            // Each parse uses a fresh builder, so the parser keeps no state between calls and one
            // instance serves every caller.
            Builder builder = newBuilder();
            try {
                builder.mergeFrom(input, extensionRegistry);
            } catch (InvalidProtocolBufferException e) {
                // On failure, whatever was read so far is built and attached to the exception, so
                // a caller can still reach the partial frame through getUnfinishedMessage.
                throw e.setUnfinishedMessage(builder.buildPartial());
            } catch (UninitializedMessageException e) {
                // Other failure types are converted to InvalidProtocolBufferException, again
                // carrying the partial frame, so the method throws a single checked exception
                // type.
                throw e.asInvalidProtocolBufferException().setUnfinishedMessage(builder.buildPartial());
            } catch (IOException e) {
                throw new InvalidProtocolBufferException(e)
                        .setUnfinishedMessage(builder.buildPartial());
            }
            // buildPartial skips the initialization check, which for this type would always pass
            // anyway.
            return builder.buildPartial();
        }
    };

    public static Parser<MsFrame> parser() {
        return PARSER;
    }

    @Override
    public Parser<MsFrame> getParserForType() {
        return PARSER;
    }

    @Override
    public MsFrame getDefaultInstanceForType() {
        return DEFAULT_INSTANCE;
    }

}
