package oracle.pg.text;

import java.util.HashMap;
import java.util.Map;

import oracle.pg.common.OraclePropertyGraphBase;

/**
 * The parameters of one index, by key. Subclasses read them through m_indexParams.
 */
public class IndexParametersBase
{
  protected Map<String, Object> m_indexParams = new HashMap<String, Object>();

  /**
   * A null or empty array takes the graph's default index parameters instead. A later entry with
   * the same key replaces an earlier one; null values are kept.
   * @param indexParams
   * @param opg
   */
  public IndexParametersBase(Parameter[] indexParams, OraclePropertyGraphBase opg)
  {
    if (indexParams == null || indexParams.length == 0)
    {
      indexParams = opg.getDefaultIndexParameters().getParameters();
    }

    for (Parameter param : indexParams)
    {
      m_indexParams.put((String) param.getKey(), param.getValue());
    }
  }
}
