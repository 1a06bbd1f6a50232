/*
 * Stand-in for the host portal framework (com.ddtek.portal), which is outside code that cannot be had:
 * only the types and members the drivers call, written from those callers.
 */
package com.ddtek.portal.api;

/** A problem found with one connection property. */
public interface IssueAPI
{
    String getName();

    String getValue();

    String getProblem();

    boolean isUsed();
}
