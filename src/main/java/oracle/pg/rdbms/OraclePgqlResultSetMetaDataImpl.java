package oracle.pg.rdbms;

import oracle.pg.common.SimpleLog;

/**
 * Implements the {@link OraclePgqlResultSetMetaData} and uses the column descriptor
 * object to provide the interface methods implementations.
 *
 */
@Deprecated
public class OraclePgqlResultSetMetaDataImpl
       implements OraclePgqlResultSetMetaData
{
  /** Internal logger. */
  private static SimpleLog ms_log = SimpleLog.getLog(OraclePgqlResultSetMetaDataImpl.class);
  
  /**
   * Holds the caller's array itself, not a copy, so later changes to that array show through every
   * getter.
   */
  private final OraclePgqlColumnDescriptor[] colDesc;
  
  /**
   * Constructs the Result Set Meta Data Object.
   * 
   * @param colDesc An array of column descriptor objects
   */
  OraclePgqlResultSetMetaDataImpl(OraclePgqlColumnDescriptor[] colDesc)
   {
     this.colDesc = colDesc;
     
     // The guard keeps the per-column strings from being built when debug logging is off.
     if (ms_log.isDebugEnabled())
      {
        ms_log.debug("Result Set Meta Data Constructor: ");
        for(int i=0; i<colDesc.length; i++)
         {
           ms_log.debug(String.valueOf(colDesc[i]));
         }
      }
   }
  
  /* (non-Javadoc)
   * 
   * @see oracle.pg.rdbms.OraclePgqlResultSetMetaData#getColumnCount()
   */
  @Override
  public int getColumnCount()
   {
     if (ms_log.isDebugEnabled())
      {
        ms_log.debug("Getting column count=["+ colDesc.length + "]");
      }
     return colDesc.length;
   }
  
  /* (non-Javadoc)
   * 
   * @see oracle.pg.rdbms.OraclePgqlResultSetMetaData#getColumnType(int)
   */
  @Override
  public OraclePgqlColumnDescriptor.Type getColumnType(int columnIdx)
   {
     if (ms_log.isDebugEnabled())
      {
        // Column indexes are 1-based: columnIdx 1 reads colDesc[0]. An index of 0 or above the
        // column count throws ArrayIndexOutOfBoundsException.
        ms_log.debug("Getting column type(columnIdx="+ columnIdx + ")=["+ colDesc[columnIdx-1].getColType() + "]");
      }
     return colDesc[columnIdx-1].getColType();
   }

  /* (non-Javadoc)
   * 
   * @see oracle.pg.rdbms.OraclePgqlResultSetMetaData#getColumnName(int)
   */
  @Override
  public String getColumnName(int columnIdx)
   {
     if (ms_log.isDebugEnabled())
      {
        ms_log.debug("Getting column name(columnIdx="+ columnIdx + ")=["+ colDesc[columnIdx-1].getColName() + "]");
      }
     return colDesc[columnIdx-1].getColName();
   }
}
