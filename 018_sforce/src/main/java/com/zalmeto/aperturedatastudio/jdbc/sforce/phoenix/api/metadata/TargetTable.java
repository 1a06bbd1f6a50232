package com.zalmeto.aperturedatastudio.jdbc.sforce.phoenix.api.metadata;

/**
 * The table a bulk job writes into.
 */
public class TargetTable
{
}
