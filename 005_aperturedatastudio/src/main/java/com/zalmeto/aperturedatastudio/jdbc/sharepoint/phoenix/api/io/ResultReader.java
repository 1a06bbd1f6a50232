package com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api.io;

/** What reads a query's results from the source. */
public interface ResultReader {
}
