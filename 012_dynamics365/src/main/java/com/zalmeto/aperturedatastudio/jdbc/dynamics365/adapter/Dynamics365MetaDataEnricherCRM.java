/*
 * Loads attribute metadata for every Dynamics 365 entity through the RetrieveAllEntities action
 * and uses it to tune how entity sets and their properties are exposed. initialize must run first:
 * it fills a cache keyed by entity set name and then by attribute logical name, which
 * enrichMetaField reads for length, precision, scale and read/create/update validity. If that
 * fetch fails the cache stays null and only the type-based flag rules apply. enrichMetaObject
 * marks entity sets as internal or hidden from fixed lists. The static retrieveMetadataChanges and
 * getMetadataChanges call RetrieveMetadataChanges and stream-parse the reply into a server version
 * stamp plus changed and deleted indicators.
 */
package com.zalmeto.aperturedatastudio.jdbc.dynamics365.adapter;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import org.apache.olingo.client.api.communication.request.retrieve.ODataRawRequest;
import org.apache.olingo.client.api.communication.response.ODataRawResponse;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.core.LogBuilder;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.pxodata.adapter.MetaDataEnricher;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.pxodata.adapter.ODataMetadataSet;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.pxodata.adapter.ODataSession;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.pxodata.adapter.PxoDataProperty;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

public class Dynamics365MetaDataEnricherCRM implements MetaDataEnricher {

    private static final String timestampField = "Timestamp";
    public static final String entityMetadataField = "EntityMetadata";
    /**
     * Action path appended to the service URL; the filter asks for entity and attribute
     * definitions together, so one request fills the whole cache.
     */
    private static final String retrieveAllEntitiesQuery = "RetrieveAllEntities(EntityFilters=Microsoft.Dynamics.CRM.EntityFilters'Entity,Attributes',RetrieveAsIfPublished=true)";
    private static final String attributesField = "Attributes";
    private static final String logicalNameField = "LogicalName";
    private static final String maxLengthField = "MaxLength";
    private static final String maxValueField = "MaxValue";
    private static final String precisionField = "Precision";
    private static final String isValidForReadField = "IsValidForRead";
    private static final String isValidForCreateField = "IsValidForCreate";
    private static final String isValidForUpdateField = "IsValidForUpdate";
    public static final String entitySetNameField = "EntitySetName";
    /**
     * Cache filled by initialize; null until then, and null again if the fetch fails, which
     * getMatchingAttributeMetaData treats as having no metadata.
     */
    private Map<String, Map<String, Dynamics365MetaDataInfoCRM>> metaDataByEntitySet;
    /**
     * Shared by the instance parser and the static change parser; each call creates its own
     * JsonParser from it.
     */
    private static final JsonFactory jsonFactory = new JsonFactory();
    /**
     * Names compared exactly, case included, against the OData entity set name passed to
     * enrichMetaObject.
     */
    private static final List<String> internalEntitySets = Arrays.asList(new String[]{"calendarrules", "complexcontrols", "dataperformances", "postregardings"
        , "principalentitymaps", "runtimedependencies", "similarityrules", "subscriptionmanuallytrackedobjects", "subscriptionstatisticsofflineset"
        , "subscriptionstatisticsoutlookset", "systemusersyncmappingprofilescollection", "subscriptionsyncentryoffline", "subscriptionsyncentryoutlook"
        , "lookupmappings", "teamsyncattributemappingprofilescollection", "timestampdatemappings", "timezonedefinitions", "EntityDefinitions", "GlobalOptionSetDefinitions"
        , "ManagedPropertyDefinitions", "RelationshipDefinitions", "msdyn_solutioncomponentsummaries", "subscriptionsyncentriesoffline", "subscriptionsyncentriesoutlook"});
    /**
     * Hash copy of the list above so that isInternalEntitySet does a set lookup instead of a list
     * scan.
     */
    private static final Set<String> internalEntitySetNames = new HashSet<>();
    private static final List<String> sitemapEntitySets = Arrays.asList(new String[]{"sitemaps"});
    /**
     * Entity sets that enrichMetaObject marks as not visible; filled from sitemapEntitySets in the
     * static block.
     */
    private static final Set<String> hiddenEntitySets = new HashSet<>();
    /**
     * Keyed by entity set name; any property listed here has its flags set to 0 as the last step
     * of enrichMetaField, overriding every earlier flag rule.
     */
    private static final Map<String, List<String>> unsetFieldsByEntity = new HashMap<>();

