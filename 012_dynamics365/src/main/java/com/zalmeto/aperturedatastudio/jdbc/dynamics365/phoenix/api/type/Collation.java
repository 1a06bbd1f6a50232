package com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.type;

/** How character values of a type compare. */
public interface Collation
{
    boolean ignoresCase();
}
