package com.zalmeto.aperturedatastudio.jdbc.greenplum.gpss.api;

import com.google.protobuf.DynamicMessage;
import com.google.protobuf.Parser;

/**
 * The column values of one row; message Row of gpss.proto. Its encoding is the data of a WriteRow.
 */
public final class RowData extends DescribedMessage {
  private static final RowData DEFAULT_INSTANCE = new RowData(DynamicMessage.getDefaultInstance(
      GpssProto.internal_static_com_zalmeto_aperturedatastudio_jdbc_greenplum_gpss_api_Row_descriptor));
  private static final Parser<RowData> PARSER = parser(DEFAULT_INSTANCE.getDescriptorForType(), RowData::new);

  private RowData(DynamicMessage data) {
    super(data);
  }

  public static RowData getDefaultInstance() { return DEFAULT_INSTANCE; }
  public static Parser<RowData> parser() { return PARSER; }
  public static Builder newBuilder() { return new Builder(DEFAULT_INSTANCE); }
  public static Builder newBuilder(RowData prototype) { return new Builder(prototype); }
  @Override public RowData getDefaultInstanceForType() { return DEFAULT_INSTANCE; }
  @Override public Parser<RowData> getParserForType() { return PARSER; }
  @Override public Builder newBuilderForType() { return newBuilder(); }
  @Override public Builder toBuilder() { return new Builder(this); }

  public static final class Builder extends DescribedMessage.Builder<RowData, Builder> {
    private Builder(RowData from) {
      super(from);
    }

    @Override RowData wrap(DynamicMessage message) { return new RowData(message); }

    public Builder addColumns(ColumnValue.Builder value) { return add(1, value.build()); }
  }
}
