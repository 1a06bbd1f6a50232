package com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra;

import com.zalmeto.aperturedatastudio.cassandracloud.adapter.metadata.ChainBuilder;

/**
 * The metadata providers of the Cassandra adapter.
 */
public class CassandraMetadataFactory implements ChainBuilder
{
}
