/*
 * Builds the metadata for a REST-backed table from a JSON definition, where each property is
 * either a directive starting with '#' or a sample value that becomes a column or a nested list,
 * structure or map. The main constructor scans the samples into a field tree, reads the request
 * path templates, moves the columns named by path placeholders to the front of the key list, and
 * numbers the keys. Path templates stay as parsed paths until a path getter is first called; then
 * they are bound to columns, turned into filter chains, and the parsed list is dropped. The table
 * can be written back as a JSON definition or as XML attributes that readNativeAttributes reads
 * again. One bit field holds the chunked and omit-when-empty settings and is stored as hex.
 */
package com.zalmeto.aperturedatastudio.jdbc.jira.pxrest.adapter;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.Column;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.Database;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.DriverFactory;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.QueryMetadata;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.core.HttpMethod;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.core.PaginationConfig;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.core.StringUtils;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata.ColumnMeta;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata.ColumnType;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata.ComplexNode;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata.EntityMeta;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata.FieldNode;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata.FieldTransform;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata.PathResolver;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata.TableKind;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.type.DataType;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.zephyr.FilterChain;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.zephyr.ParsedPath;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.sql.types.SqlType;
import com.zalmeto.aperturedatastudio.jdbc.jira.pxrest.scanner.ScannerConfig;
import com.zalmeto.aperturedatastudio.jdbc.jira.pxrest.scanner.TypeSpec;
import com.zalmeto.aperturedatastudio.jdbc.jira.pxrest.scanner.ColumnTypeSpec;
import com.zalmeto.aperturedatastudio.jdbc.jira.util.ConversionUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * Table metadata that also serves as the factory for its own columns and structures, so every
 * field in its tree is a RestField or a MetaList, which later casts depend on.
 */
public class JsonTable extends QueryMetadata implements Directives
{
  /** The generated filter chains */
  private FilterChain[] pathArray;
  /** Filter chain for inserts */
  private FilterChain insertPath;
  /** Filter chain for updates */
  private FilterChain updatePath;
  /** Filter chain for deletes */
  private FilterChain deletePath;
  /** Paging options */
  private RestPaging  paging;
  /** Custom HTTP headers */
  private NameValuePair[] headers;
  /** Post fields read from the #post directive */
  private LinkedHashMap<String, JsonNode> postFields = null;

  /** A list of paths parsed during a scan */
  private ArrayList<ParsedPath> pathList = null;
  /** A path for inserts */
  private ParsedPath insertSpec = null;
  /** A path for updates */
  private ParsedPath updateSpec = null;
  /** A path for deletes */
  private ParsedPath deleteSpec = null;

  /** Configuration attribute flags */
  private int flags = 0;
  /** Chunked flag */
  private static final int FLAG_CHUNKED = 0x1;
  /** Omit post fields when the value is empty */
  private static final int FLAG_OMIT_WHEN_EMPTY = 0x2;

  /** Pattern matching json() data type */
  static final Pattern JSON_TYPE_PATTERN = Pattern.compile( "^\\s*JSON(?:\\(([0-9]+)\\))?\\s*$", Pattern.CASE_INSENSITIVE );
  /** Pattern matching comment keys */
  static final Pattern COMMENT_PATTERN = Pattern.compile( "^#[^0-9].*" );

  /**
   * Minimal constructor used before attributes are read from XML; the table starts out updatable.
   */
  public JsonTable(Database ownerDatabase)
  {
    super(ownerDatabase);
    setUpdatable(true);
  }

  /**
   * Derives a table under a new name that shares the source table's paging object and the same
   * parsed path list instance; headers, flags and the insert, update and delete specs are not
   * carried over.
   */
  public JsonTable(Database parent, String name, JsonTable jobj)
  {
    this(parent);
    setName(name);
    paging = jobj.paging;
    pathList = jobj.pathList;
    setTableKind(jobj.getTableKind());
  }

  public JsonTable(Database driver, String name, JsonNode jobj, RestPaging paging2)
  {
    super(driver);
    // Sets name and label before any fields are added.
    parseLabel(name);

    // ids gathers fixed-width scalar fields as key candidates, unkeyed keeps only the first scalar
    // column seen as a fallback key, and split collects per-field insert/update policies.
    LinkedHashSet<ColumnMeta> ids = new LinkedHashSet<>();
    LinkedHashSet<ColumnMeta> unkeyed = new LinkedHashSet<>();
    LinkedList<InsertUpdatePolicy> split = new LinkedList<>();

    // The fields must exist before loadPaths and orderColumns run, because placeholder names are
    // resolved against them.
    scanFields(this, jobj, ids, unkeyed, split);
    loadPaths(driver.getFactory(), jobj);
    // Key order follows path placeholders first, then the scan order; assignPositions then numbers
    // keys from 0 in that order.
    orderColumns(ids);
    assignPositions(ids, unkeyed);

    // Insert/update policies are applied only when the definition has an insert or update path.
    if (insertSpec != null || updateSpec != null)
      for (InsertUpdatePolicy policy : split)
      {
        policy.applyFlags();
      }

    setUpdatable(true);

    // When #sendonlyupdated is absent, the default is true only if the update path uses PATCH;
    // writeJson writes the directive only when it differs from this default.
    Boolean attrib = getBoolean(jobj, "#sendonlyupdated", null);
    if (attrib == null)
      setSendOnlyUpdated(updateSpec != null && updateSpec.method == HttpMethod.PATCH);
    else
      setSendOnlyUpdated(attrib);

    if ("VIEW".equalsIgnoreCase(JsonHelper.getString(jobj, "#type")))
      setTableKind(TableKind.VIEW);

    headers = readHeaders(jobj);
    // The default of false means attrib is never null here; only the exact text "true" turns
    // chunking on.
    attrib = getBoolean(jobj, "#chunked", false);
    if (attrib != null && attrib.booleanValue())
      flags |= FLAG_CHUNKED;
    else
      flags &= ~FLAG_CHUNKED;
    // Paging combines the paging passed in with any paging directives in this definition.
    paging = new RestPaging(paging2, jobj);

    // Post fields are read only for a table that has fields; with no #post directive, empty values
    // are omitted by default.
    if (!getChildren().isEmpty())
    {
      JsonNode postNode;

      if ((postNode = JsonHelper.getNode(jobj, "#post")) != null)
      {
        postFields = new LinkedHashMap<>();
        // A null parent marks the top level, whose entries are also kept in postFields for
        // writeJson.
        addPostFields(null, postNode);
      }
      else
        setOmitWhenEmpty(true);
    }
  }

