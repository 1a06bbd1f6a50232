package com.zalmeto.aperturedatastudio.jdbc.oracle.net8;

/**
 * A message of type 3 or 17, which the session follows with the low byte of cursorId and a
 * sequence number.
 */
public abstract class CursorMessage extends Message {
    public int cursorId;
}
