// Stand-in for the database vendor's JDBC driver array type descriptor: only the members this
// project calls. It only keeps the name of the collection type.
package oracle.sql;

import java.sql.Connection;
import java.sql.SQLException;

public class ArrayDescriptor
{
  private final String m_szTypeName;

  private ArrayDescriptor(String szTypeName)
  {
    m_szTypeName = szTypeName;
  }

  public static ArrayDescriptor createDescriptor(String szTypeName, Connection conn)
    throws SQLException
  {
    return new ArrayDescriptor(szTypeName);
  }

  String getTypeName()
  {
    return m_szTypeName;
  }
}
