/*
 * Decides whether a SQL statement is sent straight through to BigQuery and, if so, returns the
 * connection's pass-through statement marked with a keyword code, a syntax (Legacy, Standard or
 * Preview) and, where one is found, a schema and table name; null means it is not passed through.
 * classifyPassthru tokenizes the SQL, registers its parameters and first tries the preview shape
 * SELECT columns FROM table against native tables. Otherwise it dispatches on the first keyword.
 * For a SELECT it resolves the table after FROM and rejects names that a non-native schema already
 * holds. The helpers only read tokens, options and the MetaMap; results are written into the
 * statement.
 */
package com.zalmeto.aperturedatastudio.jdbc.googlebigquery.syntax;

import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.adapter.GoogleBigQueryStatement;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.ConnectionConfig;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.core.StringUtils;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.io.StatementCategory;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.io.SyntaxType;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.metadata.MetaMap;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.metadata.TableKind;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.metadata.Schema;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.metadata.Table;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.metadata.ColumnMeta;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.sql.dbinfo.SchemaViewFilter;

/**
 * Pass-through syntax analyzer that identifies SQL statement types.
 */
public class PassthruSyntax {

    /**
     * Only static methods are used, so no instance is created.
     */
    private PassthruSyntax() {
    }

    /**
     * Takes an SQL statement, analyzes its syntax tokens and produces an SQL
     * statement JDBC object containing both the SQL statement itself and the
     * result of the analysis.
     *
     * @param config the connection configuration
     * @param sql the SQL text
     * @return the pass-through statement, or null if the statement is not passed through
     */
    public static GoogleBigQueryStatement classifyPassthru(ConnectionConfig config, String sql) {
        
        // The "Syntax" option gives the connection default, where 1 means Legacy; a syntax already
        // set on the statement overrides it below.
        boolean isLegacy = config.getConfigOptions().getInteger("Syntax") == 1;
        GoogleBigQueryStatement passStm = (GoogleBigQueryStatement) config.getPassthruStatement(sql);
        if (passStm.syntax() != null) {
            switch(passStm.syntax()) {
                case GoogleBigQueryLegacy:
                    isLegacy = true;
                    break;
                case GoogleBigQueryStandard:
                    isLegacy = false;
                    break;
            }
        }
        
        // Tokens come from the statement's own SQL text, which is tokenized according to the
        // chosen syntax.
        Token[] tokens = Tokenizer.tokenize(config, passStm.sql(), isLegacy);
        // A first token with code zero has no keyword code, so the statement cannot be classified
        // and is not passed through.
        if (tokens.length == 0 || tokens[0].code == 0) {
            return null;
        }
        int ix = 0;
        
        for (Token token : tokens) {
            if (token.type == TokenType.PARAMETER) {
                // "@name" registers "name", and any other parameter registers null, so named and
                // positional parameters are both recorded in token order.
                String name = token.value.charAt(0) == '@' ? token.value.substring(1) : null;
                passStm.registerParameter(name);
            }
        }
        
        // The preview path runs before the keyword switch, so a matching SELECT never reaches the
        // FROM-based table lookup further down.
        if (isPreviewSelect(tokens)) {
            Table nativeTable = findPreviewTable(tokens, config);
            if (nativeTable != null) {
                if (bindPreviewColumns(tokens, nativeTable, passStm)) {
                    return passStm;
                }
            }
        }
        
        switch (tokens[0].code) {
            case 4:
            case 55: // CREATE
            case 88: // DROP
                // When the second token has code 569, the statement is not passed through.
                if (tokens.length >= 2 && tokens[1].code == 569) {
                    return null;
                }

                if (tokens.length >= 2 && tokens[1].code == 902) {
                    // Remove the second token to make parsing easier
                    tokens = removeTokenAt(tokens, 1);
                }
                
                // Only a first token of CREATE can pass isCreateAsSelect, so DROP never sets this
                // flag.
                if (isCreateAsSelect(tokens)) {
                    passStm.setCreateAsSelect(true);
                }

                passStm.setToken(tokens[0].code);
                break;

            case 135: // INSERT
                passStm.setToken(135);
                // ix points at the target table: "INSERT INTO t" gives 2, "INSERT t" gives 1.
                ix = tokens.length > 1 ? (tokens[1].code == 141 ? 2 : 1) : 1;
                break;
                
            case 79: // DELETE
                passStm.setToken(79);
                // As for INSERT, a FROM after DELETE is skipped.
                ix = tokens.length > 1 ? (tokens[1].code == 115 ? 2 : 1) : 1;
                break;
                
            case 303: // UPDATE
                passStm.setToken(303);
                ix = 1;
                break;
                
            case 166: // MERGE
                passStm.setToken(166);
                ix = tokens.length > 1 ? (tokens[1].code == 141 ? 2 : 1) : 1;
                break;
                
            case 319: // WITH
                // A WITH statement is always Standard syntax, and no table lookup is done.
                passStm.setToken(319);
                passStm.setSyntax(SyntaxType.GoogleBigQueryStandard);
                return passStm;

            case 251: // SELECT
                // UNNEST means standard syntax; otherwise the table name follows FROM
                passStm.setToken(251);
                // Only the tokens up to the first FROM are checked, so an UNNEST after FROM does
                // not force Standard syntax.
                for (int i = 0; i < tokens.length; i++) {
                    if (tokens[i].code == 301) {
                        passStm.setSyntax(SyntaxType.GoogleBigQueryStandard);
                        return passStm;
                    }
                    if (tokens[i].code == 115) {
                        ix = i + 1;
                        break;
                    }
                }
                // ix still 0 means no FROM was found, so there is no table to check.
                if (ix == 0) {
                    passStm.setSyntax(isLegacy ? SyntaxType.GoogleBigQueryLegacy : SyntaxType.GoogleBigQueryStandard);
                    return passStm;
                }
                break;
                
            default:
                return null;
        }
        // For DML and DDL the syntax is settled without any table lookup, and a syntax already set
        // on the statement is kept.
        if (passStm.category() == StatementCategory.DML 
                || passStm.category() == StatementCategory.DDL) {
            passStm.setSyntaxIfNotSet(isLegacy ? SyntaxType.GoogleBigQueryLegacy : SyntaxType.GoogleBigQueryStandard);
            return passStm;
        }

        // This handles a statement that ends where the table name should be, such as a bare
        // "INSERT".
        if (ix >= tokens.length) {
            return null;
        }

        String name = tokens[ix].value;

        int dot = name.indexOf('.');
        // A colon together with a dot ("proj:ds.t") is a Legacy-style name.
        if (name.indexOf(':') != -1 && dot != -1) {
            passStm.setSyntax(SyntaxType.GoogleBigQueryLegacy);
            return passStm;
        }
        final String schema;
        if (dot == -1) {
            schema = "";
        }
        else if (dot == name.lastIndexOf('.')) {
            schema = name.substring(0, dot);
            name = name.substring(dot + 1);
        }
        else {
            // Two or more dots ("p.ds.t") skip the table check and use the default syntax.
            passStm.setSyntax(isLegacy ? SyntaxType.GoogleBigQueryLegacy : SyntaxType.GoogleBigQueryStandard);
            return passStm;
        }

        // The name is stored in its original case; only the lookup copy below is upper-cased.
        passStm.setTableName(name);
        
        String defaultDsName = schema;
        if (defaultDsName == null || defaultDsName.isEmpty()) {
            // With no dataset written in the SQL, the "Dataset" option supplies it.
            defaultDsName = config.getOptions().getString("Dataset");
        }
        passStm.setSchemaName(defaultDsName);

        // Unquoted identifiers are matched in upper case; quoted ones keep their case.
        if (tokens[ix].type == TokenType.IDENTIFIER && !tokens[ix].quoted) {
            name = name.toUpperCase();
        }

        // Work out the schema to look the table up in.

        if (defaultDsName.equals("INFORMATION_SCHEMA")
                || defaultDsName.equals("SYSTEM_LOBS")) {
            return null;
        }
        String schemaName = defaultDsName;
        if (schemaName.isEmpty()) {
            schemaName = config.getOptions().getString("Dataset");
            if (StringUtils.isNullOrEmpty(schemaName)) {
                // Use the only native schema, if there is exactly one
                Schema best = null;
                Schema nextBest = null;
                // The loop stops at a third native schema. It falls back only when exactly one
                // native schema exists; with two or more, schemaName stays empty.
                for (Schema s : config.getMetaMap().getSchemas()) {
                    if (s.isNative()) {
                        if (best == null) {
                            best = s;
                            continue;
                        }
                        if (nextBest == null) {
                            nextBest = s;
                            continue;
                        }
                        break;
                    }
                }
                if (best != null && nextBest == null) {
                    schemaName = best.getName();
                }
            }
        }

        // If a non-native schema already holds a table with this name, the
        // statement is not passed through.

        final MetaMap catalog = config.getMetaMap();
        final int querfyView = config.getOptions().getInteger("SchemaView");
        // Index -1 checks the default schema first; the loop then skips it so it is not checked
        // twice.
        for (int i = -1; i <  catalog.getSchemaCount(); ++i) {
            final Schema s;
            if (i == -1) {
                s = catalog.getDefaultSchema();
            }
            else {
                s = catalog.getSchema(i);
                if (s == catalog.getDefaultSchema()) {
                    continue;
                }
            }
            if (SchemaViewFilter.isExcluded(querfyView, s)) {
                continue;
            }
            // Only non-native schemas can block pass-through.
            if (s.isNative()) {
                continue;
            }
            // An empty schemaName matches only the default schema.
            if ((schemaName.isEmpty() && s.isDefault())
                    || schemaName.equals(s.getName())) {
                Table t = s.getTable(name);
                if (t != null) {
                    return null;
                }
            }
        }

        passStm.setSyntax(isLegacy ? SyntaxType.GoogleBigQueryLegacy : SyntaxType.GoogleBigQueryStandard);
        return passStm;
    }

