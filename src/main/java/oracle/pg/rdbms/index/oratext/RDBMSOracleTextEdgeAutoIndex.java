/*
 * Builds and runs SQL against the graph's edge table so that edges can be counted, fetched and
 * split across connections by an Oracle Text match on the value column V, filtered by key column K
 * and type column T. Every query orders rows by text score and then by eid, or by eid alone when
 * no query object is given. Each fetch method first calls commit on the graph and then wraps the
 * open result set in an edge iterator. The partitioned variants prepare one statement per
 * connection, each reading either one named table partition or one mod(eid) slice of a view. Index
 * creation and removal call procedures in the opg_apis package through callable statements.
 */
package oracle.pg.rdbms.index.oratext;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import oracle.jdbc.OraclePreparedStatement;
import oracle.pg.common.CloseableIterator;
import oracle.pg.common.OracleEdgeBase;
import oracle.pg.common.OraclePropertyGraphException;
import oracle.pg.common.ParametersBase;
import oracle.pg.common.SimpleLog;
import oracle.pg.rdbms.OracleEdgeIteratorImpl;
import oracle.pg.rdbms.OracleElementIteratorImpl;
import oracle.pg.rdbms.OraclePropertyGraph;
import oracle.pg.rdbms.Parameters;
import oracle.pg.text.Parameter;

/**
 * Represents a text index on the edge key/value primitive attributes in an Oracle
 * property graph stored in an Oracle RDBMS instance.
 */
public class RDBMSOracleTextEdgeAutoIndex extends OracleTextAutoIndex<OracleEdgeBase>
{
  /**
   * One logger is shared by all instances; it reports failures, query text and progress.
   */
  private static SimpleLog ms_log = SimpleLog.getLog(RDBMSOracleTextEdgeAutoIndex.class);

  /**
   * The value is read once when the class is initialized, so a later change to the log level does
   * not switch the guarded debug messages on or off.
   */
  protected static final boolean ms_bDebug = ms_log.isDebugEnabled();

  /**
   * The value is also read once at class initialization; when true, each query path logs its SQL
   * text and the bound query body at info level.
   */
  protected static final boolean ms_bShowProgress = ParametersBase.getInstance().showProgress();

  /**
   * Column list that every get and getPartitioned query selects; when a query object is present, a
   * score column is appended after it, so the row shape depends on whether a text query was given.
   */
  private String m_szProjectedVars = "eid,svid,dvid,el,k,t,v,vn,vt,vts,vte";

  /**
   * Passes OracleEdgeBase.class so the inherited index logic works on edges; indexName,
   * indexParameters and erase go to the superclass unchanged.
   */
  public RDBMSOracleTextEdgeAutoIndex(String       indexName,
                                      OraclePropertyGraph opg,
                                      Parameter[]         indexParameters,
                                      boolean             erase)
  {
    super(indexName, OracleEdgeBase.class, opg, indexParameters, erase);
  }

  /**
   * Returns the edge table's partition count; on SQLException it logs the error and returns 1
   * rather than propagating it, unlike getTotalShards.
   */
  public int getPartitionsNumber()
  {
    try
    {
      return ((OraclePropertyGraph)m_opg).getEdgePartitionsNumber();
    }
    catch (SQLException e)
    {
      ms_log.error("getPartitionsNumber: set partition to 1, Exception is", e);
      return 1;
    }
  }

