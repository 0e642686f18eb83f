package oracle.pg.text;

/**
 * A key/value pair that configures an index, e.g. ("dop", 4).
 */
public class Parameter<K, V>
{
  private K m_key;
  private V m_value;

  /**
   * @param key
   * @param value
   */
  public Parameter(K key, V value)
  {
    m_key = key;
    m_value = value;
  }

  /**
   * getKey
   * @return
   */
  public K getKey()
  {
    return m_key;
  }

  /**
   * getValue
   * @return
   */
  public V getValue()
  {
    return m_value;
  }
}
