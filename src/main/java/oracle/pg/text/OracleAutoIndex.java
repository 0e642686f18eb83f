package oracle.pg.text;

import java.util.Set;

import oracle.pg.common.CloseableIterator;

/**
 * An index that is kept up to date with the elements of one class (vertices or edges) as they
 * are added, changed and removed. OracleIndexManager holds one per element class.
 */
public interface OracleAutoIndex<T> extends OracleIndex<T>
{
  /**
   * Adds the key/value of an element to the index.
   */
  public void put(String key, Object value, T element);

  /**
   * Removes an element from the index.
   */
  public void remove(T element);

  /**
   * Removes the key/value of an element from the index. A null value stands for any value.
   */
  public void remove(String key, Object value, T element);

  /**
   * Removes every entry of a key from the index.
   */
  public void removeAll(String key);

  /**
   * @return true if the key is indexed
   */
  public boolean containsIndexedKey(String key);

  /**
   * @return the keys this index covers
   */
  public Set<String> getIndexedKeys();

  /**
   * Elements whose key matches the value.
   * @param key
   * @param value
   * @param dtClass datatype class of the value, or null for any
   * @param acceptWildcard
   */
  public CloseableIterator<T> get(String key, Object value, Class dtClass, boolean acceptWildcard);

  /**
   * As get, split over the given connections, one iterator each.
   */
  public CloseableIterator<T>[] getPartitioned(Object[] connections, String key, Object value,
                                               Class dtClass, boolean acceptWildcard,
                                               int startPartitionId);

  /**
   * Number of elements whose key matches the value.
   */
  public long count(String key, Object value, Class dtClass, boolean acceptWildcard);

  /**
   * Indexes the elements already stored in the graph.
   */
  public void indexElements();

  /**
   * Builds the index for the given key over the stored elements.
   */
  public void reindexElements(String key);

  /**
   * Removes the index from the store.
   */
  public void dropIndex();

  /**
   * Releases what this index holds open.
   */
  public void close();
}
