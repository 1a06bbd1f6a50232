/*
 * Models one column of a REST-backed table and keeps its filter settings: a map from operator name
 * (eq, ne, ge, gt, le, lt, in) to value, plus bits ORed into the inherited operatorMask.
 * readJsonFlags fills the map from '#'-prefixed keys in JSON column metadata, parseFlags fills it
 * from comma-separated flag strings, and addFilter adds single entries. appendJson writes the
 * column back as a JSON schema entry using the same '#' keys that readJsonFlags reads.
 * persistNativeAttributes and parseNativeAttributes carry the filters, expression, URL settings
 * and parameter mappings as XML attributes in one namespace. Copies go through copyWith and the
 * private copy constructor, which gives each copy its own filter map.
 */
package com.zalmeto.aperturedatastudio.jdbc.jira.pxrest.adapter;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.Column;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.Request;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.core.CoreUtils;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata.AbstractColumn;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata.ColumnDefinition;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata.CopyContext;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata.Identifier;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata.TableDefinition;
import com.zalmeto.aperturedatastudio.jdbc.jira.pxrest.scanner.ScannerConfig;
import com.zalmeto.aperturedatastudio.jdbc.jira.pxrest.scanner.TypeSpec;
import com.zalmeto.aperturedatastudio.jdbc.jira.pxrest.scanner.ColumnTypeSpec;
import com.zalmeto.aperturedatastudio.jdbc.jira.util.ConversionUtils;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * Column implementation for REST adapters.
 */
public class RestField extends Column implements RestLoaderSupport, JsonRenderable
{
    //----------------------------------------------------------------------
    //  Implementation.
    //----------------------------------------------------------------------

    /*
     * Map of filter operators to their values.
     */
    private Map<String, String> filters = null;
    
    /*
     * Whether (and how) this column can appear in the POST
     * (or similar) request.
     */
    protected MappingMode postParameter = MappingMode.None;
    
    /*
     * Name of the query parameter for this column, or null.
     */
    protected String queryParameter = null;
 
    /**
     * @param parent
     * @param name
     */
    public RestField(TableDefinition parent, String name) {
        super(parent, name);
        // A field made from only a table and a name starts out required and read-only: neither
        // insertable nor updatable.
        setRequired(true);
        setInsertable(false);
        setUpdatable(false);
    }

    /**
     * Copies a field under a new name into the given table.
     * @param parent
     * @param name
     * @param src
     */
    public RestField(JsonTable parent, String name, RestField src) {
        // Delegates to the private copy constructor, which copies the expression and a fresh
        // filter map; the new name is then set, and the native name, label, flags and default
        // value are copied field by field.
        this(parent, src);
        this.name = name;
        
        this.nativeName = src.nativeName;
        this.label = src.label;
        this._flags = src._flags;
        this.defaultValue = src.defaultValue;
    }
    
    /**
     * @param parent
     * @param name
     * @param flags
     * @param precision
     * @param scale
     * @param json
     * @param iuPolicies
     */
    public RestField(TableDefinition parent, String name,
            String flags, long precision, int scale,
            JsonNode json,
            List<InsertUpdatePolicy> iuPolicies) {
        super(parent, name, flags, precision, scale);
        initFromJson(json, iuPolicies, null);
    }
    
    /**
     * Constructor used when we want to override the length and scale
     * based on the result of scanning
     * @param parent
     * @param name
     * @param columnName
     * @param json
     * @param iuPolicies
     * @param spec
     */
    public RestField(TableDefinition parent, String name,
                     String columnName,
                     JsonNode json,
                     List<InsertUpdatePolicy> iuPolicies,
                     ColumnTypeSpec spec)
    {
        // Length and scale come from the scan result in spec instead of from explicit arguments,
        // and spec is also handed on to the insert/update policy entry.
        super(parent, name, columnName, spec.length, spec.scale);
        initFromJson(json, iuPolicies, spec);
    }
    
