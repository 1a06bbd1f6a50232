/*
 * Copies Honeycomb connection settings from a JNDI Reference onto a data source that is being
 * rebuilt from it. The single override looks up each setting by a fixed address type. Only when
 * that address is present does it convert the string content to the field's type and store it, so
 * absent settings leave whatever value the data source already held. Numeric settings go through
 * Integer.parseInt, flags through Boolean.parseBoolean, and the rest are stored as the raw string.
 */
package com.zalmeto.aperturedatastudio.jdbcx.hive.honeycomb;

import com.zalmeto.aperturedatastudio.jdbcx.hive.base.BaseDataSource;
import com.zalmeto.aperturedatastudio.jdbcx.hive.base.BaseReferenceLoader;

import javax.naming.RefAddr;
import javax.naming.Reference;

/**
 * Honeycomb implementation of Reference loader
 */
public class HoneycombReferenceLoader extends BaseReferenceLoader {
    private static String footprint = "$Revision$";

    /**
     * Implements BaseReferenceLoader#implLoadProperties. Loads Honeycomb values.
     *
     * @param reference Reference being converted to datasource
     * @param dataSource HoneycombConnectionProperties being created
     */
    @Override
    protected void implLoadProperties(Reference reference, BaseDataSource dataSource) {
        // The base loader hands in a BaseDataSource, and this cast assumes it is really a
        // HoneycombConnectionProperties. Otherwise it throws ClassCastException before any field
        // is touched.
        HoneycombConnectionProperties hcDataSource = (HoneycombConnectionProperties) dataSource;

        // Reused for every lookup, where assigning inside the condition fetches the address and
        // tests it for null in one step.
        RefAddr tempRefAddr;

        // Only NullPointerException is caught. A NumberFormatException from a non-numeric value,
        // or a ClassCastException from non-string content, propagates to the caller, and every
        // field set before it stays updated.
        try {
            // Reference.get returns null when no address of that type exists, which is how a
            // setting keeps its existing value. For content "500" the field becomes 500.
            if ( ( tempRefAddr = reference.get("longDataCacheSize") ) != null ) {
                hcDataSource.longDataCacheSize = Integer.parseInt( (String) tempRefAddr.getContent() );
            }

            if ( ( tempRefAddr = reference.get("defaultOrderByLimit") ) != null ) {
                hcDataSource.defaultOrderByLimit = Integer.parseInt( (String) tempRefAddr.getContent() );
            }

            if ( ( tempRefAddr = reference.get("useNativeCatalogFunctions") ) != null ) {
                // Boolean.parseBoolean is case-insensitive and never throws: "true" or "TRUE"
                // gives true, while "yes", "1" or null content all give false.
                hcDataSource.useNativeCatalogFunctions = Boolean.parseBoolean( (String) tempRefAddr.getContent() );
            }

            if ( ( tempRefAddr = reference.get("catalogMode") ) != null ) {
                // String settings are stored as given, including null content, with no check
                // against allowed values.
                hcDataSource.catalogMode = (String) tempRefAddr.getContent();
            }

            if ( ( tempRefAddr = reference.get("enableCrossJoin") ) != null ) {
                hcDataSource.enableCrossJoin = (String) tempRefAddr.getContent();
            }

            if ( ( tempRefAddr = reference.get("stringDescribeType") ) != null ) {
                hcDataSource.stringDescribeType = (String) tempRefAddr.getContent();
            }

            if ( ( tempRefAddr = reference.get("binaryDescribeType") ) != null ) {
                hcDataSource.binaryDescribeType = (String) tempRefAddr.getContent();
            }

            if ( ( tempRefAddr = reference.get("maxStringSize") ) != null ) {
                // Unlike the other numeric settings, this one is applied through its setter rather
                // than a direct field write.
                hcDataSource.setMaxStringSize( Integer.parseInt( (String) tempRefAddr.getContent() ) );
            }

            if ( ( tempRefAddr = reference.get("maxBinarySize") ) != null ) {
                hcDataSource.maxBinarySize = Integer.parseInt( (String) tempRefAddr.getContent() );
            }

            if ( ( tempRefAddr = reference.get("transactionMode") ) != null ) {
                hcDataSource.transactionMode = (String) tempRefAddr.getContent();
            }

            if ( ( tempRefAddr = reference.get("useCurrentSchema") ) != null ) {
                hcDataSource.useCurrentSchema = Boolean.parseBoolean( (String) tempRefAddr.getContent() );
            }

            if ( ( tempRefAddr = reference.get("wireProtocolVersion") ) != null ) {
                hcDataSource.wireProtocolVersion = (String) tempRefAddr.getContent();
            }

            if ( ( tempRefAddr = reference.get("authenticationMethod") ) != null ) {
                hcDataSource.authenticationMethod = (String) tempRefAddr.getContent();
            }

            if ( ( tempRefAddr = reference.get("delegationToken") ) != null ) {
                hcDataSource.delegationToken = (String) tempRefAddr.getContent();
            }

            if ( ( tempRefAddr = reference.get("encryptionMethod") ) != null ) {
                hcDataSource.encryptionMethod = (String) tempRefAddr.getContent();
            }

            if ( ( tempRefAddr = reference.get("keyStore") ) != null ) {
                hcDataSource.keyStore = (String) tempRefAddr.getContent();
            }

            // Password and key-store settings are copied as plain strings like the rest.
            if ( ( tempRefAddr = reference.get("keyStorePassword") ) != null ) {
                hcDataSource.keyStorePassword = (String) tempRefAddr.getContent();
            }

            if ( ( tempRefAddr = reference.get("keyPassword") ) != null ) {
                hcDataSource.keyPassword = (String) tempRefAddr.getContent();
            }

            if ( ( tempRefAddr = reference.get("trustStore") ) != null ) {
                hcDataSource.trustStore = (String) tempRefAddr.getContent();
            }

            if ( ( tempRefAddr = reference.get("trustStorePassword") ) != null ) {
                hcDataSource.trustStorePassword = (String) tempRefAddr.getContent();
            }

            if ( ( tempRefAddr = reference.get("validateServerCertificate") ) != null ) {
                hcDataSource.validateServerCertificate = Boolean.parseBoolean( (String) tempRefAddr.getContent() );
            }

            if ( ( tempRefAddr = reference.get("hostNameInCertificate") ) != null ) {
                hcDataSource.hostNameInCertificate = (String) tempRefAddr.getContent();
            }

            if ( ( tempRefAddr = reference.get("transportMode") ) != null ) {
                hcDataSource.transportMode = (String) tempRefAddr.getContent();
            }

            if ( ( tempRefAddr = reference.get("httpPath") ) != null ) {
                hcDataSource.httpPath = (String) tempRefAddr.getContent();
            }

            if ( ( tempRefAddr = reference.get("cookieName") ) != null ) {
                hcDataSource.cookieName = (String) tempRefAddr.getContent();
            }

            if ( ( tempRefAddr = reference.get("enableCookieAuthentication") ) != null ) {
                hcDataSource.enableCookieAuthentication = Boolean.parseBoolean( (String) tempRefAddr.getContent() );
            }

            if ( ( tempRefAddr = reference.get("impersonateUser") ) != null ) {
                hcDataSource.impersonateUser = (String) tempRefAddr.getContent();
            }

            // Integer.parseInt accepts only an optional sign and decimal digits, so "-1" parses
            // but "1,000" or " 100" with a space throws NumberFormatException.
            if ( ( tempRefAddr = reference.get("arrayInsertSize") ) != null ) {
                hcDataSource.arrayInsertSize = Integer.parseInt( (String) tempRefAddr.getContent() );
            }

            if ( ( tempRefAddr = reference.get("arrayFetchSize") ) != null ) {
                hcDataSource.arrayFetchSize = Integer.parseInt( (String) tempRefAddr.getContent() );
            }

            // The order of the checks matters only when a NullPointerException interrupts the
            // sequence: fields earlier in the list then hold new values, and later ones, this last
            // one included, do not.
            if ( ( tempRefAddr = reference.get("batchMechanism") ) != null ) {
                hcDataSource.batchMechanism = (String) tempRefAddr.getContent();
            }
        }
        catch (NullPointerException e) {
            // Remaining properties keep their current values
        }
    }
}