  /**
   * Reorder the key columns to follow the placeholders of the request paths.
   *
   * @param ids
   *          ordered set of key columns
   */
  private void orderColumns(Collection<ColumnMeta> ids)
  {
    // Ignore if no paths are available
    if (pathList == null)
      return;

    // Templates are tried in a fixed order: update, delete, the first path marked as identity,
    // then insert. The first one without query-string placeholders sets the key order, even if
    // none of its placeholders resolve to a column.
    if (applyTemplate(updateSpec, ids))
      return;
    if (applyTemplate(deleteSpec, ids))
      return;

    for (ParsedPath parms : pathList)
      // Find first path explicitly marked as the identity path
      if (parms.identity && applyTemplate(parms, ids))
        return;

    applyTemplate(insertSpec, ids);
  }

  /**
   * Moves the columns named by the template's placeholders to the front and keeps the rest in
   * their earlier order. For example, ids {a,b,c} and "/items/{c}/{a}" give {c,a,b}, because the
   * LinkedHashSet ignores a and c when they are added again. A placeholder column that was not in
   * ids becomes a key.
   */
  private boolean applyTemplate(ParsedPath parms, Collection<ColumnMeta> ids)
  {
    if (parms == null)
      return false;

    // Skip paths with placeholders in the query string
    if (hasQueryParams(parms.template))
      return false;

    // The copy is taken before clearing, because ids is rebuilt in place and the caller keeps
    // using the same collection.
    LinkedHashSet<ColumnMeta> preserve = new LinkedHashSet<>(ids);
    ids.clear();

    for (String name : parms.placeholders)
    {
      ColumnMeta col = findColumn(this, name);
      if (col != null)
        ids.add(col);
    }
    ids.addAll(preserve);

    return true;
  }

  /**
   * Splits at the first '?'. "/a/{id}?x={y}" returns true, while "/a/{id}" and "/a?x=1" return
   * false.
   */
  private boolean hasQueryParams(String template)
  {
    String[] parts = template.split("\\?", 2);
    return (parts.length == 2 && parts[1].indexOf('{') != -1);
  }

  /**
   * Parse the name field when the name contains a label in angle brackets.
   */
  private void parseLabel(String name)
  {
    // "issues<Issue List>" gives name "issues" and label "Issue List". A backslash copies the next
    // character literally, so "a\<b" has name "a<b". A trailing backslash is kept as an ordinary
    // character.
    StringBuilder sbName = new StringBuilder(name.length());
    StringBuilder sbLabel = new StringBuilder(name.length());
    boolean inName = true;

    for (int i = 0; i < name.length(); i++)
    {
      char ch = name.charAt(i);

      if (ch == '\\' && i < name.length() - 1)
      {
        if (inName)
          sbName.append(name.charAt(++i));
        else
          sbLabel.append(name.charAt(++i));
      }
      else if (ch == '<' && inName)
        inName = false;
      else if (ch == '>' && !inName)
        inName = true;
      else if (inName)
        sbName.append(ch);
      else
        sbLabel.append(ch);
    }

    // With no label text, the raw name is kept unchanged, escapes included, so "x<>" stays "x<>".
    if (sbLabel.length() > 0)
    {
      this.name = sbName.toString();
      label = sbLabel.toString();
    }
    else
      this.name = name;
  }

  /**
   * Each property of the #headers object becomes one header in iteration order. The result is null
   * when the directive is missing, is not an object, or is empty.
   */
  static NameValuePair[] readHeaders(JsonNode jobj)
  {
    JsonNode headerNode = jobj.get("#headers");
    if (headerNode == null || !headerNode.isObject() || headerNode.size() == 0)
      return null;

    NameValuePair[] headers = new NameValuePair[headerNode.size()];
    int i = 0;

    for (Iterator<String> keys = headerNode.fieldNames(); keys.hasNext();)
    {
      String key = keys.next();
      headers[i++] = new BasicNameValuePair(key, StringUtils.getText(headerNode, key));
    }

    return headers;
  }

  /**
   * Column factory used by the overrides at the end of this class; every column is a RestField.
   */
  public RestField newAttribute(ComplexNode parent, String label)
  {
    return new RestField(parent, label);
  }

  /**
   * Structure factory; every list, map or struct node is a MetaList.
   */
  public MetaList newStructure(ComplexNode parent, ColumnType type, int scale)
  {
    return new MetaList(parent, type, scale);
  }

