package oracle.pg.rdbms.pgql;

/**
 * Helpers for the SQL sent to the database.
 */
public class DbmsUtils
{
  /**
   * Wraps a query so that it returns at most iMaxResults rows, with a statement-level parallel
   * degree and dynamic sampling level as optimizer hints. A row limit or degree of 0 or less, or a
   * sampling level below 0, is left out; with all three left out the query comes back unchanged.
   * The wrapper adds no bind values.
   */
  public static StringBuffer getQueryWrapper(String szSql, int iMaxResults, int iParallel, int iDynamicSampling)
  {
    if (iMaxResults <= 0 && iParallel <= 0 && iDynamicSampling < 0)
      return new StringBuffer(szSql);

    StringBuffer sb = new StringBuffer("SELECT ");
    if (iParallel > 0 || iDynamicSampling >= 0)
    {
      sb.append("/*+");
      if (iParallel > 0)
        sb.append(" PARALLEL(").append(iParallel).append(")");
      if (iDynamicSampling >= 0)
        sb.append(" DYNAMIC_SAMPLING(").append(iDynamicSampling).append(")");
      sb.append(" */ ");
    }
    sb.append("* FROM (").append(szSql).append(")");
    if (iMaxResults > 0)
      sb.append(" WHERE ROWNUM <= ").append(iMaxResults);
    return sb;
  }
}
