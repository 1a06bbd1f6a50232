/*
 * Wraps a list of array elements as a JDBC Array, fed either by elements already read from result
 * data together with a statement context, or by an ArrayDescriptor tied to a connection. Each read
 * picks whichever source the constructor filled. getArray converts elements through
 * ArrayElement.getObject into a Java array whose component class follows the base type code, while
 * getResultSet hands the raw elements to an array row source to build a one-column ResultSet.
 * Ranged reads go through slice, which checks a 1-based index and trims the count. Once free is
 * called, the freed flag makes every other Array interface method throw.
 */
package com.zalmeto.aperturedatastudio.jdbc.informix.base;

import java.io.Reader;
import java.math.BigDecimal;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Map;

public class ArrayImpl implements Array {
    static final String revision = "$Revision$";
    /**
     * Filled only by the first constructor; it is null when the array is backed by sourceArray,
     * and free clears it.
     */
    private ArrayElement[] elements;
    ArrayDescriptor sourceArray;
    /**
     * Element type information passed to ArrayElement.newArray and ArrayRowSource; it is kept
     * apart from baseType, which picks the Java class of converted results.
     */
    private int elementInfo;
    private int baseType;
    /**
     * Column description for the single result set column; it stays null until setTypeInfo or the
     * first toResultSet call, so getBaseTypeName returns an empty string before then.
     */
    private ColumnInfo typeInfo;
    private StatementContext resultContext;
    private BaseConnection connection;
    private BaseExceptions exceptions;
    /**
     * Set only by free; the Array interface methods check it first and throw rather than touch
     * fields that free has cleared.
     */
    private boolean freed;

    /**
     * Builds an array over elements already read; sourceArray stays null, so reads use
     * this.elements and result sets are built through ResultSetFactory with this context.
     */
    public ArrayImpl(ArrayElement[] arrayImplData, StatementContext context, int arrayBaseType, int baseTypeInfo) {
        this.elements = arrayImplData;
        this.resultContext = context;
        this.connection = context.connection;
        this.baseType = arrayBaseType;
        this.elementInfo = baseTypeInfo;
        this.exceptions = context.exceptions;
        this.freed = false;
    }

    /**
     * Builds an array over a descriptor; elements and resultContext stay null, so reads go through
     * aid.getElements() and toResultSet builds an ArrayResultSet directly on the connection.
     */
    public ArrayImpl(BaseConnection conn, ArrayDescriptor aid) {
        this.sourceArray = aid;
        this.connection = conn;
        this.resultContext = null;
        this.baseType = aid.getBaseType();
        this.elementInfo = aid.getElementInfo();
        this.exceptions = conn.exceptions;
        this.freed = false;
    }

    public void setTypeInfo(ColumnInfo ci) {
        this.typeInfo = ci;
    }

    @Override
    public Object getArray() throws SQLException {
        if (this.freed) {
            throw this.exceptions.newException(6149);
        }
        // Converted once here and reused for every element below.
        int localVersionOfBaseType = ArrayElement.toLocalType(this.baseType);
        // The constructors set either elements or sourceArray, so this test picks the source.
        if (null == this.sourceArray) {
            Object[] resultArray = this.newArrayOfType(this.baseType, this.elements.length);
            for (int eIndex = 0; eIndex < this.elements.length; ++eIndex) {
                ArrayElement thisElement = this.elements[eIndex];
                Object value = null;
                // Null elements stay null in the result; for example, three elements with the
                // middle one null give [v0, null, v2].
                if (!thisElement.isNull()) {
                    value = thisElement.getObject(localVersionOfBaseType, Integer.MAX_VALUE, -9999, this.connection, this.exceptions);
                }
                resultArray[eIndex] = value;
            }
            return resultArray;
        }
        Object[] elements = this.sourceArray.getElements();
        Object[] resultArray = this.newArrayOfType(this.baseType, elements.length);
        for (int eIndex = 0; eIndex < elements.length; ++eIndex) {
            ArrayElement thisElement = (ArrayElement)elements[eIndex];
            Object value = null;
            if (!thisElement.isNull()) {
                value = thisElement.getObject(localVersionOfBaseType, Integer.MAX_VALUE, -9999, this.connection, this.exceptions);
            }
            resultArray[eIndex] = value;
        }
        return resultArray;
    }

