package oracle.pg.rdbms;

import java.util.List;

import oracle.pgql.lang.ResultAccess;

/**
 * Represents a PGQL result
 */
@Deprecated
public interface OraclePgqlResult extends ResultAccess
{
  /**
   * Get an array of result elements for this PGQL result.
   * 
   * @return list of OraclePgqlResultElements for this PGQL result
   */
  List<OraclePgqlResultElement> getResultElements();

  /**
   * Get the type the element at a given column index for this object.
   * 
   * @param index - the column index
   * @return the type of the element at a given column index for this object
   */
  OraclePgqlColumnDescriptor.Type getColumnType(int index);

  /**
   * Get the value type for this object
   * 
   * @param index - the column index
   * 
   * @return the value type for this object
   */
  int getValueType(int index);

  /**
   * Get the value for this object
   * 
   * @return the value for this object
   */
  Object getValue(int index) throws OraclePropertyGraphException;

  /**
   * Get the OracleVertex object for this object
   * 
   * @return the OracleVertex object for this object
   * @deprecated use getValue
   */
  @Deprecated
  OracleVertex getVertex(int index) throws OraclePropertyGraphException;

  /**
   * Get the OracleEdge object for this object
   * 
   * @return the OracleEdge object for this object
   * @deprecated use getValue
   */
  @Deprecated
  OracleEdge getEdge(int index) throws OraclePropertyGraphException;
}
