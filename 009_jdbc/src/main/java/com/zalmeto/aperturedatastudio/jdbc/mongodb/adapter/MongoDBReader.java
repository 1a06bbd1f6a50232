/*
 * Decodes the rows of a MongoDB cursor from BSON bytes into Row and Value objects. A top-level
 * reader builds one nested reader for each child select, passing each the same cursor and its own
 * row's wire buffer. initialize must run before any read: it resets the row and batch counters,
 * works out whether the row needs an array base, and recurses into the nested readers.
 * readNativeRow moves through cursor batches, then walks the document with a single byte offset
 * that every readBson helper advances. When push-down is active it also fills the column and alias
 * values by path under _id.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.adapter;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.PhoenixException;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.RowDataReader;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.StringUtils;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.data.ListValue;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.data.Row;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.data.UdtValue;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.data.Value;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.data.ValueFactory;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.ColumnMetadata2;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.MetaObject;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.MetaPath;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.query.NestedSelect;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.BinaryValue;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.DataType;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.NumericValues;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.UuidUtil;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.wireprotocol.BSONRequest;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.wireprotocol.BsonDocumentReader;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.wireprotocol.ByteKeyMatcher;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.logging.Level;

public class MongoDBReader extends RowDataReader {
  /**
   * Indexed by a 4-bit nibble (0..15) to give an uppercase hex digit in hexifyRawBinary.
   */
  private static final String HEX_DIGITS = "0123456789ABCDEF";
  /**
   * An ObjectId is read as 12 raw bytes, which hexifyRawBinary turns into 24 characters.
   */
  public static final int OBJECT_ID_LENGTH = 12;

  /**
   * Only created when a logger exists; logHeader reuses it after clearing it.
   */
  private StringBuilder logBuilder;

  private final NestedSelect query2;

  private final MongoDBRow row;

  private boolean isClosed;
  /**
   * Starts at -1 so the first readNativeRow increments it to 0 and takes the readRowOrFetch path.
   */
  private int rowIndex = -1;
  /**
   * Index one past the last row known to be available; reaching it makes readNativeRow ask the
   * cursor for more.
   */
  private int batchEnd;
  private BSONRequest cursor;
  private static final byte[] ERRMSG_BYTES = {'e', 'r', 'r', 'm', 's', 'g'};
  /**
   * Matchers that cover the whole errmsg and code byte arrays, offset 0 to their full length.
   */
  public static final ByteKeyMatcher ERRMSG_KEY = new ByteKeyMatcher(ERRMSG_BYTES, 0, ERRMSG_BYTES.length);
  private static final byte[] CODE_BYTES = {'c', 'o', 'd', 'e'};
  public static final ByteKeyMatcher CODE_KEY = new ByteKeyMatcher(CODE_BYTES, 0, CODE_BYTES.length);
  private final MongoDBFormat formatter;
  private final MongoDBStats stats;

  /**
   * Builds a top-level reader, with no wire buffer passed in and no parent.
   */
  MongoDBReader(MongoDBSession session, BSONRequest cursor, NestedSelect query) {
    this(session, cursor, query, null, null);
  }

  private BsonDocumentReader wireBuffer;

  /**
   * The constructor recurses: each child select gets a nested reader built with this reader's wire
   * buffer and with this reader as parent. The header log lines are written only for a query
   * without a parent.
   */
  private MongoDBReader(final MongoDBSession session, BSONRequest cursor, NestedSelect query, BsonDocumentReader wireBuffer, MongoDBReader parent) {
    super(query, session, null);

    row = new MongoDBRow(session, query, false, wireBuffer);
    this.wireBuffer = row.wireBuffer;
    // Nested readers are in repeated mode, so close only resets their row index and never kills
    // the cursor they share with the top-level reader.
    repeatedMode = null != parent;

    this.cursor = cursor;
    this.query2 = query;
    stats = cursor.getStats();
    formatter = session.getFormatter();

    if (null != logger) logBuilder = new StringBuilder();

    final int rc = query.getChildCount();
    nestedReaders = new MongoDBReader[rc];
    for (int i = 0; i < rc; i++) {
      NestedSelect child = query.getChild(i);
      nestedReaders[i] = new MongoDBReader(session, cursor, child,
          this.wireBuffer, this);
    }

    if (null != logger && logger.isLoggable(Level.FINER)) {
      if (!query.hasParent()) {
        logHeader();
        logger.log(Level.FINER, "reader", "Reader contains " + rc + " nested readers.");
        logger.log(Level.FINER, "reader", "Query contains " + query.getReferenceCount() + " nested references");
      }
    }

    row.usesPushDown = cursor.usesPushDown;
    // Push-down is enabled only when the cursor uses it and the server version number is at least
    // 20600.
    row.pushDownEnabled = row.usesPushDown && 20600L <= session.getServerInfo().getServerVersion();
  }

  @Override
  public MongoDBReader getReader(int idx) throws PhoenixException {
    // The cast holds because the constructor fills nestedReaders only with MongoDBReader objects;
    // an idx outside 0 to childCount-1 throws ArrayIndexOutOfBoundsException.
    return (MongoDBReader) nestedReaders[idx];
  }

  /**
   * first is the row count of the first batch. With first = 2, rows 0 and 1 are read before
   * readNativeRow checks the cursor for more at rowIndex 2. Nested readers always start with 1.
   */
  void initialize(int first) throws PhoenixException {
    rowIndex = -1;
    batchEnd = first;

    MongoDBMetaField theKey = null;
    String base = null;
    row.needsArrayBase = false;

    // theKey is overwritten on each pass, so only the last field, or the generated row id that
    // replaces it, decides the base used below.
    for (MongoDBMetaField field : row.metaFields) {
      theKey = field;
      // An array base is needed for a possible member of a normalized array only when push-down is
      // off.
      if (theKey.couldBeArrayMember() && ((MongoDBMetaObject) theKey.getOwner()).isNormalizedArray()
          && !row.pushDownEnabled) {
        row.needsArrayBase = true;
      } else if (theKey.isNormalizedForeignKey()) {
        final MetaObject owner = theKey.getOwner();
        final int fc = owner.getFieldCount();
        for (int i = 0; i < fc; i++) {
          MongoDBMetaField field2 = (MongoDBMetaField) owner.getField(i);
          if (field2.isGeneratedRowId()) {
            theKey = field2;
            break;
          }
        }
      }
    }

    // If metaFields is empty, theKey stays null, base stays null and needsArrayBase keeps its
    // false reset.
    if (null != theKey) base = theKey.getNormalBase();
    // Any non-null normal base forces needsArrayBase, even when the array test above did not.
    if (null != base && !row.needsArrayBase) {
      row.needsArrayBase = true;
    }

    for (MongoDBReader nestedReader : (MongoDBReader[]) nestedReaders) {
      nestedReader.initialize(1);
    }
    isClosed = false;
  }

  private void logHeader() {
    logBuilder.setLength(0);
    describeResultHeader(logBuilder);
    logger.log(Level.FINER, "reader", logBuilder.toString());
  }

  /**
   * Recursive, so nested results appear inside their parent's parentheses, for example
   * RESULT(a:...RESULT(b:...)).
   */
  private void describeResultHeader(StringBuilder bld) {
    bld.append("RESULT(");

    bld.append(row.table.getName()).append(':');
    row.describeRowHeader(bld);

    for (MongoDBReader nestedReader : (MongoDBReader[]) nestedReaders) {
      nestedReader.describeResultHeader(bld);
    }

    bld.append(")");
  }

  @Override
  protected boolean readNativeRow() throws PhoenixException {
    ++rowIndex;
    // At the batch end, a cursor that still has rows buffered extends the batch by one. Otherwise
    // more results are requested. Zero rows means the cursor is exhausted: it is killed and marked
    // closed, so a later close will not kill it a second time.
    if (batchEnd == rowIndex) {
      if (cursor.hasMoreRows()) {
        batchEnd += 1;
      } else {
        int rowsRead = cursor.getMoreResults();

        if (0 == rowsRead) {
          cursor.killCursor();
          isClosed = true;
          return false;
        }

        batchEnd += rowsRead;
      }
    }

    boolean success;
    // Only the first row of a reader uses readRowOrFetch; later rows use plain readRow.
    if (0 == rowIndex) {
      success = cursor.readRowOrFetch(wireBuffer);
    } else {
      success = cursor.readRow(wireBuffer);
    }

    if (!success) {
      return false;
    }

    Row row2 = null;
    byte dt2;

    // documentBytes and _offset must be set before any readBson helper runs, because all of them
    // read and advance these two fields.
    documentBytes = wireBuffer.getBuffer();
    row2 = newDataRow();
    _offset = wireBuffer.getOffset();

    // Each element starts with its type byte; a zero byte ends the document.
    while (0 != (dt2 = documentBytes[_offset++])) {
      row2.addField(readDataElement(dt2));
    }

    // This assignment inside the condition also sets skipRow, so push-down rows are flagged
    // whichever way the value loop below goes.
    if (skipRow = row.usesPushDown && row.pushDownEnabled) {
      MetaPath path;

      for (int i = 0, c = query2.getColumnCount(); i < c; i++) {
        path = null;
        ColumnMetadata2 column = query2.getColumn(i);

        // The final path segment is the character with code t. An array column gives
        // '_id/U<name>/L', longvarchar gives '*', and any other type gives 'U'.
        if (column.isJsonified()) {
          int t;
          switch (column.getColumn().getNativeTypeName().toLowerCase()) {
            case "array": t = 76; break;
            case "longvarchar": t = 42; break;
            default: t = 85;
          }
          String colLabel = MetaPath.escape(column.getColumn().getName());
          path = MetaPath.parse("_id/U" + colLabel + '/' + (char)t);
        } else {
          String colLabel = MetaPath.escape(column.getColumn().getName());
          path = MetaPath.parse("_id/U" + colLabel + "/*");
        }

        // Column values are stored in column order, read with a last argument of 1; aliases below
        // use 0.
        values[i] = readDataElement(path.getBytes(), 0, null, 1);
      }

      if (null != query2.aliases) {
        for (int i = 0, c2 = query2.aliases.length; i < c2; i++) {
          path = null;
          path = MetaPath.parse(query2.aliases[i] + "/*");
          // Alias values come after all column values, at index columnCount + i.
          values[query2.getColumnCount() + i] = readDataElement(path.getBytes(), 0, null, 0);
        }
      }
    }

    // stats comes from the cursor and may be null, in which case the row is not counted.
    if (null != stats) {
      stats.rowsReturnedToHsql++;
    }

    return true;
  }

  @Override
  public void close() throws PhoenixException {
    // Only a top-level reader that is still open kills the cursor. Exhausted or nested readers
    // just rewind rowIndex.
    if (isClosed || repeatedMode) {
      rowIndex = -1;
    } else {
      cursor.killCursor();
    }
  }

  @Override
  public boolean isRowDeleted() throws PhoenixException {
    return false;
  }

  @Override
  public long getLastModifiedTime() throws PhoenixException {
    return 0;
  }

  // BSON element type codes handled by readDataElement:
  //   1 double, 2/13/14 string, 3 embedded document, 4 array, 5 binary,
  //   7 ObjectId (returned as a 24 character hexadecimal string), 8 boolean,
  //   9 UTC datetime (millis since 1970), 10 null, 11 regular expression,
  //   16 int32, 17 timestamp, 18 int64, 19 decimal128, -1 min key, 127 max key

  private int _offset = 0;
  private byte[] documentBytes = null;

  // parse a field in an outbound message, advancing to the next
  private Value readDataElement(byte dt2) {
    Value val = null;
    // Every BSON element is its type byte, a NUL-terminated name and then the value, so the name
    // is consumed before dispatch. A type not listed below gives null and does not advance past
    // the value.
    String name = readBsonName();
    switch (dt2) {
      case 1:
        val = readDataElementDouble(name);
        break;

      case 2:
        val = readDataElementString(name);
        break;

      case 3:
        val = readDataElementUDT(name);
        break;

      case 4:
        val = readDataElementList(name);
        break;

      case 5:
        val = readDataElementBinary(name);
        break;

      case 7:
        val = readDataElementObjectId(name);
        break;

      case 8:
        val = readDataElementBoolean(name);
        break;

      case 9:
        val = readDataElementDateTime(name);
        break;

      // Null has no value bytes, so nothing is consumed and the field value is Java null.
      case 10:
        val = readDataElementNull(name);
        break;

      case 11:
        val = readDataElementRegEx(name);
        break;

      case 13:
      case 14:
        val = readDataElementString(name);
        break;

      case 16:
        val = readDataElementInteger(name);
        break;

      case 17:
        val = readDataElementTimestamp(name);
        break;

      case 18:
        val = readDataElementLong(name);
        break;

      case 19:
        val = readDataElementDecimal128(name);
        break;

      // The min key type byte 0xFF reads as -1 because Java bytes are signed.
      case -1:
        val = ValueFactory.INSTANCE.ofVarChar(name, "{$minKey:1}");
        break;

      case 127:
        val = ValueFactory.INSTANCE.ofVarChar(name, "{$maxKey:1}");
        break;
    }
    return val;
  }

  private UdtValue readDataElementUDT(String name) {
    UdtValue udt = null;
    byte ct;

    udt = new UdtValue(name);
    // Embedded documents recurse through readDataElement until their own zero terminator, so any
    // nesting depth is read.
    readBsonInt(); // skip the document size

    while (0 != (ct = documentBytes[_offset++])) {
      udt.addField(readDataElement(ct));
    }

    return udt;
  }

  private ListValue readDataElementList(String name) {
    ListValue list = null;
    byte ct;
    list = new ListValue(name);
    readBsonInt(); // skip the array size

    // Array elements carry names like documents do; readDataElement consumes each name before the
    // value is added.
    while (0 != (ct = documentBytes[_offset++])) {
      list.add(readDataElement(ct));
    }

    return list;
  }

  private Value readDataElementDouble(String name) {
    double d = readBsonDouble();
    return ValueFactory.INSTANCE.ofDouble(name, Double.valueOf(d));
  }

  private Value readDataElementString(String name) {
    // The length includes the trailing NUL. For "ab", sLen = 3, so two bytes are decoded and
    // _offset advances by 3. A length below 1 or past the buffer throws.
    int sLen = readBsonInt();
    checkBsonLength(sLen, 1);
    Value val = ValueFactory.INSTANCE.ofVarChar(name, new String(
        documentBytes, _offset, sLen - 1, StringUtils.CHARSET));
    _offset += sLen;
    return val;
  }

  private Value readDataElementRegEx(String name) {
    int ix = 0;
    StringBuilder patternBuilder = new StringBuilder();

    // A regex is two NUL-terminated strings: the pattern and the options. The pattern "a/b" with
    // options "mi" becomes "/a\/b/im". An empty pattern becomes "(?:)", so the result never starts
    // with "//".
    for (ix = 0; documentBytes[_offset + ix] != 0; ix++) ;
    patternBuilder.append('/');
    String regex = new String(documentBytes, _offset, ix,
            StandardCharsets.UTF_8).replace("/", "\\/");
    if ("".equals(regex)) regex = "(?:)";
    patternBuilder.append(regex);
    patternBuilder.append('/');

    _offset += ix + 1;
    for (ix = 0; documentBytes[_offset + ix] != 0; ix++) ;
    patternBuilder.append(sortOptionCharacters(new String(documentBytes,
            _offset, ix, StandardCharsets.UTF_8)));

    _offset += ix + 1;
    return ValueFactory.INSTANCE.ofVarChar(name, patternBuilder.toString());
  }

  private String sortOptionCharacters(String input) {
    char[] chars = input.toCharArray();
    // Option letters are put in ascending character order, for example "xmi" becomes "imx".
    Arrays.sort(chars);
    return new String(chars);
  }

  private Value readDataElementBinary(String name) {
    Value val = null;
    // Binary is an int32 length, a subtype byte, then the data. Exactly 16 bytes of subtype 3 or 4
    // become a GUID string; anything else stays VarBinary.
    int sublen = readBsonInt();
    byte ty = readBsonByte();

    byte[] bytes = readBsonBinary(sublen);
    BinaryValue bv = NumericValues.toBinary(bytes);

    if (sublen == 16 && (ty == 4 || ty == 3)) {
      val = ValueFactory.INSTANCE.ofGuid(name, UuidUtil.toUuidString(bytes));
    } else {
      val = ValueFactory.INSTANCE.forceValue(name, DataType.VarBinary, bv);
    }

    return val;
  }

  private Value readDataElementObjectId(String name) {
    String hex = hexifyRawBinary(readBsonBinary(OBJECT_ID_LENGTH), 0, OBJECT_ID_LENGTH);
    return ValueFactory.INSTANCE.ofVarChar(name, hex);
  }

  private Value readDataElementBoolean(String name) {
    boolean b = readBsonBoolean();
    // A stored byte of 1 gives simpleValue; any other byte gives booleanValue.
    return b ? ValueFactory.INSTANCE.simpleValue(name) : ValueFactory.INSTANCE.booleanValue(name);
  }

  // UTC millis since 1970
  private Value readDataElementDateTime(String name) {
    // Splits milliseconds into whole seconds and nanoseconds. For -1500 ms: fs = -1 and the
    // remainder is -500 ms, giving nanos = -500000000. The fix below makes nanos 500000000 and fs
    // -2, which is still -1.5 s.
    long sec = readBsonLong();
    long fs = 0;
    fs = sec / 1000;
    int nanos = (int) ((sec % 1000) * 1000000);

    if (nanos < 0) {
      nanos = 1000000000 + nanos;
      fs--;
    }

    // The zone offset is taken from the session calendar at that instant and converted from
    // milliseconds to seconds.
    int timeZoneOffsetSeconds = context.getOwnerSession().getCalendar()
        .getTimeZone().getOffset(sec) / 1000;
    return ValueFactory.INSTANCE.forceValue(name, DataType.TimestampWithTimeZone, NumericValues.toTimestampWithZone(
        fs, nanos, timeZoneOffsetSeconds));
  }

  private Value readDataElementNull(String name) {
    return null;
  }

  private Value readDataElementInteger(String name) {
    int i = readBsonInt();
    return ValueFactory.INSTANCE.ofInteger(name, Integer.valueOf(i));
  }

  private Value readDataElementLong(String name) {
    long i = readBsonLong();
    return ValueFactory.INSTANCE.ofBigInt(name, Long.valueOf(i));
  }

  private Value readDataElementTimestamp(String name) {
    long i = readBsonLong();
    // The raw 64-bit timestamp is passed whole to the session formatter.
    return formatter.formatTimestamp(name, i);
  }

  private Value readDataElementDecimal128(String name) {
    BigDecimal d = readDec128();
    return ValueFactory.INSTANCE.forceValue(name, DataType.Decimal, d);
  }

  // helper functions for readDataElement
  // readBsonByte - 1 byte number
  private byte readBsonByte() {
    return documentBytes[_offset++];
  }

  // readBsonInt - 32 bit number
  private int readBsonInt() {
    // Little-endian. The top byte is not masked, so its sign carries into the result: bytes 01 00
    // 00 00 give 1, and FF FF FF FF give -1.
    return (documentBytes[_offset++] & 0xff) | (documentBytes[_offset++] & 0xff) << 8
        | (documentBytes[_offset++] & 0xff) << 16 | (documentBytes[_offset++]) << 24;
  }

  // readBsonLong - 64 bit number
  private long readBsonLong() {
    // Each byte is widened to long before shifting; an int shift of 32 or more would wrap around.
    return (documentBytes[_offset++] & 0xff) |
        (long) (documentBytes[_offset++] & 0xff) << 8 |
        (long) (documentBytes[_offset++] & 0xff) << 16 |
        (long) (documentBytes[_offset++] & 0xff) << 24 |
        (long) (documentBytes[_offset++] & 0xff) << 32 |
        (long) (documentBytes[_offset++] & 0xff) << 40 |
        (long) (documentBytes[_offset++] & 0xff) << 48 |
        (long) (documentBytes[_offset++]) << 56;
  }

  // readBsonDouble - 64 bit number, double
  private double readBsonDouble() {
    return Double.longBitsToDouble(readBsonLong());
  }

  // readBsonName - gather bytes until a 0 to recognize the field_name. The
  // field_name is a UTF8 string followed by a byte=0.
  private String readBsonName() {
    // Scans through the NUL, so _offset ends just past the terminator while the name excludes it.
    int start = _offset;
    while (0 != documentBytes[_offset++]) ;

    String name = null;
    try {
      name = new String(documentBytes, start, _offset - start - 1, "UTF8");
    } catch (UnsupportedEncodingException e) {
      // Java platforms must support UTF-8, so this branch does not run in practice; if it did, the
      // name would be null.
      e.printStackTrace();
    } // do not include the trailing byte=0
    return name;
  }

  // readBsonBinary - copy len raw bytes
  private byte[] readBsonBinary(int len) {
    // A zero length is allowed and gives an empty array; a negative length or one past the buffer
    // throws before any copy.
    checkBsonLength(len, 0);
    byte[] bytes = new byte[len];
    System.arraycopy(documentBytes, _offset, bytes, 0, len);
    _offset += len;
    return bytes;
  }

  // checkBsonLength - a length read from the document must fit in the remaining bytes
  private void checkBsonLength(int len, int min) {
    // Guards lengths read from the document, so a bad count fails with a message giving the length
    // and offset.
    if (len < min || len > documentBytes.length - _offset) {
      throw new IndexOutOfBoundsException("Invalid BSON length " + len + " at offset " + _offset);
    }
  }

  // readBsonBoolean - 1 byte True if =1
  private boolean readBsonBoolean() {
    // Only the byte value 1 counts as true.
    return (documentBytes[_offset++] == 1);
  }

  private BigDecimal readDec128() {
    BigDecimal bd = null;
    // Decimal128 is always 16 bytes; the decoding is left to MongoDBDecimal128, and this method
    // only advances the offset.
    bd = MongoDBDecimal128.fromReturnedBytes(documentBytes, _offset);
    _offset += 16;
    return bd;
  }

  private static final String hexifyRawBinary(byte[] bytes, int pos, int len) {
    // A zero length returns the empty string without allocating.
    if (0 == len) {
      return "";
    } else {
      final char[] hex = new char[len << 1];
      int hi = 0;

      while (0 < len--) {
        // Masking before shifting keeps the sign bit out, so 0xAB gives 'A' then 'B'.
        hex[hi++] = HEX_DIGITS.charAt(((0xf0 & bytes[pos]) >> 4));
        hex[hi++] = HEX_DIGITS.charAt((0xf & bytes[pos++]));
      }

      return new String(hex);
    }
  }
}