    /**
     * Marks the field required and reads the '#' flags only when json is a JSON object. In every
     * case it adds one entry to iuPolicies through InsertUpdatePolicy.addEntry, passing null in
     * place of json when json is missing or is not an object.
     */
    private void initFromJson(JsonNode json, List<InsertUpdatePolicy> iuPolicies, ColumnTypeSpec spec)
    {
        setRequired(true);
        if(json != null && json.isObject())
        {
            readJsonFlags((ObjectNode)json);
            InsertUpdatePolicy.addEntry(iuPolicies, this, json, spec);
        }
        else
            InsertUpdatePolicy.addEntry(iuPolicies, this, null, spec);
    }
    
    /**
     * Stored as given and carried only through the XML attributes written by
     * persistNativeAttributes and read by parseNativeAttributes; appendJson does not output them.
     */
    private String urlFormatting = null;
    private String urlDefaultValue = null;
    public void setUrlFormatting(String formatting)
    {
        urlFormatting = formatting;
    }
    public void setUrlDefaultValue(String defaultValue)
    {
        urlDefaultValue = defaultValue;
    }
    public String getUrlFormatting()
    {
        return urlFormatting;
    }
    public String getUrlDefaultValue()
    {
        return urlDefaultValue;
    }

    private String expression;
    @Override
    public String getExpression() {
        return expression; 
    }
    /**
     * Whitespace-only input such as "  " clears the expression to null, so isEquivalent and
     * persistNativeAttributes treat blank and absent the same.
     */
    public void setExpression(String value) { 
        if(value != null && !value.trim().isEmpty())
            expression = value;
        else
            expression = null;
    }
    
    /**
     * Applies the '#' metadata keys of one JSON column object to this field. Order matters:
     * #default and #header must be read before the implicit eq filter near the end, and the
     * explicit filter keys must come first so that an explicit #eq takes precedence over the
     * implicit one. Each parameter or filter key ORs bits into operatorMask, and at the end the
     * REST syntax of the owning database may widen the mask further.
     */
    private void readJsonFlags(ObjectNode json)
    {
        JsonNode n = JsonHelper.getNode(json, "#virtual");
        // The node's text is parsed, so both a JSON true and the string "true" reach parseBoolean
        // as "true".
        if(n != null && ConversionUtils.parseBoolean(n.asText()))
            setVirtual(true);
        
        n = JsonHelper.getNode(json, "#remark");
        if(n != null && n.isTextual())
            try {
                // If setRemark throws PatternSyntaxException, the remark stays unset and parsing
                // continues.
                setRemark(n.asText());
            } catch(PatternSyntaxException ignored) {}
        
        n = JsonHelper.getNode(json, "#default");
        if(n != null && !n.isNull())
        {
            // For simple types, a scalar node keeps its text (5 becomes "5"); for complex types,
            // or for object and array nodes, the whole JSON text is kept, e.g. {"a":1}.
            defaultValue = !getDataType().isComplex() && n.isValueNode() ?
                    n.asText() : n.toString();
        }
        
        n = JsonHelper.getNode(json, "#mandatory");
        // setMandatory is called only when the key is present, so an absent #mandatory leaves the
        // current setting unchanged.
        if(n != null)
            setMandatory(ConversionUtils.parseBoolean(n.asText()));
        
        n = JsonHelper.getNode(json, "#unique");
        // Unlike #mandatory, setUnique is always called, so a missing #unique resets the flag to
        // false.
        boolean unique = (n != null)?ConversionUtils.parseBoolean(n.asText()):false;
        
        setUnique(unique);

        n = JsonHelper.getNode(json, "#header");
        // #header is accepted either as a JSON boolean true or as text that ConversionUtils.parseBoolean
        // accepts.
        if(n != null && n.isValueNode() &&
           (n.isBoolean() && n.asBoolean() ||
            ConversionUtils.parseBoolean(n.asText())))
        {
            setHeader(true);
        }
        
        // #extract holds a regular expression.
        n = JsonHelper.getNode(json, "#extract");
        // An invalid regular expression is dropped silently when setExtract throws
        // PatternSyntaxException.
        if(n != null && n.isTextual())
            try {
                setExtract(n.asText());
            } catch(PatternSyntaxException ignored) {}

        // Postable/queryable flags.
        n = JsonHelper.getNode(json, "#postParameter");
        if(n != null && n.isTextual())
        {
            // The mode text is lowercased before MappingMode.fromString. Bit 1, the bit
            // FILTER_BITS gives to #eq, is set here, and likewise for #queryParameter below.
            this.setPostParameter(MappingMode.fromString(n.asText().toLowerCase()));
            operatorMask |= 1;
        }
        
        n = JsonHelper.getNode(json, "#queryParameter");
        if(n != null && n.isTextual())
        {
            // Parameter names are stored in lower case.
            this.setQueryParameter(n.asText().toLowerCase());
            operatorMask |= 1;
        }
        
        // Filters.
        for(int i = 0; i < FILTER_KEYS.length; ++i)
        {
            // Each key that is present is stored without its '#': for example, "#ge": 10 stores
            // filters["ge"] = "10" and sets bit 4, because asText turns a number into its text.
            JsonNode fcj = json.get(FILTER_KEYS[i]);
            if(fcj != null )
            {
                if(filters == null)
                {
                    filters = new HashMap<String, String>();
                }
                
                String value = fcj.asText();
                filters.put(FILTER_KEYS[i].substring(1), value);
                operatorMask |= FILTER_BITS[i];
            }
        }

        // A header field with a default value and no 'eq' filter
        // gets an equality filter on its own name.
        
        if(isHeader() && defaultValue != null &&
           (filters == null || !filters.containsKey("eq"))) {
                       if(filters == null)
                           filters = new HashMap<String, String>();
                       // The stored value is the column name, not the default value. parseFlags
                       // uses the same convention for flag-string filters.
                       filters.put("eq", name);
                       operatorMask |= 1;
         }

                // The JIRA and OData syntaxes widen the operator mask.
                MetaDatabase adb = (MetaDatabase)
                                parentTable.getSchema().getDatabase();
                // The parent schema's database must be an MetaDatabase. For OData and
                // JIRA, 0x03FF covers every bit in FILTER_BITS. Other syntaxes keep only the bits
                // set from flags.
                switch(adb.getRestSyntax())
                {
                case ODATA2:
                case ODATA4:
                    operatorMask |= 0x03FF;
                    break;
                
                case JIRA:
                    operatorMask |= 0x03FF;
                    break;

                default:
                    break;
                }

    }