  /**
   * Get count information for a specified key/value pair in the text index.
   *
   * @param key
   * @param value
   * @return number of distinct matching edges
   */
  @Override
  public long count(String key, Object value, Class dtClass, boolean acceptWildcard)
  {
    ResultSet rs        = null;
    PreparedStatement stmt      = null;
    StringBuilder sbQuery   = null;
    ms_log.debug("count: started ");
    OraclePropertyGraph   opg          = (OraclePropertyGraph) m_opg;
    OracleTextQueryObject otqo         = null;

    // Both null and "*" mean no text condition; the count then covers every edge that has the key,
    // narrowed by type if one is given.
    if (value == null || "*".equals(value))
    {
      value = null;
    }
    // Any other non-null value type is rejected before SQL is built or a statement is opened.
    if (value != null && !(value instanceof OracleTextQueryObject))
    {
      throw new OraclePropertyGraphException("Value must be an instance of OracleTextQueryObject");
    }

    otqo = (OracleTextQueryObject) value;

    try
    {
      // The outer count(distinct eid) makes several matching rows with the same eid count as a
      // single edge.
      sbQuery = new StringBuilder().append("select count(distinct ").append(getDocIdentifier()).append(")")
                                   .append(" from (select ").append(getDocIdentifier())
                                   .append(" from ").append(opg.getEdgeTabName());

      if (otqo != null)
      {
        // The CONTAINS condition on the value column V uses label 1; its placeholder is always the
        // first bind in this branch.
        sbQuery.append(" where contains(V, ?").append(", 1) ");

        // A POSITIVE score range keeps rows whose CONTAINS result is greater than zero; any other
        // range appends "< 0" instead.
        if (OracleTextQueryObject.ScoreRange.POSITIVE.equals(otqo.getScoreRange()))
        {
          sbQuery.append(" > 0");
        }
        else
        {
          sbQuery.append(" < 0");
        }

        // The key filter is always present and is bound right after the query body.
        sbQuery.append(" and K = ? ");

        // The type filter is added when either dtClass or the query object's datatype class is
        // set, which matches the bind step below, so the number of placeholders always equals the
        // number of binds.
        if (dtClass != null || (otqo != null && otqo.getDatatypeClass() != null))
        {
          sbQuery.append(" and T = ? ");
        }

        // Rows are ordered by score and then by eid; ordering inside the counted subquery does not
        // change the count.
        sbQuery.append(" order by ")
               .append(" score(")
               .append(otqo.getScore())
               .append(") ");

        // If the direction is neither ASC nor DESC, no keyword is appended and the database's
        // default ascending order applies.
        if (OracleTextQueryObject.Direction.ASC.equals(otqo.getOrderByDirection()))
        {
          sbQuery.append(" ASC");
        }
        else if (OracleTextQueryObject.Direction.DESC.equals(otqo.getOrderByDirection()))
        {
          sbQuery.append(" DESC");
        }

        sbQuery.append(", ").append(getDocIdentifier());
      }
      else
      {
        // Without a query object only the key, and optionally the type, restrict the rows.
        sbQuery.append(" where K = ? ");

        if (dtClass != null || (otqo != null && otqo.getDatatypeClass() != null))
        {
          sbQuery.append(" and T = ? ");
        }
        sbQuery.append(" order by ").append(getDocIdentifier());
      }

      // Closes the inner select opened after "from (".
      sbQuery.append(")");

      if (ms_bShowProgress)
      {
        ms_log.info("count: query ", sbQuery.toString());
        ms_log.info(" with key " + key);
        if (otqo != null)
        {
          ms_log.info(" and value " + otqo.getQueryBody());
        }
      }

      // idx numbers the placeholders in the order they appear in the SQL: with a text query and a
      // type it is 1 for the body, 2 for the key and 3 for the type; without a text query it is 1
      // for the key and 2 for the type.
      int idx = 1;
      stmt = ((OraclePropertyGraph)m_opg).getOracle().getConnection().prepareStatement(sbQuery.toString());
      // When the flag is false, each string bind is marked as NCHAR with setFormOfUse before its
      // setString, on the same index.
      boolean bSkipFormNCharSetting = opg.getSkipFormNCharSettingForTextQuery();
      if (otqo != null)
      {
        if (!bSkipFormNCharSetting)
        {
          ((OraclePreparedStatement)stmt).setFormOfUse(idx, OraclePreparedStatement.FORM_NCHAR);
        }

        stmt.setString(idx++, otqo.getQueryBody());
      }

      if (!bSkipFormNCharSetting)
      {
        ((OraclePreparedStatement)stmt).setFormOfUse(idx, OraclePreparedStatement.FORM_NCHAR);
      }

      stmt.setString(idx++, key);

      // An explicit dtClass takes precedence over the query object's datatype class; either one is
      // mapped by getDatatypePrefix to the int compared against T.
      if (dtClass != null)
      {
        stmt.setInt(idx++, getDatatypePrefix(dtClass));
      } 
      else if (otqo != null && otqo.getDatatypeClass() != null)
      {
        stmt.setInt(idx++, getDatatypePrefix(otqo.getDatatypeClass()));
      }

      rs = stmt.executeQuery();
      // A null result set is treated as zero matches.
      if (rs == null)
      {
        return 0L;
      }

      // The single count row is read as an int and widened to long; if no row comes back, the
      // result is 0.
      if (rs.next())
      {
        return rs.getInt(1);
      }
      else
      {
        return 0L;
      }
    }
    catch (SQLException e)
    {
      // The SQLException is logged and rethrown as OraclePropertyGraphException; the finally block
      // also closes the result set and statement on every path, including after a successful read.
      ms_log.error("count:", e);
      OracleElementIteratorImpl.quietlyCloseResultSetAndStmt(rs, stmt);
      throw new OraclePropertyGraphException(e);
    }
    finally
    {
      OracleElementIteratorImpl.quietlyCloseResultSetAndStmt(rs, stmt);
      ms_log.debug("count: done .................... ");
    }
  }

  /**
   * Return the set of keys indexed in the text index.
   *
   * @return Set of indexed keys
   */
  @Override
  public final Set<String> getIndexedKeys()
  {
    // A new set is built on each call and filled from the graph's edge property names with a
    // degree of 4, so the result reflects the properties stored on edges.
    Set<String> propertyNames = new HashSet<String>();
    int         dop           = 4;

    ((OraclePropertyGraph) m_opg).getEdgePropertyNames(dop, 0, propertyNames, null);
    return propertyNames;
  }


