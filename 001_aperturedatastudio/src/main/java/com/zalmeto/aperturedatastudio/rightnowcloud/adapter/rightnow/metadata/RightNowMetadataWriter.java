package com.zalmeto.aperturedatastudio.rightnowcloud.adapter.rightnow.metadata;

import javax.xml.stream.XMLStreamException;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.ErrorFactory;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.metadata.MetadataWriter;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.rightnow.RightNowAdapterOptions;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.rightnow.RightNowSession;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.rightnow.soap.Cardinality;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.rightnow.soap.CsvTables;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.rightnow.soap.DataType;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.rightnow.soap.KeyType;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.rightnow.soap.MetaDataAttribute;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.rightnow.soap.MetaDataClass;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.rightnow.soap.MetaDataRelationship;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.rightnow.soap.Navigability;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.rightnow.soap.QualifiedType;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.rightnow.soap.SoapAccessLevel;
import com.zalmeto.aperturedatastudio.rightnowcloud.error.SchemaException;
import com.zalmeto.aperturedatastudio.rightnowcloud.sql.SqlTypeNames;
import com.zalmeto.aperturedatastudio.rightnowutil.LogUtil;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Stack;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Converts Cloud Metadata to "native" Cloud metadata.
 */
public class RightNowMetadataWriter extends MetadataWriter {

    // provides the revision string as a literal
    private static String revision;

    static {
        RightNowMetadataWriter.revision = "$Revision$";
    }

    // the xml namespace prefix
    private static final String NAMESPACE_PREFIX = "rightnow";

    // the name of the name field
    private static final String NAME_KEY = "Name";

    // the metadata that we are converting
    private final RightNowMetadata sourceMetadata;

    // the list of names that should be excluded from the metadata
    // this list is only used for objects that use no namespace
    private final HashSet<String> excludedNames;

    /**
     * An empty list exposes every custom namespace.
     */
    private final List<String> includedNames;   // the list of metadata namespaces included in the refresh

    /**
     * Set by writeDocument. findNode returns null until then.
     */
    private HashMap<String, MetaDataClass> nodesByName;
    /**
     * Shared scratch buffer for joinPath, addRelations, writeTable and writeColumn. Every use
     * starts with setLength(0), so a caller must take toString() before anything else touches the
     * buffer. walkAttributes keeps the joinPath result as a String for this reason.
     */
    private StringBuilder buffer;

    // connection for querying Analytics reports & CSV schema
    private final RightNowSession connection;

    // how custom named id fields are mapped to columns
    private final int describeLevel;

    // The way to map column names from Names objects to database columns
    private final int nameStrategy;

    /**
     * "Level" plus one digit is 6 characters and plus two digits is 7. Only Level1 to Level12 are
     * accepted.
     */
    public static final String LEVEL_PREFIX = "Level";
    // Lengths of the hierarchy level names LevelX and LevelXX
    public static final int LEVEL_NAME_LENGTH = LEVEL_PREFIX.length() + 1;
    public static final int LEVEL_NAME_MAX_LENGTH = LEVEL_NAME_LENGTH + 1;

    // used to track fields that are identifier fields
    public HashSet<String> idFieldNames;

    /**
     * Maximum lengths for columns whose length is not published, keyed by the table-qualified column name.
     */
    private final static HashMap<String, Integer> MAX_LENGTHS = new HashMap<String, Integer>();

    static {
        // Keys are the table name plus "." plus the column path, exactly as applyMaxLength builds
        // them. A hit overrides the attribute's own length.
        MAX_LENGTHS.put("Account.Signature", 4000);
        MAX_LENGTHS.put("AnalyticsReport.Columns.Description", 1048576);
        MAX_LENGTHS.put("AnalyticsReport.Columns.Heading", 1048576);
        MAX_LENGTHS.put("AnalyticsReport.Filters.Values", 1048576);
        MAX_LENGTHS.put("Answer.Comments", 4000);
        MAX_LENGTHS.put("Answer.Comment", 4000);
        MAX_LENGTHS.put("Answer.CommonComments", 4000);
        MAX_LENGTHS.put("Answer.CommonComment", 4000);
        MAX_LENGTHS.put("Answer.Keywords", 4000);
        MAX_LENGTHS.put("Answer.Question", 1048576);
        MAX_LENGTHS.put("Answer.Solution", 1048576);
        MAX_LENGTHS.put("Answer.URL", 4000);
        MAX_LENGTHS.put("Asset.Description", 4000);
        MAX_LENGTHS.put("Answer.Banner.Text", 4000);
        MAX_LENGTHS.put("Contact.Banner.Text", 4000);
        MAX_LENGTHS.put("Incident.Banner.Text", 4000);
        MAX_LENGTHS.put("Opportunity.Banner.Text", 4000);
        MAX_LENGTHS.put("Organization.Banner.Text", 4000);
        MAX_LENGTHS.put("ConnectError.ErrorDescription", 1048576);
        MAX_LENGTHS.put("ConnectErrorDetail.ErrorMessage", 1048576);
        MAX_LENGTHS.put("DistributionEmailAddress.Comment", 4000);
        MAX_LENGTHS.put("DistributionEmailList.Comment", 4000);
        MAX_LENGTHS.put("DistributionEmailListAddress.Comment", 4000);
        MAX_LENGTHS.put("Account.Emails.Certificate", 4000);
        MAX_LENGTHS.put("Contact.Emails.Certificate", 4000);
        MAX_LENGTHS.put("EventSubscription.EndPoint", 4000);
        MAX_LENGTHS.put("EventSubscription.ObjectShape", 1048576);
        MAX_LENGTHS.put("EventSubscription.ObjectShapeXml", 1048576);
        MAX_LENGTHS.put("Answer.FileAttachments.ContentType", 128);
        MAX_LENGTHS.put("Contact.FileAttachments.ContentType", 128);
        MAX_LENGTHS.put("Incident.FileAttachments.ContentType", 128);
        MAX_LENGTHS.put("Opportunity.FileAttachments.ContentType", 128);
        MAX_LENGTHS.put("Organization.FileAttachments.ContentType", 128);
        MAX_LENGTHS.put("Answer.FileAttachments.URL", 4000);
        MAX_LENGTHS.put("Contact.FileAttachments.URL", 4000);
        MAX_LENGTHS.put("Incident.FileAttachments.URL", 4000);
        MAX_LENGTHS.put("Opportunity.FileAttachments.URL", 4000);
        MAX_LENGTHS.put("Organization.FileAttachments.URL", 4000);
        MAX_LENGTHS.put("Incident.ReferenceNumber", 13);
        MAX_LENGTHS.put("Variable.InterfaceValues.Value", 4000);
        MAX_LENGTHS.put("SalesProduct.Descriptions.LabelText", 4000);
        MAX_LENGTHS.put("ServiceCategory.Descriptions.LabelText", 4000);
        MAX_LENGTHS.put("ServiceDisposition.Descriptions.LabelText", 4000);
        MAX_LENGTHS.put("ServiceProduct.Descriptions.LabelText", 4000);
        MAX_LENGTHS.put("MailMessageBody.Html", 1048576);
        MAX_LENGTHS.put("MailMessageBody.Text", 1048576);
        MAX_LENGTHS.put("Answer.Notes.Text", 1048576);
        MAX_LENGTHS.put("Contact.Notes.Text", 1048576);
        MAX_LENGTHS.put("Incident.Notes.Text", 1048576);
        MAX_LENGTHS.put("Opportunity.Notes.Text", 1048576);
        MAX_LENGTHS.put("Organization.Notes.Text", 1048576);
        MAX_LENGTHS.put("Opportunity.LeadRejectDescription", 4000);
        MAX_LENGTHS.put("Opportunity.Summary", 4000);
        MAX_LENGTHS.put("Opportunity.WinLossDescription", 4000);
        MAX_LENGTHS.put("Opportunity.Quotes.Comment", 4000);
        MAX_LENGTHS.put("Opportunity.Quotes.SentTo", 4000);
        MAX_LENGTHS.put("Opportunity.Quotes.LineItems.AdjustedDescription", 4000);
        MAX_LENGTHS.put("Opportunity.Quotes.LineItems.Comment", 4000);
        MAX_LENGTHS.put("Opportunity.Quotes.LineItems.OriginalDescription", 4000);
        MAX_LENGTHS.put("PurchasedProduct.Comment", 4000);
        MAX_LENGTHS.put("SalesProduct.Schedules.Comment", 4000);
        MAX_LENGTHS.put("SalesTerritory.Comment", 4000);
        MAX_LENGTHS.put("SSOIdentityProvider.EntityID", 4000);
        MAX_LENGTHS.put("SSOIdentityProvider.LogoutServiceURL", 4000);
        MAX_LENGTHS.put("SSOIdentityProvider.SSOServiceURL", 4000);
        MAX_LENGTHS.put("SSOServiceProvider.AssertionAudienceRestriction", 4000);
        MAX_LENGTHS.put("SSOServiceProvider.AssertionConsumerServiceURL", 4000);
        MAX_LENGTHS.put("SSOServiceProvider.EntityIDURL", 4000);
        MAX_LENGTHS.put("SSOServiceProvider.LogoutServiceURL", 4000);
        MAX_LENGTHS.put("SSOServiceApplication.ApplicationURL", 4000);
        MAX_LENGTHS.put("SSOServiceApplication.Description", 4000);
        MAX_LENGTHS.put("Task.Comment", 4000);
        MAX_LENGTHS.put("Incident.Threads.MailHeader", 1048576);
        MAX_LENGTHS.put("Incident.Threads.Text", 1048576);
        MAX_LENGTHS.put("Incident.BilledMinutes.Comment", 4000);
        MAX_LENGTHS.put("Country.Abbreviation", 3);
        MAX_LENGTHS.put("Country.ISOCode", 2);
        MAX_LENGTHS.put("Country.PhoneCode", 10);
        MAX_LENGTHS.put("Country.PhoneMask", 80);
        MAX_LENGTHS.put("Configuration.Name", 1048576);
        MAX_LENGTHS.put("Configuration.Value", 1048576);
        MAX_LENGTHS.put("MessageBase.Name", 1048576);
        MAX_LENGTHS.put("MessageBase.Value", 1048576);
        MAX_LENGTHS.put("SystemInformation.XdbcDriverInformation.OperationParameters.Value", 4000);

    }

    /**
     * Create a new instance
     *
     * @param sourceMetadata the metadata we are converting
     * @param includedNames  only tne list of custom metadata namespaces included in the refresh
     * @param excludedNames  the list of excluded objects (only applies to objects using no namespace)
     * @param connection     the main cloud connection
     * @param options        the adapter options in effect
     */
    RightNowMetadataWriter(RightNowMetadata sourceMetadata, List<String> includedNames, HashSet<String> excludedNames, RightNowSession connection, RightNowAdapterOptions options) {
        // Options are read once, so later changes to the options do not affect this writer.
        super(connection.getErrorFactory());
        this.sourceMetadata = sourceMetadata;
        this.excludedNames = excludedNames;
        buffer = new StringBuilder();
        this.includedNames = includedNames;
        this.connection = connection;
        this.describeLevel = options.getMapCustomNamedIdFields();
        this.nameStrategy = options.getNamedIdBehavior();
        this.idFieldNames = new HashSet<>();
    }

    /**
     * Write the document to the specified output stream.
     *
     * @throws SchemaException exception from writing
     */
    final void writeDocument(List<MetaDataClass> metaClasses, OutputStream stream) throws SchemaException {
        // The steps must run in this order. The first pass fills nodesByName, which findNode needs
        // during buildTable. Hierarchy level columns and nested tables are added before
        // linkRelations, because linking only keeps relations whose target table and column exist.
        // Tables are written last.
        try {
            int size = metaClasses.size();
            nodesByName = new LinkedHashMap<String, MetaDataClass>(size);
            MetaDataClass metaClass;
            QualifiedType qualifiedName;
            String typeName;
            for (int i = 0; i < size; i++) {
                metaClass = metaClasses.get(i);
                // register the class
                qualifiedName = metaClass.getName();
                typeName = qualifiedName.getTypeName();
                // only add them to the list here if they belong to the base namespace and
                // type name ends in "ID" or starts with "Named", or if they are exposed.
                // Ensures we keep all the "NamedType" classes.
                if (RightNowMetadata.isBaseNamespace(qualifiedName.getNamespace()) && (typeName.endsWith("ID") || typeName.startsWith("Named")) || isExposed(metaClass.getName())) {
                    // findNode looks this map up with plain type names such as "NamedID" and
                    // "NamedIDList".
                    nodesByName.put(RightNowMetadata.getQualifiedName(qualifiedName), metaClass);
                }
            }

            writeHeader(stream);
            startElement("Native");
            writeNamespace((String) null, "http//datadirect.com/cloud/native");
            writeNamespace(RightNowMetadataWriter.NAMESPACE_PREFIX,
                    "http://datadirect.com/cloud/native/rightnow");
            // version number of the native metadata format
            writeIntElement("version", 5);
            // set up the table collector
            int classCount = metaClasses.size();
            // A HashMap: tables are written in hash order, not in input order.
            HashMap<String, Table> tables = new HashMap<String, Table>(classCount);
            // only expose the classes we want
            Table table;
            for (int i = 0; i < classCount; i++) {
                metaClass = metaClasses.get(i);
                if (isExposed(metaClass.getName())) {
                    table = buildTable(metaClass);
                    // this recursively adds any child tables so there is no need to iterate
                    registerTable(tables, table);
                }
            }
            // Perform tasks needed for hierarchy columns
            addHierarchyLevelColumns(tables);
            // build tables for object level nested data
            buildTables(nodesByName, tables);

            // all the tables are now present, walk the list linking tables and columns
            linkRelations(tables);
            // now write out all the tables
            String tableName;
            // Only tables with columns are written.
            for (Iterator<String> it = tables.keySet().iterator(); it.hasNext(); ) {
                tableName = it.next();
                table = tables.get(tableName);
                // A table with no columns produces no Object element, for example when every
                // describe for it failed.
                if (table.columns.size() > 0)
                    writeTable(table);
            }

            // Closes "Native" before the document ends.
            endElement();
            endDocument();
        } catch (XMLStreamException ex) {
            throw ErrorFactory.xmlError(ex);
        }
    }

