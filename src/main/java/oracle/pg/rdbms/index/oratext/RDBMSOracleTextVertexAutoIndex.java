/*
 * Answers Oracle Text searches over a property graph's vertex table and manages the text index on
 * it. Each query method turns an optional OracleTextQueryObject into SQL against the vertex table;
 * null or "*" means no text filter. The SQL filters by a contains() match on column V, by property
 * key K and by an optional datatype prefix T, and orders rows by score and vid. The plain get
 * methods and count run on the graph's own connection, while the getPartitioned methods spread the
 * work over caller-supplied connections. Each of those connections gets one query, aimed at one
 * table partition or, for a virtual graph, at one vid-modulo slot. Every get variant commits
 * pending graph changes first, and index creation and removal go through PL/SQL calls whose known
 * error codes are either ignored or logged before rethrowing.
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
import oracle.pg.common.OraclePropertyGraphException;
import oracle.pg.common.OracleVertexBase;
import oracle.pg.common.ParametersBase;
import oracle.pg.common.SimpleLog;
import oracle.pg.rdbms.OracleElementIteratorImpl;
import oracle.pg.rdbms.OraclePropertyGraph;
import oracle.pg.rdbms.OracleVertexIteratorImpl;
import oracle.pg.rdbms.Parameters;
import oracle.pg.text.Parameter;

/**
 * Vertex Auto Indexing supervisor
 */
public class RDBMSOracleTextVertexAutoIndex extends OracleTextAutoIndex<OracleVertexBase>
{
  /**
   * Shared class-level logger used by every method in this class.
   */
  private static SimpleLog ms_log = SimpleLog.getLog(RDBMSOracleTextVertexAutoIndex.class);
  /**
   * Both flags are read once at class load, so changing the log level or the showProgress
   * parameter later does not change ms_bDebug or ms_bShowProgress; some methods still ask ms_log
   * or Parameters directly at call time.
   */
  protected static final boolean ms_bDebug = ms_log.isDebugEnabled();
  protected static final boolean ms_bShowProgress = ParametersBase.getInstance().showProgress();

  /**
   * Constructor
   * @param sIndexName
   * @param opg
   * @param indexParameters
   * @param bFailGracefully
   */
  public RDBMSOracleTextVertexAutoIndex(String sIndexName,
      OraclePropertyGraph opg,
      Parameter[] indexParameters,
      boolean bFailGracefully)
  {
    // Passes OracleVertexBase.class so the base index knows at runtime that it covers vertices.
    super(sIndexName, OracleVertexBase.class, opg,
      indexParameters,
      bFailGracefully);
  }//end constructor

  /**
   * Returns the vertex table's partition count, falling back to 1 when the lookup throws
   * SQLException; the failure is only logged, unlike getTotalShards, which rethrows it.
   */
  public int getPartitionsNumber()
  {
    try
    {
      return ((OraclePropertyGraph)m_opg).getVertexPartitionsNumber();
    }
    catch(SQLException e)
    {
      ms_log.error("getPartitionsNumber: set partition to 1, Exception is", e);
    }

    return 1;
  }

