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

package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql;

/**
 * Makes the names of engine objects (HSQLDB's HsqlNameManager).
 */
public final class Names {

    /** Object kind of a schema (HSQLDB's SchemaObject.SCHEMA). */
    static final int SCHEMA = 2;

    static final NameSpace INFORMATION_SCHEMA = new NameSpace("INFORMATION_SCHEMA", false, SCHEMA, null);

    private Names() {
    }

    /**
     * The name of a system object of the given kind, kept in INFORMATION_SCHEMA, e.g. a collation
     * (kind 15).
     */
    public static NameSpace create(String name, boolean isQuoted, int type) {
        return new NameSpace(name, isQuoted, type, INFORMATION_SCHEMA);
    }

    /** A name together with the name of the schema that holds the object. */
    public static class NameSpace extends com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.NameSpace {

        public final NameSpace schema;

        NameSpace(String name, boolean isQuoted, int type, NameSpace schema) {
            super(name, isQuoted, type);
            this.schema = schema;
        }
    }
}