    static {
        internalEntitySetNames.addAll(internalEntitySets);

        // Fields per entity set whose flags are cleared
        unsetFieldsByEntity.put("organizations", Arrays.asList(new String[]{"fiscalyeardisplaycode", "tokenexpiry",
            "tagmaxaggressivecycles", "trackingtokeniddigits"}));
        unsetFieldsByEntity.put("usersettingscollection", Arrays.asList(new String[]{"timezonecode",
            "timezonedaylighthour", "autocreatecontactonpromote", "timezonestandarddayofweek",
            "advancedfindstartupmode", "timezonedaylightday", "timezonedaylightdayofweek",
            "timezonedaylightsecond", "timezonestandardmonth", "timezonestandardsecond",
            "timezonestandardday", "timezonestandardminute", "timezonedaylightminute",
            "timezonestandardyear", "timezonedaylightmonth", "timezonestandardhour",
            "timezonedaylightyear"}));

        unsetFieldsByEntity.put("teams", Arrays.asList(new String[]{"ownerid"}));

       unsetFieldsByEntity.put("systemusers", Arrays.asList(new String[]{"ownerid"}));

        // Must run in the static block so the set is filled before any instance calls
        // enrichMetaObject.
        hiddenEntitySets.addAll(sitemapEntitySets);

    }


    @Override
    public void initialize(ODataSession session) {
        // Performs one network request per call and replaces the whole cache, possibly with null
        // on failure.
        metaDataByEntitySet = fetchAllEntitiesMetadata(session);
    }

    @Override
    public void enrichMetaObject(ODataSession session, ODataMetadataSet dodMetadataSet) {
        try {
            // Both setters use the set name only; no cached attribute metadata is needed here.
            dodMetadataSet.setInternal(isInternalEntitySet(dodMetadataSet.getName()));
            dodMetadataSet.setVisible(!hiddenEntitySets.contains(dodMetadataSet.getName()));
        }
        catch (Exception e) {
            LogBuilder logBuilder = session.logBuilder;
            if (logBuilder.isConfigLoggable()) {
                logBuilder.startLogMessage("Failed during enriching of metadata for an Object.");
                logBuilder.addLogPair("entitySet", dodMetadataSet.getName());
                logBuilder.log(Level.CONFIG, "Dynamics365MetaDataEnricherCRM.enrichMetaObject", e);
            }
        }
    }

