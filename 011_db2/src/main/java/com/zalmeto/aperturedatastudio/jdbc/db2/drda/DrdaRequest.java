/*
 * Builds DRDA request structures for preparing, describing and executing a statement, and parses
 * the server's reply objects into result-column and parameter descriptors. The write methods
 * (writeStatement, writeCursorDescribe, writeExecuteParameters, writeRowValues) emit chained
 * structures through the inherited writer. writeExecuteParameters and writeRowValues encode the
 * bound parameterRow using columnDescriptors, which is built lazily from the local binding or
 * filled from the server's description. processReply dispatches each reply code point.
 * readColumnDescriptors and readColumnOptions fill either the result `columns` array or, when
 * fetchMode is 4, the parameter descriptors. Type options that readColumnOptions stores in
 * extendedDescriptors are consulted by readColumnTypes and readParameterTypes, so they must arrive
 * first in the reply stream.
 */
package com.zalmeto.aperturedatastudio.jdbc.db2.drda;

import com.zalmeto.aperturedatastudio.jdbc.db2.DB2Column;
import com.zalmeto.aperturedatastudio.jdbc.db2.DB2ImplConnection;
import com.zalmeto.aperturedatastudio.jdbc.db2.DB2ImplResultSet;
import com.zalmeto.aperturedatastudio.jdbc.db2.DB2ImplStatement;
import com.zalmeto.aperturedatastudio.jdbc.db2.base.ColumnSet;
import com.zalmeto.aperturedatastudio.jdbc.db2.base.ColumnValue;
import com.zalmeto.aperturedatastudio.jdbc.db2.base.ParameterDescription;
import com.zalmeto.aperturedatastudio.jdbc.db2.base.ParameterRow;
import com.zalmeto.aperturedatastudio.jdbc.db2.base.ReplyContext;
import com.zalmeto.aperturedatastudio.jdbc.db2.data.DataValue;
import com.zalmeto.aperturedatastudio.jdbc.db2.util.DrdaException;
import com.zalmeto.aperturedatastudio.jdbc.db2.util.BinaryBuffer;
import com.zalmeto.aperturedatastudio.jdbc.db2.util.CharBufferHolder;
import com.zalmeto.aperturedatastudio.jdbc.db2.util.ConnectionEvent;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * Both sides of one exchange: the write methods build the request, and the same object consumes
 * the replies through processReply, passing any code point it does not handle to
 * DrdaReplyProcessor.
 */
public class DrdaRequest extends DrdaReplyProcessor implements ConnectionEvent {
    private static String footprint = "$Revision$";
    // Cursor clauses appended to a statement, as length-prefixed ASCII bytes.
    private static final byte[] READ_ONLY_CLAUSE = {0, 0, 0, 0, 14, 70, 79, 82, 32, 82, 69, 65, 68, 32, 79, 78, 76, 89, 32, -1};
    /**
     * writeStatement uses this only when the connection is updatable and the cursor is not
     * scrollable.
     */
    private static final byte[] UPDATE_CLAUSE = {0, 0, 0, 0, 11, 70, 79, 82, 32, 85, 80, 68, 65, 84, 69, 32, -1};
    /**
     * Chosen in place of READ_ONLY_CLAUSE when security is enabled and the connection's
     * securityLevel is 1.
     */
    private static final byte[] READ_ONLY_CURRENTLY_COMMITTED_CLAUSE = {0, 0, 0, 0, 38, 70, 79, 82, 32, 82, 69, 65, 68, 32, 79, 78, 76, 89, 32, 85, 83, 69, 32, 67, 85, 82, 82, 69, 78, 84, 76, 89, 32, 67, 79, 77, 77, 73, 84, 84, 69, 68, 32, -1};
    /**
     * Chosen in place of READ_ONLY_CLAUSE when security is enabled and the connection's
     * securityLevel is 2.
     */
    private static final byte[] READ_ONLY_WAIT_FOR_OUTCOME_CLAUSE = {0, 0, 0, 0, 31, 70, 79, 82, 32, 82, 69, 65, 68, 32, 79, 78, 76, 89, 32, 87, 65, 73, 84, 32, 70, 79, 82, 32, 79, 85, 84, 67, 79, 77, 69, 32, -1};
    /** Keeps the parameter descriptors when another row is bound (a batch of the same shape). */
    public boolean keepDescriptors;
    /** A positioned (scrollable rowset) request: the rows from positionStart to positionEnd. */
    public boolean positioned;
    public long positionStart, positionEnd;
    /** The 1-based result set a reply item is about. */
    public int resultSetIndex;
    /** The statement this request runs for; null for requests of the connection itself. */
    public DB2ImplStatement statement;
    /**
     * Result-set columns, replaced as a new array by readColumnDescriptors (when fetchMode is not
     * 4) and by readResultDescriptions. readColumnTypes indexes it by column number, and
     * getColumnSet converts it.
     */
    public ColumnDescriptor[] columns;
    /**
     * Cache built by getColumnSet; set to null every time `columns` is replaced, so the next call
     * rebuilds it.
     */
    ColumnSet columnSet;
    /**
     * Set from reply 8521: true only when its byte is 241, false for any other value.
     */
    public boolean grouped;
    /**
     * Raw byte of reply 8528, widened to short with its sign kept.
     */
    public short rowType;
    /**
     * Raw byte of reply 8535, widened to short with its sign kept.
     */
    public short cursorType;
    /**
     * Bound through setParameterRow, which keeps lastIndex and the descriptor list in step with
     * it.
     */
    public ParameterRow parameterRow;
    /**
     * Scratch space for the parameter descriptor block; it starts empty and is grown to
     * bufferLength when too short, never shrunk.
     */
    protected byte[] buffer;
    /**
     * Extended type entries from reply option 120, keyed by the value read into sqlScale. The
     * type-id bytes in readColumnTypes and readParameterTypes are looked up against these keys.
     * clearState sets it to null and reset empties it.
     */
    private HashMap<Short, SqlColumnDescriptor> extendedDescriptors;
    /**
     * Guards every lookup, so extendedDescriptors is only read after readColumnOptions has created
     * it.
     */
    private boolean hasExtendedDescriptors;
    public int columnCount;
    public boolean pending;
    public ArrayList<PackageIdentifier> packages;
    public DB2ImplResultSet[] resultSets;
    public DB2ImplResultSet[] openResultSets;
    public boolean inputOnly;
    /**
     * Set by readColumnTypes when any described result column reports isOutput; cleared by reset.
     */
    public boolean hasNullableColumns;
    /**
     * Parameter descriptors: index i describes parameter i + 1. Built by buildColumnDescriptors
     * from the local binding, or filled from the server by readParameterTypes or by
     * readColumnDescriptors in fetchMode 4. setParameterRow sets it to null so it is rebuilt.
     */
    public ArrayList<ColumnDescriptor> columnDescriptors;
    /**
     * Targets of addOutput. buildColumnDescriptors replaces it, and writeRowValues empties it
     * while usesOutputColumns is set.
     */
    protected ArrayList<ColumnDescriptor> outputColumns;
    protected ArrayList<ColumnDescriptor> inputColumns;
    /**
     * Set by readColumnDescriptors in fetchMode 4 once any described parameter reports isOutput.
     */
    public boolean usesOutputColumns;
    int[] type;
    /**
     * Number of parameters to encode, taken from parameterRow.size() when the row is bound; both
     * write loops run over indexes 0 to lastIndex - 1.
     */
    public int lastIndex;
    /**
     * Short read from reply 8450.
     */
    public short sqlcaRowCount;
    /** The statement's row count when a commit was chained behind it, else -1. */
    public int committedRowCount = -1;
    /**
     * Computed once in the constructor from the protocol level and the connection's streaming
     * setting.
     */
    public boolean streamingLobs;
    public long lobThreshold;
    public long lobCacheSize;
    /**
     * Copied from the connection; with a non-scrollable cursor it selects UPDATE_CLAUSE in
     * writeStatement.
     */
    protected boolean updatable = false;