  /**
   * Get information for a specified query object in the text index.
   *
   * @param query Query object
   * @return Filtered iterable
   */
  @Deprecated
  public CloseableIterator<OracleEdgeBase> get(Object query)
  {
    ResultSet rs   = null;
    PreparedStatement stmt = null;
    ms_log.debug("get(Object): started");
    OraclePropertyGraph   opg = (OraclePropertyGraph) m_opg;

    if (ms_bDebug)
    {
      ms_log.debug("get(Object): flush graph updates before get operation");
    }
    // Pending graph updates are committed before the query is built, so edges written through this
    // graph are visible to the SELECT; here this happens before the argument is checked, so an
    // invalid query still commits.
    m_opg.commit();

    OracleTextQueryObject otqo = null;

    // With null or "*" there is no where clause, so every edge row comes back ordered by eid.
    if (query == null || "*".equals(query))
    {
      query = null;
    }

    if (query != null && !(query instanceof OracleTextQueryObject))
    {
      throw new OraclePropertyGraphException("Value must be an instance of OracleTextQueryObject");
    }

    otqo = (OracleTextQueryObject) query;


    OracleEdgeIteratorImpl iterator = null;
    try
    {
      // The select list starts with the projected edge columns; the score column is added only for
      // a text query.
      StringBuilder sbQuery = new StringBuilder().append("select ").append(m_szProjectedVars);

      if (otqo != null)
      {
        sbQuery.append(", score(")
               .append(otqo.getScore())
               .append(") ");
      }

      sbQuery.append(" from ").append(opg.getEdgeTabName());

      if (otqo != null)
      {
        sbQuery.append(" where contains(V, ?").append(", 1) ");
        if (OracleTextQueryObject.ScoreRange.POSITIVE.equals(otqo.getScoreRange()))
        {
          sbQuery.append(" > 0");
        }
        else
        {
          sbQuery.append(" < 0");
        }

        // In this overload the key comes from the query object rather than from a parameter.
        sbQuery.append(" and K = ? ");

        // Only the query object's datatype class can add the type filter here.
        if (otqo.getDatatypeClass() != null)
        {
          sbQuery.append(" and T = ? ");
        }

        sbQuery.append(" order by ")
               .append(" score(")
               .append(otqo.getScore())
               .append(") ");

        if (OracleTextQueryObject.Direction.ASC.equals(otqo.getOrderByDirection()))
        {
          sbQuery.append(" ASC");
        }
        else if (OracleTextQueryObject.Direction.DESC.equals(otqo.getOrderByDirection()))
        {
          sbQuery.append(" DESC");
        }

        sbQuery.append(", ").append(getDocIdentifier());
      }
      else
      {
        // Without a query object there is no filter at all, only the eid ordering.
        sbQuery.append(" order by ").append(getDocIdentifier());
      }

      if (ms_bShowProgress)
      {
        ms_log.info("get: query ", sbQuery.toString());
        if (otqo != null)
        {
          ms_log.info("get: query value ", otqo.getQueryBody());
        }
      }

      // Binds go in the order body, key and then optional type; the type bind does not advance idx
      // because it is always the last placeholder.
      int idx = 1;
      boolean bSkipFormNCharSetting = opg.getSkipFormNCharSettingForTextQuery();
      stmt = opg.getOracle().getConnection().prepareStatement(sbQuery.toString());
      if (otqo != null)
      {
        if (!bSkipFormNCharSetting)
        {
          ((OraclePreparedStatement)stmt).setFormOfUse(idx, OraclePreparedStatement.FORM_NCHAR);
        }
        stmt.setString(idx++, otqo.getQueryBody());

        if (!bSkipFormNCharSetting)
        {
          ((OraclePreparedStatement)stmt).setFormOfUse(idx, OraclePreparedStatement.FORM_NCHAR);
        }
        stmt.setString(idx++, otqo.getKey());
        if (otqo.getDatatypeClass() != null)
        {
          stmt.setInt(idx, getDatatypePrefix(otqo.getDatatypeClass()));
        }
      }
      // On success neither the result set nor the statement is closed here; the result set is
      // handed to the returned OracleEdgeIteratorImpl.
      rs = stmt.executeQuery();

      iterator = new OracleEdgeIteratorImpl(opg, rs, null);

      // The row fetch size for the iterator is taken from the graph setting.
      iterator.setQueryFetchSize(opg.getQueryFetchSize());
    }
    catch (SQLException e)
    {
      // On failure the result set and statement are closed before the exception is wrapped,
      // because no iterator exists to take them.
      ms_log.error("get(Object):", e);
      OracleElementIteratorImpl.quietlyCloseResultSetAndStmt(rs, stmt);
      throw new OraclePropertyGraphException(e);
    }
    finally
    {
      ms_log.debug("get(Object): done .................... ");
    }

    return iterator;
  }

  /**
   * Get information for a specified key/value pair in the text index.
   *
   * @param key
   * @param value
   * @return Filtered iterable
   */
  
