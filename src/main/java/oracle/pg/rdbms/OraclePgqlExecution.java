/*
 * Runs PGQL queries against a property graph by translating them to SQL, running that SQL through
 * the graph's database connection and wrapping each JDBC result in a PGQL result set. The
 * constructor builds a query context from the graph's connection and table names, plus a
 * translator over that context, and then stores the query text. Every overload that takes a pgql
 * string first calls initQuery, which replaces the query, the bind values and any cached
 * translation, and then delegates to the form without a query. Bind setters fill the BindValueInfo
 * that translation reads, so they must be called after the query is set and before translating or
 * executing. Open result sets are kept in a map keyed by a per-statement counter, so close can
 * reach them all.
 */
package oracle.pg.rdbms;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

import oracle.pg.common.OraclePropertyGraphUtilsBase;
import oracle.pg.common.SimpleLog;
import oracle.pg.rdbms.pgql.BindValueInfo;
import oracle.pg.rdbms.pgql.DbmsUtils;
import oracle.pg.rdbms.pgql.PgqlToSqlException;
import oracle.pg.rdbms.pgql.PgqlTranslator;
import oracle.pg.rdbms.pgql.PgqlUtils;
import oracle.pg.rdbms.pgql.QueryContext;
import oracle.pgql.lang.PgqlException;

@Deprecated
public class OraclePgqlExecution implements OraclePgqlPreparedStatement
{
  private static SimpleLog ms_log = SimpleLog.getLog( OraclePgqlExecution.class );

  private OraclePropertyGraph opg;
  private QueryContext ctx;
  private PgqlTranslator pt;
  private String pgql;
  private BindValueInfo bvInfo;
  /**
   * True only while sqlTrans holds the translation of the current pgql; executeQuery sets it,
   * initQuery clears it, and translateQuery never touches it.
   */
  private boolean translated;
  private OraclePgqlSqlTrans sqlTrans;
  /**
   * Read when each result set is created, so a change affects only result sets made afterwards.
   */
  private int fetchSize = 1000;
  /**
   * Id for the next result set; it is increased only after a successful execution, so ids run 0,
   * 1, 2 within one statement.
   */
  private long rsCntr;
  /**
   * Result sets created by executeQuery and not yet deregistered; close walks whatever is still
   * here.
   */
  private Map<Long, OraclePgqlResultSet> rsMap;

  /**
   * These defaults serve the overloads that take only options and are passed unchanged to the
   * wrapper and execution calls.
   */
  private static final int DEFAULT_PARALLEL = 0;
  private static final int DEFAULT_DS = 2;
  private static final int DEFAULT_MAX_RESULTS = -1;

  /**
   * Starts with an empty query, so the query comes later through an overload that takes a pgql
   * string.
   */
  OraclePgqlExecution(OraclePropertyGraph opg) throws SQLException
  {
    this(opg, "");
  }

  OraclePgqlExecution(OraclePropertyGraph opg, String pgql) throws SQLException
  {
    this.opg = opg;

    // The translator is built over this context, and setQueryOptions writes into the same context
    // on each translate or execute call.
    ctx = QueryContext.getQueryContext(opg.getOracle().getConnection(), opg.getGraphName(), opg.getGraphOwner(), opg.getEdgeTabName(),
        opg.getSkeletonTabName(), opg.getVertexTabName(), opg.getDistinctVertexTabName());

    pt = PgqlTranslator.getPgqlTranslator(ctx);

    initQuery(pgql);

    rsCntr = 0;
    rsMap = new HashMap<Long, OraclePgqlResultSet>();

    if (ms_log.isDebugEnabled())
    {
      ms_log.debug("Constructing new PGQL Execution:");
      ms_log.debug(" pgql=[" + this.pgql + "] ");
    }
  }


  @Override
  public void setBoolean(int parameterIndex, boolean x)
  {
    if (ms_log.isDebugEnabled())
      ms_log.debug("Setting bind value index [" + parameterIndex + "] to value [" + x + "]");

    // Goes into the current bvInfo; initQuery replaces that object, so values set before a
    // pgql-taking overload runs are lost.
    bvInfo.setBoolean(parameterIndex, x);
  }

  @Override
  public void setDouble(int parameterIndex, double x)
  {
    if (ms_log.isDebugEnabled())
      ms_log.debug("Setting bind value index [" + parameterIndex + "] to value [" + x + "]");

    bvInfo.setDouble(parameterIndex, x);
  }

  @Override
  public void setFloat(int parameterIndex, float x)
  {
    if (ms_log.isDebugEnabled())
      ms_log.debug("Setting bind value index [" + parameterIndex + "] to value [" + x + "]");

    bvInfo.setFloat(parameterIndex, x);
  }

  @Override
  public void setInt(int parameterIndex, int x)
  {
    if (ms_log.isDebugEnabled())
      ms_log.debug("Setting bind value index [" + parameterIndex + "] to value [" + x + "]");

    bvInfo.setInt(parameterIndex, x);
  }

