package com.zalmeto.aperturedatastudio.jdbc.autorest.pxrest.adapter;

import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.DriverContext;
import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.core.ActionRule;
import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.core.ErrorAction;
import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.core.ErrorOperation;

import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.ConnectionContext;
import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.io.IoSettings;
import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.metadata.MetaSource;
import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.metadata.NativeMetaData;
import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.query.QueryVisitor;
import com.zalmeto.aperturedatastudio.jdbc.autorest.portal.impl.props.ConnectionOptions;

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

    public abstract ConnectionContext createSession(IoSettings ios, ConnectionOptions java, ConnectionOptions native2, MetaSource source);

    public abstract QueryVisitor createQueryExpressionVisitorClass(ConnectionContext session);

    public abstract NativeMetaData createNativeMetaData(MetaSource source, ConnectionOptions native2);

    /**
     * Whether connections with the same options may share one loaded configuration.
     */
    public abstract boolean allowUsersToShareConfig();

    public abstract String getVersion();

    public abstract TypeFactory getTypeFactory();

    /**
     * The DDL of the driver's SQL procedures.
     */
    public abstract List<String> getDriverProcedures();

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
