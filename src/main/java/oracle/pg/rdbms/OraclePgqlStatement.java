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
    * @param options PGQL options string
    * @return SQL translation for PGQL query
    * @throws oracle.pg.rdbms.pgql.PgqlToSqlException PGQL to SQL translation exception.
    * @throws oracle.pgql.lang.PgqlException Generic PGQL Exception.
    */   
   public OraclePgqlSqlTrans translateQuery(String pgql, String options)
     throws PgqlToSqlException,
            PgqlException;
   
   /**
    * Translates PGQL query into a SQL translation object.
    * 
    * @param pgql PGQL query 
    * @param parallel Degree of parallelism
    * @param dynamicSampling Level of dynamic sampling
    * @param maxResults Max number of rows that the query can return. 
    * @param options PGQL options string
    * @return SQL translation for PGQL query
    * @throws oracle.pg.rdbms.pgql.PgqlToSqlException PGQL to SQL translation exception.
    * @throws oracle.pgql.lang.PgqlException Generic PGQL Exception.
    */   
   public OraclePgqlSqlTrans translateQuery(String pgql, int parallel, int dynamicSampling, int maxResults, String options)
     throws PgqlToSqlException,
            PgqlException;
   
   /**
    * Executes a PGQL query.
    * 
    * @param pgql PGQL query
    * @param options PGQL options string
    * @return A PGQL resultset of the PGQL query execution.
    * @throws oracle.pg.rdbms.pgql.PgqlToSqlException PGQL to SQL translation exception.
    * @throws oracle.pgql.lang.PgqlException Generic PGQL Exception.
    * @throws java.sql.SQLException If the SQL execution fails.
    */
   public OraclePgqlResultSet executeQuery(String pgql, String options)
     throws PgqlToSqlException,
            PgqlException,
            SQLException
    ;

   /**
    * Executes a PGQL query where user defined the sql statement will fetch data.
    * 
    * @param pgql PGQL query
    * @param timeout Maximum number of seconds to wait for results
    * @param parallel Degree of parallelism
    * @param queryID Identifier of the query
    * @param dynamicSampling Level of dynamic sampling
    * @param maxResults Max number of rows that the query can return.
    * @param options PGQL options string
    * @return A PGQL resultset of the PGQL query execution.
    * @throws oracle.pg.rdbms.pgql.PgqlToSqlException PGQL to SQL translation exception.
    * @throws oracle.pgql.lang.PgqlException Generic PGQL Exception.
    * @throws java.sql.SQLException If the SQL execution fails.
    */
   public OraclePgqlResultSet executeQuery(String pgql, int timeout, int parallel, long queryID,
                                           int dynamicSampling, int maxResults, String options)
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