  /**
   * Get vertex count for given statement
   * @param key
   * @param value
   * @param dtClass
   * @param indexSync
   * @return
   */
  @SuppressWarnings("deprecation")
  @Override
  public long count(String key, Object value, Class dtClass, boolean indexSync)
  {
    ResultSet rs = null;
    PreparedStatement ps = null;
    ms_log.debug("count: started ");
    OraclePropertyGraph opg = (OraclePropertyGraph)m_opg;
    OracleTextQueryObject otqo = null;

    // A null value or the string "*" means no text filter: otqo stays null and only key and
    // datatype narrow the rows. Any other object that is not a query object is rejected.
    if (value == null || "*".equals(value))
      value = (OracleTextQueryObject)null;
    else
      if (!(value == null || value instanceof OracleTextQueryObject)) {
        throw new OraclePropertyGraphException("Value must be an instance of OracleTextQueryObject");
      }
    otqo = (OracleTextQueryObject)value;

    try
    {
      //append on end of string
      StringBuilder sbQuery = new StringBuilder().append("select count(distinct ")
                                                         .append(getDocIdentifier()).append(")")
                                                         .append(" from (select ").append(getDocIdentifier())
                                                         .append(" from ").append(opg.getVertexTabName());
      
      // The text branch and the plain branch build different WHERE clauses, and the bind section
      // below must add values in the same order and number as the placeholders appended here.
      if (otqo != null)
      {
        // The text condition is always the first placeholder; contains returns a score, so
        // POSITIVE keeps rows scoring above zero and any other range keeps rows below zero.
        sbQuery.append(" where contains(V, ?").append(", 1) ");
        if (OracleTextQueryObject.ScoreRange.POSITIVE.equals(otqo.getScoreRange()))
          sbQuery.append(" > 0");
        else
          sbQuery.append(" < 0");

        sbQuery.append(" and K = ? ");
        // The T placeholder is added when either dtClass or the query object carries a datatype;
        // the bind step below follows the same rule, so placeholder and value counts match.
        if ((dtClass != null) || ((otqo != null) && (otqo.getDatatypeClass() != null)))
          sbQuery.append(" and T = ? ");

        // Rows are ordered by the score label taken from otqo, with ASC, DESC or no keyword for
        // any other direction, and vid breaks ties.
        sbQuery.append(" order by ").append(" score(").append(otqo.getScore()).append(") ");

        if (OracleTextQueryObject.Direction.ASC.equals(otqo.getOrderByDirection()))
          sbQuery.append(" ASC");
        else if (OracleTextQueryObject.Direction.DESC.equals(otqo.getOrderByDirection()))
          sbQuery.append(" DESC");

        sbQuery.append(", ").append(getDocIdentifier());
      }
      else
      {
        // Without a text query only the key and optional datatype narrow the rows.
        sbQuery.append(" where K = ? ");
        if ((dtClass != null) || ((otqo != null) && (otqo.getDatatypeClass() != null)))
          sbQuery.append(" and T = ? ");
        sbQuery.append(" order by ").append(getDocIdentifier());
      }

      sbQuery.append(")");

      if(ms_bShowProgress)
      {
        ms_log.info( "count: query ", sbQuery.toString());
        ms_log.info(" with key " + key);
        if(otqo != null)
          ms_log.info(" and value " + otqo.getQueryBody());
      }

      // idx is the next JDBC placeholder, starting at 1; values go in the order the placeholders
      // were appended: query body, key, datatype prefix.
      int idx = 1;

      ps = opg.getOracle().getConnection().prepareStatement(sbQuery.toString());

      // When this graph setting is off, each string is marked FORM_NCHAR before setString so the
      // driver sends it in the national character set; setFormOfUse must come before setString for
      // the same index.
      boolean bSkipFormNCharSetting = opg.getSkipFormNCharSettingForTextQuery();

      // The query body is bound only when the text condition was appended, which keeps the key at
      // index 2 in the text case and at index 1 otherwise.
      if (otqo != null)
      {
        if(!bSkipFormNCharSetting) {
          ((OraclePreparedStatement) ps).setFormOfUse(idx, OraclePreparedStatement.FORM_NCHAR);
        }
        ps.setString(idx++, otqo.getQueryBody());
      }

      if(!bSkipFormNCharSetting) {
        ((OraclePreparedStatement) ps).setFormOfUse(idx, OraclePreparedStatement.FORM_NCHAR);
      }
      ps.setString(idx++, key);

      // dtClass takes precedence over the query object's datatype and only one T value is bound.
      // Example: dtClass Integer with an otqo datatype of String binds the Integer prefix.
      if (dtClass != null)
      {
        ps.setInt(idx++, getDatatypePrefix(dtClass));
      }
      else
      {
        if ((otqo != null) && (otqo.getDatatypeClass() != null)) {
          ps.setInt(idx++, getDatatypePrefix(otqo.getDatatypeClass()));
        }
      }
      rs = ps.executeQuery();

      // An empty result yields 0; otherwise the single count column is read as an int and widened
      // to the long return type.
      int iCount = (!(rs != null && rs.next()) ? 0 : rs.getInt(1));
      // Both resources are closed before returning because nothing returned reads from them; the
      // catch block below also closes them before wrapping the SQLException.
      OracleElementIteratorImpl.quietlyCloseResultSetAndStmt(rs, ps);
      return iCount;
    }
    catch (SQLException e)
    {
      ms_log.error("count:", e);
      OracleElementIteratorImpl.quietlyCloseResultSetAndStmt(rs, ps);
      throw new OraclePropertyGraphException(e);
    }
    finally
    {
      ms_log.debug("count: done .................... ");
    }//end try-catch-finally
  }//end count(String, Object, Class, boolean)


  @Override
  public final Set<String> getIndexedKeys()
  {
    // A new set is filled on every call by the graph's property name scan, so each caller gets its
    // own set.
    Set<String> propertyNames = new HashSet<>();
    int dop = 4;//parallel count 
    ((OraclePropertyGraph)m_opg).getVertexPropertyNames(dop, 0, propertyNames, null);
    return propertyNames;
  }