  /**
   * Rebuilds this table's entry in a definition, using the same directive keys the constructor
   * reads, so the result can be parsed again.
   */
  public void writeJson(ObjectNode entityCollection, ScannerConfig scanSettings)
  {
    MetaDatabase dd = (MetaDatabase) schema.getDatabase();
    ObjectNode json = StringUtils.MAPPER.createObjectNode();
    ArrayNode paths;
    StringBuilder name = new StringBuilder();

    // The schema prefix is added only outside the database's default schema.
    if (!schema.getName().equals(dd.getDefaultSchema()))
      name.append(schema.getName()).append('.');
    name.append(getName());
    if (getLabel() != null)
      name.append('<').append(getLabel().replace(">", "\\>")).append('>');
    entityCollection.set(name.toString(), json);

    paths = StringUtils.MAPPER.createArrayNode();
    json.set("#path", paths);
    // getPaths builds the bound filter chains, including insertPath, updatePath and deletePath,
    // when parsed request paths are still pending.
    for (FilterChain parsedPath : getPaths())
    {
      paths.add(parsedPath.toString());
    }

    if (insertPath != null)
      json.put("#insert", insertPath.format(HttpMethod.POST));
    if (updatePath != null)
      json.put("#update", updatePath.format(HttpMethod.PUT));
    if (deletePath != null)
      json.put("#delete", deletePath.format(HttpMethod.DELETE));

    if (isSendOnlyUpdated() != (updatePath != null && updatePath.getMethod().equals(HttpMethod.PATCH)))
      json.put("#sendonlyupdated", isSendOnlyUpdated());

    // Include post fields
    if (postFields != null)
    {
      ObjectNode post = StringUtils.MAPPER.createObjectNode();
      json.set("#post", post);

      // These are the top-level #post entries exactly as read, including any #omitwhenempty entry.
      for (Map.Entry<String, JsonNode> e : postFields.entrySet())
        post.set(e.getKey(), e.getValue());
    }


    // Include the table type
    if (getTableKind() == TableKind.VIEW)
      json.put("#type", "VIEW");

    if (isChunked())
      json.put("#chunked", true);

    // getPaging may return the database-wide paging when the table has none; the database paging
    // info is passed along as well.
    if (getPaging() != null)
      ((RestPaging) getPaging()).writeJson(json, dd.getPagingInfo());

    if (headers != null && headers.length > 0)
    {
      ObjectNode headerNode = StringUtils.MAPPER.createObjectNode();
      json.set("#headers", headerNode);

      for (NameValuePair header : headers)
        headerNode.put(header.getName(), header.getValue());
    }

    // Each field writes its own sample property, so the field tree round-trips through scanFields.
    for (FieldNode field : getAllFields())
      ((JsonRenderable) field).appendJson(json, scanSettings);

  }

  /**
   * Calling the getters builds the path chains if they are still pending.
   */
  public boolean hasWritePaths()
  {
    return getInsertPath() != null || getUpdatePath() != null;
  }

  public void setChunked(boolean chunked)
  {
    // Clears the chunked bit and then sets it if requested; the other bits are left as they are.
    flags = (flags & ~FLAG_CHUNKED) | (chunked ? FLAG_CHUNKED : 0);
  }

  public boolean isChunked()
  {
    return (flags & FLAG_CHUNKED) != 0;
  }

  public void setOmitWhenEmpty(boolean b)
  {
    // Same bit update as setChunked, for the omit-when-empty bit.
    flags = (flags & ~FLAG_OMIT_WHEN_EMPTY) | (b ? FLAG_OMIT_WHEN_EMPTY : 0);
  }


  public boolean isOmitWhenEmpty()
  {
    return (flags & FLAG_OMIT_WHEN_EMPTY) != 0;
  }

  /**
   * Only the exact text "true" gives true; "TRUE" or "yes" give false, and a missing key gives
   * defVal, which may be null.
   */
  private Boolean getBoolean(JsonNode jobj, String key, Boolean defVal)
  {
    String value = JsonHelper.getString(jobj, key);
    if (value == null)
      return defVal;
    return "true".equals(value);
  }


  /**
   * Stores the given array reference; it is written out by writeJson and persistNativeAttributes.
   */
  public void setHeaders(NameValuePair[] headers)
  {
    this.headers = headers;
  }

  public NameValuePair[] getHeaders()
  {
    return headers;
  }

  /**
   * Number the key columns, falling back to the given columns when there are no keys.
   */
  private void assignPositions(Collection<ColumnMeta> ids, Collection<ColumnMeta> columns)
  {
    // A null ids uses the fallback columns directly, and an empty ids takes a copy of them;
    // constructor callers pass unkeyed here, which holds at most the first scalar column.
    if (ids == null)
      ids = columns;
    else if (ids.isEmpty())
      ids.addAll(columns);

    // Positions run 0..n-1 in collection order. For example, ids empty and columns [summary] gives
    // summary position 0.
    int index = -1;
    for (ColumnMeta col : ids)
    {
      col.setPosition(++index);
      col.setNullable(false);
      // A key is marked unique and identity only when it is the only key; compound keys get
      // neither.
      col.setUnique(ids.size() == 1);
      col.setIdentity(ids.size() == 1);
      // Bit 0x1 is also what bindPlaceholders adds to placeholder columns; 0x40 is added here
      // only.
      col.setFlags(col.getFlags() | 1 | 0x40);
    }
  }

  /**
   * Number the key columns and the hidden columns that have a default value.
   */
  public void numberFields()
  {
    // collectKeys gathers visible columns that already have a position, plus at most one visible,
    // writable column as a fallback.
    LinkedList<ColumnMeta> ids = new LinkedList<>();
    LinkedList<ColumnMeta> columns = new LinkedList<>();
    collectKeys(this, ids, columns);

    int index = ids.size();
    // With no numbered keys, the fallback column becomes the single key at position 0.
    if (index == 0 && !columns.isEmpty())
    {
      assignPositions(ids, columns);
      index = ids.size();
    }

    // Number any hidden keys
    for (FieldNode field : getChildren())
    {
      if (field.isColumn() && field.isInsertable() && !field.isComputed())
      {
        RestField col = (RestField) field;
        // Hidden columns with a default value take positions after the keys. With two keys, the
        // first two such columns get positions 2 and 3.
        if (col.getPosition() == -1 && col.isHidden() && col.getDefaultValue() != null)
        {
          col.setPosition(index++);
          col.setNullable(false);
        }
      }
    }
  }


