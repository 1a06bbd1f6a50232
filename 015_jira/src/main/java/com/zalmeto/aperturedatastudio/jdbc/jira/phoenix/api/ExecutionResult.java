package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api;

/** The outcome of an executor run; a REST executor leaves its results in the scan state instead. */
public class ExecutionResult
{
}
