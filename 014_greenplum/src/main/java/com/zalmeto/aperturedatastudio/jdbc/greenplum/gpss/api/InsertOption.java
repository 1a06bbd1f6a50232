package com.zalmeto.aperturedatastudio.jdbc.greenplum.gpss.api;

import com.google.protobuf.DynamicMessage;
import com.google.protobuf.Parser;

/**
 * Options of an Open that inserts; message InsertOption of gpss.proto.
 */
public final class InsertOption extends DescribedMessage implements InsertOptionOrBuilder {
  private static final InsertOption DEFAULT_INSTANCE = new InsertOption(DynamicMessage.getDefaultInstance(
      GpssProto.internal_static_com_zalmeto_aperturedatastudio_jdbc_greenplum_gpss_api_InsertOption_descriptor));
  private static final Parser<InsertOption> PARSER = parser(DEFAULT_INSTANCE.getDescriptorForType(), InsertOption::new);

  private InsertOption(DynamicMessage data) {
    super(data);
  }

  public static InsertOption getDefaultInstance() { return DEFAULT_INSTANCE; }
  public static Parser<InsertOption> parser() { return PARSER; }
  public static InsertOptionBuilder newBuilder() { return new InsertOptionBuilder(DEFAULT_INSTANCE); }
  public static InsertOptionBuilder newBuilder(InsertOption prototype) { return new InsertOptionBuilder(prototype); }
  @Override public InsertOption getDefaultInstanceForType() { return DEFAULT_INSTANCE; }
  @Override public Parser<InsertOption> getParserForType() { return PARSER; }
  @Override public InsertOptionBuilder newBuilderForType() { return newBuilder(); }
  @Override public InsertOptionBuilder toBuilder() { return new InsertOptionBuilder(this); }

  public static final class InsertOptionBuilder extends DescribedMessage.Builder<InsertOption, InsertOptionBuilder> implements InsertOptionOrBuilder {
    private InsertOptionBuilder(InsertOption from) {
      super(from);
    }

    @Override InsertOption wrap(DynamicMessage message) { return new InsertOption(message); }

    public InsertOptionBuilder addInsertColumns(String value) { return add(1, value); }
    public InsertOptionBuilder setTruncateTable(boolean value) { return set(2, value); }
    public InsertOptionBuilder setErrorLimitCount(long value) { return set(4, value); }
    public InsertOptionBuilder setErrorLimitPercentage(int value) { return set(5, value); }
  }
}
