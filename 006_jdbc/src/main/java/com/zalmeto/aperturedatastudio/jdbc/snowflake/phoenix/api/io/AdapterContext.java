/*
 * Keeps the adapters registered for one product together with the state they share: a call
 * governor that counts calls, a logger and a buffer of warnings. Adapters are held both in
 * registration order and by registered name, so callers can reach them by position, by registered
 * name, by their own metadata name or by a table's schema name. Warnings raised before an owner
 * session is attached are buffered here, and setOwnerSession moves them into the session. After
 * that, addWarning hands each new warning straight to the session.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.io;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.Marker;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.PhoenixException;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.DbTableMeta;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.Session;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.SqlException;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.lib.WarningList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Logger;

public class AdapterContext implements Marker {
   static String footprint = "$Revision$";

   /**
    * Registration order; getAt, getCount and findByName read this list, and
    * checkServiceStmtCallLimit always uses entry 0.
    */
   private final ArrayList<AbstractPhoenixAdapter> tables;
   /**
    * Keyed by the name given to register; registering the same name twice replaces the map entry
    * while the list keeps both adapters.
    */
   private final HashMap<String, AbstractPhoenixAdapter> tablesByName;
   private CallGovernor callGovernor;
   private Session ownerSession;
   private final Logger logger;
   /**
    * Created lazily by recordWarning; addWarning only fills it while no owner session is set.
    */
   WarningList warnings;

   public AdapterContext(String productName) {
      this.tables = new ArrayList();
      this.tablesByName = new HashMap();
      this.callGovernor = new CallGovernor();
      // The logger name is a fixed prefix followed by productName, so contexts built with the same
      // productName share one Logger instance.
      this.logger = Logger.getLogger("datadirect.cloud.adapter." + productName);
   }

   public void register(AbstractPhoenixAdapter table, String name) {
      this.tables.add(table);
      this.tablesByName.put(name, table);
   }

   public AbstractPhoenixAdapter getByName(String name) {
      return this.tablesByName.get(name);
   }

   /**
    * Linear search on each adapter's own metadata name rather than the registered name; returns
    * the first match in registration order, or null when none matches.
    */
   public AbstractPhoenixAdapter findByName(String name) {
      for(int i = 0; i < this.tables.size(); ++i) {
         AbstractPhoenixAdapter adapter = this.tables.get(i);
         if (adapter.metaMap.getName().equals(name)) {
            return adapter;
         }
      }

      return null;
   }

   /**
    * Looks up by the table's schema name, so it finds an adapter only if that adapter was
    * registered under the schema name.
    */
   public AbstractPhoenixAdapter getByMetadata(DbTableMeta meta) {
      String adapterName = meta.getSchema().getName();
      return this.tablesByName.get(adapterName);
   }

   public int getCount() {
      return this.tables.size();
   }

   public Logger getLogger() {
      return this.logger;
   }

   public AbstractPhoenixAdapter getAt(int index) {
      return this.tables.get(index);
   }

   /**
    * Passing null detaches the session, and later warnings are buffered locally again.
    */
   public void setOwnerSession(Session owner) {
      this.ownerSession = owner;
      if (this.ownerSession != null) {
         // hand warnings collected before the session was attached over to it
         SqlException[] warnings = this.drainWarnings();

         for(SqlException warning : warnings) {
            // ownerSession is already set at this point, so addWarning forwards each buffered
            // warning to the session instead of re-buffering it.
            this.addWarning(warning);
         }
      }

   }

   public Session getOwnerSession() {
      return this.ownerSession;
   }

   /**
    * Installs a fresh governor whose count starts at 0 and returns the old one as an opaque token;
    * passing that token to restoreCallGovernor resumes counting where it stopped. A limit of 0
    * means no limit, as setLimit maps it to Integer.MAX_VALUE.
    */
   public Object swapCallGovernor(int limit, int depth) {
      CallGovernor retVal = this.callGovernor;
      this.callGovernor = new CallGovernor();
      this.callGovernor.setLimit(limit);
      this.callGovernor.setDepth(depth);
      return retVal;
   }

   /**
    * The argument must be a value returned by swapCallGovernor; anything else fails the cast with
    * ClassCastException.
    */
   public void restoreCallGovernor(Object savedState) {
      this.callGovernor = (CallGovernor)savedState;
   }

   public CallGovernor getCallGovernor() {
      return this.callGovernor;
   }

   public void setCallLimit(int limit) {
      this.callGovernor.setLimit(limit);
   }

   public void setCallDepth(int depth) {
      this.callGovernor.setDepth(depth);
   }

   /**
    * Sets the count directly, unlike setCallLimit, which also resets the count to 0.
    */
   public void setCallCount(int count) {
      this.callGovernor.setCount(count);
   }

   public int getCallCount() {
      return this.callGovernor.getCount();
   }

   /**
    * Delegates to the first registered adapter; with none registered, getAt throws
    * IndexOutOfBoundsException.
    */
   public int checkServiceStmtCallLimit(int count) throws SqlException {
      return this.getAt(0).checkServiceStmtCallLimit(count);
   }

   /**
    * Caps the buffer: once it holds more than nine entries, removeFirst runs before the add, so a
    * full buffer of ten stays at ten. An equal warning already present is removed first, so a
    * repeat moves to the end instead of being stored twice.
    */
   public void recordWarning(PhoenixException warning) {
      if (this.warnings == null) {
         this.warnings = new WarningList();
      } else if (this.warnings.size() > 9) {
         this.warnings.removeFirst();
      }

      int index = this.warnings.indexOf(warning);
      if (index >= 0) {
         this.warnings.remove(index);
      }

      this.warnings.add(warning);
   }

   /**
    * Returns the buffered warnings in list order and empties the buffer; if nothing was ever
    * recorded, it returns the shared empty array.
    */
   public SqlException[] drainWarnings() {
      if (this.warnings == null) {
         return SqlException.EMPTY_ARRAY;
      } else {
         SqlException[] arrVal = new SqlException[this.warnings.size()];
         this.warnings.toArray(arrVal);
         this.warnings.clear();
         return arrVal;
      }
   }

   /**
    * Routes the warning to the session when one is set, otherwise into the local capped buffer.
    */
   public void addWarning(PhoenixException warning) {
      if (this.ownerSession != null) {
         this.ownerSession.addWarning(warning);
      } else {
         this.recordWarning(warning);
      }

   }
}
