package com.zalmeto.aperturedatastudio.jdbc.greenplum.gpss.api;

import com.google.protobuf.AbstractMessage;
import com.google.protobuf.AbstractParser;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.DynamicMessage;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.MessageLite;
import com.google.protobuf.Parser;
import com.google.protobuf.UnknownFieldSet;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * Base of the message classes of this package that keep their fields in a DynamicMessage of their
 * GpssProto descriptor, so that encoding, parsing and reflection are protobuf's own. Their builders
 * can't be nested builders of a generated message (protobuf keeps that to its own builders).
 */
abstract class DescribedMessage extends AbstractMessage {
  final DynamicMessage data;

  DescribedMessage(DynamicMessage data) {
    this.data = data;
  }

  static <M extends MessageLite> Parser<M> parser(Descriptors.Descriptor type, Function<DynamicMessage, M> wrap) {
    return new AbstractParser<M>() {
      @Override
      public M parsePartialFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
          throws InvalidProtocolBufferException {
        DynamicMessage.Builder builder = DynamicMessage.newBuilder(type);
        try {
          builder.mergeFrom(input, extensionRegistry);
        } catch (InvalidProtocolBufferException e) {
          throw e.setUnfinishedMessage(wrap.apply(builder.buildPartial()));
        } catch (IOException e) {
          throw new InvalidProtocolBufferException(e).setUnfinishedMessage(wrap.apply(builder.buildPartial()));
        }
        return wrap.apply(builder.buildPartial());
      }
    };
  }

  /** Nested messages are held as DynamicMessage, whichever class set them. */
  static Object stored(Object value) {
    return value instanceof DescribedMessage ? ((DescribedMessage) value).data : value;
  }

  Object get(int number) {
    return data.getField(data.getDescriptorForType().findFieldByNumber(number));
  }

  @SuppressWarnings("unchecked")
  <T> List<T> list(int number) {
    return (List<T>) get(number);
  }

  @Override public Descriptors.Descriptor getDescriptorForType() { return data.getDescriptorForType(); }
  @Override public Map<Descriptors.FieldDescriptor, Object> getAllFields() { return data.getAllFields(); }
  @Override public boolean hasOneof(Descriptors.OneofDescriptor oneof) { return data.hasOneof(oneof); }
  @Override public Descriptors.FieldDescriptor getOneofFieldDescriptor(Descriptors.OneofDescriptor oneof) { return data.getOneofFieldDescriptor(oneof); }
  @Override public boolean hasField(Descriptors.FieldDescriptor field) { return data.hasField(field); }
  @Override public Object getField(Descriptors.FieldDescriptor field) { return data.getField(field); }
  @Override public int getRepeatedFieldCount(Descriptors.FieldDescriptor field) { return data.getRepeatedFieldCount(field); }
  @Override public Object getRepeatedField(Descriptors.FieldDescriptor field, int index) { return data.getRepeatedField(field, index); }
  @Override public UnknownFieldSet getUnknownFields() { return data.getUnknownFields(); }
  @Override public boolean isInitialized() { return data.isInitialized(); }
  @Override public void writeTo(CodedOutputStream output) throws IOException { data.writeTo(output); }
  @Override public int getSerializedSize() { return data.getSerializedSize(); }

  abstract static class Builder<M extends DescribedMessage, B extends Builder<M, B>> extends AbstractMessage.Builder<B> {
    final DynamicMessage.Builder data;

    Builder(DescribedMessage from) {
      this.data = from.data.toBuilder();
    }

    abstract M wrap(DynamicMessage message);

    B set(int number, Object value) {
      return setField(data.getDescriptorForType().findFieldByNumber(number), value);
    }

    B add(int number, Object value) {
      return addRepeatedField(data.getDescriptorForType().findFieldByNumber(number), value);
    }

    @SuppressWarnings("unchecked")
    private B self() {
      return (B) this;
    }

    @Override
    public M build() {
      M message = buildPartial();
      if (!message.isInitialized()) {
        throw newUninitializedMessageException(message);
      }
      return message;
    }

    @Override public M buildPartial() { return wrap(data.buildPartial()); }
    @Override public Message getDefaultInstanceForType() { return wrap(DynamicMessage.getDefaultInstance(data.getDescriptorForType())); }
    @Override public Descriptors.Descriptor getDescriptorForType() { return data.getDescriptorForType(); }
    @Override public Map<Descriptors.FieldDescriptor, Object> getAllFields() { return data.getAllFields(); }
    @Override public boolean hasOneof(Descriptors.OneofDescriptor oneof) { return data.hasOneof(oneof); }
    @Override public Descriptors.FieldDescriptor getOneofFieldDescriptor(Descriptors.OneofDescriptor oneof) { return data.getOneofFieldDescriptor(oneof); }
    @Override public boolean hasField(Descriptors.FieldDescriptor field) { return data.hasField(field); }
    @Override public Object getField(Descriptors.FieldDescriptor field) { return data.getField(field); }
    @Override public int getRepeatedFieldCount(Descriptors.FieldDescriptor field) { return data.getRepeatedFieldCount(field); }
    @Override public Object getRepeatedField(Descriptors.FieldDescriptor field, int index) { return data.getRepeatedField(field, index); }
    @Override public UnknownFieldSet getUnknownFields() { return data.getUnknownFields(); }
    @Override public boolean isInitialized() { return data.isInitialized(); }
    @Override public Message.Builder newBuilderForField(Descriptors.FieldDescriptor field) { return data.newBuilderForField(field); }

    @Override public B setField(Descriptors.FieldDescriptor field, Object value) { data.setField(field, stored(value)); return self(); }
    @Override public B clearField(Descriptors.FieldDescriptor field) { data.clearField(field); return self(); }
    @Override public B clearOneof(Descriptors.OneofDescriptor oneof) { data.clearOneof(oneof); return self(); }
    @Override public B setRepeatedField(Descriptors.FieldDescriptor field, int index, Object value) { data.setRepeatedField(field, index, stored(value)); return self(); }
    @Override public B addRepeatedField(Descriptors.FieldDescriptor field, Object value) { data.addRepeatedField(field, stored(value)); return self(); }
    @Override public B setUnknownFields(UnknownFieldSet unknownFields) { data.setUnknownFields(unknownFields); return self(); }

    @Override
    public B mergeFrom(Message other) {
      data.mergeFrom(other instanceof DescribedMessage ? ((DescribedMessage) other).data : other);
      return self();
    }

    @Override
    public B mergeFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
      data.mergeFrom(input, extensionRegistry);
      return self();
    }
  }
}
