package oracle.pg.text;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A list of index parameters. Subclasses name the keys and defaults of one search engine.
 */
public class OracleIndexParameters
{
  /**
   * The engine assumed when a parameter list has no "search-engine" entry.
   */
  public final static Integer LUCENE_ENGINE = 1;

  protected List<Parameter> m_indexParameters;

  public OracleIndexParameters()
  {
    m_indexParameters = new ArrayList<Parameter>();
  }

  /**
   * The array is copied into a new list; the Parameter objects are shared.
   * @param parameters
   */
  public OracleIndexParameters(Parameter[] parameters)
  {
    m_indexParameters = new ArrayList<Parameter>(Arrays.asList(parameters));
  }

  /**
   * The list is kept as given, not copied.
   * @param parameters
   */
  public OracleIndexParameters(List<Parameter> parameters)
  {
    m_indexParameters = parameters;
  }

  /**
   * getParameters
   * @return a new array with the parameters, in list order
   */
  public Parameter[] getParameters()
  {
    return m_indexParameters.toArray(new Parameter[m_indexParameters.size()]);
  }
}
