package com.zalmeto.aperturedatastudio.jdbc.sforce.phoenix.api.core;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logs a message started with startLogMessage under the key given to log.
 */
public class LogHandler
{
   private final Logger logger;
   private String message = "";

   public LogHandler( Logger logger )
   {
      this.logger = logger;
   }

   public boolean isLoggable( Level level )
   {
      return logger.isLoggable( level );
   }

   public void startLogMessage( String text )
   {
      message = text == null ? "" : text;
   }

   public void log( Level level, String key )
   {
      logger.log( level, key + ": " + message );
   }

   public void log( Level level, String key, Throwable cause )
   {
      logger.log( level, key + ": " + message, cause );
   }
}
