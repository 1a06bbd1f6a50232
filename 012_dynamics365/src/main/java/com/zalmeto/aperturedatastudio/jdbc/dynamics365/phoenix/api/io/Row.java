package com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.io;

/** A reader positioned on one row (one entity) whose values and columns it gives. */
public interface Row extends Cell
{
}
