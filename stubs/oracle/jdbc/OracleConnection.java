// Stand-in for the database vendor's JDBC driver connection interface: only the members this
// project calls.
package oracle.jdbc;

import java.sql.Connection;
import java.sql.SQLException;

public interface OracleConnection extends Connection
{
  /**
   * The time zone offset of the session, e.g. "+01:00".
   */
  String getSessionTimeZoneOffset() throws SQLException;
}