    @Override
    public void enrichMetaField(ODataSession session, PxoDataProperty pxoDataProperty) {
        // Names are read before the try so the catch block can log them; the cast here sits
        // outside the try, so a failing cast reaches the caller instead of being logged.
        String entitySetName = pxoDataProperty.getOwner().getName();
        String entityTypeName = ((ODataMetadataSet)pxoDataProperty.getOwner()).getEntityType().getName();
        try {
            // Null when the cache is empty, the entity set is unknown, or the property name has no
            // matching LogicalName.
            Dynamics365MetaDataInfoCRM metaData = getMatchingAttributeMetaData(entitySetName, pxoDataProperty.getName());
            
            if (metaData != null) {
                // Kind 1 takes only a length; -1 from the metadata is treated as no value and
                // leaves the existing length alone.
                if (pxoDataProperty.getODataType().getKind() == 1) {
                    int maxLen = metaData.getMaxLength();
                    if (maxLen != -1) {
                        pxoDataProperty.setLength(maxLen);
                    }
                }
                else if (pxoDataProperty.getODataType().getCategory() == 3) {
                    int precision = -1;
                    String maxValue = metaData.getMaxValue();
                    if (maxValue != null) {
                        // A MaxValue that is not numeric throws NumberFormatException here, which
                        // skips all later steps for this property and is logged by the catch.
                        BigDecimal decValue = new BigDecimal(maxValue);
                        String plainNum = decValue.toPlainString();
                        // Example: MaxValue "1000000000.00" splits into "1000000000" and "00",
                        // giving a whole-part length of 10; a MaxValue of "1E+11" becomes
                        // "100000000000" with no dot, so the full length 12 is used.
                        String[] segments = plainNum.split("\\.");
                        int wholePartLength = plainNum.length();
                        if (segments.length > 1) {
                            wholePartLength = segments[0].length();
                        }
                        precision = wholePartLength;
                    }
                    // Continuing the example, a Precision of 2 gives precision 10 + 2 = 12 and
                    // scale 2.
                    int scale = metaData.getPrecision();
                    if (scale != -1) {
                        precision += scale;
                    }
                    // A non-positive result means no usable precision, so the property keeps its
                    // existing value.
                    if (precision > 0) {
                        pxoDataProperty.setPrecision(precision);
                    }
                    if (scale != -1) {
                        pxoDataProperty.setScale(scale);
                    }
                    
                }
                // Validity flags are copied only when metadata was found; otherwise the property
                // keeps whatever it already had.
                pxoDataProperty.setValidForRead(metaData.isValidForRead());
                pxoDataProperty.setValidForCreate(metaData.isValidForCreate());
                pxoDataProperty.setValidForUpdate(metaData.isValidForUpdate());
                
                // A property that cannot be both created and updated is made read-only, even when
                // it is valid for one of the two.
                if (!pxoDataProperty.isValidForCreate() || !pxoDataProperty.isValidForUpdate()) {
                    pxoDataProperty.setReadOnly(true);
                }
            }
            // Flag rules below are chosen by the first matching type test; kind is checked before
            // column type, so a kind 6 or 8 property never reaches the column type rules.
            if (pxoDataProperty.getODataType().getKind() == 6) {
                pxoDataProperty.setFlags(808);
            } else if (pxoDataProperty.getODataType().getKind() == 8) {
                String fieldName = pxoDataProperty.getName();
                // Lookup value fields named _xxxx_value
                if ((fieldName.startsWith("_")) && (fieldName.endsWith("_value"))) {
                    // Only kind 8 properties whose names start with "_" and end with "_value" get
                    // flags 1 + 2 + 128 = 131; other kind 8 names keep their flags.
                    pxoDataProperty.setFlags(1 + 2 + 128);
                }
            } else if (pxoDataProperty.getColumnType() == 11) {
                pxoDataProperty.setFlags(768);
            }  else if (pxoDataProperty.getColumnType() == 1) {
                // Uses the length possibly just set from MaxLength above, so the cached metadata
                // can decide whether this rule fires.
                if ((pxoDataProperty.getLength() > 2000)) {
                    pxoDataProperty.setFlags(768);
                }
            }
            // A constant value clears the flags after the type rules, so it wins over them.
            if (pxoDataProperty.getConstantValue() != null) {
                pxoDataProperty.setFlags(0);
            }

            // Runs last, so the per-entity-set list overrides both the type rules and the constant
            // rule.
            List<String> fieldsList = unsetFieldsByEntity.get(entitySetName);
            if (fieldsList != null) {
                if (fieldsList.contains(pxoDataProperty.getName())) {
                    pxoDataProperty.setFlags(0);
                }
            }

        }
        catch (Exception e) {
            LogBuilder logBuilder = session.logBuilder;
            if (logBuilder.isConfigLoggable()) {
                logBuilder.startLogMessage("Failed during enriching of metadata for a field.");
                logBuilder.addLogPair("entitySet", entitySetName).addLogPair("property", pxoDataProperty.getName());
                logBuilder.addLogPair("entityTypeName", entityTypeName);
                logBuilder.log(Level.CONFIG, "Dynamics365MetaDataEnricherCRM.enrichMetaField", e);
            }
        }
    }

    private Dynamics365MetaDataInfoCRM getMatchingAttributeMetaData(String entitySetName, String attributeName) {
        // Null when initialize has not run or its fetch failed.
        if (metaDataByEntitySet == null) {
            return null;
        }
        Map<String, Dynamics365MetaDataInfoCRM> attributes = metaDataByEntitySet.get(entitySetName);
        if (attributes != null) {
            return attributes.get(attributeName);
        }
        return null;
    }

