/*
 * Wraps an OracleEdgeIteratorImpl and yields only the edges that an optional EdgeFilterCallback
 * keeps. moveCursor pre-fetches the next accepted edge into m_lastEdge, and m_bUsed records
 * whether that edge has already been handed out. hasNext fills the slot when it is empty, while
 * next returns the pending edge and refills the slot in a finally block. The OptimizationFlag
 * decides whether next returns that edge, the shared empty edge, or a slimmer edge rebuilt from
 * its id, label and endpoint ids. The wrapped iterator is closed once it runs out or when close is
 * called.
 */
package oracle.pg.rdbms;

import java.util.NoSuchElementException;

import oracle.pg.common.CloseableIterator;
import oracle.pg.common.EdgeFilterCallback;
import oracle.pg.common.OracleEdgeBase;
import oracle.pg.common.OraclePropertyGraphBase;
import oracle.pg.common.messages.MesgConsts;
import oracle.pg.common.messages.Message;

/**
 * Edge iterator that keeps only the edges accepted by an optional
 * <code>EdgeFilterCallback</code>.
 */

public class OracleEdgeFilterIteratorImpl  implements CloseableIterator<OracleEdgeBase> ,MesgConsts
{
  /**
   * Every result in DO_NOT_CREATE_OBJECT mode is this one shared object.
   */
  private static final OracleEdge EMPTY_EDGE = OracleEdge.getEmptyInstance(); 
  private  OracleEdgeIteratorImpl      m_eIter =  null;
  /**
   * When null, every edge is kept.
   */
  private EdgeFilterCallback   m_efc = null;
  private boolean              m_bClosed = false;
  /**
   * A pending edge exists exactly when m_lastEdge is non-null and m_bUsed is false.
   */
  private OracleEdge           m_lastEdge = null;
  private boolean              m_bUsed = false;
  private OraclePropertyGraphBase.OptimizationFlag  m_optFlag;
  
  /**
   * Starts with no pending edge, so the first hasNext call falls through to the wrapped iterator.
   */
  OracleEdgeFilterIteratorImpl(OracleEdgeIteratorImpl iter, EdgeFilterCallback vfc, OraclePropertyGraphBase.OptimizationFlag optFlag)
  {
    m_eIter = iter;
    m_efc = vfc;
    m_bClosed = false;
    m_bUsed = false;
    m_optFlag = optFlag;
  }

 /**
  * Closes the <code>OracleEdgeFilterIteratorImpl</code> instance.
  */
  public void close()   
  {
    // Repeated calls are no-ops; after closing, hasNext always returns false.
    if (m_bClosed)
      return;
    if (m_eIter!=null) {
     m_eIter.close();
     }
    m_eIter = null;
    m_bClosed = true;
  }

  /**
   * Checks to see if there are any more entries in the <code>OracleEdgeFilterIteratorImpl</code> instance.
   * @return  <code>true</code>  if there is another entry in the iteration.<br><code>false</code> if there are no more entries in the iteration.
   */
  @Override
  public boolean hasNext()
  {
    if (m_bClosed) return false;
    // A pending edge answers true without touching the wrapped iterator.
    if (!m_bUsed && m_lastEdge!=null ) {
      return true;
    }
    else if (m_eIter!=null && m_eIter.hasNext()) {
      // moveCursor may skip several rejected edges. If none is accepted the result is false, and
      // the wrapped iterator is only closed on the following call.
      moveCursor();
      return (m_lastEdge!=null);
    }
    else {
      close();
      return false;
    }
  }

  /**
   * Clears the slot, then scans for the next accepted edge. For example, if the filter rejects the
   * first two edges and keeps the third, m_lastEdge becomes the third and m_bUsed is false. If
   * none is kept, the slot stays null and m_bUsed stays true.
   */
  protected void moveCursor()   
  {
    m_lastEdge = null;
    m_bUsed = true;
    if (m_eIter!=null && m_eIter.hasNext()) {
      while(m_eIter.hasNext()) {
        OracleEdge e = (OracleEdge)m_eIter.next();
        if (m_efc == null || m_efc.keepEdge( e )) {
          m_lastEdge = e;
          m_bUsed = false;
          break;
        }
      }
    }
    else {
      close();
    }
  }

  Message MSG_ERR_NO_ELEM_TO_BE_CONSUMED = new Message("ERR_NO_ELEM_TO_BE_CONSUMED");
  
  /**
   * Retrieves the next value in the iteration.
   * @return   the next value in the iteration
   */
  
