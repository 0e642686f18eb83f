// Stand-in for the in-memory graph analyst's configuration of a graph kept in database tables:
// only the members this project calls. It is built from a map of its fields.
package oracle.pgx.config;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

public class PgRdbmsGraphConfig
{
  public enum Field
  {
    NAME,
    OWNER,
    JDBC_URL,
    USERNAME,
    PASSWORD,
    DATA_SOURCE_ID,
    SECURITY_POLICY,
    LABEL,
    ROW_LABEL,
    OPTIONS
  }

  private final Map<Field, Object> m_values;

  public PgRdbmsGraphConfig(Map<Field, Object> values)
  {
    Map<Field, Object> copy = new EnumMap<Field, Object>(Field.class);
    copy.putAll(values);
    m_values = Collections.unmodifiableMap(copy);
  }

  public Map<Field, Object> getValues()
  {
    return m_values;
  }

  public String getName()
  {
    return get(Field.NAME);
  }

  public String getOwner()
  {
    return get(Field.OWNER);
  }

  public String getJdbcUrl()
  {
    return get(Field.JDBC_URL);
  }

  public String getUsername()
  {
    return get(Field.USERNAME);
  }

  public String getDataSourceId()
  {
    return get(Field.DATA_SOURCE_ID);
  }

  public String getSecurityPolicy()
  {
    return get(Field.SECURITY_POLICY);
  }

  public String getLabel()
  {
    return get(Field.LABEL);
  }

  public String getRowLabel()
  {
    return get(Field.ROW_LABEL);
  }

  public String getOptions()
  {
    return get(Field.OPTIONS);
  }

  private String get(Field field)
  {
    Object value = m_values.get(field);
    return (value == null) ? null : String.valueOf(value);
  }
}