    // Filter keys and their operator bits.
        static final String[] FILTER_KEYS =
        { 
               "#eq", "#ne", "#ge", "#gt",
               "#le", "#lt", "#in"
        };
        /**
         * Parallel to FILTER_KEYS by index, so both arrays must keep the same length and order.
         * 0x40 is not used, so #in maps to 0x80.
         */
        static final int[]    FILTER_BITS =
        {
                1, 2, 4, 8, 0x10, 0x20, 0x80
        };

        /**
         * Adds a single filter key/value.
         * 
         * @param key the key (as stored in the metadata)
         * @param value the value to store for that key.
         */
        public void addFilter(String key, String value)
        {
            // Keys are matched case-insensitively against FILTER_KEYS without the '#'.
            // addFilter("GE", "5") stores filters["ge"] = "5" and sets bit 4, while "#ge" or an
            // unknown key matches nothing and is ignored without error.
            key = key.toLowerCase();
            for(int i = 0; i < FILTER_KEYS.length; ++i)
            {
                if(FILTER_KEYS[i].substring(1).equals(key))
                {
                    if(filters == null)
                        filters = new HashMap<String, String>();
                    filters.put(key,  value);
                    operatorMask |= FILTER_BITS[i];
                }
            }
        }
 
        /**
         * Removes filter keys that appear as the whole flag string, as its first comma-separated
         * item or as its last. Each one is recorded as a filter whose value is the column name,
         * and whatever remains goes to the base parser. flc and flags are shortened by the same
         * lengths so their positions stay aligned. Example: "#eq,nullable" sets bit 1, stores eq
         * and calls super.parseFlags("nullable"); "#eq,#ge" first strips "#eq," and then matches
         * "#ge" exactly, returning without calling the base parser.
         */
        @Override
        public void parseFlags(String flags)
        {
                if(flags == null) return;
                String flc = flags.toLowerCase();
                for(int i = 0; i < FILTER_KEYS.length; ++i)
                {
                    String fk = FILTER_KEYS[i];
                    // Is this exactly a filter key?
                    if(flc.equals(fk))
                    {
                        operatorMask |= FILTER_BITS[i];
                        if(filters == null)
                            filters = new HashMap<String, String>();
                        filters.put(FILTER_KEYS[i].substring(1), name);
                        return;
                    }
                    // Does it start with 'eq,'?
                    if(flc.startsWith(fk + ','))
                    {
                           operatorMask |= FILTER_BITS[i];
                           flc = flc.substring(fk.length() + 1);
                        flags = flags.substring(fk.length() + 1);
                        if(filters == null)
                            filters = new HashMap<String, String>();
                        filters.put(FILTER_KEYS[i].substring(1), name);
                    }
                    // Does it end with ',eq'?
                    else if(flc.endsWith(',' + fk))
                    {
                        operatorMask |= FILTER_BITS[i];
                        flc  = flc.substring(0, flc.length() - fk.length() - 1);
                        flags = flags.substring(0, flags.length() - fk.length() - 1);
                        if(filters == null)
                            filters = new HashMap<String, String>();
                        filters.put(FILTER_KEYS[i].substring(1), name);
                    }
                    // If there are no more flags, we're done.
                    if(flags.isEmpty())
                        return;
                }
                // Reached when text is left after the loop, including flag strings that contain no
                // filter key at all.
                super.parseFlags(flags);
        }
        
