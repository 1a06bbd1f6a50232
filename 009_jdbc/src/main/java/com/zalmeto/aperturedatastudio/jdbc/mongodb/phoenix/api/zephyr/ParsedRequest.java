package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.zephyr;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.DriverApiBase;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.RestSession;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.StringUtils;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.RequestVerb;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.data.Value;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.data.ValueFactory;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.ColumnMetadata2;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.TableMeta;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * A Parsed request defines a URI component for a data request.
 *
 * The syntax of a request is
 *
 * {verb} {uri} {results}
 *
 * where {verb} is one of the request verbs and may be omitted (GET is then used), {uri} is the
 * URI of the request, and {results} optionally identifies the element of the response that
 * contains the data. When {results} is omitted, the results path of the driver is used.
 *
 * The verb may be replaced by IDENTITY, which marks the request as an identity request and
 * implies the verb GET.
 *
 * Names enclosed in curly braces in the URI are placeholders that are replaced by actual values
 * when the request is expanded.
 */
public class ParsedRequest
{
    /**
     * A value that starts and ends with this marker and is longer than its column's precision has
     * the markers stripped before conversion. The URI still receives the value with its markers.
     */
    public static final String nullMarker = "%00";

    private final String  uri;
    private final RequestVerb verb;
    private final String  alias;
    private final boolean identity;
    private final boolean noRestrictions;

    private Map<ColumnMetadata2, Object> map;

    /**
     * Create a request from the connection string.
     *
     * @param driver      driver for this request
     * @param request     The request string.
     * @param identReq    true to mark this request as an identity request
     */
    public ParsedRequest (DriverApiBase driver, String request, boolean identReq)
    {
        ParseResult result = parse (driver, request, false);

        verb = result.verb;
        uri = result.uri;
        alias = result.alias;
        // The request is an identity request if the caller asks for one or the request text starts
        // with IDENTITY.
        identity = identReq || result.identity;
        // The non-strict parse gives a non-null names set only when the URI holds no '{'. So
        // noRestrictions is true only for non-identity requests without placeholders.
        noRestrictions = !identReq && !result.identity && (result.names != null && result.names.isEmpty ());
    }

    public ParsedRequest (ParseResult result)
    {
        verb = result.verb;
        uri = result.uri;
        alias = result.alias;
        identity = result.identity;
        // Unlike the string constructor, there is no caller flag here; identity comes only from
        // the parse result.
        noRestrictions = !result.identity && (result.names != null && result.names.isEmpty ());
    }

    // Comma separated list of IDENTITY followed by the names of all verbs, used to look up
    // the first token of a request.
    //
    private static String verbList;
    /**
     * Ordinal of GET, used when IDENTITY is given. It stays -1 if the enum has no GET.
     */
    private static int    getVerbIndex = -1;

    static
    {
        // IDENTITY must stay token 0 so that every verb token at index k > 0 maps to the enum
        // ordinal k - 1.
        StringBuilder sb = new StringBuilder ("IDENTITY");

        for (RequestVerb v : RequestVerb.values ())
        {
            sb.append (',').append (v.name ());
            if (v == RequestVerb.GET)
                getVerbIndex = v.ordinal ();
        }

        verbList = sb.toString ();
    }


    // Shared set of names for requests without any names in braces
    //
    private static final Set<String> emptyNames =
        java.util.Collections.emptySet ();

