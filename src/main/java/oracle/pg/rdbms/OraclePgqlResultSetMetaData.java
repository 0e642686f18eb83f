package oracle.pg.rdbms;

import oracle.pgql.lang.ResultSetMetaData;

/**
 * A resultset metadata describes the columns of a 
 * {@link OraclePgqlResultSet}: their number, names and types.
 * 
 * @see OraclePgqlResultSet
 *
 */
@Deprecated
public interface OraclePgqlResultSetMetaData 
  extends ResultSetMetaData
 {
   /**
    * @return The type of a column in the PGQL result.
    */
   public OraclePgqlColumnDescriptor.Type getColumnType(int columnIdx);
}
