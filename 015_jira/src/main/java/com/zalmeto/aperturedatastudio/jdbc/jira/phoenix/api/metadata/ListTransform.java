package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata;

/** The mapping a loader chooses for a list; see TransformMode. */
public enum ListTransform
{
    NORMALIZE, FLATTEN, UNWIND, JSONIFY
}
