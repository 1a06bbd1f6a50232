package com.zalmeto.aperturedatastudio.jdbc.greenplum.gpss.api;

import com.google.protobuf.DynamicMessage;
import com.google.protobuf.Parser;

import java.util.List;
import java.util.stream.Collectors;

/**
 * 
  public List<ColumnInfo> getColumnsList() {
    return this.<DynamicMessage>list(1).stream().map(ColumnInfo::of).collect(Collectors.toList());
  }

 */
public final class DescribeTableResponse extends DescribedMessage {
  private static final DescribeTableResponse DEFAULT_INSTANCE = new DescribeTableResponse(DynamicMessage.getDefaultInstance(
      GpssProto.internal_static_com_zalmeto_aperturedatastudio_jdbc_greenplum_gpss_api_Columns_descriptor));
  private static final Parser<DescribeTableResponse> PARSER = parser(DEFAULT_INSTANCE.getDescriptorForType(), DescribeTableResponse::new);

  private DescribeTableResponse(DynamicMessage data) {
    super(data);
  }

  public static DescribeTableResponse getDefaultInstance() { return DEFAULT_INSTANCE; }
  public static Parser<DescribeTableResponse> parser() { return PARSER; }
  public static Builder newBuilder() { return new Builder(DEFAULT_INSTANCE); }
  public static Builder newBuilder(DescribeTableResponse prototype) { return new Builder(prototype); }
  @Override public DescribeTableResponse getDefaultInstanceForType() { return DEFAULT_INSTANCE; }
  @Override public Parser<DescribeTableResponse> getParserForType() { return PARSER; }
  @Override public Builder newBuilderForType() { return newBuilder(); }
  @Override public Builder toBuilder() { return new Builder(this); }

  public List<ColumnInfo> getColumnsList() {
    return this.<DynamicMessage>list(1).stream().map(ColumnInfo::of).collect(Collectors.toList());
  }

  public static final class Builder extends DescribedMessage.Builder<DescribeTableResponse, Builder> {
    private Builder(DescribeTableResponse from) {
      super(from);
    }

    @Override DescribeTableResponse wrap(DynamicMessage message) { return new DescribeTableResponse(message); }
  }
}