  @Override
  @Deprecated
  public CloseableIterator<OracleEdgeBase> get(String key, Object value, Class dtValue, boolean acceptWildcard)
  {
    ResultSet rs   = null;
    PreparedStatement stmt = null;
    ms_log.debug("get: started");
    OraclePropertyGraph   opg = (OraclePropertyGraph) m_opg;
    OracleTextQueryObject otqo = null;

    // Null and "*" both drop the text condition, leaving a filter on the key parameter and
    // optionally on dtValue.
    if (value == null || "*".equals(value))
    {
      value = null;
    }

    if (value != null && !(value instanceof OracleTextQueryObject))
    {
      throw new OraclePropertyGraphException("Value must be an instance of OracleTextQueryObject");
    }

    if (ms_bDebug)
    {
      ms_log.debug("get: flush graph updates before get operation");
    }
    // Here the commit happens only after the value type has been validated, so a rejected value
    // does not commit.
    m_opg.commit();
    otqo = (OracleTextQueryObject) value;

    OracleEdgeIteratorImpl iterator = null;
    try
    {
      StringBuilder sbQuery = new StringBuilder().append("select ").append(m_szProjectedVars);

      if (otqo != null)
      {
        sbQuery.append(", score(")
               .append(otqo.getScore())
               .append(") ");
      }

      sbQuery.append(" from ").append(opg.getEdgeTabName());

      if (otqo != null)
      {
        sbQuery.append(" where contains(V, ?").append(", 1) ");
        if (OracleTextQueryObject.ScoreRange.POSITIVE.equals(otqo.getScoreRange()))
        {
          sbQuery.append(" > 0");
        }
        else
        {
          sbQuery.append(" < 0");
        }

        sbQuery.append(" and K = ? ");

        // The type filter is added when either dtValue or the query object's datatype class is
        // set.
        if (dtValue != null || otqo.getDatatypeClass() != null)
        {
          sbQuery.append(" and T = ? ");
        }

        sbQuery.append(" order by ")
               .append(" score(")
               .append(otqo.getScore())
               .append(") ");

        if (OracleTextQueryObject.Direction.ASC.equals(otqo.getOrderByDirection()))
        {
          sbQuery.append(" ASC");
        }
        else if (OracleTextQueryObject.Direction.DESC.equals(otqo.getOrderByDirection()))
        {
          sbQuery.append(" DESC");
        }

        sbQuery.append(", ").append(getDocIdentifier());
      }
      else
      {
        // Without a query object only dtValue can add the type filter, because otqo is null in
        // this branch.
        sbQuery.append(" where K = ? ");

        if (dtValue != null)
        {
          sbQuery.append(" and T = ? ");
        }

        sbQuery.append(" order by ").append(getDocIdentifier());
      }

      if (ms_bShowProgress)
      {
        ms_log.info("get: query ", sbQuery.toString());
        if (otqo != null)
        {
          ms_log.info("get: query value ", otqo.getQueryBody());
        }
      }

      boolean bSkipFormNCharSetting = opg.getSkipFormNCharSettingForTextQuery();
      int idx = 1;

      // The statement runs on the graph's own connection; the partitioned variants use
      // caller-supplied connections instead.
      stmt = opg.getOracle().getConnection().prepareStatement(sbQuery.toString());
      if (otqo != null)
      {
        if (!bSkipFormNCharSetting)
        {
          ((OraclePreparedStatement)stmt).setFormOfUse(idx, OraclePreparedStatement.FORM_NCHAR);
        }

        stmt.setString(idx++, otqo.getQueryBody());
      }

      if (!bSkipFormNCharSetting)
      {
        ((OraclePreparedStatement)stmt).setFormOfUse(idx, OraclePreparedStatement.FORM_NCHAR);
      }
      stmt.setString(idx++, key);

      // dtValue takes precedence over the query object's datatype class, the same precedence the
      // SQL builder uses, so placeholder and bind counts match.
      if (dtValue != null)
      {
        stmt.setInt(idx++, getDatatypePrefix(dtValue));
      }
      else if (otqo != null && otqo.getDatatypeClass() != null)
      {
        stmt.setInt(idx++, getDatatypePrefix(otqo.getDatatypeClass()));
      }

      rs = stmt.executeQuery();
      // As in get(Object), the open result set passes to the iterator and the statement is left
      // open.
      iterator = new OracleEdgeIteratorImpl(opg, rs, null);
      iterator.setQueryFetchSize(opg.getQueryFetchSize());
    }
    catch (SQLException e)
    {
      ms_log.error("get:", e);
      OracleElementIteratorImpl.quietlyCloseResultSetAndStmt(rs, stmt);

      throw new OraclePropertyGraphException(e);
    }
    finally
    {
      ms_log.debug("get: done .................... ");
    }

    return iterator;
  }


