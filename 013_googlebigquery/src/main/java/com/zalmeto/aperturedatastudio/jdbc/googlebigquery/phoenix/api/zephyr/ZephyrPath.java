package com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.zephyr;

import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.ApiFactory;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.ConnectionConfig;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.metadata.ColumnMeta;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.metadata.Table;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A request path of a table, written "uri [root] [expr]": the URI relative to the base path,
 * with {field} or {field/*} placeholders; the slash path of the results in the response ("."
 * for the whole response, the default); and "expr" when the URI itself applies the query
 * filter.
 */
public class ZephyrPath {
    private final ApiFactory factory;
    private final String text;
    private final String uri;
    private final String rootPath;
    private final boolean expressionPath;
    private final boolean identityPath;

    public ZephyrPath(ApiFactory factory, String text, boolean identityPath) {
        this.factory = factory;
        this.text = text;
        this.identityPath = identityPath;
        String[] parts = text.trim().split("\\s+");
        this.uri = parts[0];
        this.rootPath = parts.length > 1 && !parts[1].equals("expr") ? parts[1] : ".";
        this.expressionPath = parts[parts.length - 1].equals("expr") && parts.length > 1;
    }

    private ZephyrPath(ZephyrPath source, String uri) {
        this.factory = source.factory;
        this.text = source.text;
        this.uri = uri;
        this.rootPath = source.rootPath;
        this.expressionPath = source.expressionPath;
        this.identityPath = source.identityPath;
    }

    public String uri() {
        return uri;
    }

    public String getRootPath() {
        return rootPath;
    }

    public boolean isExpressionPath() {
        return expressionPath;
    }

    public boolean isIdentityPath() {
        return identityPath;
    }

    /**
     * Fills the placeholders from the bound column values, or else from params (by "table.name"
     * or by name). A column bound
     * to several values gives one path per value.
     *
     * @return the filled paths, or null when a placeholder has no value
     */
    public ZephyrPath[] resolve(ConnectionConfig config, Table tableMeta, Map<ColumnMeta, String[]> columns,
                                Map<String, String> params) {
        List<String> uris = new ArrayList<>();
        uris.add(uri);
        int open = uri.indexOf('{');
        while (open != -1) {
            int close = uri.indexOf('}', open);
            if (close == -1) {
                break;
            }
            String placeholder = uri.substring(open, close + 1);
            String name = placeholder.substring(1, placeholder.length() - 1);
            boolean wildcard = name.endsWith("/*");
            if (wildcard) {
                name = name.substring(0, name.length() - 2);
            }
            String[] values = null;
            for (Map.Entry<ColumnMeta, String[]> e : columns.entrySet()) {
                if (e.getKey().getName().equals(name)) {
                    values = e.getValue();
                }
            }
            if (values == null && params != null) {
                String value = params.get(tableMeta == null ? name : tableMeta.getName() + '.' + name);
                value = value == null ? params.get(name) : value;
                values = value == null ? null : new String[]{value};
            }
            if (values == null) {
                return null;
            }
            List<String> next = new ArrayList<>();
            for (String u : uris) {
                for (String v : values) {
                    String encoded = URLEncoder.encode(v, StandardCharsets.UTF_8).replace("+", "%20");
                    next.add(u.replace(placeholder, wildcard ? encoded.replace("%2F", "/") : encoded));
                }
            }
            uris = next;
            open = uri.indexOf('{', close);
        }
        ZephyrPath[] result = new ZephyrPath[uris.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = new ZephyrPath(this, uris.get(i));
        }
        return result;
    }

    @Override
    public String toString() {
        return text;
    }
}