    /**
     * Queries Dynamics365 for all entities with their attributes and returns the attribute metadata
     * per entity set, or null on failure.
     */
    public Map<String, Map<String, Dynamics365MetaDataInfoCRM>> fetchAllEntitiesMetadata(ODataSession session) {
        URI targetURI = null;
        ODataRawResponse rawResponse = null;
        try {
            // A missing trailing slash is added so the action name is joined as a path segment,
            // not glued to the last one.
            String serviceURL = session.getOptions().getString("ServiceURL");
            if (!serviceURL.endsWith("/")) {
                serviceURL += "/";
            }
            targetURI = new URI(serviceURL + retrieveAllEntitiesQuery);
            ODataRawRequest odataRequest = session.getRawRequest(targetURI);
            if (session.logBuilder.isLoggable(Level.CONFIG)) {
                session.logBuilder.startLogMessage("Executing OData Query:");
                session.logBuilder.addLogPair("uri", targetURI.toString());
                session.logBuilder.log(Level.CONFIG, "Dynamics365MetaDataEnricherCRM.fetchAllEntitiesMetadataAsArray");
            }
            // The request goes out synchronously; the stream is parsed only after the response
            // arrives.
            rawResponse = session.executeRawRequest(odataRequest);
            // The stream is closed by try-with-resources before the finally block closes the
            // response.
            try (InputStream stream = rawResponse.getRawResponse()) {
                if (stream != null) {
                    // The only successful return; a null stream falls through to the final return
                    // of null.
                    return getMetaDataElements(stream, session);
                }
            }
        } catch (Exception e) {
            // Any failure, including a missing ServiceURL, a bad URI or a parse error, is logged
            // and turns into a null result.
            LogBuilder logBuilder = session.getLogBuilder();
            if (logBuilder.isConfigLoggable()) {
                logBuilder.startLogMessage("Failed to parse stream as JsonArray.");
                logBuilder.addLogPair("TargetURI", targetURI);
                logBuilder.log(Level.CONFIG,
                        "Dynamics365MetaDataEnricherCRM.fetchAllEntitiesMetadataAsArray", e);
            }
        } finally {
            // Runs on success and failure, so the response is closed even after an early return
            // from the try.
            if (rawResponse != null) {
                rawResponse.close();
            }
        }
        return null;
    }

    /**
     * Reads the EntityMetadata map from the response stream and stores the response timestamp on the session.
     */
    public Map<String, Map<String, Dynamics365MetaDataInfoCRM>> getMetaDataElements(InputStream response,
            ODataSession session) throws IOException {
        String version = null;
        Map<String, Map<String, Dynamics365MetaDataInfoCRM>> metadataByEntity = new HashMap<>();
        // Walks the reply token by token rather than binding it into a tree, so only the wanted
        // fields are read.
        JsonParser jsonParser = jsonFactory.createParser(response);
        JsonToken currentToken = jsonParser.nextToken();
        // Stops at the END_OBJECT of the top-level object, because nested objects and arrays are
        // either consumed by getEntityMetaData or skipped whole; a null token means the stream
        // ended.
        while (currentToken != null && currentToken != JsonToken.END_OBJECT) {
            currentToken = jsonParser.nextToken();
            String currentFieldName = jsonParser.getCurrentName();
            if (currentToken == JsonToken.FIELD_NAME && timestampField.equals(currentFieldName)) {
                jsonParser.nextToken();
                String responseField = jsonParser.getText();
                // The local time is formatted at most once per call, so every Timestamp in one
                // reply shares the same suffix.
                if (version == null) {
                    version = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss")
                            .format(System.currentTimeMillis());
                }
                // The stored stamp is the server value, a "!" and the local time, e.g. value "123"
                // becomes "123!" followed by the MM/dd/yyyy HH:mm:ss time; the cast fails for any
                // session other than Dynamics365Session.
                String timeStamp = responseField + '!' + version;
                ((Dynamics365Session) session).setTimeStamp(timeStamp, true);
            } else if (currentToken == JsonToken.FIELD_NAME && entityMetadataField.equals(currentFieldName)) {
                // Returns with the parser on the END_ARRAY of EntityMetadata, so the next loop
                // pass reads the following field; a second EntityMetadata field would replace the
                // first result.
                metadataByEntity = getEntityMetaData(jsonParser);
            } else if (currentToken == JsonToken.START_ARRAY || currentToken == JsonToken.START_OBJECT) {
                // Unknown nested values are skipped whole so their inner END_OBJECT cannot end the
                // loop early.
                jsonParser.skipChildren();
            }
            
        }
        jsonParser.close();
        // Empty when the reply has no EntityMetadata field.
        return metadataByEntity;
    }

