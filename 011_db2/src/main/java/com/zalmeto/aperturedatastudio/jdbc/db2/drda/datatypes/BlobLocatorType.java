/*
 * Describes a BLOB column that the driver accesses through a locator rather than inline bytes. The
 * constructor marks the type as variable-length, locator-based, updatable and copyable with a
 * minimum length of 1. setMetadata turns the lengths reported for a column into its precision and
 * display size. createValue gives each column a BlobData tied to the session's underlying
 * connection.
 */
package com.zalmeto.aperturedatastudio.jdbc.db2.drda.datatypes;

import com.zalmeto.aperturedatastudio.jdbc.db2.data.BlobData;
import com.zalmeto.aperturedatastudio.jdbc.db2.data.DataValue;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.ColumnDescriptor;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaBuffer;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaConnection;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaRequest;
import com.zalmeto.aperturedatastudio.jdbc.db2.util.DrdaException;

import java.sql.SQLException;

public class BlobLocatorType extends DrdaDataType {
  private static String footprint = "$Revision$";

  public BlobLocatorType(DrdaConnection conn) {
    super(conn, (short) 24, 960, "BLOB", 2004);
    this.variableLength = true;
    this.isLocatorBased = true;
    this.fixedLength = false;
    this.minLength = 1;
    this.isUpdatable = true;
    this.isCopyable = true;
  }

  @Override
  public final void setMetadata(ColumnDescriptor cd, int lengthIndicator, int length, int lengthPrecision, long maxLength) {
    // A zero length with this particular length indicator is treated as unbounded, so precision
    // and display size are both pinned to Integer.MAX_VALUE.
    if (length == 0 && lengthIndicator == 32777) {
      cd.precision = Integer.MAX_VALUE;
      cd.displaySize = Integer.MAX_VALUE;
    } else if (maxLength > 2147483647L) {
      cd.precision = Integer.MAX_VALUE;
      cd.displaySize = Integer.MAX_VALUE;
    } else {
      cd.precision = (int) maxLength;
      // Display size is two characters per byte, so it is capped once doubling would overflow an
      // int; for example, maxLength 1048576 gives precision 1048576 and display size 2097152.
      if (cd.precision > 1073741823) {
        cd.displaySize = Integer.MAX_VALUE;
      } else {
        cd.displaySize = 2 * cd.precision;
      }
    }

    // The length stored is the raw length indicator, not maxLength.
    cd.length = lengthIndicator;
    cd.scale = 0;
    cd.scale = 0;
  }

  @Override
  public DataValue createValue(ColumnDescriptor cd) {
    return new BlobData(this.session.implConn.connection, this.session);
  }

  @Override
  public void skipValue(DrdaBuffer buf, ColumnDescriptor cd) throws DrdaException, SQLException {
    internalError("skipData not yet implemented on DRDABlobLocatorType");
  }

  @Override
  public boolean writeDescriptor(DrdaRequest w, ColumnDescriptor cd, DataValue array, byte[] buffer, int dptr, boolean flag) throws DrdaException, SQLException {
    internalError("writeFDODSC not yet implemented on DRDABlobLocatorType");

    return false;
  }

}
