package com.zalmeto.aperturedatastudio.jdbc.sforce.phoenix.api;

/**
 * Call limits and warnings of the context that adapters call through.
 */
public interface CallContext
{
   void setCallLimit( int call );

   void setCallBatchLimit( int batchCall );

   void setCallCount( int call );

   int getCallCount();

   int checkServiceStmtCallLimit( int number );

   void recordWarning( DriverException warn );

   void addWarning( DriverException warn );
}
