package oracle.pg.rdbms.pgql;

/**
 * One projection of a translated query: its name, its kind and where its columns start in the
 * SQL result. A VERTEX or EDGE has its id in column offset + 1; a VALUE has its type code in
 * column offset and its string, number and timestamp in offset + 1, + 2 and + 3.
 */
public class PgqlColumnDescriptor
{
  public enum Type { VERTEX, EDGE, VALUE }

  private final String m_szColName;
  private final Type m_type;
  private final int m_iSqlOffset;

  PgqlColumnDescriptor(String szColName, Type type, int iSqlOffset)
  {
    m_szColName = szColName;
    m_type = type;
    m_iSqlOffset = iSqlOffset;
  }

  public String getColName()
  {
    return m_szColName;
  }

  public Type getColType()
  {
    return m_type;
  }

  public int getSqlOffset()
  {
    return m_iSqlOffset;
  }
}