    /**
     * Starts with an empty scratch buffer, cursor reuse on and no nullable or output columns. The
     * LOB settings are copied from the connection here, so this request keeps the values in force
     * when it was created.
     */
    public DrdaRequest(DB2ImplConnection implConn, DrdaConnection connectionState, DrdaBuffer reader, DrdaWriter writer, PackageIdentifier packageDescriptor, boolean serverSupportsFlag) {
        super(implConn, connectionState, reader, writer);
        this.buffer = DrdaConstants.EMPTY_BYTES;
        this.packageDescriptor = packageDescriptor;
        this.cursorReuse = true;
        this.hasNullableColumns = false;
        this.usesOutputColumns = false;
        this.serverSupportsFlag = serverSupportsFlag;
        // True only when protocolVersion is above 7 and lobStreamingProtocol equals "streaming" in
        // any letter case.
        this.streamingLobs = connectionState.protocolVersion > 7 && implConn.lobStreamingProtocol.equalsIgnoreCase("streaming");
        this.lobThreshold = implConn.lobThreshold;
        this.lobCacheSize = implConn.lobCacheSize;
        this.updatable = implConn.updatable;
    }

    private boolean fallbackFlag = false;
    /**
     * True while the parameter descriptors came from the server (readParameterTypes, or
     * readColumnDescriptors in fetchMode 4), so that setParameterRow keeps them.
     * buildColumnDescriptors and reset clear it.
     */
    private boolean inExtendedRead;
    /**
     * Length of the descriptor block last built by writeExecuteParameters; only that many bytes of
     * buffer are written.
     */
    private int bufferLength;

    public final boolean isFallback() {
        return this.fallbackFlag;
    }

    /**
     * Registers this request as the reader's fallbackSource when true and unregisters it when
     * false. With no reader, only the flag changes. processReply sets it on code 9243, and
     * clearState clears it.
     */
    public final void setFallback(boolean flag) {
        if (this.reader != null) {
            this.reader.fallbackSource = flag ? this : null;
        }
        this.fallbackFlag = flag;
    }

    public final void setParameterRow(ParameterRow row) {
        // Descriptors are dropped when a different row is bound, or when the same row has been
        // modified, unless keepDescriptors is set or the server has described them. Rebinding the
        // same unmodified row keeps them. Binding null after a row drops them, because the two
        // references differ.
        if (!this.keepDescriptors && !this.inExtendedRead && (row != this.parameterRow || row != null && row.modified)) {
            this.columnDescriptors = null;
        }
        this.parameterRow = row;
        if (row != null) {
            this.lastIndex = this.parameterRow.size();
            // Clearing the modified flag means a later rebind of this same row, unchanged, keeps
            // the descriptors.
            row.modified = false;
        }
    }

    public final ColumnSet newColumnSet() {
        return new ColumnSet();
    }

    /**
     * Resets only the per-exchange error, buffer and flow state, leaving column and parameter
     * descriptors in place, unlike reset. A DrdaException from the writer is converted to
     * SQLException.
     */
    public void clearState() throws SQLException {
        try {
            this.resetErrors();
            this.writer.clearBuffers();
            this.extendedDescriptors = null;
            this.hasExtendedDescriptors = false;
            this.cursorStatus = 0;
            this.continueFlag = false;
            this.setFallback(false);
            this.needsFlush = false;
            this.isLocal = false;
        } catch (DrdaException e) {
            throw this.connectionState.exceptions.toSQLException(e);
        }
    }

    /**
     * Fuller reset before reuse. It drops the result columns, parameter row and result sets, and
     * it empties the packages, descriptor and extended-type collections in place. Because
     * parameterRow becomes null, the next setParameterRow with any row counts as a different row
     * and drops the emptied descriptor list, unless keepDescriptors is set.
     */
    public void reset() throws SQLException {
        this.resetErrors();
        this.cursorReuse = true;
        this.hasNullableColumns = false;
        this.columns = null;
        this.columnSet = null;
        this.isLocal = false;
        this.columnCount = 0;
        this.parameterRow = null;
        this.inputOnly = false;
        this.skipResults = false;
        this.resultSets = null;
        if (this.packages != null) {
            this.packages.clear();
        }
        if (this.columnDescriptors != null) {
            this.columnDescriptors.clear();
        }
        this.inExtendedRead = false;
        this.usesOutputColumns = false;
        if (this.extendedDescriptors != null) {
            this.extendedDescriptors.clear();
        }
        this.hasExtendedDescriptors = false;
    }