  @Override
  public void setLong(int parameterIndex, long x)
  {
    if (ms_log.isDebugEnabled())
      ms_log.debug("Setting bind value index [" + parameterIndex + "] to value [" + x + "]");

    bvInfo.setLong(parameterIndex, x);
  }

  @Override
  public void setString(int parameterIndex, String x)
  {
    if (ms_log.isDebugEnabled())
      ms_log.debug("Setting bind value index [" + parameterIndex + "] to value [" + x + "]");

    bvInfo.setString(parameterIndex, x);
  }

  @Override
  public void setTimestamp(int parameterIndex, Timestamp x)
  {
    if (ms_log.isDebugEnabled())
      ms_log.debug("Setting bind value index [" + parameterIndex + "] to value [" + x + "]");

    bvInfo.setTimestamp(parameterIndex, x);
  }

  @Override
  public OraclePgqlSqlTrans translateQuery(String options) throws PgqlToSqlException, PgqlException
  {
    // Uses parallel 0, dynamic sampling 2 and max results -1.
    return translateQuery(DEFAULT_PARALLEL, DEFAULT_DS, DEFAULT_MAX_RESULTS, options);
  }

  @Override
  public OraclePgqlSqlTrans translateQuery(String pgql, String options) throws PgqlToSqlException, PgqlException
  {
    // Because initQuery makes a fresh bvInfo, this translation carries no bind values set earlier.
    initQuery(pgql);
    return translateQuery(options);
  }

  @Override
  public OraclePgqlSqlTrans translateQuery(int parallel, int dynamicSampling, int maxResults, String options)
      throws PgqlToSqlException, PgqlException
  {
    if (ms_log.isDebugEnabled())
    {
      StringBuilder sb = new StringBuilder();
      sb.append("translateQuery called\n");
      sb.append("       parallel=[").append(parallel).append("]\n");
      sb.append("dynamicSampling=[").append(dynamicSampling).append("]\n");
      sb.append("     maxResults=[").append(maxResults).append("]\n");
      sb.append("        options=[").append(options).append("]\n");
      ms_log.debug(sb.toString());
    }

    PgqlUtils.setQueryOptions(ctx, options);

    OraclePgqlSqlTrans sql = null;

    try
    {
      // The first object holds the plain SQL; the second keeps its return types and bind list but
      // swaps in the SQL wrapped with maxResults, parallel and dynamicSampling. The result is not
      // stored in sqlTrans, so a later executeQuery translates again.
      sql = new OraclePgqlSqlTransImpl(pt.translateQuery(pgql, bvInfo));

      sql = new OraclePgqlSqlTransImpl(sql.getReturnTypes(),
          DbmsUtils.getQueryWrapper(sql.getSqlTranslation(), maxResults, parallel, dynamicSampling), sql.getSqlBvList());

      return sql;
    }
    catch (Exception e)
    {
      if (ms_log.isDebugEnabled())
        ms_log.debug("Exception during translateQuery", e);

      // Rethrowing e compiles because the try block can only throw the declared checked exceptions
      // or unchecked ones.
      throw e;
    }
  }

  @Override
  public OraclePgqlSqlTrans translateQuery(String pgql, int parallel, int dynamicSampling, int maxResults, String options)
      throws PgqlToSqlException, PgqlException
  {
    initQuery(pgql);
    return translateQuery(parallel, dynamicSampling, maxResults, options);
  }

  @Override
  public OraclePgqlResultSet executeQuery(String options) throws PgqlToSqlException, PgqlException, SQLException
  {
    // Uses timeout 0 and query id 0 along with the same defaults as translateQuery.
    return executeQuery(0, DEFAULT_PARALLEL, 0, DEFAULT_DS, DEFAULT_MAX_RESULTS, options);
  }

  @Override
  public OraclePgqlResultSet executeQuery(String pgql, String options) throws PgqlToSqlException, PgqlException, SQLException
  {
    initQuery(pgql);
    return executeQuery(options);
  }

