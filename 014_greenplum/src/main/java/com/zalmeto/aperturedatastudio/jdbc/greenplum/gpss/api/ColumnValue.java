package com.zalmeto.aperturedatastudio.jdbc.greenplum.gpss.api;

import com.google.protobuf.ByteString;
import com.google.protobuf.DynamicMessage;
import com.google.protobuf.Parser;

/**
 * One column value of a row, one of the typed choices of the DBType oneof; message DBValue of gpss.proto.
 */
public final class ColumnValue extends DescribedMessage {
  private static final ColumnValue DEFAULT_INSTANCE = new ColumnValue(DynamicMessage.getDefaultInstance(
      GpssProto.internal_static_com_zalmeto_aperturedatastudio_jdbc_greenplum_gpss_api_DBValue_descriptor));
  private static final Parser<ColumnValue> PARSER = parser(DEFAULT_INSTANCE.getDescriptorForType(), ColumnValue::new);

  private ColumnValue(DynamicMessage data) {
    super(data);
  }

  public static ColumnValue getDefaultInstance() { return DEFAULT_INSTANCE; }
  public static Parser<ColumnValue> parser() { return PARSER; }
  public static Builder newBuilder() { return new Builder(DEFAULT_INSTANCE); }
  public static Builder newBuilder(ColumnValue prototype) { return new Builder(prototype); }
  @Override public ColumnValue getDefaultInstanceForType() { return DEFAULT_INSTANCE; }
  @Override public Parser<ColumnValue> getParserForType() { return PARSER; }
  @Override public Builder newBuilderForType() { return newBuilder(); }
  @Override public Builder toBuilder() { return new Builder(this); }

  public static final class Builder extends DescribedMessage.Builder<ColumnValue, Builder> {
    private Builder(ColumnValue from) {
      super(from);
    }

    @Override ColumnValue wrap(DynamicMessage message) { return new ColumnValue(message); }

    public Builder setIntValue(int value) { return set(1, value); }
    public Builder setLongValue(long value) { return set(2, value); }
    public Builder setDoubleValue(double value) { return set(6, value); }
    public Builder setStringValue(String value) { return set(7, value); }
    public Builder setBytesValue(ByteString value) { return set(8, value); }
    public Builder setTimestampValue(com.google.protobuf.Timestamp value) { return set(10, value); }
    public Builder setNullValue(com.google.protobuf.NullValue value) { return set(11, value.getValueDescriptor()); }
  }
}
