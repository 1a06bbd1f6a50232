package com.zalmeto.aperturedatastudio.jdbc.jira.pxrest.adapter;

import com.fasterxml.jackson.databind.JsonNode;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata.FieldNode;
import com.zalmeto.aperturedatastudio.jdbc.jira.pxrest.scanner.ColumnTypeSpec;

import java.util.List;

/**
 * Holds the #insert/#update directives read for one field; applyFlags later turns them into the
 * field's insertable and updatable settings.
 */
class InsertUpdatePolicy implements Directives
{

    /**
     * 'metadata' is the field metadata that the '#insert' and '#update' directives apply to
     */
    final FieldNode metadata;

    /**
     * 'insertEnabled' is set to a boolean value if the user data contains '#insert' directive for this field,
     * otherwise it is left to null. Same applies to 'updateEnabled' and '#update' directive.
     */
    final Boolean insertEnabled, updateEnabled;

    /**
     * Flag taken from the array type definition, null if no array type was given
     */
    final Boolean inheritedFlag;

    /**
     * A null list means directives are not being collected, so nothing is added. A missing
     * directive stays null. The inherited flag is taken from arrayType.signed, and is null when
     * there is no array type.
     */
    static void addEntry(List<InsertUpdatePolicy> directives, FieldNode metadata, JsonNode definition, ColumnTypeSpec arrayType)
    {
        if(directives != null) directives.add(new InsertUpdatePolicy(metadata, JsonHelper.getBoolean(definition, "#insert"),
            JsonHelper.getBoolean(definition, "#update"), arrayType == null ? null : arrayType.signed));
    }

    private InsertUpdatePolicy(FieldNode metadata, Boolean insertEnabled, Boolean updateEnabled, Boolean inherited)
    {
        this.metadata = metadata;
        this.insertEnabled = insertEnabled;
        this.updateEnabled = updateEnabled;
        this.inheritedFlag = inherited;
    }

    void applyFlags()
    {
        // explicit #insert/#update directives take precedence, then the inherited flag,
        // then the state of the field itself
        int requireBackendQuery = metadata.isRestField() && ((RestField)metadata).getIndex() > -1 ? 1 : 0;
        // With no inherited flag, a field is enabled if it is editable or needs no backend query.
        // For example, a RestField with index 3 that is not editable gives requireBackendQuery 1
        // and inheritedEnabled false.
        boolean inheritedEnabled = inheritedFlag == null ? metadata.isEditable() || requireBackendQuery == 0 : inheritedFlag;
        // it is also possible that the user did not specify insert/update directives, thus leading us to rely on
        // the value computed above
        boolean insertEnabled = this.insertEnabled == null ? inheritedEnabled : this.insertEnabled;
        boolean updateEnabled = this.updateEnabled == null ? inheritedEnabled : this.updateEnabled;
        metadata.setInsertable(insertEnabled);
        metadata.setUpdatable(updateEnabled);
    }
}
