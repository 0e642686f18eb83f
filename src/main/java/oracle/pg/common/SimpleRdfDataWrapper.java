package oracle.pg.common;

/**
 * Wraps an RDF value (an RDF term in text form, e.g. an IRI or a literal) so
 * that it can be stored as a property value. It is kept in the graph tables
 * as its text, under type code 30.
 */
public class SimpleRdfDataWrapper {

  private final String m_szData;

  private SimpleRdfDataWrapper(String szData) {
    m_szData = szData;
  }

  /**
   * @param szData the text form of the value, as given by serialize
   * @return a wrapper of the value
   */
  public static SimpleRdfDataWrapper getInstance(String szData) {
    return new SimpleRdfDataWrapper(szData);
  }

  /**
   * @return the text form of the value
   */
  public String serialize() {
    return m_szData;
  }
}