    /**
     * Builds the tables for "nested" objects like: Fields, Questions, Notes etc
     */
    private final void buildTables(HashMap<String, MetaDataClass> metaClassesByName, HashMap<String, Table> tables) {

        // Objects with no class of their own are described over the session and turned into
        // read-only tables. The list is the fixed names below plus the analytics report
        // operations. SubTable rows are flattened into the owning table, except for "...List" sub
        // tables, which describeNestedColumns turns into separate tables.
        ArrayList<Table> tableList = new ArrayList<Table>();
        List<String> objectNames = new ArrayList<String>();
        objectNames.add("Incident.Transactions");
        objectNames.add("Contact.Transactions");
        objectNames.add("Opportunity.Transactions");
        objectNames.add("Organization.Transactions");
        objectNames.add("Task.Transactions");
        objectNames.add("Incident.PerformanceRecords");
        // make some special objects exposed
        objectNames.add("SystemInformation");
        objectNames.add("DeletedRecordInformation");
        objectNames.add("DistributionEmailList");

        // read from the RightNow metadata the analytics report operations (tables) to expose
        String rnowReportOperations = this.connection.getObjectParser().getManagedObjects();
        // The operations arrive as one comma-separated string. Null or blank means none. Entries
        // are used as split, without trimming, and a name already in the list is not added twice.
        if (rnowReportOperations != null && !rnowReportOperations.trim().equals("")) {
            for (String operation : rnowReportOperations.split(",")) {
                if (!objectNames.contains(operation))
                    objectNames.add(operation);
            }
        }
        //then query all the describe result of each nested-object, such as Incident.Answers has a column 'Answers' with type 'SubTable' which could be
        //considered as a nested-object and would be expanded into its own columns.
        for (String objectName : objectNames) {
            CsvTables describeResults = null;

            try {
                describeResults = this.connection.queryCsvWithMode("describe " + objectName, true);
            } catch (SchemaException ex) {
                //fail to describe this nested-object; in strict mode stop, otherwise log and continue with the next nested object.
                if (this.connection.getStatementMode() == 2) {
                    // In statement mode 2 one failed describe abandons the whole method.
                    // Registration happens only in the final loop, so tables already collected in
                    // tableList are not registered either.
                    return;
                }
                // Outside strict mode a failed describe only drops this one object.
                Logger.getLogger("datadirect.cloud.adapter").log(Level.CONFIG, "The following object did not exist when being described: " + objectName + ", so this table was not exposed.", ex);
                continue;
            }
            // create the table for this
            Table table = new Table();
            table.name = objectName;
            table.namespace = "urn:objects.ws.rightnow.com/v1_4";
            table.canDelete = false;
            table.canUpdate = false;
            table.canInsert = false;
            table.canQuery = true;
            // A name without a dot is top level. Only top-level objects get relationships for
            // their SubTable columns.
            Boolean topLevel = false;
            String tableName = objectName;
            if (!objectName.contains(".")) {
                topLevel = true;
            } else {
                // easiest way to copy all of the columns from the parent is
                // to use copyColumnsFromParent on the child table
                String parentName = objectName.substring(0, objectName.indexOf("."));
                // The parent is the segment before the first dot. Example: "Incident.Transactions"
                // gives "Incident".
                MetaDataClass parentMetaDataClass = metaClassesByName.get(parentName);
                // quick check to make sure parent exists as a metadata class otherwise move on
                if (parentMetaDataClass != null) {
                    table.metaDataClasses.add(parentMetaDataClass);
                    // parentTable may be null when the parent class was kept in nodesByName but
                    // never registered. copyColumnsFromParent then copies nothing.
                    Table parentTable = tables.get(parentName);
                    copyColumnsFromParent(parentTable, table);
                }

            }

            // This class describes the table itself. For a dotted name it comes after the parent's
            // class, so metaDataClasses.getFirst() is the parent's class.
            QualifiedType qualifiedName = new QualifiedType();

            qualifiedName.setNamespace(table.namespace);
            qualifiedName.setTypeName(table.name);
            MetaDataClass metaClass = new MetaDataClass();

            metaClass.setCanCreate(table.canInsert);
            metaClass.setCanDestroy(table.canDelete);
            metaClass.setCanGet(table.canQuery);
            metaClass.setCanUpdate(table.canUpdate);
            metaClass.setName(qualifiedName);
            table.metaDataClasses.add(metaClass);


            ArrayList<MetaDataAttribute> atttributes = new ArrayList<MetaDataAttribute>();
            // describe up for columns and types
            ArrayList<String> rows = describeResults.getTables().get(0).getRows();
            for (String row : rows) {
                String attributes[] = row.split(",");
                String columName = attributes[0];
                String typeName = attributes[1];
                String objName = null;
                if (attributes.length > 2)
                    objName = attributes[2];
                if (typeName.equals("SubTable")) {
                    // Top-level SubTable columns get a "column." prefix on their nested columns.
                    // Nested objects get none. Example: the row "Foo,SubTable,Bar" at top level
                    // yields columns "Foo.X" and a relationship named "Bar" to Foo's ID.
                    String parentName = "";

                    //relation only exists in top level object
                    if (topLevel) {
                        MetaDataRelationship relationship = new MetaDataRelationship();
                        relationship.setMyCardinality(Cardinality.ZERO_OR_MORE);
                        relationship.setMyKeyType(KeyType.FOREIGN_RELATION);
                        relationship.getMyKeyAttributes().add(columName);
                        relationship.setName(objName);
                        relationship.setNavigability(Navigability.OUTGOING);
                        relationship.setOtherClassCardinality(Cardinality.ONE);
                        QualifiedType otherClassName = new QualifiedType();
                        otherClassName.setNamespace(table.namespace);
                        otherClassName.setTypeName(columName);

                        relationship.setOtherClassName(otherClassName);
                        relationship.getOtherClassKeyAttributes().add("ID");
                        relationship.setOtherClassKeyType(KeyType.PRIMARY);
                        metaClass.addRelationship(relationship);
                        // Example: "Answers" gives the prefix "Answers.".
                        parentName = parentName.concat(columName + ".");
                    } else {
                        //Store metaDataClasses here for future use.
                        MetaDataClass newMetaClass = new MetaDataClass();

                        // For a nested object no relationship is made. A class named after the
                        // SubTable column is added to the table instead.
                        QualifiedType name0 = new QualifiedType();
                        name0.setNamespace(table.namespace);
                        name0.setTypeName(columName);
                        newMetaClass.setCanCreate(table.canInsert);
                        newMetaClass.setCanDestroy(table.canDelete);
                        newMetaClass.setCanGet(table.canQuery);
                        newMetaClass.setCanUpdate(table.canUpdate);
                        newMetaClass.setName(name0);
                        table.metaDataClasses.add(newMetaClass);
                    }
                    // describe the next nested-level object for its columns
                    ArrayList<Column> nestedColumns = describeNestedColumns(objName, parentName, table, tableList);
                    // now add the columns for the containing objects, appends them together
                    for (Iterator<Column> it2 = nestedColumns.iterator(); it2.hasNext(); ) {
                        Column childColumn = it2.next();
                        // A nested column whose name is already present replaces the earlier
                        // column, while its attribute is still appended to the list.
                        table.columns.put(childColumn.name, childColumn);
                        // this is the metadata for one column.
                        MetaDataAttribute attribute = new MetaDataAttribute();
                        attribute.setDataType(DataType.fromTypeName(childColumn.nativeType));
                        attribute.setDataTypeName(childColumn.nativeType);
                        attribute.setName(childColumn.name);
                        attribute.setUsageOnCreate(SoapAccessLevel.NOT_ALLOWED);
                        attribute.setUsageOnUpdate(SoapAccessLevel.NOT_ALLOWED);
                        attribute.setUsageOnDestroy(SoapAccessLevel.NOT_ALLOWED);
                        attribute.setUsageOnGet(SoapAccessLevel.ALLOWED);
                        applyMaxLength(table.name, attribute.getName(), attribute);
                        atttributes.add(attribute);
                    }
                } else if (typeName.equals("Table")) {
                    // child tables are skipped here
                    continue;
                } else {
                    // the column is added to the table and the metadata
                    Column column = new Column();
                    column.name = columName;
                    column.createUsage = SoapAccessLevel.NOT_ALLOWED;
                    column.destroyUsage = SoapAccessLevel.NOT_ALLOWED;
                    column.getUsage = SoapAccessLevel.ALLOWED;
                    column.updateUsage = SoapAccessLevel.NOT_ALLOWED;
                    // Describe type names are upper-cased before lookup.
                    column.sqlTypeCode = RightNowTypes.typeCodeOf(typeName.toUpperCase());
                    column.nativeType = typeName.toUpperCase();
                    column.sqlType = SqlTypeNames.nameOf(RightNowTypes.sqlTypeOf(column.sqlTypeCode));
                    column.nullable = true;
                    // idCounter may already have been advanced by copyColumnsFromParent, so ID
                    // follows the copied parent keys.
                    if (columName.equals("ID"))
                        column.primaryKeyOrdinal = table.idCounter++;
                    table.columns.put(column.name, column);

                    // this block of code converts the column to a MetaDataAttribute
                    MetaDataAttribute attribute = new MetaDataAttribute();
                    attribute.setDataType(DataType.fromTypeName(column.nativeType));
                    attribute.setDataTypeName(column.nativeType);
                    attribute.setName(column.name);
                    attribute.setUsageOnCreate(SoapAccessLevel.NOT_ALLOWED);
                    attribute.setUsageOnUpdate(SoapAccessLevel.NOT_ALLOWED);
                    attribute.setUsageOnDestroy(SoapAccessLevel.NOT_ALLOWED);
                    attribute.setUsageOnGet(SoapAccessLevel.ALLOWED);
                    applyMaxLength(table.name, attribute.getName(), attribute);
                    atttributes.add(attribute);
                }
            }
            // add this table to the list
            metaClass.setAttributes(atttributes);
            // Tables are collected here and registered only after the loop.
            tableList.add(table);
        }

        // Tables are registered only here, after every object has been described. tableList also
        // holds the "...List" tables made by describeNestedColumns, and they come before their
        // owning table because the recursion runs first. A later table with the same name replaces
        // an earlier one in the map.
        for (int i = 0; i < tableList.size(); i++) {
            registerTable(tables, tableList.get(i));
        }

    }

