/*
 * Rebuilds a SharePointDataSource from a JNDI Reference, reading back the same property names that
 * SharePointDataSource.implAddProperties writes. The parent factory loads its own properties
 * first. Each SharePoint entry then overwrites one field only if the Reference holds an entry
 * under that name. A property with no entry keeps the constructor default, such as FetchSize 100.
 */
package com.zalmeto.aperturedatastudio.jdbcx.sharepoint;

import com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.jdbcx.PhoenixDataSourceFactory;
import com.zalmeto.aperturedatastudio.jdbcx.sharepoint.base.BaseDataSource;

import java.net.URI;
import java.net.URISyntaxException;

import javax.naming.RefAddr;
import javax.naming.Reference;

public class SharePointDataSourceFactory extends PhoenixDataSourceFactory {

    @Override
    protected void implLoadProperties(Reference ref,
                                      BaseDataSource bds) {
        // Runs first, so the parent's properties are set before the SharePoint-specific ones.
        super.implLoadProperties(ref, bds);

        // The cast requires bds to be a SharePointDataSource; any other BaseDataSource throws
        // ClassCastException here.
        final SharePointDataSource ds = (SharePointDataSource) bds;

        RefAddr refAddr;

        refAddr = raget(ref, "AccessToken");

        if (refAddr != null) {
            ds.accessToken = (String) refAddr.getContent();
        }

        refAddr = raget(ref, "AuthURI");

        if (refAddr != null) {
            ds.oauthAuthUri = (String) refAddr.getContent();
        }

        refAddr = raget(ref, "BatchUpdateChunkSize");

        if (refAddr != null) {
            // Null content becomes 0 rather than the constructor default of 5. The writer stores
            // null content when the field was null, so a null chunk size reads back as 0.
            // Non-numeric text throws NumberFormatException.
            ds.batchUpdateChunkSize = refAddr.getContent() == null ? 0 : Integer.parseInt((String) refAddr.getContent());
        }

        refAddr = raget(ref, "ClientID");

        if (refAddr != null) {
            ds.clientId = (String) refAddr.getContent();
        }

        refAddr = raget(ref, "ClientSecret");

        if (refAddr != null) {
            ds.clientSecret = (String) refAddr.getContent();
        }

        refAddr = raget(ref, "CreateMap");

        if (refAddr != null) {
            ds.createMap = (String) refAddr.getContent();
        }

        refAddr = raget(ref, "DateTimeZoneShift");

        if (refAddr != null) {
            ds.dateTimeZoneShift = refAddr.getContent() == null ? 0 : Integer.parseInt((String) refAddr.getContent());
        }

        refAddr = raget(ref, "FetchSize");

        if (refAddr != null) {
            // A present entry with null content gives 0, not 100. For example, FetchSize with null
            // content yields fetchSize 0, while an absent FetchSize entry leaves 100.
            ds.fetchSize = refAddr.getContent() == null ? 0 : Integer.parseInt((String) refAddr.getContent());
        }

        refAddr = raget(ref, "ReadOnly");

        if (refAddr != null) {
            // Boolean.parseBoolean returns true only for "true" in any letter case. Null content
            // or any other text gives false.
            ds.readOnly = Boolean.parseBoolean((String) refAddr.getContent());
        }

        refAddr = raget(ref, "RedirectURI");

        if (refAddr != null) {
            ds.oauthRedirUri = (String) refAddr.getContent();
        }

        refAddr = raget(ref, "RefreshSchema");

        if (refAddr != null) {
            ds.refreshSchema = Boolean.parseBoolean((String) refAddr.getContent());
        }

        refAddr = raget(ref, "RefreshToken");

        if (refAddr != null) {
            ds.refreshToken = (String) refAddr.getContent();
        }

        refAddr = raget(ref, "SchemaMap");

        if (refAddr != null) {
            ds.schemaMap = (String) refAddr.getContent();
        }

        refAddr = raget(ref, "Scope");

        if (refAddr != null) {
            ds.oauthScope = (String) refAddr.getContent();
        }

        refAddr = raget(ref, "ServiceURL");

        if (refAddr != null) {
            ds.serviceUrl = (String) refAddr.getContent();
        }

        refAddr = raget(ref, "SQLEngineMode");

        if (refAddr != null) {
            ds.sqlEngineMode = (String) refAddr.getContent();
        }

        refAddr = raget(ref, "StmtCallLimit");

        if (refAddr != null) {
            ds.stmtCallLimit = refAddr.getContent() == null ? 0 : Integer.parseInt((String) refAddr.getContent());
        }

        refAddr = raget(ref, "StmtCallLimitBehavior");

        if (refAddr != null) {
            ds.stmtCallLimitBehavior = (String) refAddr.getContent();
        }

        refAddr = raget(ref, "TokenURI");

        if (refAddr != null) {
            ds.oauthTokenUri = (String) refAddr.getContent();
        }

        refAddr = raget(ref, "TransactionMode");

        if (refAddr != null) {
            ds.transactionMode = (String) refAddr.getContent();
        }

        refAddr = raget(ref, "WSCompressData");

        if (refAddr != null) {
            ds.wsCompressData = (String) refAddr.getContent();
        }

        refAddr = raget(ref, "AuditColumns");

        if (refAddr != null) ds.auditColumns = (String) refAddr.getContent();

        refAddr = raget(ref, "KeywordConflictSuffix");

        if (refAddr != null) ds.keywordConflictSuffix = (String) refAddr.getContent();


        // The lowercase key must match the one used in implAddProperties, or the setting is
        // silently not restored.
        refAddr = raget(ref, "authenticationMethod");

        if (refAddr != null) {
            ds.authenticationMethod = (String) refAddr.getContent();
        }
    }

    /**
     * Returns null when the entry has no content. Otherwise it parses the content's toString()
     * text as a URI and rethrows a syntax error as IllegalArgumentException, so callers need not
     * handle a checked exception.
     */
    private static URI toURI(RefAddr refAddr) throws IllegalArgumentException {
        if (refAddr.getContent() == null) {
            return null;
        }
        try {
            return new URI(refAddr.getContent().toString());
        } catch (URISyntaxException ex) {
            throw new IllegalArgumentException(ex);
        }
    }

}
