/*
 * Builds, once when the class loads, the protobuf runtime description of a set of message types
 * and makes it available to the rest of the package. A static initializer parses a serialized file
 * description into a FileDescriptor. It then takes each message's Descriptor out of it by position
 * and pairs it with a FieldAccessorTable that lists that message's field names in camel case.
 * getDescriptor returns the parsed file, and the package-private static fields give other code in
 * the package direct access to each descriptor and accessor table. Neither registerAllExtensions
 * overload adds anything to the registry it receives.
 */
package com.norterix.batmass.io.ms.api;

import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.ExtensionRegistryLite;

/**
 * Final class with a private constructor, so it is only a holder of static state; all of that
 * state is assigned by the static initializer, which the JVM runs exactly once under its
 * class-initialization lock before any static member is used from outside.
 */
public final class BatmassIoMsApi {
    /**
     * Private and empty so the class cannot be instantiated; every member is static.
     */
    private BatmassIoMsApi() {
    }

    /**
     * The body is empty, so the registry passed in is left unchanged and repeated calls have no
     * effect; there are no extensions in this file to register.
     */
    public static void registerAllExtensions(ExtensionRegistryLite extensionRegistryLite) {
    }

    /**
     * The cast is what selects the ExtensionRegistryLite overload. ExtensionRegistry is a subclass
     * of ExtensionRegistryLite, so without the cast overload resolution would pick this same, more
     * specific method and it would call itself until the stack overflowed.
     */
    public static void registerAllExtensions(ExtensionRegistry extensionRegistry) {
        registerAllExtensions((ExtensionRegistryLite) extensionRegistry);
    }

    /**
     * Returns the FileDescriptor built in the static initializer. Callers in other classes always
     * see a non-null value, because calling a static method first completes class initialization.
     * Inside the initializer it is only called after the assignment at the start of the static
     * block, which is why that assignment has to come first.
     */
    public static Descriptors.FileDescriptor getDescriptor() {
        return descriptor;
    }

    /**
     * Written only by the static initializer and read through getDescriptor; the JVM's
     * class-initialization guarantees make the assigned value visible to every thread that later
     * reaches this class.
     */
    private static Descriptors.FileDescriptor descriptor;

