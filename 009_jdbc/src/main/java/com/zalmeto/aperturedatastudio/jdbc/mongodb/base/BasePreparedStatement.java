package com.zalmeto.aperturedatastudio.jdbc.mongodb.base;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Array;
import java.sql.BatchUpdateException;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;

/**
 * A prepared statement: the SQL is prepared at the data source when the statement is made; the
 * parameters are kept in a binding, which is the first entry of batches while it executes (the
 * driver side reads the parameters from there) and one entry per addBatch for executeBatch.
 */
public class BasePreparedStatement extends BaseStatement implements PreparedStatement {

    protected ParameterBinding binding;
    private RowDescription givenDescription;
    private boolean generatedKeys;
    private String[] generatedColumns;

    public BasePreparedStatement() {
    }

    public BasePreparedStatement(BaseConnection connection, String sql, int type, int concurrency, int holdability,
                                 boolean generatedKeys, RowDescription fields, String[] columnNames) throws SQLException {
        init(connection, sql, type, concurrency, holdability, generatedKeys, fields, columnNames);
    }

    /**
     * Parses and prepares the SQL. fields, when given, is the description the result columns
     * update (describe mode 1); generatedKeys and columnNames ask for generated keys.
     */
    public void init(BaseConnection connection, String sql, int type, int concurrency, int holdability,
                     boolean generatedKeys, RowDescription fields, String[] columnNames) throws SQLException {
        init(connection, type, concurrency, holdability, true);
        this.generatedKeys = generatedKeys;
        this.generatedColumns = columnNames;
        this.givenDescription = fields;
        this.describeMode = fields == null ? 0 : 1;
        SqlStatement statement = parse(sql);
        binding = new ParameterBinding(statement.getParameterCount(), exceptions(), connection);
        setStatement(statement);
        executeStatement();
    }

    private ColumnValue cell(int index, int sqlType) throws SQLException {
        checkOpen();
        if (index < 1) throw exceptions().createException(6012);
        ColumnValue cell = binding.getOrCreateColumn(index);
        cell.sqlType = sqlType;
        return cell;
    }

    private void set(int index, int sqlType, Object value) throws SQLException {
        cell(index, sqlType).setValue(ValueFactory.kindOf(value), value);
    }

    /** Runs with the current parameters as the only batch entry. */
    @Override
    public boolean execute() throws SQLException {
        checkOpen();
        batches.clear();
        batches.add(binding);
        paramList = binding;
        try {
            return run();
        } finally {
            batches.clear();
        }
    }

    @Override
    public ResultSet executeQuery() throws SQLException {
        if (!execute()) throw exceptions().createException(6011);
        return getResultSet();
    }

    @Override
    public int executeUpdate() throws SQLException {
        if (execute()) throw exceptions().createException(6013);
        return getUpdateCount();
    }

    @Override
    public void addBatch() throws SQLException {
        checkOpen();
        // the entry keeps these cells; the statement goes on with a copy the setters change
        batches.add(binding);
        binding = binding.copy();
    }

    /** The batch entries at once where the driver side can, else one execution each. */
    @Override
    public int[] executeBatch() throws SQLException {
        checkOpen();
        if (batches.isEmpty()) return new int[0];
        try {
            if (supportsBatch()) {
                paramList = binding;
                executeBatches();
                return getUpdateCounts();
            }
            Object[] entries = batches.toArray();
            int[] counts = new int[entries.length];
            ParameterBinding current = binding;
            try {
                for (int i = 0; i < entries.length; i++) {
                    binding = (ParameterBinding) entries[i];
                    try {
                        if (execute()) throw exceptions().createException(6013);
                    } catch (SQLException e) {
                        int[] done = new int[i];
                        System.arraycopy(counts, 0, done, 0, i);
                        throw new BatchUpdateException(e.getMessage(), e.getSQLState(), e.getErrorCode(), done, e);
                    }
                    counts[i] = getUpdateCount();
                }
            } finally {
                binding = current;
            }
            return counts;
        } finally {
            batches.clear();
        }
    }

    @Override
    public void clearParameters() throws SQLException {
        checkOpen();
        binding.clear();
    }

    @Override
    public ResultSetMetaData getMetaData() throws SQLException {
        checkOpen();
        return DriverNames.factory.createResultSetMetaData(fillDescription(givenDescription), exceptions());
    }

