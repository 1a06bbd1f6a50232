package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.io;

/**
 * Counts the web service calls made for a statement against a limit. A maxDepth of 1 turns the
 * check off.
 */
public class CallGovernor {

    int limit = Integer.MAX_VALUE;
    int count;
    int maxDepth = 2;
}