        /**
         * Gets the value for the specified filter.
         * 
         * @param operator the operator code.
         * @return The value of the #<operator> clause for this field.
         */
        String getFilterValue(int operator)
        {
                // Maps the operator codes listed in the switch to stored filter values; for
                // example, 22 returns filters.get("ge"). Any other code, or a field with no
                // filters, gives null.
                if(filters == null)
                        return null;
                switch(operator)
                {
                case 21: // eq
                    return filters.get("eq");
                case 22: // ge
                    return filters.get("ge");
                case 23: // gt
                    return filters.get("gt");
                case 24: // lt
                    return filters.get("lt");
                case 25: // le
                    return filters.get("le");
                case 26: // ne
                    return filters.get("ne");
                case 30: // in
                    return filters.get("in");
                default:
                    return null;
                }
        }
        
        @Override
        protected void prepare(Request req)
        {
            super.prepare(req);
            // After the base preparation, type info is set again with the same SQL type and scale.
            // The length comes from displaySize when the connection's length mode is 1, and from
            // length otherwise.
            setTypeInfo(sqlType,
              connectionOptions.getLengthMode() == 1 ? (long) displaySize : length,
              numericScale); 
        }

        
    //----------------------------------------------------------------------
    //  Copy Constructors.
    //----------------------------------------------------------------------
        
    /**
     * Copies the quick properties of a RestField.
     * Only used by the copy constructor.
     * 
     * @param jt
     * @param other
     */
    private RestField(JsonTable jt, RestField other)
    {
        // A new HashMap is made so that later filter changes on the copy never reach the source.
        // The expression String reference is shared.
        super(jt, other);
        expression = other.expression;
        if(other.filters != null)
            filters = new HashMap<String, String>(other.filters);
    }
        
        protected RestField copyWith(Map<Identifier, String> nameMap,
                                     boolean caseless,
                                     CopyContext context)
        {
                // Builds the copy under this field's own parent table, then lets copyTo apply the
                // name map. The cast requires parentTable to be a JsonTable.
                return (RestField)copyTo(new RestField(
                                (JsonTable)parentTable,
                                this),
                                nameMap, caseless, context);
        }

        @Override
        public boolean isEquivalent(ColumnDefinition that)
        {
                // On top of the base check, the other column must be a RestField with the same
                // expression and an equal filter map, compared through stringsEqual and mapsEqual.
                if(!super.isEquivalent(that))
                        return false;
                if(!(that instanceof RestField))
                        return false;
                RestField dthat = (RestField)that;
                return (stringsEqual(expression, dthat.expression) && 
                        mapsEqual(filters, dthat.filters));
        }
        
