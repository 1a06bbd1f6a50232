/* Copyright (c) 2001-2011, The HSQL Development Group
 * All rights reserved.
 *
 * Redistribution and use in source and binary forms, with or without
 * modification, are permitted provided that the following conditions are met:
 *
 * Redistributions of source code must retain the above copyright notice, this
 * list of conditions and the following disclaimer.
 *
 * Redistributions in binary form must reproduce the above copyright notice,
 * this list of conditions and the following disclaimer in the documentation
 * and/or other materials provided with the distribution.
 *
 * Neither the name of the HSQL Development Group nor the names of its
 * contributors may be used to endorse or promote products derived from this
 * software without specific prior written permission.
 *
 * THIS SOFTWARE IS PROVIDED BY THE COPYRIGHT HOLDERS AND CONTRIBUTORS "AS IS"
 * AND ANY EXPRESS OR IMPLIED WARRANTIES, INCLUDING, BUT NOT LIMITED TO, THE
 * IMPLIED WARRANTIES OF MERCHANTABILITY AND FITNESS FOR A PARTICULAR PURPOSE
 * ARE DISCLAIMED. IN NO EVENT SHALL HSQL DEVELOPMENT GROUP, HSQLDB.ORG,
 * OR CONTRIBUTORS BE LIABLE FOR ANY DIRECT, INDIRECT, INCIDENTAL, SPECIAL,
 * EXEMPLARY, OR CONSEQUENTIAL DAMAGES (INCLUDING, BUT NOT LIMITED TO,
 * PROCUREMENT OF SUBSTITUTE GOODS OR SERVICES;
 * LOSS OF USE, DATA, OR PROFITS; OR BUSINESS INTERRUPTION) HOWEVER CAUSED AND
 * ON ANY THEORY OF LIABILITY, WHETHER IN CONTRACT, STRICT LIABILITY, OR TORT
 * (INCLUDING NEGLIGENCE OR OTHERWISE) ARISING IN ANY WAY OUT OF THE USE OF THIS
 * SOFTWARE, EVEN IF ADVISED OF THE POSSIBILITY OF SUCH DAMAGE.
 */

package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.types;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.Collation;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.Names.NameSpace;

import java.util.Locale;

/**
 * A collation: the order of character strings (HSQLDB's Collation). SQL_TEXT orders by UTF-16
 * code unit; SQL_TEXT_UCC ignores case.
 */
public abstract class AbstractStringComparator implements Collation {

  static final String CASE_SENSITIVE_NAME = "SQL_TEXT";
  static final String CASE_INSENSITIVE_NAME = "SQL_TEXT_UCC";

  /** SQL_TEXT: case-sensitive, by code unit. */
  public static final Collation COLLATION_ZERO = new LocaleStringComparator(true);
  /** SQL_TEXT_UCC: case ignored as String.compareToIgnoreCase ignores it. */
  public static final Collation COLLATION_ONE = new LocaleStringComparator(false);
  /** SQL_TEXT_UCC: case ignored by comparing the upper-cased characters. */
  public static final Collation COLLATION_THREE = new LocaleStringComparator(false, true);
  /** The collation of GUID text: the hex digits compare ignoring case. */
  public static final AbstractStringComparator GUID = new LocaleStringComparator(false);

  protected Locale locale;
  protected NameSpace nameSpace;
  /** The name of the collation this one was made from, null for a base collation. */
  protected NameSpace baseNameSpace;
  protected boolean caseSensitive;
  protected boolean caseInsensitive;
  protected boolean strictOrdering = true;
  protected boolean resolved;
  protected Ordering ordering = Ordering.DEFAULT;

  /** A new SQL_TEXT collation of its own, which the caller may then change. */
  public static AbstractStringComparator create() {
    return new LocaleStringComparator(true);
  }

  /** The collation a new database starts with: SQL_TEXT. */
  public static AbstractStringComparator getDefault() {
    return create();
  }

  /** Whether this is the SQL_TEXT collation a database starts with. */
  public boolean isDefault() {
    return baseNameSpace == null && nameSpace != null && CASE_SENSITIVE_NAME.equals(nameSpace.name);
  }

  /** The statement that makes this the database's collation. */
  public String getSqlStatement() {
    return "SET DATABASE COLLATION " + nameSpace.statementName;
  }

  /** Returns -1, 0 or 1. */
  public abstract int compare(String value1, String value2);

  @Override
  public abstract boolean isCaseSensitive();

  /** Whether only equal strings compare as 0. */
  public boolean isStrictOrdering() {
    return strictOrdering;
  }

  @Override
  public NameSpace getCollator() {
    return nameSpace;
  }

  /** Case-insensitive compares the upper-cased strings. */
  @Override
  public void setCaseSensitive(boolean val) {
    caseSensitive = val;
    caseInsensitive = !val;
  }

  public String toUpperCase(String s) {
    return s.toUpperCase(locale);
  }
}