  /**
   * Counts fields across the whole tree that have a position and are not hidden, which is the
   * number of visible numbered columns.
   */
  public int countColumns()
  {
    int columns = 0;
    for (FieldNode field : getAllFields())
      if (field.getPosition() >= 0 && !field.isHidden())
        columns += 1;
    return columns;
  }

  /**
   * Read the request paths from the json definition.
   */
  private void loadPaths(DriverFactory factory, JsonNode node)
  {
    // #path may be a single string or an array of strings; an empty array or any other type leaves
    // pathList null.
    JsonNode n = JsonHelper.getNode(node, "#path");
    if (n != null)
    {
      if (n.isTextual())
      {
        pathList = new ArrayList<>(1);
        pathList.add(FilterChain.parse(factory, n.asText(), true));
      }
      else if (n.isArray() && n.size() > 0)
      {
        pathList = new ArrayList<>(n.size());
        for (int i = 0; i < n.size(); i++)
          pathList.add(FilterChain.parse(factory, n.get(i).asText(), true));
      }
    }

    // Write paths are never identity paths. A spec that parses with GET is switched to the verb
    // for its operation: POST here, PUT for update, DELETE for delete. Non-text values are
    // ignored.
    n = JsonHelper.getNode(node, "#insert");
    if (n != null && n.isTextual())
    {
      insertSpec = FilterChain.parse(factory, n.asText(), true);
      insertSpec.identity = false;
      if (insertSpec.method == HttpMethod.GET)
        insertSpec.method = HttpMethod.POST;
    }

    n = JsonHelper.getNode(node, "#update");
    if (n != null && n.isTextual())
    {
      updateSpec = FilterChain.parse(factory, n.asText(), true);
      updateSpec.identity = false;
      if (updateSpec.method == HttpMethod.GET)
        updateSpec.method = HttpMethod.PUT;
    }

    n = JsonHelper.getNode(node, "#delete");
    if (n != null && n.isTextual())
    {
      deleteSpec = FilterChain.parse(factory, n.asText(), true);
      deleteSpec.identity = false;
      if (deleteSpec.method == HttpMethod.GET)
        deleteSpec.method = HttpMethod.DELETE;
    }
  }

  /**
   * Build a viable FilterChain array from the pathList
   */
  private void buildPaths()
  {
    // pathList must be non-null here; each parsed path is bound to its columns before it is
    // wrapped in a chain.
    pathArray = new FilterChain[pathList.size()];
    for (int i = 0; i < pathArray.length; i++)
      pathArray[i] = new FilterChain(bindPlaceholders(this, pathList.get(i)));

    if (insertSpec != null)
      insertPath = new FilterChain(bindPlaceholders(this, insertSpec));
    if (updateSpec != null)
      updatePath = new FilterChain(bindPlaceholders(this, updateSpec));
    if (deleteSpec != null)
      deletePath = new FilterChain(bindPlaceholders(this, deleteSpec));
  }

  /**
   * For each placeholder that resolves to a column, it applies the placeholder's value and format
   * to that column, marks the column with bit 0x1, and renames the placeholder to the column's
   * internal name. If that name is X, "/issue/{id}" becomes "/issue/{X}". The parsed path is
   * changed in place and returned.
   */
  private static ParsedPath bindPlaceholders(JsonTable table, ParsedPath parms)
  {
    if (parms.placeholders.isEmpty())
      return parms;

    for (int i = 0; i < parms.placeholders.size(); i++)
    {
      String name = parms.placeholders.get(i);
      ColumnMeta ci = findColumn(table, name);
      if (ci != null)
      {
        applyPlaceholderSpec(ci, name);
        ci.setFlags(ci.getFlags() | 1);
        // Set the internal name as the reference, in the template and in the placeholder list
        if (!ci.getDescriptor().getInternalName().equals(parms.template))
        {
          parms.template = parms.template.replace('{' + name + '}', '{' + ci.getDescriptor().getInternalName() + '}');
          parms.placeholders.set(i, ci.getDescriptor().getInternalName());
        }
      }
    }

    return parms;
  }

  /**
   * Each chain is reparsed from its text; clearing pathArray makes the next getter bind and build
   * them again. A null or empty argument leaves the old pathList as it was, and the insert, update
   * and delete chains are untouched.
   */
  public void setPaths(FilterChain[] filterChain)
  {
    pathArray = null;
    if (filterChain != null && filterChain.length > 0)
    {
      pathList = new ArrayList<>(filterChain.length);
      for (FilterChain path : filterChain)
      {
        pathList.add(FilterChain.parse(factory, path.toString(), true));
      }
    }
  }

  /**
   * Built lazily on first call; dropping pathList afterwards makes the build run once, until
   * setPaths supplies new paths.
   */
  @Override
  public FilterChain[] getPaths()
  {
    if (pathArray == null && pathList != null)
    {
      buildPaths();
      pathList = null;
    }

    return pathArray;
  }

  /**
   * Any of the four getters can trigger the build of all chains. The build runs only while parsed
   * request paths exist, so with no #path the write chains stay unset.
   */
  public FilterChain getInsertPath()
  {
    if (pathArray == null && pathList != null)
    {
      buildPaths();
      pathList = null;
    }

    return insertPath;
  }

  public FilterChain getUpdatePath()
  {
    if (pathArray == null && pathList != null)
    {
      buildPaths();
      pathList = null;
    }

    return updatePath;
  }

  public FilterChain getDeletePath()
  {
    if (pathArray == null && pathList != null)
    {
      buildPaths();
      pathList = null;
    }

    return deletePath;
  }

  /** The table's own paging, else the configuration-wide paging of its database. */
  @Override
  public PaginationConfig getPaging()
  {
    if (paging == null && getDatabase() instanceof MetaDatabase)
      return ((MetaDatabase) getDatabase()).getPagingInfo();
    return paging;
  }

