/*
 * Wraps a vertex iterator and yields only the vertices a VertexFilterCallback keeps, or every
 * vertex when no callback is given. It reads one vertex ahead: m_lastVertex holds the next
 * accepted vertex, and m_bUsed records whether it has already been returned. next advances this
 * cursor again after each call. The optimization flag can replace a returned vertex with the
 * shared empty vertex or an id-only instance.
 */
package oracle.pg.rdbms;

import java.util.NoSuchElementException;

import oracle.pg.common.CloseableIterator;
import oracle.pg.common.OraclePropertyGraphBase;
import oracle.pg.common.OracleVertexBase;
import oracle.pg.common.VertexFilterCallback;
import oracle.pg.common.messages.MesgConsts;
import oracle.pg.common.messages.Message;

public class OracleVertexFilterIteratorImpl implements CloseableIterator<OracleVertexBase>,
    AutoCloseable, MesgConsts {

  private OracleVertexIteratorImpl m_vIter = null;
  private VertexFilterCallback m_vfc = null;
  private boolean m_bClosed = false;
  private OracleVertex m_lastVertex = null;
  private boolean m_bUsed = false;
  private OraclePropertyGraphBase.OptimizationFlag m_optFlag;
  private OracleVertex EMPTY_VERTEX = OracleVertex.getEmptyInstance(); 
  
  OracleVertexFilterIteratorImpl(OracleVertexIteratorImpl iter, VertexFilterCallback vfc,
      OraclePropertyGraphBase.OptimizationFlag flag) {
    m_vIter = iter;
    m_vfc = vfc;
    m_bClosed = false;
    m_bUsed = false;
    m_optFlag = flag;
  }

  @Override
  public void close() {
    if (m_bClosed)
      return;

    if (m_vIter != null)
      m_vIter.close();

    m_vIter = null;
    m_bClosed = true;
  }

  @Override
  public boolean hasNext() {
    if (m_bClosed)
      return false;

    // An accepted vertex that has not been returned yet is still waiting.
    if (!m_bUsed && m_lastVertex != null) {
      return true;
    }

    if (m_vIter != null && m_vIter.hasNext()) {
      moveCursor();
      return (m_lastVertex != null);
    }

    close();
    return false;
  }

  /**
   * Clears the pending vertex and pulls from the wrapped iterator until one is accepted. If none
   * is accepted, m_lastVertex stays null and hasNext reports false.
   */
  protected void moveCursor() {

    m_lastVertex = null;
    m_bUsed = true;

    if (m_vIter != null && m_vIter.hasNext()) {

      while (m_vIter.hasNext()) {

        OracleVertex v = m_vIter.next();

        if (m_vfc == null) {
          m_lastVertex = v;
          m_bUsed = false;
          return;
        }

        if (m_vfc.keepVertex(v)) {
          m_lastVertex = v;
          m_bUsed = false;
          return;
        }
      }
    }
    else {
      close();
    }
  }

  Message MSG_ERR_NO_ELEM_TO_BE_CONSUMED = new Message("ERR_NO_ELEM_TO_BE_CONSUMED");
  @Override
  public OracleVertex next() {
    try {
      if (!hasNext()) {
        throw new NoSuchElementException(MSG_ERR_NO_ELEM_TO_BE_CONSUMED.toString());
      }
      // The pending vertex is taken before the finally block prefetches the next one. That block
      // also runs when NoSuchElementException is thrown, where the repeated close is a no-op.
      OracleVertex v = m_lastVertex;
      m_lastVertex = null;
      m_bUsed = true;

      // Returns the shared empty vertex, so callers learn only that a match exists.
      if ((m_optFlag != null)
          && (OraclePropertyGraphBase.OptimizationFlag.DO_NOT_CREATE_OBJECT.equals(m_optFlag))) {
        return EMPTY_VERTEX;
      }

      if (m_optFlag != null
          && OraclePropertyGraphBase.OptimizationFlag.JUST_VERTEX_ID.equals(m_optFlag)) {
        // Swaps in the cached or a new vertex for the same id, following the wrapped iterator's
        // cache setting.
        OracleVertex ov = OracleVertex.getInstance((OraclePropertyGraph) v.graph(),
            (Long) v.id(), true, m_vIter.getSkipStoreToCache());
        ov.setCreatedWithOptFlag(true);
        return ov;
      }

      return v;

    }
    finally {
      // move cursor 1 position here
      moveCursor();
    }
  }

  @Override
  public void remove() {
    Message msg = new Message("ERR_NO_OP_SUPPORTED", "remove");
    throw new UnsupportedOperationException(msg.toString());
  }
}