  /**
   * Deprecated lookup in which the query object carries its own key. A null or "*" query selects
   * every vertex row with no WHERE clause at all, ordered by vid. Otherwise the text match,
   * otqo.getKey() and an optional datatype filter the rows. The returned iterator is built over an
   * open result set, so the statement and result set are closed here only on failure.
   */
  @Deprecated
  public CloseableIterator<OracleVertexBase> get(Object query)
  {

    ResultSet rs = null;
    PreparedStatement ps = null;
    ms_log.debug("get(Object): started");
    OraclePropertyGraph opg = (OraclePropertyGraph)m_opg;

    if(ms_bDebug)
      ms_log.debug("get(Object): flush graph updates before get operation");
    // Committing before the SELECT writes pending vertex changes of this graph, so the query sees
    // them.
    m_opg.commit();

    OracleTextQueryObject otqo = null;

    if (query == null || "*".equals(query))
      query = (OracleTextQueryObject)null;
    else
      if (!(query == null || query instanceof OracleTextQueryObject)) {
        throw new OraclePropertyGraphException("Value must be an instance of OracleTextQueryObject");
      }
    // Validation happens before this cast, so the cast cannot fail here.
    otqo = (OracleTextQueryObject)query;

    OracleVertexIteratorImpl iterator = null;

    try
    {
      // Projected vertex columns come from the graph; score(label) is added as an extra column
      // only when a text query is present.
      StringBuilder sbQuery = new StringBuilder().append("select ").append(opg.getVerticesProjectedVars());

      if (otqo != null)
        sbQuery.append(", score(").append(otqo.getScore()).append(") ");

      sbQuery.append(" from ").append(opg.getVertexTabName());

      // Unlike the keyed overload, K is matched against otqo.getKey(), not a separate argument,
      // and the datatype comes only from the query object.
      if (otqo != null)
      {
        sbQuery.append(" where contains(V, ?").append(", 1) ");
        if (OracleTextQueryObject.ScoreRange.POSITIVE.equals(otqo.getScoreRange()))
          sbQuery.append(" > 0");
        else
          sbQuery.append(" < 0");

        sbQuery.append(" and K = ? ");
        if (otqo.getDatatypeClass() != null)
          sbQuery.append(" and T = ? ");

        sbQuery.append(" order by ").append(" score(").append(otqo.getScore()).append(") ");

        if (OracleTextQueryObject.Direction.ASC.equals(otqo.getOrderByDirection()))
          sbQuery.append(" ASC");
        else if (OracleTextQueryObject.Direction.DESC.equals(otqo.getOrderByDirection()))
          sbQuery.append(" DESC");

        sbQuery.append(", ").append(getDocIdentifier());
      }
      else
      {
        // There is no key filter here: with no query object there is no key to bind, so all vertex
        // rows come back ordered by vid.
        sbQuery.append(" order by ").append(getDocIdentifier());
      }

      if(ms_log.isDebugEnabled())
      {
        ms_log.debug( "get: query ", sbQuery.toString());
      }

      if(ms_bShowProgress)
      {
        ms_log.info( "get: query ", sbQuery.toString());
        if(otqo != null)
          ms_log.info( "get: query value ", otqo.getQueryBody());
      }

      int idx = 1;

      ps = opg.getOracle().getConnection().prepareStatement(sbQuery.toString());

      boolean bSkipFormNCharSetting = opg.getSkipFormNCharSettingForTextQuery();
      if (otqo != null)
      {
        if(!bSkipFormNCharSetting) {
          ((OraclePreparedStatement) ps).setFormOfUse(idx, OraclePreparedStatement.FORM_NCHAR);
        }
        ps.setString(idx++, otqo.getQueryBody());

        if(!bSkipFormNCharSetting) {
          ((OraclePreparedStatement) ps).setFormOfUse(idx, OraclePreparedStatement.FORM_NCHAR);
        }
        ps.setString(idx++, otqo.getKey());

        if (otqo.getDatatypeClass() != null) {
          // The datatype prefix is the last placeholder, so idx is not advanced afterwards.
          ps.setInt(idx, getDatatypePrefix(otqo.getDatatypeClass()));
        }
      }
      rs = ps.executeQuery();
      // On success rs and ps stay open; the iterator is built over rs and gets the graph's fetch
      // size.
      iterator = new OracleVertexIteratorImpl(opg, rs, null);
      iterator.setQueryFetchSize(opg.getQueryFetchSize());
    }//end try
    catch (SQLException e)
    {
      ms_log.error("get(Object):", e);
      OracleElementIteratorImpl.quietlyCloseResultSetAndStmt(rs, ps);
      throw new OraclePropertyGraphException(e);
    }
    finally
    {
      ms_log.debug("get(Object): done .................... ");
    }//end try-catch-finally

    return iterator;

  }//end get(Object)

