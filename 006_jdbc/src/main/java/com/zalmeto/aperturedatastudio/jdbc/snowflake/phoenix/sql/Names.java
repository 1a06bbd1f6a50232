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
    /** Object kind of a catalog (HSQLDB's SchemaObject.CATALOG). */
    static final int CATALOG = 1;

    static final NameSpace INFORMATION_SCHEMA = new NameSpace("INFORMATION_SCHEMA", false, SCHEMA, null);

    private final NameSpace catalog = new NameSpace("PUBLIC", false, CATALOG, null);
    private volatile NameSpace currentNameSpace;
    /** Whether names must be regular identifiers (HSQLDB's sql.regular_names). */
    private boolean regularNames = true;

    /** The names of the given database; its schemas set the current name space. */
    public Names(Object database) {
    }

    /** The name of the database's catalog. */
    public NameSpace getNameSpace() {
        return catalog;
    }

    /** The schema names resolve in when they name none: the database's default schema. */
    public NameSpace getCurrentNameSpace() {
        return currentNameSpace;
    }

    public void setCurrentNameSpace(NameSpace schema) {
        currentNameSpace = schema;
    }

    /** Object kind of a table (HSQLDB's SchemaObject.TABLE). */
    static final int TABLE = 3;

    private final java.util.concurrent.atomic.AtomicLong serial = new java.util.concurrent.atomic.AtomicLong();

    /** A new name for a table the engine makes while a query runs, such as SYS_TABLE_7. */
    public NameSpace newNameSpace() {
        return new NameSpace("SYS_TABLE_" + serial.incrementAndGet(), false, TABLE, INFORMATION_SCHEMA);
    }

    /**
     * A new name for an index of the kind: the prefix, the base name and a serial number, in the
     * schema of the parent, such as IDX_ORDERS_8.
     */
    public NameSpace nameIndex(String prefix, NameSpace parent, NameSpace base, int kind) {
        NameSpace schema = parent == null ? null : parent.schema;
        return new NameSpace(prefix + "_" + base.name + "_" + serial.incrementAndGet(), false, kind, schema);
    }

    public void setOption(boolean regularNames) {
        this.regularNames = regularNames;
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
        /** The name as written in SQL, qualified by its schema's when it has one. */
        public final String qualifiedName;

        NameSpace(String name, boolean isQuoted, int type, NameSpace schema) {
            super(name, isQuoted, type);
            this.schema = schema;
            this.qualifiedName = schema == null ? statementName : schema.statementName + "." + statementName;
        }

        /** The name of the schema: this name for a schema, else the name of its schema. */
        public String getSchemaName() {
            return type == SCHEMA || schema == null ? name : schema.name;
        }
    }
}
