package oracle.pg.text;

import java.io.Serializable;
import java.util.Date;

import oracle.pg.common.SimpleJsonDataWrapper;
import oracle.pg.common.SimpleRdfDataWrapper;
import oracle.pg.common.SimpleSpatialDataWrapper;

/**
 * Helpers shared by the text indexes.
 */
public class OracleIndexUtils
{
  /**
   * The datatype class under which a value is indexed: null for null; the value's own class for
   * strings, the boxed primitives, dates and the spatial, JSON and RDF wrappers; Serializable for
   * any other Serializable value; the value's own class otherwise.
   * @param value
   * @return
   */
  public static Class getDatatypeClass(Object value)
  {
    if (value == null)
    {
      return null;
    }

    if (value instanceof String || value instanceof Integer || value instanceof Long
        || value instanceof Float || value instanceof Double || value instanceof Short
        || value instanceof Byte || value instanceof Character || value instanceof Boolean
        || value instanceof Date || value instanceof SimpleSpatialDataWrapper
        || value instanceof SimpleJsonDataWrapper || value instanceof SimpleRdfDataWrapper)
    {
      return value.getClass();
    }

    if (value instanceof Serializable)
    {
      return Serializable.class;
    }

    return value.getClass();
  }
}
