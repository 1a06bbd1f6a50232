package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api;

public interface RowCursor {

  public int getPosition();
  public int getLimit();
  public int getTotal();
  public boolean first();

  /**
   * Parallelism used in retrieval or -1 if not known / not applicable
   * @return Parallelism used
   */
  default public int getParallelism() {
    // Implementations that know nothing of parallelism inherit this -1.
    return -1;
  }

}