    /**
     * This matches "SELECT c1 , c2 FROM t": more than three tokens, SELECT first, FROM second to
     * last and an identifier last.
     */
    private static boolean isPreviewSelect(Token[] tokens) {
        if (tokens.length <= 3) {
            return false;
        }
        if (tokens[0].code != 251) {
            return false;
        }
        if (tokens[tokens.length - 2].code != 115) {
            return false;
        }
        if (tokens[tokens.length - 1].type != TokenType.IDENTIFIER) {
            return false;
        }
        return true;
    }

    private static Table findPreviewTable(Token[] tokens, ConnectionConfig config) {
        Table t = findNativeTable(config, tokens[tokens.length - 1].value);
        // Only a table of kind NATIVE qualifies for preview.
        if (t != null && t.getKind() == TableKind.NATIVE) {
            return t;
        }
        else {
            return null;
        }
    }

    private static boolean bindPreviewColumns(Token[] tokens, Table table, GoogleBigQueryStatement statement) {
        // For "SELECT a , b FROM t" (6 tokens) this gives 2 slots. The loop reads the identifiers
        // at odd indexes 1 and 3 and stops at ix 4, because 4 is not below 6 - 3.
        ColumnMeta[] cols = new ColumnMeta[(tokens.length / 2) - 1];
        int ix = 0;
        while (ix < tokens.length - 3 && table != null) {
            // Each column after the first must be preceded by an OTHER token or a comma.
            if (ix > 0 && tokens[ix].type != TokenType.OTHER
                    && !",".equals(tokens[ix].value)) {
                return false;
            }
            if (tokens[ix + 1].type != TokenType.IDENTIFIER) {
                return false;
            }
            ColumnMeta col = findColumn(table, tokens[ix + 1].value);
            if (col == null) {
                return false;
            }
            cols[ix / 2] = col;
            ix += 2;
        }

        // The table and columns are stored only after every column has resolved; a single miss
        // returns false and leaves the statement unchanged.
        statement.setToken(251);
        statement.setSyntax(SyntaxType.GoogleBigQueryPreview);
        statement.setTableAndColumns(table, cols);
        return true;
    }