        @Override
        protected void persistNativeAttributes(XMLStreamWriter out)
                        throws XMLStreamException {
                super.persistNativeAttributes(out);
                // Written only when true; parseNativeAttributes reads a missing attribute as
                // false, so both states round-trip.
                if(isMandatory())
                        out.writeAttribute("r",
                                        "http://datadirect.com/cloud/native/autorest",
                                        "mandatory",
                                        Boolean.toString(isMandatory()));
                // Write all the filter operations.
                if(filters != null)
                {
                        // Each filter becomes a numbered attribute qop0, qop1, ... holding
                        // "key:value", e.g. qop0="ge:10". The numbers must run without gaps from 0
                        // because parseNativeAttributes stops at the first missing index. Their
                        // order follows HashMap iteration and may differ between writes.
                        int fi = 0;
                        for(Map.Entry<String, String> fe: filters.entrySet())
                        {
                                out.writeAttribute("r",
                                                "http://datadirect.com/cloud/native/autorest",
                                                "qop" + (fi++),
                                                fe.getKey() +
                                                ':' + fe.getValue());
                        }
                }
                if(expression != null)
                        out.writeAttribute("r",
                                        "http://datadirect.com/cloud/native/autorest",
                                        "expression",
                                        expression);
                if(urlFormatting != null)
                        out.writeAttribute("r",
                                        "http://datadirect.com/cloud/native/autorest",
                                        "urlFormatting",
                                        urlFormatting);
                
                if(urlDefaultValue != null)
                        out.writeAttribute("r",
                                        "http://datadirect.com/cloud/native/autorest",
                                        "urlDefaultValue",
                                        urlDefaultValue);
                // Postable/queryable flags.
                if(this.postParameter != MappingMode.None)
                {
                    out.writeAttribute("r",
                            "http://datadirect.com/cloud/native/autorest",
                            "postParameter",
                            this.postParameter.toString());
                }
                
                // Unlike appendJson, which checks only for null, this method does not write an
                // empty query parameter.
                if(!CoreUtils.isNullOrEmpty(this.queryParameter))
                {
                    out.writeAttribute("r",
                            "http://datadirect.com/cloud/native/autorest",
                            "queryParameter",
                            this.queryParameter);
                }
        }

        @Override
        protected void parseNativeAttributes(XMLStreamReader in)
                        throws XMLStreamException {
                super.parseNativeAttributes(in);
                // These three values are read from attributes with no namespace and stay null when
                // missing or empty, so getScale, getLength and getPrecision fall back to the
                // column's own values.
                scale = readIntAttribute(in, "scale");
                declaredLength = readIntAttribute(in, "length");
                precision = readIntAttribute(in, "precision");
                int fi = 0;
                // Reads qop0, qop1, ... until the first index with no attribute, matching the
                // numbering used in persistNativeAttributes.
                for(;;)
                {
                        String qop = in.getAttributeValue("http://datadirect.com/cloud/native/autorest",
                                        "qop" + (fi++));
                        if(qop == null)
                                break;
                        // Allocate collection if we haven't before.
                        if(filters == null)
                                filters = new HashMap<String, String>();
                        // The split is at the first ':', so values may contain colons: "in:a:b"
                        // gives key "in" and value "a:b". A qop value with no ':' makes substring
                        // throw StringIndexOutOfBoundsException.
                        int colPos = qop.indexOf(':');
                        String key = qop.substring(0, colPos);
                        String value = qop.substring(colPos + 1);
                        filters.put(key,  value);
                }
                setMandatory(getAttributeValue(in, "http://datadirect.com/cloud/native/autorest",
                                "mandatory",
                                false));
                expression = in.getAttributeValue("http://datadirect.com/cloud/native/autorest",
                                "expression");
                urlFormatting = in.getAttributeValue("http://datadirect.com/cloud/native/autorest",
                                "urlFormatting");
                urlDefaultValue = in.getAttributeValue("http://datadirect.com/cloud/native/autorest",
                                "urlDefaultValue");
                
                postParameter = MappingMode.fromString(in.getAttributeValue("http://datadirect.com/cloud/native/autorest",
                    "postParameter"));
                queryParameter = in.getAttributeValue("http://datadirect.com/cloud/native/autorest",
                    "queryParameter");
        }
        