    private Map<String, Map<String, Dynamics365MetaDataInfoCRM>> getEntityMetaData(JsonParser jsonParser)
            throws IOException {
        Map<String, Map<String, Dynamics365MetaDataInfoCRM>> metadataByEntity = new HashMap<>();
        // Entered on the EntityMetadata field name; the first call moves to START_ARRAY and the
        // second to the first entity's START_OBJECT, or to END_ARRAY for an empty array.
        JsonToken currentToken = jsonParser.nextToken();
        currentToken = jsonParser.nextToken();
        String entitySet = null;
        Map<String, Dynamics365MetaDataInfoCRM> metaDataByField = new HashMap<>();

        // One pass per entity object; the loop relies on the value being an array.
        while (currentToken != JsonToken.END_ARRAY) {
            if (currentToken == JsonToken.START_OBJECT) {
                // Moves from START_OBJECT onto the entity's first field name.
                currentToken = jsonParser.nextToken();
            }
            // Unmatched field names and scalar values fall through every test, since each match
            // also requires a FIELD_NAME token.
            while (currentToken != JsonToken.END_OBJECT) {
                String currentFieldName = jsonParser.getCurrentName();
                if (currentToken == JsonToken.FIELD_NAME && entitySetNameField.equals(currentFieldName)) {
                    currentToken = jsonParser.nextToken();
                    entitySet = jsonParser.getText();
                } else if (currentToken == JsonToken.FIELD_NAME && attributesField.equals(currentFieldName)) {
                    // Returns with the parser on the END_ARRAY of Attributes, so the nextToken
                    // below moves to the entity's next field.
                    metaDataByField = getAttributes(jsonParser);
                } else if (currentToken == JsonToken.START_OBJECT || currentToken == JsonToken.START_ARRAY) {
                    jsonParser.skipChildren();
                }
                currentToken = jsonParser.nextToken();
                // The entity is stored when its closing END_OBJECT is read, then both holders are
                // reset so nothing carries into the next entity.
                if (currentToken == JsonToken.END_OBJECT) {
                    if (entitySet != null) {
                        // Entities without EntitySetName are dropped; a repeated entity set name
                        // replaces the earlier attributes.
                        metadataByEntity.put(entitySet, metaDataByField);
                    }
                    metaDataByField = new HashMap<>();
                    entitySet = null;
                }
            }

            currentToken = jsonParser.nextToken();
        }
        return metadataByEntity;
    }

    private Map<String, Dynamics365MetaDataInfoCRM> getAttributes(JsonParser jsonParser) throws IOException {
        Map<String, Dynamics365MetaDataInfoCRM> metaDataByAttribute = new HashMap<>();
        // Entered on the Attributes field name; these two calls move past START_ARRAY to the first
        // attribute's START_OBJECT.
        JsonToken currentToken = jsonParser.nextToken();
        currentToken = jsonParser.nextToken();
        String attributeField = null;
        while (currentToken != JsonToken.END_ARRAY) {
            if (currentToken == JsonToken.START_OBJECT) {
                currentToken = jsonParser.nextToken();
            }
            // A fresh holder per attribute object so that values from one attribute cannot leak
            // into the next.
            Dynamics365MetaDataInfoCRM metaDataForField = new Dynamics365MetaDataInfoCRM();
            while (currentToken != JsonToken.END_OBJECT) {
                String currentFieldName = jsonParser.getCurrentName();
                if (currentToken == JsonToken.FIELD_NAME && logicalNameField.equals(currentFieldName)) {
                    currentToken = jsonParser.nextToken();
                    attributeField = jsonParser.getText();
                } else if (currentToken == JsonToken.FIELD_NAME && maxLengthField.equals(currentFieldName)) {
                    currentToken = jsonParser.nextToken();
                    // getValueAsInt converts numeric text and yields 0 for values that cannot be
                    // converted, such as null.
                    metaDataForField.setMaxLength(jsonParser.getValueAsInt());
                } else if (currentToken == JsonToken.FIELD_NAME && maxValueField.equals(currentFieldName)) {
                    currentToken = jsonParser.nextToken();
                    metaDataForField.setMaxValue(jsonParser.getText());
                } else if (currentToken == JsonToken.FIELD_NAME && precisionField.equals(currentFieldName)) {
                    currentToken = jsonParser.nextToken();
                    // getIntValue needs a numeric token and throws otherwise; the exception leaves
                    // every parse method up to fetchAllEntitiesMetadata, which then returns null.
                    metaDataForField.setPrecision(jsonParser.getIntValue());
                } else if (currentToken == JsonToken.FIELD_NAME && isValidForReadField.equals(currentFieldName)) {
                    currentToken = jsonParser.nextToken();
                    // getBooleanValue likewise throws unless the token is true or false.
                    metaDataForField.setValidForRead(jsonParser.getBooleanValue());
                } else if (currentToken == JsonToken.FIELD_NAME && isValidForCreateField.equals(currentFieldName)) {
                    currentToken = jsonParser.nextToken();
                    metaDataForField.setValidForCreate(jsonParser.getBooleanValue());
                } else if (currentToken == JsonToken.FIELD_NAME && isValidForUpdateField.equals(currentFieldName)) {
                    currentToken = jsonParser.nextToken();
                    metaDataForField.setValidForUpdate(jsonParser.getBooleanValue());
                } else if (currentToken == JsonToken.START_OBJECT || currentToken == JsonToken.START_ARRAY) {
                    jsonParser.skipChildren();
                }
                currentToken = jsonParser.nextToken();
                // The attribute is stored at its closing END_OBJECT only when a LogicalName was
                // seen; a repeated LogicalName replaces the earlier entry.
                if (currentToken == JsonToken.END_OBJECT) {
                    if (attributeField != null) {
                        metaDataByAttribute.put(attributeField, metaDataForField);
                    }
                    metaDataForField = new Dynamics365MetaDataInfoCRM();
                    attributeField = null;
                }
            }
            currentToken = jsonParser.nextToken();
        }
        return metaDataByAttribute;
    }

