package com.zalmeto.aperturedatastudio.jdbc.hive.base;

/** A request the server has nothing for: its columns and no rows. */
public class EmptyMetadataResult extends MetadataResult {
}
