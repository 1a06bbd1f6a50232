/*
 * Holds a protobuf message with two fields: a nested ConnectionConfig under field number 1 and a
 * UTF-8 schema string under field number 2, plus any unknown fields read from the wire. Bytes
 * enter through the static parseFrom overloads, which all delegate to PARSER and from there to the
 * private stream constructor. In code, messages are assembled with SchemaInfoBuilder, whose
 * buildPartial copies its fields into a new instance. No public method changes a field after
 * construction; only the serialized size, the hash code and the String or ByteString form of the
 * schema are cached lazily. Serialization writes only a set location and a non-empty schema.
 */
package com.zalmeto.aperturedatastudio.jdbc.greenplum.gpss.api;

import com.google.protobuf.AbstractParser;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.Parser;
import com.google.protobuf.SingleFieldBuilderV3;
import com.google.protobuf.UnknownFieldSet;
import com.zalmeto.aperturedatastudio.jdbc.greenplum.gpss.api.ConnectionConfig.ConnectionConfigBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public final class ListTableRequest extends GeneratedMessageV3 implements SchemaInfoOrBuilder {

    /**
     * Wire field numbers. writeTo and getSerializedSize use the literals 1 and 2 while hashCode
     * mixes in these constants, so the two must stay in step.
     */
    public static final int LOCATION_FIELD_NUMBER = 1;
    public static final int SCHEMA_FIELD_NUMBER = 2;
    private static final long serialVersionUID = 0L;
    /**
     * Shared empty instance with a null location and an empty schema. toBuilder and
     * mergeFromSchemaInfo compare against it by identity to skip needless copying.
     */
    private static final ListTableRequest DEFAULT_INSTANCE = new ListTableRequest();
    /**
     * Every static parse overload ends here. parsePartialFrom runs the stream constructor, which
     * throws with the partly read message attached when the input is malformed.
     */
    private static final Parser<ListTableRequest> PARSER = new AbstractParser<ListTableRequest>() {
        @Override
        public ListTableRequest parsePartialFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return new ListTableRequest(input, extensionRegistry);
        }
    };
    /**
     * Cache for isInitialized: -1 means not yet computed, 0 means false and 1 means true.
     */
    private byte memoizedIsInitialized = -1;

    // Use ListTableRequest.newBuilder() to construct.
    private ListTableRequest(GeneratedMessageV3.Builder<?> builder) {
        super(builder);
    }

    /**
     * Starts with no location and an empty schema. The parsing constructor and newInstance also
     * begin from this state.
     */
    private ListTableRequest() {
        schema_ = "";
    }

    public static Descriptors.Descriptor getSchemaInfoDescriptor() {
        return GpssProto.listTableRequestDescriptor;
    }

    public static ListTableRequest getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static Parser<ListTableRequest> parser() {
        return PARSER;
    }

    public static ListTableRequest parseFrom(ByteBuffer data) throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }

    public static ListTableRequest parseFrom(ByteBuffer data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }

    public static ListTableRequest parseFrom(ByteString data) throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }

    public static ListTableRequest parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }

    public static ListTableRequest parseFrom(byte[] data) throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }

    public static ListTableRequest parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }

    public static ListTableRequest parseFrom(InputStream input) throws IOException {
        return GeneratedMessageV3.parseWithIOException(PARSER, input);
    }

    public static ListTableRequest parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
        return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
    }

    public static ListTableRequest parseDelimitedFrom(InputStream input) throws IOException {
        return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input);
    }

    public static ListTableRequest parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
        return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input, extensionRegistry);
    }

    public static ListTableRequest parseFrom(CodedInputStream input) throws IOException {
        return GeneratedMessageV3.parseWithIOException(PARSER, input);
    }

    public static ListTableRequest parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
        return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
    }

    /**
     * Returns an empty builder, because toBuilder skips the merge for DEFAULT_INSTANCE.
     */
    public static SchemaInfoBuilder newBuilder() {
        return DEFAULT_INSTANCE.toBuilder();
    }

    /**
     * Copies prototype into a fresh builder. An empty schema in prototype leaves the builder's
     * schema empty, since merges ignore empty strings.
     */
    public static SchemaInfoBuilder newBuilderFrom(ListTableRequest prototype) {
        return DEFAULT_INSTANCE.toBuilder().mergeFromSchemaInfo(prototype);
    }

    @Override
    protected Object newInstance(UnusedPrivateParameter unused) {
        return new ListTableRequest();
    }

    @Override
    public final UnknownFieldSet getUnknownFields() {
        return unknownFields;
    }

    /**
     * Reads tags until end of input (tag 0) or until parseUnknownField refuses a tag such as an
     * end-group tag. Each tag is the field number shifted left by three plus wire type 2
     * (length-delimited): field 1 gives 10 and field 2 gives 18.
     */
    private ListTableRequest(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        this();
        // A null registry fails before any byte is read.
        if (extensionRegistry == null) {
            throw new NullPointerException();
        }
        UnknownFieldSet.Builder unknownFieldBuilder = UnknownFieldSet.newBuilder();
        try {
            boolean finished = false;
            while (!finished) {
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        finished = true;
                        break;
                    // A repeated location field is merged into the one already read instead of
                    // replacing it: fields set in the later occurrence overwrite, and the rest are
                    // kept.
                    case 10: {
                        ConnectionConfigBuilder subBuilder = null;
                        if (location_ != null) {
                            subBuilder = location_.toBuilder();
                        }
                        location_ = input.readMessage(ConnectionConfig.parser(), extensionRegistry);
                        if (subBuilder != null) {
                            subBuilder.mergeFrom(location_);
                            location_ = subBuilder.buildPartial();
                        }

                        break;
                    }
                    // A repeated schema field simply overwrites the earlier one. Bytes that are
                    // not valid UTF-8 cause an InvalidProtocolBufferException.
                    case 18:
                        schema_ = input.readStringRequireUtf8();
                        break;
                    // Unrecognised tags are kept in unknownFieldBuilder, so writeTo can emit them
                    // again.
                    default:
                        if (!parseUnknownField(input, unknownFieldBuilder, extensionRegistry, tag)) {
                            finished = true;
                        }
                        break;
                }
            }
        } catch (InvalidProtocolBufferException e) {
            // Attaches this partly filled instance so that callers such as
            // SchemaInfoBuilder.mergeFrom can still merge what was read.
            throw e.setUnfinishedMessage(this);
        } catch (IOException e) {
            throw new InvalidProtocolBufferException(e).setUnfinishedMessage(this);
        } finally {
            // Runs on both success and failure, so even an unfinished message carries the unknown
            // fields read so far.
            unknownFields = unknownFieldBuilder.build();
        }
    }

    @Override
    protected GeneratedMessageV3.FieldAccessorTable internalGetFieldAccessorTable() {
        return GpssProto.listTableRequestFieldAccessorTable
                .ensureFieldAccessorsInitialized(
                        ListTableRequest.class, SchemaInfoBuilder.class);
    }

    @Override
    public boolean hasLocation() {
        // Presence is tracked by null. getLocation never returns null and gives the
        // ConnectionConfig default instance when no location is set.
        return location_ != null;
    }

    @Override
    public ConnectionConfig getLocation() {
        return location_ == null ? ConnectionConfig.getDefaultInstance() : location_;
    }

    @Override
    public ConnectionConfigOrBuilder getLocationOrBuilder() {
        return getLocation();
    }

    private ConnectionConfig location_;

    @Override
    public String getSchema() {
        Object ref = schema_;
        if (ref instanceof String) {
            return (String) ref;
        }
        ByteString bs = (ByteString) ref;
        String s = bs.toStringUtf8();
        schema_ = s;
        return s;
    }

    /**
     * Holds either a String or a ByteString, and the getters convert on first use and cache the
     * converted form in place. The field is volatile so that a conversion done on one thread is
     * seen by others; both forms are equal, so a race only repeats the conversion.
     */
    private volatile Object schema_;

    @Override
    public ByteString getSchemaBytes() {
        Object ref = schema_;
        if (ref instanceof String) {
            ByteString b = ByteString.copyFromUtf8((String) ref);
            schema_ = b;
            return b;
        } else {
            return (ByteString) ref;
        }
    }

    @Override
    public final boolean isInitialized() {
        // No check in this class stores 0, so the first call caches 1 and the result is true.
        byte isInitialized = memoizedIsInitialized;
        if (isInitialized == 1) {
            return true;
        }
        if (isInitialized == 0) {
            return false;
        }

        memoizedIsInitialized = 1;
        return true;
    }

    @Override
    public void writeTo(CodedOutputStream output) throws IOException {
        // Writes field 1, then field 2, then the unknown fields, the same order getSerializedSize
        // counts. An unset location and an empty schema are omitted, so a message with no fields
        // set writes only its unknown fields.
        if (location_ != null) {
            output.writeMessage(1, getLocation());
        }
        // getSchemaBytes both tests for emptiness and leaves the UTF-8 bytes cached in schema_,
        // which writeString then uses directly.
        if (!getSchemaBytes().isEmpty()) {
            GeneratedMessageV3.writeString(output, 2, schema_);
        }
        unknownFields.writeTo(output);
    }

    @Override
    public int getSerializedSize() {
        // memoizedSize is -1 until the first computation; fields do not change afterwards, so the
        // cached size stays valid.
        int size = memoizedSize;
        if (size != -1) {
            return size;
        }

        size = 0;
        if (location_ != null) {
            size += CodedOutputStream.computeMessageSize(1, getLocation());
        }
        if (!getSchemaBytes().isEmpty()) {
            size += GeneratedMessageV3.computeStringSize(2, schema_);
        }
        size += unknownFields.getSerializedSize();
        memoizedSize = size;
        return size;
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof ListTableRequest)) {
            return super.equals(obj);
        }
        ListTableRequest other = (ListTableRequest) obj;

        if (hasLocation() != other.hasLocation()) return false;
        if (hasLocation()) {
            if (!getLocation()
                    .equals(other.getLocation())) return false;
        }
        if (!getSchema()
                .equals(other.getSchema())) return false;
        if (!unknownFields.equals(other.unknownFields)) return false;
        return true;
    }

    @Override
    public int hashCode() {
        // 0 means not yet computed, so a hash that itself works out to 0 is recomputed on every
        // call.
        if (memoizedHashCode != 0) {
            return memoizedHashCode;
        }
        // Mixes in the descriptor, then for each field (37 * hash + field number) followed by (53
        // * hash + value hash), then the unknown fields. The schema is always mixed in, even when
        // empty, while location only when present, which matches equals.
        int hash = 41;
        hash = (19 * hash) + getSchemaInfoDescriptor().hashCode();
        if (hasLocation()) {
            hash = (37 * hash) + LOCATION_FIELD_NUMBER;
            hash = (53 * hash) + getLocation().hashCode();
        }
        hash = (37 * hash) + SCHEMA_FIELD_NUMBER;
        hash = (53 * hash) + getSchema()
                .hashCode();
        hash = (29 * hash) + unknownFields.hashCode();
        memoizedHashCode = hash;
        return hash;
    }

    @Override
    public SchemaInfoBuilder newBuilderForType() {
        return newBuilder();
    }

    @Override
    public SchemaInfoBuilder toBuilder() {
        // The default instance gets a fresh empty builder without a merge; any other instance is
        // copied through mergeFromSchemaInfo.
        return this == DEFAULT_INSTANCE
                ? new SchemaInfoBuilder() : new SchemaInfoBuilder().mergeFromSchemaInfo(this);
    }

    protected SchemaInfoBuilder createBuilder(GeneratedMessageV3.BuilderParent parent) {
        return new SchemaInfoBuilder(parent);
    }

    @Override
    public ListTableRequest getDefaultInstanceForType() {
        return DEFAULT_INSTANCE;
    }

    @Override
    public Parser<ListTableRequest> getParserForType() {
        return PARSER;
    }

    @Override
    protected Message.Builder newBuilderForType(GeneratedMessageV3.BuilderParent parent) {
        return createBuilder(parent);
    }

    /**
     * Mutable counterpart used to assemble a ListTableRequest. The location lives either in
     * location_ or, once getLocationBuilder has been called, inside locationBuilder_, and never in
     * both, because switching to the field builder nulls location_. Every accessor checks
     * locationBuilder_ first to find the active copy.
     */
    public static final class SchemaInfoBuilder extends GeneratedMessageV3.Builder<SchemaInfoBuilder> implements SchemaInfoOrBuilder {
        private ConnectionConfig location_;
        private SingleFieldBuilderV3<ConnectionConfig, ConnectionConfigBuilder, ConnectionConfigOrBuilder> locationBuilder_;

        /**
         * String or ByteString, converted lazily by the getters in the same way as the message's
         * schema_.
         */
        private Object schema_ = "";

        private SchemaInfoBuilder(GeneratedMessageV3.BuilderParent parent) {
            super(parent);
            maybeForceBuilderInitialization();
        }

        private SchemaInfoBuilder() {
            maybeForceBuilderInitialization();
        }

        public static Descriptors.Descriptor getSchemaInfoBuilderDescriptor() {
            return GpssProto.listTableRequestDescriptor;
        }

        @Override
        protected GeneratedMessageV3.FieldAccessorTable internalGetFieldAccessorTable() {
            return GpssProto.listTableRequestFieldAccessorTable
                    .ensureFieldAccessorsInitialized(
                            ListTableRequest.class, SchemaInfoBuilder.class);
        }

        private void maybeForceBuilderInitialization() {
            if (ListTableRequest.alwaysUseFieldBuilders) {
            }
        }

        @Override
        public SchemaInfoBuilder clear() {
            // Also drops the field builder, so a later getLocationBuilder starts from an unset
            // location.
            super.clear();
            if (locationBuilder_ == null) {
                location_ = null;
            } else {
                location_ = null;
                locationBuilder_ = null;
            }
            schema_ = "";

            return this;
        }

        @Override
        public Descriptors.Descriptor getDescriptorForType() {
            return GpssProto.listTableRequestDescriptor;
        }

        @Override
        public ListTableRequest getDefaultInstanceForType() {
            return ListTableRequest.getDefaultInstance();
        }

        @Override
        public ListTableRequest build() {
            ListTableRequest result = buildPartial();
            if (!result.isInitialized()) {
                throw newUninitializedMessageException(result);
            }
            return result;
        }

        @Override
        public ListTableRequest buildPartial() {
            // The new message takes location_ and the schema object as they are; when a field
            // builder is active, its build() result is used instead. onBuilt tells the runtime
            // that a message was produced from the current state.
            ListTableRequest result = new ListTableRequest(this);
            if (locationBuilder_ == null) {
                result.location_ = location_;
            } else {
                result.location_ = locationBuilder_.build();
            }
            result.schema_ = schema_;
            onBuilt();
            return result;
        }

        @Override
        public SchemaInfoBuilder clone() {
            return super.clone();
        }

        @Override
        public SchemaInfoBuilder setField(Descriptors.FieldDescriptor field, Object value) {
            return super.setField(field, value);
        }

        @Override
        public SchemaInfoBuilder clearField(Descriptors.FieldDescriptor field) {
            return super.clearField(field);
        }

        @Override
        public SchemaInfoBuilder clearOneof(Descriptors.OneofDescriptor oneof) {
            return super.clearOneof(oneof);
        }

        @Override
        public SchemaInfoBuilder setRepeatedField(Descriptors.FieldDescriptor field, int index, Object value) {
            return super.setRepeatedField(field, index, value);
        }

        @Override
        public SchemaInfoBuilder addRepeatedField(Descriptors.FieldDescriptor field, Object value) {
            return super.addRepeatedField(field, value);
        }

        @Override
        public SchemaInfoBuilder mergeFrom(Message other) {
            // Messages of the same type take the field-by-field path; any other message goes
            // through the superclass's reflective merge.
            if (other instanceof ListTableRequest) {
                return mergeFromSchemaInfo((ListTableRequest) other);
            } else {
                super.mergeFrom(other);
                return this;
            }
        }

        /**
         * A set location is merged into the current one, a non-empty schema replaces the current
         * one, and unknown fields are added. An empty schema in other cannot clear this builder's
         * schema: merging a message with schema "" into a builder holding "sales" leaves "sales".
         */
        public SchemaInfoBuilder mergeFromSchemaInfo(ListTableRequest other) {
            // Identity check against the default instance skips a merge that would change nothing.
            if (other == ListTableRequest.getDefaultInstance()) {
                return this;
            }
            if (other.hasLocation()) {
                mergeLocation(other.getLocation());
            }
            if (!other.getSchema().isEmpty()) {
                schema_ = other.schema_;
                onChanged();
            }
            this.mergeUnknownFields(other.unknownFields);
            onChanged();
            return this;
        }

        @Override
        public final boolean isInitialized() {
            return true;
        }

        @Override
        public SchemaInfoBuilder mergeFrom(
                CodedInputStream input, ExtensionRegistryLite extensionRegistry)
                throws IOException {
            // Whatever was parsed before an error is still merged in the finally block, and then
            // the underlying IOException is rethrown, so after a failure the builder may hold a
            // partial result.
            ListTableRequest parsedMessage = null;
            try {
                parsedMessage = ListTableRequest.PARSER.parsePartialFrom(input, extensionRegistry);
            } catch (InvalidProtocolBufferException e) {
                parsedMessage = (ListTableRequest) e.getUnfinishedMessage();
                throw e.unwrapIOException();
            } finally {
                if (parsedMessage != null) {
                    mergeFromSchemaInfo(parsedMessage);
                }
            }
            return this;
        }

        @Override
        public boolean hasLocation() {
            // Counts as set whenever a field builder exists, even if that builder still holds the
            // default ConnectionConfig.
            return locationBuilder_ != null || location_ != null;
        }

        @Override
        public ConnectionConfig getLocation() {
            if (locationBuilder_ == null) {
                return location_ == null ? ConnectionConfig.getDefaultInstance() : location_;
            } else {
                return locationBuilder_.getMessage();
            }
        }

        /**
         * Null is rejected here only when no field builder is active; otherwise the value is
         * handed to SingleFieldBuilderV3.setMessage.
         */
        public SchemaInfoBuilder setLocation(ConnectionConfig value) {
            if (locationBuilder_ == null) {
                if (value == null) {
                    throw new NullPointerException();
                }
                location_ = value;
                onChanged();
            } else {
                locationBuilder_.setMessage(value);
            }

            return this;
        }

        /**
         * Calls build() on the given builder right away, so later changes to that builder are not
         * reflected in this one.
         */
        public SchemaInfoBuilder setLocation(
                ConnectionConfigBuilder builderForValue) {
            if (locationBuilder_ == null) {
                location_ = builderForValue.build();
                onChanged();
            } else {
                locationBuilder_.setMessage(builderForValue.build());
            }

            return this;
        }

        /**
         * When a location already exists, fields set in value overwrite and the rest are kept,
         * built with buildPartial so no initialization check runs. When none exists, value is
         * stored as it is.
         */
        public SchemaInfoBuilder mergeLocation(ConnectionConfig value) {
            if (locationBuilder_ == null) {
                if (location_ != null) {
                    location_ =
                            ConnectionConfig.newBuilder(location_).mergeFrom(value).buildPartial();
                } else {
                    location_ = value;
                }
                onChanged();
            } else {
                locationBuilder_.mergeFrom(value);
            }

            return this;
        }

        public SchemaInfoBuilder clearLocation() {
            if (locationBuilder_ == null) {
                location_ = null;
                onChanged();
            } else {
                location_ = null;
                locationBuilder_ = null;
            }

            return this;
        }

        /**
         * Switches location to field-builder mode; edits made through the returned builder appear
         * in later getLocation and buildPartial calls.
         */
        public ConnectionConfigBuilder getLocationBuilder() {
            onChanged();
            return getLocationFieldBuilder().getBuilder();
        }

        @Override
        public ConnectionConfigOrBuilder getLocationOrBuilder() {
            if (locationBuilder_ != null) {
                return locationBuilder_.getMessageOrBuilder();
            } else {
                return location_ == null ?
                        ConnectionConfig.getDefaultInstance() : location_;
            }
        }

        private SingleFieldBuilderV3<
                ConnectionConfig, ConnectionConfigBuilder, ConnectionConfigOrBuilder>
        getLocationFieldBuilder() {
            // Seeds the field builder with the current location, or the ConnectionConfig default
            // when unset, and passes along this builder's clean state. location_ is then nulled so
            // only one copy stays active.
            if (locationBuilder_ == null) {
                locationBuilder_ = new SingleFieldBuilderV3<>(
                        getLocation(),
                        getParentForChildren(),
                        isClean());
                location_ = null;
            }
            return locationBuilder_;
        }

        @Override
        public String getSchema() {
            Object ref = schema_;
            if (!(ref instanceof String)) {
                ByteString bs = (ByteString) ref;
                String s = bs.toStringUtf8();
                schema_ = s;
                return s;
            } else {
                return (String) ref;
            }
        }

        @Override
        public ByteString getSchemaBytes() {
            Object ref = schema_;
            if (ref instanceof String) {
                ByteString b = ByteString.copyFromUtf8((String) ref);
                schema_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }

        /**
         * Null is rejected; an empty string is accepted but is then left out of the serialized
         * bytes.
         */
        public SchemaInfoBuilder setSchema(String value) {
            if (value == null) {
                throw new NullPointerException();
            }

            schema_ = value;
            onChanged();
            return this;
        }

        public SchemaInfoBuilder clearSchema() {

            // Resets to the default instance's schema, which is the empty string set in the
            // private constructor.
            schema_ = getDefaultInstance().getSchema();
            onChanged();
            return this;
        }

        public SchemaInfoBuilder setSchemaBytes(
                ByteString value) {
            if (value == null) {
                throw new NullPointerException();
            }
            // Rejects bytes that are not valid UTF-8 up front, the same rule the parser enforces
            // with readStringRequireUtf8.
            checkByteStringIsUtf8(value);

            schema_ = value;
            onChanged();
            return this;
        }

        @Override
        public final SchemaInfoBuilder setUnknownFields(
                final UnknownFieldSet unknownFields) {
            return super.setUnknownFields(unknownFields);
        }

        @Override
        public final SchemaInfoBuilder mergeUnknownFields(
                final UnknownFieldSet unknownFields) {
            return super.mergeUnknownFields(unknownFields);
        }

    }

}
