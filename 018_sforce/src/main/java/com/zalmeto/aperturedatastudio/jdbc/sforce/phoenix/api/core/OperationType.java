package com.zalmeto.aperturedatastudio.jdbc.sforce.phoenix.api.core;

/**
 * What a web service call does.
 */
public enum OperationType
{
   LOGIN,
   SELECT,
   INSERT,
   UPDATE,
   DELETE,
   API
}
