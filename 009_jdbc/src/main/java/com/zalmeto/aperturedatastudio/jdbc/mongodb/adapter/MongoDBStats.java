/*
 * Counts rows read from the server and rows handed on to HSQL, and can render the counters as a
 * two-column STAT/VALUE report.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.adapter;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.PhoenixException;

public class MongoDBStats {
   private static String footprint = "$Revision$";


   public int nativeRowsFromServer;
   int rowsReturnedToHsql;

   public void reset() {
      nativeRowsFromServer = 0;
      rowsReturnedToHsql = 0;
   }

   /**
    * When isSet is false the report holds one "Disabled" row instead of the counters; addRowsDone
    * is called in both cases before the reader is returned.
    */
   MongoDBReportReader getReader(final boolean isSet) throws PhoenixException {
      final MongoDBReportReader hr = new MongoDBReportReader(new String[]{
            "STAT",
            "VALUE"
      });


      if (isSet) {
         hr.addRow(new String[] {"Native Rows From Server", Integer.toString(nativeRowsFromServer)});
         hr.addRow(new String[] {"Rows Returned To HSQL", Integer.toString(rowsReturnedToHsql)});
      } else {
         hr.addRow(new String[] {"GatherStats", "Disabled"});
      }

      hr.addRowsDone();
      return hr;

   }

}