  /**
   * Reports 0 when the table has no paging of its own, even though getPaging falls back to the
   * database paging; otherwise it reports the mode's ordinal.
   */
  @Override
  public int getPagingMode()
  {
    return paging == null ? 0 : paging.getPagingMode().ordinal();
  }

  /**
   * Find a field by absolute or relative path.
   *
   * @param root
   *          start search at this structure
   * @param path
   *          path to field
   * @return field or null if not found
   */
  protected static ColumnMeta findColumn(ComplexNode root, String path)
  {
    // A placeholder may carry ":value" and ",format" suffixes, which are stripped before lookup,
    // so "fields/status:Open,upper" looks up "fields/status".
    String key = path;
    int comma = key.indexOf(',');
    if (comma > -1)
      key = key.substring(0, comma);
    int colon = key.indexOf(':');
    if (colon > -1)
      key = key.substring(0, colon);

    PathResolver pathMeta;
    FieldNode ci = null;

    // A slash-separated key is first resolved as a path from the tree's root, using the full text;
    // unparseable paths and virtual results fall through to the later lookups.
    if (key.indexOf('/') > -1)
    {
      try
      {
        pathMeta = PathResolver.parse(path);
        ci = pathMeta.resolve(root.getRoot(), false);
        if (ci != null && ci.isVirtual())
          ci = null;
      }
      catch (IllegalArgumentException badpath)
      {
      }
    }

    // Next, the segments are walked from root. A column reached before the last segment is a
    // mismatch, not a partial match.
    if (ci == null)
    {
      ComplexNode parent = root;
      String parts[] = StringUtils.split(key, '/');

      for (int i = 0; i < parts.length; i++)
      {
        ci = parent.getChild(parts[i]);
        if (ci == null)
          break;
        if (ci.isColumn())
        {
          if (i != parts.length - 1)
            ci = null;
          break;
        }
        parent = (ComplexNode) ci;
      }
    }

    // The last resort is a name search over the whole subtree, accepted only when exactly one
    // column has that name; duplicates give null.
    if (ci == null || ci.isVirtual())
    {
      List<FieldNode> matches = new LinkedList<FieldNode>();
      collectByName(root, key, matches);

      if (matches.size() == 1 && matches.get(0).isColumn())
        ci = matches.get(0);
    }

    return ci != null && ci.isColumn() ? (ColumnMeta) ci : null;
  }

  /**
   * Parses "name:value,format". For example, "status:Open,upper" sets placeholder value "Open" and
   * format "upper". An empty part leaves the column's setting as it was.
   */
  protected static void applyPlaceholderSpec(FieldNode field, String expression)
  {
    RestField col = (RestField) field;
    String format = null, value = null;

    int comma = expression.indexOf(',');
    if (comma > -1)
    {
      format = expression.substring(comma + 1);
      expression = expression.substring(0, comma);
    }

    comma = expression.indexOf(':');
    if (comma > -1)
      value = expression.substring(comma + 1);

    if (!StringUtils.isEmpty(value))
      col.setPlaceholderValue(value);
    if (!StringUtils.isEmpty(format))
      col.setPlaceholderFormat(format);
  }

  /**
   * Find a field by name. Returns all that match the key.
   *
   * @param root
   *          starting node
   * @param key
   *          name to search for
   * @param matches
   *          if the name matches it will be added to the list
   */
  private static void collectByName(ComplexNode root, String key, List<FieldNode> matches)
  {
    // Depth-first search that enters every non-column child, whatever its structure kind, and
    // compares names exactly.
    for (FieldNode ci : root.getChildren())
    {
      if (ci.isColumn())
      {
        if (key.equals(ci.getName()))
          matches.add(ci);
      }
      else
        collectByName((ComplexNode) ci, key, matches);
    }
  }

  /**
   *
   * Collect key columns and the first visible column
   *
   * @param root
   *          starting node
   * @param pkcols
   *          result will be routed to this collection
   */
  private void collectKeys(ComplexNode root, List<ColumnMeta> pkcols, List<ColumnMeta> columns)
  {
    // Recursion enters only UDT structures, so columns inside lists and maps are never keys or
    // fallbacks. columns keeps only the first visible, writable column found.
    for (FieldNode field : root.getChildren())
    {
      if (field.isColumn())
      {
        RestField col = (RestField) field;
        if (pkcols != null && col.getPosition() >= 0 && !col.isHidden())
          pkcols.add(col);
        if (columns != null && columns.isEmpty() && !col.isHidden() && !col.isReadOnly())
          columns.add(col);
      }
      else
      {
        MetaList complicated = (MetaList) field;
        if (complicated.columnType == ColumnType.UDT)
          this.collectKeys(complicated, pkcols, columns);
      }
    }
  }