    /**
     * Writes up to four chained structures in order: an optional cache structure, the package and
     * section structure (8205), an optional cursor-clause structure, and the SQL text structure.
     * stmtSpecified selects byte 241 or 240. forUpdate selects header flag 0 rather than 64 on the
     * text structure, and forScrollable forces a read-only clause.
     */
    public final void writeStatement(String stmt, boolean stmtSpecified, boolean forUpdate, boolean bindValues, boolean forScrollable) throws SQLException {
        try {
            if (this.implConn.packageEnabled && this.implConn.packageCached && this.implConn.drdaConnection.cacheEnabled) {
                int applStart = this.writer.beginRequest((short) 1, (short) 64, 1);
                int paramStart = this.writer.beginStructure((short) 4181);
                this.writer.writeShort(5);
                this.writer.writeShort(4487);
                this.writer.writeByte(9);
                this.writer.writeShort(8);
                this.writer.writeShort(6145);
                this.writer.writeInt(-1);
                this.writer.writeShort(8);
                this.writer.writeShort(6403);
                this.writer.writeInt(0);
                this.writer.endGroup(paramStart);
                this.writer.endRequest(applStart);
            }
            // Chain value passed to every following beginRequest: 1 normally, 2 when the cache
            // structure precedes them.
            int chainedCount = 1;
            if (this.implConn.packageEnabled && this.implConn.packageCached && this.implConn.drdaConnection.cacheEnabled) {
                chainedCount = 2;
            }
            int applStart = this.writer.beginRequest((short) 1, (short) 80, chainedCount);
            int paramStart = this.writer.beginStructure((short) 8205);
            // parameterRow may be null here; localReuse is then false. It is true only for a local
            // request whose row has at least one parameter.
            boolean localReuse = this.isLocal && this.parameterRow != null && this.parameterRow.size() > 0;
            this.writer.writePackage(this.packageDescriptor, this.isLocal, localReuse);
            this.writer.writeShort(5);
            this.writer.writeShort(8470);
            if (stmtSpecified) {
                this.writer.writeByte(241);
                if (this.connectionState.supportsExtendedTypes) {
                    this.writer.writeShort(5);
                    this.writer.writeShort(8518);
                    this.writer.writeByte(4);
                }
            } else {
                this.writer.writeByte(240);
            }
            this.writer.endGroup(paramStart);
            this.writer.endRequest(applStart);
            // Structures after the first use request type 3, or 4 under extendedLength; type-4
            // structures are closed with endDss rather than endRequest, as in both branches below.
            int requestType = 3;
            if (this.connectionState.extendedLength) {
                requestType = 4;
            }
            int secinf;
            // The cursor clause is sent only when values are bound and protocolVersion is above 7.
            if (bindValues && this.connectionState.protocolVersion > 7) {
                secinf = this.writer.beginRequest((short) requestType, (short) 80, chainedCount);
                int secmecStart = this.writer.beginStructure((short) 9296);
                byte[] sectkn;
                // An updatable connection with a non-scrollable cursor gets UPDATE_CLAUSE.
                // Otherwise READ_ONLY_CLAUSE is used, replaced by the level 1 or 2 variants when
                // security is enabled; any other level keeps the default.
                if (this.updatable && !forScrollable) {
                    sectkn = UPDATE_CLAUSE;
                } else {
                    sectkn = READ_ONLY_CLAUSE;
                    if (this.connectionState.securityEnabled) {
                        switch (this.implConn.securityLevel) {
                            case 0:
                                sectkn = READ_ONLY_CLAUSE;
                                break;
                            case 1:
                                sectkn = READ_ONLY_CURRENTLY_COMMITTED_CLAUSE;
                                break;
                            case 2:
                                sectkn = READ_ONLY_WAIT_FOR_OUTCOME_CLAUSE;
                                break;
                            default:
                                break;
                        }
                    }
                }
                this.writer.writeBytes(sectkn);
                this.writer.endGroup(secmecStart);
                if (this.connectionState.extendedLength) {
                    this.writer.endDss(secinf);
                } else {
                    this.writer.endRequest(secinf);
                }
            }
            if (forUpdate) {
                secinf = this.writer.beginRequest((short) requestType, (short) 0, chainedCount);
            } else {
                secinf = this.writer.beginRequest((short) requestType, (short) 64, chainedCount);
            }
            int sqlStart = this.writer.beginStructure((short) 9236);
            // Protocol 7 and above frame the text as a 0 byte, an int-length string converted with
            // sbcsConverter, and a 255 byte. Older levels write the converted string followed by a
            // zero short.
            if (this.connectionState.protocolVersion >= 7) {
                this.writer.writeByte(0);
                this.writer.writeIntLengthStringWith(stmt, this.connectionState.sbcsConverter);
                this.writer.writeByte(255);
            } else {
                this.writer.writeConvertedString(stmt, this.connectionState.sbcsConverter);
                this.writer.writeShort(0);
            }
            this.writer.endGroup(sqlStart);
            if (this.connectionState.extendedLength) {
                this.writer.endDss(secinf);
            } else {
                this.writer.endRequest(secinf);
            }
        } catch (DrdaException e) {
            throw this.connectionState.exceptions.toSQLException(e);
        }
    }

    /**
     * scrollOpt is used as the chain value. When the cache structure is written it takes scrollOpt
     * and the describe structure takes scrollOpt + 1; for example 1 becomes 1 and 2. Without
     * caching the describe structure takes scrollOpt unchanged.
     */
    public final void writeCursorDescribe(short scrollOpt) throws SQLException {
        try {
            if (this.implConn.packageEnabled && this.implConn.packageCached && this.implConn.drdaConnection.cacheEnabled) {
                int applStart = this.writer.beginRequest((short) 1, (short) 64, scrollOpt++);
                int paramStart = this.writer.beginStructure((short) 4181);
                this.writer.writeShort(5);
                this.writer.writeShort(4487);
                this.writer.writeByte(9);
                this.writer.writeShort(8);
                this.writer.writeShort(6145);
                this.writer.writeInt(-1);
                this.writer.writeShort(8);
                this.writer.writeShort(6403);
                this.writer.writeInt(0);
                this.writer.endGroup(paramStart);
                this.writer.endRequest(applStart);
            }
            int applStart = this.writer.beginRequest((short) 1, (short) 0, scrollOpt);
            int paramStart = this.writer.beginStructure((short) 8200);
            this.writer.writeShort(5);
            this.writer.writeShort(8518);
            // The describe option byte is 5 when the server supports extended types, else 1.
            if (this.connectionState.supportsExtendedTypes) {
                this.writer.writeByte(5);
            } else {
                this.writer.writeByte(1);
            }
            // parameterRow is dereferenced only when isLocal is true, so a local describe needs a
            // bound row.
            boolean localReuse = this.isLocal && this.parameterRow.size() > 0;
            this.writer.writePackage(this.packageDescriptor, this.isLocal, localReuse);
            this.writer.endGroup(paramStart);
            this.writer.endRequest(applStart);
        } catch (DrdaException e) {
            throw this.connectionState.exceptions.toSQLException(e);
        }
    }

    /**
     * Fills buffer with a three-byte descriptor for every parameter, split into groups of at most
     * 84 with a three-byte header each. It then writes the block raw, followed by
     * Defaults.TRAILER. Descriptors are built first if setParameterRow has dropped them.
     */
    public final void writeExecuteParameters() throws DrdaException, SQLException {
        try {
            // Three bytes per parameter, plus a three-byte header for every group of 84 parameters.
            this.bufferLength = (this.lastIndex + 1 + (this.lastIndex - 1) / 84) * 3;
            if (this.buffer.length < this.bufferLength) {
                this.buffer = new byte[this.bufferLength];
            }
            byte[] buf = this.buffer;
            int bufPos = 0;
            if (this.columnDescriptors == null) {
                this.buildColumnDescriptors();
            }
            int count = 0;
            // The first header's length byte holds the whole block length when there are at most
            // 84 parameters, else 255. A full first group is exactly 3 + 84 * 3 = 255 bytes.
            buf[bufPos++] = (byte) (this.lastIndex > 84 ? 255 : this.bufferLength);
            buf[bufPos++] = Defaults.SECTION_HEADER[0];
            buf[bufPos++] = Defaults.SECTION_HEADER[1];
            int lenLeft = this.bufferLength;
            for (int i = 0; i < this.lastIndex; ++i) {
                ++count;
                // Every 85th parameter opens a new group. lenLeft drops by the 255 bytes of the
                // full group before it, and the new header records what remains, capped at 255.
                // For 100 parameters: 306 - 255 = 51 = 3 + 16 * 3.
                if (count > 84) {
                    lenLeft -= 255;
                    buf[bufPos++] = (byte) (lenLeft > 255 ? 255 : lenLeft);
                    buf[bufPos++] = 127;
                    buf[bufPos++] = 0;
                    count = 1;
                }
                // The value is looked up through getDescriptorA first and getDescriptorB second.
                ColumnValue cd = this.parameterRow.getDescriptorA(i + 1);
                if (cd == null) {
                    cd = this.parameterRow.getDescriptorB(i + 1);
                }
                ColumnDescriptor c = this.columnDescriptors.get(i);
                // Each data type writes its own three bytes at bufPos. The final argument is true
                // unless the request is input-only.
                c.dataType.writeDescriptor(this, c, (DataValue) cd.getData(), buf, bufPos, !this.inputOnly);
                bufPos += 3;
            }
            this.writer.writeRaw(this.buffer, 0, this.bufferLength);
            this.writer.writeBytes(Defaults.TRAILER);
        } catch (Exception e) {
            throw this.connectionState.exceptions.toSQLException(e);
        }
    }