  /**
   * Parallel query with the text index for a specified query object.
   * Works on both a partitioned table and a single view of a flat table.
   *
   * @param query Query object
   * @return array of iterators
   */
  @Deprecated
  public CloseableIterator<OracleEdgeBase>[] getPartitioned(Object[] connections, Object query, int iStartPartitionId)
  {
    ms_log.debug("getPartitioned: start");
    OraclePropertyGraph  opg = (OraclePropertyGraph) m_opg;
    // Each element is cast to java.sql.Connection; an element of another type raises
    // ClassCastException before any SQL runs.
    java.sql.Connection[] connArray = new java.sql.Connection[connections.length];
    for (int i = 0; i < connections.length; i++)
    {
      connArray[i] = (java.sql.Connection) connections[i];
    }
    int                   iArraySize = connArray.length;
    // An empty connection array is rejected, because each slice needs its own connection.
    if (iArraySize < 1)
    {
      throw new IllegalArgumentException("The connection array size is less than 1");
    }

    OracleTextQueryObject otqo = null;

    if (query == null || "*".equals(query))
    {
      query = null;
    }

    if (query != null && !(query instanceof OracleTextQueryObject))
    {
      throw new OraclePropertyGraphException("Value must be an instance of OracleTextQueryObject");
    }

    if (ms_bDebug)
    {
      ms_log.debug("getPartitioned: flush graph updates before get operation");
    }
    // Pending updates are committed after validation and before any slice query is prepared.
    m_opg.commit();
    otqo = (OracleTextQueryObject) query;

    ResultSet[] rsArray       = null;
    PreparedStatement[] stmtArray     = null;
    Iterator<OracleEdgeBase>[] iteratorArray = null;
    try
    {
      // For a virtual graph the rows are split by mod(eid); otherwise each slice reads one table
      // partition.
      boolean isView = opg.isVirtualPropertyGraph();
      // Clamping keeps slices within existing partitions: with 4 connections, a start id of 2 and
      // 5 partitions, 4 + 2 > 5, so only 3 slices run, on partitions p3, p4 and p5, and the fourth
      // connection goes unused.
      if (!isView && ((iArraySize + iStartPartitionId) > opg.getEdgePartitionsNumber()))
      {
        iArraySize = opg.getEdgePartitionsNumber() - iStartPartitionId;
      }

      rsArray       = new ResultSet[iArraySize];
      stmtArray     = new PreparedStatement[iArraySize];
      iteratorArray = new Iterator[iArraySize];

      // Slice idx is prepared and executed on connArray[idx], and its result set is stored at the
      // same index.
      for (int idx = 0; idx < iArraySize; idx++)
      {
        try
        {
          StringBuilder sbQuery = null;

          if (!isView)
          {
            // The parallel(1) hint asks for a degree of 1 on each statement; the spread across
            // slices comes from the separate connections.
            sbQuery = new StringBuilder()
              .append("select /*+ parallel(1) */ ")
              .append(m_szProjectedVars);

            if (otqo != null)
            {
              sbQuery.append(", score(")
                     .append(otqo.getScore())
                     .append(") ");
            }

            // The partition name is "p" followed by idx + 1 + iStartPartitionId; for example,
            // slice 0 with a start id of 2 reads partition p3, which requires partitions named
            // from p1 upward.
            sbQuery.append(" from ")
                   .append(" ( select * from ")
                   .append(opg.getEdgeTabName())
                   .append(" partition")
                   .append(" (p")
                   .append((idx + 1 + iStartPartitionId))
                   .append(") ) t ");

            if (otqo != null)
            {
              sbQuery.append(" where contains(V, ?").append(", 1) ");
              if (OracleTextQueryObject.ScoreRange.POSITIVE.equals(otqo.getScoreRange()))
              {
                sbQuery.append(" > 0");
              }
              else
              {
                sbQuery.append(" < 0");
              }

              // The key filter is added only when the query object carries a key, and the bind
              // step checks the same condition.
              if (otqo.getKey() != null)
              {
                sbQuery.append(" and K = ? ");
              }

              if (otqo.getDatatypeClass() != null)
              {
                sbQuery.append(" and T = ? ");
              }

              sbQuery.append(" order by ")
                     .append(" score(")
                     .append(otqo.getScore())
                     .append(") ");

              if (OracleTextQueryObject.Direction.ASC.equals(otqo.getOrderByDirection()))
              {
                sbQuery.append(" ASC");
              }
              else if (OracleTextQueryObject.Direction.DESC.equals(otqo.getOrderByDirection()))
              {
                sbQuery.append(" DESC");
              }

              sbQuery.append(", ").append(getDocIdentifier());
            }
            else
            {
              // Without a query object, a slice returns its whole partition ordered by eid.
              sbQuery.append(" order by ").append(getDocIdentifier());
            }
          }
          else
          {
            // A view is not clamped, so every supplied connection gets a slice of the whole table.
            sbQuery = new StringBuilder()
              .append("select ")
              .append(" /*+ parallel(1) ")
              .append(" */ ")
              .append(m_szProjectedVars);

            if (otqo != null)
            {
              sbQuery.append(", score(")
                     .append(otqo.getScore())
                     .append(") ");
            }

            sbQuery.append(" from ")
                   .append(" ( select * from ")
                   .append(opg.getEdgeTabName())
                   .append(" ) t ");

            if (otqo != null)
            {
              sbQuery.append(" where contains(V, ?").append(", 1) ");
              if (OracleTextQueryObject.ScoreRange.POSITIVE.equals(otqo.getScoreRange()))
              {
                sbQuery.append(" > 0");
              }
              else
              {
                sbQuery.append(" < 0");
              }

              if (otqo.getKey() != null)
              {
                sbQuery.append(" and K = ? ");
              }

              if (otqo.getDatatypeClass() != null)
              {
                sbQuery.append(" and T = ? ");
              }

              // The remainder test assigns each eid to one slice by value: with 3 slices, eid 7
              // gives 7 mod 3 = 1 and goes to slice 1.
              sbQuery.append(" and mod(" + getDocIdentifier() + ", " + iArraySize + ")=" + idx);

              sbQuery.append(" order by ")
                     .append(" score(")
                     .append(otqo.getScore())
                     .append(") ");

              if (OracleTextQueryObject.Direction.ASC.equals(otqo.getOrderByDirection()))
              {
                sbQuery.append(" ASC");
              }
              else if (OracleTextQueryObject.Direction.DESC.equals(otqo.getOrderByDirection()))
              {
                sbQuery.append(" DESC");
              }

              sbQuery.append(", ").append(getDocIdentifier());
            }
            else
            {
              sbQuery.append(" where mod(" + getDocIdentifier() + ", " + iArraySize + ")=" + idx);

              sbQuery.append(" order by ").append(getDocIdentifier());
            }
          }

          // Two separate settings can log the query: Parameters is read anew for each slice, while
          // ms_bShowProgress was fixed at class load.
          if (ms_log.isInfoEnabled() && Parameters.getInstance().showProgress())
          {
            ms_log.info("getPartitioned: [PQ] query " + idx + " = ", sbQuery.toString());
          }

          if (ms_bShowProgress)
          {
            ms_log.info("get: query ", sbQuery.toString());
            if (otqo != null)
            {
              ms_log.info("get: query value ", otqo.getQueryBody());
            }
          }          
          stmtArray[idx] = connArray[idx].prepareStatement(sbQuery.toString());
          // The string binds follow the placeholder order body, then optional key; the key is
          // marked NCHAR only when it is present.
          boolean bSkipFormNCharSetting = opg.getSkipFormNCharSettingForTextQuery();
          int idxStmt = 1;
          if (otqo != null)
          {
            if (!bSkipFormNCharSetting)
            {
              ((OraclePreparedStatement)stmtArray[idx]).setFormOfUse(idxStmt, OraclePreparedStatement.FORM_NCHAR);
            }

            stmtArray[idx].setString(idxStmt++, otqo.getQueryBody());
            if (otqo.getKey() != null)
            {
              if (!bSkipFormNCharSetting)
              {
                ((OraclePreparedStatement)stmtArray[idx]).setFormOfUse(idxStmt, OraclePreparedStatement.FORM_NCHAR);
              }
              stmtArray[idx].setString(idxStmt++, otqo.getKey());
            }
            // The type bind is always the last placeholder, so idxStmt is not advanced.
            if (otqo.getDatatypeClass() != null)
            {
              stmtArray[idx].setInt(idxStmt, getDatatypePrefix(otqo.getDatatypeClass()));
            }
          }

          // Slices are executed one after another in this loop, and each result set stays open for
          // the iterators.
          rsArray[idx] = stmtArray[idx].executeQuery();
        }
        catch (SQLException e)
        {
          // The loop covers indexes up to and including idx, so slots that were never filled are
          // passed as null to the quiet close helper.
          ms_log.error("getPartitioned: ", e);
          // The statements and result sets of the failing slice and all earlier slices are closed
          // before the exception is wrapped.
          for (int i = 0; i <= idx; i++)
          {
            OracleElementIteratorImpl.quietlyCloseResultSetAndStmt(rsArray[i], stmtArray[i]);
          }
          throw new OraclePropertyGraphException(e);
        }
      }

      // The graph turns the result sets into iterators, one per slice and in the same order; a
      // SQLException here, or from reading the partition count, is caught by the outer handler.
      iteratorArray = opg.edgesPartitioned(rsArray, true, null, null);
    }
    catch (SQLException e)
    {
      ms_log.error("getPartitioned: ", e);
      throw new OraclePropertyGraphException(e);
    }
    finally
    {
      ms_log.debug("getPartitioned: done .................... ");
    }

    // The array is copied into a CloseableIterator[]; if an element is not a CloseableIterator at
    // runtime, Arrays.copyOf throws ArrayStoreException.
    return java.util.Arrays.copyOf(iteratorArray, iteratorArray.length, CloseableIterator[].class);
  }


