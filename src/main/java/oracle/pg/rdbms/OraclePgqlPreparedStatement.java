package oracle.pg.rdbms;

import java.sql.SQLException;
import java.sql.Timestamp;

import oracle.pg.rdbms.pgql.PgqlToSqlException;
import oracle.pgql.lang.PgqlException;

/**
 * Prepared statements for PGQL queries, extending OraclePgqlStatement.
 */
@Deprecated
public interface OraclePgqlPreparedStatement extends OraclePgqlStatement
{
  /**
   * Sets the boolean parameter of the parameterIndex parameter to x.
   * 
   * @param parameterIndex
   * @param x boolean set as bind parameter
   * 
   * @return void
   */
  void setBoolean(int parameterIndex, boolean x);

  /**
   * Sets the double parameter of the parameterIndex parameter to x.
   * 
   * @param parameterIndex
   * @param x double set as bind parameter
   * 
   * @return void
   */
  void setDouble(int parameterIndex, double x);

  /**
   * Sets the float parameter of the parameterIndex parameter to x.
   * 
   * @param parameterIndex
   * @param x float set as bind parameter
   * 
   * @return void
   */
  void setFloat(int parameterIndex, float x);

  /**
   * Sets the int parameter of the parameterIndex parameter to x.
   * 
   * @param parameterIndex
   * @param x int set as bind parameter
   * 
   * @return void
   */
  void setInt(int parameterIndex, int x);

  /**
   * Sets the long parameter of the parameterIndex parameter to x.
   * 
   * @param parameterIndex
   * @param x long set as bind parameter
   * 
   * @return void
   */
  void setLong(int parameterIndex, long x);

  /**
   * Sets the String parameter of the parameterIndex parameter to x.
   * 
   * @param parameterIndex
   * @param x String set as bind parameter
   * 
   * @return void
   */
  void setString(int parameterIndex, String x);

  /**
   * Sets the java.sql.TimeStamp parameter of the parameterIndex parameter to x.
   * 
   * @param parameterIndex
   * @param x java.sql.TimeStamp set as bind parameter
   * 
   * @return void
   */
  void setTimestamp(int parameterIndex, Timestamp x);

  /**
   * Return a translated query based on the statement string passed in via the prepareStatment
   * calls. Translate using default settings.
   * 
   * @param options PGQL options string
   * @return An OraclePgqlSqlTrans object which has query translation and binding values
   * @throws PgqlToSqlException
   * @throws PgqlException
   */
  OraclePgqlSqlTrans translateQuery(String options) throws PgqlToSqlException, PgqlException;

  /**
   * Return a translated query based on the statement string passed in via the prepareStatment
   * calls. Translate using user supplied values.
   * 
   * @param parallel - degree of parallelism
   * @param dynamicSampling - level of dynamic sampling when fetching matching pattern subgraphs
   * @param maxResults - maximum number of results to include in the result set
   * @param options PGQL options string
   * @return An OraclePgqlSqlTrans object which has query translation and binding values
   * @throws PgqlToSqlException
   * @throws PgqlException
   */
  OraclePgqlSqlTrans translateQuery(int parallel, int dynamicSampling, int maxResults, String options)
      throws PgqlToSqlException, PgqlException;

  /**
   * Create a PGQL result set based on the predicate which was used when preparing the statement.
   * 
   * @param options PGQL options string
   * @return A PGQL result set
   * @throws PgqlToSqlException
   * @throws PgqlException
   * @throws SQLException
   */
  OraclePgqlResultSet executeQuery(String options) throws PgqlToSqlException, PgqlException, SQLException;

  /**
   * Create a PGQL result set based on the predicate which was used when preparing the statement
   * using user supplied values.
   * 
   * @param timeout - maximum number of seconds to wait for results
   * @param parallel - degree of parallelism
   * @param queryID - identifier of the query
   * @param dynamicSampling - level of dynamic sampling when fetching matching pattern subgraphs
   * @param maxResults - maximum number of results to include in the result set
   * @param options PGQL options string
   * @return A PGQL result set
   * @throws PgqlToSqlException
   * @throws PgqlException
   * @throws SQLException
   */
  OraclePgqlResultSet executeQuery(int timeout, int parallel, long queryID, int dynamicSampling, int maxResults, String options)
      throws PgqlToSqlException, PgqlException, SQLException;
}
