/*
 * Read-only view of a merge option message: three repeated string lists (names, aliases, tags),
 * each readable by index as a String or as UTF-8 bytes, plus a comment string, a long version and
 * int flags.
 */
package com.zalmeto.aperturedatastudio.jdbc.greenplum.gpss.api;

import com.google.protobuf.ByteString;
import com.google.protobuf.MessageOrBuilder;

import java.util.List;

public interface MergeOptionOrBuilder extends MessageOrBuilder {
    List<String> getNamesList();

    int getNamesCount();

    String getNames(int index);

    ByteString getNamesBytes(int index);

    List<String> getAliasesList();

    int getAliasesCount();

    String getAliases(int index);

    ByteString getAliasesBytes(int index);

    List<String> getTagsList();

    int getTagsCount();

    String getTags(int index);

    ByteString getTagsBytes(int index);

    String getComment();

    ByteString getCommentBytes();

    long getVersion();

    int getFlags();
}