  /**
   * Parallel query the text index for a specified key/value pair.
   * Works on both a partitioned table and a single view of a flat table.
   *
   * @param key
   * @param value
   * @return array of iterators
   */
  
  @Override
  @Deprecated
  public CloseableIterator<OracleEdgeBase>[] getPartitioned(Object[] connections, String key, Object value, Class dtValue, boolean acceptWildcard, int iStartPartitionId)
  {
    // This overload always filters on the key parameter and takes an optional dtValue, unlike the
    // query-object overload, where the key filter is optional.
    ms_log.debug("getPartitioned: start");
    OraclePropertyGraph  opg = (OraclePropertyGraph) m_opg;
    java.sql.Connection[] connArray = new java.sql.Connection[connections.length];
    for (int i = 0; i < connections.length; i++)
    {
      connArray[i] = (java.sql.Connection) connections[i];
    }
    int                   iArraySize = connArray.length;
    if (iArraySize < 1)
    {
      throw new IllegalArgumentException("The connection array size is less than 1");
    }

    OracleTextQueryObject otqo = null;

    if (value == null || "*".equals(value))
    {
      value = null;
    }

    if (value != null && !(value instanceof OracleTextQueryObject))
    {
      throw new OraclePropertyGraphException("Value must be an instance of OracleTextQueryObject");
    }

    if (ms_bDebug)
    {
      ms_log.debug("get: flush graph updates before get operation");
    }
    m_opg.commit();
    otqo = (OracleTextQueryObject) value;

    ResultSet[] rsArray       = null;
    PreparedStatement[] stmtArray     = null;
    Iterator<OracleEdgeBase>[] iteratorArray = null;

    try
    {
      boolean isView = opg.isVirtualPropertyGraph();
      // The same clamp applies: for a non-view, slices past the last partition are dropped and
      // their connections are left unused.
      if (!isView && ((iArraySize + iStartPartitionId) > opg.getEdgePartitionsNumber()))
      {
        iArraySize = opg.getEdgePartitionsNumber() - iStartPartitionId;
      }

      rsArray       = new ResultSet[iArraySize];
      stmtArray     = new PreparedStatement[iArraySize];
      iteratorArray = new Iterator[iArraySize];

      for (int idx = 0; idx < iArraySize; idx++)
      {
        try
        {
          StringBuilder sbQuery = null;

          if (!isView)
          {
            sbQuery = new StringBuilder()
              .append("select /*+ parallel(1) */ ")
              .append(m_szProjectedVars);

            if (otqo != null)
            {
              sbQuery.append(", score(")
                     .append(otqo.getScore())
                     .append(") ");
            }

            sbQuery.append(" from ")
                   .append(" ( select * from ")
                   .append(opg.getEdgeTabName())
                   .append(" partition")
                   .append(" (p")
                   .append((idx + 1 + iStartPartitionId))
                   .append(") ) t ");

            if (otqo != null)
            {
              sbQuery.append(" where contains(V, ?").append(", 1) ");
              if (OracleTextQueryObject.ScoreRange.POSITIVE.equals(otqo.getScoreRange()))
              {
                sbQuery.append(" > 0");
              }
              else
              {
                sbQuery.append(" < 0");
              }

              // In this overload the key filter is present in every branch, and the key is always
              // bound after the optional query body.
              sbQuery.append("and K = ? ");

              // otqo is non-null inside this branch, so the test reduces to dtValue or the query
              // object's datatype class.
              if (dtValue != null || (otqo != null && otqo.getDatatypeClass() != null))
              {
                sbQuery.append(" and T = ? ");
              }

              sbQuery.append(" order by ")
                     .append(" score(")
                     .append(otqo.getScore())
                     .append(") ");

              if (OracleTextQueryObject.Direction.ASC.equals(otqo.getOrderByDirection()))
              {
                sbQuery.append(" ASC");
              }
              else if (OracleTextQueryObject.Direction.DESC.equals(otqo.getOrderByDirection()))
              {
                sbQuery.append(" DESC");
              }

              sbQuery.append(", ").append(getDocIdentifier());
            }
            else
            {
              // Without a query object, a slice returns the rows of its partition that carry the
              // key, ordered by eid.
              sbQuery.append("where K = ? ");

              if (dtValue != null || (otqo != null && otqo.getDatatypeClass() != null))
              {
                sbQuery.append(" and T = ? ");
              }
              sbQuery.append(" order by ").append(getDocIdentifier());
            }
          }
          else
          {
            sbQuery = new StringBuilder()
              .append("select ")
              .append(" /*+ parallel(1) ")
              .append(" */ ")
              .append(m_szProjectedVars);

            if (otqo != null)
            {
              sbQuery.append(", score(")
                     .append(otqo.getScore())
                     .append(") ");
            }

            sbQuery.append(" from ")
                   .append(" ( select * from ")
                   .append(opg.getEdgeTabName())
                   .append(" ) t ");

            if (otqo != null)
            {
              sbQuery.append(" where contains(V, ?").append(", 1) ");
              if (OracleTextQueryObject.ScoreRange.POSITIVE.equals(otqo.getScoreRange()))
              {
                sbQuery.append(" > 0");
              }
              else
              {
                sbQuery.append(" < 0");
              }

              // The mod slice test uses literal numbers rather than placeholders, so it does not
              // shift the bind positions.
              sbQuery.append(" and mod(" + getDocIdentifier() + ", " + iArraySize + ")=" + idx).append(" and K = ? ");

              if (dtValue != null || (otqo != null && otqo.getDatatypeClass() != null))
              {
                sbQuery.append(" and T = ? ");
              }

              sbQuery.append(" order by ")
                     .append(" score(")
                     .append(otqo.getScore())
                     .append(") ");

              if (OracleTextQueryObject.Direction.ASC.equals(otqo.getOrderByDirection()))
              {
                sbQuery.append(" ASC");
              }
              else if (OracleTextQueryObject.Direction.DESC.equals(otqo.getOrderByDirection()))
              {
                sbQuery.append(" DESC");
              }

              sbQuery.append(", ").append(getDocIdentifier());
            }
            else
            {
              // Even without a text query, each view slice keeps only its own mod(eid) remainder,
              // plus the key filter.
              sbQuery.append(" where mod(" + getDocIdentifier() + ", " + iArraySize + ")=" + idx).append(" and K = ? ");

              if (dtValue != null || (otqo != null && otqo.getDatatypeClass() != null))
              {
                sbQuery.append(" and T = ? ");
              }

              sbQuery.append(" order by ").append(getDocIdentifier());
            }
          }
          

          if (ms_log.isInfoEnabled() && Parameters.getInstance().showProgress())
          {
            ms_log.info("getPartitioned: [PQ] query " + idx + " = ", sbQuery.toString());
          }

          if (ms_bShowProgress)
          {
            ms_log.info("get: query ", sbQuery.toString());
            if (otqo != null)
            {
              ms_log.info("get: query value ", otqo.getQueryBody());
            }
          }          
          boolean bSkipFormNCharSetting = opg.getSkipFormNCharSettingForTextQuery();

          stmtArray[idx] = connArray[idx].prepareStatement(sbQuery.toString());
          int idxStmt = 1;
          if (otqo != null)
          {
            if (!bSkipFormNCharSetting)
            {
              ((OraclePreparedStatement)stmtArray[idx]).setFormOfUse(idxStmt, OraclePreparedStatement.FORM_NCHAR);
            }
            stmtArray[idx].setString(idxStmt++, otqo.getQueryBody());
          }
          // The key bind is marked NCHAR regardless of whether a text query precedes it; its
          // position is 1 or 2 depending on whether the body was bound.
          if (!bSkipFormNCharSetting)
          {
            ((OraclePreparedStatement)stmtArray[idx]).setFormOfUse(idxStmt, OraclePreparedStatement.FORM_NCHAR);
          }
          stmtArray[idx].setString(idxStmt++, key);

          // dtValue wins over the query object's datatype class, matching the condition used when
          // the SQL was built.
          if (dtValue != null)
          {
            stmtArray[idx].setInt(idxStmt++, getDatatypePrefix(dtValue));
          }
          else if (otqo != null && otqo.getDatatypeClass() != null)
          {
            stmtArray[idx].setInt(idxStmt++, getDatatypePrefix(otqo.getDatatypeClass()));
          }

          rsArray[idx] = stmtArray[idx].executeQuery();
        }
        catch (SQLException e)
        {
          ms_log.error("getPartitioned ", e);
          // Every slice opened so far, including the failing one, is closed before the exception
          // leaves the method.
          for (int i = 0; i <= idx; i++)
          {
            OracleElementIteratorImpl.quietlyCloseResultSetAndStmt(rsArray[i], stmtArray[i]);
          }
          throw new OraclePropertyGraphException(e);
        }
      }

      iteratorArray = opg.edgesPartitioned(rsArray, true, null, null);
    }
    catch (SQLException e)
    {
      ms_log.error("getPartitioned: ", e);
      throw new OraclePropertyGraphException(e);
    }
    finally
    {
      ms_log.debug("getPartitioned: done .................... ");
    }

    return java.util.Arrays.copyOf(iteratorArray, iteratorArray.length, CloseableIterator[].class);
  }

