package com.zalmeto.aperturedatastudio.jdbc.autorest.pxrest.adapter;

import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.DriverContext;
import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.core.ActionRule;
import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.core.ErrorAction;
import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.core.ErrorOperation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Base of a REST driver factory; builds the maps from operation and HTTP status to response rules.
 */
public abstract class RestActionMapper extends DriverContext
{
    protected RestActionMapper(String driver)
    {
        super(driver);
    }

    /**
     * Registers the action for the status under each operation given, or every operation when none
     * is. The key is ordinal * 1000 + status, e.g. ordinal 2 with 404 gives 2404; all operations
     * registered by one call share one list.
     */
    public static void addRestActionsToMap(Map<Integer, List<ActionRule>> map, ErrorAction action, int status, ErrorOperation... operations)
    {
        List<ActionRule> actions = new ArrayList<>();
        actions.add(new ActionRule(null, null, action, null));
        if (operations.length == 0)
        {
            operations = ErrorOperation.values();
        }
        for (ErrorOperation op : operations)
        {
            map.put(op.ordinal() * 1000 + status, actions);
        }
    }
}