    private boolean isInternalEntitySet(String entitySetName) {
        // Exact, case-sensitive match, so "entitydefinitions" would not count as internal.
        return internalEntitySetNames.contains(entitySetName);
    }

    /**
     * A null clientVersionStamp asks for all metadata; otherwise changes since that stamp are
     * requested.
     */
    public static Dynamics365MetaDataChanges retrieveMetadataChanges(ODataSession session,
        String clientVersionStamp) {
        // With a stamp the URL becomes
        // .../RetrieveMetadataChanges(ClientVersionStamp=@p1)?@p1=%27stamp%27; without one it is
        // .../RetrieveMetadataChanges().
        String serviceURL = session.getOptions().getString("ServiceURL");
        StringBuilder stringBuilder = new StringBuilder(serviceURL);
        if (!serviceURL.endsWith("/")) {
            stringBuilder.append('/');
        }

        stringBuilder.append("RetrieveMetadataChanges(");
        if (clientVersionStamp != null) {
            stringBuilder.append("ClientVersionStamp=@p1");
        }
        stringBuilder.append(")");

        if (clientVersionStamp != null) {
            // Only spaces are percent-encoded and %27 wraps the value in single quotes, e.g. "a b"
            // becomes %27a%20b%27; other characters go into the URI unchanged, and an illegal one
            // makes the URI constructor throw.
            final String clientVersionStampNoSpaces = clientVersionStamp.replace(" ", "%20");
            stringBuilder.append("?@p1=").append("%27").append(clientVersionStampNoSpaces).append("%27");
        }

        ODataRawResponse rawResponse = null;
        try  {
            URI targetUri = new URI(stringBuilder.toString());
            ODataRawRequest odataRequest = session.getRawRequest(targetUri);
            if (session.logBuilder.isLoggable(Level.CONFIG)) {
                session.logBuilder.startLogMessage("Executing OData Query:");
                session.logBuilder.addLogPair("uri", targetUri.toString());
                session.logBuilder.log(Level.CONFIG, "Dynamics365MetaDataEnricherCRM.retrieveMetadataChanges");
            }

            rawResponse = session.executeRawRequest(odataRequest);
            // The stream is closed by try-with-resources, and the response by the finally block.
            try (InputStream stream = rawResponse.getRawResponse();) {
                if (stream != null) {
                    try {
                        // The cast ties this method to Dynamics365Session; a failing cast is not
                        // an IOException and so is logged by the outer catch instead.
                        return getMetadataChanges((Dynamics365Session) session, stream);
                    }
                    catch (IOException e) {
                        // Parse failures are logged and treated as no result
                        LogBuilder log = session.getLogBuilder();
                        if (log.isConfigLoggable()) {
                            log.startLogMessage("Failed to retreive metadata changes");
                            log.log(Level.CONFIG, "Dynamics365MetaDataEnricherCRM.retrieveMetadatChanges", e);
                        }
                    }
                }
            }
        } catch (Exception e) {
            LogBuilder logBuilder = session.getLogBuilder();
            if (logBuilder.isConfigLoggable()) {
                logBuilder.startLogMessage("Failed to retrieve metadata change");
                logBuilder.addLogPair("TargetURI", stringBuilder);
                logBuilder.log(Level.CONFIG,"Dynamics365MetaDataEnricherCRM.retrieveMetaDataChangesAsStream", e);
            }
        } finally {
            if (rawResponse != null) {
                rawResponse.close();
            }
        }
        // Null means no usable answer: a null stream, a parse error or a request failure.
        return null;
    }

