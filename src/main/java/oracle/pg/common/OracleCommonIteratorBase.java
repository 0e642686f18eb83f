package oracle.pg.common;

import oracle.pg.common.messages.Message;

/**
 * Common state of the iterators over database rows: whether the cursor sits
 * on an unconsumed row, whether the rows are exhausted, the timeout flags and
 * the count of next calls. Subclasses implement java.util.Iterator with their
 * own element type; hasNext here dispatches to their hasNextInternal.
 */
public abstract class OracleCommonIteratorBase {

  /** True when the cursor sits on a row not yet consumed by next */
  protected boolean bNextInovked = false;

  /** True when the rows are exhausted */
  protected boolean bNextExhausted = false;

  /** True once a graceful timeout has been recorded */
  protected boolean m_bTimedOut = false;

  /** True to end the iteration quietly on a timeout instead of throwing */
  protected boolean m_gracefulTimeout = false;

  /** True once the database reported a query timeout */
  protected boolean m_bHitTimeoutAlready = false;

  /** Number of elements returned by next */
  protected long m_lNextCallCount = 0;

  protected Message MSG_ERR_NO_ELEM_TO_BE_CONSUMED = new Message("ERR_NO_ELEM_TO_BE_CONSUMED");

  /**
   * @return true if a further element can be consumed
   */
  public boolean hasNext() {
    return hasNextInternal();
  }

  protected abstract boolean hasNextInternal();

  /**
   * Reports whether a graceful timeout has been reached. No time limit can be
   * set on these iterators, so only a timeout reported by the database
   * (m_bHitTimeoutAlready) counts.
   */
  protected boolean checkGracefulTimeout() {
    return m_bHitTimeoutAlready;
  }

  /**
   * Throws if the query has timed out. No time limit can be set on these
   * iterators; a timeout reported by the database surfaces through the
   * SQLException of the cursor call, so there is nothing to check here.
   */
  protected void checkQueryExecutionTimeOut() {
  }
}
