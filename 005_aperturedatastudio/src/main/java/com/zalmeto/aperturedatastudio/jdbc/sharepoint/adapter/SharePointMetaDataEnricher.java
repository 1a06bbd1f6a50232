/*
 * Adjusts OData metadata for SharePoint. initialize reads the AuditColumns option once into a
 * flag, and hideFieldFromNative uses that flag to hide a fixed set of reserved column names.
 * enrichMetaField resets each field's scale and marks link-typed fields. initialize must run
 * before hideFieldFromNative; otherwise the flag stays false and reserved columns are hidden.
 */
package com.zalmeto.aperturedatastudio.jdbc.sharepoint.adapter;

import org.apache.olingo.commons.api.edm.EdmProperty;
import org.apache.olingo.commons.api.edm.EdmStructuredType;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.pxodata.adapter.PxoProperty;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.pxodata.adapter.MetaDataEnricher;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.pxodata.adapter.ConnectionContext;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SharePointMetaDataEnricher implements MetaDataEnricher {

    /**
     * Filled once from RESERVED_COLUMN_LIST by the static block. Matching is case-sensitive, so
     * "createdBy" is reserved but "CreatedBy" is not.
     */
    private static final Set<String> reservedColumnNames = new HashSet<>();
    protected static final List<String> RESERVED_COLUMN_LIST = Arrays.asList(
            "application",
            "contentType",
            "createdBy",
            "createdDateTime",
            "description",
            "displayName",
            "driveId",
            "driveType",
            "eTag",
            "email",
            "group",
            "lastModifiedBy",
            "lastModifiedDateTime",
            "listId",
            "listItemId",
            "listItemUniqueId",
            "name",
            "parentReference",
            "path",
            "self",
            "sharepointIds",
            "siteId",
            "siteUrl",
            "syncResourceId",
            "tenantDisplayName",
            "tenantId",
            "user",
            "userPrincipalName",
            "webId",
            "webUrl");

    static {
            reservedColumnNames.addAll(RESERVED_COLUMN_LIST);
    }

    private boolean auditColumnsEnabled;

    @Override
    public void initialize(ConnectionContext source) {
        String auditColumnsValue = source.getConfigOptions().getString(SharePointConfigTemplate.AuditColumnsKey);
        // "None" in any letter case turns audit columns off. Any other value, including null,
        // turns them on, because equalsIgnoreCase returns false for null.
        auditColumnsEnabled = !SharePointConfigTemplate.AuditColumnsNone.equalsIgnoreCase(auditColumnsValue);
    }

    @Override
    public void enrichMetaField(ConnectionContext source, PxoProperty field) {
        // Every field gets scale 0, and link-typed fields are also marked as string URIs with size
        // 6.
        field.setScale(0);
        if (field.getType() == SharePointTypeFactory.INSTANCE.linkType.getTypeId()) {
            field.setStringUri(true);
            field.setSize(6);
        }
    }

    @Override
    public boolean hideFieldFromNative(ConnectionContext source, EdmStructuredType type, EdmProperty field) {
        // The id column of listItem is hidden whatever the AuditColumns setting is.
        if (type.getName().equals("listItem") && field.getName().equals("id")) {
            return true;
        }
        return (!auditColumnsEnabled && reservedColumnNames.contains(field.getName()));
    }
}
