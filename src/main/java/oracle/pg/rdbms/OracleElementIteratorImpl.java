/*
 * Holds the state that concrete element iterators share: the graph, the JDBC result set, the
 * optimization flag, the fetch size, the cache-skip setting and the row counters, all set by the
 * constructor or setters before iteration. close() releases the result set once and disposes the
 * graph when it is a transient instance. The static helpers only pass closing on to
 * OraclePropertyGraphUtils.
 */
package oracle.pg.rdbms;

import java.sql.ResultSet;
import java.sql.Statement;

import oracle.pg.common.OraclePropertyGraphBase;
import oracle.pg.common.SimpleLog;

/**
 * Property Graph Elements (Edge/Vertex) Iterator. Implements elements iterator
 * that maintains the db ResultSet and read/inflate on demand.
 * 
 *
 */
public abstract class OracleElementIteratorImpl extends OracleCommonIteratorImpl
{

  static SimpleLog ms_log = SimpleLog.getLog(OracleElementIteratorImpl.class);

  protected OraclePropertyGraph m_opg = null;

  protected int queryFetchSize = 1000;
  protected OraclePropertyGraphBase.OptimizationFlag m_optFlag = null;

  protected long m_lCount = 0;
  protected long m_lPrevTime = System.currentTimeMillis();
  
  protected OracleElementIteratorImpl()
  {
    super();
  }

  protected OracleElementIteratorImpl(OraclePropertyGraph opg, ResultSet rs,
                                      OraclePropertyGraphBase.OptimizationFlag flag)
  {
    m_opg = opg;
    this.rs = rs;
    m_optFlag = flag;

    // Both cursor flags start false, so no row counts as fetched or exhausted yet.
    bNextInovked = false;
    bNextExhausted = false;

    ms_log.debug("constructor: done");
  }
  
  static void quietlyCloseResultSet(final ResultSet rs) 
  {
    OraclePropertyGraphUtils.quietlyCloseResultSet(rs);
  }

  public static void quietlyCloseResultSetAndStmt(final ResultSet rs, final Statement stmt) {
    OraclePropertyGraphUtils.quietlyCloseResultSetAndStmt(rs, stmt);
  }

  static void quietlyCloseResultSetAndStmt(final ResultSet rs) {
    OraclePropertyGraphUtils.quietlyCloseResultSetAndStmt(rs);
  }

  public static void quietlyCloseStmt(final Statement stmt) {
    OraclePropertyGraphUtils.quietlyCloseStmt(stmt);
  }  
  
  /**
   * Subclasses pass this value through getSkipStoreToCache into the element getInstance calls they
   * make.
   */
  protected boolean m_bSkipStoreToCache = false;
  
  protected boolean getSkipStoreToCache() {
    return m_bSkipStoreToCache;
  }

  protected void setSkipStoreToCache( boolean b ) {
    if( ms_log.isDebugEnabled() )
      ms_log.debug("setSkipStoreToCache: new value " + b );
    m_bSkipStoreToCache = b;
  }
  
  
  /**
   * Return associated property graph instance 
   * @return OraclePropertyGraph property graph
   */
  public OraclePropertyGraph getPropertyGraph()
  {
    return m_opg;
  }
  
  protected boolean m_bClosed = false;

  /**
   * releases iterator resources
   */
  public void close()
  {
    // m_bClosed makes close idempotent, so the result set is released and the graph disposed at
    // most once.
    if( m_bClosed ) {
      return;
    }

    ms_log.debug("close: started");

    safeCloseAndDeregisterIfNeeded(rs); rs = null;

    m_bClosed = true;

    // A transient graph instance is disposed when this iterator closes, so the graph must not be
    // used after close.
    if( m_opg.isTransientPropertyGraphInstance()  ) {
      ms_log.debug("close instance ", m_opg);
      m_opg.dispose();
    }

    ms_log.debug("close: done");
  }
}