    @Override
    public ParameterMetaData getParameterMetaData() throws SQLException {
        checkOpen();
        describeParameters(binding);
        return DriverNames.factory.createParameterMetaData(binding);
    }

    /** Generated keys are not returned by the data source. */
    @Override
    public ResultSet getGeneratedKeys() throws SQLException {
        if (generatedKeys || generatedColumns != null) warnings.addWarning(6014, null, "01000", 0);
        return super.getGeneratedKeys();
    }

    @Override public boolean execute(String sql) throws SQLException { throw exceptions().createException(6015); }
    @Override public ResultSet executeQuery(String sql) throws SQLException { throw exceptions().createException(6015); }
    @Override public int executeUpdate(String sql) throws SQLException { throw exceptions().createException(6015); }
    @Override public void addBatch(String sql) throws SQLException { throw exceptions().createException(6015); }

    @Override public void setNull(int i, int sqlType) throws SQLException { cell(i, sqlType).setValue(DataValue.OBJECT, null); }
    @Override public void setNull(int i, int sqlType, String typeName) throws SQLException { setNull(i, sqlType); }
    @Override public void setBoolean(int i, boolean x) throws SQLException { set(i, Types.BOOLEAN, x); }
    @Override public void setByte(int i, byte x) throws SQLException { set(i, Types.TINYINT, x); }
    @Override public void setShort(int i, short x) throws SQLException { set(i, Types.SMALLINT, x); }
    @Override public void setInt(int i, int x) throws SQLException { set(i, Types.INTEGER, x); }
    @Override public void setLong(int i, long x) throws SQLException { set(i, Types.BIGINT, x); }
    @Override public void setFloat(int i, float x) throws SQLException { set(i, Types.REAL, x); }
    @Override public void setDouble(int i, double x) throws SQLException { set(i, Types.DOUBLE, x); }
    @Override public void setBigDecimal(int i, BigDecimal x) throws SQLException { set(i, Types.DECIMAL, x); }
    @Override public void setString(int i, String x) throws SQLException { set(i, Types.VARCHAR, x); }
    @Override public void setNString(int i, String x) throws SQLException { set(i, Types.NVARCHAR, x); }
    @Override public void setBytes(int i, byte[] x) throws SQLException { set(i, Types.VARBINARY, x); }
    @Override public void setDate(int i, Date x) throws SQLException { set(i, Types.DATE, x); }
    @Override public void setTime(int i, Time x) throws SQLException { set(i, Types.TIME, x); }
    @Override public void setTimestamp(int i, Timestamp x) throws SQLException { set(i, Types.TIMESTAMP, x); }
    @Override public void setURL(int i, URL x) throws SQLException { set(i, Types.VARCHAR, x == null ? null : x.toString()); }

    /** The calendar's wall-clock reading becomes the value in the default zone. */
    private static long shift(long millis, Calendar calendar) {
        if (calendar == null) return millis;
        return millis + calendar.getTimeZone().getOffset(millis) - Calendar.getInstance().getTimeZone().getOffset(millis);
    }

    @Override public void setDate(int i, Date x, Calendar c) throws SQLException { set(i, Types.DATE, x == null ? null : new Date(shift(x.getTime(), c))); }
    @Override public void setTime(int i, Time x, Calendar c) throws SQLException { set(i, Types.TIME, x == null ? null : new Time(shift(x.getTime(), c))); }
    @Override public void setTimestamp(int i, Timestamp x, Calendar c) throws SQLException {
        if (x == null) { set(i, Types.TIMESTAMP, null); return; }
        Timestamp t = new Timestamp(shift(x.getTime(), c));
        t.setNanos(x.getNanos());
        set(i, Types.TIMESTAMP, t);
    }