    /**
     * Any field not named below is skipped; the returned object keeps its defaults for fields
     * absent from the reply.
     */
    public static Dynamics365MetaDataChanges getMetadataChanges(Dynamics365Session session, InputStream stream) throws JsonParseException, IOException {
        String version = null;
        Dynamics365MetaDataChanges metaDataChanges = new Dynamics365MetaDataChanges();
        JsonParser jsonParser = jsonFactory.createParser(stream);
        // The first call reads the top-level START_OBJECT and the second its first field name, so
        // the loop starts on a field.
        JsonToken currentToken = jsonParser.nextToken();
        currentToken = jsonParser.nextToken();
        while (currentToken != null && currentToken != JsonToken.END_OBJECT) {
            String currentFieldName = jsonParser.getCurrentName();
            if ((currentToken == JsonToken.FIELD_NAME) && ("ServerVersionStamp".equals(currentFieldName) )) {
                currentToken = jsonParser.nextToken();
                String responseField = jsonParser.getText();
                if (version == null) {
                    version = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss").format(System.currentTimeMillis());
                }
                // Built the same way as the stamp in getMetaDataElements: server value, "!" and
                // the local time of this call.
                String timeStamp = responseField + '!' + version;
                metaDataChanges.setServerVersionStamp(timeStamp);
            }
            else if ((currentToken == JsonToken.FIELD_NAME) && ("EntityMetadata".equals(currentFieldName)) ) {
                // A null value leaves the changed indicator untouched.
                currentToken = jsonParser.nextToken();
                if (currentToken != JsonToken.VALUE_NULL) {
                    // Any content in the array means entity metadata has changed
                    while (currentToken != JsonToken.END_ARRAY) {
                        // Each element object is skipped whole, so an empty array [] sets nothing
                        // while a single element marks entity metadata as changed.
                        currentToken = jsonParser.nextToken();
                        if (currentToken == JsonToken.FIELD_NAME) {
                            metaDataChanges.setEntityMetadataChanged(true);
                        }
                        else if ((currentToken == JsonToken.START_OBJECT) || (currentToken == JsonToken.START_ARRAY)) {
                            metaDataChanges.setEntityMetadataChanged(true);
                            jsonParser.skipChildren();
                        }
                    }
                }
            }
            else if ((currentToken == JsonToken.FIELD_NAME) && ("DeletedMetadata".equals(currentFieldName)) ) {
                currentToken = jsonParser.nextToken();
                if (currentToken != JsonToken.VALUE_NULL) {
                    // Accepts either an array or an object and waits for the matching closing
                    // token; e.g. {} closes at once and leaves the deleted indicator unset.
                    JsonToken expectedFinalToken = currentToken == JsonToken.START_ARRAY
                                                    ? JsonToken.END_ARRAY
                                                    : JsonToken.END_OBJECT;
                    currentToken = jsonParser.nextToken();
                    if (currentToken != expectedFinalToken) {
                        // Deleted metadata is not empty; some changes have been made
                        metaDataChanges.setEntityMetadataDeleted(true);
                    }
                    // Skips the remaining content, so the nested closing tokens of the skipped
                    // values never end the loop.
                    while (currentToken != expectedFinalToken) {
                        if ((currentToken == JsonToken.START_OBJECT) || (currentToken == JsonToken.START_ARRAY)) {
                            jsonParser.skipChildren();
                        }
                        currentToken = jsonParser.nextToken();
                    }
                }
            }
            else if (currentToken == JsonToken.START_ARRAY || currentToken == JsonToken.START_OBJECT) {
                // Unknown nested values are skipped whole, keeping the loop on top-level fields.
                jsonParser.skipChildren();
            }
            // Moves past the value just handled, so an unmatched scalar value is read here and
            // ignored on the next pass.
            currentToken = jsonParser.nextToken();
        }
        // Closes only the parser; the caller still closes the stream.
        jsonParser.close();
        return metaDataChanges;
   }
 
}
