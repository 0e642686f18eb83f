package oracle.pg.rdbms;

/**
 * Represents an element of a PGQL result
 */
@Deprecated
public interface OraclePgqlResultElement
{
  /**
   * Return an object for a PGQL result element.
   * 
   * The object can be a primitive type, an OracleVertex, or an OracleEdge.
   * If the object is a primitive type, then the Java object type can be derived from valueType. 
   * If the value is NULL, the method returns Java null for objects and primitive wrapper
   * classes or the Java default for primitives.
   * 
   * @return Object associated to this PGQL result element
   * @throws OraclePropertyGraphException
   */
  Object getContents() throws OraclePropertyGraphException;

  /**
   * Describes the type of the result element. For example,
   * the element can be a vertex, edge, or a single value.
   * 
   * @return OraclePgqlColumnDescriptor.Type of this object
   */
  OraclePgqlColumnDescriptor.Type getColumnType();

  /**
   * If this result element contains primitive data, valueType
   * describes the primitive type contained within.
   * 
   * @return valueType of this object
   */
  int getValueType();

  /**
   * Get the column name for this object.
   * 
   * @return String object
   */
  String getColumnName();
}
