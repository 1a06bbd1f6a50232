/*
 * Holds one request message in protocol buffer form: a nested ConnectionConfig, seven scalar
 * settings (schema name, table name, location, condition, batch size, delimiter, encoding) and at
 * most one of three option sub-messages, plus the mutable builder that produces it. Bytes come in
 * through PARSER, which runs the private stream constructor, and go out through writeTo, which
 * uses the same skip rules as getSerializedSize. Values put together in code go through
 * WriteRequestBuilder and buildPartial, which copies the builder's fields straight into a new
 * instance. Both classes store the option as a case number plus one Object. Both keep each string
 * field as either a String or a ByteString and swap the cached form on demand.
 */
package com.zalmeto.aperturedatastudio.jdbc.greenplum.gpss.api;

import com.google.protobuf.ByteString;
import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.Message;
import com.google.protobuf.UnknownFieldSet;

/**
 * Immutable message value. An instance comes either from the stream-parsing constructor or from
 * WriteRequestBuilder.buildPartial. After that, the only fields that change are the cached
 * String/ByteString form of the text fields, the memoized size and hash, and the initialization
 * flag.
 */
public final class OpenRequest extends
        com.google.protobuf.GeneratedMessageV3 implements
        WriteRequestOrBuilder {
    private static final long serialVersionUID = 0L;

    /**
     * Used only by buildPartial. The superclass takes the builder's unknown fields, and
     * buildPartial then assigns every declared field of the new object itself.
     */
    private OpenRequest(com.google.protobuf.GeneratedMessageV3.Builder<?> builder) {
        super(builder);
    }

    /**
     * Sets every text field to the same empty default so the getters never meet null. config_
     * stays null and optionCase_ stays 0, which together mean "nothing set". DEFAULT_INSTANCE and
     * the parsing constructor both start from this state.
     */
    private OpenRequest() {
        schemaName_ = "";
        tableName_ = "";
        location_ = "";
        condition_ = "";
        delimiter_ = "";
        encoding_ = "";
    }

    /**
     * Hook the protobuf runtime calls when it needs a blank instance. It returns a new object with
     * the empty defaults, not the shared DEFAULT_INSTANCE.
     */
    @Override
    @SuppressWarnings({"unused"})
    protected Object newInstance(
            UnusedPrivateParameter unused) {
        return new OpenRequest();
    }

    /**
     * Returns fields that were read from the wire but matched none of the known tags. They are
     * kept so that writeTo emits them again unchanged and equals/hashCode take them into account.
     */
    @Override
    public final com.google.protobuf.UnknownFieldSet
    getUnknownFields() {
        return this.unknownFields;
    }

    /**
     * Reads tag/value pairs until readTag returns 0 or parseUnknownField reports an end-group tag.
     * A tag is the field number shifted left by three bits, ORed with the wire type. For example,
     * schema name (field 2, length-delimited type 2) arrives as 2*8+2 = 18, and batch size (field
     * 6, varint type 0) as 6*8 = 48. If a field repeats in the stream, a later scalar overwrites
     * the earlier one and a later sub-message merges into it.
     */
    private OpenRequest(
            com.google.protobuf.CodedInputStream input,
            com.google.protobuf.ExtensionRegistryLite extensionRegistry)
            throws com.google.protobuf.InvalidProtocolBufferException {
        this();
        // The registry is handed on to every nested readMessage call, so a null one is rejected
        // before any input is consumed.
        if (extensionRegistry == null) {
            throw new NullPointerException();
        }
        // Collects the unrecognized fields. It is built in the finally block, so even a parse that
        // throws leaves this object with its unknown fields set before it is attached to the
        // exception as the unfinished message.
        UnknownFieldSet.Builder unknownFields =
                UnknownFieldSet.newBuilder();
        try {
            boolean done = false;
            while (!done) {
                int tag = input.readTag();
                switch (tag) {
                    // readTag returns 0 at the end of input, which is the normal way the loop
                    // ends.
                    case 0:
                        done = true;
                        break;
                    // Any unrecognized tag is stored in unknownFields. A false return means an
                    // end-group tag was read, which closes this message. The default label sits
                    // before the known cases, but Java matches case labels regardless of their
                    // order.
                    default:
                    {
                        if (!parseUnknownField(
                                input, unknownFields, extensionRegistry, tag)) {
                            done = true;
                        }
                        break;
                    }
                    // Tag 10 = (1 << 3) | 2, the config field. If config already appeared earlier
                    // in the same stream, the old value is turned into a builder and the new one
                    // is merged on top. Subfields set in the second copy win; subfields it leaves
                    // unset keep their earlier values.
                    case 10: {
                        ConnectionConfig.ConnectionConfigBuilder subBuilder = null;
                        if (config_ != null) {
                            subBuilder = config_.toBuilder();
                        }
                        config_ = input.readMessage(ConnectionConfig.parser(), extensionRegistry);
                        if (subBuilder != null) {
                            subBuilder.mergeFrom(config_);
                            config_ = subBuilder.buildPartial();
                        }

                        break;
                    }
                    case 18: {
                        // readStringRequireUtf8 throws InvalidProtocolBufferException on malformed
                        // UTF-8, so every text field holds valid text after a successful parse.
                        // Tags 18, 26, 34, 42, 58 and 66 are fields 2, 3, 4, 5, 7 and 8 with wire
                        // type 2, and a repeated occurrence simply replaces the earlier value.
                        String s = input.readStringRequireUtf8();

                        schemaName_ = s;
                        break;
                    }
                    case 26: {
                        String s = input.readStringRequireUtf8();

                        tableName_ = s;
                        break;
                    }
                    case 34: {
                        String s = input.readStringRequireUtf8();

                        location_ = s;
                        break;
                    }
                    case 42: {
                        String s = input.readStringRequireUtf8();

                        condition_ = s;
                        break;
                    }
                    case 48: {

                        // Tag 48 is a varint. Any int32 value, negative ones included, is stored
                        // as read, and a later occurrence overwrites it.
                        batchSize_ = input.readInt32();
                        break;
                    }
                    case 58: {
                        String s = input.readStringRequireUtf8();

                        delimiter_ = s;
                        break;
                    }
                    case 66: {
                        String s = input.readStringRequireUtf8();

                        encoding_ = s;
                        break;
                    }
                    // Tag 802 = (100 << 3) | 2. The new value is merged into the previous one only
                    // when the active case is already 100. If an update or merge option was read
                    // earlier, it is dropped and replaced, so the last option in the stream
                    // decides the case. optionCase_ is set only after the read succeeds.
                    case 802: {
                        InsertOption.InsertOptionBuilder subBuilder = null;
                        if (optionCase_ == 100) {
                            subBuilder = ((InsertOption) option_).toBuilder();
                        }
                        option_ =
                                input.readMessage(InsertOption.parser(), extensionRegistry);
                        if (subBuilder != null) {
                            subBuilder.mergeFrom((InsertOption) option_);
                            option_ = subBuilder.buildPartial();
                        }
                        optionCase_ = 100;
                        break;
                    }
                    // Tag 810 = (101 << 3) | 2. This follows the same rule as the insert option:
                    // merge only into an existing case 101, otherwise replace whatever option was
                    // active.
                    case 810: {
                        UpdateOption.UpdateOptionBuilder subBuilder = null;
                        if (optionCase_ == 101) {
                            subBuilder = ((UpdateOption) option_).toBuilder();
                        }
                        option_ =
                                input.readMessage(UpdateOption.parser(), extensionRegistry);
                        if (subBuilder != null) {
                            subBuilder.mergeFrom((UpdateOption) option_);
                            option_ = subBuilder.buildPartial();
                        }
                        optionCase_ = 101;
                        break;
                    }
                    // Tag 818 = (102 << 3) | 2. This follows the same rule, with case number 102.
                    case 818: {
                        MergeOption.MergeOptionBuilder subBuilder = null;
                        if (optionCase_ == 102) {
                            subBuilder = ((MergeOption) option_).toBuilder();
                        }
                        option_ =
                                input.readMessage(MergeOption.parser(), extensionRegistry);
                        if (subBuilder != null) {
                            subBuilder.mergeFrom((MergeOption) option_);
                            option_ = subBuilder.buildPartial();
                        }
                        optionCase_ = 102;
                        break;
                    }
                }
            }
        } catch (com.google.protobuf.InvalidProtocolBufferException e) {
            // Attaches this partly filled object to the exception, so a caller such as the
            // builder's mergeFrom can still use the fields read before the error.
            throw e.setUnfinishedMessage(this);
        } catch (java.io.IOException e) {
            // Wraps other I/O failures so that this constructor only ever throws
            // InvalidProtocolBufferException, which is what the Parser contract declares.
            throw new com.google.protobuf.InvalidProtocolBufferException(
                    e).setUnfinishedMessage(this);
        } finally {
            this.unknownFields = unknownFields.build();
        }
    }

    public static final com.google.protobuf.Descriptors.Descriptor
    getDescriptor() {
        // The descriptor held in GpssProto describes the fields and numbers decoded above.
        // Reflection-based APIs and hashCode use it.
        return GpssProto.openRequestDescriptor;
    }

    @Override
    protected FieldAccessorTable
    internalGetFieldAccessorTable() {
        // Binds the reflection accessors for this message and its builder class.
        // ensureFieldAccessorsInitialized does the binding once and returns the same table on
        // later calls.
        return GpssProto.openRequestFieldAccessorTable
                .ensureFieldAccessorsInitialized(
                        OpenRequest.class, WriteRequestBuilder.class);
    }

    /**
     * Names the numbers that optionCase_ can hold. Each number equals the field number of the
     * option it selects, and 0 means no option is set.
     */
    public enum OptionCase
            implements com.google.protobuf.Internal.EnumLite {
        INSERTOPTION(100),
        UPDATEOPTION(101),
        MERGEOPTION(102),
        OPTION_NOT_SET(0);
        private final int value;

        private OptionCase(int value) {
            this.value = value;
        }

        /**
         * @param value The number of the enum to look for.
         * @return The enum associated with the given number.
         * @deprecated Use {@link #forNumber(int)} instead.
         */
        @Deprecated
        public static OptionCase valueOf(int value) {
            return forNumber(value);
        }

        /**
         * Maps a stored number back to its constant and returns null for any other number. For
         * example, forNumber(101) is UPDATEOPTION and forNumber(5) is null. optionCase_ is only
         * ever assigned 0, 100, 101 or 102 in this code, so getOptionCase does not return null
         * here.
         */
        public static OptionCase forNumber(int value) {
            switch (value) {
                case 100:
                    return INSERTOPTION;
                case 101:
                    return UPDATEOPTION;
                case 102:
                    return MERGEOPTION;
                case 0:
                    return OPTION_NOT_SET;
                default:
                    return null;
            }
        }

        @Override
        public int getNumber() {
            return this.value;
        }
    }

    /**
     * The field-number constants match the field part of each wire tag. hashCode mixes them in
     * together with the values.
     */
    public static final int CONFIG_FIELD_NUMBER = 1;
    /**
     * Null means the config is absent. Getters substitute ConnectionConfig's default instance, so
     * callers never see null.
     */
    private ConnectionConfig config_;

    public static final int SCHEMA_NAME_FIELD_NUMBER = 2;
    /**
     * Holds either a String or a ByteString with the same text. The getters below swap in
     * whichever form was last asked for. volatile makes a form cached by one thread's getter
     * visible to other threads.
     */
    private volatile Object schemaName_;

    public static final int TABLE_NAME_FIELD_NUMBER = 3;
    private volatile Object tableName_;

    public static final int LOCATION_FIELD_NUMBER = 4;
    private volatile Object location_;

    public static final int CONDITION_FIELD_NUMBER = 5;
    private volatile Object condition_;

    public static final int BATCH_SIZE_FIELD_NUMBER = 6;
    /**
     * Zero is both the default and "not set". writeTo and getSerializedSize skip it, so a batch
     * size of 0 never reaches the wire.
     */
    private int batchSize_;

    public static final int DELIMITER_FIELD_NUMBER = 7;
    private volatile Object delimiter_;

    public static final int ENCODING_FIELD_NUMBER = 8;
    private volatile Object encoding_;

    /**
     * These three numbers serve as the field number, the OptionCase value and the value stored in
     * optionCase_, all at once.
     */
    public static final int INSERT_OPTION_FIELD_NUMBER = 100;

    public static final int UPDATE_OPTION_FIELD_NUMBER = 101;

    public static final int MERGE_OPTION_FIELD_NUMBER = 102;

    /**
     * optionCase_ records which option is present. option_ then holds an object of the matching
     * type (InsertOption for 100, UpdateOption for 101, MergeOption for 102), or null when the
     * case is 0. Only one option can be stored at a time.
     */
    private int optionCase_ = 0;
    private Object option_;

    public OptionCase
    getOptionCase() {
        return OptionCase.forNumber(
                optionCase_);
    }

    /**
     * @return Whether the config field is set.
     */
    @Override
    public boolean hasConfig() {
        // Unlike the text fields, config presence is tracked separately from its value, so a
        // config that equals the default still counts as set.
        return config_ != null;
    }

    /**
     * @return The config.
     */
    @Override
    public ConnectionConfig getConfig() {
        // Never returns null. An absent config reads as ConnectionConfig's default instance, and
        // hasConfig tells the two cases apart.
        return config_ == null ? ConnectionConfig.getDefaultInstance() : config_;
    }

    @Override
    public ConnectionConfigOrBuilder getConfigOrBuilder() {
        return getConfig();
    }

    /**
     * @return The schemaName.
     */
    @Override
    public String getSchemaName() {
        // When the stored value is a ByteString (for example after getSchemaNameBytes or
        // serialization cached one), decodes it as UTF-8 and stores the String back. The next call
        // then returns it without decoding.
        Object ref = schemaName_;
        if (ref instanceof String) {
            return (String) ref;
        } else {
            ByteString bs =
                    (ByteString) ref;
            String s = bs.toStringUtf8();
            schemaName_ = s;
            return s;
        }
    }

    /**
     * @return The bytes for schemaName.
     */
    @Override
    public ByteString
    getSchemaNameBytes() {
        // The reverse of getSchemaName. It encodes a stored String to UTF-8 once and caches the
        // ByteString in the field. writeTo and getSerializedSize call this, so after serialization
        // the field holds bytes until a String is requested again.
        Object ref = schemaName_;
        if (ref instanceof String) {
            ByteString b =
                    ByteString.copyFromUtf8(
                            (String) ref);
            schemaName_ = b;
            return b;
        } else {
            return (ByteString) ref;
        }
    }

    /**
     * @return The tableName.
     */
    @Override
    public String getTableName() {
        // Same lazy String cache as getSchemaName, applied to the table name.
        Object ref = tableName_;
        if (ref instanceof String) {
            return (String) ref;
        } else {
            ByteString bs =
                    (ByteString) ref;
            String s = bs.toStringUtf8();
            tableName_ = s;
            return s;
        }
    }

    /**
     * @return The bytes for tableName.
     */
    @Override
    public ByteString
    getTableNameBytes() {
        // Encodes and caches the table name's UTF-8 bytes in place of the String.
        Object ref = tableName_;
        if (ref instanceof String) {
            ByteString b =
                    ByteString.copyFromUtf8(
                            (String) ref);
            tableName_ = b;
            return b;
        } else {
            return (ByteString) ref;
        }
    }

    /**
     * @return The location.
     */
    @Override
    public String getLocation() {
        // Returns the location text, decoding and caching it when the field currently holds bytes.
        Object ref = location_;
        if (ref instanceof String) {
            return (String) ref;
        } else {
            ByteString bs =
                    (ByteString) ref;
            String s = bs.toStringUtf8();
            location_ = s;
            return s;
        }
    }

    /**
     * @return The bytes for location.
     */
    @Override
    public ByteString
    getLocationBytes() {
        // Encodes and caches the location's bytes. Serialization calls it to test for emptiness
        // and to reuse the encoded form.
        Object ref = location_;
        if (ref instanceof String) {
            ByteString b =
                    ByteString.copyFromUtf8(
                            (String) ref);
            location_ = b;
            return b;
        } else {
            return (ByteString) ref;
        }
    }

    /**
     * @return The condition.
     */
    @Override
    public String getCondition() {
        // Returns the condition text, converting a cached ByteString back to a String and keeping
        // the result.
        Object ref = condition_;
        if (ref instanceof String) {
            return (String) ref;
        } else {
            ByteString bs =
                    (ByteString) ref;
            String s = bs.toStringUtf8();
            condition_ = s;
            return s;
        }
    }

    /**
     * @return The bytes for condition.
     */
    @Override
    public ByteString
    getConditionBytes() {
        // Encodes and caches the condition's bytes.
        Object ref = condition_;
        if (ref instanceof String) {
            ByteString b =
                    ByteString.copyFromUtf8(
                            (String) ref);
            condition_ = b;
            return b;
        } else {
            return (ByteString) ref;
        }
    }

    /**
     * @return The batchSize.
     */
    @Override
    public int getBatchSize() {
        // Reads as 0 both when the field was never set and when it was set to 0. The wire form
        // cannot tell these apart.
        return batchSize_;
    }

    /**
     * @return The delimiter.
     */
    @Override
    public String getDelimiter() {
        // Returns the delimiter text, decoding a cached ByteString if needed.
        Object ref = delimiter_;
        if (ref instanceof String) {
            return (String) ref;
        } else {
            ByteString bs =
                    (ByteString) ref;
            String s = bs.toStringUtf8();
            delimiter_ = s;
            return s;
        }
    }

    /**
     * @return The bytes for delimiter.
     */
    @Override
    public ByteString
    getDelimiterBytes() {
        // Encodes and caches the delimiter's bytes.
        Object ref = delimiter_;
        if (ref instanceof String) {
            ByteString b =
                    ByteString.copyFromUtf8(
                            (String) ref);
            delimiter_ = b;
            return b;
        } else {
            return (ByteString) ref;
        }
    }

    /**
     * @return The encoding.
     */
    @Override
    public String getEncoding() {
        // Returns the encoding text, decoding a cached ByteString if needed.
        Object ref = encoding_;
        if (ref instanceof String) {
            return (String) ref;
        } else {
            ByteString bs =
                    (ByteString) ref;
            String s = bs.toStringUtf8();
            encoding_ = s;
            return s;
        }
    }

    /**
     * @return The bytes for encoding.
     */
    @Override
    public ByteString
    getEncodingBytes() {
        // Encodes and caches the encoding field's bytes.
        Object ref = encoding_;
        if (ref instanceof String) {
            ByteString b =
                    ByteString.copyFromUtf8(
                            (String) ref);
            encoding_ = b;
            return b;
        } else {
            return (ByteString) ref;
        }
    }

    /**
     * @return Whether the insertOption field is set.
     */
    @Override
    public boolean hasInsertOption() {
        // Presence is decided by the case number alone. Exactly one of hasInsertOption,
        // hasUpdateOption and hasMergeOption can be true, or none when the case is 0.
        return optionCase_ == 100;
    }

    /**
     * @return The insertOption.
     */
    @Override
    public InsertOption getInsertOption() {
        // Returns the stored option only when it is the active case; otherwise it returns the
        // shared default, never null. For example, with optionCase_ 101 this returns
        // InsertOption's default instance and hasInsertOption is false.
        if (optionCase_ == 100) {
            return (InsertOption) option_;
        }
        return InsertOption.getDefaultInstance();
    }

    @Override
    public InsertOptionOrBuilder getInsertOptionOrBuilder() {
        if (optionCase_ == 100) {
            return (InsertOption) option_;
        }
        return InsertOption.getDefaultInstance();
    }

    /**
     * @return Whether the updateOption field is set.
     */
    @Override
    public boolean hasUpdateOption() {
        // True only while case 101 is active.
        return optionCase_ == 101;
    }

    /**
     * @return The updateOption.
     */
    @Override
    public UpdateOption getUpdateOption() {
        // Returns the stored update option when case 101 is active, otherwise UpdateOption's
        // default instance.
        if (optionCase_ == 101) {
            return (UpdateOption) option_;
        }
        return UpdateOption.getDefaultInstance();
    }

    @Override
    public UpdateOptionOrBuilder getUpdateOptionOrBuilder() {
        if (optionCase_ == 101) {
            return (UpdateOption) option_;
        }
        return UpdateOption.getDefaultInstance();
    }

    /**
     * @return Whether the mergeOption field is set.
     */
    @Override
    public boolean hasMergeOption() {
        // True only while case 102 is active.
        return optionCase_ == 102;
    }

    /**
     * @return The mergeOption.
     */
    @Override
    public MergeOption getMergeOption() {
        // Returns the stored merge option when case 102 is active, otherwise MergeOption's default
        // instance.
        if (optionCase_ == 102) {
            return (MergeOption) option_;
        }
        return MergeOption.getDefaultInstance();
    }

    @Override
    public MergeOptionOrBuilder getMergeOptionOrBuilder() {
        if (optionCase_ == 102) {
            return (MergeOption) option_;
        }
        return MergeOption.getDefaultInstance();
    }

    /**
     * Tri-state cache: -1 not yet computed, 0 false, 1 true.
     */
    private byte memoizedIsInitialized = -1;

    /**
     * No field is checked, so the first call stores 1 and every call returns true. As a result,
     * build() and the parser's completeness check never reject an instance of this message.
     */
    @Override
    public final boolean isInitialized() {
        byte isInitialized = memoizedIsInitialized;
        if (isInitialized == 1) return true;
        if (isInitialized == 0) return false;

        memoizedIsInitialized = 1;
        return true;
    }

    /**
     * Writes fields in ascending field-number order and skips every value equal to its default:
     * null config, empty text, zero batch size, no option. Unknown fields come last. For example,
     * a message whose only set field is table name "t" writes three bytes: tag 26, length 1, then
     * the character.
     */
    @Override
    public void writeTo(com.google.protobuf.CodedOutputStream output)
            throws java.io.IOException {
        if (config_ != null) {
            output.writeMessage(1, getConfig());
        }
        // Calling getSchemaNameBytes both tests for emptiness and leaves a ByteString cached in
        // schemaName_. writeString then receives bytes and does not need to encode the text a
        // second time.
        if (!getSchemaNameBytes().isEmpty()) {
            com.google.protobuf.GeneratedMessageV3.
                    writeString(output, 2, schemaName_);
        }
        if (!getTableNameBytes().isEmpty()) {
            com.google.protobuf.GeneratedMessageV3.
                    writeString(output, 3, tableName_);
        }
        if (!getLocationBytes().isEmpty()) {
            com.google.protobuf.GeneratedMessageV3.
                    writeString(output, 4, location_);
        }
        if (!getConditionBytes().isEmpty()) {
            com.google.protobuf.GeneratedMessageV3.
                    writeString(output, 5, condition_);
        }
        if (batchSize_ != 0) {
            output.writeInt32(6, batchSize_);
        }
        if (!getDelimiterBytes().isEmpty()) {
            com.google.protobuf.GeneratedMessageV3.
                    writeString(output, 7, delimiter_);
        }
        if (!getEncodingBytes().isEmpty()) {
            com.google.protobuf.GeneratedMessageV3.
                    writeString(output, 8, encoding_);
        }
        // At most one of these three branches can run, because optionCase_ holds a single number.
        if (optionCase_ == 100) {
            output.writeMessage(100, (InsertOption) option_);
        }
        if (optionCase_ == 101) {
            output.writeMessage(101, (UpdateOption) option_);
        }
        if (optionCase_ == 102) {
            output.writeMessage(102, (MergeOption) option_);
        }
        // Re-emits the fields the parser did not recognize, so they survive a parse-and-write
        // round trip.
        unknownFields.writeTo(output);
    }

    /**
     * Memoized in memoizedSize, where -1 means not yet computed. The skip conditions must stay
     * identical to writeTo, because length-prefixed encoding of an enclosing message uses this
     * number. For the example of table name "t" alone, computeStringSize gives 1 tag byte + 1
     * length byte + 1 data byte = 3.
     */
    @Override
    public int getSerializedSize() {
        int size = memoizedSize;
        if (size != -1) return size;

        size = 0;
        if (config_ != null) {
            size += com.google.protobuf.CodedOutputStream
                    .computeMessageSize(1, getConfig());
        }
        if (!getSchemaNameBytes().isEmpty()) {
            size += com.google.protobuf.GeneratedMessageV3.
                    computeStringSize(2, schemaName_);
        }
        if (!getTableNameBytes().isEmpty()) {
            size += com.google.protobuf.GeneratedMessageV3.
                    computeStringSize(3, tableName_);
        }
        if (!getLocationBytes().isEmpty()) {
            size += com.google.protobuf.GeneratedMessageV3.
                    computeStringSize(4, location_);
        }
        if (!getConditionBytes().isEmpty()) {
            size += com.google.protobuf.GeneratedMessageV3.
                    computeStringSize(5, condition_);
        }
        if (batchSize_ != 0) {
            size += com.google.protobuf.CodedOutputStream
                    .computeInt32Size(6, batchSize_);
        }
        if (!getDelimiterBytes().isEmpty()) {
            size += com.google.protobuf.GeneratedMessageV3.
                    computeStringSize(7, delimiter_);
        }
        if (!getEncodingBytes().isEmpty()) {
            size += com.google.protobuf.GeneratedMessageV3.
                    computeStringSize(8, encoding_);
        }
        if (optionCase_ == 100) {
            size += com.google.protobuf.CodedOutputStream
                    .computeMessageSize(100, (InsertOption) option_);
        }
        if (optionCase_ == 101) {
            size += com.google.protobuf.CodedOutputStream
                    .computeMessageSize(101, (UpdateOption) option_);
        }
        if (optionCase_ == 102) {
            size += com.google.protobuf.CodedOutputStream
                    .computeMessageSize(102, (MergeOption) option_);
        }
        size += unknownFields.getSerializedSize();
        // The cached size is kept for the life of the object because none of the fields that feed
        // it change after construction.
        memoizedSize = size;
        return size;
    }

    /**
     * Compares values through the getters, so whether a text field currently holds a String or a
     * ByteString makes no difference. An argument of another type is handed to the superclass.
     */
    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof OpenRequest)) {
            return super.equals(obj);
        }
        OpenRequest other = (OpenRequest) obj;

        // Presence is compared first. A message with a config equal to the default is therefore
        // not equal to one with no config, even though getConfig returns the same value for both.
        if (hasConfig() != other.hasConfig()) return false;
        if (hasConfig()) {
            if (!getConfig()
                    .equals(other.getConfig())) return false;
        }
        if (!getSchemaName()
                .equals(other.getSchemaName())) return false;
        if (!getTableName()
                .equals(other.getTableName())) return false;
        if (!getLocation()
                .equals(other.getLocation())) return false;
        if (!getCondition()
                .equals(other.getCondition())) return false;
        if (getBatchSize()
                != other.getBatchSize()) return false;
        if (!getDelimiter()
                .equals(other.getDelimiter())) return false;
        if (!getEncoding()
                .equals(other.getEncoding())) return false;
        // Both sides must have the same active option before contents are compared. The switch
        // below then compares only that option.
        if (!getOptionCase().equals(other.getOptionCase())) return false;
        switch (optionCase_) {
            case 100:
                if (!getInsertOption()
                        .equals(other.getInsertOption())) return false;
                break;
            case 101:
                if (!getUpdateOption()
                        .equals(other.getUpdateOption())) return false;
                break;
            case 102:
                if (!getMergeOption()
                        .equals(other.getMergeOption())) return false;
                break;
            case 0:
            default:
        }
        // Unknown fields count as well, so two messages that differ only in unrecognized data are
        // not equal.
        if (!unknownFields.equals(other.unknownFields)) return false;
        return true;
    }

    /**
     * Memoized in memoizedHashCode, where 0 means not yet computed, so a hash that really equals 0
     * is recomputed on each call. Each field mixes in its field number and then its value. Config
     * is included only when present and only the active option is included, which keeps the hash
     * consistent with equals.
     */
    @Override
    public int hashCode() {
        if (memoizedHashCode != 0) {
            return memoizedHashCode;
        }
        int hash = 19;
        // The descriptor's hash keeps two message types that hold the same field values from
        // hashing alike.
        hash = (41 * hash) + getDescriptor().hashCode();
        if (hasConfig()) {
            hash = (37 * hash) + CONFIG_FIELD_NUMBER;
            hash = (53 * hash) + getConfig().hashCode();
        }
        hash = (37 * hash) + SCHEMA_NAME_FIELD_NUMBER;
        hash = (53 * hash) + getSchemaName().hashCode();
        hash = (37 * hash) + TABLE_NAME_FIELD_NUMBER;
        hash = (53 * hash) + getTableName().hashCode();
        hash = (37 * hash) + LOCATION_FIELD_NUMBER;
        hash = (53 * hash) + getLocation().hashCode();
        hash = (37 * hash) + CONDITION_FIELD_NUMBER;
        hash = (53 * hash) + getCondition().hashCode();
        hash = (37 * hash) + BATCH_SIZE_FIELD_NUMBER;
        hash = (53 * hash) + getBatchSize();
        hash = (37 * hash) + DELIMITER_FIELD_NUMBER;
        hash = (53 * hash) + getDelimiter().hashCode();
        hash = (37 * hash) + ENCODING_FIELD_NUMBER;
        hash = (53 * hash) + getEncoding().hashCode();
        switch (optionCase_) {
            case 100:
                hash = (37 * hash) + INSERT_OPTION_FIELD_NUMBER;
                hash = (53 * hash) + getInsertOption().hashCode();
                break;
            case 101:
                hash = (37 * hash) + UPDATE_OPTION_FIELD_NUMBER;
                hash = (53 * hash) + getUpdateOption().hashCode();
                break;
            case 102:
                hash = (37 * hash) + MERGE_OPTION_FIELD_NUMBER;
                hash = (53 * hash) + getMergeOption().hashCode();
                break;
            case 0:
            default:
        }
        hash = (29 * hash) + unknownFields.hashCode();
        memoizedHashCode = hash;
        return hash;
    }

    /**
     * All parseFrom overloads hand off to PARSER, which runs the stream-reading constructor. Bad
     * or truncated input raises InvalidProtocolBufferException.
     */
    public static OpenRequest parseFrom(java.nio.ByteBuffer data)
            throws com.google.protobuf.InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }

    public static OpenRequest parseFrom(
            java.nio.ByteBuffer data,
            com.google.protobuf.ExtensionRegistryLite extensionRegistry)
            throws com.google.protobuf.InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }

    public static OpenRequest parseFrom(
            ByteString data)
            throws com.google.protobuf.InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }

    public static OpenRequest parseFrom(
            ByteString data,
            com.google.protobuf.ExtensionRegistryLite extensionRegistry)
            throws com.google.protobuf.InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }

    public static OpenRequest parseFrom(byte[] data)
            throws com.google.protobuf.InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }

    public static OpenRequest parseFrom(
            byte[] data,
            com.google.protobuf.ExtensionRegistryLite extensionRegistry)
            throws com.google.protobuf.InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }

    public static OpenRequest parseFrom(java.io.InputStream input)
            throws java.io.IOException {
        // The InputStream and CodedInputStream forms go through parseWithIOException, which
        // rethrows an I/O failure of the stream itself as a plain IOException instead of wrapping
        // it.
        return GeneratedMessageV3
                .parseWithIOException(PARSER, input);
    }

    public static OpenRequest parseFrom(
            java.io.InputStream input,
            com.google.protobuf.ExtensionRegistryLite extensionRegistry)
            throws java.io.IOException {
        return GeneratedMessageV3
                .parseWithIOException(PARSER, input, extensionRegistry);
    }

    /**
     * Reads a varint length prefix and then exactly that many bytes, so several messages can be
     * read one after another from one stream.
     */
    public static OpenRequest parseDelimitedFrom(java.io.InputStream input)
            throws java.io.IOException {
        return GeneratedMessageV3
                .parseDelimitedWithIOException(PARSER, input);
    }

    public static OpenRequest parseDelimitedFrom(
            java.io.InputStream input,
            com.google.protobuf.ExtensionRegistryLite extensionRegistry)
            throws java.io.IOException {
        return GeneratedMessageV3
                .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
    }

    public static OpenRequest parseFrom(
            com.google.protobuf.CodedInputStream input)
            throws java.io.IOException {
        return GeneratedMessageV3
                .parseWithIOException(PARSER, input);
    }

    public static OpenRequest parseFrom(
            com.google.protobuf.CodedInputStream input,
            com.google.protobuf.ExtensionRegistryLite extensionRegistry)
            throws java.io.IOException {
        return GeneratedMessageV3
                .parseWithIOException(PARSER, input, extensionRegistry);
    }

    @Override
    public WriteRequestBuilder newBuilderForType() {
        // Reflection-based callers get a fresh, empty builder of the matching type.
        return newBuilder();
    }

    public static WriteRequestBuilder newBuilder() {
        // toBuilder on the default instance takes the shortcut branch, so this returns an empty
        // builder without any merging.
        return DEFAULT_INSTANCE.toBuilder();
    }

    public static WriteRequestBuilder newBuilderFrom(OpenRequest prototype) {
        // Copies only the prototype's non-default fields into the new builder, following the
        // mergeFromRequest rules.
        return DEFAULT_INSTANCE.toBuilder().mergeFromRequest(prototype);
    }

    @Override
    public WriteRequestBuilder toBuilder() {
        // The default instance has nothing to copy, so it skips the merge. Any other instance is
        // copied field by field into a new builder.
        return this == DEFAULT_INSTANCE
                ? new WriteRequestBuilder() : new WriteRequestBuilder().mergeFromRequest(this);
    }

    /**
     * The parent is told about changes made through this builder when it is used as a nested field
     * builder inside another builder.
     */
    protected WriteRequestBuilder newBuilderWithParent(
            GeneratedMessageV3.BuilderParent parent) {
        WriteRequestBuilder builder = new WriteRequestBuilder(parent);
        return builder;
    }

    /**
     * Mutable counterpart of OpenRequest. Config and each option can be held either as a plain
     * message or, once the matching get*Builder method is called, inside a SingleFieldBuilderV3.
     * From that point the field builder is the only holder of the value and the plain field is
     * null. buildPartial reads whichever holder is in use.
     */
    public static final class WriteRequestBuilder extends
            com.google.protobuf.GeneratedMessageV3.Builder<WriteRequestBuilder> implements
            WriteRequestOrBuilder {
        public static final com.google.protobuf.Descriptors.Descriptor
        getDescriptor() {
            return GpssProto.openRequestDescriptor;
        }

        @Override
        protected FieldAccessorTable
        internalGetFieldAccessorTable() {
            return GpssProto.openRequestFieldAccessorTable
                    .ensureFieldAccessorsInitialized(
                            OpenRequest.class, WriteRequestBuilder.class);
        }

        private WriteRequestBuilder() {
            maybeForceBuilderInitialization();
        }

        private WriteRequestBuilder(
                BuilderParent parent) {
            super(parent);
            maybeForceBuilderInitialization();
        }

        /**
         * Creates no field builders up front. They appear only when an internalGet*FieldBuilder
         * method is first called.
         */
        private void maybeForceBuilderInitialization() {
            if (com.google.protobuf.GeneratedMessageV3
                    .alwaysUseFieldBuilders) {
            }
        }

        /**
         * Resets every field to the same defaults as a new builder. configBuilder_ is dropped, so
         * the next getConfigBuilder starts from the default config. The option case returns to 0,
         * so the option getters return defaults and buildPartial copies no option.
         */
        @Override
        public WriteRequestBuilder clear() {
            super.clear();
            if (configBuilder_ == null) {
                config_ = null;
            } else {
                config_ = null;
                configBuilder_ = null;
            }
            schemaName_ = "";

            tableName_ = "";

            location_ = "";

            condition_ = "";

            batchSize_ = 0;

            delimiter_ = "";

            encoding_ = "";

            optionCase_ = 0;
            option_ = null;
            return this;
        }

        @Override
        public com.google.protobuf.Descriptors.Descriptor
        getDescriptorForType() {
            return GpssProto.openRequestDescriptor;
        }

        @Override
        public OpenRequest getDefaultInstanceForType() {
            // Used by the runtime as the reference empty value. It returns the shared
            // DEFAULT_INSTANCE.
            return OpenRequest.getDefaultInstance();
        }

        @Override
        public OpenRequest build() {
            // buildPartial does the work. result.isInitialized() is always true for this message,
            // so this check passes and build behaves like buildPartial.
            OpenRequest result = buildPartial();
            if (!result.isInitialized()) {
                throw newUninitializedMessageException(result);
            }
            return result;
        }

        @Override
        public OpenRequest buildPartial() {
            // Copies the current values into a new message. When a field builder exists for config
            // or the active option, that builder produces the value; otherwise the plain message
            // object is handed over as is.
            OpenRequest result = new OpenRequest(this);
            if (configBuilder_ == null) {
                result.config_ = config_;
            } else {
                result.config_ = configBuilder_.build();
            }
            result.schemaName_ = schemaName_;
            result.tableName_ = tableName_;
            result.location_ = location_;
            result.condition_ = condition_;
            result.batchSize_ = batchSize_;
            result.delimiter_ = delimiter_;
            result.encoding_ = encoding_;
            // Only the active option is copied. Builders for inactive options are ignored, so the
            // result's optionCase_ and option_ always agree.
            if (optionCase_ == 100) {
                if (insertOptionBuilder_ == null) {
                    result.option_ = option_;
                } else {
                    result.option_ = insertOptionBuilder_.build();
                }
            }
            if (optionCase_ == 101) {
                if (updateOptionBuilder_ == null) {
                    result.option_ = option_;
                } else {
                    result.option_ = updateOptionBuilder_.build();
                }
            }
            if (optionCase_ == 102) {
                if (mergeOptionBuilder_ == null) {
                    result.option_ = option_;
                } else {
                    result.option_ = mergeOptionBuilder_.build();
                }
            }
            result.optionCase_ = optionCase_;
            // onBuilt tells the base builder that a message was produced, which resets its change
            // tracking so later edits notify a parent again.
            onBuilt();
            return result;
        }

        @Override
        public WriteRequestBuilder clone() {
            return super.clone();
        }

        /**
         * These overrides only narrow the return type to WriteRequestBuilder so reflection-based
         * calls can be chained. The superclass does the work through the field accessor table.
         */
        @Override
        public WriteRequestBuilder setField(
                com.google.protobuf.Descriptors.FieldDescriptor field,
                Object value) {
            return super.setField(field, value);
        }

        @Override
        public WriteRequestBuilder clearField(
                com.google.protobuf.Descriptors.FieldDescriptor field) {
            return super.clearField(field);
        }

        @Override
        public WriteRequestBuilder clearOneof(
                com.google.protobuf.Descriptors.OneofDescriptor oneof) {
            return super.clearOneof(oneof);
        }

        @Override
        public WriteRequestBuilder setRepeatedField(
                com.google.protobuf.Descriptors.FieldDescriptor field,
                int index, Object value) {
            return super.setRepeatedField(field, index, value);
        }

        @Override
        public WriteRequestBuilder addRepeatedField(
                com.google.protobuf.Descriptors.FieldDescriptor field,
                Object value) {
            return super.addRepeatedField(field, value);
        }

        @Override
        public WriteRequestBuilder mergeFrom(com.google.protobuf.Message other) {
            // Takes the typed fast path when the other message is an OpenRequest. Any other
            // Message is merged reflectively by the superclass.
            if (other instanceof OpenRequest) {
                return mergeFromRequest((OpenRequest) other);
            } else {
                super.mergeFrom(other);
                return this;
            }
        }

        /**
         * Follows proto3 merge rules. Non-empty text and non-zero batch size in other overwrite
         * this builder's values, while empty or zero values leave them alone, so a merge can never
         * clear a field. For example, merging other {table "", batch 5} into {table "a", batch 0}
         * gives {table "a", batch 5}. Config merges field by field, and other's active option
         * merges in through the merge*Option methods.
         */
        public WriteRequestBuilder mergeFromRequest(OpenRequest other) {
            // The default instance has no non-default fields to contribute, so comparing by
            // identity skips all the checks below.
            if (other == OpenRequest.getDefaultInstance()) return this;
            if (other.hasConfig()) {
                mergeConfig(other.getConfig());
            }
            if (!other.getSchemaName().isEmpty()) {
                // Copies the raw stored object, keeping whichever representation (String or
                // ByteString) other currently holds, so no conversion is done here.
                schemaName_ = other.schemaName_;
                onChanged();
            }
            if (!other.getTableName().isEmpty()) {
                tableName_ = other.tableName_;
                onChanged();
            }
            if (!other.getLocation().isEmpty()) {
                location_ = other.location_;
                onChanged();
            }
            if (!other.getCondition().isEmpty()) {
                condition_ = other.condition_;
                onChanged();
            }
            if (other.getBatchSize() != 0) {
                setBatchSize(other.getBatchSize());
            }
            if (!other.getDelimiter().isEmpty()) {
                delimiter_ = other.delimiter_;
                onChanged();
            }
            if (!other.getEncoding().isEmpty()) {
                encoding_ = other.encoding_;
                onChanged();
            }
            // other's option is merged only when it has one. A different option already active in
            // this builder is replaced rather than combined.
            switch (other.getOptionCase()) {
                case INSERTOPTION: {
                    mergeInsertOption(other.getInsertOption());
                    break;
                }
                case UPDATEOPTION: {
                    mergeUpdateOption(other.getUpdateOption());
                    break;
                }
                case MERGEOPTION: {
                    mergeMergeOption(other.getMergeOption());
                    break;
                }
                case OPTION_NOT_SET: {
                    break;
                }
            }
            mergeUnknownFields(other.unknownFields);
            onChanged();
            return this;
        }

        @Override
        public final boolean isInitialized() {
            // The message has no required fields, so a builder is always complete.
            return true;
        }

        /**
         * Parses one whole message from the stream and merges it in. On a parse error, the finally
         * block still merges the unfinished message before the exception leaves, so the builder
         * keeps every field read before the failure. unwrapIOException rethrows the underlying
         * IOException when the failure came from the stream rather than from the data.
         */
        @Override
        public WriteRequestBuilder mergeFrom(
                com.google.protobuf.CodedInputStream input,
                com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                throws java.io.IOException {
            OpenRequest parsedMessage = null;
            try {
                parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
            } catch (com.google.protobuf.InvalidProtocolBufferException e) {
                parsedMessage = (OpenRequest) e.getUnfinishedMessage();
                throw e.unwrapIOException();
            } finally {
                if (parsedMessage != null) {
                    mergeFromRequest(parsedMessage);
                }
            }
            return this;
        }

        /**
         * Same encoding as the message's oneof: a case number of 0, 100, 101 or 102, plus a value
         * of the matching type or null.
         */
        private int optionCase_ = 0;
        private Object option_;

        public OptionCase
        getOptionCase() {
            return OptionCase.forNumber(
                    optionCase_);
        }

        /**
         * Drops the active option of any kind. Option field builders are left in place, but with
         * case 0 every option getter and buildPartial ignores them.
         */
        public WriteRequestBuilder clearOption() {
            optionCase_ = 0;
            option_ = null;
            onChanged();
            return this;
        }

        /**
         * At most one of these holds the config at any time. internalGetConfigFieldBuilder moves
         * config_ into configBuilder_ and nulls config_.
         */
        private ConnectionConfig config_;
        private com.google.protobuf.SingleFieldBuilderV3<
                ConnectionConfig, ConnectionConfig.ConnectionConfigBuilder, ConnectionConfigOrBuilder> configBuilder_;

        /**
         * @return Whether the config field is set.
         */
        public boolean hasConfig() {
            // Either holder counts as set, so a config field builder created by getConfigBuilder
            // marks the config present even if nothing was edited.
            return configBuilder_ != null || config_ != null;
        }

        /**
         * @return The config.
         */
        public ConnectionConfig getConfig() {
            if (configBuilder_ == null) {
                return config_ == null ? ConnectionConfig.getDefaultInstance() : config_;
            } else {
                // When a field builder exists, it builds the current state, so edits made through
                // getConfigBuilder show up here.
                return configBuilder_.getMessage();
            }
        }

        /**
         * Replaces the config outright, with no merging. On the plain path null is rejected
         * explicitly; with a field builder, the value goes to that builder.
         */
        public WriteRequestBuilder setConfig(ConnectionConfig value) {
            if (configBuilder_ == null) {
                if (value == null) {
                    throw new NullPointerException();
                }
                config_ = value;
                onChanged();
            } else {
                configBuilder_.setMessage(value);
            }

            return this;
        }

        /**
         * Builds the given builder immediately, so later changes to builderForValue do not affect
         * this builder.
         */
        public WriteRequestBuilder setConfig(
                ConnectionConfig.ConnectionConfigBuilder builderForValue) {
            if (configBuilder_ == null) {
                config_ = builderForValue.build();
                onChanged();
            } else {
                configBuilder_.setMessage(builderForValue.build());
            }

            return this;
        }

        /**
         * With an existing config, builds a new ConnectionConfig from it with value merged on top,
         * so subfields set in value win. With no config, value is adopted as it is.
         */
        public WriteRequestBuilder mergeConfig(ConnectionConfig value) {
            if (configBuilder_ == null) {
                if (config_ != null) {
                    config_ =
                            ConnectionConfig.newBuilder(config_).mergeFrom(value).buildPartial();
                } else {
                    config_ = value;
                }
                onChanged();
            } else {
                configBuilder_.mergeFrom(value);
            }

            return this;
        }

        /**
         * Returns the config to absent. The field builder is discarded as well, so a later
         * getConfigBuilder starts again from the default config.
         */
        public WriteRequestBuilder clearConfig() {
            if (configBuilder_ == null) {
                config_ = null;
                onChanged();
            } else {
                config_ = null;
                configBuilder_ = null;
            }

            return this;
        }

        /**
         * Returns a nested builder whose edits flow into this builder. The first call creates the
         * field builder, seeded with the current config or the default one.
         */
        public ConnectionConfig.ConnectionConfigBuilder getConfigBuilder() {

            onChanged();
            return internalGetConfigFieldBuilder().getBuilder();
        }

        public ConnectionConfigOrBuilder getConfigOrBuilder() {
            if (configBuilder_ != null) {
                return configBuilder_.getMessageOrBuilder();
            } else {
                return config_ == null ?
                        ConnectionConfig.getDefaultInstance() : config_;
            }
        }

        /**
         * Creates the field builder lazily from getConfig(). It registers this builder as the
         * parent so nested edits mark it changed, then nulls config_ so configBuilder_ is the
         * single holder from now on.
         */
        private com.google.protobuf.SingleFieldBuilderV3<
                ConnectionConfig, ConnectionConfig.ConnectionConfigBuilder, ConnectionConfigOrBuilder>
        internalGetConfigFieldBuilder() {
            if (configBuilder_ == null) {
                configBuilder_ = new com.google.protobuf.SingleFieldBuilderV3<
                        ConnectionConfig, ConnectionConfig.ConnectionConfigBuilder, ConnectionConfigOrBuilder>(
                        getConfig(),
                        getParentForChildren(),
                        isClean());
                config_ = null;
            }
            return configBuilder_;
        }

        /**
         * Starts with the same empty text as the message. It can later hold a ByteString given to
         * setSchemaNameBytes or cached by getSchemaNameBytes.
         */
        private Object schemaName_ = "";

        /**
         * @return The schemaName.
         */
        public String getSchemaName() {
            // Decodes and caches a ByteString value as a String, the same way the message's getter
            // does.
            Object ref = schemaName_;
            if (!(ref instanceof String)) {
                ByteString bs =
                        (ByteString) ref;
                String s = bs.toStringUtf8();
                schemaName_ = s;
                return s;
            } else {
                return (String) ref;
            }
        }

        /**
         * @return The bytes for schemaName.
         */
        public ByteString
        getSchemaNameBytes() {
            // Encodes and caches a String value as UTF-8 bytes.
            Object ref = schemaName_;
            if (ref instanceof String) {
                ByteString b =
                        ByteString.copyFromUtf8(
                                (String) ref);
                schemaName_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }

        /**
         * @param value The schemaName to set.
         * @return This builder for chaining.
         */
        public WriteRequestBuilder setSchemaName(
                String value) {
            // Rejects null. Empty text is accepted but cannot be told apart from unset, and
            // writeTo omits it.
            if (value == null) {
                throw new NullPointerException();
            }

            schemaName_ = value;
            onChanged();
            return this;
        }

        /**
         * @return This builder for chaining.
         */
        public WriteRequestBuilder clearSchemaName() {

            // Restores the default instance's value, the same value a new builder starts with.
            schemaName_ = OpenRequest.getDefaultInstance().getSchemaName();
            onChanged();
            return this;
        }

        /**
         * @param value The bytes for schemaName to set.
         * @return This builder for chaining.
         */
        public WriteRequestBuilder setSchemaNameBytes(
                ByteString value) {
            if (value == null) {
                throw new NullPointerException();
            }
            // checkByteStringIsUtf8 throws if the bytes are not valid UTF-8, so getSchemaName can
            // always decode the stored bytes without loss.
            checkByteStringIsUtf8(value);

            schemaName_ = value;
            onChanged();
            return this;
        }

        /**
         * Table name, stored in either String or ByteString form, starting from the message
         * default.
         */
        private Object tableName_ = "";

        /**
         * @return The tableName.
         */
        public String getTableName() {
            // Returns the table name, decoding and caching a ByteString value.
            Object ref = tableName_;
            if (!(ref instanceof String)) {
                ByteString bs =
                        (ByteString) ref;
                String s = bs.toStringUtf8();
                tableName_ = s;
                return s;
            } else {
                return (String) ref;
            }
        }

        /**
         * @return The bytes for tableName.
         */
        public ByteString
        getTableNameBytes() {
            // Returns the table name's bytes, encoding and caching a String value.
            Object ref = tableName_;
            if (ref instanceof String) {
                ByteString b =
                        ByteString.copyFromUtf8(
                                (String) ref);
                tableName_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }

        /**
         * @param value The tableName to set.
         * @return This builder for chaining.
         */
        public WriteRequestBuilder setTableName(
                String value) {
            // Null is rejected. Setting empty text has the same effect as clearTableName.
            if (value == null) {
                throw new NullPointerException();
            }

            tableName_ = value;
            onChanged();
            return this;
        }

        /**
         * @return This builder for chaining.
         */
        public WriteRequestBuilder clearTableName() {

            // Resets to the default instance's table name.
            tableName_ = OpenRequest.getDefaultInstance().getTableName();
            onChanged();
            return this;
        }

        /**
         * @param value The bytes for tableName to set.
         * @return This builder for chaining.
         */
        public WriteRequestBuilder setTableNameBytes(
                ByteString value) {
            if (value == null) {
                throw new NullPointerException();
            }
            // Invalid UTF-8 is refused here, so getTableName never meets bytes it cannot decode.
            checkByteStringIsUtf8(value);

            tableName_ = value;
            onChanged();
            return this;
        }

        /**
         * Location, stored in either form, starting from the message default.
         */
        private Object location_ = "";

        /**
         * @return The location.
         */
        public String getLocation() {
            // Returns the location, decoding and caching a ByteString value.
            Object ref = location_;
            if (!(ref instanceof String)) {
                ByteString bs =
                        (ByteString) ref;
                String s = bs.toStringUtf8();
                location_ = s;
                return s;
            } else {
                return (String) ref;
            }
        }

        /**
         * @return The bytes for location.
         */
        public ByteString
        getLocationBytes() {
            // Returns the location's bytes, encoding and caching a String value.
            Object ref = location_;
            if (ref instanceof String) {
                ByteString b =
                        ByteString.copyFromUtf8(
                                (String) ref);
                location_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }

        /**
         * @param value The location to set.
         * @return This builder for chaining.
         */
        public WriteRequestBuilder setLocation(
                String value) {
            // Null is rejected. Empty text means unset and is not serialized.
            if (value == null) {
                throw new NullPointerException();
            }

            location_ = value;
            onChanged();
            return this;
        }

        /**
         * @return This builder for chaining.
         */
        public WriteRequestBuilder clearLocation() {

            // Resets to the default instance's location.
            location_ = OpenRequest.getDefaultInstance().getLocation();
            onChanged();
            return this;
        }

        /**
         * @param value The bytes for location to set.
         * @return This builder for chaining.
         */
        public WriteRequestBuilder setLocationBytes(
                ByteString value) {
            if (value == null) {
                throw new NullPointerException();
            }
            // Non-UTF-8 bytes are refused before they are stored.
            checkByteStringIsUtf8(value);

            location_ = value;
            onChanged();
            return this;
        }

        /**
         * Condition, stored in either form, starting from the message default.
         */
        private Object condition_ = "";

        /**
         * @return The condition.
         */
        public String getCondition() {
            // Returns the condition, decoding and caching a ByteString value.
            Object ref = condition_;
            if (!(ref instanceof String)) {
                ByteString bs =
                        (ByteString) ref;
                String s = bs.toStringUtf8();
                condition_ = s;
                return s;
            } else {
                return (String) ref;
            }
        }

        /**
         * @return The bytes for condition.
         */
        public ByteString
        getConditionBytes() {
            // Returns the condition's bytes, encoding and caching a String value.
            Object ref = condition_;
            if (ref instanceof String) {
                ByteString b =
                        ByteString.copyFromUtf8(
                                (String) ref);
                condition_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }

        /**
         * @param value The condition to set.
         * @return This builder for chaining.
         */
        public WriteRequestBuilder setCondition(
                String value) {
            // Null is rejected. Empty text means unset and is not serialized.
            if (value == null) {
                throw new NullPointerException();
            }

            condition_ = value;
            onChanged();
            return this;
        }

        /**
         * @return This builder for chaining.
         */
        public WriteRequestBuilder clearCondition() {

            // Resets to the default instance's condition.
            condition_ = OpenRequest.getDefaultInstance().getCondition();
            onChanged();
            return this;
        }

        /**
         * @param value The bytes for condition to set.
         * @return This builder for chaining.
         */
        public WriteRequestBuilder setConditionBytes(
                ByteString value) {
            if (value == null) {
                throw new NullPointerException();
            }
            // Non-UTF-8 bytes are refused before they are stored.
            checkByteStringIsUtf8(value);

            condition_ = value;
            onChanged();
            return this;
        }

        /**
         * Zero by default, the same as "not set" on the wire.
         */
        private int batchSize_;

        /**
         * @return The batchSize.
         */
        @Override
        public int getBatchSize() {
            return batchSize_;
        }

        /**
         * @param value The batchSize to set.
         * @return This builder for chaining.
         */
        public WriteRequestBuilder setBatchSize(int value) {

            // Accepts any int, negatives included, with no range check. Only 0 is treated
            // specially: it is left out of serialization.
            batchSize_ = value;
            onChanged();
            return this;
        }

        /**
         * @return This builder for chaining.
         */
        public WriteRequestBuilder clearBatchSize() {

            // Zero is the default, so after this the field is omitted when the message is written.
            batchSize_ = 0;
            onChanged();
            return this;
        }

        /**
         * Delimiter, stored in either form, starting from the message default.
         */
        private Object delimiter_ = "";

        /**
         * @return The delimiter.
         */
        public String getDelimiter() {
            // Returns the delimiter, decoding and caching a ByteString value.
            Object ref = delimiter_;
            if (!(ref instanceof String)) {
                ByteString bs =
                        (ByteString) ref;
                String s = bs.toStringUtf8();
                delimiter_ = s;
                return s;
            } else {
                return (String) ref;
            }
        }

        /**
         * @return The bytes for delimiter.
         */
        public ByteString
        getDelimiterBytes() {
            // Returns the delimiter's bytes, encoding and caching a String value.
            Object ref = delimiter_;
            if (ref instanceof String) {
                ByteString b =
                        ByteString.copyFromUtf8(
                                (String) ref);
                delimiter_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }

        /**
         * @param value The delimiter to set.
         * @return This builder for chaining.
         */
        public WriteRequestBuilder setDelimiter(
                String value) {
            // Null is rejected. Empty text means unset and is not serialized.
            if (value == null) {
                throw new NullPointerException();
            }

            delimiter_ = value;
            onChanged();
            return this;
        }

        /**
         * @return This builder for chaining.
         */
        public WriteRequestBuilder clearDelimiter() {

            // Resets to the default instance's delimiter.
            delimiter_ = OpenRequest.getDefaultInstance().getDelimiter();
            onChanged();
            return this;
        }

        /**
         * @param value The bytes for delimiter to set.
         * @return This builder for chaining.
         */
        public WriteRequestBuilder setDelimiterBytes(
                ByteString value) {
            if (value == null) {
                throw new NullPointerException();
            }
            // Non-UTF-8 bytes are refused before they are stored.
            checkByteStringIsUtf8(value);

            delimiter_ = value;
            onChanged();
            return this;
        }

        /**
         * Encoding setting, stored in either form, starting from the message default.
         */
        private Object encoding_ = "";

        /**
         * @return The encoding.
         */
        public String getEncoding() {
            // Returns the encoding, decoding and caching a ByteString value.
            Object ref = encoding_;
            if (!(ref instanceof String)) {
                ByteString bs =
                        (ByteString) ref;
                String s = bs.toStringUtf8();
                encoding_ = s;
                return s;
            } else {
                return (String) ref;
            }
        }

        /**
         * @return The bytes for encoding.
         */
        public ByteString
        getEncodingBytes() {
            // Returns the encoding's bytes, encoding and caching a String value.
            Object ref = encoding_;
            if (ref instanceof String) {
                ByteString b =
                        ByteString.copyFromUtf8(
                                (String) ref);
                encoding_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }

        /**
         * @param value The encoding to set.
         * @return This builder for chaining.
         */
        public WriteRequestBuilder setEncoding(
                String value) {
            // Null is rejected. Empty text means unset and is not serialized.
            if (value == null) {
                throw new NullPointerException();
            }

            encoding_ = value;
            onChanged();
            return this;
        }

        /**
         * @return This builder for chaining.
         */
        public WriteRequestBuilder clearEncoding() {

            // Resets to the default instance's encoding.
            encoding_ = OpenRequest.getDefaultInstance().getEncoding();
            onChanged();
            return this;
        }

        /**
         * @param value The bytes for encoding to set.
         * @return This builder for chaining.
         */
        public WriteRequestBuilder setEncodingBytes(
                ByteString value) {
            if (value == null) {
                throw new NullPointerException();
            }
            // Non-UTF-8 bytes are refused before they are stored.
            checkByteStringIsUtf8(value);

            encoding_ = value;
            onChanged();
            return this;
        }

        /**
         * Created only by internalGetInsertOptionFieldBuilder. Once it exists, it rather than
         * option_ holds the insert option's state.
         */
        private com.google.protobuf.SingleFieldBuilderV3<
                InsertOption, InsertOption.InsertOptionBuilder, InsertOptionOrBuilder> insertOptionBuilder_;

        /**
         * @return Whether the insertOption field is set.
         */
        @Override
        public boolean hasInsertOption() {
            return optionCase_ == 100;
        }

        /**
         * @return The insertOption.
         */
        @Override
        public InsertOption getInsertOption() {
            // Looks in whichever holder is in use, but only while case 100 is active. Otherwise it
            // returns InsertOption's default even if a builder still holds old contents.
            if (insertOptionBuilder_ == null) {
                if (optionCase_ == 100) {
                    return (InsertOption) option_;
                }
                return InsertOption.getDefaultInstance();
            } else {
                if (optionCase_ == 100) {
                    return insertOptionBuilder_.getMessage();
                }
                return InsertOption.getDefaultInstance();
            }
        }

        /**
         * Sets case 100 after storing the value, so any update or merge option that was active is
         * dropped. With a field builder present, the value goes into that builder and option_ is
         * not touched.
         */
        public WriteRequestBuilder setInsertOption(InsertOption value) {
            if (insertOptionBuilder_ == null) {
                if (value == null) {
                    throw new NullPointerException();
                }
                option_ = value;
                onChanged();
            } else {
                insertOptionBuilder_.setMessage(value);
            }
            optionCase_ = 100;
            return this;
        }

        /**
         * Builds builderForValue immediately, so later edits to that builder do not reach this
         * one.
         */
        public WriteRequestBuilder setInsertOption(
                InsertOption.InsertOptionBuilder builderForValue) {
            if (insertOptionBuilder_ == null) {
                option_ = builderForValue.build();
                onChanged();
            } else {
                insertOptionBuilder_.setMessage(builderForValue.build());
            }
            optionCase_ = 100;
            return this;
        }

        /**
         * Merges only when case 100 is already active and the stored value is not the shared
         * default instance. Otherwise value replaces whatever was active. For example, with an
         * update option active, mergeInsertOption(x) leaves x as the option and the update option
         * is gone.
         */
        public WriteRequestBuilder mergeInsertOption(InsertOption value) {
            if (insertOptionBuilder_ == null) {
                if (optionCase_ == 100 &&
                        option_ != InsertOption.getDefaultInstance()) {
                    option_ = InsertOption.newBuilder((InsertOption) option_)
                            .mergeFrom(value).buildPartial();
                } else {
                    option_ = value;
                }
                onChanged();
            } else {
                if (optionCase_ == 100) {
                    insertOptionBuilder_.mergeFrom(value);
                } else {
                    insertOptionBuilder_.setMessage(value);
                }
            }
            optionCase_ = 100;
            return this;
        }

        /**
         * Clears only when the insert option is active. On the plain path, calling it while
         * another option is active changes nothing. With a field builder, the builder's contents
         * are cleared in every case.
         */
        public WriteRequestBuilder clearInsertOption() {
            if (insertOptionBuilder_ == null) {
                if (optionCase_ == 100) {
                    optionCase_ = 0;
                    option_ = null;
                    onChanged();
                }
            } else {
                if (optionCase_ == 100) {
                    optionCase_ = 0;
                    option_ = null;
                }
                insertOptionBuilder_.clear();
            }
            return this;
        }

        /**
         * Makes the insert option the active case, discarding any other option, and returns a
         * nested builder whose edits reach this builder.
         */
        public InsertOption.InsertOptionBuilder getInsertOptionBuilder() {
            return internalGetInsertOptionFieldBuilder().getBuilder();
        }

        @Override
        public InsertOptionOrBuilder getInsertOptionOrBuilder() {
            // Returns the live field builder view only when it exists and case 100 is active.
            // Otherwise it falls back to the plain stored value or the default.
            if ((optionCase_ == 100) && (insertOptionBuilder_ != null)) {
                return insertOptionBuilder_.getMessageOrBuilder();
            } else {
                if (optionCase_ == 100) {
                    return (InsertOption) option_;
                }
                return InsertOption.getDefaultInstance();
            }
        }

        /**
         * Seeds a new field builder with the current insert option, or with the default when
         * another case was active. It then nulls option_ so the field builder is the single
         * holder. Every call sets case 100 and reports a change.
         */
        private com.google.protobuf.SingleFieldBuilderV3<
                InsertOption, InsertOption.InsertOptionBuilder, InsertOptionOrBuilder>
        internalGetInsertOptionFieldBuilder() {
            if (insertOptionBuilder_ == null) {
                if (!(optionCase_ == 100)) {
                    option_ = InsertOption.getDefaultInstance();
                }
                insertOptionBuilder_ = new com.google.protobuf.SingleFieldBuilderV3<
                        InsertOption, InsertOption.InsertOptionBuilder, InsertOptionOrBuilder>(
                        (InsertOption) option_,
                        getParentForChildren(),
                        isClean());
                option_ = null;
            }
            optionCase_ = 100;
            onChanged();
            return insertOptionBuilder_;
        }

        /**
         * Created only by internalGetUpdateOptionFieldBuilder. Once it exists, it holds the update
         * option's state.
         */
        private com.google.protobuf.SingleFieldBuilderV3<
                UpdateOption, UpdateOption.UpdateOptionBuilder, UpdateOptionOrBuilder> updateOptionBuilder_;

        /**
         * @return Whether the updateOption field is set.
         */
        @Override
        public boolean hasUpdateOption() {
            return optionCase_ == 101;
        }

        /**
         * @return The updateOption.
         */
        @Override
        public UpdateOption getUpdateOption() {
            // Returns the update option from whichever holder is in use while case 101 is active,
            // otherwise the default.
            if (updateOptionBuilder_ == null) {
                if (optionCase_ == 101) {
                    return (UpdateOption) option_;
                }
                return UpdateOption.getDefaultInstance();
            } else {
                if (optionCase_ == 101) {
                    return updateOptionBuilder_.getMessage();
                }
                return UpdateOption.getDefaultInstance();
            }
        }

        /**
         * Stores the value and sets case 101, replacing any insert or merge option.
         */
        public WriteRequestBuilder setUpdateOption(UpdateOption value) {
            if (updateOptionBuilder_ == null) {
                if (value == null) {
                    throw new NullPointerException();
                }
                option_ = value;
                onChanged();
            } else {
                updateOptionBuilder_.setMessage(value);
            }
            optionCase_ = 101;
            return this;
        }

        /**
         * Builds builderForValue immediately and stores the result as the active update option.
         */
        public WriteRequestBuilder setUpdateOption(
                UpdateOption.UpdateOptionBuilder builderForValue) {
            if (updateOptionBuilder_ == null) {
                option_ = builderForValue.build();
                onChanged();
            } else {
                updateOptionBuilder_.setMessage(builderForValue.build());
            }
            optionCase_ = 101;
            return this;
        }

        /**
         * Merges into an existing non-default update option only while case 101 is active.
         * Otherwise value replaces the active option.
         */
        public WriteRequestBuilder mergeUpdateOption(UpdateOption value) {
            if (updateOptionBuilder_ == null) {
                if (optionCase_ == 101 &&
                        option_ != UpdateOption.getDefaultInstance()) {
                    option_ = UpdateOption.newBuilder((UpdateOption) option_)
                            .mergeFrom(value).buildPartial();
                } else {
                    option_ = value;
                }
                onChanged();
            } else {
                if (optionCase_ == 101) {
                    updateOptionBuilder_.mergeFrom(value);
                } else {
                    updateOptionBuilder_.setMessage(value);
                }
            }
            optionCase_ = 101;
            return this;
        }

        /**
         * Does nothing on the plain path unless case 101 is active. With a field builder, the
         * builder is always cleared.
         */
        public WriteRequestBuilder clearUpdateOption() {
            if (updateOptionBuilder_ == null) {
                if (optionCase_ == 101) {
                    optionCase_ = 0;
                    option_ = null;
                    onChanged();
                }
            } else {
                if (optionCase_ == 101) {
                    optionCase_ = 0;
                    option_ = null;
                }
                updateOptionBuilder_.clear();
            }
            return this;
        }

        /**
         * Switches the active case to 101 and returns the nested update-option builder.
         */
        public UpdateOption.UpdateOptionBuilder getUpdateOptionBuilder() {
            return internalGetUpdateOptionFieldBuilder().getBuilder();
        }

        @Override
        public UpdateOptionOrBuilder getUpdateOptionOrBuilder() {
            // Prefers the field builder's live view while case 101 is active and a field builder
            // exists.
            if ((optionCase_ == 101) && (updateOptionBuilder_ != null)) {
                return updateOptionBuilder_.getMessageOrBuilder();
            } else {
                if (optionCase_ == 101) {
                    return (UpdateOption) option_;
                }
                return UpdateOption.getDefaultInstance();
            }
        }

        /**
         * Seeds the field builder from the current update option, or the default if another case
         * was active. It then nulls option_ and marks case 101 active.
         */
        private com.google.protobuf.SingleFieldBuilderV3<
                UpdateOption, UpdateOption.UpdateOptionBuilder, UpdateOptionOrBuilder>
        internalGetUpdateOptionFieldBuilder() {
            if (updateOptionBuilder_ == null) {
                if (!(optionCase_ == 101)) {
                    option_ = UpdateOption.getDefaultInstance();
                }
                updateOptionBuilder_ = new com.google.protobuf.SingleFieldBuilderV3<
                        UpdateOption, UpdateOption.UpdateOptionBuilder, UpdateOptionOrBuilder>(
                        (UpdateOption) option_,
                        getParentForChildren(),
                        isClean());
                option_ = null;
            }
            optionCase_ = 101;
            onChanged();
            return updateOptionBuilder_;
        }

        /**
         * Created only by internalGetMergeOptionFieldBuilder. Once it exists, it holds the merge
         * option's state.
         */
        private com.google.protobuf.SingleFieldBuilderV3<
                MergeOption, MergeOption.MergeOptionBuilder, MergeOptionOrBuilder> mergeOptionBuilder_;

        /**
         * @return Whether the mergeOption field is set.
         */
        @Override
        public boolean hasMergeOption() {
            return optionCase_ == 102;
        }

        /**
         * @return The mergeOption.
         */
        @Override
        public MergeOption getMergeOption() {
            // Returns the merge option from whichever holder is in use while case 102 is active,
            // otherwise the default.
            if (mergeOptionBuilder_ == null) {
                if (optionCase_ == 102) {
                    return (MergeOption) option_;
                }
                return MergeOption.getDefaultInstance();
            } else {
                if (optionCase_ == 102) {
                    return mergeOptionBuilder_.getMessage();
                }
                return MergeOption.getDefaultInstance();
            }
        }

        /**
         * Stores the value and sets case 102, replacing any insert or update option.
         */
        public WriteRequestBuilder setMergeOption(MergeOption value) {
            if (mergeOptionBuilder_ == null) {
                if (value == null) {
                    throw new NullPointerException();
                }
                option_ = value;
                onChanged();
            } else {
                mergeOptionBuilder_.setMessage(value);
            }
            optionCase_ = 102;
            return this;
        }

        /**
         * Builds builderForValue immediately and stores the result as the active merge option.
         */
        public WriteRequestBuilder setMergeOption(
                MergeOption.MergeOptionBuilder builderForValue) {
            if (mergeOptionBuilder_ == null) {
                option_ = builderForValue.build();
                onChanged();
            } else {
                mergeOptionBuilder_.setMessage(builderForValue.build());
            }
            optionCase_ = 102;
            return this;
        }

        /**
         * Merges into an existing non-default merge option only while case 102 is active.
         * Otherwise value replaces the active option.
         */
        public WriteRequestBuilder mergeMergeOption(MergeOption value) {
            if (mergeOptionBuilder_ == null) {
                if (optionCase_ == 102 &&
                        option_ != MergeOption.getDefaultInstance()) {
                    option_ = MergeOption.newBuilder((MergeOption) option_)
                            .mergeFrom(value).buildPartial();
                } else {
                    option_ = value;
                }
                onChanged();
            } else {
                if (optionCase_ == 102) {
                    mergeOptionBuilder_.mergeFrom(value);
                } else {
                    mergeOptionBuilder_.setMessage(value);
                }
            }
            optionCase_ = 102;
            return this;
        }

        /**
         * Does nothing on the plain path unless case 102 is active. With a field builder, the
         * builder is always cleared.
         */
        public WriteRequestBuilder clearMergeOption() {
            if (mergeOptionBuilder_ == null) {
                if (optionCase_ == 102) {
                    optionCase_ = 0;
                    option_ = null;
                    onChanged();
                }
            } else {
                if (optionCase_ == 102) {
                    optionCase_ = 0;
                    option_ = null;
                }
                mergeOptionBuilder_.clear();
            }
            return this;
        }

        /**
         * Switches the active case to 102 and returns the nested merge-option builder.
         */
        public MergeOption.MergeOptionBuilder getMergeOptionBuilder() {
            return internalGetMergeOptionFieldBuilder().getBuilder();
        }

        @Override
        public MergeOptionOrBuilder getMergeOptionOrBuilder() {
            // Prefers the field builder's live view while case 102 is active and a field builder
            // exists.
            if ((optionCase_ == 102) && (mergeOptionBuilder_ != null)) {
                return mergeOptionBuilder_.getMessageOrBuilder();
            } else {
                if (optionCase_ == 102) {
                    return (MergeOption) option_;
                }
                return MergeOption.getDefaultInstance();
            }
        }

        /**
         * Seeds the field builder from the current merge option, or the default if another case
         * was active. It then nulls option_ and marks case 102 active.
         */
        private com.google.protobuf.SingleFieldBuilderV3<
                MergeOption, MergeOption.MergeOptionBuilder, MergeOptionOrBuilder>
        internalGetMergeOptionFieldBuilder() {
            if (mergeOptionBuilder_ == null) {
                if (!(optionCase_ == 102)) {
                    option_ = MergeOption.getDefaultInstance();
                }
                mergeOptionBuilder_ = new com.google.protobuf.SingleFieldBuilderV3<
                        MergeOption, MergeOption.MergeOptionBuilder, MergeOptionOrBuilder>(
                        (MergeOption) option_,
                        getParentForChildren(),
                        isClean());
                option_ = null;
            }
            optionCase_ = 102;
            onChanged();
            return mergeOptionBuilder_;
        }

        /**
         * Both unknown-field overrides only narrow the return type for chaining. The superclass
         * stores or merges the set.
         */
        @Override
        public final WriteRequestBuilder setUnknownFields(
                final UnknownFieldSet unknownFields) {
            return super.setUnknownFields(unknownFields);
        }

        @Override
        public final WriteRequestBuilder mergeUnknownFields(
                final UnknownFieldSet unknownFields) {
            return super.mergeUnknownFields(unknownFields);
        }
    }

    /**
     * Shared empty message. toBuilder and mergeFromRequest compare against it by identity to skip
     * work, and every getDefaultInstance call returns this same object.
     */
    private static final OpenRequest DEFAULT_INSTANCE;

    static {
        DEFAULT_INSTANCE = new OpenRequest();
    }

    /**
     * Single parser used by every parseFrom overload and by nested readMessage calls.
     * parsePartialFrom just runs the stream constructor. AbstractParser's public methods then
     * check isInitialized, which always passes for this message.
     */
    private static final com.google.protobuf.Parser<OpenRequest>
            PARSER = new com.google.protobuf.AbstractParser<OpenRequest>() {
        @Override
        public OpenRequest parsePartialFrom(
                com.google.protobuf.CodedInputStream input,
                com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                throws com.google.protobuf.InvalidProtocolBufferException {
            return new OpenRequest(input, extensionRegistry);
        }
    };

    public static OpenRequest getDefaultInstance() {
        // Returns the shared empty message, the value every getter reports for an absent nested
        // OpenRequest.
        return DEFAULT_INSTANCE;
    }

    public static com.google.protobuf.Parser<OpenRequest> parser() {
        // Exposes the same PARSER instance, for example to code that reads this message as a
        // nested field.
        return PARSER;
    }

    @Override
    public com.google.protobuf.Parser<OpenRequest> getParserForType() {
        return PARSER;
    }

    @Override
    public OpenRequest getDefaultInstanceForType() {
        return DEFAULT_INSTANCE;
    }

    @Override
    protected Message.Builder newBuilderForType(GeneratedMessageV3.BuilderParent parent) {
        // Runtime hook for creating a builder that reports changes to an enclosing builder. It
        // delegates to newBuilderWithParent.
        return newBuilderWithParent(parent);
    }

}
