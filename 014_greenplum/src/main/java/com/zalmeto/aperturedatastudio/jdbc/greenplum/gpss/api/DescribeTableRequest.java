package com.zalmeto.aperturedatastudio.jdbc.greenplum.gpss.api;

import com.google.protobuf.DynamicMessage;
import com.google.protobuf.Parser;

/**
 * Asks for the columns of a table; message DescribeTableRequest of gpss.proto.
 */
public final class DescribeTableRequest extends DescribedMessage {
  private static final DescribeTableRequest DEFAULT_INSTANCE = new DescribeTableRequest(DynamicMessage.getDefaultInstance(
      GpssProto.internal_static_com_zalmeto_aperturedatastudio_jdbc_greenplum_gpss_api_DescribeTableRequest_descriptor));
  private static final Parser<DescribeTableRequest> PARSER = parser(DEFAULT_INSTANCE.getDescriptorForType(), DescribeTableRequest::new);

  private DescribeTableRequest(DynamicMessage data) {
    super(data);
  }

  public static DescribeTableRequest getDefaultInstance() { return DEFAULT_INSTANCE; }
  public static Parser<DescribeTableRequest> parser() { return PARSER; }
  public static Builder newBuilder() { return new Builder(DEFAULT_INSTANCE); }
  public static Builder newBuilder(DescribeTableRequest prototype) { return new Builder(prototype); }
  @Override public DescribeTableRequest getDefaultInstanceForType() { return DEFAULT_INSTANCE; }
  @Override public Parser<DescribeTableRequest> getParserForType() { return PARSER; }
  @Override public Builder newBuilderForType() { return newBuilder(); }
  @Override public Builder toBuilder() { return new Builder(this); }

  public static final class Builder extends DescribedMessage.Builder<DescribeTableRequest, Builder> {
    private Builder(DescribeTableRequest from) {
      super(from);
    }

    @Override DescribeTableRequest wrap(DynamicMessage message) { return new DescribeTableRequest(message); }

    public Builder setSession(ConnectionConfig value) { return set(1, value); }
    public Builder setSchemaName(String value) { return set(2, value); }
    public Builder setTableName(String value) { return set(3, value); }
  }
}
