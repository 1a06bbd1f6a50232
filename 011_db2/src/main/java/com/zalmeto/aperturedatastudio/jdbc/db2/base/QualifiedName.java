/*
 * Holds the pieces of a dotted name in the order they were added, dot pieces included, plus an
 * alias. The getters pick pieces by the count of parts: with five (catalog . schema . object) the
 * catalog is element 0 and the schema element 2, and with three (schema . object) the schema is
 * element 0. The object is the last part, and it is case-normalised for connections in
 * nameCaseMode 1.
 */
package com.zalmeto.aperturedatastudio.jdbc.db2.base;

import com.zalmeto.aperturedatastudio.jdbc.db2.util.ParameterList;

/**
 * Assists in the resolution of catalog.schema. names.
 */
public final class QualifiedName {
    static private String buildName = "$Revision$";

    ParameterList parts = new ParameterList();
    private int dots = 0;
    String alias = "";

    void addPart(String part) {
        if (part.equalsIgnoreCase("."))
            dots++;

        parts.add(part);
    }

    void setAlias(String aliasName) {
        alias = aliasName;
    }

    public String getAlias() {
        return alias;
    }

    /**
     * Any count of four or more parts gives element 0, and fewer parts give an empty string.
     */
    public String getCatalog() {
        if (parts.size() >= 4)
            return (String)parts.getElement(0);
        else
            return "";
    }

    /**
     * Only counts of five and three give a schema; any other count returns an empty string.
     */
    public String getSchema() {
        int sz = parts.size();
        String name = "";

        if (sz == 5)
            name = (String)parts.getElement(2);
        else if (sz == 3)
            name = (String)parts.getElement(0);

        return name;
    }

    public String getObjectName(BaseConnection connection) {
        // object name
        String obj = (String)parts.getElement(parts.size() - 1);

        if (connection.nameCaseMode == 1)
            obj = QualifiedName.normalizeCase(obj, connection);

        return obj;
    }

    /**
     * A name of more than two characters that begins and ends with '"' counts as delimited; its
     * quotes are stripped before flags 1 or 3 apply, while plain names use flags 0 or 2. Lower
     * case wins when both flags of a pair are set. Example: "\"Abc\"" with flag 1 set gives "abc".
     */
    static String normalizeCase(String obj, BaseConnection connection) {
        if (obj == null)
            return obj;

        boolean delimited = obj.length() > 2 && obj.charAt(0) == '"' && 
        obj.charAt(obj.length() - 1) == '"';

        boolean[] convertFlags = connection.getCaseConversionFlags();

        if (delimited) {
            obj = obj.substring(1, obj.length() - 1);

            if (convertFlags[1]) // false_true_false_false
                return obj.toLowerCase();
            else if (convertFlags[3]) // false_false_false_true
                return obj.toUpperCase();
            else// no-op
                return obj;
        }
        else {
            if (convertFlags[0]) // true_false_false_false
                return obj.toLowerCase();
            else if (convertFlags[2]) // false_false_true_false
                return obj.toUpperCase();
            else // no-op
                return obj;
        }
    }

    /**
     * Parts are joined without separators, since the dots are stored as parts; ["s", ".", "t"]
     * gives "s.t".
     */
    String joinParts() {
        int sz = parts.size();
        StringBuilder bkk = new StringBuilder(parts.size());

        for (int ix = 0; ix < sz; ix++)
            bkk.append((String)parts.getElement(ix));

        return bkk.toString();
    }
}
