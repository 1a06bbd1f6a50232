/*
 * Reads and writes BLOB column values over DRDA. The layout of the length prefix follows the
 * column's SQL type: with 0x8009 a read takes a flag byte and a long length and a write sends a
 * short 2 and a long length, while other types use an int length. readValue completes inline
 * values in the BlobData slot, records an 8-byte locator for flag 3, and hands any value it did
 * not complete to the request. Byte and string writes go through storeBytes, which fills the
 * column holder and refreshes metadata, then through writeValue, which writes the length and
 * passes nonzero-length values to processColumn.
 */
package com.zalmeto.aperturedatastudio.jdbc.db2.drda.datatypes;

import com.zalmeto.aperturedatastudio.jdbc.db2.base.BaseData;
import com.zalmeto.aperturedatastudio.jdbc.db2.data.BlobData;
import com.zalmeto.aperturedatastudio.jdbc.db2.data.DataHolder;
import com.zalmeto.aperturedatastudio.jdbc.db2.data.DataValue;
import com.zalmeto.aperturedatastudio.jdbc.db2.data.FormattedData;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.ColumnDescriptor;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.CursorReader;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaBuffer;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaConnection;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaRequest;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaWriter;
import com.zalmeto.aperturedatastudio.jdbc.db2.util.DrdaException;

import java.io.InputStream;
import java.sql.SQLException;

public class BlobType extends DrdaDataType
{
    private static String footprint = "$Revision$";
    
    public BlobType(DrdaConnection connection) {
        super(connection,(short) 0xc8,0x194,"BLOB",2004);
        isLob = true;
        isLocatable = true;
	lengthPrefixed=false;
	lengthIndicatorSize = 2;
	binary = true;
	 // lobSqlType is fixed per instance here. setMetadata copies it into cd.sqlType for codes
	 // other than the two LOB codes, and writeValue and writeStream pick the long or int length
	 // layout from cd.sqlType.
	 if (session.protocolVersion >= 8)
        	lobSqlType = 0x8009;
        else
          	lobSqlType = 0x8004;
    }

    /**
       Sets the metadata associated with this data type.
    */
    @Override
    public final void setMetadata
	(ColumnDescriptor cd, int sqlType, int precision, int scale,long lobLength)
    {
        // For the two LOB codes, existing precision and display size are kept unless either is
        // zero, in which case both become Integer.MAX_VALUE. cd.length is left untouched in that
        // case. Other codes derive everything from lobLength.
        if( sqlType == 0x8009 || sqlType == 0x8004)
	{
		if ((cd.precision == 0) || (cd.displaySize == 0))
                {
                	cd.precision = Integer.MAX_VALUE;
                	cd.displaySize = Integer.MAX_VALUE;
                }           
                cd.sqlType = sqlType;
        }
        else
        {
        	if ( (lobLength == 0) ||  lobLength >  Integer.MAX_VALUE)
                {
                    cd.precision = Integer.MAX_VALUE;
                    cd.displaySize = Integer.MAX_VALUE;
                    
                }
                else
                {
                    // A known length sets precision to the byte count and display size to twice
                    // that, e.g. 1000 gives 1000 and 2000. Above 1073741823 the doubling would
                    // pass Integer.MAX_VALUE, so display size is capped at it.
                    cd.precision = (int)lobLength;
                    if (cd.precision > 1073741823)
                    {
                        cd.displaySize = Integer.MAX_VALUE;
                    }else
                        cd.displaySize = cd.precision * 2;
                } 
            // Lengths beyond int range are clamped, e.g. 5000000000 gives 2147483647, and 0 stays
            // 0.
            cd.length = (int) Math.min(lobLength, Integer.MAX_VALUE);
            cd.sqlType = lobSqlType;
	}
        cd.precisionRadix = 0;
        cd.scale = 0; 
    }

    @Override
    public DataValue createValue(ColumnDescriptor cd)
    {
        return new BlobData(session.implConn.connection, session);
    }

