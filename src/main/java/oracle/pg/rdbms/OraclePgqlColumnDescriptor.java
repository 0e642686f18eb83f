package oracle.pg.rdbms;

/**
 * Deprecated: Interface for column descriptors for Pgql query execution plans
 *
 *
 */
@Deprecated
public interface OraclePgqlColumnDescriptor {

  /**
   * The three kinds of column a query plan result can carry; getColType returns one of them.
   */
  public enum Type {
    /** Vertex type column */
    VERTEX,
    /** Edge type column */
    EDGE,
    /** Value type column */
    VALUE
  };
  
  /**
   * Get the column name
   * @return column name
   */
  public String getColName();

  /**
   * Get the column type (vertex, edge, or value)
   * @return column type 
   */
  public Type getColType();

  /**
   * Get the column offset in the result set returned from the database
   * @return column offset 
   */
  public int getSqlOffset();
}