    /**
     * Recursive method to describe nested objects
     */
    private final ArrayList<Column> describeNestedColumns(String objectName, String parentName, Table parentTable, ArrayList<Table> tableList) {
        // create table for this column
        ArrayList<Column> columns = new ArrayList<Column>();
        // describe this child table
        CsvTables describeResults = null;
        // Returns the columns of a SubTable so that the caller can merge them, named with
        // parentName as prefix. A SubTable whose column name ends in "List" becomes a separate
        // table in tableList instead. The recursion follows describe results with no depth limit,
        // so it ends only when the nested objects stop naming further SubTables. A failed describe
        // is logged in every statement mode and returns the columns gathered so far.
        try {
            describeResults = this.connection.queryCsvWithMode("describe " + objectName, true);
            ArrayList<String> rows = describeResults.getTables().get(0).getRows();
            for (String row : rows) {
                String attributes[] = row.split(",");
                String columnName = attributes[0];
                String typeName = attributes[1];
                String objName = null;
                if (attributes.length > 2)
                    objName = attributes[2];
                // The "List" suffix decides between a separate table and inline columns.
                if (typeName.equals("SubTable") && (columnName.endsWith("List"))) {
                    // This is a sub table columns will be in a child table

                    //  first, create the child table
                    Table table = new Table();
                    table.name = objectName;
                    table.namespace = "urn:objects.ws.rightnow.com/v1_4";
                    table.canDelete = false;
                    table.canUpdate = false;
                    table.canInsert = false;
                    table.canQuery = true;
                    // add the parents metaDataClasses
                    table.metaDataClasses.add(parentTable.metaDataClasses.getFirst());
                    // create metadata attributes
                    ArrayList<MetaDataAttribute> atttributes = new ArrayList<MetaDataAttribute>();
                    MetaDataClass metaDataClass = new MetaDataClass();

                    QualifiedType qualifiedName1 = new QualifiedType();

                    qualifiedName1.setNamespace(parentTable.namespace);
                    qualifiedName1.setTypeName(columnName);

                    metaDataClass.setCanCreate(parentTable.canInsert);
                    metaDataClass.setCanDestroy(parentTable.canDelete);
                    metaDataClass.setCanGet(parentTable.canQuery);
                    metaDataClass.setCanUpdate(parentTable.canUpdate);

                    metaDataClass.setName(qualifiedName1);

                    // The columns of a list table carry no prefix.
                    ArrayList<Column> nestedColumns = describeNestedColumns(objName, "", table, tableList);
                    // now add the columns for the containing objects, appends them together
                    for (Iterator<Column> it2 = nestedColumns.iterator(); it2.hasNext(); ) {
                        Column childColumn = it2.next();
                        table.columns.put(childColumn.name, childColumn);
                        // this is the metadata for one column.
                        MetaDataAttribute attribute = new MetaDataAttribute();
                        attribute.setDataType(DataType.fromTypeName(childColumn.nativeType));
                        attribute.setDataTypeName(childColumn.nativeType);
                        attribute.setName(childColumn.name);
                        attribute.setUsageOnCreate(SoapAccessLevel.NOT_ALLOWED);
                        attribute.setUsageOnUpdate(SoapAccessLevel.NOT_ALLOWED);
                        attribute.setUsageOnDestroy(SoapAccessLevel.NOT_ALLOWED);
                        attribute.setUsageOnGet(SoapAccessLevel.ALLOWED);
                        applyMaxLength(table.name, attribute.getName(), attribute);
                        atttributes.add(attribute);
                    }
                    metaDataClass.setAttributes(atttributes);

                    // copy the columns from the parent - need to do this here so that the parent
                    // table relationships are preserved
                    copyColumnsFromParent(parentTable, table);
                    // add the class to the table
                    table.metaDataClasses.add(metaDataClass);
                    // finally add the table to the list
                    tableList.add(table);
                } else if (typeName.equals("SubTable")) {
                    // in this case the child columns just get mixed into the parent
                    // a full path will be used to describe them
                    ArrayList<Column> nestedColumns = describeNestedColumns(objName, parentName.concat(columnName + "."), parentTable, tableList);
                    // now add the columns for the containing objects, appends them together
                    for (Iterator<Column> it = nestedColumns.iterator(); it.hasNext(); ) {
                        Column childColumn = it.next();
                        columns.add(childColumn);
                    }
                } else if (typeName.equals("Table")) {
                    // child tables are skipped here
                    continue;
                } else {
                    // In this case the column gets added to the column collection in a special way
                    // with the full path prefixed as part of the name
                    Column column = new Column();
                    // Example: prefix "Answers." and column "Summary" give "Answers.Summary".
                    column.name = parentName + columnName;
                    column.createUsage = SoapAccessLevel.NOT_ALLOWED;
                    column.destroyUsage = SoapAccessLevel.NOT_ALLOWED;
                    column.getUsage = SoapAccessLevel.ALLOWED;
                    column.updateUsage = SoapAccessLevel.NOT_ALLOWED;
                    column.sqlTypeCode = RightNowTypes.typeCodeOf(typeName.toUpperCase());
                    column.nativeType = typeName.toUpperCase();
                    column.sqlType = SqlTypeNames.nameOf(RightNowTypes.sqlTypeOf(column.sqlTypeCode));
                    column.nullable = true;
                    // Only an unprefixed "ID" becomes a key, so "Answers.ID" gets no ordinal. The
                    // ordinal is drawn from the table that will own the column.
                    if (column.name.equals("ID"))
                        column.primaryKeyOrdinal = parentTable.idCounter++;
                    columns.add(column);
                }
            }
        } catch (SchemaException ex) {
            // A failed nested describe never aborts the caller.
            LogUtil.log(Logger.getLogger("datadirect.cloud.adapter"), Level.CONFIG, "Describe call failed for the following object: " + objectName + ", so this subtable was not exposed.", ex);
        }
        return columns;
    }

    /**
     * Child tables are registered under their own names, depth first. A name registered twice
     * keeps the last table.
     */
    private final void registerTable(HashMap<String, Table> tables, Table table) {
        tables.put(table.name, table);
        for (Iterator<String> it = table.childTables.keySet().iterator(); it.hasNext(); ) {
            String objName = it.next();
            registerTable(tables, table.childTables.get(objName));
        }
    }


    /**
     * This method walks through all of the relations that were collected during the build of
     * the object model and matches them up.  Relations whose target table or column is missing
     * are dropped, missing converse relations are added, and child navigation is disabled
     * where the parent exposes more than one key column.
     */
    private final void linkRelations(HashMap<String, Table> tables) {
        // orphans and additions stay empty between columns because both are cleared at the end of
        // each column.
        String colName;
        String relName;
        List<String> orphans = new ArrayList<String>();
        List<Relation> additions = new ArrayList<Relation>();
        // walk through all of the tables
        for (Iterator<String> it = tables.keySet().iterator(); it.hasNext(); ) {
            String tabName = it.next();
            Table table = tables.get(tabName);
            // walk through all of the columns for this table
            for (Iterator<String> it2 = table.columns.keySet().iterator(); it2.hasNext(); ) {
                colName = it2.next();
                Column column = table.columns.get(colName);
                // walk though the relations
                for (Iterator<String> it3 = column.relations.keySet().iterator(); it3.hasNext(); ) {
                    relName = it3.next();
                    Relation relation = column.relations.get(relName);
                    // get the converse direction for the relation, this the one we need to ensure exists
                    int converseDirection = 0;
                    if (relation.direction == Relation.PARENT)
                        converseDirection = Relation.CHILD;
                    else {
                        // direction is "child", therefore we need to check that
                        // there is only ONE key column on this table,
                        // otherwise we need to disable navigation
                        List<Column> columns = getExposedColumns(table);
                        // Key columns are those with a primaryKeyOrdinal. Example: a table with ID
                        // and one copied parent key has two, so its child-side relations cannot
                        // navigate.
                        if (columns.size() > 1) {
                            relation.canNavigate = false;
                        }
                        converseDirection = Relation.PARENT;
                    }
                    // get the table for the object referenced by this relation
                    Table relatedTable = tables.get(relation.objectName);
                    // if the table is NULL then the relation cannot be used, so add it to a list
                    // of relations to be killed, we will remove the relation from the column once
                    // we are not iterating
                    if (relatedTable == null) {
                        orphans.add(relName);
                        continue;
                    }
                    // get the column referenced by the relation
                    Column relatedColumn = relatedTable.columns.get(relation.fieldName);
                    if (relatedColumn == null) {
                        // the related column is not actually present, we can't do anything with this
                        // so kill the relationship
                        orphans.add(relName);
                        continue;
                    }
                    // from here we are ready to find the corresponding column and then
                    // perform the linking operation
                    boolean found = false;
                    for (Iterator<String> it4 = relatedColumn.relations.keySet().iterator(); it4.hasNext(); ) {
                        String foreignRelName = it4.next();
                        Relation foreignRelation = relatedColumn.relations.get(foreignRelName);
                        // A match needs the converse direction, this table as object and this
                        // column as field.
                        if (foreignRelation.direction == converseDirection && foreignRelation.objectName.equals(tabName) && foreignRelation.fieldName.equals(colName)) {
                            // there is a relation that refers to the current column, we are done here
                            found = true;
                            break;
                        }
                    }
                    // if the converse relation was not found then we need to add it
                    if (!found) {
                        // A fabricated converse never navigates and is named after the original
                        // with a "Fabricated" prefix. Example: "Org" gives "FabricatedOrg".
                        Relation fabricated = new Relation();
                        fabricated.canNavigate = false;
                        fabricated.fieldName = colName;
                        fabricated.isPrimary = false;
                        fabricated.isForeignKey = false;
                        fabricated.cascadeDelete = false;
                        fabricated.relationName = "Fabricated" + relName;
                        fabricated.objectName = tabName;
                        fabricated.direction = converseDirection;

                        // for a recursive relation add it after iterating
                        if (relatedColumn == column) {
                            // A self-referencing relation targets the very map being iterated, so
                            // its converse is held back until the loop ends.
                            additions.add(fabricated);
                        } else {
                            // add the new relation and continue
                            relatedColumn.relations.put(fabricated.relationName, fabricated);
                        }
                    }
                }
                // after walking all of the relations, we can fix the dead relations
                int count = orphans.size();
                // Orphaned relations are removed only after the iteration over column.relations
                // has finished. Removing them during the iteration would throw
                // ConcurrentModificationException. Both lists are cleared per column so that names
                // do not carry over to the next column.
                if (count > 0) {
                    for (int i = 0; i < count; i++)
                        column.relations.remove(orphans.get(i));
                    // and release the orphans
                    orphans.clear();
                }
                // after walking all of the relations, we can re-add the recursions
                count = additions.size();
                if (count > 0) {
                    for (int i = 0; i < count; i++) {
                        Relation r = additions.get(i);
                        column.relations.put(r.relationName, r);
                    }
                    // and release the additions
                    additions.clear();
                }
            }
        }
    }

    /**
     * Two passes. The first collects, per table, the distinct path prefixes of NamedIDHierarchy
     * columns. The second runs one report query per prefix and adds Level1 to Level12 columns for
     * the level headings it returns. It then drops ID or Name if the result has no such heading.
     */
    private final void addHierarchyLevelColumns(HashMap<String, Table> tables) {
        HashMap<String, List<String>> tablesAndLevels = new HashMap<String, List<String>>();
        List<String> levels = new ArrayList<>();

        // Look through all the tables to see if they have a special hierarchical column.
        for (String tabName : tables.keySet()) {
            Table table = tables.get(tabName);
            // Walk through all columns for the table
            for (String colName : table.columns.keySet()) {
                Column column = table.columns.get(colName);
                // The prefix is the column path up to the last dot. Example: "Product.ID" gives
                // "Product", and "ID" gives "".
                int prefixIndex = column.name.lastIndexOf(".");
                // Walk through all metadata classes under a column looking for hierarchy-related types
                for (MetaDataClass metaClass : column.metaDataClasses) {
                    String typeName = metaClass.getName().getTypeName();
                    // In Opportunity, there are fields named *Hierarchy with type NamedIDList instead of
                    // NamedIDHierarchyList. That exception is being handled explicitly as follows.
                    if (typeName.contentEquals("NamedIDHierarchy") || (tabName.startsWith("Opportunity.") && tabName.endsWith("Hierarchy") && typeName.contentEquals("NamedIDList"))) {
                        // Remove last dot on name
                        String levelPrefix;
                        if (prefixIndex < 0)
                            prefixIndex = 0;
                        levelPrefix = colName.substring(0, prefixIndex);
                        if (!levels.contains(levelPrefix))
                            levels.add(levelPrefix);
                        break;
                    }
                }
            }
            // A new list is started per table so that tables never share prefixes.
            if (levels.size() > 0) {
                tablesAndLevels.put(tabName, levels);
                levels = new ArrayList<>();
            }
        }

        // Now add the level columns to the metadata
        for (String tableName : tablesAndLevels.keySet()) {
            Table table = tables.get(tableName);
            // Level columns should not be added if the table is not queryable
            if (!table.canQuery) continue;
            for (String levelPrefix : tablesAndLevels.get(tableName)) {
                // Need to check if hierarchy fields exist by executing the following query
                // 'use report; select <table name>[.<level prefix>].* From <table base name> where 0 = 1'
                String tableBaseName;
                // Example: table "Incident.Product" with prefix "Foo" queries "USE report; SELECT
                // Incident.Product.Foo.* FROM Incident WHERE 0 = 1". The condition 0 = 1 returns
                // headings only, with no rows.
                if (table.name.contains("."))
                    tableBaseName = table.name.substring(0, table.name.indexOf('.'));
                else
                    tableBaseName = table.name;
                // a single query retrieves all hierarchy columns
                String levelQuery = "USE report; SELECT " + table.name;
                if (levelPrefix.length() != 0) {
                    levelQuery += "." + levelPrefix;
                }
                levelQuery += ".* FROM " + tableBaseName + " WHERE 0 = 1";
                String[] levelColumns;
                try {
                    // A failed query skips only this prefix and leaves the table's columns
                    // untouched.
                    CsvTables levelResults = this.connection.executeCsvQuery(levelQuery, false, true);
                    levelColumns = levelResults.getTables().get(0).getColumns().split(",");
                } catch (SchemaException ex) {
                    LogUtil.log(Logger.getLogger("datadirect.cloud.adapter"), Level.CONFIG, "NamedIdHeirarchy query failed for: " + levelQuery, ex);
                    continue;
                }

                boolean hasIdField = false;
                boolean hasNameField = false;
                int levelId;

                for (int i = 0; i < levelColumns.length; i++) {

                    // Now building columns from the result of the query
                    if (levelColumns[i].contains(LEVEL_PREFIX) && ((levelColumns[i].length() == LEVEL_NAME_LENGTH || levelColumns[i].length() == LEVEL_NAME_MAX_LENGTH))) {
                        try {
                            // If the string is not a number, NumberFormat should thrown an exception
                            levelId = Integer.parseInt(levelColumns[i].substring(LEVEL_PREFIX.length()));
                        } catch (NumberFormatException e) {
                            levelId = -1;
                        }
                        // Example: "Level0" and "Level13" are rejected, while "Level1" and
                        // "Level12" are kept.
                        if (levelId > 0 && levelId <= 12) {
                            Column levelColumn = new Column();
                            // If there is no prefix for the column, then just set the column name
                            if (levelPrefix.length() == 0)
                                levelColumn.name = levelColumns[i];
                                // Otherwise make sure to use the prefix for this specific hierarchy
                            else
                                levelColumn.name = levelPrefix + "." + levelColumns[i];
                            levelColumn.updateUsage = SoapAccessLevel.NOT_ALLOWED;
                            levelColumn.getUsage = SoapAccessLevel.ALLOWED;
                            levelColumn.destroyUsage = SoapAccessLevel.NOT_ALLOWED;
                            levelColumn.createUsage = SoapAccessLevel.NOT_ALLOWED;
                            // Level columns are read-only, ID typed and start at 1.
                            levelColumn.nativeType = "ID";
                            levelColumn.sqlType = "BIGINT";
                            levelColumn.maxValue = Long.MAX_VALUE;
                            levelColumn.minValue = 1L;
                            levelColumn.nullable = true;
                            // A level column replaces any existing column with the same name.
                            table.columns.put(levelColumn.name, levelColumn);
                        }//If there are no name or id fields for the hierarchies, do not insert those columns
                    } else if (levelColumns[i].equalsIgnoreCase("ID")) {
                        hasIdField = true;
                    } else if (levelColumns[i].equalsIgnoreCase(NAME_KEY)) {
                        hasNameField = true;
                    }

                }//End-for
                // Query does not contain id field for the hierarchies
                if (!hasIdField && table.columns.containsKey("ID")) {
                    // Every ordinal above 0 drops by one. Example: ID 0, A 1, B 2 becomes A 0, B 1
                    // once ID is removed.
                    table.columns.remove("ID");
                    //Lets recalculate the primaryKeyOrdinal after remove the id
                    for (String columnName : table.columns.keySet()) {
                        Column column = table.columns.get(columnName);
                        if (column.primaryKeyOrdinal > 0)
                            column.primaryKeyOrdinal--;
                    }
                }
                // Query does not contain name field for the hierarchies
                if (!hasNameField) {
                    // Name is kept only if the query returned a Name heading, compared
                    // case-insensitively.
                    table.columns.remove(NAME_KEY);
                }
            }//End-for
        }//End-for
    }

