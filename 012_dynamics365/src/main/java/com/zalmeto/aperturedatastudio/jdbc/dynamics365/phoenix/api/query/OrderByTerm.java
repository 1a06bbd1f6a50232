package com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.query;

import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.io.Column;

/** A sort term of a query: a column and its direction. */
public interface OrderByTerm
{
    Column getColumn();

    boolean isDescending();
}
