/*
 * Turns a JDBC result set of edge rows into OracleEdge objects, one per next() call. All rows for
 * one edge ID arrive one after another, one row per property, and are folded into the same edge.
 * An optimization flag sets how much of each row is read, from nothing up to IDs, labels and
 * endpoint vertices; each flagged path returns after a single row. The inherited hasNext,
 * moveCursor and timeout checks drive the cursor. After each full edge, counters are updated,
 * throughput may be printed, and iterators that share an AtomicLong array sleep so slower peers
 * can catch up.
 */
package oracle.pg.rdbms;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.NoSuchElementException;
import java.util.concurrent.atomic.AtomicLong;

import oracle.pg.common.CloseableIterator;
import oracle.pg.common.OracleEdgeBase;
import oracle.pg.common.OraclePropertyGraphBase;
import oracle.pg.common.SimpleLog;

/**
* Property Graph Edges Iterator. Implements edges iterator that maintains the
* db ResultSet and read/inflate on demand.
*
*/
public class OracleEdgeIteratorImpl extends OracleElementIteratorImpl
                                    implements CloseableIterator<OracleEdgeBase>  
{

  static SimpleLog ms_log = SimpleLog.getLog(OracleEdgeIteratorImpl.class);
  
  /**
   * Placeholder returned for every row under DO_NOT_CREATE_OBJECT, so callers can count rows
   * without building edges.
   */
  private OracleEdge EMPTY_EDGE = OracleEdge.getEmptyInstance();

  /**
   * Get the next graph element object
   * @return OracleEdge Edge object
   */
  @Override
  public OracleEdge next() 
  {
    if (ms_log.isDebugEnabled() &&
        Parameters.getInstance().isSuperVerboseOn())
      ms_log.debug("next: start");
    
    // hasNext is called here when the caller skipped it, so the cursor sits on a row before
    // reading; with no row left, NoSuchElementException is thrown.
    if( ! bNextInovked ) {
      boolean b = hasNext();
      if( ! b ) 
        throw new NoSuchElementException(
            MSG_ERR_NO_ELEM_TO_BE_CONSUMED.toString());
    }

    OracleEdge oe = null;
    try {
      // lPreviousID and ePrevious track the edge being built in this call; both start empty on
      // every call, so the first row read always starts a new edge.
      long lPreviousID = 0;
      OracleEdge ePrevious = null;

      while ( ! bNextExhausted ) {
        
        Long lEID = rs.getLong(1);

        // Each optimization-flag branch builds its result from the current row alone, moves past
        // that row and returns, so it skips the property columns, the counters and the balancer
        // below.
        if( m_optFlag != null && 
            m_optFlag.equals(OraclePropertyGraphBase.OptimizationFlag.DO_NOT_CREATE_OBJECT)) {
          moveCursor();
          return EMPTY_EDGE;
        }
        else if ( m_optFlag != null &&
             m_optFlag.equals(OraclePropertyGraphBase.OptimizationFlag.JUST_EDGE_ID)) {
          oe = OracleEdge.getInstance(m_opg, lEID, true, getSkipStoreToCache());
          oe.setCreatedWithOptFlag(true);
          moveCursor();
          return oe;
        }
        else if ( m_optFlag != null &&
            m_optFlag.equals(OraclePropertyGraphBase.OptimizationFlag.JUST_LABEL_EDGE_ID)) {
          String szLabel = rs.getString(2);
          // The stored EMPTY_LBL marker is mapped back to an empty label.
          if( szLabel != null && szLabel.equals(OracleEdge.EMPTY_LBL) )
            szLabel = "";
          oe = OracleEdge.getInstance(m_opg, lEID, szLabel, true, getSkipStoreToCache());
          oe.setCreatedWithOptFlag(true);
          moveCursor();
          return oe;
        }

        // Full rows hold the source and destination vertex IDs in columns 2 and 3, the label in 4
        // (read only with no flag or with JUST_LABEL_VERTEX_EDGE_ID), the property key in 5 and
        // the value in 6.
        Long lSVID = rs.getLong(2);
        Long lDVID = rs.getLong(3);

        String szLabel = null;;
        if( m_optFlag == null ||
            OraclePropertyGraphBase.OptimizationFlag.JUST_LABEL_VERTEX_EDGE_ID.equals(m_optFlag) ) {
          szLabel = rs.getString(4);
          if( szLabel != null && szLabel.equals(OracleEdge.EMPTY_LBL) )
            szLabel = "";
        }

        // A row with a new edge ID, seen after an edge has been built, ends this call without
        // moving the cursor, so that row is the first one read by the next call. Example: rows
        // with IDs 7, 7, 9 give edge 7 with two properties, and the cursor stays on the 9 row.
        if( ePrevious == null || lEID != lPreviousID ) {
          if( ms_log.isDebugEnabled() )
            ms_log.debug("next: a different Edge. ", lEID);

          if( ePrevious != null ) {
            break;
          }
          else {
              OracleVertex outVertex = OracleVertex.getInstance(m_opg, 
                                                          lSVID, true, getSkipStoreToCache());
              // Both endpoint vertices are marked partial because this row supplies only their
              // IDs.
              outVertex.setPartial(true);
              OracleVertex inVertex = OracleVertex.getInstance(m_opg, 
                                                         lDVID, true, getSkipStoreToCache());
              inVertex.setPartial(true);

              if ( m_optFlag != null &&
                   m_optFlag.equals(OraclePropertyGraphBase.OptimizationFlag.JUST_VERTEX_EDGE_ID)) {
                moveCursor();
                outVertex.setCreatedWithOptFlag(true);
                inVertex.setCreatedWithOptFlag(true);
                oe = OracleEdge.getInstance(m_opg, outVertex, inVertex, lEID, true, getSkipStoreToCache());
                oe.setCreatedWithOptFlag(true);
                return oe;
              }
              if ( m_optFlag != null &&
                   m_optFlag.equals(OraclePropertyGraphBase.OptimizationFlag.JUST_LABEL_VERTEX_EDGE_ID)) {
                moveCursor();
                outVertex.setCreatedWithOptFlag(true);
                inVertex.setCreatedWithOptFlag(true);
                oe = OracleEdge.getInstance(m_opg, outVertex, inVertex, szLabel, lEID, true, getSkipStoreToCache());
                oe.setCreatedWithOptFlag(true);
                return oe;
              }

              oe = OracleEdge.getInstance(m_opg, outVertex, inVertex, 
                                          szLabel, lEID, true, getSkipStoreToCache());

              lPreviousID = lEID;
          }
        }
        else {
          ms_log.debug("next: the same Edge. reuse");
          oe = ePrevious;
        }

        // Every full row adds one property to the current edge, whether it starts the edge or
        // repeats its ID; a null value adds nothing.
        ePrevious = oe;
        String szKey = rs.getString(5);
        Object val = OraclePropertyGraph.readObjFromResultSet(rs, 6, m_opg.getTreatTimestampTzAsStr());

        if( val != null ) {
          oe.property(szKey, val, true, true);
        }
        if( ms_log.isDebugEnabled() )
          ms_log.debug("next: oe ", oe.id());

        moveCursor();
      }

      // Runs once all rows of one edge are consumed. In graceful mode a timeout only sets
      // m_bTimedOut; otherwise checkQueryExecutionTimeOut is called.
      if( m_gracefulTimeout )
        m_bTimedOut = checkGracefulTimeout();
      else
        checkQueryExecutionTimeOut();
    } catch (Exception sqle) {
      ms_log.debug("next: Exception ", sqle);

      // The result set is closed on any failure, so this iterator cannot read further.
      safeCloseAndDeregisterIfNeeded(rs); rs = null;

      if( sqle instanceof SQLException )
      {
        // Error code 1013 is treated as a query timeout and recorded in m_bHitTimeoutAlready. In
        // graceful mode the edge built so far, which may be null, is returned instead of an
        // exception.
        if( ((SQLException) sqle).
          getErrorCode() == 1013 ) {
          m_bHitTimeoutAlready = true;
          ms_log.debug("next: Query timeout exception(1013)");
          if( m_gracefulTimeout )
            return oe;
        }
      }
      else {
        ms_log.debug("next: exception ", sqle);
      }

      throw new OraclePropertyGraphException(sqle);
    }
    
    // Only full edges get here. m_lCount is the running total, and m_lWindowCount is the count
    // since the last progress report.
    m_lCount++;
    m_lWindowCount++;

    if( m_lCount % 100000 == 0 && ms_bShowProgress ) {
      ms_log.info("next: progress to " + m_lCount + " in (ms) " + 
          (System.currentTimeMillis() - m_lPrevTime));
      m_lPrevTime = System.currentTimeMillis();
    }

    if( m_lCount % 100000 == 0 && ms_bShowProgress ) {

      long lDurationTime = System.currentTimeMillis() - m_lStartTime;
      long lWindowDurTime = System.currentTimeMillis() - m_lWindowStartTime;
      // Rates are per minute: 100000 edges over 50000 ms gives 100000*60*1000/50000 = 120000.
      long edgesPerMinute = (m_lCount*60)*1000 / lDurationTime;
      long edgesPerMinWindow = (m_lWindowCount*60)*1000 / lWindowDurTime;
      reportProgress ( edgesPerMinute, edgesPerMinWindow,  m_lCount, lDurationTime );
      
      m_lWindowCount = 0;
      m_lWindowStartTime = System.currentTimeMillis();      
    }
        
    
    // Every 100000 edges, an iterator that shares a progress array with at least one peer
    // publishes its own count at atomicIdx and compares it with the slowest peer.
    if( Parameters.getInstance().getUseIteratorBalancer() && 
         ( m_lCount % 100000 == 0 ) && // every 100K edges
        atomicLongArray != null && 
        atomicLongArray.length > 1 
     ) {
       
        atomicLongArray[ atomicIdx ].set( m_lCount ); 
        
        // find the slowest 
        double dAllProgress = 0;
        double dMin = Double.MAX_VALUE;
        double dMax = Double.MIN_VALUE;
        
        for( int iProgIdx = 0; iProgIdx < atomicLongArray.length; iProgIdx++ ) {
            double d = atomicLongArray[ iProgIdx ].doubleValue();
            if( d > dMax )
              dMax = d;
            if( d < dMin )
              dMin = d;
            dAllProgress += d;
        }
             
        dAllProgress /= ( (double) atomicLongArray.length );
       
        double dCurProgress = m_lCount; 
        
        if( ms_bShowProgress & ms_log.isInfoEnabled() )
          ms_log.info("next: relative progress: current thread=> " + 
            atomicLongArray[ atomicIdx ].longValue() + " , average " + (long)dAllProgress + " [ " + (long)dMin + " , " + (long) dMax );
        if( dCurProgress > dMin*1.2 )   {
          // have to adjust  
          
          try {
            // The pause grows with how far ahead this iterator is and is capped at 10 seconds.
            // Example: a current count of 200000 against a minimum of 100000 exceeds 1.2 times the
            // minimum and gives (200000/100001)*1000 = 1999 ms.
            long lWait = (long) ( ( dCurProgress / ( dMin + 1 ) )  * 1000.0 );
            if( lWait > 10*1000 )
              lWait = 10*1000;
         
            if( ms_bShowProgress & ms_log.isInfoEnabled() ) 
              ms_log.info("next: sleep ............................................... for a bit (in ms) " + lWait);
        
            Thread.currentThread().sleep( lWait );
          }
          catch( Throwable t ) {
           // A failed or interrupted sleep is only logged; the edge is still returned.
           ms_log.debug("next: sleep adjustment exception ", t);
          }
        }
        
    }
    
    return oe;
  }
  
  /**
   * These start times and the window counter feed the rates passed to reportProgress; the window
   * restarts after each report.
   */
  private long m_lStartTime = System.currentTimeMillis();
  private long m_lWindowStartTime = m_lStartTime;
  private long m_lWindowCount = 1;
  
  /**
   * Writes the progress line to standard output and to the log. Any failure while reporting is
   * swallowed, so iteration goes on.
   */
  private void reportProgress ( long elementsPerMin, long elementsPerMinWindow, long lLine, long lDurationTime ) {
  
    try {
      String szVal = "OracleElementIteratorImpl: load to " +
                     lLine + " , elementsPerMin " + elementsPerMin + " , elementsPerMinWindow " + elementsPerMinWindow +
                     " , lDurationTime_in_s " + (lDurationTime/1000);

      System.out.println(szVal);
      System.out.flush();
      ms_log.info(szVal);
    }
    catch(Throwable t) {
      if (ms_log.isDebugEnabled())
        ms_log.debug("reportProgress: ", t);
    }

  }
  
  /**
   * Read once when the class loads, so later changes to the parameter have no effect here.
   */
  static boolean ms_bShowProgress = Parameters.getInstance().showProgress();

  /**
   * Constructor 
   * @param opg PGQL, Property Graph subclass
   * @param rs JDBC ResultSet 
   * @param flag Optimization flag to use
   */
  public OracleEdgeIteratorImpl(OraclePropertyGraph opg, ResultSet rs, 
                                OraclePropertyGraphBase.OptimizationFlag flag)
  {
    super(opg, rs, flag);

    ms_log.debug("OracleEdgeIteratorImpl: constructor");

  }
  
  /**
   * The package-level constructors chain, each adding one setting on top of the previous one:
   * fetch size, then cache skipping, then the shared progress array and this iterator's slot in
   * it.
   */
  OracleEdgeIteratorImpl(OraclePropertyGraph opg, ResultSet rs, 
      OraclePropertyGraphBase.OptimizationFlag flag, int queryFetchSize) throws SQLException
{
 this(opg, rs, flag);
 setQueryFetchSize(queryFetchSize);
}

  OracleEdgeIteratorImpl(OraclePropertyGraph opg, ResultSet rs, 
      OraclePropertyGraphBase.OptimizationFlag flag, int queryFetchSize, boolean skipStoreToCache) throws SQLException
{
 this(opg, rs, flag, queryFetchSize);
 setSkipStoreToCache(skipStoreToCache);
}

  OracleEdgeIteratorImpl
    (OraclePropertyGraph opg, ResultSet rs, OraclePropertyGraphBase.OptimizationFlag flag, int queryFetchSize, boolean skipStoreToCache, 
      AtomicLong [] atomicLongArray, int atomicIdx ) throws SQLException {
    this(opg, rs, flag, queryFetchSize, skipStoreToCache);
 
    // atomicIdx must be a valid index into atomicLongArray whenever the balancer runs, because
    // next() writes to that slot.
    this.atomicLongArray = atomicLongArray;
    this.atomicIdx = atomicIdx;
  }
    
  private AtomicLong [] atomicLongArray = null;
  private int atomicIdx = 0;
}