    /**
     * Builds a table instance and populates it with data from the meta data class.
     */
    private final Table buildTable(MetaDataClass metaClass) {

        // create the table for this class
        Table table = new Table();
        // Builds one root table per class. Each attribute starts from fresh path lists, because
        // the walk appends to the lists it is given.
        table.metaDataClasses.add(metaClass);
        // now add the attributes
        QualifiedType name = metaClass.getName();
        String namespace = name.getNamespace();
        table.name = RightNowMetadata.getQualifiedName(name);
        table.namespace = namespace;
        table.canInsert = metaClass.isCanCreate();
        table.canUpdate = metaClass.isCanUpdate();
        table.canDelete = metaClass.isCanDestroy();
        table.canQuery = metaClass.isCanGet();

        List<MetaDataAttribute> attributes = metaClass.getAttributes();
        int count = attributes.size();
        for (int i = 0; i < count; i++) {
            MetaDataAttribute attribute = attributes.get(i);
            LinkedList<MetaDataClass> metaDataClasses = new LinkedList<MetaDataClass>();
            metaDataClasses.add(metaClass);
            // create a new list of attributes and add the current node
            // we pass the list as a parameter so that we can do recursion easily
            LinkedList<MetaDataAttribute> metaDataAttributes = new LinkedList<MetaDataAttribute>();
            metaDataAttributes.add(attribute);
            // this next list holds the compound columns used
            List<String> columns = new ArrayList<String>();
            columns.add(attribute.getName());
            // walk the metadata
            walkAttributes(table, metaDataClasses, metaDataAttributes, columns);

        }
        // Runs after all attributes so that the key columns exist before they are copied into the
        // child tables.
        addChildTables(table);
        return table;
    }

    /**
     * Recursive attribute walker for creating a table and it's columns out of the meta data
     * classes.
     */
    private final void walkAttributes(Table table, LinkedList<MetaDataClass> metaDataClasses, LinkedList<MetaDataAttribute> metaDataAttributes, List<String> columns) {
        // attribute of current type
        MetaDataAttribute attribute = metaDataAttributes.getLast();
        // get the currently active attribute and check it's datatype
        DataType dataType = attribute.getDataType();
        // A NamedIDDeltaList arrives either as its own data type or as OBJECT with that type name.
        // For OBJECT, getDataTypeName must not be null.
        boolean isNamedIdDeltaList = ((dataType == DataType.NAMED_ID_DELTA_LIST) || (dataType == DataType
                .OBJECT && attribute.getDataTypeName().equals("NamedIDDeltaList")));
        String attributeName = attribute.getName();
        //Probe for maximum Column length
        String columnPath = joinPath(columns);
        // Applied before the type code is computed, because typeCodeFor reads getMaxLength.
        // Example: table "Answer.Notes" with path "Text" looks up "Answer.Notes.Text" and gets
        // 1048576.
        applyMaxLength(table.name, columnPath, attribute);
        //Assume everything is nullable unless it is the ID field
        if (attributeName.equals("ID"))
            attribute.setNullable(false);
        else
            attribute.setNullable(true);

        // ** complex
        // This handles all complex columns and finishes by adding the complex column
        if (RightNowTypes.isComplexAttribute(attribute)) {
            // skip over attributes named "Parents" and *Hierarchy (except on Opportunity)
            if (attributeName.equals("Parents") || (attributeName.endsWith("Hierarchy") && !table.name.contentEquals("Opportunity")))
                return;
            // A NamedIDList becomes a child table with ID and Name. Every other complex attribute
            // becomes a nested child table.
            if (dataType == DataType.NAMED_ID_LIST)
                addNamedIdTable(table, metaDataClasses, metaDataAttributes, columns);
            else
                addNestedTable(table, metaDataClasses, metaDataAttributes, columns);
        } else {
            // it's a simple column
            int typeCode;
            // Same type code as the Name column of a named ID list table.
            if (isNamedIdDeltaList)
                typeCode = 22;
            else {
                typeCode = RightNowTypes.typeCodeFor(attribute.getDataType(), attribute.getMaxLength());
                // base64Binary attributes are handled as binary columns
                if ((typeCode == 20) && (attribute.getDataTypeName().equals("base64Binary"))) {
                    typeCode = 0;
                }
            }
            //Tracking identifier fields, if we have already detected a type for this field. Overriding default behavior
            if (idFieldNames.contains(attributeName) && !columns.contains("ID"))
                attribute.setDataType(DataType.NAMED_ID);
            // A non-simple type is flattened into this table with dotted column names.
            if (!RightNowTypes.isSimpleType(typeCode))

                walkSubtables(table, metaDataClasses, metaDataAttributes, columns);
            else {
                Column column = new Column();
                column.metaDataAttributes.addAll(metaDataAttributes);
                column.metaDataClasses.addAll(metaDataClasses);


                column.name = joinPath(columns);

                // After this prefix no column in these three tables is named exactly "ID", which
                // affects the nullable and primary key checks below. Example: "ID" becomes
                // "NamedIDList.ID".
                if (table.name.equals("Contact.MarketingSettings.ContactLists") ||
                        table.name.equals("Answer.AccessLevels") ||
                        table.name.equals("AnswerVersion.AccessLevels"))
                    column.name = "NamedIDList." + column.name;

                // The usages come from the first attribute walked inside this table: the index is
                // the length of the table's own attribute path, which is 0 for a root table.
                // metaDataAttributes must therefore be longer than table.metaDataAttributes. A
                // NOT_ALLOWED usage on the leaf attribute always wins over that first attribute.
                MetaDataAttribute lastAttribute = metaDataAttributes.get(table.metaDataAttributes.size());

                // column is not allowed if the parent is protected against it
                column.createUsage = attribute.getUsageOnCreate() == SoapAccessLevel.NOT_ALLOWED ? SoapAccessLevel
                        .NOT_ALLOWED : lastAttribute.getUsageOnCreate();
                column.destroyUsage = attribute.getUsageOnDestroy() == SoapAccessLevel.NOT_ALLOWED ? SoapAccessLevel
                        .NOT_ALLOWED : lastAttribute.getUsageOnDestroy();
                column.getUsage = attribute.getUsageOnGet() == SoapAccessLevel.NOT_ALLOWED ? SoapAccessLevel
                        .NOT_ALLOWED : lastAttribute.getUsageOnGet();
                column.updateUsage = attribute.getUsageOnUpdate() == SoapAccessLevel.NOT_ALLOWED ? SoapAccessLevel
                        .NOT_ALLOWED : lastAttribute.getUsageOnUpdate();
                column.deprecated = lastAttribute.isDeprecated();
                column.maxLength = attribute.getMaxLength();
                // The filter mask comes from the table's last class.
                column.filterableMask = filterMaskFor(table.metaDataClasses.getLast(), attribute);
                column.minValue = attribute.getMinValue();
                column.maxValue = attribute.getMaxValue();
                column.pattern = attribute.getPattern();
                column.sqlTypeCode = typeCode;
                column.nativeType = RightNowTypes.typeName(typeCode);
                // Assume all fields can be null except the ID column
                column.nullable = !column.name.equals("ID");

                String sqlTypeName = SqlTypeNames.nameOf(RightNowTypes.sqlTypeOf(typeCode));
                if (sqlTypeName == null)
                    sqlTypeName = SqlTypeNames.nameOf(java.sql.Types.OTHER);
                column.sqlType = sqlTypeName;
                if (attribute.isUsedAsName()) {
                    column.unique = true;
                }
                // A generated column is one with type code 9 whose create usage is NOT_ALLOWED.
                if (column.sqlTypeCode == 9 && column.createUsage == SoapAccessLevel.NOT_ALLOWED) {
                    column.generated = true;
                }
                // Only root tables get rowid and unique. Child tables get just the next ordinal.
                if (this.needsPrimaryKey(table, column)) {
                    if (!table.hasParent()) {
                        column.isRowId = true;
                        column.unique = true;
                    }
                    column.primaryKeyOrdinal = table.idCounter++;
                }
                // Relations are matched against the final column name, so they are added after the
                // name is settled.
                addRelations(table, column);
                table.columns.put(column.name, column);
            }
        }
    }

    /**
     * Adds a NamedIDList as a child table if possible.
     */
    private final void addNamedIdTable(Table table, LinkedList<MetaDataClass> metaDataClasses, LinkedList<MetaDataAttribute> metaDataAttributes, List<String> columns) {
        // Child table for a NamedIDList. It can only be queried, and only when the parent can be.
        // It has exactly two columns from class "NamedID": attribute 0 as ID (type code 9, not
        // nullable, rowid) and attribute 1 as Name (type code 22).
        MetaDataAttribute lastAttribute = metaDataAttributes.getLast();
        DataType dataType = lastAttribute.getDataType();
        int typeCode = RightNowTypes.typeCodeFor(dataType, lastAttribute.getMaxLength());
        String dataTypeName = lastAttribute.getDataTypeName();
        if (dataTypeName == null)
            dataTypeName = RightNowTypes.typeName(typeCode);
        // get the name id list metadata class
        MetaDataClass namedIdListMetaClass = findNode(dataTypeName);
        Table newTable = new Table();
        newTable.parentTable = table;
        newTable.canInsert = false;
        newTable.canDelete = false;
        newTable.canQuery = table.canQuery;
        newTable.canUpdate = false;
        // Example: table "Contact" with path "MarketingSettings.ContactLists" gives
        // "Contact.MarketingSettings.ContactLists".
        newTable.name = table.name + "." + joinPath(columns);
        newTable.namespace = table.namespace;
        newTable.metaDataAttributes.add(lastAttribute);
        newTable.metaDataClasses.addAll(table.metaDataClasses);
        newTable.metaDataClasses.add(namedIdListMetaClass);
        // rebuild the metaDataClasses for this table
        LinkedList<MetaDataClass> dataClasses = new LinkedList<MetaDataClass>();
        // add the metadata from the parent table to this table
        dataClasses.addAll(metaDataClasses);
        dataClasses.add(namedIdListMetaClass);
        // variables that we need for building the individual columns
        Column column;
        int i;
        int count;
        MetaDataAttribute metaAttribute;
        MetaDataClass metaClass;
        // build the columns for the named type
        for (i = 0; i < 2; i++) {
            column = new Column();
            // setup the initial values for the column
            // this will be one of the 2 columns
            if (i == 0) {
                column.name = "ID";
                typeCode = 9;
            } else if (i == 1) {
                column.name = NAME_KEY;
                typeCode = 22;
            }
            // add the attributes to the column
            // add the current attributes at the head so that we can
            // point to how we got here
            column.metaDataAttributes.addAll(metaDataAttributes);
            // now, add the attribute for the named reference
            metaClass = findNode("NamedID");
            // the attributes will be ID, Name
            metaAttribute = metaClass.getAttributes().get(i);
            column.metaDataAttributes.add(metaAttribute);
            // now copy the settings from the last attribute
            column.deprecated = lastAttribute.isDeprecated();
            // Usages come from the list attribute, not from the NamedID attributes.
            column.createUsage = lastAttribute.getUsageOnCreate();
            column.destroyUsage = lastAttribute.getUsageOnDestroy();
            column.getUsage = lastAttribute.getUsageOnGet();
            column.updateUsage = lastAttribute.getUsageOnUpdate();
            // only the ID is not nullable
            column.nullable = typeCode != 9;
            column.maxLength = lastAttribute.getMaxLength();
            column.filterableMask = filterMaskFor(namedIdListMetaClass, lastAttribute);
            column.minValue = lastAttribute.getMinValue();
            column.maxValue = lastAttribute.getMaxValue();
            column.pattern = lastAttribute.getPattern();
            column.sqlTypeCode = typeCode;
            column.nativeType = RightNowTypes.typeName(typeCode);
            String sqlTypeName = SqlTypeNames.nameOf(RightNowTypes.sqlTypeOf(column.sqlTypeCode));
            if (sqlTypeName == null)
                sqlTypeName = SqlTypeNames.nameOf(java.sql.Types.OTHER);
            column.sqlType = sqlTypeName;
            // now add the metadata from the walked attributes
            count = metaDataAttributes.size();
            for (int j = 0; j < count; j++) {
                MetaDataAttribute att = metaDataAttributes.get(j);
                String typeName = att.getDataTypeName();
                if (typeName == null)
                    typeName = RightNowTypes.typeName(RightNowTypes.typeCodeFor(att.getDataType(), att.getMaxLength()));
                metaClass = findNode(typeName);
                column.metaDataClasses.add(metaClass);
            }
            // set the primary keys
            if (column.name.equals("ID"))
                column.isRowId = true;
            // Ordinals are counted per child table, so ID gets 0 here.
            if (needsPrimaryKey(newTable, column)) {
                column.primaryKeyOrdinal = newTable.idCounter++;
            }
            // now added the relations
            addRelations(table, column);
            // The child is reached through childTables. registerTable and addChildTables follow it
            // from there.
            newTable.columns.put(column.name, column);
        }
        // now add the child table to the parent table
        table.childTables.put(newTable.name, newTable);
    }

