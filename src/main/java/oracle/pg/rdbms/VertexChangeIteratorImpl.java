package oracle.pg.rdbms;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;

import oracle.pg.common.SimpleLog;

/**
 * Implementation class to make it easy to read out vertex changes as a list
 */
public class VertexChangeIteratorImpl extends OracleCommonIteratorImpl implements Iterator<VertexChange>
{
  static SimpleLog ms_log = SimpleLog.getLog(VertexChangeIteratorImpl.class);
  private boolean supportVertexLabels;


// ------------------------  constructors / factory methods --------------------------------
  VertexChangeIteratorImpl(ResultSet rs, boolean bTreatTimestampTzAsStr, boolean supportVertexLabels)
  {
    ms_log.debug("VertexChangeIteratorImpl: constructor");
    this.rs                   = rs;
    this.m_bTreatTimestampTzAsStr = bTreatTimestampTzAsStr;
    this.bNextInovked         = false;
    this.bNextExhausted       = false;
    // Decides whether column 11 is read as the label; when false, every change gets a null label.
    this.supportVertexLabels  = supportVertexLabels;
  }

// ---------------------  public interface  ---------------------------------------------------

  /**
   * Closes the result set and asks the DB to do the deregistration if needed.
   */
  public void close()
  {
    safeCloseAndDeregisterIfNeeded(rs);
    rs = null;
  }

  /**
  * return the next vertex change in the list
  *
  * @return next vertex change to be consumed
  *
  */
  @Override
  public VertexChange next()
  {
    if(ms_log.isDebugEnabled() && Parameters.getInstance().isSuperVerboseOn())
    {
      ms_log.debug("next: start");
    }

    // If next() is called without a prior hasNext(), it positions the cursor itself. An exhausted
    // result set raises an exception rather than returning null.
    if(!bNextInovked)
    {
      boolean b = hasNext();
      if(!b)
      {
        throw new OraclePropertyGraphException(MSG_ERR_NO_ELEM_TO_BE_CONSUMED.toString());
      }
    }

    VertexChange vc = null;

    try
    {
      // Column layout: 1 vid, 2 key, value read from 3 onward by readObjFromResultSet, 7
      // operation, 8 and 9 SCNs, 10 XID, 11 label. Columns 4 to 6 are not read directly here.
      Long            lVID              = rs.getLong(1);
      String          szKey             = rs.getString(2);

      // Retrieve the proper value object based on the PropertyType
      Object          val               = OraclePropertyGraph.readObjFromResultSet( rs, 3, m_bTreatTimestampTzAsStr);

      String          szOperation       = rs.getString(7);
      // getLong returns 0 for SQL NULL, so a missing SCN becomes 0, not null.
      Long            longStartSCN      = rs.getLong(8);
      Long            longEndSCN        = rs.getLong(9);
      String          szXID             = rs.getString(10);
      String          szLabel           = null;

      if (supportVertexLabels)
      {
        szLabel           = rs.getString(11);
      }

      // populate vertex change value object
      vc = VertexChange.getInstance( DataChange.translateIntoChangeAction(szOperation),
                                     lVID,
                                     szKey,
                                     val,
                                     longStartSCN,
                                     longEndSCN,
                                     szXID,
                                     szLabel);

      // Move the cursor for the next enumeration
      moveCursor();


      // The timeout check runs after the cursor has moved, so the change for this row is already
      // built when a timeout is detected.
      if(m_gracefulTimeout)
      {
        m_bTimedOut = checkGracefulTimeout();
      }
      else 
      {
        checkQueryExecutionTimeOut();
      }
    }
    catch (Exception sqle)
    {
      ms_log.debug("next: Exception ", sqle);

      // Free resources held by this in case of any exceptions
      try
      {
        // On any failure the cursor is closed and dropped, so later calls cannot read further rows
        // from it.
        safeCloseAndDeregisterIfNeeded(rs);
        rs = null;
      }
      catch ( Exception e) { }

      // query expiration exceptions (1013) do not throw an error
      // when graceful timeout is enabled
      if (sqle instanceof SQLException)
      {
        // 1013 is the cancel raised when the query timeout expires. In graceful mode next()
        // returns vc here. That is null if the failure came before the change was built, or the
        // built change if the failure came in moveCursor or the timeout check.
        if (((SQLException)sqle).getErrorCode() == 1013)
        {
          m_bHitTimeoutAlready = true;
          ms_log.debug("next: Query timeout exception(1013)");
          
          // and the corresponding parameter is set to 
          // continue the query.
          if(m_gracefulTimeout)
          {
            // do not throw exception at this point
            return vc;
            
          }
        }  
        
      } else
      {
        ms_log.debug("next: exception ", sqle );
      }
      
      // Every other failure, and a 1013 without graceful timeout, is rethrown wrapped.
      throw new OraclePropertyGraphException(sqle);
    }

    return vc;
  }
  
}
