package oracle.pg.rdbms.pgql;

import java.util.List;

/**
 * The SQL translation of a PGQL query: the SQL text, its bind values in SQL order and one column
 * descriptor per projection.
 */
public class PgqlSqlQueryTrans
{
  private final PgqlColumnDescriptor[] m_aReturnTypes;
  private final String m_szSql;
  private final List<Object> m_lBvList;

  PgqlSqlQueryTrans(PgqlColumnDescriptor[] aReturnTypes, String szSql, List<Object> lBvList)
  {
    m_aReturnTypes = aReturnTypes;
    m_szSql = szSql;
    m_lBvList = lBvList;
  }

  public PgqlColumnDescriptor[] getReturnTypes()
  {
    return m_aReturnTypes;
  }

  public String getSqlTranslation()
  {
    return m_szSql;
  }

  public List<Object> getSqlBvList()
  {
    return m_lBvList;
  }
}
