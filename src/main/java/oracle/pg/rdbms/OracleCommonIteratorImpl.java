/*
 * Walks a JDBC result set one row at a time on behalf of subclasses. hasNextInternal advances the
 * cursor only when no advance is pending (bNextInovked), and moveCursor advances after a row has
 * been consumed and records the end in bNextExhausted. Whenever the rows run out or an SQL error
 * occurs, the result set and its statement are closed and rs is set to null, so later
 * hasNextInternal calls return false. In graceful-timeout mode a timeout ends the iteration
 * quietly; otherwise it surfaces as an OraclePropertyGraphException.
 */
package oracle.pg.rdbms;

import java.sql.ResultSet;
import java.sql.SQLException;

import oracle.pg.common.OracleCommonIteratorBase;
import oracle.pg.common.SimpleLog;

/**
 * Base iterator that walks a JDBC <code>ResultSet</code>, closing it and its
 * statement once the rows are exhausted or an error occurs.
 */

public abstract class OracleCommonIteratorImpl extends OracleCommonIteratorBase {
  static SimpleLog ms_log = SimpleLog.getLog(OracleCommonIteratorImpl.class);
  /**
   * Read once when the class loads; it only decides whether moveCursor logs that it closed the
   * result set.
   */
  static boolean ms_bShowProgress = Parameters.getInstance().showProgress();

  protected OracleCommonIteratorImpl() {         
  }
  
  protected boolean m_bTreatTimestampTzAsStr = Parameters.getInstance().getTreatTimestampTzAsStr(); 
  /**
   * Null means there is no open cursor; every path that closes the result set also resets this to
   * null.
   */
  protected ResultSet  rs = null;
  /**
   * Kept even while rs is null so getQueryFetchSize can report it; the setter applies it to rs
   * only when a result set is open.
   */
  protected int queryFetchSize = 1000;
  
  /**
   * The field is updated before setFetchSize, so an SQLException from the driver leaves the new
   * value stored without it being applied to rs.
   */
  public void setQueryFetchSize(int size) throws SQLException{
    this.queryFetchSize = size;
    if(rs != null){
     rs.setFetchSize(size);
     if (ms_log.isDebugEnabled())
       ms_log.debug("setQueryFetchSize: size " + size);
    }
  }
  
  int getQueryFetchSize(){
    return this.queryFetchSize;
  }
    
  /**
   * Answers whether a row is available. It advances the cursor at most once per consumed row: a
   * repeated call without a consuming moveCursor in between answers from bNextExhausted instead of
   * calling rs.next again.
   */
  protected boolean hasNextInternal() {  
    if(ms_log.isDebugEnabled() && Parameters.getInstance().isSuperVerboseOn() )
       ms_log.debug("hasNextInternal: start"); 
    
    try {      
      
      // m_bTimedOut is refreshed below, after this test, so a graceful timeout found during this
      // call only stops the iteration on the next call.
      if(m_bTimedOut && m_gracefulTimeout){
        ms_log.debug("hasNextInternal: graceful timeout kicks in ");
        return false;
      }
        
      
      if(m_gracefulTimeout){
        m_bTimedOut = checkGracefulTimeout();
      }else{
        // This runs inside the try, so any exception it raises goes through the catch below and
        // closes the result set.
        checkQueryExecutionTimeOut();        
      }
                  
      if (rs==null) {
        ms_log.debug("hasNextInternal: rs is null");
        return false;        

      }
      if (!bNextInovked) {   
        if(ms_log.isDebugEnabled() && Parameters.getInstance().isSuperVerboseOn() )
           ms_log.debug("hasNextInternal: move cursor");
        boolean b = rs.next();
        if (b==false) {
          ms_log.debug("hasNextInternal: close statement");
          // Closing as soon as the rows end releases the statement without waiting for the caller
          // to close the iterator.
          safeCloseAndDeregisterIfNeeded(rs);                
          
          rs=null;
        }  
        bNextInovked = true;
        return b;
      }
      else {
        if(ms_log.isDebugEnabled() && Parameters.getInstance().isSuperVerboseOn() )
           ms_log.debug("hasNextInternal: not move cursor");
        
        return !bNextExhausted; 
      }     
    }
    catch (Exception e) {
      // The result set is closed first so its statement is released whether this method then
      // returns false or throws.
      safeCloseAndDeregisterIfNeeded(rs);                
        
      rs=null;           
      
      if ( e instanceof SQLException ) {
        SQLException sqle = (SQLException)e;
        // The code treats error code 1013 as a timeout: it records it in m_bHitTimeoutAlready,
        // then ends quietly in graceful mode or rethrows wrapped otherwise. Any other exception is
        // always wrapped and rethrown.
        if ( 1013 == sqle.getErrorCode() ) {
          m_bHitTimeoutAlready = true;
          
          //Indicate timed out
          if(m_gracefulTimeout){
            ms_log.debug("hasNextInternal: hit 1013 in gracefulTimeout. return false for hasNext");            
            return false;
          }else{
            throw new OraclePropertyGraphException((SQLException)e);
          }                                                         
        }        
      }      
      ms_log.debug("hasNextInternal: exception ", e);      
      throw new OraclePropertyGraphException(e);
    }

  }
  
  /**
   * Quietly closes the given result set and its statement, if any.
   * @param rs the result set to close; may be <code>null</code>
   */
  void safeCloseAndDeregisterIfNeeded(ResultSet rs){
    ms_log.debug("safeCloseAndDeregisterIfNeeded: start");
    // A null argument is a no-op, so callers may pass rs even after it has already been cleared.
    if(rs == null) return;   
    
    ms_log.debug("safeCloseAndDeregisterIfNeeded: no need to deregister. Just close rs and statement");
    OracleElementIteratorImpl.quietlyCloseResultSetAndStmt(rs);
  }

  /**
   * Advances past a consumed row. rs must be non-null here: a null rs raises NullPointerException,
   * which the SQLException handler below does not catch.
   */
  void moveCursor() throws SQLException    
  {

    if(ms_log.isDebugEnabled() && Parameters.getInstance().isSuperVerboseOn())   
       ms_log.debug("moveCursor: start");
      
    
    try {            
      bNextExhausted = (!rs.next());       
      if (bNextExhausted) bNextInovked = false;
    }
    catch (SQLException sqle) {
      // The result set is closed and cleared before the original SQLException is rethrown, so a
      // failed advance never leaves an open cursor behind.
      safeCloseAndDeregisterIfNeeded(rs);           
      
      rs=null;
      bNextInovked = false; 
      throw sqle;
    }
    
    try { 
      // The result set is closed once the cursor has run out by either test. A failure from
      // isAfterLast or from closing is logged as fatal and wrapped.
      if (rs!=null && (rs.isAfterLast() || bNextExhausted )) {
        
        //close ResultSet and Statement object        
        safeCloseAndDeregisterIfNeeded(rs);     
                
        if (ms_bShowProgress) ms_log.debug("moveCursor: closed result set");
        bNextInovked = false;
        rs = null;        
      }      
    }
    catch (Throwable t) {
      if ( ms_log.isFatalEnabled() ) ms_log.fatal("moveCursor: close  ", t);
      throw new OraclePropertyGraphException(t);
    }
    
    if(ms_log.isDebugEnabled() && Parameters.getInstance().isSuperVerboseOn())   
      ms_log.debug("moveCursor: end");     
    
  }

}
