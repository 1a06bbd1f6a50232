package com.zalmeto.aperturedatastudio.jdbc.greenplum.gpss.api;

import com.google.protobuf.DynamicMessage;
import com.google.protobuf.Parser;

/**
 * Asks for the schemas of the session's database; message ListSchemaRequest of gpss.proto.
 */
public final class ListSchemaRequest extends DescribedMessage {
  private static final ListSchemaRequest DEFAULT_INSTANCE = new ListSchemaRequest(DynamicMessage.getDefaultInstance(
      GpssProto.internal_static_com_zalmeto_aperturedatastudio_jdbc_greenplum_gpss_api_ListSchemaRequest_descriptor));
  private static final Parser<ListSchemaRequest> PARSER = parser(DEFAULT_INSTANCE.getDescriptorForType(), ListSchemaRequest::new);

  private ListSchemaRequest(DynamicMessage data) {
    super(data);
  }

  public static ListSchemaRequest getDefaultInstance() { return DEFAULT_INSTANCE; }
  public static Parser<ListSchemaRequest> parser() { return PARSER; }
  public static Builder newBuilder() { return new Builder(DEFAULT_INSTANCE); }
  public static Builder newBuilder(ListSchemaRequest prototype) { return new Builder(prototype); }
  @Override public ListSchemaRequest getDefaultInstanceForType() { return DEFAULT_INSTANCE; }
  @Override public Parser<ListSchemaRequest> getParserForType() { return PARSER; }
  @Override public Builder newBuilderForType() { return newBuilder(); }
  @Override public Builder toBuilder() { return new Builder(this); }

  public static final class Builder extends DescribedMessage.Builder<ListSchemaRequest, Builder> {
    private Builder(ListSchemaRequest from) {
      super(from);
    }

    @Override ListSchemaRequest wrap(DynamicMessage message) { return new ListSchemaRequest(message); }
  }
}