  /**
   * Turns each #post value into a hidden-path constant column whose name is its slash-joined path.
   * Does nothing while the table has no schema.
   */
  protected void addPostFields(String parent, JsonNode obj)
  {
    if (schema == null || obj == null)
      return;

    // This runs at every object level, so the last object visited decides the flag; it defaults to
    // true.
    setOmitWhenEmpty(getBoolean(obj, "#omitwhenempty", true));
    Iterator<Map.Entry<String, JsonNode>> fields = obj.fields();
    while (fields.hasNext())
    {
      Map.Entry<String, JsonNode> e = fields.next();
      // Only top-level entries are recorded, before the directive check, so #omitwhenempty is kept
      // for writeJson.
      if (parent == null)
        postFields.put(e.getKey(), e.getValue());

      if (e.getKey().equalsIgnoreCase("#omitwhenempty"))
        continue;

      String field = e.getKey();
      // Build the path to reference the field
      if (!StringUtils.isEmpty(parent))
        field = parent + '/' + field;

      JsonNode child = e.getValue();
      if (child.isContainerNode())
      {
        int size = child.size();
        if (size > 0)
        {
          // An array adds "[0]" to the path, and each element is read under that same path, so
          // {"a":{"b":[{"c":1}]}} yields column "a/b[0]/c". Empty containers add nothing.
          if (child.isArray())
            field += "[0]";
          if (child.isObject())
            addPostFields(field, child);
          else
            for (int i = 0; i < size; i++)
              addPostFields(field, child.get(i));
        }
      }
      else if (child.isValueNode())
      {
        // Booleans map to BOOLEAN, any number (including decimals) maps to INTEGER, and everything
        // else maps to VARCHAR.
        SqlType type = SqlType.fromJdbcType(java.sql.Types.VARCHAR);
        if (child.isBoolean())
          type = SqlType.fromJdbcType(java.sql.Types.BOOLEAN);
        if (child.isNumber())
          type = SqlType.fromJdbcType(java.sql.Types.INTEGER);
        // The sample text becomes a constant default value, so the field is sent without the user
        // supplying it.
        RestField value = new RestField(this, field, type.getTypeName(), 0L, 0, child, null);
        value.setLabel(field);
        value.setPattern(null);
        value.setNullable(true);
        value.setConstant(true);
        value.setDefaultValue(child.asText());
        // Generate a placeholder reference for the value
        value.addPlaceholder("eq", field);
        addChild(value);
      }
    }
  }

  /**
   * Build the fields of a structure from a json sample.
   */
  protected void scanFields(ComplexNode curr, JsonNode jobj, Collection<ColumnMeta> ids, Collection<ColumnMeta> columns, LinkedList<InsertUpdatePolicy> split)
  {
    // Walks the sample's properties in order and adds a node to curr for each one. ids and columns
    // are null wherever nested fields must not become keys.
    Iterator<Map.Entry<String, JsonNode>> camelCase = jobj.fields();
    while (camelCase.hasNext())
    {
      Map.Entry<String, JsonNode> e = camelCase.next();
      String name = e.getKey();
      JsonNode sample = e.getValue();

      // Don't bother parsing a comment
      if (COMMENT_PATTERN.matcher(name).matches())
        continue;

      TypeSpec scanSpec = classifyNode(name, sample);
      ColumnTypeSpec parms = scanSpec.getArrayType();

      String omitWhenEmpty = JsonHelper.getString(sample, "#omitwhenempty");

      switch (parms.type)
      {
        // List case: the element layout is taken from the sample's data properties, meaning those
        // whose names do not start with '#'.
        case List:
          MetaList array = new MetaList(curr, ColumnType.LIST, parms.scale);
          array.setName(scanSpec.getName());
          array.setLabel(scanSpec.getLabel());
          curr.addChild(array);

          if (ConversionUtils.parseBoolean(omitWhenEmpty))
            array.setSkipWhenEmpty(true);

          int node = -1;

          int nonObjectProperties = countDataFields(sample);
          // With no data properties, the sample itself describes one scalar element, unless a
          // JSON(n) type makes this a fixed-size list.
          if (nonObjectProperties == 0)
          {
            // No data fields, the sample describes the element type
            int fixedsize = parseArraySize(parms, sample);
            if (fixedsize >= 0)
              array.setFixedSize(fixedsize);
            else
            {
              // A positive scale flattens the list by that amount.
              if (parms.scale > 0)
              {
                array.setTransform(FieldTransform.FLATTEN, parms.scale);
              }

              TypeSpec arrayType = classifyNode("", sample);
              RestField item = new RestField(array, "", arrayType.getArrayType().type.name(), sample, split, arrayType.getArrayType());
              if (arrayType.getLabel() != null)
                item.setLabel(arrayType.getLabel());

              array.addChild(item);
            }
          }
          else if (nonObjectProperties == 1 && isSimpleArray(sample))
          {
            scanFields(array, sample, null, null, split);
          }
          else
          {
            // There is no name for the element so create an artificial node.
            MetaList artificial = new MetaList(array, ColumnType.UDT, 0);
            artificial.setName("");
            array.addChild(artificial);
            scanFields(artificial, sample, ids, null, split);
          }

          InsertUpdatePolicy.addEntry(split, array, sample, parms);

          break;
        // Structs pass both collections down, so their fields can become keys or the fallback
        // column.
        case UDT:
          MetaList structure = new MetaList(curr, ColumnType.UDT, 0);
          structure.setName(scanSpec.getName());
          structure.setLabel(scanSpec.getLabel());
          if (ConversionUtils.parseBoolean(omitWhenEmpty))
            structure.setSkipWhenEmpty(true);
          curr.addChild(structure);
          scanFields(structure, sample, ids, columns, split);
          break;
        case Map:
          // Map column is name/value pairs
          MetaList collect = new MetaList(curr, ColumnType.MAP, 0);
          collect.setName(scanSpec.getName());
          collect.setLabel(scanSpec.getLabel());
          if (ConversionUtils.parseBoolean(omitWhenEmpty))
            collect.setSkipWhenEmpty(true);
          curr.addChild(collect);

          // Add column for key
          ColumnTypeSpec mapKey = scanSpec.getDataType();
          RestField key = new RestField(collect, "", mapKey.type.name(), null, split, mapKey);
          key.setLabel(scanSpec.getMapLabel());
          key.setNullable(false);
          key.setPattern(scanSpec.getMapFormat());
          collect.addChild(key);

          int fields = countDataFields(sample);
          ColumnTypeSpec valSpec = getValueScanSpec(sample);
          // The value is a struct when the sample has more than one data field, or when the first
          // data field's spec has no explicit length; otherwise it is a plain VARCHAR(255).
          if (fields > 1 || (valSpec != null && !valSpec.byLength))
          {
            // Create a unbound struct that represents the name/value pair
            MetaList enclose = new MetaList(collect, ColumnType.UDT, 0);
            // Enclose has an empty name
            enclose.setName("");
            collect.addChild(enclose);

            scanFields(enclose, sample, null, null, split);
          }
          else
          {
            collect.addChild(new RestField(collect, "", DataType.VarChar.name(), 255L, 0, null, split));
          }
          break;
        // Scalar column: a fixed-width spec makes it a key candidate, and the first scalar at a
        // level that tracks columns becomes the fallback key.
        default:
          RestField field = new RestField(curr, scanSpec.getName(), parms.type.name(), sample, split, parms);
          field.setLabel(scanSpec.getLabel());
          field.setPattern(parms.label);
          field.setFormat(parms.format);
          field.setNullable(parms.nullable);

          curr.addChild(field);

          if (ids != null && parms.fixedWidth)
            ids.add(field);
          if (columns != null && columns.isEmpty())
            columns.add(field);
      }
    }
  }


