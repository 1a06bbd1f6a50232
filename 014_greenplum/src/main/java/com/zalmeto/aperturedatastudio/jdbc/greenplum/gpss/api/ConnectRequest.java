package com.zalmeto.aperturedatastudio.jdbc.greenplum.gpss.api;

import com.google.protobuf.DynamicMessage;
import com.google.protobuf.Parser;

/**
 * Login to the database that Connect asks of the stream server; message ConnectRequest of gpss.proto.
 */
public final class ConnectRequest extends DescribedMessage {
  private static final ConnectRequest DEFAULT_INSTANCE = new ConnectRequest(DynamicMessage.getDefaultInstance(
      GpssProto.internal_static_com_zalmeto_aperturedatastudio_jdbc_greenplum_gpss_api_ConnectRequest_descriptor));
  private static final Parser<ConnectRequest> PARSER = parser(DEFAULT_INSTANCE.getDescriptorForType(), ConnectRequest::new);

  private ConnectRequest(DynamicMessage data) {
    super(data);
  }

  public static ConnectRequest getDefaultInstance() { return DEFAULT_INSTANCE; }
  public static Parser<ConnectRequest> parser() { return PARSER; }
  public static Builder newBuilder() { return new Builder(DEFAULT_INSTANCE); }
  public static Builder newBuilder(ConnectRequest prototype) { return new Builder(prototype); }
  @Override public ConnectRequest getDefaultInstanceForType() { return DEFAULT_INSTANCE; }
  @Override public Parser<ConnectRequest> getParserForType() { return PARSER; }
  @Override public Builder newBuilderForType() { return newBuilder(); }
  @Override public Builder toBuilder() { return new Builder(this); }

  public static final class Builder extends DescribedMessage.Builder<ConnectRequest, Builder> {
    private Builder(ConnectRequest from) {
      super(from);
    }

    @Override ConnectRequest wrap(DynamicMessage message) { return new ConnectRequest(message); }

    public Builder setHost(String value) { return set(1, value); }
    public Builder setPort(int value) { return set(2, value); }
    public Builder setUsername(String value) { return set(3, value); }
    public Builder setPassword(String value) { return set(4, value); }
    public Builder setDatabase(String value) { return set(5, value); }
    public Builder setUseSsl(boolean value) { return set(6, value); }
  }
}
