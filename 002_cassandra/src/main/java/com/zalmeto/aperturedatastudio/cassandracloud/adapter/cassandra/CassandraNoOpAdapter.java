/*
 * Provides a BaseAdapter whose lifecycle methods do nothing: initialize, connect, disconnect and
 * the metadata and driver setters ignore their arguments, getMetadata returns null and isOpen
 * reports false. The adapter holds no state, so any caller reading metadata from it gets null.
 */
package com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra;

import com.zalmeto.aperturedatastudio.cassandracloud.adapter.AdapterDriver;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.BaseAdapter;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.metadata.ModelMetadata;
import com.zalmeto.aperturedatastudio.cassandracloud.sql.AdapterException;
import com.zalmeto.aperturedatastudio.cassandracloud.sql.ConnectOptions;

/**
 * Implementation of the basic adapter class in which all the methods
 * are implemented as no-ops.
 */
public class CassandraNoOpAdapter extends BaseAdapter {
  	
    private static String revision = "$Revision$";
	
    @Override
    public ModelMetadata getMetadata() {
        return null;
    }
 
	@Override
	public void initialize() throws AdapterException{
	}
	@Override
	public boolean isOpen(){
		// Stays false even after connect, since connect keeps no state.
		return false;
	}
	@Override
    public void connect(AdapterDriver driver, 
            ModelMetadata md,
            String pathFragment,
            ConnectOptions additionalOptions) throws AdapterException {
    }
	@Override
	public void disconnect() throws AdapterException {
    }
	@Override
	public void setMetadata( ModelMetadata md ) throws AdapterException {
    }
	@Override
	public void setDriver( AdapterDriver driver ) throws AdapterException {
	}

}