    /**
     * Each message type gets a pair of fields: its Descriptor and a FieldAccessorTable built from
     * it. They are static final and package-private, so code in this package can read them without
     * going through getDescriptor, and each is assigned exactly once in the static initializer
     * below.
     */
    static final Descriptors.Descriptor internal_static_com_norterix_batmass_io_ms_api_ErrorStatus_descriptor;
    static final com.google.protobuf.GeneratedMessageV3.FieldAccessorTable internal_static_com_norterix_batmass_io_ms_api_ErrorStatus_fieldAccessorTable;
    static final Descriptors.Descriptor internal_static_com_norterix_batmass_io_ms_api_Description_descriptor;
    static final com.google.protobuf.GeneratedMessageV3.FieldAccessorTable internal_static_com_norterix_batmass_io_ms_api_Description_fieldAccessorTable;
    static final Descriptors.Descriptor internal_static_com_norterix_batmass_io_ms_api_OpenRequest_descriptor;
    static final com.google.protobuf.GeneratedMessageV3.FieldAccessorTable internal_static_com_norterix_batmass_io_ms_api_OpenRequest_fieldAccessorTable;
    static final Descriptors.Descriptor internal_static_com_norterix_batmass_io_ms_api_OpenResponse_descriptor;
    static final com.google.protobuf.GeneratedMessageV3.FieldAccessorTable internal_static_com_norterix_batmass_io_ms_api_OpenResponse_fieldAccessorTable;
    static final Descriptors.Descriptor internal_static_com_norterix_batmass_io_ms_api_SourceDescription_descriptor;
    static final com.google.protobuf.GeneratedMessageV3.FieldAccessorTable internal_static_com_norterix_batmass_io_ms_api_SourceDescription_fieldAccessorTable;
    static final Descriptors.Descriptor internal_static_com_norterix_batmass_io_ms_api_CheckResponse_descriptor;
    static final com.google.protobuf.GeneratedMessageV3.FieldAccessorTable internal_static_com_norterix_batmass_io_ms_api_CheckResponse_fieldAccessorTable;
    static final Descriptors.Descriptor internal_static_com_norterix_batmass_io_ms_api_CloseResponse_descriptor;
    static final com.google.protobuf.GeneratedMessageV3.FieldAccessorTable internal_static_com_norterix_batmass_io_ms_api_CloseResponse_fieldAccessorTable;
    static final Descriptors.Descriptor internal_static_com_norterix_batmass_io_ms_api_SelectSourceRequest_descriptor;
    static final com.google.protobuf.GeneratedMessageV3.FieldAccessorTable internal_static_com_norterix_batmass_io_ms_api_SelectSourceRequest_fieldAccessorTable;
    static final Descriptors.Descriptor internal_static_com_norterix_batmass_io_ms_api_SelectSourceResponse_descriptor;
    static final com.google.protobuf.GeneratedMessageV3.FieldAccessorTable internal_static_com_norterix_batmass_io_ms_api_SelectSourceResponse_fieldAccessorTable;
    static final Descriptors.Descriptor internal_static_com_norterix_batmass_io_ms_api_InstrumentInfo_descriptor;
    static final com.google.protobuf.GeneratedMessageV3.FieldAccessorTable internal_static_com_norterix_batmass_io_ms_api_InstrumentInfo_fieldAccessorTable;
    static final Descriptors.Descriptor internal_static_com_norterix_batmass_io_ms_api_InstrumentInfoResponse_descriptor;
    static final com.google.protobuf.GeneratedMessageV3.FieldAccessorTable internal_static_com_norterix_batmass_io_ms_api_InstrumentInfoResponse_fieldAccessorTable;
    static final Descriptors.Descriptor internal_static_com_norterix_batmass_io_ms_api_FramesCountResponse_descriptor;
    static final com.google.protobuf.GeneratedMessageV3.FieldAccessorTable internal_static_com_norterix_batmass_io_ms_api_FramesCountResponse_fieldAccessorTable;
    static final Descriptors.Descriptor internal_static_com_norterix_batmass_io_ms_api_GetFramesByIndexRequest_descriptor;
    static final com.google.protobuf.GeneratedMessageV3.FieldAccessorTable internal_static_com_norterix_batmass_io_ms_api_GetFramesByIndexRequest_fieldAccessorTable;
    static final Descriptors.Descriptor internal_static_com_norterix_batmass_io_ms_api_GetFramesResponse_descriptor;
    static final com.google.protobuf.GeneratedMessageV3.FieldAccessorTable internal_static_com_norterix_batmass_io_ms_api_GetFramesResponse_fieldAccessorTable;
    static final Descriptors.Descriptor internal_static_com_norterix_batmass_io_ms_api_MsFrame_descriptor;
    static final com.google.protobuf.GeneratedMessageV3.FieldAccessorTable internal_static_com_norterix_batmass_io_ms_api_MsFrame_fieldAccessorTable;
    static final Descriptors.Descriptor internal_static_com_norterix_batmass_io_ms_api_MsFrameMetaStandard_descriptor;
    static final com.google.protobuf.GeneratedMessageV3.FieldAccessorTable internal_static_com_norterix_batmass_io_ms_api_MsFrameMetaStandard_fieldAccessorTable;
    static final Descriptors.Descriptor internal_static_com_norterix_batmass_io_ms_api_Polarity_descriptor;
    static final com.google.protobuf.GeneratedMessageV3.FieldAccessorTable internal_static_com_norterix_batmass_io_ms_api_Polarity_fieldAccessorTable;
    static final Descriptors.Descriptor internal_static_com_norterix_batmass_io_ms_api_MsFrameMetaExtras_descriptor;
    static final com.google.protobuf.GeneratedMessageV3.FieldAccessorTable internal_static_com_norterix_batmass_io_ms_api_MsFrameMetaExtras_fieldAccessorTable;
    /**
     * Descriptor of a type nested inside MsFrameMetaExtras rather than a top-level message, so it
     * is reached through the parent's nested types and not through the file's message list.
     */
    static final Descriptors.Descriptor internal_static_com_norterix_batmass_io_ms_api_MsFrameMetaExtras_InfoEntry_descriptor;
    static final com.google.protobuf.GeneratedMessageV3.FieldAccessorTable internal_static_com_norterix_batmass_io_ms_api_MsFrameMetaExtras_InfoEntry_fieldAccessorTable;
    static final Descriptors.Descriptor internal_static_com_norterix_batmass_io_ms_api_FragmentationInfo_descriptor;
    static final com.google.protobuf.GeneratedMessageV3.FieldAccessorTable internal_static_com_norterix_batmass_io_ms_api_FragmentationInfo_fieldAccessorTable;
    /**
     * Like InfoEntry, this is a nested type of FragmentationInfo. It has the same two-field
     * Key/Value accessor layout that the initializer gives to the other entry types.
     */
    static final Descriptors.Descriptor internal_static_com_norterix_batmass_io_ms_api_FragmentationInfo_ParametersEntry_descriptor;
    static final com.google.protobuf.GeneratedMessageV3.FieldAccessorTable internal_static_com_norterix_batmass_io_ms_api_FragmentationInfo_ParametersEntry_fieldAccessorTable;
    static final Descriptors.Descriptor internal_static_com_norterix_batmass_io_ms_api_IsolationRange_descriptor;
    static final com.google.protobuf.GeneratedMessageV3.FieldAccessorTable internal_static_com_norterix_batmass_io_ms_api_IsolationRange_fieldAccessorTable;
    static final Descriptors.Descriptor internal_static_com_norterix_batmass_io_ms_api_Activation_descriptor;
    static final com.google.protobuf.GeneratedMessageV3.FieldAccessorTable internal_static_com_norterix_batmass_io_ms_api_Activation_fieldAccessorTable;
    /**
     * Nested under Activation. It has the same name as the FragmentationInfo entry type, but it is
     * a separate descriptor because it belongs to a different parent.
     */
    static final Descriptors.Descriptor internal_static_com_norterix_batmass_io_ms_api_Activation_ParametersEntry_descriptor;
    static final com.google.protobuf.GeneratedMessageV3.FieldAccessorTable internal_static_com_norterix_batmass_io_ms_api_Activation_ParametersEntry_fieldAccessorTable;
    static final Descriptors.Descriptor internal_static_com_norterix_batmass_io_ms_api_MsFrameData_descriptor;
    static final com.google.protobuf.GeneratedMessageV3.FieldAccessorTable internal_static_com_norterix_batmass_io_ms_api_MsFrameData_fieldAccessorTable;

