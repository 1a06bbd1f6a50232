package com.zalmeto.aperturedatastudio.jdbc.greenplum.gpss.api;

import com.google.protobuf.DynamicMessage;
import com.google.protobuf.Parser;

/**
 * Ends the write of a session; message CloseRequest of gpss.proto.
 */
public final class CloseRequest extends DescribedMessage {
  private static final CloseRequest DEFAULT_INSTANCE = new CloseRequest(DynamicMessage.getDefaultInstance(
      GpssProto.internal_static_com_zalmeto_aperturedatastudio_jdbc_greenplum_gpss_api_CloseRequest_descriptor));
  private static final Parser<CloseRequest> PARSER = parser(DEFAULT_INSTANCE.getDescriptorForType(), CloseRequest::new);

  private CloseRequest(DynamicMessage data) {
    super(data);
  }

  public static CloseRequest getDefaultInstance() { return DEFAULT_INSTANCE; }
  public static Parser<CloseRequest> parser() { return PARSER; }
  public static Builder newBuilder() { return new Builder(DEFAULT_INSTANCE); }
  public static Builder newBuilder(CloseRequest prototype) { return new Builder(prototype); }
  @Override public CloseRequest getDefaultInstanceForType() { return DEFAULT_INSTANCE; }
  @Override public Parser<CloseRequest> getParserForType() { return PARSER; }
  @Override public Builder newBuilderForType() { return newBuilder(); }
  @Override public Builder toBuilder() { return new Builder(this); }

  public static final class Builder extends DescribedMessage.Builder<CloseRequest, Builder> {
    private Builder(CloseRequest from) {
      super(from);
    }

    @Override CloseRequest wrap(DynamicMessage message) { return new CloseRequest(message); }

    public Builder setSession(ConnectionConfig value) { return set(1, value); }
  }
}