        /**
         * Boxed so that null can mean "not read from persisted metadata"; only
         * parseNativeAttributes assigns them.
         */
        private Integer scale;
        private Integer declaredLength;
        private Integer precision;
        
        // Read back from persisted metadata; otherwise the column's own length and scale.
        public Integer getScale() {
            return scale != null ? scale : Integer.valueOf(numericScale);
        }
        public Integer getLength() {
            // length is a long and is capped before narrowing, so 5000000000 becomes 2147483647.
            // getPrecision falls back to the same capped length.
            return declaredLength != null ? declaredLength : Integer.valueOf((int) Math.min(Integer.MAX_VALUE, length));
        }
        public Integer getPrecision() {
            return precision != null ? precision : Integer.valueOf((int) Math.min(Integer.MAX_VALUE, length));
        }
        // Returns null if the attribute is absent or empty.
        private static Integer readIntAttribute(XMLStreamReader in,
                        String attrName)
        {
                // Looked up with no namespace. A missing or empty value gives null, while
                // non-numeric text makes Integer.valueOf throw NumberFormatException.
                String attrValue = in.getAttributeValue(null, attrName);
                if(attrValue == null || attrValue.length() == 0)
                        return null;
                return Integer.valueOf(attrValue);
        }
        
    @Override
    public void appendJson(ObjectNode tableSchema, ScannerConfig config)
    {
        // The key is the escaped column name, followed by "<label>" when there is a label.
        // Artificial names add no name part, so such a column's key is only its label in angle
        // brackets, or nothing when it has no label.
        StringBuilder key = new StringBuilder();
        if (!Identifier.isArtificialName(name)) 
            key.append(TypeSpec.escape(getName()));
        
        if(getLabel() != null)
            key.append('<').append(TypeSpec.escape(getLabel())).append('>');
        
        boolean hasFilters = ((filters != null) && (filters.size() > 0));
        String value;
        // If it's a JSON column, name the specific type.
        if (isJson()) {
            // JSON columns get a fixed type string, with ",#key" added when the column is part of
            // the key; other columns get the spec built by ColumnSpecParser.formatSpec.
            value = (getKeyIndex() >= 0) ? 
                        "json,#key" : "json";
        } else {
            value = ColumnSpecParser.formatSpec(this, 
                                                getKeyIndex() >= 0,
                                                getFormatOptions());
        }
        
        ObjectNode subnode = CoreUtils.JSON_MAPPER.createObjectNode();
        subnode.put("#type", value);
        
        // determine nature of this field
        if (isVirtual())
            subnode.put("#virtual", true);

        String rem = getRemark();
        if(rem != null)
            subnode.put("#remark", rem);
        
        if (isMandatory())
            subnode.put("#mandatory", true);
        
        if(this.postParameter != MappingMode.None)
        {
            subnode.put("#postParameter", this.postParameter.name());
        }
        
        if(this.queryParameter != null)
        {
            subnode.put("#queryParameter", this.queryParameter);
        }
        
        // #unique is left out for virtual columns, and for a key column that is the only column of
        // its table, such as a key column with countColumns() == 1.
        if(isUnique() && !isVirtual() && 
           (getKeyIndex() == -1 ||
           ((JsonTable)getTable()).countColumns() > 1))
        {
            subnode.put("#unique", true);
        }
        
         if (((JsonTable)this.parentTable).hasWritePaths()) {
            // Non-key columns report readonly or disabled insert/update;
            // key columns report enabled insert/update.
            if (getKeyIndex() == -1) {
            
                // A single #readonly entry stands for insert and update both being off.
                if (!isInsertable() && !isUpdatable()) {
                    subnode.put("#readonly", true);
                } else {
                    
                    if (!isInsertable())
                        subnode.put("#insert", false);
                    if (!isUpdatable())
                        subnode.put("#update", false);
                }
            } else {
                if (isInsertable())
                    subnode.put("#insert", true);
                             
                if (isUpdatable())
                    subnode.put("#update", true);
            }
        }
        
        if(isHeader())
            subnode.put("#header", true);
            
        Pattern extractPattern = getExtractPattern();
        if(extractPattern != null)
            subnode.put("#extract", extractPattern.pattern());

        // node type for default value is based on column type          
        // it will be treated as a boolean value if column is of type 'boolean'
        // it will be treated as numeric value if column is of numeric type
        putDefaultValue(subnode);
        
        if (hasFilters)
        {
            Iterator<Map.Entry<String, String>> i =
                            filters.entrySet().iterator();
            while(i.hasNext())
            {
                Map.Entry<String, String> e = i.next();
                // Filters are written as "#<operator>": value, the form readJsonFlags reads
                // through FILTER_KEYS, so an implicit header eq filter is written out as an
                // explicit #eq.
                subnode.put('#' + e.getKey(), e.getValue());
            }
        }

        // A subnode holding only #type collapses to a plain string: a column with no flags is
        // written as key: typeString rather than key: {"#type": typeString}.
        if(subnode.size() > 1)
        {
            tableSchema.set(key.toString(), subnode);
        }
        else
        {
            tableSchema.put(key.toString(), value);
        }
    }
    
