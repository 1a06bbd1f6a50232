package com.zalmeto.aperturedatastudio.jdbc.db2.base;

/** The handle a pooled connection gives out; its statements are the poolable ones. */
public interface LogicalConnection {
}
