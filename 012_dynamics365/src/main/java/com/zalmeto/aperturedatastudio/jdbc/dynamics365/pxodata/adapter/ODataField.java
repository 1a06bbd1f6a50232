package com.zalmeto.aperturedatastudio.jdbc.dynamics365.pxodata.adapter;

/** A field of an OData table (a property of its entity type). */
public interface ODataField
{
}
