package oracle.pg.rdbms.pgql;

/**
 * Reads the options string passed with a PGQL query.
 */
public class PgqlUtils
{
  /**
   * Sets the context's options from a list of option words separated by blanks or commas, in any
   * case. The only option word is EDGE_SET_PARTIAL (vertices read back from results are flagged
   * partial); options left out are off. A null or blank string turns every option off.
   *
   * @throws PgqlToSqlException on a word that is not an option
   */
  public static void setQueryOptions(QueryContext ctx, String szOptions) throws PgqlToSqlException
  {
    boolean bEdgeSetPartial = false;

    if (szOptions != null)
    {
      for (String szWord : szOptions.trim().split("[\\s,]+"))
      {
        if (szWord.isEmpty())
          continue;

        if ("EDGE_SET_PARTIAL".equalsIgnoreCase(szWord))
          bEdgeSetPartial = true;
        else
          throw new PgqlToSqlException("Unsupported query option: " + szWord);
      }
    }

    ctx.edgeSetPartial = bEdgeSetPartial;
  }
}
