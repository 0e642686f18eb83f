package oracle.pg.rdbms.pgql;

/**
 * Raised when a PGQL query or its options cannot be translated into SQL: a syntax error, an
 * unknown variable, a parameter without a bound value, or a feature the translator does not
 * support.
 */
public class PgqlToSqlException extends Exception
{
  private static final long serialVersionUID = 1L;

  public PgqlToSqlException(String szMsg)
  {
    super(szMsg);
  }
}