    /**
     * Describes parameters from the local binding when the server has not described them. A null
     * row gives an empty list, so writeExecuteParameters then writes only a header. Parameters
     * found through getDescriptorB are marked as output, and isLocal is passed through as
     * createColumn's updatable argument.
     */
    private void buildColumnDescriptors() throws SQLException, DrdaException {
        this.inExtendedRead = false;
        if (this.parameterRow == null) {
            this.columnDescriptors = new ArrayList();
            return;
        }
        int size = this.parameterRow.size();
        this.columnDescriptors = new ArrayList(size);
        this.outputColumns = new ArrayList();
        for (int val = 0; val < size; ++val) {
            boolean isOutput = false;
            ColumnValue cd = this.parameterRow.getDescriptorB(val + 1);
            if (cd != null) {
                isOutput = true;
            } else {
                cd = this.parameterRow.getDescriptorA(val + 1);
            }
            ColumnDescriptor c = this.createColumn(cd, this.parameterRow.getMetadata(val), isOutput, this.isLocal);
            this.columnDescriptors.add(c);
        }
    }

    /**
     * Picks the wire type from the parameter metadata. A java.sql.Types TIMESTAMP whose type name
     * is "TIMESTAMP WITH TIME ZONE" maps to 183. XML maps from the value's own type when updatable
     * and the server supports XML, else to 199. Other types, and parameters with no metadata at
     * all, are mapped through datatypeIndexer.
     */
    private ColumnDescriptor createColumn(ColumnValue cd, ParameterDescription metad, boolean isOutput, boolean updatable) {
        ColumnDescriptor c = new ColumnDescriptor(this.implConn.drdaConnection, cd);
        // writeRowValues leads every value with a null flag, so each parameter is described nullable.
        c.nullable = true;
        if (metad != null) {
            if (metad.sqlType == 93 && metad.typeName != null && metad.typeName.equals("TIMESTAMP WITH TIME ZONE")) {
                c.setSqlType(183);
            } else if (metad.typeName != null && metad.typeName.equals("XML")) {
                if (updatable && this.connectionState.supportsXmlType) {
                    int sqlType = cd.sqlType;
                    // An SQLXML value (java.sql.Types 2009) is sent as the type matching how its
                    // content is held: VARBINARY, LONGVARBINARY, LONGVARCHAR, BLOB or CLOB by
                    // value kind, and VARCHAR for any other kind.
                    if (sqlType == 2009) {
                        switch (cd.getType()) {
                            case 2: {
                                sqlType = -3;
                                break;
                            }
                            case 14: {
                                sqlType = -4;
                                break;
                            }
                            case 15: 
                            case 16: 
                            case 17: 
                            case 18: {
                                sqlType = -1;
                                break;
                            }
                            case 19: {
                                sqlType = 2004;
                                break;
                            }
                            case 20: {
                                sqlType = 2005;
                                break;
                            }
                            default: {
                                sqlType = 12;
                                break;
                            }
                        }
                    }
                    c.setSqlType(this.connectionState.datatypeIndexer.mapType(sqlType, isOutput, updatable));
                } else {
                    c.setSqlType(199);
                }
            } else {
                c.setSqlType(this.connectionState.datatypeIndexer.mapType(metad.sqlType, isOutput, updatable));
            }
            // The metadata precision serves as both the length and the precision arguments, and
            // its charset becomes the converter.
            c.dataType.setMetadata(c, metad.precision, metad.precision, metad.scale, 0L);
            c.converter = metad.charset;
        } else {
            c.setSqlType(this.connectionState.datatypeIndexer.mapType(cd.sqlType, isOutput, updatable));
            // With no metadata, the data type's default precision and scale are used, and its
            // outputCodec is the converter.
            c.dataType.setMetadata(c, c.dataType.defaultPrecision, c.dataType.defaultPrecision, c.dataType.defaultScale, 0L);
            c.converter = c.dataType.outputCodec;
        }
        return c;
    }

    /**
     * Writes a leading 0 byte, then each parameter in order: a null value gets only the data
     * type's null indicator, and any other value writes itself. columnDescriptors must already
     * hold lastIndex entries, which writeExecuteParameters ensures when it runs first.
     */
    public final void writeRowValues() throws SQLException {
        try {
            // The list is emptied before any value is written, so addOutput calls made during this
            // row start from an empty list.
            if (this.usesOutputColumns) {
                if (this.outputColumns == null) {
                    this.outputColumns = new ArrayList();
                } else {
                    this.outputColumns.clear();
                }
            }
            this.writer.writeByte(0);
            for (int i = 0; i < this.lastIndex; ++i) {
                // The value is looked up with selector 1 first, then 2.
                ColumnValue cd = this.parameterRow.getValue(i + 1, 1);
                if (cd == null) {
                    cd = this.parameterRow.getValue(i + 1, 2);
                }
                ColumnDescriptor c = this.columnDescriptors.get(i);
                if (cd.isNull()) {
                    c.dataType.writeNullIndicator(this, c);
                    continue;
                }
                ((DataValue) cd.getData()).writeParameterData(this, this.writer, c);
            }
        } catch (DrdaException e) {
            throw this.connectionState.exceptions.toSQLException(e);
        }
    }

    /**
     * Handles the reply code points specific to requests; any other code goes to the superclass.
     * agentId acts as the object's length: skipped payloads are agentId - 4 bytes. It returns
     * false only for 9233 under fetchMode 3 and for 9243 under fetchMode 0 or 1, and true for
     * every other code handled here.
     */
    @Override
    public boolean processReply(int agentId, int ddmCode, ReplyContext context) throws SQLException {
        try {
            switch (ddmCode) {
                case 8450: {
                    this.sqlcaRowCount = this.reader.readShort();
                    return true;
                }
                case 8469: {
                    byte flag = this.reader.readByte();
                    this.implConn.setSessionFlag(flag);
                    return true;
                }
                case 8479: {
                    // serverSupportsFlag is only ever raised here, never lowered, and only by an
                    // unsigned byte of 241.
                    if (this.reader.readUnsignedByteAsShort() == 241) {
                        this.serverSupportsFlag = true;
                    }
                    return true;
                }
                case 8521: {
                    if (this.reader.readByte() == 241) {
                        this.grouped = true;
                        return true;
                    }
                    this.grouped = false;
                    return true;
                }
                case 8528: {
                    this.rowType = (short)this.reader.readByte();
                    return true;
                }
                case 8535: {
                    this.cursorType = (short)this.reader.readByte();
                    return true;
                }
                case 8706: {
                    // When resultFlag is set, error 7081 is recorded as pending and the payload is
                    // left unread; otherwise the payload is skipped.
                    this.needsFlush = false;
                    if (this.resultFlag) {
                        this.pendingError = this.connectionState.exceptions.createException(7081);
                        return true;
                    }
                    this.reader.skipBytes(agentId - 4);
                    return true;
                }
                case 8709: {
                    // needsFlush and keepPending stay set until code 8715, 8722 or 8719 clears
                    // keepPending.
                    this.needsFlush = true;
                    this.keepPending = true;
                    return true;
                }
                case 8715: 
                case 8722: {
                    this.keepPending = false;
                    return true;
                }
                // Accepted with no payload read. The SQLCA of the chained commit follows it, so
                // the statement's row count is kept here.
                case 8716: {
                    this.committedRowCount = this.cursorStatus;
                    return true;
                }
                case 8719: {
                    this.reader.skipBytes(agentId - 4);
                    this.needsFlush = false;
                    this.keepPending = false;
                    return true;
                }
                case 9227: {
                    this.readResultDescriptions();
                    return true;
                }
                case 9233: {
                    // Order matters: the SQLCA, then secondary info on protocol 7 and above, then
                    // the descriptors. Under fetchMode 4 these describe parameters rather than
                    // result columns.
                    this.processSqlca(context);
                    if (this.connectionState.protocolVersion >= 7) {
                        this.readSecondaryInfo(context);
                    }
                    this.readColumnDescriptors(context);
                    if (this.fetchMode == 3) {
                        return false;
                    }
                    return true;
                }
                case 9242: {
                    // agentId is passed as the length, so readColumnOptions consumes agentId - 4
                    // bytes of options.
                    this.readColumnOptions(agentId, false);
                    return true;
                }
                case 9243: {
                    if (agentId == 32776) {
                        int extLen = this.reader.extendedLength;
                    }
                    this.setFallback(true);
                    if (this.fetchMode != 1 && this.fetchMode != 0) {
                        return true;
                    }
                    return false;
                }
            }
            return super.processReply(agentId, ddmCode, context);
        } catch (DrdaException e) {
            throw this.connectionState.exceptions.toSQLException(e);
        }
    }

