package com.zalmeto.aperturedatastudio.jdbc.jira.pxrest.adapter;

/**
 * Marks the metadata objects that RestLoader builds from a REST configuration (the database and
 * its fields).
 */
public interface RestLoaderSupport
{
}
