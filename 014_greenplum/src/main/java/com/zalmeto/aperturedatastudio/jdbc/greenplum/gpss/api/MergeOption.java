package com.zalmeto.aperturedatastudio.jdbc.greenplum.gpss.api;

import com.google.protobuf.ByteString;
import com.google.protobuf.DynamicMessage;
import com.google.protobuf.Parser;

import java.util.List;

/**
 * Options of an Open that merges; message MergeOption of gpss.proto. The accessors of MergeOptionOrBuilder read its fields 1 to 6 in order.
 */
public final class MergeOption extends DescribedMessage implements MergeOptionOrBuilder {
  private static final MergeOption DEFAULT_INSTANCE = new MergeOption(DynamicMessage.getDefaultInstance(
      GpssProto.internal_static_com_zalmeto_aperturedatastudio_jdbc_greenplum_gpss_api_MergeOption_descriptor));
  private static final Parser<MergeOption> PARSER = parser(DEFAULT_INSTANCE.getDescriptorForType(), MergeOption::new);

  private MergeOption(DynamicMessage data) {
    super(data);
  }

  public static MergeOption getDefaultInstance() { return DEFAULT_INSTANCE; }
  public static Parser<MergeOption> parser() { return PARSER; }
  public static MergeOptionBuilder newBuilder() { return new MergeOptionBuilder(DEFAULT_INSTANCE); }
  public static MergeOptionBuilder newBuilder(MergeOption prototype) { return new MergeOptionBuilder(prototype); }
  @Override public MergeOption getDefaultInstanceForType() { return DEFAULT_INSTANCE; }
  @Override public Parser<MergeOption> getParserForType() { return PARSER; }
  @Override public MergeOptionBuilder newBuilderForType() { return newBuilder(); }
  @Override public MergeOptionBuilder toBuilder() { return new MergeOptionBuilder(this); }

  @Override public List<String> getNamesList() { return list(1); }
  @Override public int getNamesCount() { return getNamesList().size(); }
  @Override public String getNames(int index) { return getNamesList().get(index); }
  @Override public ByteString getNamesBytes(int index) { return ByteString.copyFromUtf8(getNames(index)); }
  @Override public List<String> getAliasesList() { return list(2); }
  @Override public int getAliasesCount() { return getAliasesList().size(); }
  @Override public String getAliases(int index) { return getAliasesList().get(index); }
  @Override public ByteString getAliasesBytes(int index) { return ByteString.copyFromUtf8(getAliases(index)); }
  @Override public List<String> getTagsList() { return list(3); }
  @Override public int getTagsCount() { return getTagsList().size(); }
  @Override public String getTags(int index) { return getTagsList().get(index); }
  @Override public ByteString getTagsBytes(int index) { return ByteString.copyFromUtf8(getTags(index)); }
  @Override public String getComment() { return (String) get(4); }
  @Override public ByteString getCommentBytes() { return ByteString.copyFromUtf8(getComment()); }
  @Override public long getVersion() { return (Long) get(5); }
  @Override public int getFlags() { return (Integer) get(6); }

  public static final class MergeOptionBuilder extends DescribedMessage.Builder<MergeOption, MergeOptionBuilder> {
    private MergeOptionBuilder(MergeOption from) {
      super(from);
    }

    @Override MergeOption wrap(DynamicMessage message) { return new MergeOption(message); }
  }
}