    /**
     * A holder of length 0 gets an empty stream to be filled later: a character holder for
     * character data and for LOBs unless the connection's lobType is 2004 (BLOB), else a binary
     * one. Other holders read one DSS of data. The null flag and the source value are updated even
     * when skip is true.
     */
    public final void readColumnValue(ColumnDescriptor descriptor, boolean skip) throws SQLException {
        boolean isNull = false;
        try {
            int len = (int)descriptor.holder.getLength();
            if (len == 0) {
                boolean useCharset = descriptor.isCharacter() || descriptor.isLob() && this.implConn.lobType != 2004;
                if (descriptor.holder.getRawStream() == null) {
                    // With a cache size set, character holders get half of it and binary holders
                    // all of it.
                    if (this.longDataCacheSize > 0) {
                        if (useCharset) {
                            descriptor.holder.setUnicodeStream(new CharBufferHolder(this.longDataCacheSize / 2));
                        } else {
                            descriptor.holder.setRawStream(new BinaryBuffer(this.longDataCacheSize));
                        }
                    } else if (useCharset) {
                        descriptor.holder.setUnicodeStream(new CharBufferHolder());
                    } else {
                        descriptor.holder.setRawStream(new BinaryBuffer());
                    }
                }
            } else {
                this.reader.readCodePoint();
                int dssLen = this.reader.dssLength;
                // Example: a DSS length of 100 gives 96 data bytes. 32776 takes the reader's
                // extended length instead, and 32772 gives -1.
                int byteLen = dssLen == 32776 ? this.reader.extendedLength : (dssLen == 32772 ? -1 : dssLen - 4);
                // On protocol 7 and above, LOB data starts with a byte where 255 marks null. That
                // byte is not data, so the count drops by one, e.g. 96 becomes 95.
                if ((descriptor.dataType.isLob || descriptor.dataType.lobType) && this.connectionState.protocolVersion >= 7) {
                    isNull = this.reader.readUnsignedByteAsShort() == 255;
                    --byteLen;
                }
                if (skip) {
                    this.reader.skipBytes(byteLen);
                } else if (!isNull) {
                    this.readData(descriptor.holder, byteLen, this.implConn.longDataCacheSize);
                }
            }
        } catch (Exception e) {
            throw this.connectionState.exceptions.toSQLException(e);
        }
        descriptor.holder.setNull(isNull);
        descriptor.source.setValue(descriptor.parameter.getData());
    }

    /**
     * Walks option entries until bufLen, starting at extLen - 4, reaches 0. Each entry starts with
     * a length byte and a code-point byte, and the length counts both, so a length of 10 leaves 8
     * payload bytes. colIndex carries across entries, so successive type lists continue the column
     * numbering.
     */
    public final void readColumnOptions(int extLen, boolean isOutput) throws DrdaException, SQLException {
        int bufLen = extLen - 4;
        int colIndex = 0;
        do {
            int len = this.reader.readUnsignedByte();
            byte cp = this.reader.readByte();
            len -= 2;
            bufLen -= 2;
            switch (cp) {
                case 118: 
                case 127: {
                    byte[] b;
                    int bufOf;
                    // Type bytes are used in place in the reader's buffer when all are available;
                    // otherwise they are copied out.
                    if (this.reader.getAvailable() >= len) {
                        b = this.reader.getBuffer();
                        bufOf = this.reader.getOffset();
                        this.reader.consume(len);
                    } else {
                        b = new byte[len];
                        this.reader.readBytes(b, 0, len);
                        bufOf = 0;
                    }
                    bufLen -= len;
                    if (isOutput) {
                        // The first payload byte is skipped. isOutput chooses whether the triples
                        // describe parameters or result columns.
                        colIndex += this.readParameterTypes(b, bufOf + 1, len - 1, colIndex);
                        break;
                    }
                    colIndex += this.readColumnTypes(b, bufOf + 1, len - 1, colIndex);
                    break;
                }
                case 120: {
                    this.reader.readShort();
                    bufLen -= 2;
                    byte[] b = new byte[2];
                    this.reader.readBytes(b, 0, b.length);
                    bufLen -= b.length;
                    // A first byte of 1 carries an extended type entry, stored for later type-id
                    // lookups; any other value is followed by one byte that is skipped.
                    if (b[0] == 1) {
                        SqlColumnDescriptor descriptor = new SqlColumnDescriptor();
                        descriptor.sqlType = this.reader.readUnsignedByteAsShort();
                        this.reader.readByte();
                        this.reader.readByte();
                        descriptor.sqlScale = this.reader.readUnsignedByteAsShort();
                        descriptor.sqlPrecision = this.reader.readUnsignedByteAsShort();
                        descriptor.length = this.reader.readInt();
                        descriptor.flags = this.reader.readByte();
                        descriptor.nullability = this.reader.readByte();
                        descriptor.offset = this.reader.readInt32();
                        if (this.extendedDescriptors == null) {
                            this.extendedDescriptors = new LinkedHashMap();
                        }
                        this.extendedDescriptors.put(descriptor.sqlScale, descriptor);
                        this.hasExtendedDescriptors = true;
                        bufLen -= 13;
                        break;
                    }
                    this.reader.readByte();
                    --bufLen;
                    break;
                }
                case 112: 
                case 113: {
                    this.reader.skipBytes(len);
                    bufLen -= len;
                    break;
                }
                default: {
                    // An unknown code point records error 7074 with the code in hex, and its
                    // payload is skipped, so the rest of the options are still read.
                    this.pendingError = this.connectionState.exceptions.formatException(7074, new String[] {Integer.toHexString(cp)});
                    this.reader.skipBytes(len);
                    bufLen -= len;
                }
            }
        } while (bufLen != 0);
    }