    /**
     * Adds a "nested" table, this is totally different from NamedIDLists in that the
     * table is a direct child with it's columns having prefixed names that encapsulate
     * the steps to the nested columns.
     */
    private final void addNestedTable(Table table, LinkedList<MetaDataClass> metaDataClasses, LinkedList<MetaDataAttribute> metaDataAttributes, List<String> columns) {
        // A wrapper type that is neither an object type nor NamedID metadata is looked through:
        // its first attribute's type gives the real class. The lists passed in are appended to, so
        // callers must pass copies. buildTable, addNestedTable and walkSubtables all do.
        MetaDataAttribute lastAttribute = metaDataAttributes.getLast();
        DataType dataType = lastAttribute.getDataType();
        int typeCode = RightNowTypes.typeCodeFor(dataType, lastAttribute.getMaxLength());
        String dataTypeName = lastAttribute.getDataTypeName();

        if (dataTypeName == null)
            dataTypeName = RightNowTypes.typeName(typeCode);
        // the metadata class representing the data type
        MetaDataClass metaDataClass = findNode(dataTypeName);
        // if this node requires indirect navigation, then we do not need to do
        // the type walk below
        if (metaDataClass != null) {
            if (!RightNowTypes.isObjectType(typeCode) && !RightNowTypes.isNamedIdMeta(metaDataClass)) {
                metaDataClasses.add(metaDataClass);
                // The wrapper class must have at least one attribute.
                MetaDataAttribute attribute = metaDataClass.getAttributes().get(0);
                metaDataAttributes.add(attribute);
                dataTypeName = attribute.getDataTypeName();
                if (dataTypeName == null)
                    dataTypeName = RightNowTypes.typeName(sourceMetadata.getSoapSqlType(lastAttribute));
                // this case can have this very special condition where it looks like it
                // needs a child but it does not
                if (attribute.getName().equals("NamedIDHierarchyList") && dataTypeName.equals("NAMED_ID_HIERARCHY_LIST"))
                    dataTypeName = "NAMED_ID_HIERARCHY";
                metaDataClass = findNode(dataTypeName);
            }

            if (metaDataClass != null) {
                // change to using this metadata
                metaDataClasses.add(metaDataClass);
                // create a new child table
                Table newTable = new Table();
                // add the current attributes walking path
                newTable.metaDataAttributes.addAll(metaDataAttributes);
                newTable.metaDataClasses.addAll(metaDataClasses);
                // establish the parent child relationship
                newTable.parentTable = table;
                // we're just saying that if the parent can be read, then the child can too!
                newTable.canQuery = table.canQuery;
                //SPECIAL CASE - do not allow modification to nested hierarchy objects (LevelXX objects)
                if ("NAMED_ID_HIERARCHY".equals(dataTypeName)) {
                    newTable.canInsert = false;
                    newTable.canDelete = false;
                    newTable.canUpdate = false;
                } else {
                    newTable.canInsert = table.canInsert;
                    newTable.canDelete = table.canDelete;
                    newTable.canUpdate = table.canUpdate;
                }
                // Example: "Incident" with path "Threads" gives "Incident.Threads". Column paths
                // start again inside the child.
                newTable.name = table.name + "." + joinPath(columns);
                newTable.namespace = table.namespace;
                // add the columns from this metadata class
                List<MetaDataAttribute> attributeList = metaDataClass.getAttributes();
                int attributeLength = attributeList.size();
                for (int i = 0; i < attributeLength; i++) {
                    MetaDataAttribute nodeAttribute = attributeList.get(i);

                    // create a new list of attributes
                    LinkedList<MetaDataClass> dataClasses = new LinkedList<MetaDataClass>(metaDataClasses);
                    LinkedList<MetaDataAttribute> attributesCopy = new LinkedList<MetaDataAttribute>(metaDataAttributes);
                    attributesCopy.add(nodeAttribute);
                    // this next list holds the compound columns used
                    List<String> columnsCopy = new ArrayList<String>();
                    columnsCopy.add(nodeAttribute.getName());
                    // walk the metadata
                    walkAttributes(newTable, dataClasses, attributesCopy, columnsCopy);
                }
                // add the current table to the parent
                table.childTables.put(newTable.name, newTable);
            }// end metaDataClass not NULL check
        }// end metaDataClass not NULL check
    }

    /**
     * Flattens the attributes of a non-simple type into the current table as dotted columns. With
     * describeLevel 0, identifier-typed custom fields get no columns. CreatedByAccount and
     * UpdatedByAccount follow the name strategy. In statement mode 1 an identifier-typed custom
     * field is described to find its real type.
     */
    private final void walkSubtables(Table table, LinkedList<MetaDataClass> metaDataClasses, LinkedList<MetaDataAttribute> metaDataAttributes, List<String> columns) {
        // in statement mode 0 a diagnostic describe call is sent first; failures are ignored
        if (this.connection.getStatementMode() == 0)
            try {
                this.connection.queryCsvWithMode("describe", true);
            } catch (SchemaException e) {
                // ignored
            }

        MetaDataAttribute lastAttribute = metaDataAttributes.getLast();
        DataType dataType = lastAttribute.getDataType();
        int typeCode = RightNowTypes.typeCodeFor(dataType, lastAttribute.getMaxLength());
        String dataTypeName = lastAttribute.getDataTypeName();
        if (dataTypeName == null)
            dataTypeName = RightNowTypes.typeName(typeCode);
        MetaDataClass metaDataClass = findNode(dataTypeName);
        if (metaDataClass == null)
            return;
        // The namespace comes from the table's first class.
        boolean isCustomNamespace = RightNowMetadata.isCustomNamespace(table.metaDataClasses.getFirst().getName().getNamespace());
        boolean isIdType = RightNowTypes.isIdentifierType(typeCode);

        // do each of the nested attributes
        metaDataClasses.add(metaDataClass);
        List<MetaDataAttribute> attributeList = metaDataClass.getAttributes();
        int attributeLength = attributeList.size();
        for (int i = 0; i < attributeLength; i++) {
            LinkedList<MetaDataClass> dataClasses = new LinkedList<MetaDataClass>(metaDataClasses);
            LinkedList<MetaDataAttribute> attributesCopy;
            List<String> columnsCopy;
            MetaDataAttribute nodeAttribute = attributeList.get(i);
            // Identifier-typed custom fields produce no columns at all when describeLevel is 0.
            if (isIdType && this.describeLevel == 0 && (lastAttribute.getName().startsWith("CustomFields.") || isCustomNamespace)) {
                //Don't add all the fields here if mapping option not set.
                break;
            }
            // CreatedByAccount / UpdatedByAccount are handled according to the name strategy
            if (lastAttribute.getName().equals("CreatedByAccount") || lastAttribute.getName().equals("UpdatedByAccount")) {
                // This branch always returns after its walk.
                attributesCopy = new LinkedList<MetaDataAttribute>(metaDataAttributes);
                columnsCopy = new ArrayList<String>();
                columnsCopy.addAll(columns);
                if (this.nameStrategy == 1) {
                    // name & id only behavior
                    columnsCopy.add(nodeAttribute.getName());
                    attributesCopy.add(nodeAttribute);
                    walkAttributes(table, dataClasses, attributesCopy, columnsCopy);
                    // prepare the attributes for the name element
                    attributesCopy = new LinkedList<MetaDataAttribute>(metaDataAttributes);
                    attributesCopy.add(attributeList.get(++i));
                    // With strategy 1, attribute i is taken as ID and the next one as Name.
                    // Example: "CreatedByAccount.ID" and "CreatedByAccount.Name", or
                    // "CreatedByAccount.LookupName" in a custom namespace.
                    columnsCopy.set(columnsCopy.size() - 1, isCustomNamespace ? "LookupName" : NAME_KEY);
                } else if (this.nameStrategy == 2) {
                    // With strategy 2 the attribute itself becomes one ID column under its own
                    // path, and later walks of the same name follow suit.
                    lastAttribute.setDataType(DataType.ID);
                    this.idFieldNames.add(lastAttribute.getName());
                }
                walkAttributes(table, dataClasses, attributesCopy, columnsCopy);
                return;

            }
            // For identifier typed custom fields in statement mode 1, describe the field to find its real type
            if (isIdType && this.connection.getStatementMode() == 1 && (lastAttribute.getName().startsWith("CustomFields.") || isCustomNamespace)) {
                // Do a describe of the object holding the custom field
                String describeObjectName = table.name.contains("CustomFields") ? table.name.substring(0, table.name.indexOf("CustomFields")) : table.name;
                // Example: table "Incident" and attribute "CustomFields.c.Region" send "describe
                // Incident.CustomFields.c", then look for the row "Region". A "$" in the name
                // becomes ".".
                describeObjectName = describeObjectName.replace("$", ".");
                int lastIndex = lastAttribute.getName().lastIndexOf(".");
                String indirectName = lastIndex > -1 ? new String("." + lastAttribute.getName().substring(0, lastIndex)) : "";
                CsvTables results = null;
                ArrayList<String> rows = null;
                try {
                    results = this.connection.queryCsvWithMode("describe " + describeObjectName + indirectName, true);
                } catch (SchemaException ex) {
                    //fail to describe this nested-object, log and stop.
                    LogUtil.log(Logger.getLogger("datadirect.cloud.adapter"), Level.CONFIG, "The following object did not exist when being described: " + describeObjectName + indirectName, ex);
                    return;
                }
                rows = results.getTables().get(0).getRows();

                for (String row : rows) {
                    String attributes[] = row.split(",");
                    String attributeName = attributes[0];
                    // Matching is on the last segment of the attribute name.
                    if (attributeName.equals(lastAttribute.getName().substring(lastAttribute.getName().lastIndexOf(".") + 1))) {
                        String attributeTypeName = attributes[1];
                        // when the diagnostic describe for a CustomField yields a 'Integer' type,then we add the column as ID directly.
                        if (attributeTypeName.equals("Integer")) {
                            attributesCopy = new LinkedList<MetaDataAttribute>(metaDataAttributes);
                            attributesCopy.add(nodeAttribute);
                            columnsCopy = new ArrayList<String>();
                            columnsCopy.addAll(columns);
                            walkAttributes(table, dataClasses, attributesCopy, columnsCopy);
                            return;
                        } else if (attributeTypeName.equals("SubTable") || attributeTypeName.equals("Table")) {
                            // When the diagnostic describe for a Customfield yields a SubTable type, then we walk the SubTable record for ID and Name fields
                            String nestedObjectName = attributes[2];
                            CsvTables nestedResults = null;
                            ArrayList<String> nestedRows = null;
                            try {
                                nestedResults = this.connection.queryCsvWithMode("describe " + nestedObjectName, true);
                            } catch (SchemaException ex) {
                                //fail to describe this nested-object, log and stop.
                                Logger.getLogger("datadirect.cloud.adapter").log(Level.CONFIG, "The following object did not exist when being described: " + describeObjectName + indirectName, ex);
                                return;
                            }
                            nestedRows = nestedResults.getTables().get(0).getRows();

                            // Walks ID from attribute 0 and Name from attribute 1, each only if
                            // the nested describe lists it. Name is skipped when it is itself a
                            // table. The loop returns once both are done.
                            if (this.nameStrategy == 1) {
                                // name & id only behavior
                                Boolean seenName = false, seenId = false;
                                for (String nestedRow : nestedRows) {
                                    String nestedAttributes[] = nestedRow.split(",");
                                    String nestedAttributeName = nestedAttributes[0];
                                    String nestedAttributeType = nestedAttributes[1];
                                    attributesCopy = new LinkedList<MetaDataAttribute>(metaDataAttributes);
                                    columnsCopy = new ArrayList<String>();
                                    columnsCopy.addAll(columns);
                                    if (nestedAttributeName.equals("ID")) {
                                        attributesCopy.add(attributeList.get(0));
                                        columnsCopy.add("ID");
                                        walkAttributes(table, dataClasses, attributesCopy, columnsCopy);
                                        if (seenName)
                                            return;
                                        seenId = true;
                                    } else if (nestedAttributeName.equals(NAME_KEY) && !(nestedAttributeType.equals("Table") || nestedAttributeType.equals("SubTable"))) {
                                        attributesCopy.add(attributeList.get(1));
                                        columnsCopy.add(NAME_KEY);
                                        walkAttributes(table, dataClasses, attributesCopy, columnsCopy);
                                        if (seenId)
                                            return;
                                        seenName = true;
                                    }

                                }
                                // Returns even when neither ID nor Name was found, leaving no
                                // columns.
                                return;

                            } else if (this.nameStrategy == 2) {
                                for (String nestedRow : nestedRows) {
                                    String nestedAttributes[] = nestedRow.split(",");
                                    String nestedAttributeName = nestedAttributes[0];
                                    if (nestedAttributeName.equals("ID")) {
                                        MetaDataAttribute firstAttribute = attributeList.get(0);
                                        attributesCopy = new LinkedList<MetaDataAttribute>(metaDataAttributes);
                                        columnsCopy = new ArrayList<String>();
                                        columnsCopy.addAll(columns);
                                        columnsCopy.add(nestedAttributeName);
                                        // Mark the walked attributes as ID type
                                        for (MetaDataAttribute metaDataAttribute : metaDataAttributes) {
                                            metaDataAttribute.setDataType(DataType.ID);
                                            this.idFieldNames.add(metaDataAttribute.getName());
                                        }
                                        walkAttributes(table, dataClasses, attributesCopy, columnsCopy);
                                        return;
                                    }

                                }

                            }
                        }
                    } else {
                        //skip the loop if the attributeName is not match the expected value
                        continue;
                    }
                }
            }
            else if ((isCustomNamespace || lastAttribute.getName().startsWith("CustomFields.")) && isIdType && this.connection.getStatementMode() == 2 && nodeAttribute.getName().equals(NAME_KEY)) {
                // in strict mode the Name attribute of an identifier typed custom field is skipped
                continue;
            }
            // Besides the usual path, this is also reached when the mode 1 describe found no
            // matching row, or found a type other than Integer, SubTable or Table. It is also
            // reached when the name strategy is neither 1 nor 2. In those cases the field is
            // walked like any other nested attribute.
            attributesCopy = new LinkedList<MetaDataAttribute>(metaDataAttributes);
            columnsCopy = new ArrayList<String>();
            columnsCopy.addAll(columns);

            // with name strategy 2 identifier typed fields are walked as ID fields
            if (this.nameStrategy == 2 && isIdType) {
                // Walked as ID under the unchanged path when the attribute name is a node name or
                // a key attribute of the first class's relationships.
                if (this.nodesByName.get(lastAttribute.getName()) != null) {
                    // Mark the walked attributes as ID type
                    for (MetaDataAttribute metaDataAttribute : metaDataAttributes) {
                        metaDataAttribute.setDataType(DataType.ID);
                        this.idFieldNames.add(metaDataAttribute.getName());
                    }
                    walkAttributes(table, dataClasses, attributesCopy, columnsCopy);
                    return;
                } else
                    // the field is a key attribute of one of the relationships
                    for (Iterator<MetaDataRelationship> rels = table.metaDataClasses.getFirst().getRelationships().iterator(); rels.hasNext(); ) {
                        MetaDataRelationship relation = rels.next();
                        List<String> attributeElements = relation.getMyKeyAttributes();

                        if (attributeElements.contains(lastAttribute.getName())) {
                            // Mark the walked attributes as ID type
                            for (MetaDataAttribute metaDataAttribute : metaDataAttributes) {
                                metaDataAttribute.setDataType(DataType.ID);
                                this.idFieldNames.add(lastAttribute.getName());
                            }
                            walkAttributes(table, dataClasses, attributesCopy, columnsCopy);
                            return;
                        }
                    }
            }
            // The default path: one more segment and a recursive walk.
            columnsCopy.add(nodeAttribute.getName());
            attributesCopy.add(nodeAttribute);
            walkAttributes(table, dataClasses, attributesCopy, columnsCopy);
        }
    }