  /**
   * Deprecated lookup by an explicit key with an optional text query. The key is bound in every
   * case. The datatype filter comes from dtValue or, in the text branch only, from otqo. Pending
   * changes are committed first, and an iterator over the open result set is returned.
   */
  @Deprecated
  @Override
  public CloseableIterator<OracleVertexBase> get(String key, Object value, Class dtValue, boolean bIndexSync)
  {
    ResultSet rs = null;
    PreparedStatement ps = null;
    ms_log.debug("get: started");
    OraclePropertyGraph opg = (OraclePropertyGraph)m_opg;

    OracleTextQueryObject otqo = null;

    if (value == null || "*".equals(value))
      value = (OracleTextQueryObject)null;
    else
      if (!(value == null || value instanceof OracleTextQueryObject)) {
        throw new OraclePropertyGraphException("Value must be an instance of OracleTextQueryObject");
      }
    if(ms_bDebug)
      ms_log.debug("get: flush graph updates before get operation");
    // Validation runs before the commit, so an invalid value fails without flushing updates.
    m_opg.commit();
    otqo = (OracleTextQueryObject)value;

    OracleVertexIteratorImpl iterator = null;

    try
    {
      StringBuilder sbQuery = new StringBuilder().append("select ").append(opg.getVerticesProjectedVars());

      if (otqo != null)
        sbQuery.append(", score(").append(otqo.getScore()).append(") ");

      sbQuery.append(" from ").append(opg.getVertexTabName());

      if (otqo != null)
      {
        sbQuery.append(" where contains(V, ?").append(", 1) ");
        if (OracleTextQueryObject.ScoreRange.POSITIVE.equals(otqo.getScoreRange()))
          sbQuery.append(" > 0");
        else
          sbQuery.append(" < 0");

        sbQuery.append(" and K = ? ");
        // In the text branch either datatype source adds T, while the plain branch below checks
        // dtValue alone; the bind code agrees with both because otqo is null in the plain case.
        if ((dtValue != null) || (otqo.getDatatypeClass() != null))
          sbQuery.append(" and T = ? ");

        sbQuery.append(" order by ").append(" score(").append(otqo.getScore()).append(") ");

        if (OracleTextQueryObject.Direction.ASC.equals(otqo.getOrderByDirection()))
          sbQuery.append(" ASC");
        else if (OracleTextQueryObject.Direction.DESC.equals(otqo.getOrderByDirection()))
          sbQuery.append(" DESC");

        sbQuery.append(", ").append(getDocIdentifier());
      }
      else
      {
        sbQuery.append(" where K = ? ");
        if (dtValue != null)
          sbQuery.append(" and T = ? ");
        sbQuery.append(" order by ").append(getDocIdentifier());
      }

      if(ms_bShowProgress)
      {
        ms_log.info( "get: query ", sbQuery.toString());
        if(otqo != null)
          ms_log.info( "get: query value ", otqo.getQueryBody());
      }

      // This info line is logged whether or not progress display is enabled.
      ms_log.info( "get: query ", sbQuery.toString());

      int idx = 1;

      ps = opg.getOracle().getConnection().prepareStatement(sbQuery.toString());

      boolean bSkipFormNCharSetting = opg.getSkipFormNCharSettingForTextQuery();
      if (otqo != null)
      {
        if(!bSkipFormNCharSetting) {
          ((OraclePreparedStatement) ps).setFormOfUse(idx, OraclePreparedStatement.FORM_NCHAR);
        }
        ps.setString(idx++, otqo.getQueryBody());
      }

      if(!bSkipFormNCharSetting) {
        ((OraclePreparedStatement) ps).setFormOfUse(idx, OraclePreparedStatement.FORM_NCHAR);
      }
      ps.setString(idx++, key);

      // Same precedence as in count: dtValue wins over the query object's datatype.
      if (dtValue != null)
      {
        ps.setInt(idx++, getDatatypePrefix(dtValue));
      }
      else
      {
        if ((otqo != null) && (otqo.getDatatypeClass() != null)) {
          ps.setInt(idx++, getDatatypePrefix(otqo.getDatatypeClass()));
        }
      }
      rs = ps.executeQuery();
      iterator = new OracleVertexIteratorImpl(opg, rs, null);
      iterator.setQueryFetchSize(opg.getQueryFetchSize());
    }
    catch (SQLException e)
    {
      ms_log.error("get:", e);
      OracleElementIteratorImpl.quietlyCloseResultSetAndStmt(rs, ps);
      throw new OraclePropertyGraphException(e);
    }
    finally
    {
      ms_log.debug("get: done .................... ");
    }

    return iterator;
  }//end get(String, Object, Class, boolean)


