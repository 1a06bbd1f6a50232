/*
 * Holds the tokens of a dotted name, dots included, together with an alias, and answers catalog,
 * schema and name queries by counting tokens. For a.b.c the parts are a, ., b, ., c.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.base;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.util.ParseNodeList;

/**
 * Represents a dot-qualified object name (catalog.schema.name) with an optional alias.
 */
public final class QualifiedName {
      private static String footprint = "$Revision$";
      ParseNodeList parts=new ParseNodeList();
      private int dotCount=0;
      String alias="";

      void addPart(String s) {
            if(s.equalsIgnoreCase(".")) {
                  this.dotCount++;
            }

            this.parts.add(s);
      }

      void setAlias(String s) {
            this.alias = s;
      }

      public String getAlias() {
            return this.alias;
      }

      /**
       * Four or more parts means at least two dots, so a.b.c gives a, while b.c (three parts)
       * gives an empty string.
       */
      public String getCatalog() {
            return this.parts.size() >= 4 ? (String)this.parts.elementAt(0) : "";
      }

      /**
       * Five parts put the schema at index 2, and three parts at index 0. Any other count yields
       * an empty string.
       */
      public String getSchema() {
            int sz = this.parts.size();
            String result = "";
            if (sz == 5) {
                  result = (String)this.parts.elementAt(2);
            } else if (sz == 3) {
                  result = (String)this.parts.elementAt(0);
            }

            return result;
      }

      /**
       * The last part is the object name, and it is case-normalised only when identifierCaseMode
       * is 1.
       */
      public String getNormalizedName(BaseConnection c) {
            String s = (String)this.parts.elementAt(this.parts.size() - 1);
            if (c.identifierCaseMode == 1) {
                  s = normalizeCase(s, c);
            }

            return s;
      }

      /**
       * Quoted names (longer than 2, with a double quote at both ends) lose the quotes and use
       * rule flags 1 and 3. Unquoted names use flags 0 and 2. The lowercase flag wins when both
       * flags are set; for example, "Abc" with flag 1 set becomes abc. Null is returned unchanged.
       */
      static String normalizeCase(String s, BaseConnection c) {
            if (s == null) {
                  return s;
            } else {
                  boolean isDelimited = s.length() > 2 && s.charAt(0) == '"' && s.charAt(s.length() - 1) == '"';
                  boolean[] casePolicies = c.getIdentifierCaseRules();
                  if (isDelimited) {
                        s = s.substring(1, s.length() - 1);
                        if (casePolicies[1]) {
                              s = s.toLowerCase();
                        } else if (casePolicies[3]) {
                              s = s.toUpperCase();
                        }
                  } else if (casePolicies[0]) {
                        s = s.toLowerCase();
                  } else if (casePolicies[2]) {
                        s = s.toUpperCase();
                  }

                  return s;
            }
      }

      /**
       * Concatenates the parts with the dot tokens included, so a, ., b gives a.b.
       */
      String joinParts() {
            int sz = this.parts.size();
            StringBuilder sb = new StringBuilder(this.parts.size());

            for(int i = 0; i < sz; ++i) {
                  sb.append((String)this.parts.elementAt(i));
            }

            return sb.toString();
      }
}