    /**
     * Utility method to join a list of strings together.
     *
     * @param attributes the paths that are part of the object model
     * @return the String representing the path
     */
    private final String joinPath(List<String> attributes) {
        // wipe out the buffer
        buffer.setLength(0);
        // An empty list gives "". Example: ["Notes", "Text"] gives "Notes.Text".
        int count = attributes.size();
        for (int i = 0; i < count; i++) {
            if (i > 0)
                buffer.append('.');
            buffer.append(attributes.get(i));
        }
        return buffer.toString();
    }

    /**
     * Adds relationships to the specified column based on the enclosing table meta data classes.
     */
    private final void addRelations(Table table, Column column) {
        // get the table meta data class list
        MetaDataClass metaClass = table.metaDataClasses.getFirst();
        // Only relationships of the table's first class are used, and only on the table named
        // after that class, so child tables never match here. A relation is added when its key
        // path equals the column name.
        List<MetaDataRelationship> relations = metaClass.getRelationships();
        for (int i = 0; (relations.size() > 0) && (relations.size() > i); i++) {
            MetaDataRelationship relationship = relations.get(i);
            // Only the first key attribute is used.
            String source = relationship.getMyKeyAttributes().get(0);
            int typeCode = columnTypeCode(metaClass, source);

            //Last segment
            int lastDot = source.lastIndexOf('.');
            String segment;
            if (lastDot != -1)
                segment = source.substring(lastDot + 1);
            else
                segment = source;
            // Example: an identifier-typed key "Organization" becomes "Organization.ID", unless
            // "Organization" is already in idFieldNames.
            if (RightNowTypes.isIdentifierType(typeCode)) {
                if (!idFieldNames.contains(segment))
                    source = source + ".ID";
            }
            if (table.name.equals(RightNowMetadata.getQualifiedName(metaClass.getName())) && source.equals(column.name)) {
                boolean[] extraState = {false};
                QualifiedType name = relationship.getOtherClassName();
                // No relation is made to a class that isExposed rejects.
                if (isExposed(name)) {
                    String foreignClass = RightNowMetadata.getQualifiedName(name);
                    String foreignColumName = relationship.getOtherClassKeyAttributes().get(0);
                    typeCode = resolveTypeCodeFlagged(foreignClass, foreignColumName, extraState);
                    // The extraState flag is set when any resolved segment of the foreign path is
                    // complex.
                    if (RightNowTypes.isIdentifierType(typeCode) && !this.idFieldNames.contains(foreignColumName))
                        foreignColumName += ".ID";

                    // RightNow name matches the enclosing table name
                    // get the cardinality
                    String relationName = relationship.getName();
                    Relation relation = new Relation();
                    Navigability navigability = relationship.getNavigability();
                    // INCOMING becomes a child relation. A "LinkedAnswers" child cannot navigate.
                    if (navigability == Navigability.INCOMING) {
                        relation.direction = Relation.CHILD;
                        relation.canNavigate = !relationName.equals("LinkedAnswers");
                    } else if (navigability == Navigability.OUTGOING) {
                        relation.direction = Relation.PARENT;
                        relation.canNavigate = true;
                    } else {
                        // In this case we have a "both" or "none" clause
                        relation.direction = Relation.PARENT;
                        relation.canNavigate = true;
                    }
                    // When the foreign column path runs through a complex attribute, the path is
                    // split in two. The object part is appended to the foreign class and the rest
                    // becomes the field. Only the first element that is numeric per
                    // RightNowTypes.isNumericName, or that resolves to type code 17 or 19, ends
                    // the object part, and later elements are not resolved. A numeric element is
                    // dropped, while a boundary element moves into the object part. Example: class
                    // "A", field "B.C.ID", with "B" resolving to 17, gives object "A.B" and field
                    // "C.ID".
                    if (extraState[0]) {
                        // the foreign column path runs through complex attributes: split it into the
                        // object part (appended to the foreign class) and the remaining column path
                        String[] elements = foreignColumName.split("\\.");
                        int resetIndex = -1;
                        buffer.setLength(0);
                        buffer.append(foreignClass);
                        for (int j = 0; j < elements.length; j++) {
                            boolean isNumeric = RightNowTypes.isNumericName(elements[j]);
                            boolean isObjectBoundary = false;
                            if (!isNumeric && resetIndex == -1) {
                                int elementTypeCode = resolveTypeCode(foreignClass, elements[j]);
                                isObjectBoundary = elementTypeCode == 17 || elementTypeCode == 19;
                            }
                            if (!isNumeric && !isObjectBoundary) {
                                if (j > resetIndex)
                                    buffer.append('.');
                                buffer.append(elements[j]);
                            } else {
                                if (resetIndex != -1) {
                                    buffer.insert(0, '.');
                                    buffer.insert(0, foreignClass);
                                }
                                if (isObjectBoundary) {
                                    buffer.append('.');
                                    buffer.append(elements[j]);
                                }
                                foreignClass = buffer.toString();
                                buffer.setLength(0);
                                resetIndex = j + 1;
                            }
                        }
                        foreignColumName = buffer.toString();
                    }

                    relation.relationName = relationName;
                    relation.objectName = foreignClass;
                    relation.fieldName = foreignColumName;
                    KeyType keyType = relationship.getMyKeyType();
                    // A primary key claims an ordinal if it has none yet. Foreign keys become
                    // references. Other key types clear both flags.
                    if (keyType == KeyType.PRIMARY || keyType == KeyType.PRIMARY_COMPOSITE) {
                        relation.isPrimary = true;
                        relation.isForeignKey = false;
                        // this is the primary key column
                        column.isRowId = true;
                        column.isReference = false;
                        if (column.primaryKeyOrdinal == -1)
                            column.primaryKeyOrdinal = table.idCounter++;
                    } else if (keyType == KeyType.FOREIGN_AGGREGATION || keyType == KeyType.FOREIGN_COMPOSITION || keyType == KeyType.FOREIGN_RELATION) {
                        relation.isPrimary = false;
                        relation.isForeignKey = true;
                        // it not the row id but it does link to the
                        // primary key of another table
                        column.isRowId = false;
                        column.isReference = true;
                    } else {
                        relation.isPrimary = false;
                        relation.isForeignKey = false;
                        column.isRowId = false;
                        column.isReference = false;
                    }
                    // Relations are keyed by name, so a repeated name replaces the earlier
                    // relation.
                    column.relations.put(relation.relationName, relation);
                }
            }
        }
    }

