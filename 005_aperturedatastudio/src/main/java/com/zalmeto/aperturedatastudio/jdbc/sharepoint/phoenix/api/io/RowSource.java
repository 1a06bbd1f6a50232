package com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api.io;

/** What supplies rows to the engine. */
public interface RowSource {
}