    /**
     * Project and dataset default to the "Project" and "Dataset" options. "p:ds.t" and "p.ds.t"
     * both give project p, dataset ds and table t.
     */
    private static Table findNativeTable(ConnectionConfig config, String name) {
        String database = config.getOptions().getString("Project");
        String schema = config.getOptions().getString("Dataset");
        String table = name;

        int colon = table.indexOf(':');
        if (colon > -1) {
            database = table.substring(0, colon);
            table = table.substring(colon + 1);
        }
        int dot1 = table.indexOf('.');
        int dot2 = table.lastIndexOf('.');
        if (colon == -1 && dot1 != -1 && dot2 != -1 && dot1 != dot2) {
            database = table.substring(0, dot1);
            table = table.substring(dot1 + 1);
        }
        dot1 = table.indexOf('.');
        dot2 = table.lastIndexOf('.');
        // A single remaining dot splits the dataset from the table, while a name with no dot keeps
        // the default dataset.
        if (dot1 != -1 && dot2 != -1) {
            if (dot1 != dot2) {
                // More than one dot left: not a dataset.table name.
                return null;
            }
            schema = table.substring(0, dot1);
            table = table.substring(dot1 + 1);
        }
        // Schemas are looked up by the key "project:dataset".
        Schema s = config.getMetaMap().findSchema(database + ':' + schema);
        if (s != null && s.isNative()) {
            return s.getTable(table);
        }
        return null;
    }

    /**
     * A qualified name such as "t.col" is matched on its last part, "col".
     */
    private static ColumnMeta findColumn(Table table, String name) {
        int dot = name.lastIndexOf('.');
        if (dot != -1) {
            return table.getColumn(name.substring(dot + 1));
        }
        return table.getColumn(name);
    }

    /**
     * The result is one shorter; the tokens before and after ix are copied around the gap.
     */
    private static Token[] removeTokenAt(Token[] tokens, int ix) {
        Token[] newTokens = new Token[tokens.length - 1];
        if (ix > 0) {
            System.arraycopy(tokens, 0, newTokens, 0, ix);
        }
        if (ix < newTokens.length) {
            System.arraycopy(tokens, ix + 1, newTokens, ix, newTokens.length - ix);
        }
        return newTokens;
    }

    private static boolean isCreateAsSelect(Token[] tokens) {
        int length = tokens.length;
        if (length < 8) {
            return false;
        }
        if (tokens[0].code != 55) {
            return false;
        }
        // The scan starts at index 3, past CREATE, the object kind and the name, and stops two
        // short of the end so i + 2 stays in range.
        for (int i = 3; i < length - 2; i++) {
            if (tokens[i].code == 10) {
                // AS followed by SELECT, directly or after one token
                if (tokens[i + 1].code == 251
                        || tokens[i + 2].code == 251) {
                    return true;
                }
                // Only the first AS is checked; if it is not followed by SELECT, the result is
                // false.
                return false;
            }
        }
        return false;
    }
}