    /**
     * This method copies the key columns from the parent tables into the child table and corrects
     * the metadata so that the columns within the child reflect the columns of it's own level and
     * it's parents.
     */
    private final void copyColumnsFromParent(Table parent, Table child) {
        // Key columns are copied from the root down to the direct parent. An ID column is renamed
        // after its table, for example "Incident.ID". Copies are qualified references, required on
        // create, update and destroy, and numbered with the child's counter. A null parent copies
        // nothing. The method ends by processing the child's own children.
        Stack<Table> stack = new Stack<Table>();
        while (parent != null) {
            stack.push(parent);
            // get the next parent out of this one
            parent = parent.parentTable;
        }

        // get all key columns from the top of the stack
        int length = stack.size();
        // length is the depth before any pop. Only a depth of 1 gets relations.
        Table parentTable;
        List<Column> exposedColumns;
        int length2;
        Column column;
        // Only columns with a primaryKeyOrdinal are copied.
        while (stack.empty() == false) {
            // get the table on top of the stack
            parentTable = stack.pop();
            exposedColumns = getExposedColumns(parentTable);
            length2 = exposedColumns.size();
            for (int j = 0; j < length2; j++) {
                column = exposedColumns.get(j);
                String colName = column.name;
                // an ID column gets the parent table name as prefix
                if (column.name.equals("ID"))
                    colName = parentTable.name + "." + column.name;
                // skip adding the column if it is already present
                if (child.columns.containsKey(colName))
                    continue;
                Column c = new Column();
                c.name = colName;
                c.deprecated = column.deprecated;
                c.nullable = column.nullable;
                c.isReference = true;
                c.isRowId = false;
                c.maxLength = column.maxLength;
                c.maxValue = column.maxValue;
                c.minValue = column.minValue;
                // add the parent tables metadata classes to this column
                c.metaDataClasses.addAll(parentTable.metaDataClasses);
                // add the column metadata to the target column
                c.metaDataAttributes.addAll(column.metaDataAttributes);
                c.sqlTypeCode = column.sqlTypeCode;
                c.nativeType = column.nativeType;
                c.pattern = column.pattern;
                c.sqlType = column.sqlType;
                // copied parent columns are required on create, destroy and update
                c.createUsage = SoapAccessLevel.REQUIRED;
                c.destroyUsage = SoapAccessLevel.REQUIRED;
                c.getUsage = column.getUsage;
                c.updateUsage = SoapAccessLevel.REQUIRED;
                c.unique = false;
                // With no class or attribute to judge by, the full mask 1023 applies.
                if (parentTable.metaDataClasses.size() == 0 || column.metaDataAttributes.size() == 0) {
                    c.filterableMask = 1023;
                } else {
                    c.filterableMask = filterMaskFor(parentTable.metaDataClasses.getLast(), column.metaDataAttributes.getLast());
                }
                // Copied keys follow any keys the child already has.
                c.primaryKeyOrdinal = child.idCounter++;
                c.qualified = true;
                // With a single parent level, a Parent relation goes on the copy and a Child
                // relation goes on the parent's column.
                if (length == 1) {
                    // with a single parent level add the parent and child relations between the columns
                    Relation parentRelation = new Relation();
                    if (parentTable.metaDataClasses.size() == 0)
                        parentRelation.relationName = parentTable.name;
                    else
                        parentRelation.relationName = parentTable.metaDataClasses.getFirst().getName().getTypeName();
                    parentRelation.fieldName = column.name;
                    parentRelation.isPrimary = false;
                    parentRelation.isForeignKey = true;
                    parentRelation.objectName = parentTable.name;
                    parentRelation.direction = Relation.PARENT;
                    parentRelation.canNavigate = true;
                    parentRelation.cascadeDelete = false;

                    c.relations.put(parentRelation.relationName, parentRelation);

                    Relation childRelation = new Relation();
                    // Example: a child named "Incident.Threads" with no classes gets the relation
                    // name ".Threads", including the dot.
                    if (child.metaDataClasses.size() == 0)
                        childRelation.relationName = child.name.substring(child.name.lastIndexOf('.'));
                    else
                        childRelation.relationName = child.metaDataClasses.getLast().getName().getTypeName();
                    childRelation.fieldName = c.name;
                    childRelation.isPrimary = true;
                    childRelation.isForeignKey = false;
                    childRelation.objectName = child.name;
                    childRelation.direction = Relation.CHILD;
                    childRelation.cascadeDelete = true;
                    childRelation.canNavigate = false;

                    // The Child relation goes into the parent's own column, so this step changes
                    // the parent table as well. linkRelations later finds the two relations as
                    // each other's converse and fabricates nothing for them.
                    column.relations.put(childRelation.relationName, childRelation);
                }
                // finally add it to the table at hand
                child.columns.put(c.name, c);
            }
        }
        // now that we have copied the columns from the hierarchy of parents down walk the children
        // and do it again!
        addChildTables(child);
    }

    /**
     * Walks each of the child tables of the specified table and does column copies
     * from the parent into the child table.
     *
     * @param table the table whose child tables need processing
     */
    private final void addChildTables(Table table) {
        // Recursion continues through copyColumnsFromParent, so the whole subtree is processed.
        HashMap<String, Table> childTables = table.childTables;
        for (Iterator<String> it = childTables.keySet().iterator(); it.hasNext(); ) {
            String childName = it.next();
            Table childTable = childTables.get(childName);
            copyColumnsFromParent(table, childTable);
        }
    }

    /**
     * Returns the columns of the table that have a primary key ordinal.
     */
    private final List<Column> getExposedColumns(Table table) {
        // "Exposed" here means the column has a primaryKeyOrdinal. Columns come back in map order.
        int size = table.columns.size();
        List<Column> keyColumns = new ArrayList<Column>(size);
        for (String columnName : table.columns.keySet()) {
            Column column = table.columns.get(columnName);
            if (column.primaryKeyOrdinal != -1)
                keyColumns.add(column);
        }
        return keyColumns;
    }

    /**
     * Determines if a name (field) is exposed by the driver based on
     * current behavior mode, including the "excludedNames" list and custom names handling.
     *
     * @param name the name of the field to check.
     * @return <code>true</code> if this field is exposed, else <code>false</code>.
     */
    private final boolean isExposed(QualifiedType name) {
        // A custom namespace is exposed when includedNames is empty or names it. Otherwise a type
        // in excludedNames, which may be null, is hidden, and only the objects namespace is
        // exposed.
        String namespace = name.getNamespace();
        if (RightNowMetadata.isCustomNamespace(namespace)) {
            return this.includedNames.isEmpty() || this.includedNames.contains(namespace);
        } else {
            if (this.excludedNames != null && this.excludedNames.contains(name.getTypeName()))
                return false;
            return RightNowMetadata.isObjectsNamespace(namespace);
        }
    }

    /**
     * Returns a type code for the data type matching the specified field name
     * on the specified object.
     *
     * @param objectName the name of the object which the field is from
     * @param fieldName  the name of the field in the object
     * @return a type code
     */
    private final int resolveTypeCode(String objectName, String fieldName) {
        // findNode may return null, in which case columnTypeCode falls back to the path suffix.
        MetaDataClass metaDataClass = findNode(objectName);
        return columnTypeCode(metaDataClass, fieldName);
    }

    /**
     * Returns the type code for the specified attribute name using
     * the specified meta data object. If a matching attribute is
     * not found we return a type consistent with the "named reference" (just Name).
     *
     * @param metaClass the class metadata for the object which the field is from
     * @param fieldName the name of the field in the object
     * @return a type code
     */
    private final int columnTypeCode(MetaDataClass metaClass, String fieldName) {
        // A class that is found but lacks the attribute gets the same fallback as a missing class.
        if (metaClass != null) {
            MetaDataAttribute attribute = findAttribute(metaClass, fieldName);
            if (attribute != null)
                return RightNowTypes.typeCodeFor(attribute.getDataType(), attribute.getMaxLength());
        }
        if (fieldName.endsWith(".ID")) {
            // The last segment must be a numeric ID which is known by ending in .ID
            return 9;
        }
        //There is no attempted field by that name, its probably NAMED_ID
        return 22;
    }

    /**
     * Same as resolveTypeCode, but it also reports through extraState whether the path crossed a
     * complex attribute.
     */
    private final int resolveTypeCodeFlagged(String objectName, String fieldName, boolean[] extraState) {
        MetaDataClass metaDataClass = findNode(objectName);
        return columnTypeCodeFlagged(metaDataClass, fieldName, extraState);
    }

    /**
     * extraState is never cleared here, so callers pass a fresh array.
     */
    private final int columnTypeCodeFlagged(MetaDataClass metaClass, String fieldName, boolean[] extraState) {
        if (metaClass != null) {
            MetaDataAttribute attribute = findAttributeFlagged(metaClass, fieldName, extraState);
            if (attribute != null)
                return RightNowTypes.typeCodeFor(attribute.getDataType(), attribute.getMaxLength());
        }
        if (fieldName.endsWith(".ID")) {
            // The last segment must be a numeric ID which is known by ending in .ID
            return 9;
        }
        return 22;
    }


    /**
     * Returns the attribute metadata for the specified name
     * within the specified class meta data.
     */
    private final MetaDataAttribute findAttribute(MetaDataClass metaClass, String fieldName) {
        // look for a dot in the column name
        int index;
        // Dotted paths are resolved one segment at a time through each attribute's type class.
        // Example: "Organization.ID" finds "Organization", then "ID" in its class. If the descent
        // fails, the whole dotted name is matched literally against this class's attributes.
        if ((index = fieldName.indexOf('.')) != -1) {
            // there is a dotted prefix, peel it off and search for a node for it
            MetaDataAttribute attribute = findAttribute(metaClass, fieldName.substring(0, index));
            if (attribute != null) {
                // there is a node for this, descend into its class and peel off the remaining field name
                String typeName = attribute.getDataTypeName();
                if (typeName == null)
                    typeName = RightNowTypes.typeName(RightNowTypes.typeCodeFor(attribute.getDataType(), attribute.getMaxLength()));
                MetaDataClass subClass = findNode(typeName);
                if (subClass != null)
                    return findAttribute(subClass, fieldName.substring(index + 1));
            }
        }
        // iterate through the attributes for a match to the field name
        List<MetaDataAttribute> attributes = metaClass.getAttributes();
        MetaDataAttribute attribute;
        String name;
        int length = attributes.size();
        for (int i = 0; i < length; i++) {
            attribute = attributes.get(i);
            name = attribute.getName();
            if (name.equals(fieldName))
                return attribute;
        }
        return null;
    }

    /**
     * Same resolution as findAttribute, but sets extraState[0] whenever a matched segment is
     * complex.
     */
    private final MetaDataAttribute findAttributeFlagged(MetaDataClass metaClass, String fieldName, boolean[] extraState) {
        // look for a dot in the column name
        int index;
        if ((index = fieldName.indexOf('.')) != -1) {
            // there is a dotted prefix, peel it off and search for a node for it
            MetaDataAttribute attribute = findAttributeFlagged(metaClass, fieldName.substring(0, index), extraState);
            if (attribute != null) {
                // there is a node for this, descend into its class and peel off the remaining field name
                String typeName = attribute.getDataTypeName();
                if (typeName == null)
                    typeName = RightNowTypes.typeName(RightNowTypes.typeCodeFor(attribute.getDataType(), attribute.getMaxLength()));
                MetaDataClass subClass = findNode(typeName);
                if (subClass != null)
                    return findAttributeFlagged(subClass, fieldName.substring(index + 1), extraState);
            }
        }
        // iterate through the attributes for a match to the field name
        List<MetaDataAttribute> attributes = metaClass.getAttributes();
        MetaDataAttribute attribute;
        String name;
        int length = attributes.size();
        for (int i = 0; i < length; i++) {
            attribute = attributes.get(i);
            name = attribute.getName();
            if (name.equals(fieldName)) {
                if (RightNowTypes.isComplexAttribute(attribute))
                    extraState[0] = true;
                return attribute;
            }
        }
        return null;
    }

    /**
     * Returns the class meta data node matching
     * the specified data type name.
     */
    private final MetaDataClass findNode(String dataTypeName) {
        // Returns null until writeDocument fills the map. "ID" never has a class. Upper-case
        // enum-style names are translated to class names, and all other names are looked up as
        // given.
        if (nodesByName != null) {
            // filter out the type names that should not show
            if (dataTypeName.equals("ID"))
                return null;
            // translate the type naming for the rightnow types
            if (dataTypeName.equals("NAMED_ID"))
                dataTypeName = "NamedID";
            else if (dataTypeName.equals("NAMED_ID_LIST"))
                dataTypeName = "NamedIDList";
            else if (dataTypeName.equals("NAMED_ID_HIERARCHY"))
                dataTypeName = "NamedIDHierarchy";
            else if (dataTypeName.equals("NAMED_ID_HIERARCHY_LIST"))
                dataTypeName = "NamedIDHierarchyList";
            if (!nodesByName.containsKey(dataTypeName))
                return null;
            return nodesByName.get(dataTypeName);
        }
        return null;
    }

    /**
     * Applies the hard coded maximum length for the table-qualified column name, if there is one.
     */
    private final void applyMaxLength(String tableName, String path, MetaDataAttribute column) {
        // Example: "Incident" and "ReferenceNumber" give the key "Incident.ReferenceNumber" and
        // length 13. Without an entry the attribute keeps its own length.
        Integer maxLength = RightNowMetadataWriter.MAX_LENGTHS.get(tableName + "." + path);
        if (maxLength != null)
            column.setMaxLength(maxLength.longValue());
    }

    /**
     * Given the owning MetaDataClass and its MetaDataAttribute, return a filterable mask.
     */
    private final int filterMaskFor(MetaDataClass meta, MetaDataAttribute attr) {
        //Complex types do not support filtering
        DataType dataType = attr.getDataType();
        // A mask of 0 means not filterable. A string of exactly 256 characters is still
        // filterable.
        if (dataType == DataType.BASE_64_BINARY || dataType == DataType.OBJECT)
            return 0;
        else if (dataType == DataType.STRING && attr.getMaxLength() != null && attr.getMaxLength().intValue() > 256)
            return 0;
        //These particular columns are not filterable
        if (meta.getName().getTypeName().equals("SiteInterface") && attr.getName().equals("DisplayName") || attr.getName().equals("PostalMask") || attr.getName().equals("PhoneMask") || attr.getName().equals("PhoneCode"))
            return 0;
        //Everything else is OK to filter
        return 1023;
    }

    /**
     * Decides key membership: every "ID" column, "...BillTime" in the billing tables, and ID-typed
     * columns required on create, update and destroy whose last class has a simple type name.
     */
    private final boolean needsPrimaryKey(Table table, Column column) {
        //All tables means ID has a pk
        if (column.name.equals("ID")) {
            return true;
        }
        //Specific tables that have fields based on non-ID pk
        else if ((table.name.endsWith("TimeBilled") || table.name.equals("Incident.BilledMinutes")) && column.name.endsWith("BillTime")) {
            // Example: "BillTime" in "Incident.BilledMinutes".
            return true;
        }
        //ID typed columns required on create, update and destroy whose last metadata class is a simple type
        else if (column.sqlTypeCode == 9 && column.createUsage == SoapAccessLevel.REQUIRED && column.updateUsage == SoapAccessLevel.REQUIRED && column.destroyUsage == SoapAccessLevel.REQUIRED && !column.metaDataClasses.isEmpty() && RightNowTypes.isSimpleTypeName(column.metaDataClasses.getLast().getName().getTypeName())) {
            return true;
        }
        //Everything else has no pk for the table definition
        else {
            return false;
        }
    }