  /**
   * ONLY RDBMS
   * @param connections
   * @param query
   * @param iStartPartitionId
   * @return
   */
  @Deprecated
  public CloseableIterator<OracleVertexBase>[] getPartitioned(Object[] connections, Object query,
    int iStartPartitionId)
  {
    // Runs one query per connection slot and returns one iterator per slot. For a table-backed
    // graph, slot idx reads partition p(idx+1+iStartPartitionId). For a virtual graph every slot
    // reads the whole table and keeps rows whose vid modulo the slot count equals idx. Key and
    // datatype filters come from the query object and are added only when set.
    ms_log.debug("getPartitioned: start");
    OraclePropertyGraph opg = (OraclePropertyGraph)m_opg;

    // Each element must be a java.sql.Connection or the cast throws ClassCastException;
    // connArray[idx] serves slot idx.
    Connection[] connArray = new Connection[connections.length];
    {
      for(int i = 0; i < connArray.length; i++)
        connArray[i] = (Connection)connections[i];
    }

    //first, undercover the connection array size
    int iArraySize = connArray.length;
    if (iArraySize < 1)
      throw new IllegalArgumentException("The connection array size is less than 1");

    OracleTextQueryObject otqo = null;
    if (query == null || "*".equals(query))
      query = (OracleTextQueryObject)null;
    else
      if (!(query == null || query instanceof OracleTextQueryObject)) {
        throw new OraclePropertyGraphException("Value must be an instance of OracleTextQueryObject");
      }
    if(ms_bDebug)
      ms_log.debug("getPartitioned: flush graph updates before get operation");
    m_opg.commit();

    // otqo is null here for a null or "*" query, which leaves each slot with only the partition or
    // modulo restriction.
    otqo = (OracleTextQueryObject)query;

    ResultSet[] rsArray = null;
    PreparedStatement[] stmtArray = null;
    Iterator<OracleVertexBase>[] iteratorArray = null;

    try
    {
      // check whether we need to rewrite the connection array size
      boolean isView = opg.isVirtualPropertyGraph();

      // For a partitioned table the slot count is trimmed so no slot points past the last
      // partition. Example: 4 connections, start 2 and 5 partitions give 4+2 > 5, so 3 slots read
      // p3, p4 and p5 and the fourth connection is not used. A start at or past the partition
      // count leaves no usable slot.
      if ( (!isView) && ((iArraySize+iStartPartitionId) > opg.getVertexPartitionsNumber()) )
        iArraySize = opg.getVertexPartitionsNumber() - iStartPartitionId;

      rsArray = new ResultSet[iArraySize];
      stmtArray = new PreparedStatement[iArraySize];
      // All three arrays share the trimmed size, so slot idx uses connArray[idx], stmtArray[idx]
      // and rsArray[idx].
      iteratorArray = new Iterator[iArraySize];

      for (int idx = 0; idx < iArraySize; idx++)
      {
        try
        {
          StringBuilder sbQuery = null;

          if (!isView) {

             // The parallel(1) hint asks the database to run each slot's query serially; the
             // parallelism comes from the separate connections.
             sbQuery = new StringBuilder().append("select /*+ parallel(1) */ ")
                                              .append(opg.getVerticesProjectedVars());

            if (otqo != null)
              sbQuery.append(", score(").append(otqo.getScore()).append(") ");

            sbQuery.append(" from ").append(" ( select * from ").append(opg.getVertexTabName())
                   .append(" partition (p").append(idx + 1 + iStartPartitionId).append(") ) t ");

            if (otqo != null)
            {
              sbQuery.append(" where contains(V, ?").append(", 1) ");
              if (OracleTextQueryObject.ScoreRange.POSITIVE.equals(otqo.getScoreRange()))
                sbQuery.append(" > 0");
              else
                sbQuery.append(" < 0");

              // K and T are appended only when the query object sets them, and the bind block
              // below checks the same two conditions in the same order.
              if (otqo.getKey() != null)
                sbQuery.append(" and K = ? ");
              if (otqo.getDatatypeClass() != null)
                sbQuery.append(" and T = ? ");

              sbQuery.append(" order by ").append(" score(").append(otqo.getScore()).append(") ");

              if (OracleTextQueryObject.Direction.ASC.equals(otqo.getOrderByDirection()))
                sbQuery.append(" ASC");
              else if (OracleTextQueryObject.Direction.DESC.equals(otqo.getOrderByDirection()))
                sbQuery.append(" DESC");

              sbQuery.append(", ").append(getDocIdentifier());
            }
            else
            {
              sbQuery.append(" order by ").append(getDocIdentifier());
            }//end if-else

          } else {

            sbQuery = new StringBuilder().append("select ")
                           .append(" /*+ parallel(1) ").append(" */ ")
                           .append(opg.getVerticesProjectedVars());

            if (otqo != null)
              sbQuery.append(", score(").append(otqo.getScore()).append(") ");

            // Virtual graphs have no partitions, so iStartPartitionId is ignored and iArraySize
            // keeps the full connection count.
            sbQuery.append(" from ").append(" ( select * from ").append(opg.getVertexTabName()).append(" ) t ");

            if (otqo != null)
            {
              sbQuery.append(" where contains(V, ?").append(", 1) ");
              if (OracleTextQueryObject.ScoreRange.POSITIVE.equals(otqo.getScoreRange()))
                sbQuery.append(" > 0");
              else
                sbQuery.append(" < 0");

              if (otqo.getKey() != null)
                sbQuery.append(" and K = ? ");
              if (otqo.getDatatypeClass() != null)
                sbQuery.append(" and T = ? ");

              // Splits rows among slots by vid: with 3 slots, vid 7 gives 7 mod 3 = 1 and matches
              // only in slot 1. The slot count and index are inlined, not bound, so they add no
              // placeholder.
              sbQuery.append(" and mod(" + getDocIdentifier() + ", " + iArraySize + ")=" + idx);

              sbQuery.append(" order by ").append(" score(").append(otqo.getScore()).append(") ");

              if (OracleTextQueryObject.Direction.ASC.equals(otqo.getOrderByDirection()))
                sbQuery.append(" ASC");
              else if (OracleTextQueryObject.Direction.DESC.equals(otqo.getOrderByDirection()))
                sbQuery.append(" DESC");

              sbQuery.append(", ").append(getDocIdentifier());
            }
            else
            {
              sbQuery.append(" where mod(" + getDocIdentifier() + ", "
                             + iArraySize + ")=" + idx);

               sbQuery.append(" order by ").append(getDocIdentifier());
            }//end if-else

          }//end if-else

          // This check reads Parameters at call time, while the block after it uses the flag fixed
          // at class load.
          if (ms_log.isInfoEnabled() &&
              Parameters.getInstance().showProgress())
            ms_log.info("getPartitioned: [PQ] query " + idx + " = ",
              sbQuery.toString());

          if(ms_bShowProgress)
          {
             ms_log.info( "get: query ", sbQuery.toString());
             if(otqo != null)
               ms_log.info( "get: query value ", otqo.getQueryBody());
          }

          // Each slot's statement is prepared on that slot's own connection.
          stmtArray[idx] = connArray[idx].prepareStatement(sbQuery.toString());

          boolean bSkipFormNCharSetting = opg.getSkipFormNCharSettingForTextQuery();
          int idxStmt = 1;

          // Bind order matches the appended text: query body, then key if set, then datatype if
          // set.
          if (otqo != null)
          {
            if(!bSkipFormNCharSetting) {
              ((OraclePreparedStatement)stmtArray[idx]).setFormOfUse(idxStmt, OraclePreparedStatement.FORM_NCHAR);
            }
            stmtArray[idx].setString(idxStmt++, otqo.getQueryBody());
            if (otqo.getKey() != null) {
              if(!bSkipFormNCharSetting) {
                ((OraclePreparedStatement)stmtArray[idx]).setFormOfUse(idxStmt, OraclePreparedStatement.FORM_NCHAR);
              }
              stmtArray[idx].setString(idxStmt++, otqo.getKey());
            }
            if (otqo.getDatatypeClass() != null) {
              // The datatype prefix is the last placeholder, so idxStmt is not advanced.
              stmtArray[idx].setInt(idxStmt, getDatatypePrefix(otqo.getDatatypeClass()));
            }
          }
          rsArray[idx] = stmtArray[idx].executeQuery();
        }
        catch (SQLException e)
        {
          ms_log.error("getPartitioned: ", e);
          // The result sets and statements of this slot and all earlier slots are closed here
          // before the exception is rethrown.
          for (int j = 0; j <= idx; j++)
            OracleElementIteratorImpl.quietlyCloseResultSetAndStmt(rsArray[j],
              stmtArray[j]);
          throw new OraclePropertyGraphException(e);
        }
      }//end for
      // The result sets are handed over open and the graph builds the per-slot vertex iterators
      // from them; SQLException from this call or from the partition count lookup reaches the
      // outer handler.
      iteratorArray = opg.verticesPartitioned(rsArray, true, null, null);

    }//end try
    catch (SQLException e)
    {
      ms_log.error("getPartitioned: ", e);
      throw new OraclePropertyGraphException(e);
    }
    finally
    {
      ms_log.debug("getPartitioned: done .................... ");
    }

    // Copies into a CloseableIterator array to match the return type; each element must already be
    // a CloseableIterator or Arrays.copyOf throws ArrayStoreException.
    return java.util.Arrays.copyOf(iteratorArray, iteratorArray.length, CloseableIterator[].class);
  }//end getPartitioned(Object[], Object, int)


