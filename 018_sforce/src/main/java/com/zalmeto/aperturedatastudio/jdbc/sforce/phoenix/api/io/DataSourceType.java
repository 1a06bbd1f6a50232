/*
 * Maps each known data source to a fixed numeric id and a display name, and looks a type up by
 * either one. Both lookups scan every constant in declaration order and return null when nothing
 * matches, so callers must check for null.
 */
package com.zalmeto.aperturedatastudio.jdbc.sforce.phoenix.api.io;

/**
 * Known data source types with their numeric ids and display names.
 *
 *
 */
public enum DataSourceType {

    /**
     * The ids are not contiguous (3, 38 and 40 are unused), so an id can't serve as an index into
     * values().
     */
    SALESFORCE(1, "Salesforce"),
    SQLSERVERTEST(2, "SQLServerTest"),
    ADP(4, "ADP"),
    APRIMO(5, "Aprimo"),
    ELOQUA(6, "Eloqua"),
    RIGHTNOW(7, "RightNow"),
    SUCCESSFACTORS(8, "SuccessFactors"),
    SUGARCRM(9, "SugarCRM"),
    TALEO(10, "Taleo"),
    WORKDAY(11, "Workday"),
    DATABASEDOTCOM(12, "database.com"),
    FORCEDOTCOM(13, "force.com"),
    CONCUR(14, "Concur"),
    INTACCT(15, "Intacct"),
    NETSUITE(16, "NetSuite"),
    DYNAMODB(17, "DynamoDB"),
    BIGTABLE(18, "BigTable"),
    HIVE(19, "Hive"),
    CASSANDRA(20, "Cassandra"),
    MONGODB(21, "MongoDB"),
    REDIS(22, "Redis"),
    AMAZONRDS(23, "Amazon RDS"),
    SQLAZURE(24, "SQL Azure"),
    FACEBOOK(25, "facebook"),
    GOOGLEPLUS(26, "google+"),
    LINKEDIN(27, "LinkedIn"),
    TWITTER(28, "Twitter"),
    OPENACCESS(29, "OpenAccess"),
    SERVICEMAX(30, "ServiceMax"),
    VEEVACRM(31, "Veeva CRM"),
    DYNAMICSCRM(32, "Dynamics CRM"),
    FINANCIALFORCE(33, "FinancialForce"),
    HUBSPOT(34, "HubSpot"),
    SALESFORCEBASIC(35, "Salesforce Basic"),
    ROLLBASE(36, "Rollbase"),
    OPENEDGE(37, "OpenEdge"),
    MARKETO(39, "Marketo"),
    DB2(41, "DB2"),
    MYSQL(42, "MySQL"),
    ORACLE(43, "Oracle"),
    POSTGRESQL(44, "PostgreSQL"),
    SAPHANA(45, "SAP Hana"),
    SQLSERVER(46, "SQL Server"),
    REDSHIFT(47, "Redshift"),
    IMPALA(48, "Impala"),
    HADAPT(49, "Hadapt"),
    HAWQ(50, "Hawq"),
    GREENPLUM(51, "Greenplum"),
    INFORMIX(52, "Informix"),
    SYBASE(53, "Sybase");

    private int id;
    private String displayName;

    private DataSourceType(int id, String displayName) {
        this.displayName = displayName;
        this.id = id;
    }

    /**
     * Returns null for an unused id; for example, fromId(3) returns null, while fromId(12) returns
     * DATABASEDOTCOM.
     */
    public static DataSourceType fromId(int id) {
        DataSourceType[] values = values();
        for (DataSourceType value : values) {
            if (value.id == id) {
                return value;
            }
        }

        return null;
    }

    /**
     * The match is exact and case-sensitive: "MySQL" finds MYSQL, but "mysql" returns null. A null
     * argument also returns null, because equals(null) is false for every display name.
     */
    public static DataSourceType fromDisplayName(String displayName) {
        DataSourceType[] values = values();
        for (DataSourceType value : values) {
            if (value.displayName.equals(displayName)) {
                return value;
            }
        }

        return null;
    }

    public int getID() {
        return id;
    }

    public String getName() {
        return displayName;
    }

    /**
     * Printing or concatenating a constant shows its display name, such as "Amazon RDS" rather
     * than AMAZONRDS. Because of this, valueOf(toString()) fails for such constants, and
     * fromDisplayName is the way to map the text back.
     */
    @Override
    public String toString() {
        return displayName;
    }

}
