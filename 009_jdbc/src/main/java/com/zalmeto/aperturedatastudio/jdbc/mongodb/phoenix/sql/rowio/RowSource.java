package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.rowio;

/**
 * A row buffer whose bytes a reader can take over: the writer of a request, whose buffer then
 * receives the answer.
 */
public interface RowSource {

    byte[] getBuffer();
}