  @Deprecated
  @Override
  public CloseableIterator<OracleVertexBase>[] getPartitioned(Object[] connections, String key, Object value,
    Class dtValue, boolean bIndexSync, int iStartPartitionId)
  {
    // Keyed partitioned variant: same slot layout as getPartitioned(Object[], Object, int), but
    // the key argument is always filtered and bound, and the datatype comes from dtValue or otqo,
    // with dtValue preferred.
    ms_log.debug("getPartitioned: start");
    OraclePropertyGraph opg = (OraclePropertyGraph)m_opg;

    Connection[] connArray = new Connection[connections.length];
    {
      for(int i = 0; i < connArray.length; i++)
        connArray[i] = (Connection)connections[i];
    }

    //first, undercover the connection array size
    int iArraySize = connArray.length;
    if (iArraySize < 1)
      throw new IllegalArgumentException(
        "The connection array size is less than 1");

    // null or "*" drops the text filter, but the key condition remains in every generated query.
    OracleTextQueryObject otqo = null;
    if (value == null || "*".equals(value))
      value = (OracleTextQueryObject)null;
    else
      if (!(value == null || value instanceof OracleTextQueryObject)) {
        throw new OraclePropertyGraphException(
          "Value must be an instance of OracleTextQueryObject");
      }

    if(ms_bDebug)
      ms_log.debug("get: flush graph updates before get operation");
    // Pending updates are committed once, before any slot query is prepared.
    m_opg.commit();
    otqo = (OracleTextQueryObject)value;

    ResultSet[] rsArray = null;
    PreparedStatement[] stmtArray = null;
    Iterator<OracleVertexBase>[] iteratorArray = null;

    try
    {
      // check whether we need to rewrite the connection array size
      boolean isView = opg.isVirtualPropertyGraph();

      // Same trimming as the other overload: slots past the last partition after iStartPartitionId
      // are dropped for table-backed graphs.
      if ((!isView) && (iArraySize + iStartPartitionId > opg.getVertexPartitionsNumber()))
        iArraySize = opg.getVertexPartitionsNumber() - iStartPartitionId;

      rsArray = new ResultSet[iArraySize];
      stmtArray = new PreparedStatement[iArraySize];
      iteratorArray = new Iterator[iArraySize];

      for (int idx = 0; idx < iArraySize; idx++)
      {
        try
        {
          StringBuilder sbQuery = null;

          // Four query shapes follow: partition or modulo split, each with or without a text
          // condition; all of them contain exactly one K placeholder.
          if (!isView){

            sbQuery = new StringBuilder().append("select /*+ parallel(1) */ ")
                                              .append(opg.getVerticesProjectedVars());

            if (otqo != null)
              sbQuery.append(", score(").append(otqo.getScore()).append(") ");

            sbQuery.append(" from ").append(" ( select * from ").append(opg.getVertexTabName())
                   .append(" partition (p").append(idx + 1 + iStartPartitionId).append(") ) t ");

            if (otqo != null)
            {
              sbQuery.append(" where contains(V, ?").append(", 1) ");
              if (OracleTextQueryObject.ScoreRange.POSITIVE.equals(otqo.getScoreRange()))
                sbQuery.append(" > 0");
              else
                sbQuery.append(" < 0");

              sbQuery.append("and K = ? ");
              if ((dtValue != null) || ((otqo != null) && (otqo.getDatatypeClass() != null)))
                sbQuery.append(" and T = ? ");

              sbQuery.append(" order by ").append(" score(").append(otqo.getScore()).append(") ");

              if (OracleTextQueryObject.Direction.ASC.equals(otqo.getOrderByDirection()))
                sbQuery.append(" ASC");
              else if (OracleTextQueryObject.Direction.DESC.equals(otqo.getOrderByDirection()))
                sbQuery.append(" DESC");

              sbQuery.append(", ").append(getDocIdentifier());
            }
            else
            {
              sbQuery.append("where K = ? ");
              if ((dtValue != null) || ((otqo != null) && (otqo.getDatatypeClass() != null)))
                sbQuery.append(" and T = ? ");

              sbQuery.append(" order by ").append(getDocIdentifier());
            }//end if-else

          } else {

              sbQuery = new StringBuilder().append("select ").append(" /*+ parallel(1) ").append(" */ ")
                              .append(opg.getVerticesProjectedVars());

              if (otqo != null)
                sbQuery.append(", score(").append(otqo.getScore()).append(") ");

              sbQuery.append(" from ").append(" ( select * from ").append(opg.getVertexTabName()).append(" ) t ");

              if (otqo != null)
              {
                sbQuery.append(" where contains(V, ?").append(", 1) ");
                if (OracleTextQueryObject.ScoreRange.POSITIVE.equals(otqo.getScoreRange()))
                  sbQuery.append(" > 0");
                else
                  sbQuery.append(" < 0");

                // In the virtual case the modulo term comes before the key filter; placeholder
                // order is still text, key, datatype, because the modulo term has no placeholders.
                sbQuery.append(" and mod(" + getDocIdentifier() + ", " + iArraySize + ")=" + idx)
                       .append(" and K = ? ");

                if ((dtValue != null) || ((otqo != null) && (otqo.getDatatypeClass() != null)))
                  sbQuery.append(" and T = ? ");

                sbQuery.append(" order by ").append(" score(").append(otqo.getScore()).append(") ");

                if (OracleTextQueryObject.Direction.ASC.equals(otqo.getOrderByDirection()))
                  sbQuery.append(" ASC");
                else if (OracleTextQueryObject.Direction.DESC.equals(otqo.getOrderByDirection()))
                  sbQuery.append(" DESC");

                sbQuery.append(", ").append(getDocIdentifier());
              }
              else
              {
                // Without a text query the key is still required here, unlike the object-based
                // overload.
                sbQuery.append(" where mod(" + getDocIdentifier() + ", "
                               + iArraySize + ")=" + idx)
                   .append(" and K = ? ");


              if ((dtValue != null) || ((otqo != null) && (otqo.getDatatypeClass() != null)))
                sbQuery.append(" and T = ? ");

                sbQuery.append(" order by ").append(getDocIdentifier());
              }//end if-else


          }//end if-else


          if (ms_log.isInfoEnabled() &&
              Parameters.getInstance().showProgress())
            ms_log.info("getPartitioned: [PQ] query " + idx + " = ",
              sbQuery.toString());

          if(ms_bShowProgress)
          {
            ms_log.info( "get: query ", sbQuery.toString());
            if(otqo != null)
              ms_log.info( "get: query value ", otqo.getQueryBody());
          }

          boolean bSkipFormNCharSetting = opg.getSkipFormNCharSettingForTextQuery();
          stmtArray[idx] = connArray[idx].prepareStatement(sbQuery.toString());

          int idxStmt = 1;

          if (otqo != null)
          {
            if(!bSkipFormNCharSetting) {
              ((OraclePreparedStatement)stmtArray[idx])
                .setFormOfUse(idxStmt, OraclePreparedStatement.FORM_NCHAR);
            }
            stmtArray[idx].setString(idxStmt++, otqo.getQueryBody());
          }

          // The key is bound in every case, matching the K condition in all four query shapes
          // above.
          if(!bSkipFormNCharSetting) {
            ((OraclePreparedStatement)stmtArray[idx])
              .setFormOfUse(idxStmt, OraclePreparedStatement.FORM_NCHAR);
          }
          stmtArray[idx].setString(idxStmt++, key);

          // dtValue wins over the query object's datatype, and only one T value is bound.
          if (dtValue != null)
          {
            stmtArray[idx].setInt(idxStmt++, getDatatypePrefix(dtValue));
          }
          else
          {
            if ((otqo != null) && (otqo.getDatatypeClass() != null)) {
              stmtArray[idx].setInt(idxStmt++, getDatatypePrefix(otqo.getDatatypeClass()));
            }
          }
          // Each slot executes in turn, so a failure in slot 2 happens after slots 0 and 1 already
          // hold open result sets.
          rsArray[idx] = stmtArray[idx].executeQuery();
        }
        catch (SQLException e)
        {
          ms_log.error("getPartitioned ", e);
          // On failure, slots 0 through idx are closed before rethrowing; later slots were never
          // opened.
          for (int j = 0; j <= idx; j++)
            OracleElementIteratorImpl.quietlyCloseResultSetAndStmt(rsArray[j], stmtArray[j]);
          throw new OraclePropertyGraphException(e);
        }
      }//end for
      iteratorArray = opg.verticesPartitioned(rsArray, true, null, null);

    }//end try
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
  }//end getPartitioned(Object[], String, Object, Class, boolean, int)