    /**
     * Adds default value to table schema. Default value
     * is always attempted to be serialized as value node.
     * 
     * @param node table schema
     */
    private void putDefaultValue(ObjectNode node)
    {
        // Boolean columns get a JSON boolean only for exactly "true" or "false"; "TRUE" falls
        // through to text. Numeric kinds get a number when BigDecimal parses the value, so "12.50"
        // becomes 12.50, while "abc" is written as the text "abc". All other kinds are written as
        // text.
        if (getDefaultValue() == null)
            return;

        switch (getDataType().getTypeKind())
        {
            // Put boolean value node if valid
            case Boolean:
                
                if( getDefaultValue().equals("true") )
                    node.put("#default", true);
                else if(getDefaultValue().equals("false") )
                    node.put("#default", false);
                else 
                    break;
                
                // Reached only after a boolean has been put; a string that does not match breaks
                // out to the text fallback below.
                return;
                
            case TinyInt:
            case SmallInt:
            case Integer:
            case BigInt:
            case Decimal:
            case Double:
            case Float:
            case Numeric:
            case Real:
                
                // Any parse failure, including NumberFormatException, breaks out to the text
                // fallback instead of propagating.
                try
                {
                    // Put numeric value node if valid
                    node.put("#default", new BigDecimal(getDefaultValue()));
                    return;
                }
                catch (final Exception e) 
                {
                    // Not a valid numeric value
                    break;
                }
                
            default:
                break;  
        }
        
        // Put non-numeric and non-boolean values as textual values
        node.put("#default", getDefaultValue());
    }
    
    /**
     * Stored as given; values coming from readJsonFlags pass through MappingMode.fromString before
     * reaching this setter.
     */
    public void setPostParameter(MappingMode pp)
    {
        this.postParameter = pp;
    }
    public MappingMode getPostParameter()
    {
        return this.postParameter;
    }

    /**
     * Stored as given with no change of case; readJsonFlags lowercases the name before calling
     * this setter.
     */
    public void setQueryParameter(String qp)
    {
        this.queryParameter = qp;
    }
    public String getQueryParameter()
    {
        return this.queryParameter;
    }
    
    /**
     * Both copy hooks route to copyWith; the raw Map is passed unchecked to its Map<Identifier,
     * String> parameter.
     */
    @Override
    protected Column copyColumn(Map nameMap, boolean caseless, CopyContext context)
    {
        return copyWith(nameMap, caseless, context);
    }

    @Override
    protected AbstractColumn copyMetadataColumn(Map map, boolean caseless, CopyContext context)
    {
        return copyWith(map, caseless, context);
    }

}
