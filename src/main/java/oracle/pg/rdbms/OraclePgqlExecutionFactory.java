/*
 * Hands out new OraclePgqlExecution objects for a graph, either with an empty query to be supplied
 * through the pgql-taking overloads or with a given PGQL string ready for bind values.
 */
package oracle.pg.rdbms;

import java.sql.SQLException;

import oracle.pg.common.SimpleLog;

@Deprecated
public class OraclePgqlExecutionFactory
{
  private static SimpleLog ms_log = SimpleLog.getLog( OraclePgqlExecutionFactory.class );

  public static OraclePgqlStatement createStatement(OraclePropertyGraph opg) throws SQLException
  {
    if (ms_log.isDebugEnabled())
      ms_log.debug("returning new OraclePgqlExecution object");

    return new OraclePgqlExecution(opg);
  }

  public static OraclePgqlPreparedStatement prepareStatement(OraclePropertyGraph opg, String pgql) throws SQLException
  {
    if (ms_log.isDebugEnabled())
      ms_log.debug("returning new OraclePgqlExecution object");

    return new OraclePgqlExecution(opg, pgql);
  }
}
