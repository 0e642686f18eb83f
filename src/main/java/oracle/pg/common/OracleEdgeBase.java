package oracle.pg.common;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.tinkerpop.gremlin.structure.Edge;
import org.apache.tinkerpop.gremlin.structure.Property;
import org.apache.tinkerpop.gremlin.structure.Vertex;

/**
 * An edge of a property graph: an element with a label, an out-vertex
 * (source) and an in-vertex (destination). Edges are ordered by id.
 */
public abstract class OracleEdgeBase extends OracleElementBase implements Edge {

  /** The label stored for an edge whose label is the empty string */
  public static final String EMPTY_LBL = " ";

  /** Source vertex */
  protected OracleVertexBase m_vOut = null;

  /** Destination vertex */
  protected OracleVertexBase m_vIn = null;

  /** The edge label */
  protected String m_szEdgeLabel = null;

  protected OracleEdgeBase() {
  }

  protected OracleEdgeBase(OraclePropertyGraphBase opg, Long eid) {
    super(opg, eid);
  }

  protected OracleEdgeBase(OraclePropertyGraphBase opg, Long eid, String szLabel) {
    super(opg, eid);
    m_szEdgeLabel = szLabel;
  }

  protected OracleEdgeBase(OraclePropertyGraphBase opg, OracleVertexBase outVertex,
                           OracleVertexBase inVertex, String szLabel, Long eid) {
    super(opg, eid);
    m_vOut = outVertex;
    m_vIn = inVertex;
    m_szEdgeLabel = szLabel;
  }

  protected OracleEdgeBase(OraclePropertyGraphBase opg, OracleVertexBase outVertex,
                           OracleVertexBase inVertex, Long eid) {
    this(opg, outVertex, inVertex, null, eid);
  }

  @Override
  public String label() {
    loadIfPartial();
    return m_szEdgeLabel;
  }

  /**
   * Sets the label.
   *
   * @param szLabel the label
   * @param skipQueue true to leave the edge out of the graph's update queue
   */
  public void setLabel(String szLabel, boolean skipQueue) {
    if (!skipQueue) {
      // read the stored edge first, so that the read cannot overwrite this label
      loadIfPartial();
    }
    m_szEdgeLabel = szLabel;
    if (!skipQueue) {
      queueUpdate();
    }
  }

  @Override
  public OracleVertexBase outVertex() {
    loadIfPartial();
    return m_vOut;
  }

  @Override
  public OracleVertexBase inVertex() {
    loadIfPartial();
    return m_vIn;
  }

  public void setOutVertex(OracleVertexBase v) {
    m_vOut = v;
  }

  public void setInVertex(OracleVertexBase v) {
    m_vIn = v;
  }

  /**
   * @return the id of the destination vertex
   */
  public Object inVertexID() {
    OracleVertexBase v = inVertex();
    return (v == null) ? null : v.id();
  }

  /**
   * @return the id of the source vertex
   */
  public Object outVertexID() {
    OracleVertexBase v = outVertex();
    return (v == null) ? null : v.id();
  }

  @Override
  public Iterator<Vertex> vertices(org.apache.tinkerpop.gremlin.structure.Direction direction) {
    List<Vertex> list = new ArrayList<Vertex>(2);
    if (direction != org.apache.tinkerpop.gremlin.structure.Direction.IN) {
      list.add(outVertex());
    }
    if (direction != org.apache.tinkerpop.gremlin.structure.Direction.OUT) {
      list.add(inVertex());
    }
    return list.iterator();
  }

  @Override
  public <V> Iterator<Property<V>> properties(String... propertyKeys) {
    return propertyObjects(propertyKeys);
  }

  @SuppressWarnings("unchecked")
  @Override
  protected <P> P newPropertyObject(String key) {
    return (P) new OracleElementBase.OracleProperty<Object>(this, key);
  }

  @Override
  protected void readFromDB() {
    try {
      m_opg.readEdgeFromDB(m_lID, this, true);
    }
    catch (IOException ioe) {
      throw new OraclePropertyGraphException(ioe);
    }
  }

  @Override
  protected void queueUpdate() {
    m_opg.maintainQueue(this, OraclePropertyGraphConstants.QueueAction.ADD);
  }

  /**
   * Removes this edge through the graph.
   */
  @Override
  public void remove() {
    m_opg.removeEdge(this);
  }

  /**
   * Compares edges by id.
   */
  public int compareTo(Object o) {
    return ((Long) id()).compareTo((Long) ((OracleEdgeBase) o).id());
  }

  /**
   * Shows what the edge holds, without reading a partial edge from the database.
   */
  @Override
  public String toString() {
    return "e[" + m_lID + "][" + ((m_vOut == null) ? null : m_vOut.id()) + "-" + m_szEdgeLabel
           + "->" + ((m_vIn == null) ? null : m_vIn.id()) + "]";
  }
}
