package com.zalmeto.aperturedatastudio.jdbc.rightnowcloud;

import com.zalmeto.aperturedatastudio.jdbc.extensions.DDBulkLoad;
import com.zalmeto.aperturedatastudio.rightnowcloud.sql.ProtocolMessage;
import com.zalmeto.aperturedatastudio.rightnowcloud.sql.rowio.ReplyWriter;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * The bulk load object of a cloud connection: it loads the rows of a result set into a table
 * of the service. The engine prepares an INSERT of the result set's columns (BULKPREPARE), takes
 * the rows in batches (BULKLOAD), each sent to the service as one change, and ends the load
 * (BULKEND).
 */
public class CloudBulkLoad implements DDBulkLoad {

    /** Rows sent in one BULKLOAD request. */
    static final int BATCH_SIZE = 100;

    private final CloudJdbcConnection connection;
    private String tableName;

    CloudBulkLoad(CloudJdbcConnection connection) {
        this.connection = connection;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    private static String quote(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    /**
     * Loads the rows of the source into the table; its column labels name the table's columns.
     * @return The rows loaded.
     * @throws SQLException the first error the service reports for a batch.
     */
    public long load(ResultSet source) throws SQLException {
        if (tableName == null)
            throw new SQLException("No table name is set", "HY000");
        ResultSetMetaData meta = source.getMetaData();
        int width = meta.getColumnCount();
        StringBuilder columns = new StringBuilder(), markers = new StringBuilder();
        for (int c = 1; c <= width; c++) {
            columns.append(c > 1 ? ", " : "").append(quote(meta.getColumnLabel(c)));
            markers.append(c > 1 ? ", ?" : "?");
        }
        ReplyWriter prepare = connection.request(ProtocolMessage.BULK_PREPARE, 0);
        prepare.writeInt(0);
        prepare.writeString("INSERT INTO " + quote(tableName) + " (" + columns + ") VALUES (" + markers + ")");
        int statementId = connection.call(prepare).statementId;
        long loaded = 0;
        try {
            List<Object[]> rows = new ArrayList<Object[]>();
            boolean more = source.next();
            while (more) {
                Object[] row = new Object[width];
                for (int c = 0; c < width; c++)
                    row[c] = source.getObject(c + 1);
                rows.add(row);
                more = source.next();
                if (rows.size() == BATCH_SIZE || !more) {
                    ReplyWriter request = connection.request(ProtocolMessage.BULK_LOAD, statementId);
                    request.writeInt(rows.size());
                    for (Object[] each : rows)
                        request.writeValues(each);
                    CloudReply reply = connection.call(request);
                    // a row of the reply is an error of the batch: row, code, message, source
                    if (!reply.rows.isEmpty()) {
                        Object[] error = reply.rows.get(0);
                        throw new SQLException((String) error[2], "HY000", ((Number) error[1]).intValue());
                    }
                    loaded += rows.size();
                    rows.clear();
                }
            }
            connection.call(connection.request(ProtocolMessage.BULK_END, statementId));
        } finally {
            connection.call(connection.request(ProtocolMessage.FREE_STATEMENT, statementId));
        }
        return loaded;
    }
}
