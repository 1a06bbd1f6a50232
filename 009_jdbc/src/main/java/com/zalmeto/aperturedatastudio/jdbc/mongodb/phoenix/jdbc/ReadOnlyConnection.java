package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.jdbc;

/** Marks a driver's connection class as read-only: its connections open with ReadOnly=true. */
public interface ReadOnlyConnection {
}