    public ArrayDescriptor getSourceArray() {
        return this.sourceArray;
    }

    // index is 1-based; count is cut down to the elements remaining.
    private Object[] slice(long index, int count) throws SQLException {
        // Picks the same source as getArray().
        final Object[] elements = null == this.sourceArray ? this.elements : this.sourceArray.getElements();
        final long first = index - 1L;
        // With 5 elements, index 1 gives first 0 and is accepted, while index 0 gives first -1 and
        // index 6 gives first 5, and both are rejected with the argument "index".
        if (first < 0L || first >= elements.length) {
            final String[] errVals = { "index" };
            throw this.exceptions.newExceptionWithArgs(6125, errVals);
        }
        if (count <= 0) {
            final String[] errVals = { "count" };
            throw this.exceptions.newExceptionWithArgs(6125, errVals);
        }
        // A request for the whole array returns the backing array itself rather than a copy.
        if (0L == first && count == elements.length) {
            return elements;
        }
        int newLen;
        // Trims the count to what remains: with 5 elements, index 4 and count 10 give first 3 and
        // newLen 2, which is the last two elements.
        if (count > elements.length - first) {
            newLen = (int)(elements.length - first);
        }
        else {
            newLen = count;
        }
        // Elements are copied as stored; getArray(index, count) converts them as getArray() does.
        final Object[] destArray = ArrayElement.newArray(this.elementInfo, newLen);
        for (int index2 = 0; index2 < newLen; ++index2) {
            destArray[index2] = elements[(int)first + index2];
        }
        return destArray;
    }

    /**
     * The result's component class comes from baseType, as in getArray(), whatever class slice
     * returned.
     */
    @Override
    public Object getArray(final long index, final int count) throws SQLException {
        if (this.freed) {
            throw this.exceptions.newException(6149);
        }
        final Object[] elements = this.slice(index, count);
        final Object[] resultArray = this.newArrayOfType(this.baseType, elements.length);
        for (int eIndex = 0; eIndex < elements.length; ++eIndex) {
            resultArray[eIndex] = ((ArrayElement)elements[eIndex]).getObject(ArrayElement.toLocalType(this.baseType), Integer.MAX_VALUE, -9999, this.connection, this.exceptions);
        }
        return resultArray;
    }

    @Override
    public Object getArray(final long index, final int count, final Map dummy) throws SQLException {
        if (this.freed) {
            throw this.exceptions.newException(6149);
        }
        return this.getArray(index, count);
    }

    @Override
    public Object getArray(final Map dummy) throws SQLException {
        if (this.freed) {
            throw this.exceptions.newException(6149);
        }
        return this.getArray();
    }

    @Override
    public int getBaseType() throws SQLException {
        if (this.freed) {
            throw this.exceptions.newException(6149);
        }
        return this.baseType;
    }

    @Override
    public String getBaseTypeName() throws SQLException {
        if (this.freed) {
            throw this.exceptions.newException(6149);
        }
        // The name comes from the cached column info, which toResultSet may have created.
        if (null != this.typeInfo) {
            return this.typeInfo.getTypeName();
        }
        return "";
    }

