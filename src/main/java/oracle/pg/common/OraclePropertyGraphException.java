package oracle.pg.common;

/**
 * The unchecked exception of the property graph. It carries a message, a
 * cause (often a SQLException or IOException), or both.
 */
public class OraclePropertyGraphException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  public OraclePropertyGraphException() {
    super();
  }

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
