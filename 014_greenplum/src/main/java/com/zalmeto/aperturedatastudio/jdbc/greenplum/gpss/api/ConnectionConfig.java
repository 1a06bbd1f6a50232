package com.zalmeto.aperturedatastudio.jdbc.greenplum.gpss.api;

import com.google.protobuf.DynamicMessage;
import com.google.protobuf.Parser;

/**
 * The session that Connect returns and every later call names; message Session of gpss.proto.
 */
public final class ConnectionConfig extends DescribedMessage implements ConnectionConfigOrBuilder {
  private static final ConnectionConfig DEFAULT_INSTANCE = new ConnectionConfig(DynamicMessage.getDefaultInstance(
      GpssProto.internal_static_com_zalmeto_aperturedatastudio_jdbc_greenplum_gpss_api_Session_descriptor));
  private static final Parser<ConnectionConfig> PARSER = parser(DEFAULT_INSTANCE.getDescriptorForType(), ConnectionConfig::new);

  private ConnectionConfig(DynamicMessage data) {
    super(data);
  }

  public static ConnectionConfig getDefaultInstance() { return DEFAULT_INSTANCE; }
  public static Parser<ConnectionConfig> parser() { return PARSER; }
  public static ConnectionConfigBuilder newBuilder() { return new ConnectionConfigBuilder(DEFAULT_INSTANCE); }
  public static ConnectionConfigBuilder newBuilder(ConnectionConfig prototype) { return new ConnectionConfigBuilder(prototype); }
  @Override public ConnectionConfig getDefaultInstanceForType() { return DEFAULT_INSTANCE; }
  @Override public Parser<ConnectionConfig> getParserForType() { return PARSER; }
  @Override public ConnectionConfigBuilder newBuilderForType() { return newBuilder(); }
  @Override public ConnectionConfigBuilder toBuilder() { return new ConnectionConfigBuilder(this); }

  public static final class ConnectionConfigBuilder extends DescribedMessage.Builder<ConnectionConfig, ConnectionConfigBuilder> implements ConnectionConfigOrBuilder {
    private ConnectionConfigBuilder(ConnectionConfig from) {
      super(from);
    }

    @Override ConnectionConfig wrap(DynamicMessage message) { return new ConnectionConfig(message); }
  }
}