    /**
     * Parse a declarative request into its component parts. The request string is split up
     * into the verb, uri, and alias values. The verb will be set to RequestVerb.GET if none
     * was specified.
     *
     * @param driver      the driver for this parse operation
     * @param request     request string as declared
     * @param strictCheck true to collect the names enclosed in braces in the uri
     * @return parse result block identifying each component of the request
     */
    public static ParseResult parse (DriverApiBase driver, String request, boolean strictCheck)
    {
        boolean identityReq = false;
        int vIdx = -1;

        // Up to three space-separated parts are expected: verb, URI and alias.
        String[] parts = StringUtils.split(request.trim (), 0, ' ', 3, true);
        int vPart = 0;

        // A single part is always taken as the URI, even when it spells a verb name.
        if (parts.length > 1)
        {
            // There's more than one component in this request, so the first one may be
            // an explicit verb
            //
            vIdx = StringUtils.indexOfToken (verbList, parts[vPart].toUpperCase (), ',');
            if (vIdx > -1)
                vPart++;
        }

        if (vIdx == 0)      // IDENTITY implies GET
        {
            identityReq = true;
            vIdx = getVerbIndex;
        }
        else if (vIdx > 0)  // Map actual verb to its enum value
        {
            // Removes the IDENTITY slot so the index becomes the enum ordinal.
            --vIdx;
        }

        String uri = parts[vPart++];
        String alias = null;

        // An explicit alias wins. Otherwise a ZephyrDriver supplies its results path, and any
        // other driver leaves the alias null.
        if (vPart < parts.length)               // Most common case
            alias = parts[vPart];
        else if (driver instanceof ZephyrDriver) // Fall back on default alias for this driver
            alias = ((ZephyrDriver) driver).getResultsPath ();

        Set<String> names;
        int nameStart  = uri.indexOf ('{');     // First name, if any
        int nameEnd    = -1;                    // No end found as yet

        // Example: "/a/{x}/b/{y}/{x}" gives {"x", "y"}; duplicates collapse in the set. Collection
        // stops at the first '{' that has no '}' after it.
        if (strictCheck)    // Collect every name enclosed in braces
        {
            names = new HashSet<String> ();

            if (nameStart != -1)
                // Look for the closing brace after the opening one
                //
                nameEnd = uri.indexOf ('}', nameStart + 1);

            while (nameEnd > -1)
            {
                names.add (uri.substring (nameStart + 1, nameEnd));
                nameStart = (nameStart == -1) ? -1 : uri.indexOf ('{', nameEnd + 1);

                // Look for another, but may not be any more
                nameEnd = (nameStart == -1) ? -1 : uri.indexOf ('}', nameStart + 1);
            }
        }
        else if (nameStart == -1)       // no names present
        {
            // Shared by every request without braces, so callers must not modify it.
            names = emptyNames;
        }
        else                            // Names found, but don't need to know what they are.
        {
            // Null marks "names present but not collected", which keeps noRestrictions false.
            names = null;
        }

        // vIdx is -1 only when no verb was recognised, so GET is the default.
        return new ParseResult(vIdx == -1 ?  RequestVerb.GET : RequestVerb.values()[vIdx], uri, alias, names, identityReq);
    }

    /**
     * Create a new parsed request as an expansion of a request with wildcards.
     *
     * @param expansion uri and parameter map
     * @param request request object being expanded
     */
    private ParsedRequest (Expansion expansion, ParsedRequest request)
    {
        // The expanded request keeps the verb, alias and flags of the wildcard request and takes
        // its own URI and parameter map.
        this.verb = request.verb;
        this.uri = expansion.uri;
        this.map = expansion.map;
        this.alias = request.alias;
        this.identity = request.identity;
        this.noRestrictions = request.noRestrictions;
    }

    @Override
    public String toString ()
    {
        // GET is treated as the default, so GET requests print without a verb, matching what parse
        // assumes.
        return format (RequestVerb.GET);
    }

    /**
     * Format a ParsedRequest with the given default verb.
     *
     * @param defaultVerb Default verb to use when we don't have another value to use.
     * @return Reconstructed request
     */
    public String format (RequestVerb defaultVerb)
    {
        StringBuilder sb = new StringBuilder ();
        // IDENTITY replaces the verb, since parse maps it back to GET.
        if (identity)
            sb.append ("IDENTITY ");
        else if (verb != defaultVerb)
            sb.append (verb).append (' ');

        sb.append (uri.replace ("/*}", "}"));
        if (alias != null)
            sb.append (' ').append (alias);

        return sb.toString ();
    }

    public RequestVerb getVerb ()
    {
        return verb;
    }

    public String getUri ()
    {
        return uri;
    }

    public String getAlias ()
    {
        return alias;
    }

    public boolean isIdentity ()
    {
        return identity;
    }

    public boolean isNoRestrictions ()
    {
        return noRestrictions;
    }

    public Map<ColumnMetadata2, Object> getParameters ()
    {
        // Null unless this request came from expand and at least one value replaced a name.
        return map;
    }