    /**
     * Wraps the given elements, either the full backing array or a slice, in a one-column result
     * set.
     */
    private ResultSet toResultSet(Object[] elements) throws SQLException {
        ArrayRowSource elementRowSource = null;
        elementRowSource = new ArrayRowSource(elements, this.elementInfo, this.connection.connectionContext);
        ColumnList columns = new ColumnList();
        // Creates the column info from baseType on first use and caches it, so later calls and
        // getBaseTypeName reuse it.
        if (null == this.typeInfo) {
            this.typeInfo = new ColumnInfo(this.baseType);
            // Two type codes are replaced by codes that newArrayOfType maps to the same Java
            // class: String for the first and Clob for the second.
            if (this.typeInfo.dataType == -8) {
                this.typeInfo.dataType = -15;
            }
            else if (this.typeInfo.dataType == -10) {
                this.typeInfo.dataType = 2011;
            }
        }
        columns.addColumn(this.typeInfo);
        // A null context means the descriptor constructor was used, so the result set is built on
        // the connection alone.
        if (null == this.resultContext) {
            ArrayResultSet result = new ArrayResultSet();
            if (null != result) {
                result.init(this.connection, columns, elementRowSource);
            }
            return result;
        }
        return ResultSetFactory.instance.create(this.resultContext, columns, elementRowSource);
    }

    @Override
    public ResultSet getResultSet() throws SQLException {
        if (this.freed) {
            throw this.exceptions.newException(6149);
        }
        if (null == this.sourceArray) {
            return this.toResultSet(this.elements);
        }
        return this.toResultSet(this.sourceArray.getElements());
    }

    @Override
    public ResultSet getResultSet(final long index, final int count) throws SQLException {
        if (this.freed) {
            throw this.exceptions.newException(6149);
        }
        return this.toResultSet(this.slice(index, count));
    }

    @Override
    public ResultSet getResultSet(final long index, final int count, final Map dummy) throws SQLException {
        if (this.freed) {
            throw this.exceptions.newException(6149);
        }
        return this.toResultSet(this.slice(index, count));
    }

    @Override
    public ResultSet getResultSet(final Map dummy) throws SQLException {
        if (this.freed) {
            throw this.exceptions.newException(6149);
        }
        return this.getResultSet();
    }

    /**
     * Maps a type code to a typed array of the given length, so callers get, for example, String[]
     * or Timestamp[] rather than Object[]; several codes give byte[][] and one gives ArrayImpl[].
     */
    Object[] newArrayOfType(final int vt, final int count) {
        switch (vt) {
            case 1: 
            case 12: 
            case -1: 
            case -15: 
            case -9: 
            case -16: 
            case -8: {
                return new String[count];
            }
            case -10: 
            case 2005: 
            case 2011: {
                return new Clob[count];
            }
            case -5: {
                return new Long[count];
            }
            case 4: 
            case 5: 
            case -6: {
                return new Integer[count];
            }
            case -7: 
            case 16: {
                return new Boolean[count];
            }
            case 2: 
            case 3: {
                return new BigDecimal[count];
            }
            case 6: 
            case 8: {
                return new Double[count];
            }
            case 7: {
                return new Float[count];
            }
            case 92: {
                return new Time[count];
            }
            case 91: {
                return new Date[count];
            }
            case 93: {
                return new Timestamp[count];
            }
            case -2: 
            case -3: 
            case -4: 
            case 998: 
            case 999: {
                return new byte[count][];
            }
            case 2003: {
                return new ArrayImpl[count];
            }
            case 2004: {
                return new Blob[count];
            }
            case 2009: {
                return new Reader[count];
            }
            case 2002: {
                return new RowValue[count];
            }
            // Any code not listed falls back to Object[], which can hold whatever getObject
            // returns.
            default: {
                return new Object[count];
            }
        }
    }

    /**
     * Frees without a freed check, so a second call finds both sources null and only sets the flag
     * again.
     */
    @Override
    public void free() throws SQLException {
        if (null != this.elements) {
            for (int i = 0; i < this.elements.length; ++i) {
                this.elements[i] = null;
            }
        }
        this.elements = null;
        // A descriptor-backed array also frees its descriptor.
        if (null != this.sourceArray) {
            this.sourceArray.free();
        }
        this.sourceArray = null;
        this.typeInfo = null;
        this.resultContext = null;
        // The exceptions field is left in place, so the freed checks can still build their
        // exception after this.
        this.connection = null;
        this.freed = true;
    }
}
