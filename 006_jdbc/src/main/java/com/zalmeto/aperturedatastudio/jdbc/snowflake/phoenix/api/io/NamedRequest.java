/*
 * Base for a named request whose whole lifecycle (describing, preparing, binding SQL with a
 * session and parser, executing, checking for more results and closing) is left to subclasses.
 * This class itself only stores the name.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.io;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.AbstractPhoenixSession;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.PhoenixException;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.AbstractMetaObject;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.parser.SqlParser;

public abstract class NamedRequest {
   static String footprint = "$Revision$";

   /**
    * Null until setName is called; no check is made on the value passed in.
    */
   private String name;

   public String getName() {
      return this.name;
   }

   public void setName(String name) {
      this.name = name;
   }

   public abstract AbstractMetaObject getDescriptor();

   public abstract void prepare() throws PhoenixException;

   public abstract boolean hasMore();

   public abstract void bind(AbstractPhoenixSession session, AbstractMetaObject descriptor, String sql, SqlParser parser) throws PhoenixException;

   public abstract void close() throws PhoenixException;

   public abstract void describe(AbstractMetaObject descriptor) throws PhoenixException;

   public abstract void execute(AbstractPhoenixSession session) throws PhoenixException;
}
