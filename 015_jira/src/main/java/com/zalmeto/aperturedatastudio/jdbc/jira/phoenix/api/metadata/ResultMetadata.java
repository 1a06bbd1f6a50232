package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata;

/**
 * The metadata of a result, as handed out by Result.getResultMeta.
 */
public interface ResultMetadata
{
}
