package com.zalmeto.aperturedatastudio.jdbc.greenplum.gpss.api;

import com.google.protobuf.DynamicMessage;
import com.google.protobuf.Parser;

/**
 * The tables ListTable returns; message Tables of gpss.proto.
 */
public final class ListTableResponse extends DescribedMessage {
  private static final ListTableResponse DEFAULT_INSTANCE = new ListTableResponse(DynamicMessage.getDefaultInstance(
      GpssProto.internal_static_com_zalmeto_aperturedatastudio_jdbc_greenplum_gpss_api_Tables_descriptor));
  private static final Parser<ListTableResponse> PARSER = parser(DEFAULT_INSTANCE.getDescriptorForType(), ListTableResponse::new);

  private ListTableResponse(DynamicMessage data) {
    super(data);
  }

  public static ListTableResponse getDefaultInstance() { return DEFAULT_INSTANCE; }
  public static Parser<ListTableResponse> parser() { return PARSER; }
  public static Builder newBuilder() { return new Builder(DEFAULT_INSTANCE); }
  public static Builder newBuilder(ListTableResponse prototype) { return new Builder(prototype); }
  @Override public ListTableResponse getDefaultInstanceForType() { return DEFAULT_INSTANCE; }
  @Override public Parser<ListTableResponse> getParserForType() { return PARSER; }
  @Override public Builder newBuilderForType() { return newBuilder(); }
  @Override public Builder toBuilder() { return new Builder(this); }

  public static final class Builder extends DescribedMessage.Builder<ListTableResponse, Builder> {
    private Builder(ListTableResponse from) {
      super(from);
    }

    @Override ListTableResponse wrap(DynamicMessage message) { return new ListTableResponse(message); }
  }
}
