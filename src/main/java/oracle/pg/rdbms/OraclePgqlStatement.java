package oracle.pg.rdbms;

import java.sql.SQLException;

import oracle.pg.rdbms.pgql.PgqlToSqlException;
import oracle.pgql.lang.PgqlException;

/**
 * Allow PGQL translation and query execution for the method invoked.
 * 
 * 
 *
 */
@Deprecated
public interface OraclePgqlStatement
                extends AutoCloseable
 {

   /**
    * Translates PGQL query into a SQL string.
    * 
    * @param pgql PGQL query 
    * @param graphName Graph where the given query will be executed
    * @return SQL translation for PGQL query
    * @throws oracle.pg.rdbms.pgql.PgqlToSqlException PGQL to SQL translation exception.
    * @throws oracle.pgql.lang.PgqlException Generic PGQL Exception.
    */   
   public OraclePgqlSqlTrans translateQuery(String pgql, String graphName)
     throws PgqlToSqlException,
            PgqlException;
   
   /**
    * Translates PGQL query into a SQL translation object.
    * 
    * @param pgql PGQL query 
    * @param fetchSize Number of rows fetch at a time
    * @param maxRows Max number of rows that the query can return. 
    * @param queryTimeout Amount of time till the query is valid.
    * @param graphName Graph where the given query will be executed
    * @return SQL translation for PGQL query
    * @throws oracle.pg.rdbms.pgql.PgqlToSqlException PGQL to SQL translation exception.
    * @throws oracle.pgql.lang.PgqlException Generic PGQL Exception.
    */   
   public OraclePgqlSqlTrans translateQuery(String pgql, int fetchSize, int maxRows, int queryTimeout, String graphName)
     throws PgqlToSqlException,
            PgqlException;
   
   /**
    * Executes a PGQL query.
    * 
    * @param pgql PGQL query
    * @param graphName Graph where the given query will be executed
    * @return A PGQL resultset of the PGQL query execution.
    * @throws oracle.pg.rdbms.pgql.PgqlToSqlException PGQL to SQL translation exception.
    * @throws oracle.pgql.lang.PgqlException Generic PGQL Exception.
    * @throws java.sql.SQLException If the SQL execution fails.
    */
   public OraclePgqlResultSet executeQuery(String pgql, String graphName)
     throws PgqlToSqlException,
            PgqlException,
            SQLException
    ;

   /**
    * Executes a PGQL query where user defined the sql statement will fetch data.
    * 
    * @param pgql PGQL query
    * @param resultSetType Result set type
    * @param resultSetConcurrency Result set concurrency
    * @param fetchSize Number of rows fetch at a time
    * @param resultSetHoldability Result set holdability
    * @param queryTimeout Amount of time till the query is valid.
    * @param graphName Graph where the given query will be executed
    * @return A PGQL resultset of the PGQL query execution.
    * @throws oracle.pg.rdbms.pgql.PgqlToSqlException PGQL to SQL translation exception.
    * @throws oracle.pgql.lang.PgqlException Generic PGQL Exception.
    * @throws java.sql.SQLException If the SQL execution fails.
    */
   public OraclePgqlResultSet executeQuery(String pgql, int resultSetType, int resultSetConcurrency, long fetchSize,
                                           int resultSetHoldability, int queryTimeout, String graphName)
     throws PgqlToSqlException,
            PgqlException,
            SQLException
    ;
   
   /**
    * Sets the fetch size.
    * 
    * @param fetchSize Number of rows the fetch at a time.
    */
   public void setFetchSize(int fetchSize);
  
   /**
    * Returns the fetch size configured at a time.
    * 
    * @return Number of rows the fetch at a time.
    */
   public int getFetchSize();
  
   /**
    * Closes the Statement object.
    * 
    * @throws java.sql.SQLException If closing the statement fails.
    */
   public void close()
     throws SQLException;

}
