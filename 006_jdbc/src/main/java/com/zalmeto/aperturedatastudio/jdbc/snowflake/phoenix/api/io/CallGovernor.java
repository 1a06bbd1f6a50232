/*
 * Counts calls against a limit and throws error 9088 when a call, or a planned number of extra
 * calls, would push the count past it. A static tally of successful calls is shared by every
 * instance.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.io;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.PhoenixErrors;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.SqlException;

public class CallGovernor {
   static String footprint = "$Revision$";

   private static int totalCalls = 0;
   /**
    * The default allows up to Integer.MAX_VALUE calls before incrementCount fails.
    */
   int limit = Integer.MAX_VALUE;
   int count;
   int depth = 2;

   public void setLimit(int limit) {
      // a limit of 0 means unlimited
      if (limit == 0) {
         limit = Integer.MAX_VALUE;
      }

      this.limit = limit;
      // Changing the limit restarts counting, so the new limit applies only to calls from here on.
      this.count = 0;
   }

   public void incrementCount() throws SqlException {
      ++this.count;
      // The count is raised before the check, so with limit 3 the fourth call leaves count at 4
      // and throws; a failed call is not added to totalCalls.
      if (this.count > this.limit) {
         throw PhoenixErrors.forCode(9088);
      } else {
         ++totalCalls;
      }
   }

   /**
    * Only tests and never changes count: with count 2, extra 2 and limit 3 it throws.
    */
   public void checkCapacity(int extra) throws SqlException {
      if (this.count + extra > this.limit) {
         throw PhoenixErrors.forCode(9088);
      }
   }

   public void setDepth(int depth) {
      this.depth = depth;
   }

   public int getCount() {
      return this.count;
   }

   public void setCount(int count) {
      this.count = count;
   }
}
