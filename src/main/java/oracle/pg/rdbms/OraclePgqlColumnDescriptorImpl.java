package oracle.pg.rdbms;

/**
 * Deprecated. Column Descriptor Implementation.
 *
 */
@Deprecated
public class OraclePgqlColumnDescriptorImpl implements OraclePgqlColumnDescriptor {
  private final String colName;
  private final Type colType;
  private final int offset;

  /**
   * Constructs column descriptor.
   * 
   * @param colName Column name
   * @param colType Column type
   * @param offset Column offset
   */
  public OraclePgqlColumnDescriptorImpl(String colName, Type colType, int offset)
  {
    this.colName = colName;
    this.colType = colType;
    this.offset = offset;
  }

  /**
   * Get column name.
   * @return Column name
   * 
   */
  @Override
  public String getColName()
  {
    return colName;
  }

  /**
   * Get column type.
   * @return Column type that could be VERTEX, EDGE, or VALUE
   * 
   */
  @Override
  public Type getColType()
  {
    return colType;
  }

  /**
   * Get column offset.
   * @return Column offset
   * 
   */
  @Override
  public int getSqlOffset()
  {
    return offset;
  }
    
  /**
   * Get readable string.
   *
   */
  @Override
  public String toString()
  {
    String readableType = "";
    // A null colType makes this switch throw a NullPointerException.
    switch(colType) {
      case VERTEX: readableType = "VERTEX"; break;
      case EDGE: readableType = "EDGE"; break;
      case VALUE: readableType = "VALUE"; break;
    }
    return "colName=[" + colName + "] colType=[" + readableType + "] offset=[" + offset + "]";
  }
  
  @Override
  public boolean equals(Object o) {
    
    if (this == o) {
      return true;
    }
    
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    
    OraclePgqlColumnDescriptorImpl c = (OraclePgqlColumnDescriptorImpl)o;    

    // test for column object
    if (c.getColName() != null && getColName() == null) {
      return false;
    } else if (c.getColName() == null && getColName() != null) {
      return false;
    } else if (c.getColName() != null && getColName() != null) {
      if (!c.getColName().equals(getColName())) {
        return false;
      }
    }
    
    // Type and offset must also match. These are the same fields hashCode uses, so equal
    // descriptors hash alike.
    if (c.getColType() != getColType() ||
        c.getSqlOffset() != getSqlOffset()) {
      return false;
    }
    
    return true;
  }
  
  @Override
  public int hashCode(){
    
    Type t = getColType();
    int tInt = 0;
    
    // A null type throws here. For example, EDGE at offset 3 with a null name gives 31*2 + 31*3 =
    // 155.
    switch(t) {
    case VERTEX: tInt = 1; break;
    case EDGE: tInt = 2; break;
    default: tInt = 3;
    }
    
    int hc = 31 * tInt;
    hc += 31 * getSqlOffset();
    if (getColName() != null) {
      hc ^= getColName().hashCode();
    }    
    return hc;
  }
  
}
