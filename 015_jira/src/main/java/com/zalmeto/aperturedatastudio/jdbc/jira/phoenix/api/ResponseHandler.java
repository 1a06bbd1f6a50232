package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api;

/**
 * Handles the responses of one request as they arrive (paging: the state and the next link).
 */
public interface ResponseHandler
{
}
