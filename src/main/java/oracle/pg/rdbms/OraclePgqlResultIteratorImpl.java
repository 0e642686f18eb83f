/*
 * Walks a JDBC result set and turns each current row into an OraclePgqlResult by building one
 * result element per column descriptor. Cursor movement and the hasNext bookkeeping flags come
 * from OracleCommonIteratorImpl: next calls hasNext itself when it has not been called, then
 * builds the row and moves the cursor. Any failure while building or moving closes the result set
 * through the inherited helper and is rethrown as OraclePropertyGraphException.
 */
package oracle.pg.rdbms;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import oracle.pg.common.SimpleLog;
import oracle.pg.rdbms.pgql.QueryContext;

@Deprecated
public class OraclePgqlResultIteratorImpl extends OracleCommonIteratorImpl
                                         implements Iterator<OraclePgqlResult> {

  @SuppressWarnings("nls")
  private static SimpleLog ms_log = SimpleLog.getLog(OraclePgqlResultIteratorImpl.class);

  private OraclePgqlColumnDescriptor colDesc[];

  private OraclePropertyGraph opg;
  private boolean bClosed = false;

  private QueryContext ctx;

  /**
   * Both flags start false, so the first next() always goes through hasNext() before reading a
   * row.
   */
  OraclePgqlResultIteratorImpl(ResultSet rs, OraclePgqlColumnDescriptor[] colDesc,
      OraclePropertyGraph opg, int fetchSize, QueryContext ctx) throws SQLException {
    this.rs             = rs;
    this.colDesc        = colDesc;
    this.opg            = opg;
    this.bClosed        = false;
    this.ctx            = ctx;
    setQueryFetchSize(fetchSize);
    this.bNextInovked   = false;
    this.bNextExhausted = false;
  }

  /**
   * A NoSuchElementException for an empty cursor is thrown before the try block, so it reaches the
   * caller unwrapped. If bNextExhausted is already set, nothing is read and null is returned.
   */
  @Override
  public OraclePgqlResult next() {
    OraclePgqlResult opr = null;

    if (!bNextInovked) {
      if(ms_log.isDebugEnabled()) {
        ms_log.debug("bNextInovked=[" + Boolean.toString(bNextInovked) + "] calling hasNext()"); //$NON-NLS-1$//$NON-NLS-2$
      }
      boolean b = hasNext();
      if(!b) {
        throw new NoSuchElementException(MSG_ERR_NO_ELEM_TO_BE_CONSUMED.toString());
      }
    }

    try {
      if(!bNextExhausted) {
        if(ms_log.isDebugEnabled()) {
          ms_log.debug("Populating the next OraclePgqlResult"); //$NON-NLS-1$
        }

        // The row must be read before moveCursor, since getPgqlResultElement reads the columns at
        // the cursor's current position.
        opr = getOraclePgqlResult();

        if(ms_log.isDebugEnabled()) {
          ms_log.debug("Moving the cursor");  //$NON-NLS-1$
        }
        moveCursor();
      }
      return opr;
    } catch (Exception e) {
      if(ms_log.isDebugEnabled()) {
        ms_log.debug("next: Exception ", e); //$NON-NLS-1$
      }
      // Cleanup failures are ignored so that the first exception is the one rethrown; rs is set to
      // null after the close.
      try {
        safeCloseAndDeregisterIfNeeded(rs);
        rs = null;
      } catch (Exception e1) {
      }
      throw new OraclePropertyGraphException(e);
    }
  }

  /**
   * Only sets the bClosed flag; a second call returns right after the debug log.
   */
  public void close() {
    if(ms_log.isDebugEnabled()) {
      ms_log.debug("Closing iterator"); //$NON-NLS-1$
    }
    if(bClosed) return;
    
    this.bClosed = true;
  }

  /**
   * Reads columns in descriptor order, so list index i holds column i+1 of the query.
   */
  private OraclePgqlResult getOraclePgqlResult()
         throws SQLException, IOException, OraclePropertyGraphException {

    List <OraclePgqlResultElement> resultElements = new ArrayList<>();
    if(ms_log.isDebugEnabled()) {
      ms_log.debug("Populating a PGQL Result Row"); //$NON-NLS-1$
    }
    for (int i=0;i < colDesc.length;i++) {
      OraclePgqlResultElement opre =
        OraclePropertyGraph.getPgqlResultElement(rs, colDesc[i], opg, ctx);
      if (ms_log.isDebugEnabled()) {
        ms_log.debug("Adding result element:\n"); //$NON-NLS-1$
        ms_log.debug(opre.toString());
      }
      resultElements.add(opre);
    }
    if(ms_log.isDebugEnabled()) {
      ms_log.debug("Returning result row"); //$NON-NLS-1$
    }
    return new OraclePgqlResultImpl(resultElements);
  }
}
