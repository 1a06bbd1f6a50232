/*
 * Moves a CopyState's buffered bytes onward; finish ends the copy.
 */
package com.zalmeto.aperturedatastudio.jdbc.greenplum.postcore.copyout;

import java.sql.SQLException;

public interface CopyWriter {

    void writeData(CopyState copyState) throws SQLException;

    void finish(CopyState copyState) throws SQLException;

}