    /**
     * writes the output for a single table.  The table must have at least one
     * column.
     */
    private final void writeTable(Table table) throws XMLStreamException {
        // The caller writes only tables with at least one column.
        MetaDataClass metaDataClass = null;
        // A child table takes canQuery from its first class, which is the parent's class, not from
        // its own flag.
        if (table.hasParent()) {
            metaDataClass = table.metaDataClasses.getFirst();
        }

        // open the object element
        startElement("Object");
        // add the table attributes, we will use attribute format
        writeStringElement("name", table.name);
        writeQualifiedString(NAMESPACE_PREFIX,
                "http://datadirect.com/cloud/native/rightnow",
                "namespace", table.namespace);
        //register namespace for later decoding
        if (RightNowMetadata.isCustomNamespace(table.namespace)) {
            RightNowMetadata.registerNamespace(table.namespace);
            writeQualifiedBoolean(NAMESPACE_PREFIX, "http://datadirect.com/cloud/native/rightnow", "custom", true);
        }
        // query flag override from metadata
        if (metaDataClass != null) {
            writeBooleanElement("canQuery", metaDataClass.isCanGet());
        } else {
            writeBooleanElement("canQuery", table.canQuery);
        }
        writeBooleanElement("canInsert", table.canInsert);
        writeBooleanElement("canUpdate", table.canUpdate);
        writeBooleanElement("canDelete", table.canDelete);
        // Only child tables write a primaryObject, naming their root.
        Table parentTable = table.getRootTable();
        // if the root is the table itself then ignore the primaryObject
        if (parentTable != table)
            writeQualifiedString(NAMESPACE_PREFIX, "http://datadirect.com/cloud/native/rightnow", "primaryObject", parentTable.name);
        // only write the meta data classes when we can
        if (table.metaDataClasses != null && table.metaDataClasses.isEmpty() == false) {
            // now we add the metadata, we just add all of the names together
            buffer.setLength(0);
            MetaDataClass metaClass;
            QualifiedType name;
            String namespace;
            int length = table.metaDataClasses.size();
            for (int i = 0; i < length; i++) {
                if (i != 0)
                    buffer.append(',');
                metaClass = table.metaDataClasses.get(i);
                name = metaClass.getName();
                namespace = name.getNamespace();
                if (RightNowMetadata.isCustomNamespace(namespace)) {
                    buffer.append(namespace);
                    buffer.append("$");
                }
                buffer.append(name.getTypeName());
            }
            writeQualifiedString(NAMESPACE_PREFIX,
                    "http://datadirect.com/cloud/native/rightnow",
                    "metaDataClasses", buffer.toString());
        }
        // only write the meta data when we can
        if (table.metaDataAttributes != null && table.metaDataAttributes.isEmpty() == false) {
            // do the same with the attributes
            buffer.setLength(0);
            MetaDataAttribute att;
            int length = table.metaDataAttributes.size();
            for (int i = 0; i < length; i++) {
                if (i != 0)
                    buffer.append(',');
                att = table.metaDataAttributes.get(i);
                buffer.append(att.getName());
            }
            writeQualifiedString(NAMESPACE_PREFIX,
                    "http://datadirect.com/cloud/native/rightnow",
                    "metaDataAtributes", buffer.toString());
        }
        // now add the columns from the table
        HashMap<String, Column> columns = table.columns;
        Column column;
        for (Iterator<String> it = columns.keySet().iterator(); it.hasNext(); ) {
            column = columns.get(it.next());
            writeColumn(column);
        }
        endElement();
    }

    /**
     * Write the field element for a column, including its relations.
     */
    private final void writeColumn(Column column) throws XMLStreamException {
        // write the field attribute
        int relationCount = column.relations.size();

        // A column with relations needs an open element so that the Parent and Child elements can
        // nest inside it. The matching endElement is called only in that case, at the end. A
        // column without relations uses an empty element and must not be closed.
        if (relationCount > 0)
            startElement("Field");
        else
            writeEmptyElement("Field");
        writeStringElement("name", column.name);
        writeStringElement("nativeType", column.nativeType);
        writeStringElement("sqlType", column.sqlType);
        writeBooleanElement("nullable", column.nullable);
        if (RightNowTypes.isCharacterType(column.sqlTypeCode))
            writeBooleanElement("caseSensitive", false);
        if (column.generated)
            writeBooleanElement("generated", true);
        if (column.qualified)
            writeQualifiedBoolean(NAMESPACE_PREFIX, "http://datadirect.com/cloud/native/rightnow", "qualified", column.qualified);
        // build the metadata classes for this column
        if (column.metaDataClasses.isEmpty() == false) {
            // now we add the metadata, we just add all of the names together
            buffer.setLength(0);
            MetaDataClass metaClass;
            QualifiedType name;
            String namespace;
            int length = column.metaDataClasses.size();
            for (int i = 0; i < length; i++) {
                if (i != 0)
                    buffer.append(',');
                metaClass = column.metaDataClasses.get(i);
                name = metaClass.getName();
                namespace = name.getNamespace();
                if (RightNowMetadata.isCustomNamespace(namespace)) {
                    // write out the additional stuff for custom fields
                    buffer.append(namespace);
                    buffer.append("$");
                }
                buffer.append(name.getTypeName());
            }
            writeQualifiedString(NAMESPACE_PREFIX,
                    "http://datadirect.com/cloud/native/rightnow",
                    "metaDataClasses", buffer.toString());
        }

        // now add the attributes
        if (column.metaDataAttributes.isEmpty() == false) {
            // do the same with the attributes
            buffer.setLength(0);
            MetaDataAttribute att;
            int length = column.metaDataAttributes.size();
            for (int i = 0; i < length; i++) {
                if (i != 0)
                    buffer.append(',');
                att = column.metaDataAttributes.get(i);
                buffer.append(att.getName());
            }
            writeQualifiedString(NAMESPACE_PREFIX,
                    "http://datadirect.com/cloud/native/rightnow",
                    "metaDataAtributes", buffer.toString());
        }
        if (column.isRowId)
            writeBooleanElement("rowid", true);
        if (column.unique)
            writeBooleanElement("unique", true);
        if (column.primaryKeyOrdinal != -1)
            writeIntElement("primaryKeyOrdinal", column.primaryKeyOrdinal);
        if (column.isReference)
            writeBooleanElement("refid", true);
        if (column.deprecated) {
            // write out the deprecated field item
            writeQualifiedBoolean(NAMESPACE_PREFIX, "http://datadirect.com/cloud/native/rightnow", "isDepricated", true);
        }
        // The length is written twice, once namespaced and once plain. Type code 26 always reports
        // 1048576. With no length, type code 22 reports 255.
        if (column.maxLength != null) {
            long len = column.maxLength;
            if (column.sqlTypeCode == 26)
                len = 1048576L;
            // write the vendor specific field
            writeQualifiedLong(NAMESPACE_PREFIX, "http://datadirect.com/cloud/native/rightnow",
                    "maxLength", len);
            writeLongElement("length", len);
        } else if (column.sqlTypeCode == 22) {
            // 255 is used only when the column has no maxLength of its own.
            writeQualifiedInt(NAMESPACE_PREFIX, "http://datadirect.com/cloud/native/rightnow",
                    "maxLength", 255);
            writeIntElement("length", 255);
        }
        if (column.maxValue != null)
            writeQualifiedLong(NAMESPACE_PREFIX,
                    "http://datadirect.com/cloud/native/rightnow",
                    "maxValue", column.maxValue.longValue());
        if (column.minValue != null)
            writeQualifiedLong(NAMESPACE_PREFIX,
                    "http://datadirect.com/cloud/native/rightnow",
                    "minValue", column.minValue.longValue());
        if (column.pattern != null)
            writeQualifiedString(NAMESPACE_PREFIX,
                    "http://datadirect.com/cloud/native/rightnow",
                    "pattern", column.pattern);
        // A usage is written only when it is not ALLOWED, so a missing element means ALLOWED.
        SoapAccessLevel level = column.createUsage;
        if (level != SoapAccessLevel.ALLOWED)
            writeQualifiedString(NAMESPACE_PREFIX,
                    "http://datadirect.com/cloud/native/rightnow",
                    "usageOnCreate", level.name());
        level = column.destroyUsage;
        if (level != SoapAccessLevel.ALLOWED)
            writeQualifiedString(NAMESPACE_PREFIX,
                    "http://datadirect.com/cloud/native/rightnow",
                    "usageOnDestroy", level.name());
        level = column.getUsage;
        if (level != SoapAccessLevel.ALLOWED)
            writeQualifiedString(NAMESPACE_PREFIX,
                    "http://datadirect.com/cloud/native/rightnow",
                    "usageOnGet", level.name());
        level = column.updateUsage;
        if (level != SoapAccessLevel.ALLOWED)
            writeQualifiedString(NAMESPACE_PREFIX,
                    "http://datadirect.com/cloud/native/rightnow",
                    "usageOnUpdate", level.name());
        // The filterable element is only written when the mask differs from 1023. Columns built in
        // buildTables, describeNestedColumns and addHierarchyLevelColumns never set
        // filterableMask, so they keep the default 0 and are written as filterable 0.
        if (column.filterableMask != 1023)
            writeIntElement("filterable", column.filterableMask);
        // if there are relations, write them out
        if (relationCount > 0) {
            // write the relations
            Relation relation;
            for (Iterator<String> it = column.relations.keySet().iterator(); it.hasNext(); ) {
                relation = column.relations.get(it.next());
                writeRelation(relation);
            }
            endElement();
        }
    }

    /**
     * Writes a relation into the XML stream
     */
    private final void writeRelation(Relation relation) throws XMLStreamException {
        // The direction decides the element name and the labels of the object and field.
        if (relation.direction == Relation.PARENT) {
            writeEmptyElement("Parent");
            writeStringElement("name", relation.relationName);
            writeStringElement("parentObject", relation.objectName);
            writeStringElement("parentField", relation.fieldName);
        } else {
            writeEmptyElement("Child");
            writeStringElement("name", relation.relationName);
            writeStringElement("childObject", relation.objectName);
            writeStringElement("childField", relation.fieldName);
        }
        writeBooleanElement("canNavigate", relation.canNavigate);
        writeBooleanElement("cascadeDelete", relation.cascadeDelete);
    }

    /**
     * This is the table object for the nested tables
     */
    public class Table {
        /**
         * columns and childTables are LinkedHashMaps, so columns are written in insertion order.
         */
        public Table() {
            metaDataClasses = new LinkedList<MetaDataClass>();
            metaDataAttributes = new LinkedList<MetaDataAttribute>();
            columns = new LinkedHashMap<String, Column>();
            childTables = new LinkedHashMap<String, Table>();
        }

        public String name;
        // this will hold a list of meta data classes that this is based on
        public LinkedList<MetaDataClass> metaDataClasses;
        // this holds the attributes walked to produce this table
        public LinkedList<MetaDataAttribute> metaDataAttributes;
        // this stores the columns for this table
        public HashMap<String, Column> columns;
        public boolean canDelete;
        public boolean canUpdate;
        public boolean canInsert;
        public boolean canQuery;
        public String namespace;

        /**
         * Null for root tables and for every table made in buildTables.
         */
        public Table parentTable;
        public HashMap<String, Table> childTables;
        /**
         * The next primaryKeyOrdinal to hand out for this table.
         */
        public int idCounter = 0;

        public boolean hasParent() {
            return parentTable != null;
        }

        /**
         * Follows parentTable links, which must not form a loop.
         */
        public Table getRootTable() {
            Table parent = this;
            while (parent.parentTable != null) {
                parent = parent.parentTable;
            }
            return parent;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * This is the column object for the nested tables
     */
    public class Column {
        public String name;
        public LinkedList<MetaDataClass> metaDataClasses;
        public LinkedList<MetaDataAttribute> metaDataAttributes;
        public HashMap<String, Relation> relations;
        public SoapAccessLevel updateUsage;
        public SoapAccessLevel getUsage;
        public SoapAccessLevel destroyUsage;
        public SoapAccessLevel createUsage;
        public String pattern;
        public Long minValue;
        public Long maxValue;
        public Long maxLength;
        public boolean deprecated;
        public boolean isReference;
        public boolean isRowId;
        public boolean nullable;
        public String sqlType;
        public int sqlTypeCode;
        public String nativeType;
        public boolean unique;
        public boolean qualified;
        public boolean generated;
        /**
         * -1 means the column is not a key.
         */
        public int primaryKeyOrdinal = -1;
        /**
         * Defaults to 0 (not filterable) unless set. writeColumn omits only 1023.
         */
        public int filterableMask;

        public Column() {
            metaDataClasses = new LinkedList<MetaDataClass>();
            metaDataAttributes = new LinkedList<MetaDataAttribute>();
            relations = new HashMap<String, Relation>();
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * This is the relation object for the columns of the table
     */
    public class Relation {
        // the constant for the direction of the relation
        public static final int PARENT = 0;
        public static final int CHILD = 1;

        /**
         * Defaults to PARENT (0) unless set.
         */
        public int direction;
        public String relationName;
        public String objectName;
        public String fieldName;
        public boolean isPrimary;
        public boolean isForeignKey;
        public boolean canNavigate;
        public boolean cascadeDelete;

        @Override
        public String toString() {
            return relationName;
        }
    }

}
