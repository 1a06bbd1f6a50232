package com.zalmeto.aperturedatastudio.jdbc.greenplum.gpss.api;

import com.google.protobuf.DynamicMessage;
import com.google.protobuf.Parser;

/**
 * 
  static ColumnInfo of(DynamicMessage data) { return new ColumnInfo(data); }

  public String getName() { return (String) get(1); }

 */
public final class ColumnInfo extends DescribedMessage {
  private static final ColumnInfo DEFAULT_INSTANCE = new ColumnInfo(DynamicMessage.getDefaultInstance(
      GpssProto.internal_static_com_zalmeto_aperturedatastudio_jdbc_greenplum_gpss_api_ColumnInfo_descriptor));
  private static final Parser<ColumnInfo> PARSER = parser(DEFAULT_INSTANCE.getDescriptorForType(), ColumnInfo::new);

  private ColumnInfo(DynamicMessage data) {
    super(data);
  }

  public static ColumnInfo getDefaultInstance() { return DEFAULT_INSTANCE; }
  public static Parser<ColumnInfo> parser() { return PARSER; }
  public static Builder newBuilder() { return new Builder(DEFAULT_INSTANCE); }
  public static Builder newBuilder(ColumnInfo prototype) { return new Builder(prototype); }
  @Override public ColumnInfo getDefaultInstanceForType() { return DEFAULT_INSTANCE; }
  @Override public Parser<ColumnInfo> getParserForType() { return PARSER; }
  @Override public Builder newBuilderForType() { return newBuilder(); }
  @Override public Builder toBuilder() { return new Builder(this); }

  static ColumnInfo of(DynamicMessage data) { return new ColumnInfo(data); }

  public String getName() { return (String) get(1); }

  public static final class Builder extends DescribedMessage.Builder<ColumnInfo, Builder> {
    private Builder(ColumnInfo from) {
      super(from);
    }

    @Override ColumnInfo wrap(DynamicMessage message) { return new ColumnInfo(message); }
  }
}
