package com.zalmeto.aperturedatastudio.jdbc.greenplum.gpss.api;

import com.google.protobuf.DynamicMessage;
import com.google.protobuf.Parser;

/**
 * The counts of rows written and rejected that Close returns; message TransferStats of gpss.proto.
 */
public final class CloseResponse extends DescribedMessage {
  private static final CloseResponse DEFAULT_INSTANCE = new CloseResponse(DynamicMessage.getDefaultInstance(
      GpssProto.internal_static_com_zalmeto_aperturedatastudio_jdbc_greenplum_gpss_api_TransferStats_descriptor));
  private static final Parser<CloseResponse> PARSER = parser(DEFAULT_INSTANCE.getDescriptorForType(), CloseResponse::new);

  private CloseResponse(DynamicMessage data) {
    super(data);
  }

  public static CloseResponse getDefaultInstance() { return DEFAULT_INSTANCE; }
  public static Parser<CloseResponse> parser() { return PARSER; }
  public static Builder newBuilder() { return new Builder(DEFAULT_INSTANCE); }
  public static Builder newBuilder(CloseResponse prototype) { return new Builder(prototype); }
  @Override public CloseResponse getDefaultInstanceForType() { return DEFAULT_INSTANCE; }
  @Override public Parser<CloseResponse> getParserForType() { return PARSER; }
  @Override public Builder newBuilderForType() { return newBuilder(); }
  @Override public Builder toBuilder() { return new Builder(this); }

  public static final class Builder extends DescribedMessage.Builder<CloseResponse, Builder> {
    private Builder(CloseResponse from) {
      super(from);
    }

    @Override CloseResponse wrap(DynamicMessage message) { return new CloseResponse(message); }
  }
}
