package oracle.pg.common;

/**
 * Wraps a spatial value (a geometry in text form, e.g. POINT(10 20)) so
 * that it can be stored as a property value. It is kept in the graph tables
 * as its text, under type code 20.
 */
public class SimpleSpatialDataWrapper {

  private final String m_szData;

  private SimpleSpatialDataWrapper(String szData) {
    m_szData = szData;
  }

  /**
   * @param szData the text form of the value, as given by serialize
   * @return a wrapper of the value
   */
  public static SimpleSpatialDataWrapper getInstance(String szData) {
    return new SimpleSpatialDataWrapper(szData);
  }

  /**
   * @return the text form of the value
   */
  public String serialize() {
    return m_szData;
  }
}