  /**
   * An explicit length in the spec wins. Otherwise the text, or an object's "#type", must match
   * JSON(n): " JSON(12) " gives 12, "json" gives 0, and anything else gives -1 (not fixed-size).
   */
  static int parseArraySize(ColumnTypeSpec parms, JsonNode sample)
  {
    if (parms.byLength)
      // Explicit length is part of the column spec
      return (int) parms.length;

    String typeSpec = sample.isObject() ? sample.path("#type").asText() : sample.asText();
    Matcher size = JSON_TYPE_PATTERN.matcher(typeSpec);
    if (!size.matches())
      return -1;
    if (size.groupCount() == 0 || size.group(1) == null)
      return 0;
    // Explicit length is embedded in placeholder spec.
    return Integer.parseInt(size.group(1));
  }

  /**
   * Classifies the first data property of an object; it returns null for non-objects and for
   * objects that have only directives.
   */
  protected ColumnTypeSpec getValueScanSpec(JsonNode node)
  {
    ColumnTypeSpec parms = null;
    if (node.isObject())
    {
      Map.Entry<String, JsonNode> e = findFirstDataEntry(node);
      if (e == null)
        return null;

      TypeSpec scan = classifyNode("", e.getValue());
      parms = scan.getArrayType();
    }

    return parms;

  }

  /**
   * Counts properties whose names do not start with '#'; a non-object node counts 0.
   */
  private int countDataFields(JsonNode node)
  {
    int nonObjectProperties = 0;
    @SuppressWarnings("rawtypes")
    Iterator xform = node.fieldNames();
    while (xform.hasNext())
    {
      String name = (String) xform.next();
      if (name.startsWith("#"))
        continue;
      nonObjectProperties++;
    }

    return nonObjectProperties;
  }

  /**
   * Returns the first property whose name does not start with '#', or null.
   */
  private Map.Entry<String, JsonNode> findFirstDataEntry(JsonNode node)
  {
    @SuppressWarnings("rawtypes")
    Iterator xform = node.fields();
    while (xform.hasNext())
    {
      Map.Entry<String, JsonNode> e = (Map.Entry<String, JsonNode>) xform.next();
      if (!e.getKey().startsWith("#"))
        return e;
    }

    return null;
  }

  /**
   * Decides by the property name alone; the array markers are parsed from the key, not from its
   * value.
   */
  private boolean isSimpleArray(JsonNode node)
  {
    Map.Entry<String, JsonNode> e = findFirstDataEntry(node);
    if (e == null)
      return true;

    TypeSpec scan = new TypeSpec(e.getKey());
    return scan.isArray() || scan.isUnboundedArray();
  }

  /**
   * Determine the type of field based on the json type of sample. Column types may also be directly
   * specified as the property's value, "VARCHAR(255)".
   */
  private TypeSpec classifyNode(String name, JsonNode sample)
  {
    // An array marker in the name returns without a column type. A null value gives VARCHAR(255),
    // text is parsed as a column spec such as "VARCHAR(255)", and other scalars also give
    // VARCHAR(255).
    TypeSpec scanSpec = new TypeSpec(name);

    if (scanSpec.isArray() || scanSpec.isUnboundedArray())
      return scanSpec;
    if (sample.isNull())
      scanSpec.setArrayType(ColumnTypeSpec.VARCHAR_255);
    else if (sample.isTextual())
      scanSpec.setArrayType(ColumnSpecParser.parseSpec(sample.asText(), name, this));
    else if (sample.isObject())
    {
      // An object with any data field is a UDT. Otherwise a textual "#type" (matched ignoring
      // case) gives the column spec; with neither, the result is VARCHAR(255).
      boolean hasDataField = false;
      JsonNode explicitType = null;

      for (@SuppressWarnings("unchecked")Iterator<String> i = sample.fieldNames(); !hasDataField && i.hasNext();)
      {
        String str = i.next();
        if (str.equalsIgnoreCase("#type"))
        {
          explicitType = sample.get(str);
          if (!explicitType.isTextual())
            explicitType = null;
          continue;
        }

        if (!str.startsWith("#"))
          hasDataField = true;
      }

      if (hasDataField)
        scanSpec.setArrayType(ColumnTypeSpec.UDT);
      else if (explicitType != null)
        scanSpec.setArrayType(ColumnSpecParser.parseSpec(explicitType.asText(), name, this));
      else
        scanSpec.setArrayType(ColumnTypeSpec.VARCHAR_255);
    }
    else
    // Any other value defaults to a string column
    {
      scanSpec.setArrayType(ColumnTypeSpec.VARCHAR_255);
    }

    return scanSpec;
  }

