package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api;

/** What reading a response produced, as the scan keeps it. */
public interface ParseResponse
{
    Object getResult();
}