  /**
   * The directory name is simply the index name.
   */
  public String getDirectoryName()
  {
    return getIndexName();
  }


  /**
   * The eid column identifies a document: it is counted distinct, used to break ties in ordering
   * and used for the mod split of view slices.
   */
  public String getDocIdentifier()
  {
    return "eid";
  }

  /**
   * Unlike getPartitionsNumber, a SQLException here is rethrown as OraclePropertyGraphException
   * instead of falling back to 1.
   */
  public int getTotalShards()
  {
    try
    {
      return ((OraclePropertyGraph)m_opg).getEdgePartitionsNumber();
    }
    catch (SQLException e)
    {
      throw new OraclePropertyGraphException(e);
    }
  }

  /**
   * The eleven positional placeholders take, in order, the graph owner, the graph name, seven
   * index preference strings, the degree of parallelism and the options string.
   */
  private String m_szReindexStmt = "begin opg_apis.create_edges_text_idx(:1, :2, :3, :4, :5, :6, :7, :8, :9, :10, :11); end;";

  public final void reindexElements(String key)
  {
    CallableStatement cs = null;

    OraclePropertyGraph opg = (OraclePropertyGraph) m_opg;
    try
    {
        // The call runs on the graph's own connection, and the statement is closed in the finally
        // block.
        cs = opg.getOracle().getConnection().prepareCall(m_szReindexStmt);
      
      if (ms_bShowProgress)
      {
        ms_log.info("reindexElements: DOP used is ", getIndexParameters().getDOP());
        ms_log.info("reindexElements: DOP used is ", getIndexParameters().getOptions());
      }

      // Binds must follow the placeholder order of m_szReindexStmt; adding a parameter means
      // changing both the string and this list.
      cs.setString(1, opg.getGraphOwner());
      cs.setString(2, opg.getGraphName());
      cs.setString(3, getIndexParameters().getPrefOwner());
      cs.setString(4, getIndexParameters().getDatastore());
      cs.setString(5, getIndexParameters().getFilter());
      cs.setString(6, getIndexParameters().getStorage());
      cs.setString(7, getIndexParameters().getWordList());
      cs.setString(8, getIndexParameters().getStopList());
      cs.setString(9, getIndexParameters().getLexerList());
      cs.setInt(10, getIndexParameters().getDOP());
      cs.setString(11, getIndexParameters().getOptions());

      if (ms_bShowProgress)
      {
        ms_log.info("reindexElements: executing statement ", m_szReindexStmt);
      }
      cs.execute();
      ms_log.debug("reindexElements: done");
    }
    catch (SQLException sqle)
    {
      // Error 955 returns normally, so creating an index whose name is already in use counts as
      // success; errors 910, 1031 and all other codes are rethrown after logging, with 1031 logged
      // only at debug level.
      if (sqle.getErrorCode() == 910)
      {
        ms_log.error("reindexElements: Please enable 32K maximum length support to avoid the following error. ", sqle);
      }
      else if (sqle.getErrorCode() == 1031)
      {
        ms_log.debug("reindexElements: ", sqle);
      }
      else if (sqle.getErrorCode() == 955)
      {
        ms_log.debug("reindexElements: name is already used in existing object, ignore. Exception is ",
                     sqle);
        return;
      }
      else
      {
        ms_log.error("reindexElements: ", sqle);
      }
      throw new OraclePropertyGraphException(sqle);
    }
    finally
    {
      OracleElementIteratorImpl.quietlyCloseStmt(cs);
    }
  }

