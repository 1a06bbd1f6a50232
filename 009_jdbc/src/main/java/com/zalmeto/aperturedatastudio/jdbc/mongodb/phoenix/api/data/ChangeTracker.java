package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.data;

/**
 * The page of rows a data session is reading (AbstractDataAdapter.getDataPage/setDataPage); a
 * session that reads by pages keeps its current page here.
 */
public class ChangeTracker {
}
