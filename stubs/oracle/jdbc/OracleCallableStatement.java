// Stand-in for the database vendor's JDBC driver callable statement interface: only the members
// this project calls (all inherited).
package oracle.jdbc;

import java.sql.CallableStatement;

public interface OracleCallableStatement extends CallableStatement, OraclePreparedStatement
{
}
