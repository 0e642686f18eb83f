// Stand-in for the database vendor's JDBC driver timestamp-with-time-zone value: only the
// members this project calls. It holds a timestamp.
package oracle.sql;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;

public class TIMESTAMPTZ
{
  private final Timestamp m_ts;

  public TIMESTAMPTZ(Timestamp ts)
  {
    m_ts = ts;
  }

  public Timestamp timestampValue(Connection conn) throws SQLException
  {
    return m_ts;
  }
}
