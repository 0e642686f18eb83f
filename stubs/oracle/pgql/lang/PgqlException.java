// Stand-in for the graph query language library's checked exception: only the members this
// project calls.
package oracle.pgql.lang;

public class PgqlException extends Exception
{
  private static final long serialVersionUID = 1L;

  public PgqlException(String szMessage)
  {
    super(szMessage);
  }

  public PgqlException(Throwable cause)
  {
    super(cause);
  }
}