    /**
     * Each column takes three bytes: a type-id byte, then two bytes handed to writeNullIndicator.
     * For example 9 bytes describe three columns. It returns the number of columns consumed and
     * throws a converted ArrayIndexOutOfBoundsException when more ids arrive than `columns` holds.
     */
    private final int readColumnTypes(byte[] b, int bufOffset, int bufLen, int colIndex) throws DrdaException, SQLException {
        int originalIndex = colIndex;
        int bufStart = bufOffset + bufLen;
        int fdoca = bufOffset;
        while (fdoca < bufStart) {
            if (colIndex >= this.columns.length) {
                throw this.connectionState.exceptions.toSQLException(new ArrayIndexOutOfBoundsException(colIndex));
            }
            ColumnDescriptor c = this.columns[colIndex];
            int id = b[fdoca++] & 0xFF;
            // An id registered by option 120 sets the type from that entry. A length of 65535 uses
            // charSetFor65535Converter. A non-binary type with a non-zero length takes its
            // converter from the code-page table, keyed by the length as a decimal string, e.g.
            // 500 gives "500".
            if (this.hasExtendedDescriptors && this.extendedDescriptors.containsKey((short)id)) {
                SqlColumnDescriptor cd = this.extendedDescriptors.get((short)id);
                short sqlType = cd.sqlType;
                boolean size = cd.length == 65535;
                c.setParameter(sqlType, size);
                if (size) {
                    c.converter = this.connectionState.charSetFor65535Converter;
                } else if (!c.dataType.binary && !size && cd.length != 0) {
                    c.converter = this.connectionState.codePageTable.getConverter(cd.length + "");
                }
            } else {
                c.setSqlType((short)id);
            }
            // Columns with no converter yet fall back to the data type's inputCodec, except output
            // LOB columns, which use serverCodePageConverter. Any output column also sets
            // hasNullableColumns.
            if (c.isOutput()) {
                this.hasNullableColumns = true;
                if (c.converter == null) {
                    if (c.isLob()) {
                        c.converter = this.connectionState.serverCodePageConverter;
                    } else {
                        c.converter = c.dataType.inputCodec;
                    }
                }
            } else if (c.converter == null) {
                c.converter = c.dataType.inputCodec;
            }
            c.dataType.writeNullIndicator(this, c, b, fdoca);
            fdoca += 2;
            // A holder is created only when the column has none, so holders are reused across
            // fetches.
            if (c.holder == null) {
                c.setDataValue(c.dataType.createValue(c));
            }
            ++colIndex;
        }
        return colIndex - originalIndex;
    }

    /**
     * Uses the same three-byte layout as readColumnTypes, but for parameters. It reuses the
     * descriptor at each index, or appends a new one, and binds it to the getDescriptorB value
     * (output) or else the getDescriptorA value. Setting inExtendedRead keeps setParameterRow from
     * discarding these server descriptors.
     */
    private final int readParameterTypes(byte[] b, int bufOffset, int bufLen, int colIndex) throws DrdaException, SQLException {
        this.inExtendedRead = true;
        if (this.columnDescriptors == null) {
            this.columnDescriptors = new ArrayList();
        }
        int bufStart = bufOffset + bufLen;
        int originalIndex = colIndex;
        for (int fdoca = bufOffset; fdoca < bufStart; ++colIndex) {
            int paramIndex = colIndex + 1;
            ColumnValue sourceColumn = this.parameterRow.getDescriptorB(paramIndex);
            boolean isOutput = true;
            if (sourceColumn == null) {
                sourceColumn = this.parameterRow.getDescriptorA(paramIndex);
                isOutput = false;
            }
            ColumnDescriptor column2 = null;
            if (this.columnDescriptors.size() > colIndex) {
                column2 = this.columnDescriptors.get(colIndex);
                column2.source = sourceColumn;
            }
            if (column2 == null) {
                column2 = new ColumnDescriptor(this.connectionState, sourceColumn);
                this.columnDescriptors.add(column2);
            } else {
                // hasSource is updated only on reused descriptors; it is true when the value came
                // from getDescriptorB.
                column2.hasSource = isOutput;
            }
            int byteVal = b[fdoca++] & 0xFF;
            if (this.hasExtendedDescriptors && this.extendedDescriptors.containsKey((short)byteVal)) {
                SqlColumnDescriptor sd = this.extendedDescriptors.get((short)byteVal);
                short sqlType = sd.sqlType;
                boolean size = sd.length == 65535;
                column2.setParameter(sqlType, size);
                if (size) {
                    column2.converter = this.connectionState.charSetFor65535Converter;
                } else if (!column2.dataType.binary) {
                    column2.converter = this.connectionState.codePageTable.getConverter(sd.length + "");
                }
            } else {
                column2.setSqlType((short)byteVal);
                if (column2.converter == null) {
                    if (column2.isLob()) {
                        column2.converter = this.connectionState.serverCodePageConverter;
                    } else {
                        column2.converter = column2.dataType.inputCodec;
                    }
                }
                // For ids without an extended entry, the chosen converter is also recorded on the
                // bound value's charset.
                sourceColumn.charset = column2.converter;
            }
            column2.dataType.writeNullIndicator(this, column2, b, fdoca);
            fdoca += 2;
            // A bound value whose sqlType is -1 takes the type the server described.
            if (sourceColumn.sqlType == -1) {
                sourceColumn.sqlType = column2.getSqlType();
            }
            // The bound value's existing data object is reused when present, so read results land
            // in it.
            DataValue t = (DataValue)sourceColumn.getData();
            if (t == null) {
                t = column2.dataType.createValue(column2);
            }
            column2.setDataValue(t);
        }
        return colIndex - originalIndex;
    }

    /**
     * A leading flag byte of -1 (0xFF) marks the whole row null: every holder is set null and no
     * further bytes are read for the row. Otherwise each column reads its own data, in descriptor
     * order.
     */
    public final void readRowValues() throws DrdaException, SQLException {
        int numColumns = this.columnDescriptors.size();
        boolean nullByteReceived = false;
        byte flag = this.reader.readByte();
        if (flag == -1) {
            nullByteReceived = true;
        }
        for (int i = 0; i < numColumns; ++i) {
            ColumnDescriptor column = this.columnDescriptors.get(i);
            // Sources are filled lazily, preferring getDescriptorB over getDescriptorA.
            if (column.source == null) {
                column.source = this.parameterRow.getDescriptorB(i + 1);
            }
            if (column.source == null) {
                column.source = this.parameterRow.getDescriptorA(i + 1);
            }
            DataValue dataValue = column.holder;
            if (nullByteReceived) {
                dataValue.setNull(true);
                continue;
            }
            dataValue.readParameterData(this, this.reader, column);
        }
    }

