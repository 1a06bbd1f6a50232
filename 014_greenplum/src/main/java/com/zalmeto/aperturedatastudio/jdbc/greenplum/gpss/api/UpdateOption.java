package com.zalmeto.aperturedatastudio.jdbc.greenplum.gpss.api;

import com.google.protobuf.DynamicMessage;
import com.google.protobuf.Parser;

/**
 * Options of an Open that updates; message UpdateOption of gpss.proto.
 */
public final class UpdateOption extends DescribedMessage implements UpdateOptionOrBuilder {
  private static final UpdateOption DEFAULT_INSTANCE = new UpdateOption(DynamicMessage.getDefaultInstance(
      GpssProto.internal_static_com_zalmeto_aperturedatastudio_jdbc_greenplum_gpss_api_UpdateOption_descriptor));
  private static final Parser<UpdateOption> PARSER = parser(DEFAULT_INSTANCE.getDescriptorForType(), UpdateOption::new);

  private UpdateOption(DynamicMessage data) {
    super(data);
  }

  public static UpdateOption getDefaultInstance() { return DEFAULT_INSTANCE; }
  public static Parser<UpdateOption> parser() { return PARSER; }
  public static UpdateOptionBuilder newBuilder() { return new UpdateOptionBuilder(DEFAULT_INSTANCE); }
  public static UpdateOptionBuilder newBuilder(UpdateOption prototype) { return new UpdateOptionBuilder(prototype); }
  @Override public UpdateOption getDefaultInstanceForType() { return DEFAULT_INSTANCE; }
  @Override public Parser<UpdateOption> getParserForType() { return PARSER; }
  @Override public UpdateOptionBuilder newBuilderForType() { return newBuilder(); }
  @Override public UpdateOptionBuilder toBuilder() { return new UpdateOptionBuilder(this); }

  public static final class UpdateOptionBuilder extends DescribedMessage.Builder<UpdateOption, UpdateOptionBuilder> implements UpdateOptionOrBuilder {
    private UpdateOptionBuilder(UpdateOption from) {
      super(from);
    }

    @Override UpdateOption wrap(DynamicMessage message) { return new UpdateOption(message); }
  }
}