    @Override
    public final  void readValue(DrdaRequest request, DrdaBuffer buffer,
				ColumnDescriptor desc, DataHolder slot)
	throws DrdaException, SQLException
    {
        // The slot must be a BlobData, otherwise the cast throws ClassCastException.
        BlobData blobData=(BlobData) slot;
	byte flag = 0;
        long length = 0;
        // the dynamic type carries a flag byte and a long length, the others an int length
        if( (short)desc.sqlType == (short) 0x8009)
        {
            flag = buffer.readByte();
            length = buffer.readLong();
            
        }
        else
        {
                // With the int layout no flag is read and flag stays 0. A nonzero length then
                // skips both the inline and the 8-byte branches, and the value is marked by
                // setNull2(true).
                length = buffer.readInt();
        }
        blobData.setByteData(flag);
        blobData.setLongData(length);

        if( flag ==  1)
	{
            // Flag 1 means the bytes follow inline: exactly length bytes are read into the
            // holder's scratch buffer, and the value is complete.
            int size = (int)length;
            byte[] bytea = blobData.getScratchBuffer(size);
            buffer.readBytes(bytea,0, size);
            blobData.setBinary(bytea);
            blobData.setNull2(false);
            return;
        }
                
        // zero length values carry no further data
        if (length == 0)
        {
            blobData.setNull2(false);
            return;
        }
        // a fixed 8-byte value follows
        if (flag == 3)
        {  
            // The holder's existing array is reused when it has one; 8 bytes are allocated only
            // when it has none.
            byte bytea[] = blobData.getChecksumCopy();
            if( bytea == null)
                bytea = new byte[8];
                
            buffer.readBytes(bytea,0,8);
	    blobData.setByteArray(bytea);
            // The request must also be a CursorReader, which the holder keeps through
            // setLobLocator.
            blobData.setLobLocator((CursorReader) request);
            blobData.setNull2(true);
            blobData.setNullable(false);           
        } else {
            blobData.setNull2(true);
        }  
                
        // Any value not completed above is handed to the request: processColumn for a nullable
        // column, processNullColumn otherwise.
        if (blobData.isNull2())
        {
        	if (desc.nullable)
			request.processColumn(desc);		
		else
		{	
			request.processNullColumn(desc);  
		}
        }
        
    }

    @Override
    public final  void writeValue(DrdaRequest request, DrdaWriter writer, ColumnDescriptor cd, DataHolder src)
	throws SQLException, DrdaException
    {
          
        long length = src.getLongData();
        // With the long layout a short 2 precedes the long length; otherwise the length is cast to
        // int. A zero length writes only the length, and only nonzero lengths set cd.holder and go
        // to processColumn.
        if (cd.sqlType == 0x8009)
        {
            request.writer.writeShort(2);
            request.writer.writeLong(length);
            
            if( length != 0)
            {
                cd.holder = src;
                request.processColumn(cd);               
            }
        }else {
            request.writer.writeInt((int)length);          
            if( length != 0)
            {
                cd.holder = src;
                request.processColumn(cd);
            }
           
        }
                
    }

    @Override
    public final void writeBytes(DrdaRequest request,DrdaWriter writer, ColumnDescriptor cd, 
				byte[] bytes, int offset, int length)
	throws SQLException, DrdaException
    {
	// writeBytes and writeBytesChunked do the same thing: store the bytes, which also refreshes
	// metadata, then write from cd.holder.
	storeBytes(cd, bytes, offset, length);
	writeValue(request, writer, cd, cd.holder);
    }

    @Override
    public final void writeBytesChunked(DrdaRequest request,DrdaWriter writer, ColumnDescriptor cd, byte[] bytes,
						int offset, int length)
	throws SQLException, DrdaException
    {
	storeBytes(cd, bytes, offset, length);
	writeValue(request, writer, cd, cd.holder);
    }

