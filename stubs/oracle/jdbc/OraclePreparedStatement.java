// Stand-in for the database vendor's JDBC driver prepared statement interface: only the members
// this project calls.
package oracle.jdbc;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public interface OraclePreparedStatement extends PreparedStatement
{
  /**
   * Form of use that binds a value as a national character string.
   */
  short FORM_NCHAR = 2;

  void setFormOfUse(int iParameterIndex, short formOfUse) throws SQLException;

  void setRowPrefetch(int iRows) throws SQLException;
}
