package oracle.pg.rdbms;

/**
 * Thrown when an in-database analytics call cannot proceed with the arguments
 * it was given.
 */
public class OraclePropertyGraphAnalyticsException extends oracle.pg.common.OraclePropertyGraphException {

  public OraclePropertyGraphAnalyticsException(String szMessage) {
    super(szMessage);
  }
}
