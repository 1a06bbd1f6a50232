package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.schematool;

/**
 * Statistics a schema column gathers over the values of one value set: how many values were
 * seen and the largest two measures of them (for example the length in characters and the
 * number of digits after the point).
 */
public class ColumnStats
{
   /** Number of values recorded. SchemaColumn.recordValue counts it up directly. */
   public int count;
   protected long maxFirst;
   protected long maxSecond;

   public int getCount()
   {
      return count;
   }

   public void setCount(int count)
   {
      this.count = count;
   }

   public long maxFirstValue()
   {
      return maxFirst;
   }

   public long maxSecondValue()
   {
      return maxSecond;
   }

   /** Raises the first maximum to the value when it is larger. */
   public void recordFirst(long value)
   {
      if (value > maxFirst) maxFirst = value;
   }

   /** Raises the second maximum to the value when it is larger. */
   public void recordSecond(long value)
   {
      if (value > maxSecond) maxSecond = value;
   }

   /** Takes over the larger maxima and adds the count of the other statistic. */
   public void merge(ColumnStats other)
   {
      if (other == null) return;
      count += other.count;
      recordFirst(other.maxFirst);
      recordSecond(other.maxSecond);
   }
}