  /**
   * The index name doubles as the directory name.
   */
  public String getDirectoryName() {
    return getIndexName();
  }

  /**
   * vid is the document identifier in every query here: the count target, the secondary sort key
   * and the modulo split for virtual graphs.
   */
  public String getDocIdentifier()
  {
    return "vid";
  }

  /**
   * Reports the vertex partition count as the shard count; unlike getPartitionsNumber, a
   * SQLException is rethrown wrapped instead of being replaced by 1.
   */
  public int getTotalShards()
  {
    try
    {
      return ((OraclePropertyGraph)m_opg).getVertexPartitionsNumber();
    }
    catch (SQLException e)
    {
      throw new OraclePropertyGraphException(e);
    }
  }

  //(graph_owner, graph_name, pref_owner, datastore, filter_p, storage, wordlist,
  //  stoplist, lexertype, dop, options)
  private String m_szReindexStmt = "begin opg_apis.create_vertices_text_idx(:1, :2, :3, :4, :5, :6, :7, :8, :9, :10, :11); end;";
  

  /**
   *Use Vertex_Table
   */
  public final void reindexElements(String key)
  {
    // Rebuilds the vertex text index with one PL/SQL call on the graph's connection, passing graph
    // owner, graph name and the index parameters. Only the callable statement is closed
    // afterwards; the connection stays with the graph.
    CallableStatement cs = null;
    OraclePropertyGraph opg = (OraclePropertyGraph)m_opg;

    try
    {
      cs = opg.getOracle().getConnection()
                 .prepareCall(m_szReindexStmt);

      if(ms_bShowProgress)
        ms_log.info("reindexElements: DOP used is ", getIndexParameters().getDOP());

      // Binds 1 to 11 must stay aligned with the argument list in m_szReindexStmt; a shift would
      // pass, for example, the stop list as the word list.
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
      
      if(ms_bShowProgress)
        ms_log.info("reindexElements: executing statement ", m_szReindexStmt);

      cs.execute();
      ms_log.debug("reindexElements: done");
    }//end try
    catch(SQLException sqle)
    {
      // Each known error code only picks how the failure is logged; every code except 955 still
      // ends in the rethrow below.
      if(sqle.getErrorCode() == 910) // ORA-00910: specified length too long for its datatype
      {
        ms_log.error("reindexElements: Please enable 32K maximum length support to avoid the following error. ", sqle);
      }
      else if (sqle.getErrorCode() == 1031) // ORA-01031: insufficient privileges
      {
        ms_log.debug("reindexElements: ", sqle);
      }
      else if (sqle.getErrorCode() == 955) // ORA-00955: name is already used by an existing object
      {
        // For 955 the method returns normally, so an index that already exists counts as success.
        ms_log.debug("reindexElements: name is already used in existing object, ignore. Exception is ", sqle);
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
      // Closing in finally releases the statement on success, on the early return and when
      // rethrowing.
      OracleElementIteratorImpl.quietlyCloseStmt(cs);
    }//end try-finally
  }//end reindexElements


  /**
   * Takes graph owner and graph name; the same PL/SQL text also appears inline in the debug
   * message at the start of dropIndex.
   */
  private String m_szdropIndexStmt = " begin opg_apis.drop_vertices_text_idx(:1, :2); end;";

  @Override
  public void dropIndex()
  {
    // Drops the vertex text index for this graph's owner and name through PL/SQL; the statement is
    // closed in finally and the connection stays open.
    CallableStatement cs = null;
    OraclePropertyGraph opg = (OraclePropertyGraph)m_opg;

    try
    {
      ms_log.debug("dropIndex: started with  begin opg_apis.drop_vertices_text_idx(:1, :2); end;");
      cs = opg.getOracle().getConnection()
                 .prepareCall(m_szdropIndexStmt);

      cs.setString(1, opg.getGraphOwner());
      cs.setString(2, opg.getGraphName());

      if(ms_bDebug)
        ms_log.debug("dropIndex: executing statement ", m_szdropIndexStmt);
      cs.execute();
      ms_log.debug("dropIndex: done");
    }//end try
    catch(SQLException sqle)
    {
      if(sqle.getErrorCode() == 910) // ORA-00910: specified length too long for its datatype
      {
        ms_log.error("dropIndex: Please enable 32K maximum length support to avoid the following error. ", sqle);
      }
      else if (sqle.getErrorCode() == 1031) // ORA-01031: insufficient privileges
      {
        ms_log.debug("dropIndex: ", sqle);
      }
      else if (sqle.getErrorCode() == 1418) // ORA-01418: specified index does not exist
      {
        // A missing index returns without throwing, so dropping twice does not fail; 910, 1031 and
        // any other code are logged and rethrown.
        ms_log.debug("reindexElements: specified index does not exist, ignore. Exception is ", sqle);
        return;
      }
      else
        ms_log.error("reindexElements: ", sqle);

      throw new OraclePropertyGraphException(sqle);
    }
    finally
    {
      OracleElementIteratorImpl.quietlyCloseStmt(cs);
    }//end try-finally

  }//end dropIndex

}//end RDBMSOracleTextVertexAutoIndex
