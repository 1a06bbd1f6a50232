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

package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.types;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.ColumnRefs;

import java.util.Locale;

/**
 * A collation: the order of character strings (HSQLDB's Collation). SQL_TEXT orders by UTF-16
 * code unit; SQL_TEXT_UCC ignores case.
 */
public abstract class CollationType implements com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.TextTraits {

    static final String CASE_SENSITIVE_NAME = "SQL_TEXT";
    static final String CASE_INSENSITIVE_NAME = "SQL_TEXT_UCC";
    /** GUID text compares without regard to the case of its hex digits. */
    public static final Collation GUID_COLLATION = new Collation(false);

    protected Locale locale;
    protected ColumnRefs.ColumnRef columnRef;
    /** The name of the collation this one was made from, null for a base collation. */
    protected ColumnRefs.ColumnRef baseColumnRef;
    protected boolean caseSensitive;
    /** Case is ignored by comparing the upper-cased strings. */
    protected boolean upperCaseCompare;
    /** Trailing spaces are ignored when comparing (PAD SPACE). */
    protected boolean padSpacesOverride = true;
    protected CollationMode collationMode = CollationMode.DEFAULT;
    protected boolean ready;

    /** Returns -1, 0 or 1. */
    public abstract int compare(String left, String right);

    public abstract boolean isCaseSensitive();

    /** Makes the collation compare with or without regard to case, under the matching base name. */
    @Override
    public void setCaseSensitive(boolean isCaseSensitive) {
        this.caseSensitive = isCaseSensitive;
        this.columnRef = ColumnRefs.newColumnRef(isCaseSensitive ? CASE_SENSITIVE_NAME : CASE_INSENSITIVE_NAME, false, 15);
    }

    @Override
    public com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.ColumnRef getCollation() {
        return columnRef;
    }

    public boolean isPadSpaces() {
        return padSpacesOverride;
    }

    /** The upper-cased form of the string in the collation's locale. */
    public String normalize(String s) {
        return s.toUpperCase(locale);
    }
}
