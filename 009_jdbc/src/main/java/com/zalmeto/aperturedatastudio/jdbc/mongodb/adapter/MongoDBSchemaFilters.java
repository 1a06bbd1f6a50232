package com.zalmeto.aperturedatastudio.jdbc.mongodb.adapter;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.ExceptionFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * The SchemaFilter setting of a MongoDB session as regular expressions: rules separated by ',',
 * each "database[:collection]". A part is a regular expression, optionally between slashes; an
 * empty or "*" database part matches any database (empty schema regex) and an empty or "*"
 * collection part any collection (".*"). An empty setting gives no rules, so everything matches.
 * A part that is no valid expression is error 9973 with its offset.
 */
public class MongoDBSchemaFilters {

    /** One rule: the database and collection expressions. */
    public static class SchemaFilterRegex {
        private final String schemaRegex;
        private final String tableRegex;

        SchemaFilterRegex(String schemaRegex, String tableRegex) {
            this.schemaRegex = schemaRegex;
            this.tableRegex = tableRegex;
        }

        public String getSchemaRegex() {
            return schemaRegex;
        }

        public String getTableRegex() {
            return tableRegex;
        }
    }

    private final List<SchemaFilterRegex> filterRegexList = new ArrayList<>();

    public MongoDBSchemaFilters(MongoDBSession session, String spec) {
        int offset = 0;
        for (String rule : spec.split(",", -1)) {
            if (!rule.trim().isEmpty()) {
                int colon = rule.indexOf(':');
                String schema = part(colon < 0 ? rule : rule.substring(0, colon), "", offset);
                String table = part(colon < 0 ? "" : rule.substring(colon + 1), ".*", offset + colon + 1);
                filterRegexList.add(new SchemaFilterRegex(schema, table));
            }
            offset += rule.length() + 1;
        }
    }

    private static String part(String text, String any, int offset) {
        String t = text.trim();
        if (t.length() >= 2 && t.startsWith("/") && t.endsWith("/")) {
            t = t.substring(1, t.length() - 1);
        }
        if (t.isEmpty() || t.equals("*")) {
            return any;
        }
        try {
            Pattern.compile(t);
        } catch (PatternSyntaxException e) {
            throw ExceptionFactory.newException(9973, new Object[] {offset});
        }
        return t;
    }

    public List<SchemaFilterRegex> getFilterRegexList() {
        return filterRegexList;
    }
}