  /**
   * Reads back the attributes that persistNativeAttributes writes, then lets the superclass read
   * its own.
   */
  @Override
  protected void readNativeAttributes(XMLStreamReader reader) throws XMLStreamException
  {
    String spec;

    // Request paths with an optional identity marker per path
    for (int i = 1; (spec = reader.getAttributeValue("http://connector.example/cloud/native/zephyr", "paths" + i)) != null; i++)
    {
      ParsedPath parsedPath = FilterChain.parse(factory, spec, true);
      parsedPath.identity = ConversionUtils.parseBoolean(reader.getAttributeValue("http://connector.example/cloud/native/zephyr", "identityPath" + i));
      // The list is replaced only when at least one path exists; otherwise any earlier pathList is
      // kept.
      if (i == 1)
        this.pathList = new ArrayList<>();
      this.pathList.add(parsedPath);
    }

    if ((spec = reader.getAttributeValue("http://connector.example/cloud/native/zephyr", "pathsi")) != null)
      insertSpec = FilterChain.parse(factory, spec, true);
    if ((spec = reader.getAttributeValue("http://connector.example/cloud/native/zephyr", "pathsu")) != null)
      updateSpec = FilterChain.parse(factory, spec, true);
    if ((spec = reader.getAttributeValue("http://connector.example/cloud/native/zephyr", "pathsd")) != null)
      deleteSpec = FilterChain.parse(factory, spec, true);

    // Headers are stored as name=value
    int i = 0;
    ArrayList<NameValuePair> values = new ArrayList<>();
    // Headers are numbered from 1 and each must contain '='. The name is the text before the first
    // '=', and the value is everything after it, so "A=b=c" gives name "A" and value "b=c".
    while ((spec = reader.getAttributeValue("http://connector.example/cloud/native/zephyr", "header" + ++i)) != null)
    {
      int sep = spec.indexOf('=');
      values.add(new BasicNameValuePair(spec.substring(0, sep), spec.substring(sep + 1)));
    }

    if (values.isEmpty())
      headers = null;
    else
      headers = values.toArray(new NameValuePair[values.size()]);

    spec = reader.getAttributeValue("http://connector.example/cloud/native/zephyr", "formatting");
    // Flags are stored as hex, so "3" restores both the chunked and omit-when-empty bits; a
    // missing value clears all bits.
    flags = StringUtils.isEmpty(spec) ? 0 : Integer.parseInt(spec, 16);

    PaginationConfig.Settings pageInfo = PaginationConfig.read(reader);
    if (pageInfo == null)
      paging = null;
    else
      paging = new RestPaging(pageInfo);

    // The superclass reads last, after the path specs are in place.
    super.readNativeAttributes(reader);
  }

  @Override
  protected void persistNativeAttributes(XMLStreamWriter writer) throws XMLStreamException
  {
    super.persistNativeAttributes(writer);

    // getPaths builds the chains if needed; paths are written one-based to match the read loop.
    if (this.getPaths() != null)
    {
      for (int i = 1; i <= getPaths().length; i++)
      {
        writeNativeAttribute(writer, "paths" + i, getPaths()[i - 1].toString());
        if (getPaths()[i - 1].isIdentity())
          writeNativeAttribute(writer, "identityPath" + i, "true");
      }
    }
    // The write chains are read from the fields, which the getPaths call above has built when
    // paths were pending.
    if (insertPath != null)
      writeNativeAttribute(writer, "pathsi", insertPath.toString());
    if (updatePath != null)
      writeNativeAttribute(writer, "pathsu", updatePath.toString());
    if (deletePath != null)
      writeNativeAttribute(writer, "pathsd", deletePath.toString());

    // The header numbering starts at 1, matching the read loop.
    if (headers != null)
    {
      int i = 0;
      for (NameValuePair nv : headers)
        writeNativeAttribute(writer, "header" + ++i, nv.getName() + '=' + nv.getValue());
    }

    // Zero flags are left out; a missing attribute reads back as 0.
    if (this.flags != 0)
      writeNativeAttribute(writer, "formatting", Integer.toHexString(flags));

    if (paging != null)
      paging.persist(writer);
  }

  /**
   * Empty values are not written, so they read back as missing attributes.
   */
  private void writeNativeAttribute(XMLStreamWriter writer, String key, String value) throws XMLStreamException
  {
    if (!StringUtils.isEmpty(value))
      writer.writeAttribute("z", "http://connector.example/cloud/native/zephyr", key, value);
  }

  /**
   * Each read path whose placeholders all resolve gives one key column set. A path with no
   * placeholders makes the whole result empty.
   */
  @Override
  public List<List<FieldNode>> getKeyColumnSets(DriverFactory driver)
  {
    FilterChain[] filters = getPaths();
    if (filters == null)
      return Collections.emptyList();

    List<List<FieldNode>> compound = new ArrayList<>();

    for (FilterChain filter : filters)
    {
      ParsedPath parms;
      parms = FilterChain.parse(driver, filter.getTemplate(), true);

      if (parms.placeholders.isEmpty())
        return Collections.emptyList();

      List<FieldNode> pkcols = new ArrayList<>();

      for (String placeholder : parms.placeholders)
      {
        if (!placeholder.endsWith("/*"))
          placeholder += "/*";

        PathResolver path = PathResolver.parse(placeholder);
        FieldNode ci = path.resolve(this, true);

        if (ci != null)
          pkcols.add(ci);
      }

      if (parms.placeholders.size() == pkcols.size())
        compound.add(pkcols);
    }

    return compound;
  }

  /**
   * The superclass factory hooks delegate to this class's own factories, so every field it creates
   * is a RestField or a MetaList.
   */
  @Override
  public EntityMeta createStructure(ComplexNode parent, ColumnType type, int scale)
  {
    return newStructure(parent, type, scale);
  }

  @Override
  public Column createColumn(ComplexNode parent, String label)
  {
    return newAttribute(parent, label);
  }

  @Override
  public ColumnMeta createColumnMeta(ComplexNode parent, String label)
  {
    return newAttribute(parent, label);
  }
}
