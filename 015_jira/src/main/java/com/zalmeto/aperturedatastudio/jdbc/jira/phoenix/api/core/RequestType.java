package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.core;

/**
 * Kind of an HTTP request a session sends; status handling is keyed by it.
 */
public enum RequestType
{
   LOGIN,
   SELECT,
   INSERT,
   UPDATE,
   DELETE,
   API
}
