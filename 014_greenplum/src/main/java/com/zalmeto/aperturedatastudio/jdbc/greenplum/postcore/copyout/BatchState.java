package com.zalmeto.aperturedatastudio.jdbc.greenplum.postcore.copyout;

/**
 * The batch being loaded on a COPY connection, and how many rows it may hold.
 */
class BatchState {
  final CopyConnection connection;
  final int batchSize;

  BatchState(CopyConnection connection) {
    this.connection = connection;
    this.batchSize = connection.batchSize;
  }
}
