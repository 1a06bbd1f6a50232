package com.zalmeto.aperturedatastudio.cassandracloud.adapter;

import com.zalmeto.aperturedatastudio.cassandracloud.adapter.metadata.ModelMetadata;
import com.zalmeto.aperturedatastudio.cassandracloud.sql.AdapterException;
import com.zalmeto.aperturedatastudio.cassandracloud.sql.ConnectOptions;

/**
 * A statement adapter: connected by the SQL layer's driver to a model's metadata.
 */
public abstract class BaseAdapter implements Adapter {
    public abstract ModelMetadata getMetadata();

    public abstract void initialize() throws AdapterException;

    public abstract boolean isOpen();

    public abstract void connect(AdapterDriver driver, ModelMetadata md, String pathFragment,
            ConnectOptions additionalOptions) throws AdapterException;

    public abstract void disconnect() throws AdapterException;

    public abstract void setMetadata(ModelMetadata md) throws AdapterException;

    public abstract void setDriver(AdapterDriver driver) throws AdapterException;
}
