package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.zephyr;

import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.Column;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.DriverFactory;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.Request;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata.ColumnMetadata;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.core.HttpMethod;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A table's request path, written "[METHOD] template [root]": e.g. "GET /issue/{key}?expand={x} fields"
 * is a GET of /issue/{key}?expand={x} whose rows are under "fields". The {names} in the template
 * are its placeholders.
 */
public class FilterChain
{
    private static final Pattern PLACEHOLDER = Pattern.compile("\\{([^}]+)\\}");

    public HttpMethod method = HttpMethod.GET;
    public boolean identity;
    public String template = "";
    public List<String> placeholders = new ArrayList<>();
    /** The JSON path of the rows in the response, or null for the whole body. */
    public String root;
    /** After resolve: the template with its placeholders filled, the values used, and whether one was SQL NULL. */
    private String uri;
    private Map<ColumnMetadata, Object> arguments = new LinkedHashMap<>();
    private boolean nullResult;

    protected FilterChain()
    {
    }

    public FilterChain(DriverFactory factory, String text, boolean identity)
    {
        this(parse(factory, text, identity));
    }

    public FilterChain(FilterChain spec)
    {
        this.method = spec.method;
        this.identity = spec.identity;
        this.template = spec.template;
        this.placeholders = new ArrayList<>(spec.placeholders);
        this.root = spec.root;
        this.uri = spec.uri;
        this.arguments = new LinkedHashMap<>(spec.arguments);
        this.nullResult = spec.nullResult;
    }

    /** Parses the text of a path; a first word that is an HTTP method names the method, else GET. */
    public static ParsedPath parse(DriverFactory factory, String text, boolean identity)
    {
        ParsedPath spec = new ParsedPath();
        spec.identity = identity;
        String[] words = text.trim().split("\\s+");
        int i = 0;
        if (words.length > 1)
        {
            try
            {
                spec.method = HttpMethod.valueOf(words[0].toUpperCase(Locale.ROOT));
                i = 1;
            }
            catch (IllegalArgumentException e)
            {
                // no method word: GET
            }
        }
        spec.template = i < words.length ? words[i] : "";
        if (i + 1 < words.length)
            spec.root = words[i + 1];
        Matcher m = PLACEHOLDER.matcher(spec.template);
        while (m.find())
            spec.placeholders.add(m.group(1));
        return spec;
    }

    /**
     * The chains this one stands for once each placeholder gets its column's values (one chain per
     * combination of values, options added as query parameters); null when a placeholder has no
     * value. A placeholder matches the column of that name or internal name; a column without a
     * value takes its placeholder value.
     */
    public FilterChain[] resolve(Request request, Object target, Map<ColumnMetadata, String[]> values, Map<String, String> options)
    {
        List<FilterChain> out = new ArrayList<>();
        out.add(new FilterChain(this));
        out.get(0).uri = template;
        for (String placeholder : placeholders)
        {
            ColumnMetadata column = columnOf(placeholder, values);
            String[] v = column == null ? null : valuesOf(column, values);
            if (v == null || v.length == 0)
                return null;
            List<FilterChain> next = new ArrayList<>();
            for (FilterChain c : out)
                for (String value : v)
                {
                    FilterChain r = new FilterChain(c);
                    r.arguments.put(column, value);
                    if (value == null)
                        r.nullResult = true;
                    r.uri = c.uri.replace('{' + placeholder + '}', value == null ? "" : value);
                    next.add(r);
                }
            out = next;
        }
        if (options != null && !options.isEmpty())
            for (FilterChain c : out)
            {
                StringBuilder sb = new StringBuilder(c.uri);
                for (Map.Entry<String, String> o : options.entrySet())
                    sb.append(sb.indexOf("?") < 0 ? '?' : '&').append(encode(o.getKey())).append('=').append(encode(o.getValue()));
                c.uri = sb.toString();
            }
        return out.toArray(new FilterChain[0]);
    }

    /** The column the placeholder names, by its name or internal name, or null. */
    private static ColumnMetadata columnOf(String placeholder, Map<ColumnMetadata, String[]> values)
    {
        String name = placeholder;
        int cut = name.indexOf(',');
        if (cut > -1)
            name = name.substring(0, cut);
        cut = name.indexOf(':');
        if (cut > -1)
            name = name.substring(0, cut);
        for (ColumnMetadata c : values.keySet())
        {
            Column col = c.getColumn();
            if (name.equalsIgnoreCase(c.getName()) || col != null && name.equalsIgnoreCase(col.getDescriptor().getInternalName()))
                return c;
        }
        return null;
    }

    /** The column's values; without any, its placeholder value; else null. */
    private static String[] valuesOf(ColumnMetadata column, Map<ColumnMetadata, String[]> values)
    {
        String[] v = values.get(column);
        if (v != null && v.length > 0)
            return v;
        Column col = column.getColumn();
        return col != null && col.getPlaceholderValue() != null ? new String[] { col.getPlaceholderValue() } : null;
    }

    private static String encode(String s)
    {
        return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
    }

    /** The template with its placeholders filled, or the template before resolve. */
    public String getUri()
    {
        return uri != null ? uri : template;
    }

    /** The values resolve filled in, by column. */
    public Map<ColumnMetadata, Object> getArguments()
    {
        return arguments;
    }

    /** True when a placeholder was bound to SQL NULL, so no row can match. */
    public boolean isNullResult()
    {
        return nullResult;
    }

    /** The path as its template names it, for messages. */
    public String getLabel()
    {
        return template;
    }

    public HttpMethod getBuffer()
    {
        return method;
    }

    public HttpMethod getMethod()
    {
        return method;
    }

    public boolean isIdentity()
    {
        return identity;
    }

    public String getTemplate()
    {
        return template;
    }

    /** The path text of the request (its template, query included). */
    public String getPath()
    {
        return template;
    }

    public String getUriTemplate()
    {
        return template;
    }

    public String getJsonPath()
    {
        return root;
    }

    /** The text without the method when it is the given default one. */
    public String format(HttpMethod defaultMethod)
    {
        return (method == defaultMethod ? "" : method + " ") + template + (root == null ? "" : " " + root);
    }

    @Override
    public String toString()
    {
        return format(HttpMethod.GET);
    }
}
