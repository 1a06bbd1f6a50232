package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.io;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.ParentRelation;

/**
 * Class representing a link instance of DataRecord.
 */
public interface FieldReference extends DataRecord {

    /**
     * Its name differs from DataRecord's revisionTag, so neither field hides the other here.
     */
    static String referenceRevisionTag = "$Revision$";

    /**
     * Method to return the ParentRelation object describing the link of
     * the current FieldReference object.
     *
     */
    public ParentRelation getReferenceMeta();

}
