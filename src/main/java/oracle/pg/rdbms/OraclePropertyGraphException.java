package oracle.pg.rdbms;

/**
 * The unchecked exception of the relational back end. It extends the common
 * property graph exception, so a catch of
 * oracle.pg.common.OraclePropertyGraphException also catches this one.
 */
public class OraclePropertyGraphException
  extends oracle.pg.common.OraclePropertyGraphException {

  private static final long serialVersionUID = 1L;

  public OraclePropertyGraphException(String msg) {
    super(msg);
  }

  public OraclePropertyGraphException(Throwable cause) {
    super(cause);
  }

  public OraclePropertyGraphException(String msg, Throwable cause) {
    super(msg, cause);
  }
}
