/*
 * Wraps a TableInfo as TableMetadata: the resource writer comes from the wrapped table's resource,
 * while getName returns null instead of a name. The constructor stores md as given, and
 * getResourceWriter dereferences it on each call.
 */
package com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra;

import com.zalmeto.aperturedatastudio.cassandracloud.adapter.TableMetadata;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.metadata.ResourceWriter;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.metadata.TableInfo;

public class CassandraTableMetadata extends TableMetadata {
  
    private static String revision = "$Revision$";

    private TableInfo metadata;
    
    public CassandraTableMetadata(TableInfo md) {
        this.metadata = md;
    }

    @Override
    public String getName() {
        return null;
    }

    @Override
    public ResourceWriter getResourceWriter() {
        return metadata.getResource().getWriter();
    }

}
