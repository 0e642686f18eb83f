package oracle.pg.text;

/**
 * An index over the vertices or edges of a property graph.
 */
public interface OracleIndex<T>
{
  /**
   * The engine that answers the queries of an index.
   */
  public enum SEARCH_ENGINE
  {
    ORATEXT
  }

  /**
   * @return the name of this index
   */
  public String getIndexName();

  /**
   * @return the element class this index holds, vertex or edge
   */
  public Class<T> getIndexClass();

  /**
   * Makes pending changes of this index visible.
   */
  public void commit();

  /**
   * Brings this index up to date with the changes made between the two SCNs.
   * @param lStartSCN
   * @param lEndSCN
   */
  public void refreshIndex(long lStartSCN, long lEndSCN);
}
