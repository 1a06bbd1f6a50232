package com.zalmeto.aperturedatastudio.jdbc.greenplum.gpss.api;

import com.google.protobuf.DynamicMessage;
import com.google.protobuf.Parser;

/**
 * A batch of rows for the table opened in a session; message WriteRequest of gpss.proto.
 */
public final class WriteRequest extends DescribedMessage {
  private static final WriteRequest DEFAULT_INSTANCE = new WriteRequest(DynamicMessage.getDefaultInstance(
      GpssProto.internal_static_com_zalmeto_aperturedatastudio_jdbc_greenplum_gpss_api_WriteRequest_descriptor));
  private static final Parser<WriteRequest> PARSER = parser(DEFAULT_INSTANCE.getDescriptorForType(), WriteRequest::new);

  private WriteRequest(DynamicMessage data) {
    super(data);
  }

  public static WriteRequest getDefaultInstance() { return DEFAULT_INSTANCE; }
  public static Parser<WriteRequest> parser() { return PARSER; }
  public static Builder newBuilder() { return new Builder(DEFAULT_INSTANCE); }
  public static Builder newBuilder(WriteRequest prototype) { return new Builder(prototype); }
  @Override public WriteRequest getDefaultInstanceForType() { return DEFAULT_INSTANCE; }
  @Override public Parser<WriteRequest> getParserForType() { return PARSER; }
  @Override public Builder newBuilderForType() { return newBuilder(); }
  @Override public Builder toBuilder() { return new Builder(this); }

  public static final class Builder extends DescribedMessage.Builder<WriteRequest, Builder> {
    private Builder(WriteRequest from) {
      super(from);
    }

    @Override WriteRequest wrap(DynamicMessage message) { return new WriteRequest(message); }

    public Builder setSession(ConnectionConfig value) { return set(1, value); }

    public Builder addAllRows(Iterable<WriteRow> values) {
      for (WriteRow value : values) {
        add(2, value);
      }
      return this;
    }
  }
}