    /**
     * Expand the URI of this request so that it can be executed once for each combination of
     * the values supplied for the names enclosed in curly braces.
     *
     * For each name found we look for a match to either a column of the value map or to a
     * name of the name map. Each value replaces the name in one copy of the URI, and the
     * converted value is recorded in the parameter map of that copy.
     *
     * @param session     session used to convert the values
     * @param table       Table used to find the column for a name
     * @param valueMap    Map of columns to values.
     * @param nameMap     map of remote names to values
     * @return A set of ParsedRequests, or null if the URI could not be fully expanded.
     */
    public ParsedRequest[] expand (
        RestSession                session,
        TableMeta              table,
        Map<ColumnMetadata2, String[]>  valueMap,
        Map<String, String>    nameMap)
    {
        List<Expansion> baseUris = new LinkedList<Expansion>();

        baseUris.add(new Expansion(uri));

        // Empty maps can be disregarded
        //
        valueMap = ((valueMap == null || valueMap.size() == 0) ? null : valueMap);
        nameMap = ((nameMap == null || nameMap.size() == 0) ? null : nameMap);

        // A URI without braces comes back as one request even when values are supplied. Null means
        // braces remain that no value could fill.
        return expandRecursive(session, table, baseUris, valueMap, nameMap);
    }

    /**
     * Hold an intermediate expansion from uri.
     */
    static class Expansion
    {
        String uri;
        Map<ColumnMetadata2, Object> map;

        public Expansion(String uri)
        {
            this.uri = uri;
        }

        /**
         * Create a new expansion by replacing a remote name with an actual value.
         *
         * @param session      RestSession used to convert the value
         * @param expansion    Expansion from which this is derived
         * @param column       Column getting name
         * @param name         Name to replace
         * @param value        Value to replace with
         */
        public Expansion(RestSession session, Expansion expansion, ColumnMetadata2 column, String name, String value)
        {
            // Replaces every occurrence of the name.
            this.uri = expansion.uri.replace(name, value);
            // True when the replacement left the URI unchanged.
            boolean nameFound = uri.equals(expansion.uri);

            // The map is copied so that sibling expansions never share one. It stays null only
            // while nothing has been recorded.
            if (expansion.map != null)
                map = new HashMap<ColumnMetadata2, Object>(expansion.map);
            else if (!nameFound)
                map = new HashMap<ColumnMetadata2, Object>();

            if (nameFound) // Uri unchanged, so there is no value to record
                return;

            // For null values, strip off the null delimiter. If it winds up with a 0 length string,
            // that's OK, we want an empty string.
            //
            if (value.length() > column.getPrecision()
                && value.length() >= 2 * ParsedRequest.nullMarker.length()
                && value.startsWith(ParsedRequest.nullMarker)
                && value.endsWith(ParsedRequest.nullMarker))
            {
                value=value.substring(
                    ParsedRequest.nullMarker.length(),
                    value.length() - ParsedRequest.nullMarker.length());
            }
            Value fv = ValueFactory.INSTANCE.ofVarChar(column.getName(), value);
            // Keyed by column, so a later value for the same column overwrites an earlier one.
            map.put(column, column.resolve(session, fv));
        }
    }