  @Override
  public OracleEdge next()   
  {
    // The finally block pre-fetches the following edge before the caller sees this one, so the
    // wrapped iterator runs one accepted edge ahead. It also runs when NoSuchElementException is
    // thrown, where it only repeats an already finished close.
    try {
      if (!hasNext())
        throw new NoSuchElementException(MSG_ERR_NO_ELEM_TO_BE_CONSUMED.toString());
      OracleEdge e = m_lastEdge;
      
      // The slot is emptied before the mode is handled, so a failure while rebuilding the edge
      // still cannot return it twice.
      m_lastEdge = null;
      m_bUsed = true;
      
      if(this.m_optFlag != null && 
             OraclePropertyGraphBase.OptimizationFlag.DO_NOT_CREATE_OBJECT.equals(m_optFlag)){
            return EMPTY_EDGE;        
          
      }else if(this.m_optFlag != null && 
              OraclePropertyGraphBase.OptimizationFlag.JUST_EDGE_ID.equals(m_optFlag)){
          // JUST_EDGE_ID goes through the edge cache by id. Whether a new edge is cached follows
          // the wrapped iterator's skip-store setting.
          OracleEdge oe = OracleEdge.getInstance((OraclePropertyGraph)e.graph(),                                                   
                                                   (Long)e.id(),
                                                   true,
                                                   m_eIter.getSkipStoreToCache()); 
          oe.setCreatedWithOptFlag(true);          
          return oe;         
                        
      }else if(this.m_optFlag != null && 
                OraclePropertyGraphBase.OptimizationFlag.JUST_LABEL_EDGE_ID.equals(m_optFlag)){
          // A cached edge is returned without its label being updated; the label only reaches
          // newly built edges.
          OracleEdge oe = OracleEdge.getInstance((OraclePropertyGraph)e.graph(), 
                                                   (Long)e.id(),
                                                   e.label(),
                                                   true,
                                                   m_eIter.getSkipStoreToCache());
          oe.setCreatedWithOptFlag(true);
          return oe;          
          
      }else if(this.m_optFlag != null && 
                OraclePropertyGraphBase.OptimizationFlag.JUST_VERTEX_EDGE_ID.equals(m_optFlag)){
          // Both endpoints are fetched or built by id and marked partial. The vertex-aware
          // getInstance then attaches them, overwriting the endpoints of an edge already in the
          // cache.
          OracleVertex inVertex = OracleVertex.getInstance((OraclePropertyGraph)e.graph(), (Long)e.inVertexID(),true,m_eIter.getSkipStoreToCache());
          inVertex.setPartial(true);
          OracleVertex outVertex = OracleVertex.getInstance((OraclePropertyGraph)e.graph(), (Long)e.outVertexID(), true, m_eIter.getSkipStoreToCache());
          outVertex.setPartial(true);
          
          outVertex.setCreatedWithOptFlag(true);
          inVertex.setCreatedWithOptFlag(true); 
            
          OracleEdge oe = OracleEdge.getInstance((OraclePropertyGraph)e.graph(), 
                                                 outVertex, inVertex,                                                
                                                 (Long)e.id(),
                                                 true,
                                                 m_eIter.getSkipStoreToCache());
          oe.setCreatedWithOptFlag(true);
          return oe;
          
      }else if(this.m_optFlag != null && 
              OraclePropertyGraphBase.OptimizationFlag.JUST_LABEL_VERTEX_EDGE_ID.equals(m_optFlag)){
        
          // Same as JUST_VERTEX_EDGE_ID, but the full getInstance also overwrites the label of a
          // cached edge.
          OracleVertex inVertex = OracleVertex.getInstance((OraclePropertyGraph)e.graph(), (Long)e.inVertexID(),true,m_eIter.getSkipStoreToCache());
          inVertex.setPartial(true);
          OracleVertex outVertex = OracleVertex.getInstance((OraclePropertyGraph)e.graph(), (Long)e.outVertexID(), true, m_eIter.getSkipStoreToCache());
          outVertex.setPartial(true);
          
          outVertex.setCreatedWithOptFlag(true);
          inVertex.setCreatedWithOptFlag(true); 
            
          OracleEdge oe = OracleEdge.getInstance((OraclePropertyGraph)e.graph(), 
                                                 outVertex, inVertex,
                                                 e.label(),
                                                 (Long)e.id(),
                                                 true,
                                                 m_eIter.getSkipStoreToCache());
          oe.setCreatedWithOptFlag(true);
          return oe;        
      }
      else 
        return e;
    }
    finally {
      moveCursor();
    }
  }

  /**
   * <b><i>UnSupported</i></b><br>
   * This is a Read-Only iterator.
   * @exception <code>UnsupportedOperationException</code>
   */
  @Override
  public void remove()
  {
    // This iterator is read-only, so remove always throws.
    Message msg = new Message( "ERR_NO_OP_SUPPORTED","remove");
    throw new UnsupportedOperationException(msg.toString());
  }

}
