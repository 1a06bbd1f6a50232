package com.zalmeto.aperturedatastudio.jdbc.autorest.pxrest.adapter;

import com.fasterxml.jackson.databind.JsonNode;
import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.metadata.MetaElement;
import com.zalmeto.aperturedatastudio.jdbc.autorest.pxrest.scanner.TypeSpec;

import java.util.LinkedList;

/**
 * A "#required" directive of a column definition, kept until the table is known to be writable:
 * then the column must be given a value.
 */
class PendingItem
{
    private final MetaElement target;

    private PendingItem(MetaElement target)
    {
        this.target = target;
    }

    static void register(LinkedList<PendingItem> pending, MetaElement target, JsonNode value, TypeSpec spec)
    {
        if (pending != null && value != null && value.isObject() && value.path("#required").asBoolean(false))
        {
            pending.add(new PendingItem(target));
        }
    }

    void apply()
    {
        target.setNullable(false);
    }
}