    /**
     * Protocol 7 and above parse the full descriptor groups, reporting into the connection's
     * warnings. Older levels read only a column count and, per column, a name (defaulting from the
     * column number), a base name defaulting to that name, and two length-prefixed fields that are
     * skipped.
     */
    public final void readResultDescriptions() throws DrdaException, SQLException {
        if (this.connectionState.protocolVersion >= 7) {
            this.readSecondaryInfo(this.implConn.warnings);
            this.readColumnDescriptors(this.implConn.warnings);
        } else {
            int numberColumns = this.reader.readInt16();
            this.clearDescriptors();
            this.columns = new ColumnDescriptor[numberColumns];
            this.columnSet = null;
            for (int i = 0; i < numberColumns; ++i) {
                this.columns[i] = new ColumnDescriptor(this.connectionState, (ColumnValue) null);
                ColumnDescriptor column = this.columns[i];
                column.name = this.reader.readStringOrDefault(i + 1);
                column.baseName = this.reader.readNullableString(column.name);
                int nameLen = this.reader.readShort();
                this.reader.skipBytes(nameLen);
                int labelLen = this.reader.readShort();
                this.reader.skipBytes(labelLen);
            }
        }
    }

    /**
     * Under fetchMode 4 it describes parameters: columnDescriptors is refilled and each
     * parameter's metadata is updated. Otherwise it replaces `columns` with the result columns.
     * Each entry reads precision, scale, length, type and sqlLength, then a name group whose
     * layout depends on the protocol level.
     */
    public final void readColumnDescriptors(ReplyContext context) throws DrdaException, SQLException {
        int sqlLength;
        int sqlType;
        ColumnValue sourceColumn;
        boolean isOutput;
        int colnum;
        long lengthBits = 0L;
        int length = 0;
        boolean hasSource = false;
        isOutput = this.fetchMode == 4;
        int numColumns = this.reader.readInt16();
        if (isOutput) {
            if (this.columnDescriptors == null) {
                this.columnDescriptors = new ArrayList();
            } else {
                this.columnDescriptors.clear();
            }
            if (this.outputColumns != null) {
                this.outputColumns.clear();
            }
            this.usesOutputColumns = false;
            this.inExtendedRead = true;
        } else {
            this.clearDescriptors();
            this.columns = new ColumnDescriptor[numColumns];
            this.columnSet = null;
        }
        for (colnum = 0; colnum < numColumns; ++colnum) {
            hasSource = false;
            sourceColumn = null;
            if (isOutput) {
                // Parameter lookup here prefers getDescriptorA, and hasSource is true only for a
                // value found that way. With no binding at all, a placeholder ColumnValue is used.
                sourceColumn = this.parameterRow.getDescriptorA(colnum + 1);
                hasSource = sourceColumn != null;
                if (sourceColumn == null) {
                    sourceColumn = this.parameterRow.getDescriptorB(colnum + 1);
                }
                if (sourceColumn == null) {
                    sourceColumn = new ColumnValue(this.implConn.connection);
                }
            }
            int precision = this.reader.readInt16();
            int scale = this.reader.readInt16();
            if (this.connectionState.protocolVersion >= 6) {
                lengthBits = this.reader.readDoubleBits();
                // The int length is 0 when the 64-bit value reaches Integer.MAX_VALUE, e.g.
                // 2147483648, while lengthBits keeps the full value for setMetadata.
                length = lengthBits < Integer.MAX_VALUE ? (int)lengthBits : 0;
            } else {
                lengthBits = 0L;
                length = this.reader.readFloatBits();
            }
            sqlType = this.reader.readInt16();
            sqlLength = this.reader.readShort();
            // On protocol 11 and above with LOB support, a zero sqlLength for a supported type is
            // treated as 65535, which makes hasLob true below.
            if (sqlLength == 0 && this.connectionState.protocolVersion >= 11 && this.connectionState.supportsLobs && DrdaConstants.isSupportedType((short)sqlType)) {
                sqlLength = 65535;
            }
            // Protocol 9 and above carry eight bytes that must be zero; anything else raises error
            // 7141.
            if (this.connectionState.protocolVersion >= 9 && this.reader.readLong() != 0L) {
                throw this.connectionState.exceptions.createException(7141);
            }
            // True when the low 16 bits are all set, which covers 65535 and a short read as -1.
            boolean hasLob = (sqlLength & 65535) == 65535;
            // For a parameter found through getDescriptorA and not LOB-sized, type 453 is
            // described as 449.
            if (hasSource && !hasLob && sqlType == 453) {
                sqlType = 449;
            }
            ColumnDescriptor column = new ColumnDescriptor(this.implConn.drdaConnection, sourceColumn);
            column.setDescriptor((short)sqlType, hasLob, length, (short)precision, (short)scale, sqlLength, isOutput);
            column.dataType.setMetadata(column, length, precision, scale, lengthBits);
            // Any other sqlLength names the code page as a decimal string, unless the connection
            // overrides it. A failed lookup is swallowed and leaves the converter null, so the
            // defaults below apply.
            if (sqlLength != 0 && sqlLength != 65535 && sqlLength != -1) {
                try {
                    if (this.implConn.codePageOverride != null) {
                        column.codePage = this.implConn.codePageOverride;
                    } else {
                        column.codePage = sqlLength + "";
                    }
                    column.converter = this.connectionState.codePageTable.getConverter(column.codePage);
                } catch (DrdaException e) {
                }
            }
            // The fallback codec depends on sourceColumn: outputCodec when there is a source,
            // inputCodec when there is none.
            if (column.converter == null) {
                if (sourceColumn != null) {
                    column.codePage = column.dataType.outputEncoding;
                    column.converter = column.dataType.outputCodec;
                } else {
                    column.codePage = column.dataType.inputEncoding;
                    column.converter = column.dataType.inputCodec;
                }
            }
            // Before protocol 7, names are inline, and sqlType and sqlLength are reused as the
            // lengths of two skipped fields; types with typeCode 30 or 31 become locators.
            if (this.connectionState.protocolVersion < 7) {
                column.name = this.reader.readStringOrDefault(colnum + 1);
                column.baseName = this.reader.readNullableString(column.name);
                sqlType = this.reader.readShort();
                this.reader.skipBytes(sqlType);
                sqlLength = this.reader.readShort();
                this.reader.skipBytes(sqlLength);
                if (this.connectionState.protocolVersion >= 6) {
                    this.readColumnExtended(column, context);
                }
                if (column.dataType.typeCode == 30 || column.dataType.typeCode == 31) {
                    column.isLocator = true;
                }
            } else {
                this.readColumnBase(column, colnum, context);
            }
            if (this.fetchMode == 4) {
                if (!this.usesOutputColumns && column.isOutput()) {
                    this.usesOutputColumns = true;
                }
                this.columnDescriptors.add(column);
                ParameterDescription metad = this.parameterRow.getMetadata(colnum);
                if (metad == null) {
                    metad = new ParameterDescription();
                }
                metad.precision = column.getPrecision();
                int scaleX = column.getScale();
                // A scale of -1 is recorded as 0 in the parameter metadata.
                metad.scale = scaleX == -1 ? 0 : scaleX;
                metad.hasPrefix = (column.dataType.isLob || column.dataType.lobType) ? 1 : 0;
                metad.typeName = column.dataType.typeName;
                metad.schema = column.dataType.schemaName;
                metad.mode = column.mode;
                metad.sqlType = column.getSqlType();
                metad.flag = column.getFlag();
                continue;
            }
            this.columns[colnum] = column;
        }
    }

