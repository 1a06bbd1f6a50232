package com.zalmeto.aperturedatastudio.jdbc.greenplum.gpss.api;

import com.google.protobuf.ByteString;
import com.google.protobuf.DynamicMessage;
import com.google.protobuf.Parser;

/**
 * One encoded row of a write; message RowData of gpss.proto.
 */
public final class WriteRow extends DescribedMessage {
  private static final WriteRow DEFAULT_INSTANCE = new WriteRow(DynamicMessage.getDefaultInstance(
      GpssProto.internal_static_com_zalmeto_aperturedatastudio_jdbc_greenplum_gpss_api_RowData_descriptor));
  private static final Parser<WriteRow> PARSER = parser(DEFAULT_INSTANCE.getDescriptorForType(), WriteRow::new);

  private WriteRow(DynamicMessage data) {
    super(data);
  }

  public static WriteRow getDefaultInstance() { return DEFAULT_INSTANCE; }
  public static Parser<WriteRow> parser() { return PARSER; }
  public static Builder newBuilder() { return new Builder(DEFAULT_INSTANCE); }
  public static Builder newBuilder(WriteRow prototype) { return new Builder(prototype); }
  @Override public WriteRow getDefaultInstanceForType() { return DEFAULT_INSTANCE; }
  @Override public Parser<WriteRow> getParserForType() { return PARSER; }
  @Override public Builder newBuilderForType() { return newBuilder(); }
  @Override public Builder toBuilder() { return new Builder(this); }

  public static final class Builder extends DescribedMessage.Builder<WriteRow, Builder> {
    private Builder(WriteRow from) {
      super(from);
    }

    @Override WriteRow wrap(DynamicMessage message) { return new WriteRow(message); }

    public Builder setData(ByteString value) { return set(1, value); }
  }
}
