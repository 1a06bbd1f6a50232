package com.zalmeto.aperturedatastudio.jdbc.sforce.phoenix.api.io;

import com.zalmeto.aperturedatastudio.jdbc.sforce.phoenix.sql.DriverSqlException;

/**
 * A data source connection registered in an adapter context, whose call governor it shares.
 */
public class AdapterConnection
{
   public final DataSourceType dataSource;
   private final AdapterContext context;

   public AdapterConnection( AdapterContext context, DataSourceType dataSource )
   {
      this.context = context;
      this.dataSource = dataSource;
   }

   /**
    * Checks that number more calls stay within the limit and returns how many calls are left
    * after them.
    */
   public int checkServiceStmtCallLimit( int number ) throws DriverSqlException
   {
      CallGovernor governor = context.getCallGovernor();
      governor.checkLimit( number );
      return governor.limit - governor.count - number;
   }
}