  /**
   * The two placeholders take the graph owner and the graph name.
   */
  private String m_szdropIndexStmt = " begin opg_apis.drop_edges_text_idx(:1, :2); end;";

  @Override
  public void dropIndex()
  {
    CallableStatement cs = null;
    OraclePropertyGraph opg = (OraclePropertyGraph) m_opg;

    try
    {
      ms_log.debug("dropIndex: started with  begin opg_apis.drop_edges_text_idx(:1, :2); end;");

      cs = opg.getOracle().getConnection().prepareCall(m_szdropIndexStmt);
      cs.setString(1, opg.getGraphOwner());
      cs.setString(2, opg.getGraphName());

      if (ms_bDebug)
      {
        ms_log.debug("dropIndex: executing statement ", m_szdropIndexStmt);
      }
      cs.execute();
      ms_log.debug("dropIndex: done");
    }
    catch (SQLException sqle)
    {
      // Error 1418 returns normally, so dropping an index that does not exist is a no-op; other
      // codes are logged and rethrown as OraclePropertyGraphException.
      if (sqle.getErrorCode() == 910)
      {
        ms_log.error("dropIndex: Please enable 32K maximum length support to avoid the following error. ", sqle);
      }
      else if (sqle.getErrorCode() == 1031)
      {
        ms_log.debug("dropIndex: ", sqle);
      }
      else if (sqle.getErrorCode() == 1418)
      {
        ms_log.debug("reindexElements: specified index does not exist, ignore. Exception is ", sqle);
        return;
      }
      else
      {
        ms_log.error("reindexElements: ", sqle);
      }
      throw new OraclePropertyGraphException(sqle);
    }
    finally
    {
      // The callable statement is closed on every path, including the early returns for ignored
      // error codes.
      OracleElementIteratorImpl.quietlyCloseStmt(cs);
    }
  }
}
