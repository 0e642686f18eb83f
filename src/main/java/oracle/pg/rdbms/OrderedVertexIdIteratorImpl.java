/*
 * Returns vertex ids from the first column of a result set one at a time and rejects any id
 * smaller than the one before it, so callers get a non-decreasing sequence. Any error closes the
 * result set and is rethrown as OraclePropertyGraphException, except a code 1013 timeout in
 * graceful mode.
 */
package oracle.pg.rdbms;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.NoSuchElementException;

import oracle.pg.common.SimpleLog;

public class OrderedVertexIdIteratorImpl extends OracleCommonIteratorImpl  implements Iterator<Long>{
	static SimpleLog ms_log = SimpleLog
			.getLog(OrderedVertexIdIteratorImpl.class);
	/**
	 * bFirstItem skips the order check on the first row, because longPrevID holds no earlier id
	 * yet.
	 */
	protected boolean bFirstItem;
	protected long longPrevID;


	OrderedVertexIdIteratorImpl(ResultSet rs) {
		ms_log.debug("OrderedVertexIdIteratorImpl: constructor");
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
			boolean b = hasNext();
			if (!b) {
				throw new NoSuchElementException(
						MSG_ERR_NO_ELEM_TO_BE_CONSUMED.toString());
			}
		}
		Long lVID = null;
		try {
			lVID = rs.getLong(1);
			if(bFirstItem) {
				bFirstItem = false;
			}
			else {
				// Equal ids pass, so duplicates are allowed. For example, 3, 3, 5 is accepted, but
				// 5 followed by 4 throws. That exception is caught below, which closes the result
				// set and wraps it again.
				if(lVID < longPrevID) {
					throw new OraclePropertyGraphException("Values are not in ascending order: "+"longPrevID "+longPrevID +", lVID "+lVID);
				}
			}
			longPrevID = lVID;
			moveCursor();
			if(m_gracefulTimeout) {
				m_bTimedOut = checkGracefulTimeout();
			}
			else {
				checkQueryExecutionTimeOut();
			}
			return lVID;
		} catch (Exception sqle) {
			ms_log.debug("next: Exception ", sqle);
			try{
				safeCloseAndDeregisterIfNeeded(rs);
				rs = null;
			}catch(Exception e){}
			if(sqle instanceof SQLException) {
				if(((SQLException)sqle).getErrorCode() == 1013) {
					m_bHitTimeoutAlready = true;
					ms_log.debug("next: Query timeout exception(1013)");
					if(m_gracefulTimeout) {
						// continue to return whatever remaining in iterator.
						return lVID;
					}
				}
			}
			else {
				ms_log.debug("next: exception ",sqle);
			}
			throw new OraclePropertyGraphException(sqle);
		}
	}
}
