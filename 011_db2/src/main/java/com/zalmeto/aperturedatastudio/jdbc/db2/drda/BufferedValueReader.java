/*
 * Decodes fixed-size integers and floating-point bit patterns from a DRDA reply in little-endian
 * order, replacing the reader methods of DrdaBuffer. Each method takes its bytes straight from the
 * inherited buffer when enough are available, moving bufferPos forward and lowering available by
 * the same count. Otherwise it asks readFully for the bytes, placing them in scratch, and decodes
 * from there. In every decoder the lower bytes are masked to unsigned and only the top byte keeps
 * its sign, so each result is sign-extended from the number of bytes read.
 */
package com.zalmeto.aperturedatastudio.jdbc.db2.drda;

import com.zalmeto.aperturedatastudio.jdbc.db2.util.BinaryBuffer;
import com.zalmeto.aperturedatastudio.jdbc.db2.util.CharConverter;
import com.zalmeto.aperturedatastudio.jdbc.db2.util.DrdaException;

import java.sql.SQLException;

/**
 * A DRDA buffer that reads numeric values in little-endian byte order.
 */
public class BufferedValueReader extends DrdaBuffer {

  /**
   * Constructor for Buffered Reader.
   */
  public BufferedValueReader(CharConverter charConverter, DrdaConnection conn) {
    super(charConverter, conn);
  }

  /**
   * Constructor for Buffered Reader.
   *
   * @param buffer - the bytes to use for this reader
   * @param length - the length of bytes to read
   */
  public BufferedValueReader(BinaryBuffer buffer, int length, CharConverter converter, DrdaConnection crs) throws DrdaException {
    super(buffer, length, converter, crs);
  }

  @Override
  public int readInt32() throws DrdaException, SQLException {
    // Fast path: both bytes are already buffered, so they are read in place, and bufferPos and
    // available move together. Only the high byte keeps its sign, so bytes 0x34 0x12 give 0x1234,
    // and 0xFF 0xFF give 0xFF | -256 = -1.
    if (available >= 2) {
      int v = buffer[bufferPos++] & 0xFF;
      int w = (buffer[bufferPos++] << 8);
      available -= 2;
      return v |= w;
    }

    // Too few bytes are buffered, so readFully gathers the two bytes into scratch and the same
    // decoding runs on them.
    readFully(scratch, 0, 2, true);
    int v = scratch[0] & 0xFF;
    int w = (scratch[1] << 8);
    return v |= w;
  }

  @Override
  public long readInt64() throws DrdaException, SQLException {
    if (available >= 4) {
      long v = buffer[bufferPos++] & 0xFF;
      long w = (buffer[bufferPos++] & 0xFF) << 8;
      long x = (buffer[bufferPos++] & 0xFF) << 16;
      // The top byte is shifted as an int before it widens to long, so the result carries the sign
      // of the 32-bit value: bytes 00 00 00 80 give -2147483648.
      long y = (buffer[bufferPos++] << 24);
      available -= 4;
      return v + w + x + y;
    }

    readFully(scratch, 0, 4, true);
    long v = scratch[0] & 0xFF;
    long w = (scratch[1] & 0xFF) << 8;
    long x = (scratch[2] & 0xFF) << 16;
    long y = (scratch[3] << 24);
    return v + w + x + y;
  }

  @Override
  public short readInt16() throws DrdaException, SQLException {
    if (available >= 2) {
      int v = buffer[bufferPos++] & 0xFF;
      int w = buffer[bufferPos++] << 8;
      available -= 2;
      return (short) (w | v);
    }
    readFully(scratch, 0, 2, true);
    int v = scratch[0] & 0xFF;
    int w = scratch[1] << 8;
    return (short) (w | v);
  }

  @Override
  public int readFloatBits() throws DrdaException, SQLException {
    if (available >= 4) {
      int v = buffer[bufferPos++] & 0xFF;
      int w = (buffer[bufferPos++] & 0xFF) << 8;
      int x = (buffer[bufferPos++] & 0xFF) << 16;
      // Adding the four shifted bytes matches OR-ing them, because each one fills its own eight
      // bits.
      int y = (buffer[bufferPos++]) << 24;
      available -= 4;
      return v + w + x + y;
    }
    readFully(scratch, 0, 4, true);
    int v = scratch[0] & 0xFF;
    int w = (scratch[1] & 0xFF) << 8;
    int x = (scratch[2] & 0xFF) << 16;
    int y = scratch[3] << 24;
    return v + w + x + y;
  }

  @Override
  public long readDoubleBits() throws DrdaException, SQLException {
    if (available >= 8) {
      // The low word is masked to unsigned so its bit 31 cannot leak into the high half. The high
      // word stays signed and, shifted by 32, sets the sign of the result: bytes 01 00 00 00 00 00
      // 00 80 give 0x8000000000000001.
      long a = ((buffer[bufferPos] & 0xFF) + ((buffer[bufferPos + 1] & 0xFF) << 8) + ((buffer[bufferPos + 2] & 0xFF) << 16) + (buffer[bufferPos + 3] << 24)) & 0xFFFFFFFFL;
      long b = ((buffer[bufferPos + 4] & 0xFF) + ((buffer[bufferPos + 5] & 0xFF) << 8) + ((buffer[bufferPos + 6] & 0xFF) << 16) + (buffer[bufferPos + 7] << 24));
      bufferPos += 8;
      available -= 8;
      return a + (b << 32);
    }
    readFully(scratch, 0, 8, true);
    long a = ((scratch[0] & 0xFF) + ((scratch[1] & 0xFF) << 8) + ((scratch[2] & 0xFF) << 16) + (scratch[3] << 24)) & 0xFFFFFFFFL;
    long b = ((scratch[4] & 0xFF) + ((scratch[5] & 0xFF) << 8) + ((scratch[6] & 0xFF) << 16) + (scratch[7] << 24));
    return a + (b << 32);
  }
}
