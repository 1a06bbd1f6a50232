/*
 * Runs an already prepared statement by its id. It batches one request that opens a named cursor
 * if the statement returns columns, or executes it directly if not, with a bind part in either
 * case when there are inputs. It then submits the request and reads the reply, and updates the
 * transaction state even if reading the reply fails.
 */
package com.zalmeto.aperturedatastudio.jdbc.informix.sqli;

import com.zalmeto.aperturedatastudio.jdbc.informix.InformixImplStatement;
import com.zalmeto.aperturedatastudio.jdbc.informix.util.ProtocolException;

import java.sql.SQLException;

public class SqliPreparedExecute extends ScrollCursorStatement
{
   private static String footprint = "$Revision$";

   public SqliPreparedExecute(
      ConnectionChannel comm,
      InformixImplStatement stmt,
      String id,
      int resultSetType,
      int resultSetConcurrentDes)
   {
      super(comm, stmt, id, resultSetType, resultSetConcurrentDes);

   }

   @Override
   public void executePrepared() throws SQLException
   {
      // Prevent the autoRelease behaviour for this statement.
      isAutoRelease = false;

      try
      {

         // start packing into one big network packet...
         comm.outBuffer.beginBatch();

         // Statement returning columns: open a cursor for it
         if (this.numColumns > 0)
         {
            // The cursor name is built from a number that the connection hands out, so it must be
            // set before the SQ_CURNAM part is written.
            this.cursorName = "_ifx_" + comm.getConnection().nextCursorId();

            writePacket(SqliConstants.SQ_ID);
            writePacket(SqliConstants.SQ_CURNAM);
            if (this.numInputs > 0)
            {
               writePacket(SqliConstants.SQ_BIND);
            }
            writePacket(SqliConstants.SQ_OPEN);
            writePacket(SqliConstants.SQ_EOT);
            writer.endBatch();

         }
         else // non-cursorable
         {
            writePacket(SqliConstants.SQ_ID);
            if (this.numInputs > 0)
            {
               writePacket(SqliConstants.SQ_BIND);
            }
            writePacket(SqliConstants.SQ_EXECUTE);
            writePacket(SqliConstants.SQ_EOT);
         }

         // send it all..
         submitRequest();

         try
         {
            processReply();
         }
         finally
         {
            // Runs in finally, so the connection's transaction state is updated even when the
            // reply reports an error.
            handleTransactionChange();
         }

      }
      catch (ProtocolException pe)
      {
         // Only protocol failures are converted here; SQLExceptions from the reply pass through
         // unchanged.
         throw this.comm.exceptions.fromProtocolException(pe);
      }

   }

}
