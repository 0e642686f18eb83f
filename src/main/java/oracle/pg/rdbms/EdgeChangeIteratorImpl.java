/*
 * Turns rows of a ResultSet into EdgeChange objects, one per call to next. Each call reads columns
 * 1 to 13 of the current row, builds the change, then advances the cursor and checks the query
 * timeout. On any failure the result set is closed and dropped. An SQL error 1013 marks the
 * timeout as hit, and under a graceful timeout it ends the call without an exception.
 */
package oracle.pg.rdbms;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.NoSuchElementException;

import oracle.pg.common.SimpleLog;
import oracle.pg.common.messages.MesgConsts;
import oracle.pg.common.messages.Message;

public class EdgeChangeIteratorImpl extends OracleCommonIteratorImpl
		implements Iterator<EdgeChange>, MesgConsts {
	
	static SimpleLog ms_log = SimpleLog.getLog(EdgeChangeIteratorImpl.class);

	/**
	 * The iterator takes ownership of rs; close, or a failing next, closes it.
	 */
	EdgeChangeIteratorImpl(ResultSet rs, boolean bTreatTimestampTzAsStr) {
		ms_log.debug("EdgeChangeIteratorImpl: constructor");
		this.rs = rs;
		this.m_bTreatTimestampTzAsStr = bTreatTimestampTzAsStr;
		bNextInovked = false;
		bNextExhausted = false;
	}
	
	/**
	 * Closes the result set and asks the DB to do the deregistration if needed.
	 */
	public void close() {
		safeCloseAndDeregisterIfNeeded(rs);
		rs = null;
	}
	
	Message MSG_ERR_NO_ELEM_TO_BE_CONSUMED = new Message ("ERR_NO_ELEM_TO_BE_CONSUMED");
	
	@Override
	public EdgeChange next() {
	    if (ms_log.isDebugEnabled() && Parameters.getInstance().isSuperVerboseOn()) {
	        ms_log.debug("next: start");
	    }
		// If hasNext was not called first, it is called here, and an exhausted result raises
		// NoSuchElementException instead of reading a row.
		if (!this.bNextInovked) {
			boolean b = hasNext ();
			if (!b) {
				throw new NoSuchElementException(MSG_ERR_NO_ELEM_TO_BE_CONSUMED.toString());
			}
		}
		
		
		// EID, K, V, VT, VD, VG, 
		// OP, 
		// SSCN, ESCN, XID, LBL, SVID, DVID

	    EdgeChange ec = null;
		try {
			// getLong returns 0 for SQL NULL, so an absent ID, SCN, svid or dvid reaches the
			// EdgeChange as 0L, never as null.
			Long lVID = rs.getLong(1);
			String szKey = rs.getString(2);
			Object val = OraclePropertyGraph.readObjFromResultSet(rs, 3, m_bTreatTimestampTzAsStr);
			// skip 4, 5, 6
			String szOperation = rs.getString(7);
			Long longStartSCN = rs.getLong(8);
			Long longEndSCN = rs.getLong(9);
			String szXID = rs.getString(10);
			String szLbl = rs.getString(11);
			Long longSVID = rs.getLong(12);
			Long longDVID = rs.getLong(13);
				
			// A label equal to OracleEdge.EMPTY_LBL is turned back into the empty string; a null
			// label stays null.
			if (szLbl != null) {
			    if (szLbl.equals(OracleEdge.EMPTY_LBL)) {
			        szLbl = "";
			    }
			}
			 
            ec = EdgeChange.getInstance(
                    DataChange.translateIntoChangeAction(szOperation),
                    lVID,
                    szKey,
                    val, 
                    longStartSCN,
                    longEndSCN, 
                    szXID,
                    szLbl,
                    longSVID,
                    longDVID);
            
            
            // The cursor moves only after the EdgeChange is built. Under a graceful timeout the
            // check's result is stored in m_bTimedOut and the call goes on to return this row.
            moveCursor();        
            if (this.m_gracefulTimeout) {
                this.m_bTimedOut = checkGracefulTimeout();
            } else {
                checkQueryExecutionTimeOut();
            }
			return ec;
		}
		catch (java.lang.Exception sqle) {
		    ms_log.debug("next: Exception ", sqle);
		    // any operation stopped by whatever reason,
		    // ask DB to do the deregistration
		    try {
                // Errors from closing are swallowed, so the exception that caused the failure is
                // the one handled below.
                safeCloseAndDeregisterIfNeeded(rs);
                rs = null;
            } catch (Exception e) {
            }
            // We're here mainly for time-out exceptions
            if (sqle instanceof SQLException) {
                // Code 1013 is logged as a query timeout. With graceful timeout on, next returns
                // the EdgeChange built so far, or null if the failure came before it was built,
                // instead of throwing.
                if (((SQLException)sqle).getErrorCode()==1013) {
                    this.m_bHitTimeoutAlready = true;
                    ms_log.debug("next: Query timeout exception(1013)");
                    if (this.m_gracefulTimeout) {
                        return ec;
                    }
                }
            } else {
                ms_log.debug("next: exception ", sqle);
            }
            // Every other failure, and a 1013 error without graceful timeout, is wrapped in
            // OraclePropertyGraphException.
            throw new OraclePropertyGraphException (sqle);
		}
	}
	
}
