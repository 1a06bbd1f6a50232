/*
 * Declares a value carried through the Cassandra protocol layer. writeTo and readFrom exchange it
 * with a FrameReader, readFrom taking the target column and a binary-copy flag. getValue, getBytes
 * and a settable length expose the contents, getType gives its Converter, and convert maps an
 * object.
 */
package com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra;

import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.network.FrameReader;
import com.zalmeto.aperturedatastudio.cassandracloud.sql.AdapterException;
import com.zalmeto.aperturedatastudio.cassandrautil.Converter;

public interface ProtocolValue {
    public static final String revision = "$Revision$";

    public static final Object[] EMPTY_ARRAY = new Object[0];

    public void writeTo( FrameReader reader ) throws AdapterException;
    
    public int readFrom( FrameReader reader, CassandraColumn column, boolean isBinaryCopy ) throws AdapterException;
    
    public Object getValue();
    
    byte[] getBytes();
    
    public int getLength();
    public void setLength( int length );
    
    public Converter getType();
    
    public Object convert( Object value );
}