    static {
        // The serialized form of the whole file description, which the protobuf runtime parses
        // below. The adjacent literals are joined by the compiler into a single string, and each
        // char carries one byte of the encoded data, so a hand edit to any escape changes the
        // bytes and can make parsing fail or shift the positions that the index lookups below
        // depend on.
        java.lang.String[] descriptorData = {
                "\n\027batmass_io_ms_api.proto\022\036com.norterix.bat" +
                "mass.io.ms.api\"0\n\013ErrorStatus\022\020\n\010is_erro" +
                "r\030\001 \001(\010\022\017\n\007message\030\002 \001(\t\"\036\n\013Description" +
                "\022\017\n\007message\030\001 \003(\t\"\037\n\013OpenRequest\022\020\n\blocat" +
                "ion\030\001 \001(\t\"\216\002\n\014OpenResponse\022:\n\005error\030\001 \001(" +
                "\0132+.com.norterix.batmass.io.ms.api.ErrorS" +
                "tatus\022<\n\007request\030\002 \001(\0132+.com.norterix.batm" +
                "ass.io.ms.api.OpenRequest\022@\n\013description" +
                "\030\003 \001(\0132+.com.norterix.batmass.io.ms.api.De" +
                "scription\022B\n\007sources\030\004 \003(\01321.com.norterix." +
                "batmass.io.ms.api.SourceDescription\"\252\001\n\021" +
                "SourceDescription\022Q\n\013source_type\030\001 \001(\016" +
                "2<.com.norterix.batmass.io.ms.api.SourceD" +
                "escription.SourceType\022\023\n\013description\030\002 \001" +
                "(\t\"-\n\nSourceType\022\013\n\007UNKNOWN\020\000\022\022\n\016MassSpe" +
                "cSource\020\001\"\237\001\n\rCheckResponse\022:\n\005error\030\001 " +
                "\001(\0132+.com.norterix.batmass.io.ms.api.Error" +
                "Status\022<\n\007request\030\002 \001(\0132+.com.norterix.bat" +
                "mass.io.ms.api.OpenRequest\022\024\n\014is_suppor" +
                "ted\030\003 \001(\b\"K\n\rCloseResponse\022:\n\005error\030\001 \001(" +
                "\0132+.com.norterix.batmass.io.ms.api.ErrorSt" +
                "atus\")\n\023SelectSourceRequest\022\022\n\nsource_id" +
                "x\030\001 \001(\005\"\203\002\n\024SelectSourceResponse\022:\n\005erro" +
                "r\030\001 \001(\0132+.com.norterix.batmass.io.ms.api.E" +
                "rrorStatus\022D\n\007request\030\002 \001(\01323.com.norterix" +
                ".batmass.io.ms.api.SelectSourceRequest\022\023" +
                "\n\013is_selected\030\003 \001(\b\022?\n\013source_type\030\004 \001(\016" +
                "2*.com.norterix.batmass.io.ms.api.SourceTyp" +
                "e\022\023\n\013description\030\005 \001(\t\"t\n\016InstrumentInfo" +
                "\022\027\n\017instrument_type\030\001 \001(\t\022\f\n\004make\030\002 \001(\t\022" +
                "\r\n\005model\030\003 \001(\t\022\030\n\020software_version\030\004 \001(\t" +
                "\022\022\n\nother_text\030\005 \001(\t\"\235\001\n\026InstrumentInfoR" +
                "esponse\022:\n\005error\030\001 \001(\0132+.com.norterix.batm" +
                "ass.io.ms.api.ErrorStatus\022G\n\017instrument_" +
                "info\030\002 \001(\0132..com.norterix.batmass.io.ms.ap" +
                "i.InstrumentInfo\"g\n\023FramesCountResponse\022" +
                ":\n\005error\030\001 \001(\0132+.com.norterix.batmass.io.m" +
                "s.api.ErrorStatus\022\024\n\014frames_count\030\002 \001(\005\"" +
                "\343\002\n\027GetFramesByIndexRequest\022\026\n\016frame_inde" +
                "x_lo\030\001 \001(\005\022\026\n\016frame_index_hi\030\002 \001(\005\022\024\n\014inc" +
                "lude_data\030\003 \001(\010\022\035\n\025include_meta_standard" +
                "\030\004 \001(\010\022\033\n\023include_meta_extras\030\005 \001(\010\022\023\n\013in" +
                "clude_ms1\030\007 \001(\010\022\023\n\013include_ms2\030\010 \001(\010\022\023\n\013" +
                "include_ms3\030\t \001(\010\022\034\n\024load_ms2_resolutio" +
                "ns\030\n \001(\010\022\034\n\024load_ms3_resolutions\030\013 \001(\010\022\027" +
                "\n\017load_ms2_noises\030\r \001(\010\022\027\n\017load_ms3_nois" +
                "es\030\016 \001(\010\022\031\n\021isForceRecentroid\030\014 \001(\010\"\210\001\n\021" +
                "GetFramesResponse\022:\n\005error\030\001 \001(\0132+.com.n" +
                "orterix.batmass.io.ms.api.ErrorStatus\0227\n\006f" +
                "rames\030\002 \003(\0132\'.com.norterix.batmass.io.ms.a" +
                "pi.MsFrame\"\355\001\n\007MsFrame\022\023\n\013scan_number\030\004" +
                " \001(\005\0229\n\004data\030\001 \001(\0132+.com.norterix.batmass.i" +
                "o.ms.api.MsFrameData\022J\n\rmeta_standard\030\002 " +
                "\001(\01323.com.norterix.batmass.io.ms.api.MsFra" +
                "meMetaStandard\022F\n\013meta_extras\030\003 \001(\01321.co" +
                "m.norterix.batmass.io.ms.api.MsFrameMetaEx" +
                "tras\"\362\001\n\023MsFrameMetaStandard\022\027\n\017time_in_" +
                "seconds\030\001 \001(\001\022\020\n\010ms_level\030\002 \001(\005\022?\n\010polari" +
                "ty\030\003 \001(\0162-.com.norterix.batmass.io.ms.api." +
                "Polarity.Type\022M\n\022fragmentation_info\030\004 \003(\013" +
                "21.com.norterix.batmass.io.ms.api.Fragment" +
                "ationInfo\022\n\n\002cv\030\005 \003(\001\022\024\n\ffilterString\030\006 " +
                "\001(\t\";\n\010Polarity\"/\n\004Type\022\013\n\007UNKNOWN\020\000\022\014\n\010" +
                "POSITIVE\020\001\022\014\n\010NEGATIVE\020\002\"\213\001\n\021MsFrameMeta" +
                "Extras\022I\n\004info\030\001 \003(\0132;.com.norterix.batmass" +
                ".io.ms.api.MsFrameMetaExtras.InfoEntry\032+" +
                "\n\tInfoEntry\022\013\n\003key\030\001 \001(\t\022\r\n\005value\030\002 \001(\t:" +
                "\0028\001\"\272\002\n\021FragmentationInfo\022\020\n\010ms_level\030\001 " +
                "\001(\005\022H\n\020isolation_ranges\030\002 \003(\0132..com.nort" +
                "erix.batmass.io.ms.api.IsolationRange\022U\n\np" +
                "arameters\030\003 \003(\0132A.com.norterix.batmass.io." +
                "ms.api.FragmentationInfo.ParametersEntry" +
                "\022\032\n\022master_scan_number\030\004 \001(\005\022\023\n\013selected" +
                "_mz\030\005 \001(\001\022\016\n\006charge\030\006 \001(\005\0321\n\017ParametersE" +
                "ntry\022\013\n\003key\030\001 \001(\t\022\r\n\005value\030\002 \001(\t:\0028\001\"\204\001\n" +
                "\016IsolationRange\022\r\n\005mz_lo\030\001 \001(\001\022\r\n\005mz_hi\030" +
                "\002 \001(\001\022\024\n\fisolation_mz\030\003 \001(\001\022>\n\nactivatio" +
                "n\030\004 \001(\0132*.com.norterix.batmass.io.ms.api.A" +
                "ctivation\"\351\001\n\nActivation\022\027\n\017activation_t" +
                "ype\030\001 \001(\t\022N\n\nparameters\030\002 \003(\0132:.com.norte" +
                "rix.batmass.io.ms.api.Activation.Parameter" +
                "sEntry\0321\n\017ParametersEntry\022\013\n\003key\030\001 \001(\t\022\r" +
                "\n\005value\030\002 \001(\t:\0028\001\"?\n\014TypicalTypes\022\013\n\007UNK" +
                "NOWN\020\000\022\007\n\003CID\020\001\022\007\n\003HCD\020\002\022\007\n\003ECD\020\003\022\007\n\003ETD\020" +
                "\004\"\374\004\n\013MsFrameData\022<\n\nis_profile\030\001 \001(\0162(." +
                "com.norterix.batmass.io.ms.api.TriState\022\025\n" +
                "\rcount_spectra\030\002 \001(\005\022\027\n\017spectra_lengths\030" +
                "\003 \003(\005\022\023\n\013intensities\030\004 \001(\014\022G\n\025intensitie" +
                "s_data_type\030\005 \001(\0162(.com.norterix.batmass.i" +
                "o.ms.api.DataType\022\016\n\006masses\030\006 \001(\014\022B\n\020mas" +
                "ses_data_type\030\007 \001(\0162(.com.norterix.batmass" +
                ".io.ms.api.DataType\022\030\n\013resolutions\030\t \001(\014H" +
                "\000\210\001\001\022L\n\025resolutions_data_type\030\n \001(\0162(.com" +
                ".norterix.batmass.io.ms.api.DataTypeH\001\210\001\001\022" +
                "\023\n\006noises\030\013 \001(\014H\002\210\001\001\022G\n\020noises_data_type" +
                "\030\014 \001(\0162(.com.norterix.batmass.io.ms.api.Da" +
                "taTypeH\003\210\001\001\022=\n\nbyte_order\030\010 \001(\0162).com.no" +
                "rterix.batmass.io.ms.api.ByteOrderB\016\n\014_re" +
                "solutionsB\030\n\026_resolutions_data_typeB\t\n\007_" +
                "noisesB\023\n\021_noises_data_type*\032\n\nSourceTyp" +
                "e\022\014\n\010MassSpec\020\000*\033\n\tByteOrder\022\006\n\002LE\020\000\022\006\n\002B" +
                "E\020\001**\n\010DataType\022\n\n\006DOUBLE\020\000\022\t\n\005FLOAT\020\001\022\007\n" +
                "\003INT\020\002*,\n\010TriState\022\013\n\007UNKNOWN\020\000\022\010\n\004TRUE\020" +
                "\001\022\t\n\005FALSE\020\002B\002P\001b\006proto3"
        };
        // Parses descriptorData into a FileDescriptor with an empty dependency array, so every
        // type the description refers to must be defined in this same file. If parsing or
        // validation throws, class initialization aborts with ExceptionInInitializerError and any
        // later use of the class fails with NoClassDefFoundError.
        descriptor = Descriptors.FileDescriptor
                .internalBuildGeneratedFileFrom(descriptorData,
                        new Descriptors.FileDescriptor[]{
                        });
        // getMessageTypes lists only top-level messages, in the order they are declared in the
        // file description, so index 0 here and each later index must match that order or a field
        // would be paired with the wrong message type.
        internal_static_com_norterix_batmass_io_ms_api_ErrorStatus_descriptor =
                getDescriptor().getMessageTypes().get(0);
        // The names are the camel-case forms of the message's fields, in the same order as the
        // descriptor's fields. The runtime builds one accessor per descriptor field by looking up
        // methods such as getIsError and setIsError by reflection on the message and builder
        // classes, lazily on first reflective use, so a name that does not match fails at that
        // point.
        internal_static_com_norterix_batmass_io_ms_api_ErrorStatus_fieldAccessorTable = new
                com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
                internal_static_com_norterix_batmass_io_ms_api_ErrorStatus_descriptor,
                new java.lang.String[]{"IsError", "Message",});
        // Index 1, the next top-level message in declaration order after ErrorStatus.
        internal_static_com_norterix_batmass_io_ms_api_Description_descriptor =
                getDescriptor().getMessageTypes().get(1);
        // A single name because Description's table needs one accessor.
        internal_static_com_norterix_batmass_io_ms_api_Description_fieldAccessorTable = new
                com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
                internal_static_com_norterix_batmass_io_ms_api_Description_descriptor,
                new java.lang.String[]{"Message",});
        internal_static_com_norterix_batmass_io_ms_api_OpenRequest_descriptor =
                getDescriptor().getMessageTypes().get(2);
        // One accessor name, Location, for OpenRequest's single field.
        internal_static_com_norterix_batmass_io_ms_api_OpenRequest_fieldAccessorTable = new
                com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
                internal_static_com_norterix_batmass_io_ms_api_OpenRequest_descriptor,
                new java.lang.String[]{"Location",});
        internal_static_com_norterix_batmass_io_ms_api_OpenResponse_descriptor =
                getDescriptor().getMessageTypes().get(3);
        // Four names in field order. Sources is listed like the other three, because the
        // reflective lookup derives list-style accessors from the same base name when the
        // descriptor marks a field as repeated.
        internal_static_com_norterix_batmass_io_ms_api_OpenResponse_fieldAccessorTable = new
                com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
                internal_static_com_norterix_batmass_io_ms_api_OpenResponse_descriptor,
                new java.lang.String[]{"Error", "Request", "Description", "Sources",});
        internal_static_com_norterix_batmass_io_ms_api_SourceDescription_descriptor =
                getDescriptor().getMessageTypes().get(4);
        // SourceType and Description, in that order, matching the descriptor's first and second
        // fields of SourceDescription.
        internal_static_com_norterix_batmass_io_ms_api_SourceDescription_fieldAccessorTable = new
                com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
                internal_static_com_norterix_batmass_io_ms_api_SourceDescription_descriptor,
                new java.lang.String[]{"SourceType", "Description",});
        internal_static_com_norterix_batmass_io_ms_api_CheckResponse_descriptor =
                getDescriptor().getMessageTypes().get(5);
        // Error, Request and IsSupported, in descriptor field order; a reordering here without a
        // matching change in descriptorData would bind accessors to the wrong fields.
        internal_static_com_norterix_batmass_io_ms_api_CheckResponse_fieldAccessorTable = new
                com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
                internal_static_com_norterix_batmass_io_ms_api_CheckResponse_descriptor,
                new java.lang.String[]{"Error", "Request", "IsSupported",});
        internal_static_com_norterix_batmass_io_ms_api_CloseResponse_descriptor =
                getDescriptor().getMessageTypes().get(6);
        // CloseResponse gets a single accessor name, Error.
        internal_static_com_norterix_batmass_io_ms_api_CloseResponse_fieldAccessorTable = new
                com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
                internal_static_com_norterix_batmass_io_ms_api_CloseResponse_descriptor,
                new java.lang.String[]{"Error",});
        internal_static_com_norterix_batmass_io_ms_api_SelectSourceRequest_descriptor =
                getDescriptor().getMessageTypes().get(7);
        // SourceIdx is the only accessor name for SelectSourceRequest.
        internal_static_com_norterix_batmass_io_ms_api_SelectSourceRequest_fieldAccessorTable = new
                com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
                internal_static_com_norterix_batmass_io_ms_api_SelectSourceRequest_descriptor,
                new java.lang.String[]{"SourceIdx",});
        internal_static_com_norterix_batmass_io_ms_api_SelectSourceResponse_descriptor =
                getDescriptor().getMessageTypes().get(8);
        // Five names for SelectSourceResponse, in the descriptor's field order; the table sizes
        // its accessor array from the descriptor's field count and reads one name per slot.
        internal_static_com_norterix_batmass_io_ms_api_SelectSourceResponse_fieldAccessorTable = new
                com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
                internal_static_com_norterix_batmass_io_ms_api_SelectSourceResponse_descriptor,
                new java.lang.String[]{"Error", "Request", "IsSelected", "SourceType", "Description",});
        internal_static_com_norterix_batmass_io_ms_api_InstrumentInfo_descriptor =
                getDescriptor().getMessageTypes().get(9);
        // Five camel-case names, one per InstrumentInfo field, in declaration order.
        internal_static_com_norterix_batmass_io_ms_api_InstrumentInfo_fieldAccessorTable = new
                com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
                internal_static_com_norterix_batmass_io_ms_api_InstrumentInfo_descriptor,
                new java.lang.String[]{"InstrumentType", "Make", "Model", "SoftwareVersion", "OtherText",});
        internal_static_com_norterix_batmass_io_ms_api_InstrumentInfoResponse_descriptor =
                getDescriptor().getMessageTypes().get(10);
        // Error and InstrumentInfo, the two accessors of InstrumentInfoResponse.
        internal_static_com_norterix_batmass_io_ms_api_InstrumentInfoResponse_fieldAccessorTable = new
                com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
                internal_static_com_norterix_batmass_io_ms_api_InstrumentInfoResponse_descriptor,
                new java.lang.String[]{"Error", "InstrumentInfo",});
        internal_static_com_norterix_batmass_io_ms_api_FramesCountResponse_descriptor =
                getDescriptor().getMessageTypes().get(11);
        // Error and FramesCount, in field order.
        internal_static_com_norterix_batmass_io_ms_api_FramesCountResponse_fieldAccessorTable = new
                com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
                internal_static_com_norterix_batmass_io_ms_api_FramesCountResponse_descriptor,
                new java.lang.String[]{"Error", "FramesCount",});
        // Index 12 in the top-level message list.
        internal_static_com_norterix_batmass_io_ms_api_GetFramesByIndexRequest_descriptor =
                getDescriptor().getMessageTypes().get(12);
        // Thirteen names, one for each field of GetFramesByIndexRequest. The order follows the
        // order the fields are declared in the descriptor, not their field numbers, so moving a
        // name to sort it would pair it with the wrong accessor.
        internal_static_com_norterix_batmass_io_ms_api_GetFramesByIndexRequest_fieldAccessorTable = new
                com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
                internal_static_com_norterix_batmass_io_ms_api_GetFramesByIndexRequest_descriptor,
                new java.lang.String[]{"FrameIndexLo", "FrameIndexHi", "IncludeData", "IncludeMetaStandard",
                        "IncludeMetaExtras", "IncludeMs1", "IncludeMs2", "IncludeMs3", "LoadMs2Resolutions", "LoadMs3Resolutions",
                        "LoadMs2Noises", "LoadMs3Noises", "IsForceRecentroid",});
        internal_static_com_norterix_batmass_io_ms_api_GetFramesResponse_descriptor =
                getDescriptor().getMessageTypes().get(13);
        // Error and Frames; Frames resolves to list-style accessors if the descriptor marks that
        // field as repeated.
        internal_static_com_norterix_batmass_io_ms_api_GetFramesResponse_fieldAccessorTable = new
                com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
                internal_static_com_norterix_batmass_io_ms_api_GetFramesResponse_descriptor,
                new java.lang.String[]{"Error", "Frames",});
        internal_static_com_norterix_batmass_io_ms_api_MsFrame_descriptor =
                getDescriptor().getMessageTypes().get(14);
        // ScanNumber is listed first because the order here tracks where the field is declared in
        // the descriptor, whatever number it carries.
        internal_static_com_norterix_batmass_io_ms_api_MsFrame_fieldAccessorTable = new
                com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
                internal_static_com_norterix_batmass_io_ms_api_MsFrame_descriptor,
                new java.lang.String[]{"ScanNumber", "Data", "MetaStandard", "MetaExtras",});
        internal_static_com_norterix_batmass_io_ms_api_MsFrameMetaStandard_descriptor =
                getDescriptor().getMessageTypes().get(15);
        // Six names for MsFrameMetaStandard, in descriptor field order.
        internal_static_com_norterix_batmass_io_ms_api_MsFrameMetaStandard_fieldAccessorTable = new
                com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
                internal_static_com_norterix_batmass_io_ms_api_MsFrameMetaStandard_descriptor,
                new java.lang.String[]{"TimeInSeconds", "MsLevel", "Polarity", "FragmentationInfo", "Cv", "FilterString",});
        // Index 16, still counting top-level messages only.
        internal_static_com_norterix_batmass_io_ms_api_Polarity_descriptor =
                getDescriptor().getMessageTypes().get(16);
        // An empty name array fits only a message with no fields, since the runtime takes one name
        // from this array for each field the descriptor declares; giving Polarity a field would
        // require a matching name here.
        internal_static_com_norterix_batmass_io_ms_api_Polarity_fieldAccessorTable = new
                com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
                internal_static_com_norterix_batmass_io_ms_api_Polarity_descriptor,
                new java.lang.String[]{});
        // Must be assigned before the nested InfoEntry lookup that follows, because that lookup
        // reads this field.
        internal_static_com_norterix_batmass_io_ms_api_MsFrameMetaExtras_descriptor =
                getDescriptor().getMessageTypes().get(17);
        internal_static_com_norterix_batmass_io_ms_api_MsFrameMetaExtras_fieldAccessorTable = new
                com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
                internal_static_com_norterix_batmass_io_ms_api_MsFrameMetaExtras_descriptor,
                new java.lang.String[]{"Info",});
        // getNestedTypes lists the types declared inside MsFrameMetaExtras, so get(0) is its first
        // nested type. Nested types are not part of getMessageTypes, which is why the top-level
        // index continues at 18 for the next message instead of being shifted by this entry.
        internal_static_com_norterix_batmass_io_ms_api_MsFrameMetaExtras_InfoEntry_descriptor =
                internal_static_com_norterix_batmass_io_ms_api_MsFrameMetaExtras_descriptor.getNestedTypes().get(0);
        // Key and Value are the entry type's two accessors, in that order.
        internal_static_com_norterix_batmass_io_ms_api_MsFrameMetaExtras_InfoEntry_fieldAccessorTable = new
                com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
                internal_static_com_norterix_batmass_io_ms_api_MsFrameMetaExtras_InfoEntry_descriptor,
                new java.lang.String[]{"Key", "Value",});
        // Index 18 directly follows 17 even though a nested type was resolved in between, because
        // nested types are not counted in the file's top-level list.
        internal_static_com_norterix_batmass_io_ms_api_FragmentationInfo_descriptor =
                getDescriptor().getMessageTypes().get(18);
        // Six names in descriptor order; IsolationRanges and Parameters are listed by base name
        // like the scalar fields, and the runtime chooses list or map accessors from the field's
        // descriptor.
        internal_static_com_norterix_batmass_io_ms_api_FragmentationInfo_fieldAccessorTable = new
                com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
                internal_static_com_norterix_batmass_io_ms_api_FragmentationInfo_descriptor,
                new java.lang.String[]{"MsLevel", "IsolationRanges", "Parameters", "MasterScanNumber", "SelectedMz", "Charge",});
        // FragmentationInfo's own first nested type, read from the descriptor assigned just above;
        // it is a separate object from the nested entry type of MsFrameMetaExtras.
        internal_static_com_norterix_batmass_io_ms_api_FragmentationInfo_ParametersEntry_descriptor =
                internal_static_com_norterix_batmass_io_ms_api_FragmentationInfo_descriptor.getNestedTypes().get(0);
        // The same Key/Value pair as the other entry types, for this entry's two fields.
        internal_static_com_norterix_batmass_io_ms_api_FragmentationInfo_ParametersEntry_fieldAccessorTable = new
                com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
                internal_static_com_norterix_batmass_io_ms_api_FragmentationInfo_ParametersEntry_descriptor,
                new java.lang.String[]{"Key", "Value",});
        // Index 19 in the top-level message list.
        internal_static_com_norterix_batmass_io_ms_api_IsolationRange_descriptor =
                getDescriptor().getMessageTypes().get(19);
        // Four names for IsolationRange, in field order.
        internal_static_com_norterix_batmass_io_ms_api_IsolationRange_fieldAccessorTable = new
                com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
                internal_static_com_norterix_batmass_io_ms_api_IsolationRange_descriptor,
                new java.lang.String[]{"MzLo", "MzHi", "IsolationMz", "Activation",});
        // Index 20 in the top-level message list; Activation must be assigned before its nested
        // type is resolved two steps later.
        internal_static_com_norterix_batmass_io_ms_api_Activation_descriptor =
                getDescriptor().getMessageTypes().get(20);
        // ActivationType and Parameters, in descriptor field order.
        internal_static_com_norterix_batmass_io_ms_api_Activation_fieldAccessorTable = new
                com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
                internal_static_com_norterix_batmass_io_ms_api_Activation_descriptor,
                new java.lang.String[]{"ActivationType", "Parameters",});
        // First nested type inside Activation, found through the Activation descriptor assigned
        // just above.
        internal_static_com_norterix_batmass_io_ms_api_Activation_ParametersEntry_descriptor =
                internal_static_com_norterix_batmass_io_ms_api_Activation_descriptor.getNestedTypes().get(0);
        // The same two-name Key/Value layout used for each nested entry type in this initializer.
        internal_static_com_norterix_batmass_io_ms_api_Activation_ParametersEntry_fieldAccessorTable = new
                com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
                internal_static_com_norterix_batmass_io_ms_api_Activation_ParametersEntry_descriptor,
                new java.lang.String[]{"Key", "Value",});
        // Index 21 is the highest top-level index looked up here; MsFrameData is the last message
        // type wired up.
        internal_static_com_norterix_batmass_io_ms_api_MsFrameData_descriptor =
                getDescriptor().getMessageTypes().get(21);
        // Twelve names in descriptor field order. ByteOrder is last here because of where it is
        // declared, not its field number. Resolutions, ResolutionsDataType, Noises and
        // NoisesDataType sit between NoisesDataType's neighbors exactly as the descriptor declares
        // them.
        internal_static_com_norterix_batmass_io_ms_api_MsFrameData_fieldAccessorTable = new
                com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
                internal_static_com_norterix_batmass_io_ms_api_MsFrameData_descriptor,
                new java.lang.String[]{"IsProfile", "CountSpectra", "SpectraLengths", "Intensities", "IntensitiesDataType", "Masses", "MassesDataType", "Resolutions", "ResolutionsDataType", "Noises", "NoisesDataType", "ByteOrder",});
    }
}
