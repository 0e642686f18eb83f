package oracle.pg.common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import org.apache.tinkerpop.gremlin.structure.Element;
import org.apache.tinkerpop.gremlin.structure.Property;
import org.apache.tinkerpop.gremlin.structure.util.ElementHelper;

/**
 * Common part of the vertices and edges of a property graph: the id, the
 * owning graph and the properties. Changes made through property() are queued
 * on the graph, which writes them on its next flush; the keys added and
 * removed since then are tracked for the index maintenance.
 *
 * An element marked partial was built from its id only: its label and
 * properties (and, for an edge, its vertices) are read from the database on
 * first access.
 */
public abstract class OracleElementBase implements Element {

  /** The graph the element belongs to; null for the shared empty instances */
  protected OraclePropertyGraphBase m_opg = null;

  /** The element id */
  protected Long m_lID = null;

  /** Property values by key */
  protected Map<String, Object> m_mapProperties = new LinkedHashMap<String, Object>();

  /** Keys set since the last flush */
  protected Set<String> m_setAddedKeys = new HashSet<String>();

  /** Keys removed since the last flush */
  protected Set<String> m_setDeletedKeys = new HashSet<String>();

  /** True when the properties still have to be read from the database */
  protected boolean m_bPartial = false;

  /** True when the element was built under an optimization flag (ids only) */
  protected boolean m_bCreatedWithOptFlag = false;

  /** Pending action of this element in the graph's update queue */
  OraclePropertyGraphConstants.QueueAction m_queueAction = null;

  /** Position of this element in the graph's update queue; -1 if not queued */
  int m_iQueuePos = -1;

  /** True when the queued write must also maintain the automatic indices */
  boolean m_bUpdateIndices = false;

  protected OracleElementBase() {
  }

  protected OracleElementBase(OraclePropertyGraphBase opg, Long lID) {
    m_opg = opg;
    m_lID = lID;
  }

  @Override
  public Object id() {
    return m_lID;
  }

  @Override
  public OraclePropertyGraphBase graph() {
    return m_opg;
  }

  /**
   * Reads the element's properties from the database if it is partial.
   */
  protected void loadIfPartial() {
    if (m_bPartial && m_opg != null && m_lID != null) {
      readFromDB();
    }
  }

  /**
   * Reads the element from the database into this instance.
   */
  protected abstract void readFromDB();

  /**
   * Queues this element on its graph for writing.
   */
  protected abstract void queueUpdate();

  @Override
  public Set<String> keys() {
    loadIfPartial();
    return Collections.unmodifiableSet(m_mapProperties.keySet());
  }

  @Override
  public <V> Property<V> property(String key) {
    loadIfPartial();
    if (m_mapProperties.containsKey(key)) {
      return new OracleProperty<V>(this, key);
    }
    return Property.<V>empty();
  }

  @Override
  public <V> Property<V> property(String key, V value) {
    ElementHelper.validateProperty(key, value);
    property(key, value, false, false);
    return new OracleProperty<V>(this, key);
  }

  /**
   * Sets a property.
   *
   * @param key the property name
   * @param value the property value
   * @param skipQueue true to leave the element out of the graph's update
   *        queue, e.g. when the value was just read from the database
   * @param skipLucene true to leave the automatic indices alone on the next
   *        write
   */
  public void property(String key, Object value, boolean skipQueue, boolean skipLucene) {
    if (!skipQueue) {
      // read the stored properties first, so that the read cannot overwrite this value
      loadIfPartial();
    }
    m_mapProperties.put(key, value);
    if (!skipQueue) {
      m_setAddedKeys.add(key);
      m_setDeletedKeys.remove(key);
      if (!skipLucene) {
        m_bUpdateIndices = true;
      }
      queueUpdate();
    }
  }

  /**
   * Removes a property and queues the element for writing.
   */
  void removeProperty(String key) {
    loadIfPartial();
    if (m_mapProperties.remove(key) != null || m_setAddedKeys.contains(key)) {
      m_setAddedKeys.remove(key);
      m_setDeletedKeys.add(key);
      m_bUpdateIndices = true;
      queueUpdate();
    }
  }

  /**
   * @return the properties with the given keys, or all properties when no key
   *         is given
   */
  protected <P> Iterator<P> propertyObjects(String... propertyKeys) {
    loadIfPartial();
    List<P> list = new ArrayList<P>();
    for (String key : m_mapProperties.keySet()) {
      if (propertyKeys == null || propertyKeys.length == 0 || ElementHelper.keyExists(key, propertyKeys)) {
        list.add(newPropertyObject(key));
      }
    }
    return list.iterator();
  }

  /**
   * @return the property object of an existing key
   */
  protected abstract <P> P newPropertyObject(String key);

  /**
   * @return the keys set since the last flush
   */
  public Set<String> getAddedKeys() {
    return m_setAddedKeys;
  }

  /**
   * @return the keys removed since the last flush
   */
  public Set<String> getDeletedKeys() {
    return m_setDeletedKeys;
  }

  /**
   * Forgets the added and removed keys once the element has been written.
   */
  void clearChangedKeys() {
    m_setAddedKeys.clear();
    m_setDeletedKeys.clear();
    m_bUpdateIndices = false;
  }

  public boolean isPartial() {
    return m_bPartial;
  }

  public void setPartial(boolean b) {
    m_bPartial = b;
  }

  public void setCreatedWithOptFlag(boolean b) {
    m_bCreatedWithOptFlag = b;
  }

  @Override
  public boolean equals(Object object) {
    if (m_lID == null) {
      // the shared empty instances have no id
      return this == object;
    }
    return ElementHelper.areEqual(this, object);
  }

  @Override
  public int hashCode() {
    return (m_lID == null) ? 0 : ElementHelper.hashCode(this);
  }

  /**
   * A property of an element, reading its value from the element.
   */
  static class OracleProperty<V> implements Property<V> {
    protected final OracleElementBase m_element;
    protected final String m_szKey;

    OracleProperty(OracleElementBase element, String szKey) {
      m_element = element;
      m_szKey = szKey;
    }

    @Override
    public String key() {
      return m_szKey;
    }

    @SuppressWarnings("unchecked")
    @Override
    public V value() throws NoSuchElementException {
      if (!m_element.m_mapProperties.containsKey(m_szKey)) {
        throw new NoSuchElementException(m_szKey);
      }
      return (V) m_element.m_mapProperties.get(m_szKey);
    }

    @Override
    public boolean isPresent() {
      return m_element.m_mapProperties.containsKey(m_szKey);
    }

    @Override
    public Element element() {
      return m_element;
    }

    @Override
    public void remove() {
      m_element.removeProperty(m_szKey);
    }

    @Override
    public boolean equals(Object object) {
      return ElementHelper.areEqual(this, object);
    }

    @Override
    public int hashCode() {
      return ElementHelper.hashCode(this);
    }
  }
}
