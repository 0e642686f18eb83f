// Stand-in for the database vendor's JDBC driver array type descriptor: only the members this
// project calls. The stand-in database checks no collection type, so it keeps nothing.
package oracle.sql;

import java.sql.Connection;
import java.sql.SQLException;

public class ArrayDescriptor
{
  private ArrayDescriptor()
  {
  }

  public static ArrayDescriptor createDescriptor(String szTypeName, Connection conn)
    throws SQLException
  {
    return new ArrayDescriptor();
  }
}