    @Override
    public final void writeString(DrdaRequest request,DrdaWriter writer, ColumnDescriptor cd, String value)
	throws SQLException, DrdaException
    {
    	// The string is encoded to bytes by BaseData.encodeString and then sent exactly as a byte
    	// array would be.
    	byte[] bytes = BaseData.encodeString(value, null, session.exceptions);
    	storeBytes(cd, bytes, 0, bytes.length);
    	writeValue(request, writer, cd, cd.holder);
    }

    @Override
    public final void writeStream(DrdaRequest request,DrdaWriter writer, ColumnDescriptor cd, InputStream stream)
	throws SQLException, DrdaException
    {
          // length is written as unknown (-1)
          if (cd.sqlType == 0x8009)
          {
                    // The stream is not read here. The length goes out as -1 in the same layout
                    // writeValue uses, and the column is handed to processColumn without setting
                    // cd.holder.
                    writer.writeShort(2);
                    writer.writeLong(-1L);
          }else
                  writer.writeInt(-1);
         request.processColumn(cd);
    }

    @Override
    public final void skipValue(DrdaBuffer buffer, ColumnDescriptor cd) throws DrdaException, SQLException
    {
      // Skipping is not supported for this type; every call throws.
      throw internalError("skipData not yet implemented on DRDABlobType");
    }

    /**
       Write header for a parameter of this type: the type code, adjusted
       for nullability, followed by the default type in two bytes.
    */
    @Override
    public final boolean writeDescriptor (DrdaRequest request,ColumnDescriptor cd, DataValue src, byte buffer[], int offset, boolean idmap)
	throws DrdaException, SQLException
    {
	// Unless the session skips conversion, a non-null parameter is converted to outputCodec before
	// its header is written.
	if(!session.skipParameterConversion)
	{
            int codeset = -1;
            if( src != null && !src.isNull())
                    src.convertTo(outputCodec);
        }
            
	// The type code goes up by one for a nullable column unless nulls are suppressed, so 0xc8
	// becomes 0xc9; lobSqlType follows in big-endian order, 0x8009 as 0x80 0x09.
	buffer[offset] = (byte) (cd.dataType.typeCode + (noNullIndicator || !(cd.nullable) ? 0 : 1));
        buffer[offset+1] = (byte) ((cd.dataType.lobSqlType >> 8) & 0xff);
        buffer[offset+2] = (byte) (cd.dataType.lobSqlType & 0xff);
         // false tells the caller this type wrote the header itself.
         return false;   
    }

    /**
       Write a parameter of this type.
    */
    @Override
    public final void writeValueWithLength (DrdaRequest request,
						DrdaWriter writer, ColumnDescriptor cd, DataHolder src, 
                                                short dtype, int varSize)
	throws SQLException, DrdaException
    {
        writeLobBytes(writer, src, dtype, varSize);
    }
    
    private void storeBytes(ColumnDescriptor cd, byte[] bytes, int offset, int length)
    	throws SQLException
    {
    	// An existing FormattedData holder is reused; anything else, including null, is replaced
    	// by a new FormattedData.
    	DataHolder dh = cd.getValue();
    	if (!(dh instanceof FormattedData))
    	{
    		dh =  new FormattedData(session.implConn.connection, session);
    		cd.setValue(dh);
    	}
    	BlobData data = (BlobData) dh;
    	// A full array is stored as given, without copying. A slice is copied, e.g. offset 4 and
    	// length 10 copy bytes 4 through 13.
    	if (offset == 0 && length == bytes.length)
    		data.setBytes2(bytes);
    	else
    	{
    		byte[] copy = new byte[length];
    		System.arraycopy(bytes, offset, copy, 0, length);
    		data.setBytes2(copy);
    	}
    	// cd.holder must point at the stored value because every caller writes from cd.holder
    	// next.
    	cd.holder = dh;
    	// lobSqlType is always 0x8009 or 0x8004, so this takes the first branch of setMetadata.
    	setMetadata(cd, lobSqlType, 0,0, length);
    }
}
