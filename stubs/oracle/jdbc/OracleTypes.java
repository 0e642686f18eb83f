// Stand-in for the database vendor's JDBC driver type codes: only the constants this project
// uses. Where java.sql.Types has the type, its value is used.
package oracle.jdbc;

import java.sql.Types;

public class OracleTypes
{
  public static final int INTEGER  = Types.INTEGER;
  public static final int VARCHAR  = Types.VARCHAR;
  public static final int NVARCHAR = Types.NVARCHAR;

  /**
   * A ref cursor OUT parameter. java.sql.Types has no such type; the value is made up.
   */
  public static final int CURSOR   = 9001;

  private OracleTypes()
  {
  }
}