    /**
     * An indicator byte of 255 means the group is absent. Otherwise its fields are read only to
     * advance the stream: six shorts, a reserved short that must be 0 on protocol 9 and above
     * (error 7142), a length-prefixed field, a nullable string, and two more fields on protocol 10
     * and above.
     */
    public final void readSecondaryInfo(ReplyContext context) throws DrdaException, SQLException {
        short cccid = this.reader.readUnsignedByteAsShort();
        if (cccid != 255) {
            this.reader.skipBytes(2);
            this.reader.skipBytes(2);
            this.reader.skipBytes(2);
            this.reader.skipBytes(2);
            this.reader.skipBytes(2);
            this.reader.skipBytes(2);
            if (this.connectionState.protocolVersion >= 9) {
                short reserved = this.reader.readShort();
                if (reserved != 0) {
                    throw this.connectionState.exceptions.createException(7142);
                }
            }
            short len = this.reader.readShort();
            this.reader.skipBytes(len);
            this.reader.readNullableString(new String(this.implConn.encodingSource.getBytes()));
            if (this.connectionState.protocolVersion >= 10) {
                len = this.reader.readShort();
                this.reader.skipBytes(len);
                len = this.reader.readShort();
                this.reader.skipBytes(len);
            }
        }
    }

    /**
     * An indicator byte of 255 skips the whole group. Otherwise the name (defaulting from the
     * column number) sets both name and baseName, and readColumnDetails may replace name with a
     * label. The extended and details groups are read in that order.
     */
    public final void readColumnBase(ColumnDescriptor column, int colno, ReplyContext context) throws DrdaException, SQLException {
        short cccid = this.reader.readUnsignedByteAsShort();
        if (cccid != 255) {
            this.reader.skipBytes(2);
            column.baseName = this.reader.readStringOrDefault(colno + 1);
            column.name = column.baseName;
            this.reader.readStringOrDefault(-1);
            int len = this.reader.readShort();
            this.reader.skipBytes(len);
            len = this.reader.readShort();
            this.reader.skipBytes(len);
            this.readColumnExtended(column, context);
            this.readColumnDetails(column, colno, context);
        }
    }

    /**
     * Reads nothing into the column and only advances past the group: five length-prefixed fields
     * (seven on protocol 10 and above) after four fixed bytes on protocol 7 and above, two fields
     * on older levels.
     */
    public final void readColumnExtended(ColumnDescriptor column, ReplyContext context) throws DrdaException, SQLException {
        short cccid = this.reader.readUnsignedByteAsShort();
        if (cccid != 255) {
            if (this.connectionState.protocolVersion >= 7) {
                this.reader.skipBytes(4);
                int len = this.reader.readShort();
                this.reader.skipBytes(len);
                len = this.reader.readShort();
                this.reader.skipBytes(len);
                len = this.reader.readShort();
                this.reader.skipBytes(len);
                len = this.reader.readShort();
                this.reader.skipBytes(len);
                len = this.reader.readShort();
                this.reader.skipBytes(len);
                if (this.connectionState.protocolVersion >= 10) {
                    len = this.reader.readShort();
                    this.reader.skipBytes(len);
                    len = this.reader.readShort();
                    this.reader.skipBytes(len);
                }
            } else {
                int len = this.reader.readShort();
                this.reader.skipBytes(len);
                len = this.reader.readShort();
                this.reader.skipBytes(len);
            }
        }
    }

    /**
     * Reads the nullable flag (set only when the short is 1), a locator flag, the parameter mode,
     * the table name (empty when null) and a label that overrides name, defaulting to baseName. On
     * protocol 9 and above, two reserved shorts must be 0 (errors 7142 and 7143).
     */
    public final void readColumnDetails(ColumnDescriptor column, int colno, ReplyContext context) throws DrdaException, SQLException {
        short cccid = this.reader.readUnsignedByteAsShort();
        if (cccid != 255) {
            if (this.reader.readShort() == 1) {
                column.nullable = true;
            }
            this.reader.skipBytes(2);
            if (this.reader.readShort() != 0) {
                column.isLocator = true;
            }
            column.mode = this.reader.readInt16();
            if (this.connectionState.protocolVersion >= 9) {
                short t = this.reader.readShort();
                if (t != 0) {
                    throw this.connectionState.exceptions.createException(7142);
                }
                t = this.reader.readShort();
                if (t != 0) {
                    throw this.connectionState.exceptions.createException(7143);
                }
            }
            int len = this.reader.readShort();
            this.reader.skipBytes(len);
            len = this.reader.readShort();
            this.reader.skipBytes(len);
            len = this.reader.readShort();
            this.reader.skipBytes(len);
            column.tableName = this.reader.readNullableString("");
            len = this.reader.readShort();
            this.reader.skipBytes(len);
            len = this.reader.readShort();
            this.reader.skipBytes(len);
            column.name = this.reader.readNullableString(column.baseName);
            if (this.connectionState.protocolVersion >= 10) {
                len = this.reader.readShort();
                this.reader.skipBytes(len);
                len = this.reader.readShort();
                this.reader.skipBytes(len);
            }
        } else if (column.dataType.typeCode == 30 || column.dataType.typeCode == 31) {
            column.isLocator = true;
        }
    }

    /**
     * Built on first use from `columns`, which must be non-null, and cached until `columns` is
     * replaced. Types with typeCode 30 or 31 get a size factor of 1, and all others get their
     * bytes per character.
     */
    public final ColumnSet getColumnSet() {
        if (this.columnSet == null) {
            this.columnSet = new ColumnSet();
            int numberColumns = this.columns.length;
            DB2ImplConnection dConn = this.connectionState.implConn;
            for (int i = 0; i < numberColumns; ++i) {
                DB2Column d = new DB2Column();
                ColumnDescriptor c = this.columns[i];
                DrdaConstants.copyColumnProperties(d, c, dConn.dateFormat, dConn.timeFormat);
                d.isLocator = c.isLocator;
                d.flags = c.flags;
                d.nullable = c.nullable;
                d.signedFlag = (c.dataType.isLob || c.dataType.lobType) ? 1 : 0;
                d.schemaName = c.dataType.schemaName;
                d.name = c.name;
                d.baseName = c.baseName;
                d.charset = c.converter;
                d.codePage = c.codePage;
                d.tableName = c.tableName;
                d.catalog = c.catalog;
                if (c.dataType.typeCode != 30 && c.dataType.typeCode != 31) {
                    d.sizeFactor = c.dataType.bytesPerChar;
                } else {
                    d.sizeFactor = 1;
                }
                d.typeName = c.dataType.typeName;
                if (this.connectionState.protocolVersion < 7 && this.connectionState.supportsExtendedTypes) {
                    d.oldFormat = true;
                }
                this.columnSet.add(d);
            }
        }
        return this.columnSet;
    }

    /**
     * Leaves columnSet as it is; the callers in this class set it to null themselves right after.
     */
    public final void clearDescriptors() {
        if (this.columns != null) {
            this.columns = null;
        }
    }

    /**
     * outputColumns must already exist; buildColumnDescriptors or writeRowValues creates it.
     */
    public final void addOutput(ColumnDescriptor descriptor) {
        this.outputColumns.add(descriptor);
    }

    /**
     * The list is created on the first call.
     */
    public void addInput(ColumnDescriptor descriptor) {
        if (this.inputColumns == null) {
            this.inputColumns = new ArrayList();
        }
        this.inputColumns.add(descriptor);
    }
}
