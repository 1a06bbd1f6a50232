package com.zalmeto.aperturedatastudio.jdbc.extensions;

import com.zalmeto.aperturedatastudio.jdbc.base.BaseConnectionInternal;
import com.zalmeto.aperturedatastudio.jdbc.informix.base.BaseMessages;

import java.sql.Connection;
import java.sql.SQLException;

/**
 *  Driver Factory to create a DDBulkLoad object. 
 */
public final class DDBulkLoadFactory
{
   /**
    * Not read by any code shown here.
    */
   static final String footprint = "$Revision$";
   /**
    * This method returns an instance of DDBulkLoad.
    * @param connection - a valid connection 
    * @return DDBulkLoad the instance of bulk load.
    * @throws SQLException if the connection is null, closed or not an instance 
    * of BaseConnectionInternal.
    */
   public static final DDBulkLoad getInstance(Connection connection)
      throws SQLException
   {
      // Zero means every check passed. The checks run in order and the first failure wins: null
      // gives 6164, closed gives 6166, and a connection of another class gives 6165.
      int errorCode = 0;
      // The null test must come first so that isClosed() is never called on null.
      if (connection == null)
      {
         errorCode = 6164;
      }
      else if (connection.isClosed())
      {
         errorCode = 6166;
      }
      else if (!(connection instanceof BaseConnectionInternal))
      {
         errorCode = 6165;
      }

      if(errorCode == 0)
         return(((BaseConnectionInternal)connection).createBulkLoadObject());
      BaseMessages messages = new BaseMessages();
      // Every failure is reported with the general SQLState HY000. Only the message number
      // differs.
      throw new SQLException(messages.getMessage(errorCode, null, false), "HY000");
   }   
   
}
