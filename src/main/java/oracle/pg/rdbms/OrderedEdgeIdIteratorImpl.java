package oracle.pg.rdbms;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.NoSuchElementException;

import oracle.pg.common.SimpleLog;

/**
 * Iterates edge IDs from column 1. The IDs must not decrease; equal neighbours are accepted.
 */
public class OrderedEdgeIdIteratorImpl extends OracleCommonIteratorImpl implements Iterator<Long> {
  static SimpleLog ms_log = SimpleLog.getLog(OrderedEdgeIdIteratorImpl.class);
  protected boolean bFirstItem;
  protected long longPrevID;

  OrderedEdgeIdIteratorImpl(ResultSet rs) {
    ms_log.debug("OrderedEdgeIdIteratorImpl: constructor");
    this.rs = rs;
    bNextInovked = false;
    bNextExhausted = false;
    bFirstItem = true;
  }

  public void close() {
    if (rs != null) {
      safeCloseAndDeregisterIfNeeded(rs);
      rs = null;
    }
  }

  @Override
  public Long next() {
    if (ms_log.isDebugEnabled() && Parameters.getInstance().isSuperVerboseOn()) {
      ms_log.debug("next: start");
    }

    if (!bNextInovked) {
      if (!hasNext()) {
        throw new NoSuchElementException(MSG_ERR_NO_ELEM_TO_BE_CONSUMED.toString());
      }
    }
    Long lEID = null;
    try {
      lEID = rs.getLong(1);
      if (bFirstItem) {
        bFirstItem = false;
      }
      else if (lEID < longPrevID) {
        throw new OraclePropertyGraphException("Values are not in ascending order: " + "longPrevID "
                                               + longPrevID + ", lEID " + lEID);
      }
      longPrevID = lEID;
      moveCursor();
      if (m_gracefulTimeout) {
        m_bTimedOut = checkGracefulTimeout();
      }
      else {
        checkQueryExecutionTimeOut();
      }
      return lEID;
    }
    catch (Exception ex) {
      ms_log.debug("next: Exception ", ex);
      try {
        safeCloseAndDeregisterIfNeeded(rs);
        rs = null;
      }
      catch (Exception e) {
      }
      if (ex instanceof SQLException && ((SQLException) ex).getErrorCode() == 1013) {
        m_bHitTimeoutAlready = true;
        ms_log.debug("next: Query timeout exception(1013)");
        if (m_gracefulTimeout) {
          // return the ID read before the timeout
          return lEID;
        }
      }
      throw new OraclePropertyGraphException(ex);
    }
  }
}
