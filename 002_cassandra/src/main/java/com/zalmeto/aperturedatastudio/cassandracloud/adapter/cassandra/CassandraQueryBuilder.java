package com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra;

import com.zalmeto.aperturedatastudio.cassandracloud.adapter.QueryBuilder;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.metadata.TableInfo;

/**
 * Builds the queries on one Cassandra table.
 */
public class CassandraQueryBuilder implements QueryBuilder
{
	final TableInfo tableInfo;

	public CassandraQueryBuilder(TableInfo tableInfo)
	{
		this.tableInfo = tableInfo;
	}
}
