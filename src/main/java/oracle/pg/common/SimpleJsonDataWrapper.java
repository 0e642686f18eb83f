package oracle.pg.common;

/**
 * Wraps a JSON value (a JSON document in text form) so that it can be
 * stored as a property value. It is kept in the graph tables as its text,
 * under type code 25.
 */
public class SimpleJsonDataWrapper {

  private final String m_szData;

  private SimpleJsonDataWrapper(String szData) {
    m_szData = szData;
  }

  /**
   * @param szData the text form of the value, as given by serialize
   * @return a wrapper of the value
   */
  public static SimpleJsonDataWrapper getInstance(String szData) {
    return new SimpleJsonDataWrapper(szData);
  }

  /**
   * @return the text form of the value
   */
  public String serialize() {
    return m_szData;
  }
}
