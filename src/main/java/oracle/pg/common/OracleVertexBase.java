package oracle.pg.common;

import java.io.IOException;
import java.util.Iterator;

import org.apache.tinkerpop.gremlin.structure.Edge;
import org.apache.tinkerpop.gremlin.structure.Graph;
import org.apache.tinkerpop.gremlin.structure.Property;
import org.apache.tinkerpop.gremlin.structure.Vertex;
import org.apache.tinkerpop.gremlin.structure.VertexProperty;
import org.apache.tinkerpop.gremlin.structure.util.ElementHelper;

/**
 * A vertex of a property graph: an element with a label. Each property has a
 * single value; meta-properties and multi-properties are not supported.
 */
public abstract class OracleVertexBase extends OracleElementBase implements Vertex {

  /** The vertex label; may be null */
  protected String m_szLabel = null;

  protected OracleVertexBase() {
  }

  protected OracleVertexBase(OraclePropertyGraphBase opg, Long vid, String szLabel) {
    super(opg, vid);
    m_szLabel = szLabel;
  }

  @Override
  public String label() {
    loadIfPartial();
    return m_szLabel;
  }

  /**
   * Sets the label.
   *
   * @param szLabel the label
   * @param skipQueue true to leave the vertex out of the graph's update queue
   * @param skipLucene true to leave the automatic indices alone on the next
   *        write
   */
  public void setLabel(String szLabel, boolean skipQueue, boolean skipLucene) {
    if (!skipQueue) {
      // read the stored vertex first, so that the read cannot overwrite this label
      loadIfPartial();
    }
    m_szLabel = szLabel;
    if (!skipQueue) {
      if (!skipLucene) {
        m_bUpdateIndices = true;
      }
      queueUpdate();
    }
  }

  @Override
  protected void readFromDB() {
    try {
      m_opg.readVertexFromDB(m_lID, this, true);
    }
    catch (IOException ioe) {
      throw new OraclePropertyGraphException(ioe);
    }
  }

  @Override
  protected void queueUpdate() {
    m_opg.addUpdatedVertex(this);
  }

  @Override
  public <V> VertexProperty<V> property(String key) {
    loadIfPartial();
    if (m_mapProperties.containsKey(key)) {
      return new OracleVertexProperty<V>(this, key);
    }
    return VertexProperty.<V>empty();
  }

  @Override
  public <V> VertexProperty<V> property(String key, V value) {
    ElementHelper.validateProperty(key, value);
    property(key, value, false, false);
    return new OracleVertexProperty<V>(this, key);
  }

  @Override
  public <V> VertexProperty<V> property(VertexProperty.Cardinality cardinality, String key, V value,
                                        Object... keyValues) {
    if (keyValues != null && keyValues.length > 0) {
      throw VertexProperty.Exceptions.metaPropertiesNotSupported();
    }
    if (cardinality != null && cardinality != VertexProperty.Cardinality.single) {
      throw VertexProperty.Exceptions.multiPropertiesNotSupported();
    }
    return property(key, value);
  }

  @Override
  public <V> Iterator<VertexProperty<V>> properties(String... propertyKeys) {
    return propertyObjects(propertyKeys);
  }

  @SuppressWarnings("unchecked")
  @Override
  protected <P> P newPropertyObject(String key) {
    return (P) new OracleVertexProperty<Object>(this, key);
  }

  /**
   * Adds an edge from this vertex through the graph's addEdge. The edge id
   * must be given as T.id in the key/values; the other key/values become
   * properties of the edge.
   */
  @Override
  public Edge addEdge(String label, Vertex inVertex, Object... keyValues) {
    ElementHelper.legalPropertyKeyValueArray(keyValues);
    if (inVertex == null) {
      throw Graph.Exceptions.argumentCanNotBeNull("inVertex");
    }
    Object id = ElementHelper.getIdValue(keyValues).orElseThrow(
      () -> Graph.Exceptions.argumentCanNotBeNull("id"));
    OracleEdgeBase e = m_opg.addEdge(id, this, (OracleVertexBase) inVertex, label);
    ElementHelper.attachProperties(e, keyValues);
    return e;
  }

  /**
   * Edges of this vertex, through the graph's own edge lookup.
   */
  @SuppressWarnings("unchecked")
  @Override
  public Iterator<Edge> edges(org.apache.tinkerpop.gremlin.structure.Direction direction,
                              String... edgeLabels) {
    return (Iterator<Edge>) (Iterator<?>) edges(toDirection(direction), null, edgeLabels);
  }

  /**
   * Adjacent vertices of this vertex, through the graph's own lookup.
   */
  @SuppressWarnings("unchecked")
  @Override
  public Iterator<Vertex> vertices(org.apache.tinkerpop.gremlin.structure.Direction direction,
                                   String... edgeLabels) {
    return (Iterator<Vertex>) (Iterator<?>) vertices(toDirection(direction), null, edgeLabels);
  }

  private static Direction toDirection(org.apache.tinkerpop.gremlin.structure.Direction direction) {
    return Direction.valueOf(direction.name());
  }

  /**
   * Edges of this vertex in the given direction with one of the given labels.
   */
  public abstract Iterator<OracleEdgeBase> edges(Direction direction,
                                                 OraclePropertyGraphBase.OptimizationFlag flag,
                                                 String... labels);

  /**
   * Vertices adjacent to this vertex in the given direction, over edges with
   * one of the given labels.
   */
  public abstract Iterator<OracleVertexBase> vertices(Direction direction,
                                                      OraclePropertyGraphBase.OptimizationFlag flag,
                                                      String... labels);

  /**
   * Removes this vertex through the graph.
   */
  @Override
  public void remove() {
    m_opg.removeVertex(this);
  }

  @Override
  public String toString() {
    return "v[" + m_lID + "]";
  }

  /**
   * A single-valued vertex property, reading its value from the vertex.
   */
  static class OracleVertexProperty<V> extends OracleElementBase.OracleProperty<V>
    implements VertexProperty<V> {

    OracleVertexProperty(OracleVertexBase v, String szKey) {
      super(v, szKey);
    }

    @Override
    public Object id() {
      return m_element.id() + ":" + m_szKey;
    }

    @Override
    public Vertex element() {
      return (Vertex) m_element;
    }

    @Override
    public <U> Property<U> property(String key, U value) {
      throw VertexProperty.Exceptions.metaPropertiesNotSupported();
    }

    @Override
    public <U> Iterator<Property<U>> properties(String... propertyKeys) {
      return java.util.Collections.emptyIterator();
    }

    @Override
    public boolean equals(Object object) {
      return ElementHelper.areEqual(this, object);
    }

    @Override
    public int hashCode() {
      return ElementHelper.hashCode((Property) this);
    }
  }
}
