package com.zalmeto.aperturedatastudio.jdbc.greenplum.gpss.api;

import com.google.protobuf.DynamicMessage;
import com.google.protobuf.Parser;

/**
 * The schemas ListSchema returns; message Schemas of gpss.proto.
 */
public final class ListSchemaResponse extends DescribedMessage {
  private static final ListSchemaResponse DEFAULT_INSTANCE = new ListSchemaResponse(DynamicMessage.getDefaultInstance(
      GpssProto.internal_static_com_zalmeto_aperturedatastudio_jdbc_greenplum_gpss_api_Schemas_descriptor));
  private static final Parser<ListSchemaResponse> PARSER = parser(DEFAULT_INSTANCE.getDescriptorForType(), ListSchemaResponse::new);

  private ListSchemaResponse(DynamicMessage data) {
    super(data);
  }

  public static ListSchemaResponse getDefaultInstance() { return DEFAULT_INSTANCE; }
  public static Parser<ListSchemaResponse> parser() { return PARSER; }
  public static Builder newBuilder() { return new Builder(DEFAULT_INSTANCE); }
  public static Builder newBuilder(ListSchemaResponse prototype) { return new Builder(prototype); }
  @Override public ListSchemaResponse getDefaultInstanceForType() { return DEFAULT_INSTANCE; }
  @Override public Parser<ListSchemaResponse> getParserForType() { return PARSER; }
  @Override public Builder newBuilderForType() { return newBuilder(); }
  @Override public Builder toBuilder() { return new Builder(this); }

  public static final class Builder extends DescribedMessage.Builder<ListSchemaResponse, Builder> {
    private Builder(ListSchemaResponse from) {
      super(from);
    }

    @Override ListSchemaResponse wrap(DynamicMessage message) { return new ListSchemaResponse(message); }
  }
}