    /**
     * Perform the next layer of expansion: take the next wildcard and replace it in each
     * of the current requests by each of its values. When the requests are fully expanded,
     * transform each of them into a ParsedRequest.
     *
     * @param session connection's session
     * @param table table definition
     * @param requests list of currently expanded requests
     * @param wildColumns columns holding wildcard values
     * @param wildRemotes remote names of columns holding wildcard values
     * @return completed set of expanded requests.
     */
    private ParsedRequest[] expandRecursive(
        RestSession                 session,
        TableMeta               table,
        List<Expansion>         requests,
        Map<ColumnMetadata2, String[]>   wildColumns,
        Map<String,String>      wildRemotes)
    {
        if (requests == null)
            return null; // Can't expand anything further

        // No braces left: the requests are fully expanded

        if (requests.get(0).uri.indexOf('{') == -1)
        {
            ParsedRequest[] parsedRequests = new ParsedRequest[requests.size()];

            int r = 0;
            for (Expansion expansion : requests)
                parsedRequests[r++] = new ParsedRequest(expansion, this);
            return parsedRequests;
        }

        // Braces remain but no values are left, so the whole expansion fails.
        if (wildColumns == null && wildRemotes == null)
            return null; // Not able to expand

        // Work from the columns first, then the names.
        //
        ColumnMetadata2 wildColumn = null;
        String[] wildValue = null;
        String   wildName;

        if (wildColumns != null)
        {
            // Take the first entry
            Iterator<Entry<ColumnMetadata2, String[]>> iterator = wildColumns.entrySet().iterator();
            Entry<ColumnMetadata2, String[]> entry = iterator.next();

            wildColumn = entry.getKey();
            wildName = wildColumn.getMetaPath().toUnquotedString();
            wildValue = entry.getValue();

            if (wildColumns.size() == 1)
                wildColumns = null; // last one
            else
            {
                // Copy the remaining entries into a new map
                //
                wildColumns = new HashMap<ColumnMetadata2, String[]>();
                while (iterator.hasNext())
                {
                    entry = iterator.next();
                    wildColumns.put(entry.getKey(), entry.getValue());
                }
            }
        }
        else
        {
            // Second pass: wildcard names get matched and translated to a column
            Iterator<Entry<String, String>> iterator = wildRemotes.entrySet().iterator();
            Entry<String, String> entry = iterator.next();

            wildName = entry.getKey();
            wildColumn = findMatchingField(table, wildName);
            // A name carries a single value, so it never multiplies the requests.
            wildValue = new String[] { entry.getValue() };

            if (wildRemotes.size() == 1)
                wildRemotes = null; // last one
            else
            {
                wildRemotes = new HashMap<String, String>();
                while (iterator.hasNext())
                {
                    entry = iterator.next();
                    wildRemotes.put(entry.getKey(), entry.getValue());
                }
            }
        }

        String wName = '{' + wildName + '}';
        if (wildColumn != null)
        {
        String cName = '{' + wildColumn.getMetaPath().toUnquotedString() + '}';

        if (wName.equals(cName)) // The column's path is the same as the name
            cName = null;

        // Is this parameter or its column name present in the request? If so, we
        // replace it with each of the values.
        //
        boolean replaceName = requests.get(0).uri.contains(wName);
        boolean replaceColumn = cName != null && requests.get(0).uri.contains(cName);

        if (wildColumn != null && (replaceName || replaceColumn))
        {
            List<Expansion> newRequests = new LinkedList<Expansion>();
            // Cross product: 2 requests times 3 values give 6 requests, with all values of one
            // request kept together.
            for (Expansion request : requests)
            {
                for (String value : wildValue)
                {
                    // Create a new URI component holding the original parameter replaced with
                    // wildValue. Drill back until we've used up all wildcard parameters.
                    //
                    newRequests.add(new Expansion(
                        session,
                        request,
                        wildColumn,
                        replaceName ? wName : cName,
                        value));
                }
            }

            // Continue with the remaining wildcards
            return expandRecursive(session, table, newRequests, wildColumns, wildRemotes);
        }
        }

        // Parameter doesn't match anything, so skip it
        return expandRecursive(session, table, requests, wildColumns, wildRemotes);
    }

    private ColumnMetadata2 findMatchingField (TableMeta table, String wildName)
    {
        String altName = wildName;

        if (wildName.endsWith("/*"))
            wildName = wildName.substring(0, wildName.length() - 2);
        else
            altName += "/*"; // Try plain name with trailing /*

        ColumnMetadata2 withWild = null;

        for (ColumnMetadata2 column : table.getColumns2 ())
        {
            // A case-insensitive local-name match wins at once, even over an earlier path match.
            if (column.getName().equalsIgnoreCase(wildName))
                return column; // Local name match

            String cName = column.getMetaPath().toUnquotedString();

            // Path matches are case-sensitive, and the first one is kept. The method returns null
            // when nothing matches.
            if (withWild == null && (cName.equals(wildName) || cName.equals(altName)))
                // First column whose path matches the name, with or without trailing /*
                withWild = column;
        }

        return withWild;
    }
}
