package oracle.pg.rdbms;

import java.sql.SQLException;

import oracle.pgql.lang.PgqlException;
import oracle.pgql.lang.ResultSet;

/**
 * Serves PGQL results either as an Iterable or through the ResultSet cursor methods. An instance
 * accepts only one of the two styles.
 */
@Deprecated
public interface OraclePgqlResultSet extends AutoCloseable, ResultSet {

  /**
   * Retrieves the results
   * 
   * @return An Iterable interface
   *
   * @throws SQLException if ResultSet-based access is already used
   */
  Iterable<OraclePgqlResult> getResults()
                             throws SQLException;
  
  @Override
  OraclePgqlResultSetMetaData getMetaData();
  
  /**
   * In OraclePgqlResultSetImpl, offset counts from 1.
   */
  int getValueType(int offset) throws PgqlException;
  
  int getValueType(String name) throws PgqlException;
  
  @Override
  void close() throws PgqlException;

}
