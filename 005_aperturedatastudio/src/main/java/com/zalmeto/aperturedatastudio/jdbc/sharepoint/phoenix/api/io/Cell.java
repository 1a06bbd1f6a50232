package com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api.io;

/** A nested value of a row that is read as a whole. */
public interface Cell {
}