    private byte[] readAll(InputStream in, long length) throws SQLException {
        if (in == null) return null;
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            long left = length < 0 ? Long.MAX_VALUE : length;
            for (int n; left > 0 && (n = in.read(buf, 0, (int) Math.min(buf.length, left))) > 0; left -= n) out.write(buf, 0, n);
            return out.toByteArray();
        } catch (IOException e) {
            throw exceptions().wrapIOException(e);
        }
    }

    private void setText(int i, int sqlType, Reader reader, long length) throws SQLException {
        TextValue text = new TextValue(reader, length);
        text.connection = connection;
        cell(i, sqlType).setDataValue(text);
    }

    @Override public void setAsciiStream(int i, InputStream x, int length) throws SQLException { setAsciiStream(i, x, (long) length); }
    @Override public void setAsciiStream(int i, InputStream x, long length) throws SQLException { setText(i, Types.LONGVARCHAR, x == null ? null : new InputStreamReader(x, StandardCharsets.US_ASCII), length); }
    @Override public void setAsciiStream(int i, InputStream x) throws SQLException { setAsciiStream(i, x, -1L); }
    @SuppressWarnings("deprecation")
    @Override public void setUnicodeStream(int i, InputStream x, int length) throws SQLException { setText(i, Types.LONGVARCHAR, x == null ? null : new InputStreamReader(x, StandardCharsets.UTF_16BE), length / 2); }
    @Override public void setBinaryStream(int i, InputStream x, int length) throws SQLException { setBinaryStream(i, x, (long) length); }
    @Override public void setBinaryStream(int i, InputStream x, long length) throws SQLException { set(i, Types.LONGVARBINARY, readAll(x, length)); }
    @Override public void setBinaryStream(int i, InputStream x) throws SQLException { setBinaryStream(i, x, -1L); }
    @Override public void setCharacterStream(int i, Reader x, int length) throws SQLException { setText(i, Types.LONGVARCHAR, x, length); }
    @Override public void setCharacterStream(int i, Reader x, long length) throws SQLException { setText(i, Types.LONGVARCHAR, x, length); }
    @Override public void setCharacterStream(int i, Reader x) throws SQLException { setText(i, Types.LONGVARCHAR, x, -1); }
    @Override public void setNCharacterStream(int i, Reader x, long length) throws SQLException { setText(i, Types.LONGNVARCHAR, x, length); }
    @Override public void setNCharacterStream(int i, Reader x) throws SQLException { setText(i, Types.LONGNVARCHAR, x, -1); }
    @Override public void setClob(int i, Clob x) throws SQLException { setText(i, Types.CLOB, x == null ? null : x.getCharacterStream(), -1); }
    @Override public void setClob(int i, Reader x, long length) throws SQLException { setText(i, Types.CLOB, x, length); }
    @Override public void setClob(int i, Reader x) throws SQLException { setText(i, Types.CLOB, x, -1); }
    @Override public void setNClob(int i, NClob x) throws SQLException { setText(i, Types.NCLOB, x == null ? null : x.getCharacterStream(), -1); }
    @Override public void setNClob(int i, Reader x, long length) throws SQLException { setText(i, Types.NCLOB, x, length); }
    @Override public void setNClob(int i, Reader x) throws SQLException { setText(i, Types.NCLOB, x, -1); }
    @Override public void setBlob(int i, Blob x) throws SQLException { set(i, Types.BLOB, x == null ? null : x.getBytes(1, (int) x.length())); }
    @Override public void setBlob(int i, InputStream x, long length) throws SQLException { set(i, Types.BLOB, readAll(x, length)); }
    @Override public void setBlob(int i, InputStream x) throws SQLException { set(i, Types.BLOB, readAll(x, -1)); }
    @Override public void setRef(int i, Ref x) throws SQLException { throw new SQLFeatureNotSupportedException("setRef"); }
    @Override public void setArray(int i, Array x) throws SQLException { throw new SQLFeatureNotSupportedException("setArray"); }
    @Override public void setRowId(int i, RowId x) throws SQLException { set(i, Types.ROWID, x == null ? null : x.toString()); }
    @Override public void setSQLXML(int i, SQLXML x) throws SQLException { set(i, Types.SQLXML, x == null ? null : x.getString()); }

    @Override
    public void setObject(int i, Object x) throws SQLException {
        if (x instanceof Clob) setClob(i, (Clob) x);
        else if (x instanceof Blob) setBlob(i, (Blob) x);
        else if (x instanceof Character) setString(i, x.toString());
        else set(i, x == null ? Types.NULL : ValueFactory.jdbcTypeOf(x), x);
    }

    /** The value converted to the target JDBC type first (numbers, text, dates and times). */
    @Override
    public void setObject(int i, Object x, int targetSqlType) throws SQLException {
        set(i, targetSqlType, ValueFactory.convert(x, targetSqlType, exceptions()));
    }

    @Override
    public void setObject(int i, Object x, int targetSqlType, int scale) throws SQLException {
        Object v = ValueFactory.convert(x, targetSqlType, exceptions());
        if (v instanceof BigDecimal) v = ((BigDecimal) v).setScale(scale, java.math.RoundingMode.HALF_UP);
        set(i, targetSqlType, v);
    }
}