  @Override
  public OraclePgqlResultSet executeQuery(int timeout, int parallel, long queryID, int dynamicSampling, int maxResults, String options)
      throws PgqlToSqlException, PgqlException, SQLException
  {
    if (ms_log.isDebugEnabled())
    {
      StringBuilder sb = new StringBuilder();
      sb.append("executeQuery called\n");
      sb.append("        timeout=[").append(timeout).append("]\n");
      sb.append("       parallel=[").append(parallel).append("]\n");
      sb.append("        queryID=[").append(queryID).append("]\n");
      sb.append("dynamicSampling=[").append(dynamicSampling).append("]\n");
      sb.append("     maxResults=[").append(maxResults).append("]\n");
      sb.append("        options=[").append(options).append("]\n");
      ms_log.debug(sb.toString());
    }

    PgqlUtils.setQueryOptions(ctx, options);

    // The translation is made once per query, so bind values changed after the first execution are
    // not seen by later executions until initQuery runs again.
    if (!translated)
    {
      sqlTrans = new OraclePgqlSqlTransImpl(pt.translateQuery(pgql, bvInfo));
      translated = true;
    }

    String sqlStr = null;
    Statement stmt = null;
    ResultSet rs = null;

    // Runs on every execution, including reruns of a cached translation.
    opg.flushUpdates();

    try
    {
      sqlStr = sqlTrans.getSqlTranslation();

      // Parallel and dynamic sampling go to the wrapper as -1 here because they are passed to the
      // execution call instead; only maxResults shapes the wrapped SQL.
      sqlStr = DbmsUtils.getQueryWrapper(sqlStr, maxResults, -1, -1).toString();

      rs = opg.getOracle().executeQuery(sqlStr, timeout, parallel, queryID, sqlTrans.getSqlBvList(), dynamicSampling);

      // The statement is kept so it can be closed on failure and handed to the result set.
      stmt = rs.getStatement();
    }
    catch (Exception e)
    {
      if (ms_log.isDebugEnabled())
        ms_log.debug("Exception during executeQuery: ", e);

      try
      {
        if (ms_log.isDebugEnabled())
          ms_log.debug("Trying to close result set and statement");

        // If the execution call itself failed, rs and stmt are still null here; any error from
        // closing is swallowed so that the original e is what propagates.
        OraclePropertyGraphUtilsBase.quietlyCloseResultSetAndStmt(rs, stmt);
      }
      catch (Exception e1)
      {
      }

      throw e;
    }

    // The result set receives this statement and its id, and the fetch size is read at this
    // moment.
    OraclePgqlResultSet oprs = new OraclePgqlResultSetImpl(rs, stmt, sqlTrans.getReturnTypes(), this.opg, getFetchSize(), ctx, this, rsCntr);


    if (ms_log.isDebugEnabled())
      ms_log.debug("Adding OraclePgqlResultSet id=[" + rsCntr + "] to rsMap");

    rsMap.put(rsCntr, oprs);

    // Increased after the put, so the first execution gets id 0 and the second id 1.
    rsCntr++;

    return oprs;
  }

  @Override
  public OraclePgqlResultSet executeQuery(String pgql, int timeout, int parallel, long queryID, int dynamicSampling, int maxResults,
      String options) throws PgqlToSqlException, PgqlException, SQLException
  {
    initQuery(pgql);
    return executeQuery(timeout, parallel, queryID, dynamicSampling, maxResults, options);
  }

  /**
   * Set the default fetchSize for result sets created by this PreparedStatement.
   * 
   * @param fetchSize - number of rows to fetch at a time
   */
  @Override
  public void setFetchSize(int fetchSize)
  {
    // No check is made on the value, and result sets that already exist keep the size they were
    // given.
    this.fetchSize = fetchSize;
  }

  /**
   * Return the default fetchSize for result sets created by this PreparedStatement.
   *
   * @return fetchSize - number of rows to fetch at a time
   */
  @Override
  public int getFetchSize()
  {
    return fetchSize;
  }

  @Override
  public void close() throws SQLException
  {
    if (ms_log.isDebugEnabled())
    {
      ms_log.debug("Close called");
      ms_log.debug("Number of OraclePgqlResultSets: [" + rsMap.size() + "]");
    }

    int i = 0;
    // Iterates a copy of the values so rsMap may change, for example through deregisterResultSet,
    // while the loop runs.
    for (OraclePgqlResultSet rs : new java.util.ArrayList<OraclePgqlResultSet>(rsMap.values()))
    {
      if (ms_log.isDebugEnabled())
        ms_log.debug("Closing OraclePgqlResultSet #" + i);

      if (rs != null)
      {
        try
        {
          rs.close();
        }
        catch (PgqlException ex)
        {
          // A PgqlException from one result set ends the loop as an SQLException, and result sets
          // after it stay unclosed.
          throw new SQLException(ex);
        }
      }

      i++;
    }
  }

  /**
   * Drops the entry for id so close skips it; an unknown id leaves the map unchanged.
   */
  void deregisterResultSet(long id)
  {
    if (ms_log.isDebugEnabled())
      ms_log.debug("Deregistering Result Set [" + id + "]");

    rsMap.remove(id);
  }

  private void initQuery(String pgql)
  {
    if (ms_log.isDebugEnabled())
    {
      ms_log.debug("setting pgql string in prepareStatement");
      ms_log.debug("pgql=[" + pgql + "]");
    }

    this.pgql = pgql;
    // A fresh bind-value holder drops every earlier set call, and clearing the translation forces
    // executeQuery to translate again.
    bvInfo = BindValueInfo.getBindValueInfo();
    translated = false;
    sqlTrans = null;
  }
}
